/*
 * Renders XY bars with outlines and takes every series paint, stroke and shape from the plot's
 * drawing supplier.
 */
package com.zenlabex.hpc.ftraceviewer.ui.chart.jfree;

import org.jfree.chart.renderer.xy.XYBarRenderer;

public class SimpleXYBarRenderer extends XYBarRenderer {

	public SimpleXYBarRenderer() {
		setDrawBarOutline(true);
		setAutoPopulateSeriesFillPaint(true);
		setAutoPopulateSeriesOutlinePaint(true);
		setAutoPopulateSeriesOutlineStroke(true);
		setAutoPopulateSeriesPaint(true);
		setAutoPopulateSeriesShape(true);
		setAutoPopulateSeriesStroke(true);
	}
}
