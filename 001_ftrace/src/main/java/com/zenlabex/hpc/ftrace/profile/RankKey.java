package com.zenlabex.hpc.ftrace.profile;

/**
 * MPIランクを表すクラスです。
 * 実行構造の一つの要素をIDで表現します。
 */
public class RankKey extends ExecKey {

	/**
	 * MPIランクのIDを指定して {@code RankKey} オブジェクトを生成します。
	 * @param id MPIランクのID
	 */
	public RankKey(int id) {
		super(id);
	}

	/**
	 * Factory equivalent to the constructor. Each call makes a new key.
	 */
	public static RankKey of(int id) {
		return new RankKey(id);
	}

}
