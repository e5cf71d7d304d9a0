/*
 * Checks how the shared Global instance turns profile keys into display text: metric labels with a
 * unit in parentheses, rank, thread and function names, the selection placeholder, and the printf
 * formats used for values.
 */
package com.zenlabex.hpc.ftraceviewer.global;

import static org.junit.Assert.assertEquals;

import com.zenlabex.hpc.ftrace.profile.FuncKey;
import com.zenlabex.hpc.ftrace.profile.PerfKey;
import com.zenlabex.hpc.ftrace.profile.RankKey;
import com.zenlabex.hpc.ftrace.profile.TaskKey;
import com.zenlabex.hpc.ftrace.profile.UnitPrefix;
import com.zenlabex.hpc.ftraceviewer.ui.selection.ExecKeySelection;

import org.junit.Test;

public class GlobalTest {

	private final Global global = Global.GLOBAL;

	@Test
	public void labelsUnitsAndFormats() {
		// getPrefix supplies the metric's unit: seconds for exclusive time, milliseconds for
		// average time. The next three lines pass a prefix directly instead.
		assertEquals("EXCLUSIVE TIME (s)", global.getString(PerfKey.EXCLUSIVE_TIME, global.getPrefix(PerfKey.EXCLUSIVE_TIME)));
		assertEquals("AVER.TIME (ms)", global.getString(PerfKey.AVERAGE_TIME, global.getPrefix(PerfKey.AVERAGE_TIME)));
		assertEquals("V.OP.RATIO (%)", global.getString(PerfKey.V_OP_RATIO, UnitPrefix.pct));
		assertEquals("MPI AVER.LEN (KB)", global.getString(PerfKey.MPI_DATA_AVERAGE_LENGTH, UnitPrefix.Ki));
		assertEquals("FREQUENCY (#)", global.getString(PerfKey.FREQUENCY, UnitPrefix.__));
		assertEquals("MPI Process 3", global.getString(RankKey.of(3)));
		assertEquals("Thread 0", global.getString(TaskKey.of(0)));
		assertEquals("calc", global.getString(FuncKey.of(1, "calc")));
		assertEquals("All selection", global.getString(ExecKeySelection.ALL_SELECTION));
		// FREQUENCY's format rounds to a whole number, so 1234.567 prints as 1235, while exclusive
		// time keeps two decimals, 1234.57.
		assertEquals("1235", String.format(global.getFormat(PerfKey.FREQUENCY), 1234.567));
		assertEquals("1234.57", String.format(global.getFormat(PerfKey.EXCLUSIVE_TIME), 1234.567));
	}
}
