/*
 * Builds a legend label for a category series by passing the series row key to
 * Global.GLOBAL.getString and returning its result unchanged.
 */
package com.zenlabex.hpc.ftraceviewer.ui.chart.jfree;

import com.zenlabex.hpc.ftraceviewer.global.Global;

import org.jfree.chart.labels.CategorySeriesLabelGenerator;
import org.jfree.data.category.CategoryDataset;

public class SimpleCategorySeriesLabelGenerator implements CategorySeriesLabelGenerator {

    public String generateLabel(CategoryDataset dataset, int row){
        final Comparable series = dataset.getRowKey(row);
        return Global.GLOBAL.getString(series);
    }
}
