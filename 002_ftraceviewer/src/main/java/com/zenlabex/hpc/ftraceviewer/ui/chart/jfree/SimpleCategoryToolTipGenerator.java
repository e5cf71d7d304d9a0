/*
 * Gives each bar a tooltip from Global.GLOBAL.getString of its row key; the column is ignored, so
 * all bars of one series share the same tooltip.
 */
package com.zenlabex.hpc.ftraceviewer.ui.chart.jfree;

import com.zenlabex.hpc.ftraceviewer.global.Global;

import org.jfree.chart.labels.CategoryToolTipGenerator;
import org.jfree.data.category.CategoryDataset;

public class SimpleCategoryToolTipGenerator implements CategoryToolTipGenerator {
    @Override
    public String generateToolTip(CategoryDataset dataset, int row, int column) {
        return Global.GLOBAL.getString(dataset.getRowKey(row));
    }
}
