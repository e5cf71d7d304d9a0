package com.zenlabex.hpc.ftraceviewer.ui.view.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenlabex.hpc.ftrace.profile.PerfKey;
import com.zenlabex.hpc.ftrace.profile.RankKey;
import com.zenlabex.hpc.ftrace.profile.TaskKey;
import com.zenlabex.hpc.ftraceviewer.Samples;
import com.zenlabex.hpc.ftraceviewer.ui.chart.jfree.SimpleCategoryDataset;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The statistics chart that the view makes for a single process, where every StdDev is zero.
 */
public class FunctionStatisticsChartViewTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void oneProcessDrawsZeroDeviationsInTheMetricsUnit() throws Exception {
		Samples.activate(Samples.read("hybrid", tmp.newFolder()));
		// Process Selection: rank 1, thread 0; Metric Selection: AVER.TIME, shown in ms
		JFreeChart chart = Samples.chart(new FunctionStatisticsChartView(), selection -> {
			selection.getExecKeySelection().getMainKey().set(1, RankKey.of(1));
			selection.getExecKeySelection().getMainKey().set(2, TaskKey.of(0));
			selection.getPerfKeySelection().setMainKey(PerfKey.AVERAGE_TIME);
		});

		CategoryPlot plot = chart.getCategoryPlot();
		assertEquals(0d, ((SimpleCategoryDataset) plot.getDataset(3)).getValuesMax(), 0d);
		assertTrue(plot.getRangeAxis(1).getRange().getLength() > 0);
		// both axes name the metric with its unit
		assertEquals(plot.getRangeAxis(0).getLabel().replace("Min/Avg/Max", "StdDev"), plot.getRangeAxis(1).getLabel());
		assertEquals(400, chart.createBufferedImage(400, 300).getWidth());
	}
}
