/*
 * Holds one immutable profile record: a tuple of zone keys plus one long per Counter, indexed by
 * ordinal. Builder gathers keys and values, build copies them in, and the hash is computed once;
 * getKey hands Dataset the key that matches a requested type.
 */
package com.zenlabex.hpc.ftrace.profile;

import com.google.common.base.Objects;

import java.util.Arrays;

public class Measure {
	/**
	 * Computed once in the constructor; this holds because every field is final and counter is a
	 * private copy.
	 */
	private final int hashCode;
	private final RootKey rootKey = RootKey.ROOT;
	private final CodeKey codeKey;
	private final UnivKey univKey;
	private final RankKey rankKey;
	private final TaskKey taskKey;
	private final long[] counter;
	
	
	//keyTypeに該当するキーを取得する
	//キーが存在しない場合はnullを返す
	@SuppressWarnings("unchecked")
	<T extends ZoneKey> T getKey(Class<T> keyType){
		
		// The first field that is an instance of keyType wins, in this order; a null field never
		// matches, so a broad type such as ZoneKey.class returns codeKey whenever it is set.
		if( keyType.isInstance(codeKey) ){
			return (T)codeKey;
		}else if( keyType.isInstance(rootKey) ){
			return (T)rootKey;
		}else if( keyType.isInstance(univKey) ){
			return (T)univKey;
		}else if( keyType.isInstance(rankKey) ){
			return (T)rankKey;
		}else if( keyType.isInstance(taskKey) ){
			return (T)taskKey;
		}
		return null;
	}
	
	/**
	 * Counters never set on the Builder read 0.
	 */
	long getValue(Counter counter){
		return this.counter[counter.ordinal()];
	}
	
	public static class Builder{
		private CodeKey codeKey;
		private UnivKey univKey;
		private RankKey rankKey;
		private TaskKey taskKey;
		/**
		 * build hands a copy of this array to the Measure, so a later setValue leaves the built
		 * measure and its cached hash as they were.
		 */
		private long[] counter = new long[Counter.values().length];
		
		public Builder(CodeKey codeKey, UnivKey univKey, RankKey rankKey, TaskKey taskKey){
			this.codeKey = codeKey;
			this.univKey = univKey;
			this.rankKey = rankKey;
			this.taskKey = taskKey;
		}
		
		public Builder setValue(Counter counter, long value){
			this.counter[counter.ordinal()] = value;
			return this;
		}
		
		public Measure build(){
			return new Measure(this);
		}
	}

	private Measure(Builder builder){
		this.codeKey = builder.codeKey;
		this.univKey = builder.univKey;
		this.rankKey = builder.rankKey;
		this.taskKey = builder.taskKey;
		this.counter = builder.counter.clone();
		// Hashes counter by content through Arrays.hashCode, matching equals, which compares with
		// Arrays.equals.
		this.hashCode = Objects.hashCode(rootKey, codeKey, univKey, rankKey, taskKey, Arrays.hashCode(counter));
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj) return true;
		if(getClass() != obj.getClass()) return false;
		Measure that = this.getClass().cast(obj);
		if(!this.rootKey.equals(that.rootKey)) return false;
		if(!this.codeKey.equals(that.codeKey)) return false;
		if(!this.univKey.equals(that.univKey)) return false;
		if(!this.rankKey.equals(that.rankKey)) return false;
		if(!this.taskKey.equals(that.taskKey)) return false;
		if(!Arrays.equals(this.counter, that.counter)) return false;
		return true;
	}

	@Override
	public int hashCode() {
		return hashCode;
	}
}
