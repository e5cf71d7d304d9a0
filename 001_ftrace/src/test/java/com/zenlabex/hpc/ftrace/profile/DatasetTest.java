/*
 * Checks how Dataset folds one counter over a set of measures: a plain sum, a plain maximum, and a
 * sum of each code key's largest value, with aggregate choosing the rule for each counter, and how
 * getKeys and getData group measures by a key kind.
 */
package com.zenlabex.hpc.ftrace.profile;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class DatasetTest {

	/**
	 * Builds one measure of the given code key on universe 0, rank 0 and the given task, with only
	 * the two counters set.
	 */
	private static Measure measure(CodeKey code, int task, long usrcc, long stm) {
		return new Measure.Builder(code, UnivKey.of(0), RankKey.of(0), TaskKey.of(task))
				.setValue(Counter.HWCOUNTER_USRCC, usrcc)
				.setValue(Counter.HWCOUNTER_STM, stm)
				.build();
	}

	@Test
	public void aggregatesBySumMaxAndInclusiveMax() {
		CodeKey a = FuncKey.of(1, "a");
		CodeKey b = UregKey.of("b");
		Dataset dataset = new Dataset(new HashSet<>(Arrays.asList(
				measure(a, 0, 3, 3), measure(a, 1, 5, 5), measure(b, 0, 2, 2))));

		// usrcc over all three measures: 3 + 5 + 2 = 10; the largest single value is 5.
		assertEquals(10, dataset.aggregateSum(Counter.HWCOUNTER_USRCC));
		assertEquals(5, dataset.aggregateMax(Counter.HWCOUNTER_USRCC));
		// the largest value of each code key, summed: 5 + 2
		assertEquals(7, dataset.aggregateInc(Counter.HWCOUNTER_STM));
		// each counter aggregates by its own rule
		assertEquals(10, dataset.aggregate(Counter.HWCOUNTER_USRCC));
		assertEquals(7, dataset.aggregate(Counter.HWCOUNTER_STM));
		// An empty dataset aggregates to zero, not an error.
		assertEquals(0, new Dataset().aggregate(Counter.HWCOUNTER_USRCC));
		// groups per key kind, and an unknown key gives an empty dataset
		assertEquals(2, dataset.getKeys(TaskKey.class).size());
		// Task 1 holds only the second measure of a, whose usrcc is 5.
		assertEquals(5, dataset.getData(TaskKey.of(1)).aggregate(Counter.HWCOUNTER_USRCC));
		assertEquals(0, dataset.getData(TaskKey.of(9)).aggregate(Counter.HWCOUNTER_USRCC));
	}
}
