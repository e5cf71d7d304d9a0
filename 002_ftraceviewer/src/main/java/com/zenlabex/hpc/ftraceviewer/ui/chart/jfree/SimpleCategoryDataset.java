/*
 * Keeps a JFreeChart category dataset together with a running minimum, maximum and sum of its
 * values, so charts can size their axes without rescanning. addValue updates the three fields
 * incrementally. removeValue rescans only when the removed value was the current extreme, and
 * setValue rescans everything. The static helpers scan any CategoryDataset and skip null cells;
 * they also total each column for stacked bars.
 */
package com.zenlabex.hpc.ftraceviewer.ui.chart.jfree;

import com.google.common.primitives.Doubles;

import java.util.HashMap;
import java.util.Map;

import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;

public class SimpleCategoryDataset extends DefaultCategoryDataset {

	/**
	 * The fields start at opposite extremes as sentinels, so the first added value replaces both;
	 * the getters report an untouched sentinel as 0.
	 */
	private double min = Double.MAX_VALUE;
	private double max = -Double.MAX_VALUE;
	private double sum = 0d;
	
	public double getValuesMin() {
		return (min == Double.MAX_VALUE) ? 0d: min;
	}
	
	public double getValuesMax() {
		return (max == -Double.MAX_VALUE) ? 0d: max;
	}
	
	public double getValuesSum() {
		return sum;
	}
	
	public double getStackedMax(){
		return getStackedMax(this);
	}
	
	public double getStackedMin(){
		return getStackedMin(this);
	}
	
	@Override
	public void addValue(Number value, Comparable rowKey, Comparable columnKey) {
		final double d = value.doubleValue();
		min = Doubles.min(d, min);
		max = Doubles.max(max, d);
		sum += d;
		super.addValue(value, rowKey, columnKey);
	}

	@Override
	public void removeValue(Comparable rowKey, Comparable columnKey) {
		// The value is read before super.removeValue, because afterwards the cell is gone and the
		// old number cannot be recovered.
		final double d = getValue(rowKey, columnKey).doubleValue();
		super.removeValue(rowKey, columnKey);
		// Only a removed extreme forces a full rescan; for example, removing 3 from {1, 3, 7}
		// leaves min 1 and max 7 as they were.
		min = (d == min) ? getValuesMin(this): min;
		max = (d == max) ? getValuesMax(this): max;
		sum -= d;
	}
	
	@Override
	public void setValue(Number value, Comparable rowKey, Comparable columnKey) {
		// The replaced value is not captured, so after the write all three fields are rebuilt by
		// scanning the whole dataset.
		super.setValue(value, rowKey, columnKey);
		min = getValuesMin(this);
		max = getValuesMax(this);
		sum = getValuesSum(this);
	}
	
	public static double getValuesMin(CategoryDataset dataset){
		double min = Double.MAX_VALUE;
		for (Object rowKey: dataset.getRowKeys()){
			for (Object columnKey: dataset.getColumnKeys()){
				final Number value = dataset.getValue((Comparable)rowKey, (Comparable)columnKey);
				if (value != null){
					min = Doubles.min(min, value.doubleValue());
				}
			}
		}
		return (min == Double.MAX_VALUE)? 0d: min;
	}
	
	public static double getValuesMax(CategoryDataset dataset){
		double max = -Double.MAX_VALUE;
		for (Object rowKey: dataset.getRowKeys()){
			for (Object columnKey: dataset.getColumnKeys()){
				final Number value = dataset.getValue((Comparable)rowKey, (Comparable)columnKey);
				if (value != null){
					max = Doubles.max(max, value.doubleValue());
				}
			}
		}
		return (max == -Double.MAX_VALUE)? 0d: max;
	}

	public static double getValuesSum(CategoryDataset dataset){
		double sum = 0d;
		for (Object rowKey: dataset.getRowKeys()){
			for (Object columnKey: dataset.getColumnKeys()){
				final Number value = dataset.getValue((Comparable)rowKey, (Comparable)columnKey);
				if (value != null){
					sum += value.doubleValue();
				}
			}
		}
		return sum;
	}

	/**
	 * Sums each column across all rows; for example, rows A and B holding 2 and 3 in column c1
	 * give c1 → 5. A column whose cells are all null gets no entry.
	 */
	private static Map<Object, Double> getStackedValues(CategoryDataset dataset){
		Map<Object, Double> sums = new HashMap<Object, Double>();
		for (Object rowKey: dataset.getRowKeys()){
			for (Object columnKey: dataset.getColumnKeys()){
				final Number value = dataset.getValue((Comparable)rowKey, (Comparable)columnKey);
				if (value != null){
					if (!sums.containsKey(columnKey)){
						sums.put(columnKey, 0d);
					}
					sums.put(columnKey, sums.get(columnKey) + value.doubleValue());
				}
			}
		}
		return sums;
	}
	
	/**
	 * Returns the height of the tallest stacked column; Guava's Doubles.max throws
	 * IllegalArgumentException when no column has a value.
	 */
	public static double getStackedMax(CategoryDataset dataset){
		return Doubles.max(Doubles.toArray(getStackedValues(dataset).values()));
	}
	
	public static double getStackedMin(CategoryDataset dataset){
		return Doubles.min(Doubles.toArray(getStackedValues(dataset).values()));
	}
}
