/*
 * Checks ProfileSelection on the hybrid sample: how its code selection is sorted and cut by a
 * metric, how the exec selection's main key path of universe, rank and task decides the use keys
 * and the selected profile, and how the metric selection starts. Each test gets a freshly read
 * profile and a selection over the universe, rank and task segment with code keys as its subject.
 */
package com.zenlabex.hpc.ftraceviewer.ui.selection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zenlabex.hpc.ftrace.profile.CodeKey;
import com.zenlabex.hpc.ftrace.profile.ExecKey;
import com.zenlabex.hpc.ftrace.profile.FuncKey;
import com.zenlabex.hpc.ftrace.profile.PerfKey;
import com.zenlabex.hpc.ftrace.profile.Profile;
import com.zenlabex.hpc.ftrace.profile.RankKey;
import com.zenlabex.hpc.ftrace.profile.TaskKey;
import com.zenlabex.hpc.ftrace.profile.UnivKey;
import com.zenlabex.hpc.ftrace.profile.UregKey;
import com.zenlabex.hpc.ftraceviewer.Constants;
import com.zenlabex.hpc.ftraceviewer.Samples;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * On the hybrid sample: usrcc per function calc 21.3e6, main 9.4e6, loop 3.5e6, MPI_Allreduce
 * 0.7e6; calls calc 40, loop 10, MPI_Allreduce 8, main 4; usrcc per rank 18.3e6 and 16.6e6.
 */
public class ProfileSelectionTest {

	private static final CodeKey CALC = FuncKey.of(0x402000, "calc");
	private static final CodeKey MAIN = FuncKey.of(0x401000, "main");
	private static final CodeKey LOOP = UregKey.of("loop");
	private static final CodeKey MPI = FuncKey.of(0x403000, "MPI_Allreduce");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Profile profile;
	private ProfileSelection selection;

	@Before
	public void read() throws Exception {
		profile = Samples.read("hybrid", tmp.newFolder());
		selection = new ProfileSelection(profile, Constants.SEGMENT_UNIV_RANK_TASK, CodeKey.class);
	}

	@Test
	public void codesAreSortedAndPickedByAMetric() {
		CodeKeySelection codes = selection.getCodeKeySelection();
		// The default order is by descending usrcc from the class comment, and the largest code is
		// the main key.
		assertEquals(Arrays.asList(CALC, MAIN, LOOP, MPI), codes.getSubKeys());
		assertEquals(CALC, codes.getMainKey());

		selection.sortCodeByPerf(PerfKey.FREQUENCY);
		// By FREQUENCY the call counts 40, 10, 8, 4 give calc, loop, MPI_Allreduce, main.
		assertEquals(Arrays.asList(CALC, LOOP, MPI, MAIN), codes.getSubKeys());
		selection.sortCodeByPerf(true);
		// sortCodeByPerf(true) orders by usrcc again, not by FREQUENCY, and ascending: 0.7e6,
		// 3.5e6, 9.4e6, 21.3e6.
		assertEquals(Arrays.asList(MPI, LOOP, MAIN, CALC), codes.getUseKeys());

		selection.pickCodeOverTo(2);
		// A count of 2 keeps the two largest codes, listed in the current ascending order.
		assertEquals(Arrays.asList(MAIN, CALC), codes.getUseKeys());
		// shares before each key: 0, 0.61, 0.88, 0.98 of the total
		selection.pickCodeOverTo(0.8);
		assertEquals(Arrays.asList(MAIN, CALC), codes.getUseKeys());
		// Fractions count shares from the largest code down: at 0.8, calc alone reaches 0.61 and
		// adding main reaches 0.88, so both are kept; at 0.9 loop is needed as well.
		selection.pickCodeOverTo(0.9);
		assertEquals(Arrays.asList(LOOP, MAIN, CALC), codes.getUseKeys());

		// a copy is independent of its source
		ProfileSelection copy = new ProfileSelection(selection);
		// pickCodeOverTo(0) keeps no code at all, on the copy only.
		copy.pickCodeOverTo(0);
		assertEquals(Arrays.asList(LOOP, MAIN, CALC), codes.getUseKeys());
		assertEquals(new ArrayList<CodeKey>(), copy.getCodeKeySelection().getUseKeys());
	}

	@Test
	public void execKeysFollowTheMainSubAndCustomChoices() {
		ExecKeySelection execs = selection.getExecKeySelection();
		// the only universe, then all ranks and all tasks
		assertEquals(Arrays.asList(UnivKey.of(0), ExecKeySelection.ALL_SELECTION, ExecKeySelection.ALL_SELECTION),
				execs.getMainKey());
		assertEquals(Arrays.<ExecKey>asList(RankKey.of(0), RankKey.of(1)), execs.getUseKeys());
		assertEquals(profile, execs.select());

		// Setting the rank slot to rank 1 makes its threads the use keys; fixing thread 1 too
		// leaves that one thread, whose profile holds only calc and main.
		execs.getMainKey().set(1, RankKey.of(1));
		assertEquals(Arrays.<ExecKey>asList(TaskKey.of(0), TaskKey.of(1)), execs.getUseKeys());
		execs.getMainKey().set(2, TaskKey.of(1));
		assertEquals(Arrays.<ExecKey>asList(TaskKey.of(1)), execs.getUseKeys());
		assertEquals(Arrays.asList(CALC, MAIN), execs.select().getCodeKeys());

		// With the rank slot on Custom, the use keys come from the sub-keys map under the universe
		// path. Sorting by exclusive time orders them by usrcc descending, rank 0 with 18.3e6
		// before rank 1 with 16.6e6, and true reverses that; with both ranks chosen, select
		// returns the whole profile.
		execs.getMainKey().set(1, ExecKeySelection.CUSTOM_SELECTION);
		List<ExecKey> custom = new ArrayList<>(Arrays.asList(RankKey.of(1), RankKey.of(0)));
		execs.getSubKeys().put(Arrays.<ExecKey>asList(UnivKey.of(0)), custom);
		selection.sortExecByPerf(PerfKey.EXCLUSIVE_TIME);
		assertEquals(Arrays.<ExecKey>asList(RankKey.of(0), RankKey.of(1)), execs.getUseKeys());
		selection.sortExecByPerf(true);
		assertEquals(Arrays.<ExecKey>asList(RankKey.of(1), RankKey.of(0)), execs.getUseKeys());
		assertEquals(profile, execs.select());
	}

	@Test
	public void metricsStartUnselectedWithExclusiveTimeAsMain() {
		PerfKeySelection perfs = selection.getPerfKeySelection();
		assertEquals(PerfKey.EXCLUSIVE_TIME, perfs.getMainKey());
		assertEquals(profile.getPerfKeys(), perfs.getSubKeys());
		// Metrics start with none checked; putting true in the selection-state map is what adds
		// MPI_COMM_TIME to the use keys.
		assertEquals(new ArrayList<PerfKey>(), perfs.getUseKeys());
		perfs.getSelStat().put(PerfKey.MPI_COMM_TIME, true);
		assertEquals(Arrays.asList(PerfKey.MPI_COMM_TIME), perfs.getUseKeys());
		// A copy keeps that checked state, so it differs from a fresh selection over the same
		// profile.
		assertFalse(new PerfKeySelection(perfs).equals(new PerfKeySelection(profile, ExecKey.class)));
	}
}
