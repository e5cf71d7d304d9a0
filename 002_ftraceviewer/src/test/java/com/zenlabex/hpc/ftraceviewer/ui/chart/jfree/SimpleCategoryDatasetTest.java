/*
 * Exercises SimpleCategoryDataset's running statistics as values are added, removed and replaced,
 * and checks that an axis sized from an all-zero dataset still gives a chart that draws.
 */
package com.zenlabex.hpc.ftraceviewer.ui.chart.jfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.junit.Test;

public class SimpleCategoryDatasetTest {

	@Test
	public void keepsMinMaxSumAndStackedTotals() {
		SimpleCategoryDataset dataset = new SimpleCategoryDataset();
		assertEquals(0d, dataset.getValuesMax(), 0d);
		dataset.addValue(2d, "A", "X");
		dataset.addValue(3d, "B", "X");
		dataset.addValue(7d, "A", "Y");
		assertEquals(2d, dataset.getValuesMin(), 0d);
		assertEquals(7d, dataset.getValuesMax(), 0d);
		assertEquals(12d, dataset.getValuesSum(), 0d);
		// Stacked totals sum each column across rows: column X is 2+3=5 and column Y is 7, so the
		// stacked max is 7 and the min 5.
		assertEquals(7d, dataset.getStackedMax(), 0d);
		assertEquals(5d, dataset.getStackedMin(), 0d);

		// Removing A/Y leaves 2 and 3, so the max drops to 3 and the sum to 5; replacing B/X with
		// 1 then gives min 1 and sum 2+1=3.
		dataset.removeValue("A", "Y");
		assertEquals(3d, dataset.getValuesMax(), 0d);
		assertEquals(5d, dataset.getValuesSum(), 0d);
		dataset.setValue(1d, "B", "X");
		assertEquals(1d, dataset.getValuesMin(), 0d);
		assertEquals(3d, dataset.getValuesSum(), 0d);
	}

	@Test
	public void aChartOfZerosStillDraws() {
		SimpleCategoryDataset dataset = new SimpleCategoryDataset();
		dataset.addValue(0d, "EXCLUSIVE TIME", "main");
		SimpleNumberAxis axis = new SimpleNumberAxis();
		axis.setAutoRange(false);
		axis.setUpperLimit(dataset.getValuesMax());
		axis.setUpperMargin(0.05);
		// With max 0 the range asked for is 0 to 0; the axis must still end above zero so the bar
		// plot has a nonempty range to draw.
		axis.setRangeWithMargins(0d, dataset.getValuesMax());
		assertTrue(axis.getUpperBound() > 0d);

		JFreeChart chart = new JFreeChart(new CategoryPlot(dataset, new CategoryAxis(), axis, new BarRenderer()));
		BufferedImage image = chart.createBufferedImage(200, 100);
		assertEquals(200, image.getWidth());
	}
}
