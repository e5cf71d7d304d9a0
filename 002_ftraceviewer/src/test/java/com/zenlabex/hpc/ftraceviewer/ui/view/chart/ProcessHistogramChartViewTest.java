package com.zenlabex.hpc.ftraceviewer.ui.view.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenlabex.hpc.ftrace.profile.PerfKey;
import com.zenlabex.hpc.ftrace.profile.Profile;
import com.zenlabex.hpc.ftraceviewer.Samples;
import com.zenlabex.hpc.ftraceviewer.ui.selection.ProfileSelection;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The histogram that the view makes when every process has the same value: drawing it used to
 * hang (all zero) or fail (equal large values).
 */
public class ProcessHistogramChartViewTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The view's own start on the profile, the metric chosen as in Metric Selection, then its chart drawn. */
	private static void assertBothProcessesInOneBin(Profile profile, PerfKey perfKey) throws Exception {
		Samples.activate(profile);
		ProcessHistogramChartView view = new ProcessHistogramChartView();
		Method initializeProfile = ProcessHistogramChartView.class.getDeclaredMethod("initializeProfile");
		initializeProfile.setAccessible(true);
		initializeProfile.invoke(view);
		Field profileSelection = ProcessHistogramChartView.class.getDeclaredField("profileSelection");
		profileSelection.setAccessible(true);
		((ProfileSelection) profileSelection.get(view)).getPerfKeySelection().setMainKey(perfKey);
		Method createChart = ProcessHistogramChartView.class.getDeclaredMethod("createChart");
		createChart.setAccessible(true);
		JFreeChart chart = (JFreeChart) createChart.invoke(view);

		XYPlot plot = chart.getXYPlot();
		assertTrue(plot.getDomainAxis().getRange().getLength() > 0);
		assertEquals(2d, plot.getDataset().getYValue(0, 0), 0d);
		assertEquals(400, chart.createBufferedImage(400, 300).getWidth());
	}

	@Test(timeout = 60000)
	public void equalValuesDrawInOneBin() throws Exception {
		// CPU PORT CONF. is 0 on both ranks of the MPI sample
		assertBothProcessesInOneBin(Samples.read("mpi", tmp.newFolder()), PerfKey.CPU_PORT_CONF_TIME);
		// 20000 calls on each rank: too large for a range widened by 1e-12
		assertBothProcessesInOneBin(Samples.read(tmp.newFolder(), "pmmr 0x1000",
				"file ftrace.out.0.0", "mpi 0 0", "task", "func main 0x401000 20000 4000000 60000",
				"file ftrace.out.0.1", "mpi 0 1", "task", "func main 0x401000 20000 3000000 60000"),
				PerfKey.FREQUENCY);
	}
}
