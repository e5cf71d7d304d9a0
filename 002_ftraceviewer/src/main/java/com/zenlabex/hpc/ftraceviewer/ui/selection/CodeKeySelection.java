/*
 * Holds which code keys of a profile are in use: an ordered sub key list, an on/off flag per key
 * and a main key. Every key starts flagged on. getUseKeys returns the flagged keys in list order,
 * so reordering the list changes the order of the result.
 */
package com.zenlabex.hpc.ftraceviewer.ui.selection;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.zenlabex.hpc.ftrace.profile.CodeKey;
import com.zenlabex.hpc.ftrace.profile.Profile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class CodeKeySelection {
	private Profile profile;
	private CodeKey mainKey;
	private List<CodeKey> subKeys;

	private Map<CodeKey, Boolean> selStat;

	public CodeKeySelection(Profile profile) {
		this.profile = profile;
		this.subKeys = profile.getCodeKeys();
		// The main key starts as the first code key, so the profile must have at least one code
		// key.
		this.mainKey = subKeys.get(0);

		this.selStat = new HashMap<CodeKey, Boolean>();
		for (CodeKey codeKey: this.subKeys) {
			selStat.put(codeKey, true);
		}
	}

	public CodeKeySelection(CodeKeySelection that) {
		this.profile = that.profile;
		this.mainKey = that.mainKey;
		// The flag map and the key list are copied, so toggling or sorting the copy leaves the
		// source untouched; the profile and the keys themselves are shared.
		this.selStat = new HashMap<CodeKey, Boolean>(that.selStat);
		this.subKeys = new ArrayList<CodeKey>(that.subKeys);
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

		CodeKeySelection that = this.getClass().cast(obj);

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

	public CodeKey getMainKey() {
		return mainKey;
	}

	public void setMainKey(CodeKey mainKey) {
		this.mainKey = mainKey;
	}

	public Profile getProfile() {
		return profile;
	}

	public List<CodeKey> getSubKeys() {
		return subKeys;
	}

	public Map<CodeKey, Boolean> getSelStat() {
		return selStat;
	}

	public List<CodeKey> getUseKeys() {
		return Lists.newArrayList(Collections2.filter(subKeys, new Predicate<CodeKey>() {
			@Override
			public boolean apply(CodeKey codeKey) {
				// Every sub key needs a flag entry, because a missing entry unboxes null.
				return CodeKeySelection.this.selStat.get(codeKey);
			}
		}));
	}
}
