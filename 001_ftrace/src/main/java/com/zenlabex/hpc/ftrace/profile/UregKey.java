/*
 * Builds user-defined region keys that carry only a name, with the numeric part fixed at -1.
 */
package com.zenlabex.hpc.ftrace.profile;

/**
 * 名前付きのユーザー定義領域を表すクラス
 * コードの階層構造内の一つの要素をその領域の名前で表現します。
 */
public class UregKey extends CodeKey {

	private UregKey(String name) {
		super(-1L, name);
	}

	public static UregKey of(String name) {
		return new UregKey(name);
	}

}
