/*
 * Checks Profile's key views on samples from ../stubs. It covers how code keys are listed and
 * ordered, how split and select narrow a profile to ranks, tasks or code keys, and which key kinds
 * a profile lets the user select. It also checks the equality and ordering of keys. The read
 * helper passes every written file to a single TflowReader call, so a sample spread over several
 * files becomes one profile.
 */
package com.zenlabex.hpc.ftrace.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.zenlabex.hpc.ftrace.profile.tflow.TflowReader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.FtraceOutWriter;

public class ProfileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes each file of the sample spec into a fresh folder and reads them all together.
	 */
	private Profile read(String sample) throws IOException {
		List<String> paths = new ArrayList<>();
		for (Path path : FtraceOutWriter.write(Files.readAllLines(Paths.get("../stubs", sample + ".spec")),
				tmp.newFolder().toPath())) {
			paths.add(path.toString());
		}
		return new TflowReader().read(paths);
	}

	@Test
	public void keysAreGroupedAndOrdered() throws IOException {
		Profile profile = read("hybrid");
		FuncKey allreduce = FuncKey.of(0x403000, "MPI_Allreduce");
		FuncKey calc = FuncKey.of(0x402000, "calc");
		FuncKey main = FuncKey.of(0x401000, "main");
		UregKey loop = UregKey.of("loop");

		// function and user region keys sorted together by name
		assertEquals(Arrays.asList(allreduce, calc, loop, main), profile.getCodeKeys());
		// descending by the metric: usrcc calc 21.3e6, main 9.4e6, loop 3.5e6, MPI_Allreduce 0.7e6
		assertEquals(Arrays.asList(calc, main, loop, allreduce),
				profile.<CodeKey>getOrdering(PerfKey.EXCLUSIVE_TIME).sortedCopy(profile.getCodeKeys()));
		// Ordering by PROC_NAME gives the same name order that getCodeKeys already returns.
		assertEquals(profile.getCodeKeys(),
				profile.<CodeKey>getOrdering(PerfKey.PROC_NAME).sortedCopy(profile.getCodeKeys()));

		// split yields one profile per rank key; the hybrid sample has two ranks, each with two
		// tasks.
		Map<RankKey, Profile> ranks = profile.split(RankKey.class);
		assertEquals(2, ranks.size());
		assertEquals(Arrays.asList(TaskKey.of(0), TaskKey.of(1)), ranks.get(RankKey.of(1)).getTaskKeys());
		// task 1 of each rank has no user region and no MPI function
		Profile task1 = profile.select(TaskKey.of(1));
		assertEquals(Arrays.asList(calc, main), task1.getCodeKeys());
		assertFalse(task1.contains(UregKey.class));
		assertTrue(profile.select(loop, allreduce).contains(CodeKey.class, 2));
		// Selecting a rank that is not present gives an empty profile, not an exception.
		assertTrue(profile.select(RankKey.of(7)).isEmpty());
	}

	@Test
	public void selectableKeysFollowTheRunKind() throws IOException {
		Profile hybrid = read("hybrid");
		assertTrue(hybrid.isSelectableRank());
		assertTrue(hybrid.isSelectableTask());
		assertTrue(hybrid.isSelectableCode());
		// The hybrid run offers neither universe nor root selection.
		assertFalse(hybrid.isSelectableUniv());
		assertFalse(hybrid.isSelectableRoot());
		// one rank only: not selectable even in an MPI run
		assertFalse(hybrid.select(RankKey.of(0)).isSelectableRank());

		Profile smp = read("smp");
		assertTrue(smp.isSelectableTask());
		assertFalse(smp.isSelectableRank());

		// several tasks, but the MPI sample is no SMP run
		Profile mpi = read("mpi");
		assertTrue(mpi.isSelectableRank());
		assertFalse(mpi.isSelectableTask());
	}

	@Test
	public void keysOfTheSameKindAndIdOrNameAreTheSameKey() {
		assertEquals(TaskKey.of(3), TaskKey.of(3));
		assertEquals(TaskKey.of(3).hashCode(), TaskKey.of(3).hashCode());
		assertNotEquals(TaskKey.of(3), RankKey.of(3));
		assertNotEquals(TaskKey.of(3), TaskKey.of(4));
		// Ids compare numerically, so 2 sorts before 10.
		assertTrue(TaskKey.of(2).compareTo(TaskKey.of(10)) < 0);
		assertEquals(FuncKey.of(16, "f"), FuncKey.of(16, "f"));
		assertEquals(FuncKey.of(16, "f").hashCode(), FuncKey.of(16, "f").hashCode());
		assertNotEquals(FuncKey.of(16, "f"), FuncKey.of(32, "f"));
		// CodeKey.equals also requires the same class, so a function key and a user region key are
		// never equal.
		assertNotEquals(FuncKey.of(-1, "f"), UregKey.of("f"));
		// Names are compared first, so "a" sorts before "b" whatever the key kinds or addresses.
		assertTrue(FuncKey.of(99, "a").compareTo(UregKey.of("b")) < 0);
		// same name, different kinds: a stable, non-zero order
		int order = FuncKey.of(1, "f").compareTo(UregKey.of("f"));
		assertNotEquals(0, order);
		assertEquals(-order, UregKey.of("f").compareTo(FuncKey.of(1, "f")));
	}
}
