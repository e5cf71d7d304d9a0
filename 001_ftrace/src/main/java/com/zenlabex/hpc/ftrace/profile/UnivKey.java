package com.zenlabex.hpc.ftrace.profile;

/**
 * MPIユニヴァースを表すクラスです。
 * 実行構造の一つの要素をIDで表現します。
 */
public class UnivKey extends ExecKey {

	/**
	 * MPIユニヴァースのIDを指定して {@code UnivKey} オブジェクトを生成します。
	 * @param id MPIユニヴァースのID
	 */
	public UnivKey(int id) {
		super(id);
	}

	/**
	 * Factory equivalent to the constructor. Each call makes a new key.
	 */
	public static UnivKey of(int id) {
		return new UnivKey(id);
	}

}
