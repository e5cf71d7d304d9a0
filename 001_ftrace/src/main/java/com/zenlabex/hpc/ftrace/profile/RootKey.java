/*
 * Holds the single root zone key, which compares equal to another RootKey and throws
 * UnsupportedOperationException for any other ZoneKey.
 */
package com.zenlabex.hpc.ftrace.profile;

/**
 * 実行構造のルートを表すクラスです。
 */
public class RootKey implements ZoneKey {

	public static final RootKey ROOT = new RootKey();

	private RootKey() {
	}

	@Override
	public String toString() {
		return "ROOT";
	}

	@Override
	public int compareTo(ZoneKey that) {
		if (that instanceof RootKey) {
			return 0;
		}
		else {
			throw new UnsupportedOperationException("Comparing RootKeys is not supported");
		}
	}

}
