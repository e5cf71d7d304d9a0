/*
 * Holds an ordered chain of zone key classes and walks a Profile along it, picking at each level
 * the first key in natural order and narrowing the profile to that key.
 */
package com.zenlabex.hpc.ftrace.profile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * 各ゾーンのクラスの連鎖を表した構造です。
 */
public class Segment<T extends ZoneKey> extends LinkedList<Class<? extends T>> {

	/**
	 * クラスの要素もしくは可変長配列を指定して {@code Segment} オブジェクトを生成します。
	 */
	@SafeVarargs
	public Segment(Class<? extends T>... keyType) {
		this(Arrays.asList(keyType));
	}

	/**
	 * クラスのリストを指定して {@code Segment} オブジェクトを生成します。
	 */
	public Segment(List<Class<? extends T>> keyList) {
		super(keyList);
	}

	/**
	 * プロファイルに当てはめて最初に見つけた上位のゾーンから
	 * ゾーンの経路を返します。
	 *
	 * @param profile {@code Profile}
	 * @return 0番目に指定された種類のキーが入っているリスト
	 */
	public List<T> getFirstPath(Profile profile)
	{
		List<T> keyList = new ArrayList<>();
		Profile subprof = profile;
		for (Class<? extends T> keyType : this) {
			// Throws IndexOutOfBoundsException if the narrowed profile has no key of this class;
			// an empty chain returns an empty list.
			T zoneKey = subprof.getKeys(keyType).get(0);
			keyList.add(zoneKey);
			subprof = subprof.select(zoneKey);
		}
		return keyList;
	}

}
