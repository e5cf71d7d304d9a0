/*
 * Lists for each unit base the UnitPrefix values offered for it, with the unprefixed __ first.
 */
package com.zenlabex.hpc.ftrace.profile;

import java.util.Arrays;
import java.util.List;

/**
 * 計測性能指標の単位の底を表す列挙型です．
 */
public enum UnitBase {
	SEC   (UnitPrefix.__, UnitPrefix.m, UnitPrefix.u), // seconds
	COUNT (UnitPrefix.__, UnitPrefix.K, UnitPrefix.M, UnitPrefix.G), // counts
	BYTE  (UnitPrefix.__, UnitPrefix.Ki, UnitPrefix.Mi, UnitPrefix.Gi), // bytes
	RATIO (UnitPrefix.__, UnitPrefix.pct), // ratios
	NONE  (UnitPrefix.__), // no unit
	;

	private final List<UnitPrefix> prefixes;

	private UnitBase(UnitPrefix... prefixes) {
		// Arrays.asList returns a fixed-size list backed by the varargs array, so callers cannot
		// add or remove prefixes.
		this.prefixes = Arrays.asList(prefixes);
	}

	/**
	 * 使用される単位接頭辞のリストを返します．
	 */
	public List<UnitPrefix> getPrefixes() {
		return prefixes;
	}
}
