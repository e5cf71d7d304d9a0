/*
 * Checks which performance metrics a run offers and how they are computed. The sample written from
 * ../stubs/smp.spec into a temporary folder is read back, and each metric is compared with sums of
 * its counters. The metric set is checked against the PMMR mode, the MPI execution type and the
 * detail level. The detail level is read from system properties that outlive a test, so the @After
 * hook clears both of them.
 */
package com.zenlabex.hpc.ftrace.profile;

import static com.zenlabex.hpc.ftrace.profile.PerfKey.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenlabex.hpc.ftrace.profile.tflow.TflowReader;
import com.zenlabex.hpc.ftrace.util.struct.FtraceUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.FtraceOutWriter;

public class PerfKeyTest {

	/**
	 * JUnit deletes this folder and the sample files in it after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Without this, a mode set by one test would change the metric set and detail level seen by
	 * the next; detailLevelComesFromDetailThenMode expects NORMAL at its start.
	 */
	@After
	public void clearDetail() {
		System.clearProperty(FtraceUtil.PROP_DETAIL);
		System.clearProperty(FtraceUtil.PROP_MODE);
	}

	/**
	 * The spec path is relative, so the tests must run from the module directory; only the first
	 * written file is read.
	 */
	private Profile readSmpSample() throws IOException {
		List<Path> paths = FtraceOutWriter.write(Files.readAllLines(Paths.get("../stubs/smp.spec")),
				tmp.newFolder().toPath());
		return new TflowReader().read(paths.get(0).toString());
	}

	/**
	 * Fixes every Runinfo field except the PMMR mode and the execution types, so getPerfKeys
	 * depends only on those and on the detail level. EnumSet.copyOf rejects an empty non-EnumSet
	 * collection, hence noneOf when no types are given.
	 */
	private static Runinfo runinfo(Runinfo.PMMRMode pmmr, Runinfo.ExecType... execTypes) {
		Runinfo.Builder builder = new Runinfo.Builder();
		builder.execDate = new Date(0);
		builder.archType = Runinfo.ArchType.UNKNOWN;
		builder.memType = Runinfo.MemType.UNKNOWN;
		builder.adbMode = Runinfo.ADBMode.UNKNOWN;
		builder.pmmr = pmmr;
		builder.execType = execTypes.length == 0 ? EnumSet.noneOf(Runinfo.ExecType.class)
				: EnumSet.copyOf(Arrays.asList(execTypes));
		return builder.build();
	}

	private static Set<PerfKey> keys(PerfKey... keys) {
		return new HashSet<>(Arrays.asList(keys));
	}

	/**
	 * SMP sample (core tick 1e-9 s, base tick 1e-8 s), summed over its five regions: ncalls 27,
	 * usrcc 18e6, pmc0 (EX) 35000, pmc1 (VX) 7100, pmc2 (FPEC) 103000, pmc3 (VE) 251000,
	 * pmc4 (VECC) 14200, pmc5 (L1MCC) 2400, pmc6 (VE2) 234000, pmc13 (FMAEC) 16800; stm, the
	 * largest per region: main 50000 + calc 70000 + loop 30000.
	 */
	@Test
	public void metricsMatchTheCounters() throws IOException {
		Profile profile = readSmpSample();
		assertEquals(27d, profile.calculate(FREQUENCY), 0d);
		// usrcc 18e6 cycles times the core tick 1e-9 s gives 0.018 s.
		assertEquals(0.018, profile.calculate(EXCLUSIVE_TIME), 1e-12);
		// stm 150000 times the base tick 1e-8 s gives 0.0015 s.
		assertEquals(0.0015, profile.calculate(ELAPSED_TIME), 1e-12);
		assertEquals(0.018 / 27, profile.calculate(AVERAGE_TIME), 1e-12);
		// 0.018 s expressed in milli units is 18.
		assertEquals(18d, profile.calculate(EXCLUSIVE_TIME, UnitPrefix.m), 1e-9);
		// 27 calls expressed in tera units is 27e-12.
		assertEquals(27e-12, profile.calculate(FREQUENCY, UnitPrefix.T), 1e-24);
		// (EX - VX + VE2 + FMAEC) / exclusive time / 1e6
		assertEquals((35000 - 7100 + 234000 + 16800) / 0.018 / 1e6, profile.calculate(MOPS), 1e-9);
		assertEquals(103000 / 0.018 / 1e6, profile.calculate(MFLOPS), 1e-9);
		// Vector operations VE2 + FMAEC = 250800 over all operations 35000 - 7100 + 234000 + 16800
		// = 278700, the same total as the MOPS numerator.
		assertEquals((234000 + 16800) / 278700d, profile.calculate(V_OP_RATIO), 1e-12);
		// Average vector length is VE over VX: 251000 / 7100.
		assertEquals(251000 / 7100d, profile.calculate(A_V_LENGTH), 1e-12);
		// VECC 14200 cycles times 1e-9 s.
		assertEquals(14200e-9, profile.calculate(VECTOR_TIME), 1e-15);
		assertEquals(2400e-9, profile.calculate(L1_CACHE_MISS_TIME), 1e-15);

		// MPI keys are not in the metric set of an SMP run
		try {
			profile.calculate(MPI_COMM_TIME);
			fail("MPI_COMM_TIME is not available");
		} catch (UnsupportedOperationException e) {
			// expected
		}
	}

	@Test
	public void elapsedRatesShareTheNumeratorOfTheExclusiveOnes() throws IOException {
		// MOPS_ELAPSED and MFLOPS_EPALSED are in the metric set only from DETAIL2 up, and DETAIL3
		// includes them.
		FtraceUtil.setMode("DETAIL3");
		Profile profile = readSmpSample();
		// the same operations as MOPS, over the elapsed time 150000 * 1e-8 s
		assertEquals((35000 - 7100 + 234000 + 16800) / 0.0015 / 1e6, profile.calculate(MOPS_ELAPSED), 1e-9);
		assertEquals(103000 / 0.0015 / 1e6, profile.calculate(MFLOPS_EPALSED), 1e-9);
	}

	@Test
	public void metricSetFollowsPmmrModeMpiAndDetailLevel() {
		Set<PerfKey> base = keys(FREQUENCY, EXCLUSIVE_TIME, AVERAGE_TIME, ELAPSED_TIME);
		Set<PerfKey> op = keys(MOPS, MFLOPS, V_OP_RATIO, A_V_LENGTH, VECTOR_TIME, L1_CACHE_MISS_TIME,
				CPU_PORT_CONF_TIME, VLD_LLC_HIT_ELEMENT_RATIO);
		Set<PerfKey> mpi = keys(MPI_COMM_TIME, MPI_IDLE_TIME, MPI_COMM_ELAPSED_RATIO, MPI_IDLE_ELAPSED_RATIO,
				MPI_DATA_COUNT, MPI_DATA_TOTAL_LENGTH, MPI_DATA_AVERAGE_LENGTH);

		// With no detail level and an unknown PMMR mode, only the four base metrics are offered.
		assertEquals(base, new HashSet<>(runinfo(Runinfo.PMMRMode.UNKNOWN).getPerfKeys()));
		Set<PerfKey> expected = new HashSet<>(base);
		expected.addAll(op);
		assertEquals(expected, new HashSet<>(runinfo(Runinfo.PMMRMode.VE_VECTOR_OP).getPerfKeys()));
		expected.addAll(mpi);
		// The MPI execution type adds the seven MPI metrics on top of the operation metrics.
		assertEquals(expected, new HashSet<>(
				runinfo(Runinfo.PMMRMode.VE_VECTOR_OP, Runinfo.ExecType.MPI).getPerfKeys()));

		// The memory PMMR mode offers L2 and memory metrics, and L1 miss time is dropped.
		List<PerfKey> mem = runinfo(Runinfo.PMMRMode.VE_VECTOR_MEM).getPerfKeys();
		assertTrue(mem.containsAll(keys(L2_CACHE_MISS_TIME, REQUIRED_BYTE_PER_FLOP, FLOP_COUNT)));
		assertFalse(mem.contains(L1_CACHE_MISS_TIME));

		// the list is sorted in the enum's order
		List<PerfKey> sorted = runinfo(Runinfo.PMMRMode.VE_VECTOR_OP).getPerfKeys();
		assertEquals(FREQUENCY, sorted.get(0));
		assertEquals(ELAPSED_TIME, sorted.get(1));

		// detail levels are cumulative: DETAIL2 adds the elapsed rates, DETAIL3 the flop count
		Set<PerfKey> detail2 = keys(V_INST_COUNT, V_ELEMENT_COUNT, MOPS_ELAPSED, MFLOPS_EPALSED);
		FtraceUtil.setMode("DETAIL1");
		// DETAIL1 alone adds no elapsed rate.
		assertFalse(runinfo(Runinfo.PMMRMode.UNKNOWN).getPerfKeys().contains(MOPS_ELAPSED));
		FtraceUtil.setMode("DETAIL2");
		expected = new HashSet<>(base);
		expected.addAll(detail2);
		assertEquals(expected, new HashSet<>(runinfo(Runinfo.PMMRMode.UNKNOWN).getPerfKeys()));
		FtraceUtil.setMode("DETAIL3");
		expected.add(FLOP_COUNT);
		assertEquals(expected, new HashSet<>(runinfo(Runinfo.PMMRMode.UNKNOWN).getPerfKeys()));
		expected.addAll(keys(BYTE_PER_FLOP, ADB_HIT_INST_RATIO_ALL, ADB_HIT_ELEMENT_RATIO_ALL, V_LOAD_ELEMENT_COUNT_ALL));
		// At DETAIL3, the PS6_ADB_ALL mode adds its four ADB metrics to the DETAIL3 set.
		assertEquals(expected, new HashSet<>(runinfo(Runinfo.PMMRMode.PS6_ADB_ALL).getPerfKeys()));
	}

	@Test
	public void detailLevelComesFromDetailThenMode() {
		// With neither property set, the level is NORMAL.
		assertEquals(FtraceUtil.NORMAL, FtraceUtil.getDetail());
		FtraceUtil.setMode("MEM_DETAIL");
		assertEquals(FtraceUtil.MEM_DETAIL, FtraceUtil.getDetail());
		FtraceUtil.setMode("DETAIL3");
		assertEquals(FtraceUtil.DETAIL3, FtraceUtil.getDetail());
		// A mode name that is not recognised falls back to NORMAL.
		FtraceUtil.setMode("other");
		assertEquals(FtraceUtil.NORMAL, FtraceUtil.getDetail());
		// a number in fv.detail wins over the mode: non-zero is DETAIL2, zero NORMAL
		FtraceUtil.setMode("DETAIL3");
		FtraceUtil.setDetail(7);
		assertEquals(FtraceUtil.DETAIL2, FtraceUtil.getDetail());
		FtraceUtil.setDetail(0);
		assertEquals(FtraceUtil.NORMAL, FtraceUtil.getDetail());
		// A non-numeric PROP_DETAIL is ignored, so the mode decides the level again.
		System.setProperty(FtraceUtil.PROP_DETAIL, "x");
		assertEquals(FtraceUtil.DETAIL3, FtraceUtil.getDetail());
	}
}
