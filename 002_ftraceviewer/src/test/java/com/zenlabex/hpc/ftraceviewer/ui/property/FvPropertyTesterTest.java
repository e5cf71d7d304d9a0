/*
 * Checks FvPropertyTester's two properties: DETAIL compares an expected level with the current
 * detail mode, and ENABLED says which chart views apply to the active profile's kind of run. The
 * mode lives in a system property, cleared after each test so one test's level doesn't reach the
 * next.
 */
package com.zenlabex.hpc.ftraceviewer.ui.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenlabex.hpc.ftrace.util.struct.FtraceUtil;
import com.zenlabex.hpc.ftraceviewer.Samples;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FvPropertyTesterTest {

	/**
	 * The expected strings below list views in this order, since enabledViews walks this list.
	 */
	private static final List<String> VIEWS = Arrays.asList("ProfileTreeTable", "FunctionMetricsChart",
			"FunctionBreakdownChart", "FunctionStatisticsChart", "ProcessMetricsChart", "ProcessBreakdownChart",
			"ProcessHistogramChart", "ProcessMPICommChart", "ProcessMPICommChart2");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final FvPropertyTester tester = new FvPropertyTester();

	@After
	public void clearMode() {
		System.clearProperty(FtraceUtil.PROP_MODE);
	}

	/**
	 * Each view name is passed as the single argument; enabled names are joined by single spaces,
	 * and an empty result gives "".
	 */
	private String enabledViews() {
		StringBuilder enabled = new StringBuilder();
		for (String view : VIEWS) {
			if (tester.test(null, FvPropertyTester.ENABLED, new Object[] {view}, null)) {
				enabled.append(view).append(' ');
			}
		}
		return enabled.toString().trim();
	}

	@Test
	public void detailPassesUpToTheCurrentLevel() {
		// With no mode set, level 0 passes and level 1 fails; after setting DETAIL3, the DETAIL3
		// level passes. A property name the tester doesn't know returns false.
		assertTrue(tester.test(null, FvPropertyTester.DETAIL, null, 0));
		assertFalse(tester.test(null, FvPropertyTester.DETAIL, null, 1));
		FtraceUtil.setMode("DETAIL3");
		assertTrue(tester.test(null, FvPropertyTester.DETAIL, null, FtraceUtil.DETAIL3));
		assertFalse(tester.test(null, "other", null, 0));
	}

	@Test
	public void viewsAreEnabledByTheKindOfRun() throws Exception {
		// No active profile enables no view. The SMP run leaves out the histogram and both MPI
		// communication views; the MPI run leaves out the function breakdown.
		Samples.activate(null);
		assertEquals("", enabledViews());

		Samples.activate(Samples.read("smp", tmp.newFolder()));
		assertEquals("ProfileTreeTable FunctionMetricsChart FunctionBreakdownChart FunctionStatisticsChart "
				+ "ProcessMetricsChart ProcessBreakdownChart", enabledViews());

		Samples.activate(Samples.read("mpi", tmp.newFolder()));
		assertEquals("ProfileTreeTable FunctionMetricsChart FunctionStatisticsChart ProcessMetricsChart "
				+ "ProcessBreakdownChart ProcessHistogramChart ProcessMPICommChart ProcessMPICommChart2", enabledViews());

		// user regions only: no view that needs functions
		Samples.activate(Samples.read(tmp.newFolder(), "file ftrace.out.0.0", "mpi 0 0", "task", "ureg loop 1 10 10"));
		assertEquals("ProfileTreeTable FunctionMetricsChart FunctionStatisticsChart ProcessMetricsChart "
				+ "ProcessHistogramChart", enabledViews());
		// A view name outside the known set is never enabled.
		assertFalse(tester.test(null, FvPropertyTester.ENABLED, new Object[] {"Unknown"}, null));
	}
}
