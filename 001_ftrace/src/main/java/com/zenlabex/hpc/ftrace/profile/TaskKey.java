package com.zenlabex.hpc.ftrace.profile;

/**
 * OpenMPタスクを表すクラスです。
 * 実行構造の一つの要素をIDで表現します。
 */
public class TaskKey extends ExecKey {

	/**
	 * OpenMPタスクのIDを指定して {@code TaskKey} オブジェクトを生成します。
	 * @param id OpenMPタスクのID
	 */
	public TaskKey(int id) {
		super(id);
	}

	/**
	 * Factory equivalent to the constructor. Each call makes a new key.
	 */
	public static TaskKey of(int id) {
		return new TaskKey(id);
	}

}
