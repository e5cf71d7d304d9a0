/*
 * Renders stacked bars flat, with a plain painter, no shadow and no outline. Every series
 * attribute is auto-filled from the plot's drawing supplier instead of being set per series.
 */
package com.zenlabex.hpc.ftraceviewer.ui.chart.jfree;

import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;

public class SimpleStackedBarRenderer extends StackedBarRenderer {

	public SimpleStackedBarRenderer() {
		setBarPainter(new StandardBarPainter());
		setShadowVisible(false);
		setDrawBarOutline(false);
		setAutoPopulateSeriesFillPaint(true);
		setAutoPopulateSeriesOutlinePaint(true);
		setAutoPopulateSeriesOutlineStroke(true);
		setAutoPopulateSeriesPaint(true);
		setAutoPopulateSeriesShape(true);
		setAutoPopulateSeriesStroke(true);
	}
}
