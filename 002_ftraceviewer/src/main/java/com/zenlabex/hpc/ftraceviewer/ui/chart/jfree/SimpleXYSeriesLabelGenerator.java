/*
 * Labels an XY series with the string that Global.GLOBAL.getString returns for that series's key,
 * looked up by index.
 */
package com.zenlabex.hpc.ftraceviewer.ui.chart.jfree;

import com.zenlabex.hpc.ftraceviewer.global.Global;

import org.jfree.chart.labels.XYSeriesLabelGenerator;
import org.jfree.data.xy.XYDataset;

public class SimpleXYSeriesLabelGenerator implements XYSeriesLabelGenerator {

    public String generateLabel(XYDataset dataset, int series){
        final Comparable seriesKey = dataset.getSeriesKey(series);
        return Global.GLOBAL.getString(seriesKey);
    }
}
