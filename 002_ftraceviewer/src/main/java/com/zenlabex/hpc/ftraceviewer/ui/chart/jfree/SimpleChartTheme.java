/*
 * Configures a flat JFreeChart theme with a transparent plot background and outline, no axis
 * offset and light grey range gridlines. Bars use plain painters without shadows, legend and axis
 * labels are dark grey, and series colours come from SimpleDrawSupplier. apply runs the standard
 * theme first and then removes the legend frame and adds padding.
 */
package com.zenlabex.hpc.ftraceviewer.ui.chart.jfree;

import java.awt.Color;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardChartTheme;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.ui.RectangleInsets;

public class SimpleChartTheme extends StandardChartTheme {

	public SimpleChartTheme() {
		super("simple");
		setDrawingSupplier(new SimpleDrawSupplier());
		setPlotBackgroundPaint(new Color(0, 0, 0, 0));
		setPlotOutlinePaint(new Color(0, 0, 0, 0));
		setAxisOffset(new RectangleInsets(0d, 0d, 0d, 0d));
		setRangeGridlinePaint(Color.LIGHT_GRAY);

		setShadowVisible(false);
		setBarPainter(new StandardBarPainter());
		setXYBarPainter(new StandardXYBarPainter());

		setLegendItemPaint(Color.DARK_GRAY);
		setAxisLabelPaint(Color.DARK_GRAY);
	}

	@Override
	public void apply(JFreeChart chart) {
		super.apply(chart);
		// These settings come after super.apply, so they are the last ones applied; the chart is
		// expected to have a legend.
		chart.getLegend().setFrame(BlockBorder.NONE);
		chart.getLegend().setItemLabelPadding(new RectangleInsets(4d, 4d, 4d, 8d));
		chart.setPadding(new RectangleInsets(16d, 16d, 16d, 16d));
	}
}
