/*
 * Holds which performance metrics are in use: a main metric, the list of available metrics and an
 * on/off flag per metric. Unlike code keys, every metric starts flagged off, so getUseKeys is
 * empty until flags are set. The main metric is what ProfileSelection sorts and picks by when no
 * metric is given.
 */
package com.zenlabex.hpc.ftraceviewer.ui.selection;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.zenlabex.hpc.ftrace.profile.PerfKey;
import com.zenlabex.hpc.ftrace.profile.Profile;
import com.zenlabex.hpc.ftrace.profile.ZoneKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class PerfKeySelection {
	private Profile profile;
	private PerfKey mainKey;
	private List<PerfKey> subKeys;

	private Map<PerfKey, Boolean> selStat;

	public PerfKeySelection(Profile profile, Class<? extends ZoneKey> spliter) {
		this.profile = profile;
		// The available metrics come from the first sub-profile produced by splitting on the given
		// zone key type, so the split must yield at least one sub-profile.
		this.subKeys = new ArrayList<Profile>(profile.split(spliter).values()).get(0).getPerfKeys();
		this.mainKey = PerfKey.EXCLUSIVE_TIME;

		this.selStat = new HashMap<PerfKey, Boolean>();
		for (PerfKey perfKey: this.subKeys) {
			this.selStat.put(perfKey, false);
		}
	}

	public PerfKeySelection(PerfKeySelection that) {
		this.profile = that.profile;
		this.mainKey = that.mainKey;
		// The flags and the list are copied; the profile is shared.
		this.selStat = new HashMap<PerfKey, Boolean>(that.selStat);
		this.subKeys = new ArrayList<PerfKey>(that.subKeys);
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

		PerfKeySelection that = this.getClass().cast(obj);

		if (this.profile.equals(that.profile) &&
			this.mainKey.equals(that.mainKey) &&
			this.subKeys.equals(that.subKeys) &&
			this.selStat.equals(that.selStat)) {
			return true;
		}

		else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.profile,
			this.mainKey,
			this.subKeys,
			this.selStat);
	}

	public PerfKey getMainKey() {
		return mainKey;
	}

	public void setMainKey(PerfKey mainKey) {
		this.mainKey = mainKey;
	}

	public Profile getProfile() {
		return profile;
	}

	public List<PerfKey> getSubKeys() {
		return subKeys;
	}

	public Map<PerfKey, Boolean> getSelStat() {
		return selStat;
	}

	public List<PerfKey> getUseKeys() {
		return Lists.newArrayList(Collections2.filter(subKeys, new Predicate<PerfKey>() {
			@Override
			public boolean apply(PerfKey perfKey) {
				// A key missing from the flag map unboxes null, so every sub key needs an entry.
				return PerfKeySelection.this.selStat.get(perfKey);
			}
		}));
	}
}
