/*
 * Bar renderer that colours each bar by where its value falls between the dataset's smallest and
 * largest values, converted to a hue. The series paint is always light gray.
 */
package com.zenlabex.hpc.ftraceviewer.ui.chart.jfree;

import com.zenlabex.hpc.ftraceviewer.util.ColorConverter;

import java.awt.Color;
import java.awt.Paint;

import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.SlidingCategoryDataset;

public class RatioBarRenderer extends SimpleBarRenderer {
	public RatioBarRenderer() {
		super();
	}

	@Override
	public Paint getItemPaint(int row, int column) {
		CategoryDataset dataset = getPlot().getDataset();
		double val = dataset.getValue(row, column).doubleValue();

		// The value comes from the visible sliding view, but the range comes from the full
		// underlying dataset, so colours stay the same while scrolling.
		if (dataset instanceof SlidingCategoryDataset)
			dataset = ((SlidingCategoryDataset) dataset).getUnderlyingDataset();

		double min, max;

		if (dataset instanceof SimpleCategoryDataset) {
			min = ((SimpleCategoryDataset) dataset).getValuesMin();
			max = ((SimpleCategoryDataset) dataset).getValuesMax();
		} else {
			min = SimpleCategoryDataset.getValuesMin(dataset);
			max = SimpleCategoryDataset.getValuesMax(dataset);
		}

		// 0 at min and 1 at max, e.g. 30 in 10..50 gives 0.5; equal min and max give 0.
		final double ratio = (max > min) ? (val - min) / (max - min) : 0.0;
		return Color.getHSBColor(ColorConverter.convertRatioToHue(ratio),
		  SimpleChartColor.HSB_SATURATION, SimpleChartColor.HSB_BRIGHTNESS);
	}

	public Paint getSeriesPaint(int series) {
		return Color.LIGHT_GRAY;
	}
}
