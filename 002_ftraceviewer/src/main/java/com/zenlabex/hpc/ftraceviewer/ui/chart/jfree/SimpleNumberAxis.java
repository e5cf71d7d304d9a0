package com.zenlabex.hpc.ftraceviewer.ui.chart.jfree;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.data.Range;

/**
 * Value axis whose range never reaches past the upper limit (the largest value drawn) plus the
 * upper margin. When the limit is not above the lower bound, as with a chart whose values are all
 * zero, the range is one unit long so the chart still draws.
 */
public class SimpleNumberAxis extends NumberAxis {

	private double upperLimit = Double.POSITIVE_INFINITY;

	public void setUpperLimit(double upperLimit) {
		this.upperLimit = upperLimit;
	}

	@Override
	public void setRange(Range range, boolean turnOffAutoRange, boolean notify) {
		double lower = range.getLowerBound();
		double upper = range.getUpperBound();
		if (upperLimit > lower) {
			upper = Math.min(upper, upperLimit + (upperLimit - lower) * getUpperMargin());
		}
		if (!(upper > lower)) {
			upper = lower + 1.0;
		}
		super.setRange(new Range(lower, upper), turnOffAutoRange, notify);
	}
}
