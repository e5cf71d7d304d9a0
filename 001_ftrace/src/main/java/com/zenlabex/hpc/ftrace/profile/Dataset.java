/*
 * Holds a set of measures and derives groupings by key type and per-counter totals from it, each
 * computed on first request and cached in the instance. getData and select look datasets up in
 * those groupings, and aggregate dispatches to the rule a Counter names. Missing keys resolve to
 * one shared empty dataset whose totals read 0.
 */
package com.zenlabex.hpc.ftrace.profile;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Dataset {
	
	private final Collection<Measure> measures;
	private final Map<Class<? extends ZoneKey>,Map<? extends ZoneKey, Dataset>> groupmap;
	/**
	 * Long.MIN_VALUE marks a counter not yet computed; slots are indexed by Counter ordinal.
	 */
	private final long[] aggrlist;
	
	/**
	* 存在しないキーに対するget(key)で空のDatasetを返すMap
	* @param <T> キーの型
	*/
	private static final class DatasetMap<T> extends HashMap<T, Dataset>{
		public DatasetMap(int size) {
			super(size);
		}
		
		public Dataset get(Object key){
			return containsKey(key) ? super.get(key) : EMPTY_DATASET;
		}
	}
	
	/**
	 * Leaves aggrlist at zero, so aggregate returns 0 from the cache without computing; the
	 * immutable groupmap is never written, as groups returns before any put when measures is
	 * empty.
	 */
	public Dataset(){
		this.measures = Collections.emptySet();
		this.groupmap = Collections.emptyMap();
		this.aggrlist = new long[Counter.values().length];
	}
	
	/**
	 * Stores the given set as is, so later changes to it would not reach cached groupings and
	 * totals.
	 */
	public Dataset(Set<Measure> measures){
		this.measures = measures;
		this.groupmap = new HashMap<Class<? extends ZoneKey>, Map<? extends ZoneKey, Dataset>>();
		this.aggrlist = new long[Counter.values().length];
		Arrays.fill(aggrlist, 0, aggrlist.length, Long.MIN_VALUE);
	}
	
	public boolean equals(Object obj){
		if(this == obj) return true;
		if(getClass() != obj.getClass()) return false;
		Dataset that = getClass().cast(obj);
		return measures.equals(that.measures);
	}
	
	public int hashCode(){
		return measures.hashCode();
	}
	
	public boolean isEmpty(){
		if(this.measures.size() == 0){
			return true;
		}
		return false;
	}
	
	
	//empty dataset
	private static final Dataset EMPTY_DATASET = new Dataset(){
		@SuppressWarnings("unchecked")
		<T extends ZoneKey> Map<T, Dataset> groups(Class<T> keyType) {return EMPTY_DATASETMAP;}};
	
	private static final Map EMPTY_DATASETMAP = new DatasetMap(0);
	
	<T extends ZoneKey>Map<T,Dataset> groups(Class<T> keyType){
		if(measures.size()==0){
			return EMPTY_DATASETMAP;
		}
		if( !groupmap.containsKey(keyType) ){
			groupmap.put(keyType, _groups(keyType));
		}
		return (Map<T,Dataset>)groupmap.get(keyType);
	}
	
	//MeasureをkeyTypeでグループ化して返す
	<T extends ZoneKey>Map<T,Dataset> _groups(Class<T> keyType){
		assert keyType != null;

		Map<T, Set<Measure>> measureMap = new HashMap<>();
		for(Measure measure : measures){
			T zoneKey = measure.getKey(keyType);
			if(zoneKey!=null){
				if( !measureMap.containsKey(zoneKey) ){
					measureMap.put( zoneKey, new HashSet<Measure>());
				}
				measureMap.get(zoneKey).add(measure);
			}
		}
		DatasetMap<T> datasetMap = new DatasetMap<T>(measureMap.size());
		for(Map.Entry<T, Set<Measure>> entry : measureMap.entrySet()){
			datasetMap.put(entry.getKey(), new Dataset(entry.getValue()) );
		}
		return datasetMap;
	}
	
	/**
	 * Groups by the key's runtime class, so a FuncKey is looked up in a grouping cached under
	 * FuncKey.class, apart from any under CodeKey.class.
	 */
	Dataset getData(ZoneKey zoneKey){
		return groups(zoneKey.getClass()).get(zoneKey);
	}
	
	<T extends ZoneKey> Set<T> getKeys(Class<T> keyType){
		return groups(keyType).keySet();
	}
	
	Dataset select(Collection<? extends ZoneKey> zoneKeys){
		Set<Measure> measures = new HashSet<Measure>();
		for(ZoneKey zoneKey : zoneKeys){
			measures.addAll( getData(zoneKey).measures );
		}
		return new Dataset( measures );
	}
	
	long aggregate(Counter counter){
		int i = counter.ordinal();
		if(aggrlist[i]==Long.MIN_VALUE){
			aggrlist[i] = counter.aggregate(this);
		}
		return aggrlist[i];
	}
	
	//sum of values for all measures
	long aggregateSum(Counter counter){
		long sum = 0L;
		for(Measure measure : measures){
			sum += measure.getValue(counter);
		}
		return sum;
	}
	//max of values for all measures
	long aggregateMax(Counter counter){
		long max = 0L;
		for(Measure measure : measures){
			max = Math.max(max, measure.getValue(counter));
		}
		return max;
	}
	//sum of max-values for all code keys
	long aggregateInc(Counter counter){
		long sum = 0L;
		for(CodeKey codeKey : getKeys(CodeKey.class)){
			sum += getData(codeKey).aggregateMax(counter);
		}
		return sum;
	}
}
