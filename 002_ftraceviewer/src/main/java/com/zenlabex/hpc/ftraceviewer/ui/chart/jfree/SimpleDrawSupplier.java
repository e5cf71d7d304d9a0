/*
 * Supplies the per-series drawing attributes: the 3600-colour palette from SimpleChartColor, a
 * transparent outline, white fill, thin 0.5-pixel strokes and JFreeChart's standard series shapes.
 * DefaultDrawingSupplier hands these out per series and wraps around at the end of each array. As
 * a result, the one-element arrays give every series the same outline, fill and stroke.
 */
package com.zenlabex.hpc.ftraceviewer.ui.chart.jfree;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;

import org.jfree.chart.plot.DefaultDrawingSupplier;

public class SimpleDrawSupplier extends DefaultDrawingSupplier {

	public static final Paint[] DEFAULT_PAINT_SEQUENCE = SimpleChartColor.createDefaultPaintArray();
	public static final Paint[] DEFAULT_OUTLINE_PAINT_SEQUENCE = new Paint[] {new Color(0,0,0,0)};
	public static final Paint[] DEFAULT_FILL_PAINT_SEQUENCE = new Paint[] {Color.white};
	public static final Stroke[] DEFAULT_STROKE_SEQUENCE = new Stroke[] {
			new BasicStroke(0.5f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL)
	};
	public static final Stroke[] DEFAULT_OUTLINE_STROKE_SEQUENCE = new Stroke[] {
			new BasicStroke(0.5f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL)
	};
	public static final Shape[] DEFAULT_SHAPE_SEQUENCE = createStandardSeriesShapes();

	public SimpleDrawSupplier() {
		super(DEFAULT_PAINT_SEQUENCE, DEFAULT_FILL_PAINT_SEQUENCE, DEFAULT_OUTLINE_PAINT_SEQUENCE, DEFAULT_STROKE_SEQUENCE, DEFAULT_OUTLINE_STROKE_SEQUENCE, DEFAULT_SHAPE_SEQUENCE);
	}
}
