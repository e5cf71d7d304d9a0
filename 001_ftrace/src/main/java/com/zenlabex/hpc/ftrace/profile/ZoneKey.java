package com.zenlabex.hpc.ftrace.profile;

/**
 * 実行構造の要素 (=ゾーン) を表すインターフェース
 */
public interface ZoneKey extends Comparable<ZoneKey> {

}
