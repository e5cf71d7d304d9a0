/*
 * Tracks a path through the profile's execution keys, one entry per segment level, where each
 * entry is a concrete key, ALL or CUSTOM. select walks the path to narrow the profile. getUseKeys
 * walks it the same way and lists the keys in play at the first ALL or CUSTOM level, or returns
 * the last key when the path holds neither. A CUSTOM level takes its key list from subKeys.
 */
package com.zenlabex.hpc.ftraceviewer.ui.selection;

import com.google.common.collect.Lists;
import com.zenlabex.hpc.ftrace.profile.ExecKey;
import com.zenlabex.hpc.ftrace.profile.Profile;
import com.zenlabex.hpc.ftrace.profile.Segment;
import com.zenlabex.hpc.ftrace.profile.UnivKey;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ExecKeySelection {

	/**
	 * Special ExecKey support
	 */
	static class SpecKey extends ExecKey {
		String string;

		public SpecKey(int id, String string) {
			super(id);

			this.string = string;
		}

		@Override
		public String toString() {
			return string;
		}
	}

	/**
	 * Special Selection
	 */
	public static final ExecKey ALL_SELECTION = new SpecKey(-1, "ALL");
	/**
	 * Sentinel entries are recognised by equals in getUseKeys and select.
	 */
	public static final ExecKey CUSTOM_SELECTION = new SpecKey(-2, "CUSTOM");

	/**
	 * Profile
	 */
	private Profile profile;

	/**
	 * Segmentation
	 */
	private Segment<ExecKey> segment;

	/**
	 * Selection Path
	 *
	 * A list of ALL, CUSTOM, or ExecKey, one for each segment
	 */
	private List<ExecKey> mainKey;
	/**
	 * Maps the path prefix before a CUSTOM level to the explicit key list chosen for that level.
	 */
	private Map<List<ExecKey>, List<ExecKey>> subKeys;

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

		ExecKeySelection that = this.getClass().cast(obj);

		if (this.profile.equals(that.profile) &&
			this.segment.equals(that.segment) &&
			this.mainKey.equals(that.mainKey) &&
			this.subKeys.equals(that.subKeys)) {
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
			this.mainKey,
			this.subKeys);
	}

	public ExecKeySelection(Profile profile, Segment<ExecKey> segment) {
		this.profile = profile;
		this.segment = segment;

		this.mainKey = new ArrayList<ExecKey>();
		this.subKeys = new LinkedHashMap<List<ExecKey>, List<ExecKey>>();

		/* default selection path */
		Profile subprof = profile;
		// A UnivKey level, or a level with exactly one key, takes its first key; any other count
		// takes ALL. For example, a level with four keys gives ALL and a level with one key gives
		// that key.
		for (Class<? extends ExecKey> keyType: segment) {
			/* select all keys of this segment */
			if (!keyType.equals(UnivKey.class) &&
					subprof.getKeys(keyType).size() != 1) {
				this.mainKey.add(ALL_SELECTION);
			}

			/* select the unique key */
			else {
				this.mainKey.add(subprof.getKeys(keyType).get(0));
			}

			// Narrowing by the chosen entry means the keys of the next level are counted within
			// what was just picked.
			subprof = subprof.select(this.mainKey.get(this.mainKey.size() - 1));
		}
	}

	public ExecKeySelection(ExecKeySelection that) {
		this.profile = that.profile;
		this.segment = that.segment;
		this.mainKey = new ArrayList<ExecKey>(that.mainKey);

		// Each key path and each custom list is copied, so edits on the copy do not reach the
		// source.
		this.subKeys = new LinkedHashMap<List<ExecKey>, List<ExecKey>>();
		for (List<? extends ExecKey> key: that.subKeys.keySet()) {
			this.subKeys.put(new ArrayList<ExecKey>(key), new ArrayList<ExecKey>(that.subKeys.get(key)));
		}
	}

	public List<ExecKey> getMainKey() {
		return mainKey;
	}

	public Map<List<ExecKey>, List<ExecKey>> getSubKeys() {
		return subKeys;
	}

	public List<ExecKey> getUseKeys() {
		/* get selected sub key or main key */
		Profile subprof = profile;
		for (Class<? extends ExecKey> keyType: segment) {
			ExecKey selection = mainKey.get(segment.indexOf(keyType));

			// ALL returns a fresh list. CUSTOM returns the stored list itself, so a caller that
			// sorts the result reorders the custom list.
			if (ALL_SELECTION.equals(selection)) {
				return new ArrayList<ExecKey>(subprof.getExecKeys(keyType));
			}

			else if (CUSTOM_SELECTION.equals(selection)) {
				return subKeys.get(mainKey.subList(0, segment.indexOf(keyType)));
			}

			else {
				subprof = subprof.select(selection);
			}
		}

		// When the path holds no special entry, the last chosen key is the only one in use.
		return Lists.newArrayList(mainKey.get(mainKey.size() - 1));
	}

	public Profile select() {
		/* substitute special keys */
		Profile subprof = profile;
		for (Class<? extends ExecKey> keyType: segment) {
			ExecKey selection = mainKey.get(segment.indexOf(keyType));

			// The first special entry ends the walk, and later path entries are ignored.
			if (ALL_SELECTION.equals(selection)) {
				return subprof;
			}

			else if (CUSTOM_SELECTION.equals(selection)) {
				return subprof.select(subKeys.get(mainKey.subList(0, segment.indexOf(keyType))));
			}

			else {
				subprof = subprof.select(selection);
			}
		}

		return subprof;
	}
}
