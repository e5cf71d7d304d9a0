package com.zenlabex.hpc.ftraceviewer.ui.view.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenlabex.hpc.ftrace.profile.PerfKey;
import com.zenlabex.hpc.ftrace.profile.Profile;
import com.zenlabex.hpc.ftrace.profile.RankKey;
import com.zenlabex.hpc.ftraceviewer.Samples;
import com.zenlabex.hpc.ftraceviewer.ui.selection.ProfileSelection;

import java.util.function.Consumer;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The histogram that the view makes when every process has the same value: drawing it used to
 * hang (all zero) or fail (equal large values); and when no process has a value at all.
 */
public class ProcessHistogramChartViewTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The view's own start on the profile, the selection changed as its dialogs do, then its chart drawn. */
	private static JFreeChart draw(Profile profile, Consumer<ProfileSelection> choose) throws Exception {
		Samples.activate(profile);
		JFreeChart chart = Samples.chart(new ProcessHistogramChartView(), choose);
		assertEquals(400, chart.createBufferedImage(400, 300).getWidth());
		return chart;
	}

	/** The metric chosen as in Metric Selection. */
	private static void assertBothProcessesInOneBin(Profile profile, PerfKey perfKey) throws Exception {
		XYPlot plot = draw(profile, selection -> selection.getPerfKeySelection().setMainKey(perfKey)).getXYPlot();
		assertTrue(plot.getDomainAxis().getRange().getLength() > 0);
		assertEquals(2d, plot.getDataset().getYValue(0, 0), 0d);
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

	@Test(timeout = 60000)
	public void noValueDrawsAnEmptyHistogram() throws Exception {
		// calc runs on rank 1 only: Process Selection rank 0 with Function Selection calc leaves no value
		Profile profile = Samples.read(tmp.newFolder(), "pmmr 0x1000",
				"file ftrace.out.0.0", "mpi 0 0", "task", "func main 0x401000 1 4000000 60000",
				"file ftrace.out.0.1", "mpi 0 1", "task", "func main 0x401000 1 3000000 60000",
				"func calc 0x402000 1 1000000 20000");
		XYPlot plot = draw(profile, selection -> {
			selection.getExecKeySelection().getMainKey().set(1, RankKey.of(0));
			selection.getCodeKeySelection().getSelStat().replaceAll((codeKey, on) -> codeKey.getName().equals("calc"));
		}).getXYPlot();
		assertEquals(new Range(0, 1), plot.getDomainAxis().getRange());
		assertEquals(0d, plot.getDataset().getYValue(0, 0), 0d);
	}
}
