package com.zenlabex.hpc.ftrace.profile;

import com.google.common.collect.Ordering;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 解析されたFtraceデータを表すクラスです。
 * アプリケーションのFtraceデータを単一のデータ構造にまとめて表現します。
 */
public class Profile {
	/**
	 * The same Runinfo is passed to every sub-profile made by split and select. Only the dataset
	 * narrows.
	 */
	private final Runinfo runinfo;
	private final Dataset dataset;

	/**
	 * {@code Profile} を生成します。
	 * @param runinfo {@code Runinfo} object
	 * @param dataset {@code Dataset} object
	 */
	public Profile(Runinfo runinfo, Dataset dataset) {
		this.runinfo = runinfo;
		this.dataset = dataset;
	}

	/**
	 * 引数で指定されたオブジェクトが自分自身と等しい場合 {@code true} を
	 * それ以外の場合 {@code false} を返します。
	 *
	 * @param obj オブジェクトの参照
	 * @return 等しければ {@code true}
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		else if (this == obj) {
			return true;
		}
		else if (getClass() != obj.getClass()) {
			return false;
		}
		else {
			Profile that = getClass().cast(obj);
			// Both fields must be non-null here. The constructor accepts nulls, but this line
			// dereferences runinfo and then dataset.
			if (! runinfo.equals(that.runinfo) || ! dataset.equals(that.dataset)) {
				return false;
			}
			else {
				return true;
			}
		}
	}

	@Override
	public int hashCode() {
		return Objects.hash(
				runinfo,
				dataset
				);
	}

	/**
	 * {@code Runinfo} を返します。
	 *
	 * @return {@code Runinfo}
	 */
	public Runinfo getRuninfo() {
		return runinfo;
	}

	/**
	 * {@code Dataset} を返します。
	 *
	 * @return {@code Dataset}
	 */
	public Dataset getDataset() {
		return dataset;
	}

	/**
	 * テータに含まれるキーの集合を返します。
	 *
	 * @param keyType キーのクラス
	 * @return {@code List} of {@code RootKey}, {@code UnivKey}, {@code RankKey},
	 *         {@code TaskKey}, {@code CodeKey}, {@code UregKey}, {@code FuncKey}
	 */
	public <T extends ZoneKey> List<T> getKeys(Class<T> keyType) {
		// Guava's sortedCopy returns a new list on each call, so callers may reorder or change it
		// without touching the dataset's keys.
		return Ordering.natural().sortedCopy(dataset.getKeys(keyType));
	}

	/**
	 * テータに含まれるキーの集合を返します。
	 *
	 * @param keyType キーのクラス
	 * @return {@code List} of {@code UnivKey}, {@code RankKey}, {@code TaskKey}
	 */
	public <T extends ExecKey> List<T> getExecKeys(Class<T> keyType) {
		return getKeys(keyType);
	}

	/**
	 * テータに含まれるキーの集合を返します。
	 *
	 * @param keyType キーのクラス
	 * @return {@code List} of {@code CodeKey}, {@code UregKey}, {@code FuncKey}
	 */
	public <T extends CodeKey> List<T> getCodeKeys(Class<T> keyType) {
		return getKeys(keyType);
	}

	/**
	 * 当オブジェクトのデータが空かどうかを返します。
	 *
	 * @return データが空であれば {@code true}
	 */
	public boolean isEmpty() {
		return dataset.isEmpty();
	}

	/**
	 * 当オブジェクトに含まれるデータをグループに分けます。
	 *
	 * @param keyType 分類する基準とする実行要素の種類
	 * @return 実行要素の種類をキーとし、各ゾーンの部分木に対応した
	 *         各ゾーン内の部分木 {@code Profile} をバリューとする {@code Map}
	 */
	public <T extends ZoneKey> Map<T, Profile> split(Class<T> keyType) {
		// groups is evaluated twice. This first call only sizes the map.
		Map<T, Profile> profileMap = new HashMap<>(dataset.groups(keyType).size());
		for (Map.Entry<T, Dataset> entry: dataset.groups(keyType).entrySet()) {
			// Each group keeps the whole run's Runinfo, so its perf keys and MPI/SMP flags are
			// those of the run, not of the group.
			profileMap.put(entry.getKey(), new Profile(runinfo, entry.getValue()));
		}
		return profileMap;
	}

	/**
	 * テータから引数で指定されたキーを持つゾーンのデータを選択します。
	 *
	 * @param zoneKeys コード位置情報を表すキー
	 * @return 該当するゾーンのデータ
	 */
	public Profile select(List<? extends ZoneKey> zoneKeys) {
		return new Profile(runinfo, dataset.select(zoneKeys));
	}

	/**
	 * テータから引数で指定されたキーを持つゾーンのデータを選択します。
	 *
	 * @param zoneKey コード位置情報を表すキー
	 * @return 該当するゾーンのデータ
	 */
	public Profile select(ZoneKey zoneKey) {
		// A single key goes through getData rather than select, yielding that zone's data alone.
		return new Profile(runinfo, dataset.getData(zoneKey));
	}

	/**
	 * テータから引数で指定されたキーを持つゾーンのデータを選択します。
	 *
	 * @param zoneKeys コード位置情報を表すキー
	 * @return 該当するゾーンのデータ
	 */
	public Profile select(ZoneKey... zoneKeys) {
		return new Profile(runinfo, dataset.select(Arrays.asList(zoneKeys)));
	}

	/**
	 * 当オブジェクトが引数で指定された種類のキーを1つ以上含んでいるかを返します。
	 *
	 * @param keyType キーの種類
	 * @return 含んでいれば {@code true}
	 */
	public boolean contains(Class<? extends ZoneKey> keyType) {
		return contains(keyType, 1);
	}

	/**
	 * 当オブジェクトが引数で指定された種類のキーを指定個以上含んでいるかを返します。
	 *
	 * @param keyType キーの種類
	 * @param count キーの数
	 * @return 含んでいれば {@code true}
	 */
	public boolean contains(Class<? extends ZoneKey> keyType, int count) {
		// A count of zero or less is always satisfied, even by an empty dataset.
		if (count <= dataset.getKeys(keyType).size()) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * プロファイルに存在する計測性能指標のリストを返します．
	 *
	 * @return プロファイルに存在する計測性能指標のリスト
	 */
	public List<PerfKey> getPerfKeys() {
		return runinfo.getPerfKeys();
	}

	/**
	 * 計測性能指標の計算を行います．
	 *
	 * @param perfKey 計測性能指標
	 * @return perfKeyから計算された値
	 */
	public double calculate(PerfKey perfKey) {
		return perfKey.calculate(runinfo, dataset);
	}

	/**
	 * 計測性能指標の計算を行います．
	 *
	 * @param perfKey 計測性能指標
	 * @return perfKeyから計算された値
	 */
	public double calculate(PerfKey perfKey, UnitPrefix prefix) {
		return perfKey.calculate(runinfo, dataset, prefix);
	}

	/**
	 * テータに含まれる {@code RootKey} の集合を返します。
	 *
	 * @return テータに含まれる {@code RootKey} の集合
	 */
	public List<RootKey> getRootKeys() {
		return getKeys(RootKey.class);
	}

	/**
	 * テータに含まれる {@code UnivKey} の集合を返します。
	 *
	 * @return テータに含まれる {@code UnivKey} の集合
	 */
	public List<UnivKey> getUnivKeys() {
		return getKeys(UnivKey.class);
	}

	/**
	 * テータに含まれる {@code RankKey} の集合を返します。
	 *
	 * @return テータに含まれる {@code RankKey} の集合
	 */
	public List<RankKey> getRankKeys() {
		return getKeys(RankKey.class);
	}

	/**
	 * テータに含まれる {@code TaskKey} の集合を返します。
	 *
	 * @return テータに含まれる {@code TaskKey} の集合
	 */
	public List<TaskKey> getTaskKeys() {
		return getKeys(TaskKey.class);
	}

	/**
	 * テータに含まれる {@code CodeKey} の集合を返します。
	 *
	 * @return テータに含まれる {@code CodeKey} の集合
	 */
	public List<CodeKey> getCodeKeys() {
		return getKeys(CodeKey.class);
	}

	/**
	 * テータに含まれる {@code UregKey} の集合を返します。
	 *
	 * @return テータに含まれる {@code UregKey} の集合
	 */
	public List<UregKey> getUregKeys() {
		return getKeys(UregKey.class);
	}

	/**
	 * テータに含まれる {@code FuncKey} の集合を返します。
	 *
	 * @return テータに含まれる {@code FuncKey} の集合
	 */
	public List<FuncKey> getFuncKeys() {
		return getKeys(FuncKey.class);
	}

	/**
	 * 引数で指定されたクラスのキーを2つ以上含むかを返します。
	 *
	 * @param keyType クラス
	 * @return 2つ以上含むなら {@code true}
	 */
	public boolean isSelectable(Class<? extends ZoneKey> keyType) {
		// Selectable means there is a choice: exactly one key of the type gives false.
		return contains(keyType, 2);
	}

	/**
	 * {@code RootKey} を2つ以上含むかを返します。
	 *
	 * @return 2つ以上含むなら {@code true}
	 */
	public boolean isSelectableRoot() {
		return isSelectable(RootKey.class);
	}

	/**
	 * {@code CodeKey} を2つ以上含むかを返します。
	 *
	 * @return 2つ以上含むなら {@code true}
	 */
	public boolean isSelectableCode() {
		return isSelectable(CodeKey.class);
	}

	/**
	 * {@code UnivKey} を2つ以上含み、かつ
	 * プログラムがMPIプログラムかを返します。
	 *
	 * @return 2つ以上含み、かつプログラムがMPIプログラムなら {@code true}
	 */
	public boolean isSelectableUniv() {
		// Enough keys alone is not enough. A run whose exec types lack MPI never reports universes
		// as selectable.
		if (runinfo.isMPIProgram() && isSelectable(UnivKey.class)) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * {@code RankKey} を2つ以上含み、かつ
	 * プログラムがMPIプログラムかを返します。
	 *
	 * @return 2つ以上含み、かつプログラムがMPIプログラムなら {@code true}
	 */
	public boolean isSelectableRank() {
		if (runinfo.isMPIProgram() && isSelectable(RankKey.class)) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * {@code TaskKey} を2つ以上含み、かつ
	 * プログラムがOpenMPプログラムかを返します。
	 *
	 * @return 2つ以上含み、かつプログラムがOpenMPプログラムなら {@code true}
	 */
	public boolean isSelectableTask() {
		// Tasks depend on the SMP flag, not MPI.
		if (runinfo.isSMPProgram() && isSelectable(TaskKey.class)) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * 指定された性能指標でソートするための{@code Ordering}を
	 * 返します。
	 *
	 * @param perfKey 性能指標
	 * @return 性能指標でソートするための{@code Ordering}
	 */
	public <T extends ZoneKey> Ordering<T> getOrdering(final PerfKey perfKey) {
		// Null and PROC_NAME both fall back to the keys' ascending natural order.
		if (perfKey == null || perfKey == PerfKey.PROC_NAME) {
			return Ordering.natural();
		}
		else {
			return Ordering.from(new Comparator<T>() {
				@Override
				public int compare(final T o1, final T o2) {
					// Every comparison re-selects both zones and recomputes the metric, so a sort
					// of n keys does on the order of n log n calculations.
					final double v1 = select(o1).calculate(perfKey);
					final double v2 = select(o2).calculate(perfKey);
					// Two NaN values pass this test and reach Double.compare, which returns 0, so
					// they tie instead of falling back to key order.
					if (v1 != v2) {
						// Negated for descending order: v1=5, v2=3 gives compare 1, then -1, so o1
						// sorts first.
						return Double.compare(v1, v2) * -1;
					}
					else {
						return o1.compareTo(o2); // Fall back to natural order
					}
				}
			});
		}
	}

}
