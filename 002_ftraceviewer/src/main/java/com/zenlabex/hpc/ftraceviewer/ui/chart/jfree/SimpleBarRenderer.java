/*
 * Bar renderer that paints rows keyed by a CodeKey with that key's colour from the plug-in's
 * scheme map. Other rows keep the default series paint.
 */
package com.zenlabex.hpc.ftraceviewer.ui.chart.jfree;

import com.zenlabex.hpc.ftrace.profile.CodeKey;
import com.zenlabex.hpc.ftraceviewer.Activator;

import java.awt.Paint;

import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.data.category.CategoryDataset;

public class SimpleBarRenderer extends BarRenderer {
	public SimpleBarRenderer() {
		super();
		setDrawBarOutline(true);
		setAutoPopulateSeriesFillPaint(true);
		setAutoPopulateSeriesOutlinePaint(true);
		setAutoPopulateSeriesOutlineStroke(true);
		setAutoPopulateSeriesPaint(true);
		setAutoPopulateSeriesShape(true);
		setAutoPopulateSeriesStroke(true);
	}

	@Override
	public Paint getItemPaint(int row, int column) {
		CategoryDataset dataset = getPlot().getDataset();
		Comparable key = dataset.getRowKey(row);
		// Needs setProfile to have run first, since getSchemes is null before that.
		if (key instanceof CodeKey) {
			return Activator.getDefault().getSchemes().get(key);
		} else {
			return super.getItemPaint(row, column);
		}
	}
}
