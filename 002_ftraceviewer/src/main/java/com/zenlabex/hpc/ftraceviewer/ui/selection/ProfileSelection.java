/*
 * Bundles the exec, code and performance selections for one profile and segmentation, together
 * with two option defaults. The exec selection decides which sub-profile the metrics are computed
 * on. sortCodeByPerf and sortExecByPerf reorder key lists in place by a metric's ordering on that
 * sub-profile. pickCodeOverTo sets the code key flags to keep the leading keys, either by count or
 * by cumulative share. Overloads that take no metric use the performance selection's main metric.
 */
package com.zenlabex.hpc.ftraceviewer.ui.selection;

import com.zenlabex.hpc.ftrace.profile.CodeKey;
import com.zenlabex.hpc.ftrace.profile.ExecKey;
import com.zenlabex.hpc.ftrace.profile.PerfKey;
import com.zenlabex.hpc.ftrace.profile.Profile;
import com.zenlabex.hpc.ftrace.profile.Segment;
import com.zenlabex.hpc.ftrace.profile.ZoneKey;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ProfileSelection {
	private final Profile profile;
	private final Segment segment;
	private final Map<String, Object> options;

	private ExecKeySelection execKeySelection;
	private CodeKeySelection codeKeySelection;
	private PerfKeySelection perfKeySelection;

	private Map<String, Object> getOptions() {
		return options;
	}

	/**
	 * Resets both options to their defaults and leaves any other entries in place.
	 */
	public void initOptions() {
		options.put("selectTopCount", 10);
		options.put("selectTopRatio", 0.8);
	}

	public Profile getProfile() {
		return profile;
	}

	public Segment getSegment() {
		return segment;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}

		if (this == obj) {
			return true;
		}

		if (this.getClass() != obj.getClass()) {
			return false;
		}

		ProfileSelection that = this.getClass().cast(obj);

		if (this.profile.equals(that.profile) &&
			this.segment.equals(that.segment) &&
			this.execKeySelection.equals(that.execKeySelection) &&
			this.codeKeySelection.equals(that.codeKeySelection) &&
			this.perfKeySelection.equals(that.perfKeySelection)) {
			return true;
		}

		else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.profile,
			this.segment,
			this.execKeySelection,
			this.codeKeySelection,
			this.perfKeySelection);
	}

	public ProfileSelection(Profile profile, Segment segment, Class<? extends ZoneKey> spliter) {
		this.profile = profile;
		this.segment = segment;

		this.options = new HashMap<String, Object>();

		this.codeKeySelection = new CodeKeySelection(profile);
		this.perfKeySelection = new PerfKeySelection(profile, spliter);
		// The exec selection must exist before sortCodeByPerf runs, because the sort narrows the
		// profile through it. After sorting, the code main key is reset to the first key of the
		// sorted list.
		this.execKeySelection = new ExecKeySelection(profile, segment);

		this.sortCodeByPerf();

		this.codeKeySelection.setMainKey(this.codeKeySelection.getSubKeys().get(0));

		this.initOptions();
	}

	public ProfileSelection(ProfileSelection that) {
		this.profile = that.profile;
		this.segment = that.segment;
		// The options map is copied shallowly; each sub selection is copied by its own copy
		// constructor.
		this.options = new HashMap<String, Object>(that.options);
		this.execKeySelection = new ExecKeySelection(that.execKeySelection);
		this.codeKeySelection = new CodeKeySelection(that.codeKeySelection);
		this.perfKeySelection = new PerfKeySelection(that.perfKeySelection);
	}

	public void sortCodeByPerf() {
		sortCodeByPerf(perfKeySelection.getMainKey());
	}

	public void sortCodeByPerf(PerfKey perfKey) {
		sortCodeByPerf(perfKey, false);
	}

	public void sortCodeByPerf(boolean reversed) {
		sortCodeByPerf(perfKeySelection.getMainKey(), reversed);
	}

	public void sortCodeByPerf(PerfKey perfKey, boolean reversed) {
		// Sorts the code selection's own key list in place, so getUseKeys and later picks see the
		// new order. The flags and the main key are not touched.
		Profile subprof = execKeySelection.select();

		List<CodeKey> codeKeys = codeKeySelection.getSubKeys();

		Collections.sort(codeKeys, subprof.getOrdering(perfKey));

		if (reversed) {
			Collections.reverse(codeKeys);
		}
	}

	public void sortExecByPerf() {
		sortExecByPerf(perfKeySelection.getMainKey());
	}

	public void sortExecByPerf(PerfKey perfKey) {
		sortExecByPerf(perfKey, false, null);
	}

	public void sortExecByPerf(boolean reversed) {
		sortExecByPerf(perfKeySelection.getMainKey(), reversed, null);
	}

	public void sortExecByPerf(PerfKey perfKey, boolean reversed, CodeKey codeKey) {
		Profile subprof = execKeySelection.select();

		// A code key narrows the sub-profile further, so exec keys are ranked by their values
		// within that code key only.
		if (codeKey != null) {
			subprof = subprof.select(codeKey);
		}

		// In the CUSTOM case this is the list stored in the exec selection, so the sort persists
		// there.
		List<ExecKey> execKeys = execKeySelection.getUseKeys();

		Collections.sort(execKeys, subprof.getOrdering(perfKey));

		if (reversed) {
			Collections.reverse(execKeys);
		}
	}

	public void pickCodeOverTo(int count) {
		pickCodeOverTo(perfKeySelection.getMainKey(), count);
	}

	public void pickCodeOverTo(PerfKey perfKey, int count) {
		Profile subprof = execKeySelection.select();

		List<CodeKey> codeKeys = codeKeySelection.getSubKeys();

		/* select the first count keys in ordering order */
		int value = 0;
		// sortedCopy leaves the order of the code key list unchanged. The first count keys in
		// ordering order are flagged on and the rest off. For example, count 3 over five keys
		// gives on, on, on, off, off, and count 0 turns every key off.
		for (CodeKey codeKey: subprof.getOrdering(perfKey).sortedCopy(codeKeys)) {
			codeKeySelection.getSelStat().put(codeKey, value < count);
			value ++;
		}
	}

	public void pickCodeOverTo(double ratio) {
		pickCodeOverTo(perfKeySelection.getMainKey(), ratio);
	}

	public void pickCodeOverTo(PerfKey perfKey, double ratio) {
		Profile subprof = execKeySelection.select();

		List<CodeKey> codeKeys = codeKeySelection.getSubKeys();

		double total = subprof.calculate(perfKey);

		/* select keys until the accumulated share reaches ratio */
		double value = 0;
		for (CodeKey codeKey: subprof.getOrdering(perfKey).sortedCopy(codeKeys)) {
			// Each key is tested on the share of the keys before it, so the key that crosses the
			// ratio still gets in. Take keys in ordering order with values 50, 30 and 20, a total
			// of 100 and a ratio of 0.8. The tests are 0 < 0.8, 0.5 < 0.8 and 0.8 < 0.8, which
			// gives on, on, off. A total of zero makes 0/0 NaN, which turns every key off.
			codeKeySelection.getSelStat().put(codeKey, value / total < ratio);
			value += subprof.select(codeKey).calculate(perfKey);
		}
	}

	public ExecKeySelection getExecKeySelection() {
		return execKeySelection;
	}

	public void setExecKeySelection(ExecKeySelection execKeySelection) {
		this.execKeySelection = execKeySelection;
	}

	public CodeKeySelection getCodeKeySelection() {
		return codeKeySelection;
	}

	public void setCodeKeySelection(CodeKeySelection codeKeySelection) {
		this.codeKeySelection = codeKeySelection;
	}

	public PerfKeySelection getPerfKeySelection() {
		return perfKeySelection;
	}

	public void setPerfKeySelection(PerfKeySelection perfKeySelection) {
		this.perfKeySelection = perfKeySelection;
	}
}
