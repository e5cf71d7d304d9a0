/*
 * Shared viewer constants: sort directions, selection mode codes, five Segment values built from
 * ordered lists of key classes, one chart theme and default window and dialog sizes. Each Segment
 * lists its key classes in the order given. The three four-class zone segments differ only in
 * where the code key sits.
 */
package com.zenlabex.hpc.ftraceviewer;

import com.zenlabex.hpc.ftrace.profile.CodeKey;
import com.zenlabex.hpc.ftrace.profile.ExecKey;
import com.zenlabex.hpc.ftrace.profile.RankKey;
import com.zenlabex.hpc.ftrace.profile.Segment;
import com.zenlabex.hpc.ftrace.profile.TaskKey;
import com.zenlabex.hpc.ftrace.profile.UnivKey;
import com.zenlabex.hpc.ftrace.profile.ZoneKey;
import com.zenlabex.hpc.ftraceviewer.ui.chart.jfree.SimpleChartTheme;

import org.eclipse.swt.graphics.Point;
import org.jfree.chart.ChartTheme;

public class Constants {
	public static final int ASCENDING = 1;
	public static final int DESCENDING = -1;

	public static final int SELECT_ONE = 1;
	public static final int SELECT_ALL = 2;
	public static final int SELECT_CUSTOM = 3;
	public static final int SELECT_PROC_NAME = 4;
	public static final int SELECT_AUTO_DETECT = 5;
	public static final int SELECT_METRIC = 6;

	@SuppressWarnings("unchecked")
	static public final Segment<ExecKey> SEGMENT_UNIV_RANK = new Segment<ExecKey>(
	  UnivKey.class,
	  RankKey.class);

	@SuppressWarnings("unchecked")
	static public final Segment<ExecKey> SEGMENT_UNIV_RANK_TASK = new Segment<ExecKey>(
	  UnivKey.class,
	  RankKey.class,
	  TaskKey.class);

	@SuppressWarnings("unchecked")
	static public final Segment<ZoneKey> SEGMENT_CODE_UNIV_RANK_TASK = new Segment<ZoneKey>(
	  CodeKey.class,
	  UnivKey.class,
	  RankKey.class,
	  TaskKey.class);

	@SuppressWarnings("unchecked")
	static public final Segment<ZoneKey> SEGMENT_UNIV_RANK_CODE_TASK = new Segment<ZoneKey>(
	  UnivKey.class,
	  RankKey.class,
	  CodeKey.class,
	  TaskKey.class);

	@SuppressWarnings("unchecked")
	static public final Segment<ZoneKey> SEGMENT_UNIV_RANK_TASK_CODE = new Segment<ZoneKey>(
	  UnivKey.class,
	  RankKey.class,
	  TaskKey.class,
	  CodeKey.class);

	/**
	 * A single theme object, created when the class loads, is shared by every caller.
	 */
	static public final ChartTheme CHART_THEME = new SimpleChartTheme();

	/**
	 * SWT points hold x then y, so the window defaults to 1000 by 800 and the dialog to 400 by
	 * 600.
	 */
	public static final Point DEFAULT_WINDOW_SIZE = new Point(1000, 800);
	public static final Point DEFAULT_DIALOG_SIZE = new Point(400, 600);
}
