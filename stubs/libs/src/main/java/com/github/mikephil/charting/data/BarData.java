// Stand-in for MPAndroidChart's BarData (com.github.PhilJay:MPAndroidChart, not served by Maven
// Central): the bar data sets of a chart and the width of a bar, in x values.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarData extends ChartData<IBarDataSet> {

    private float mBarWidth = 0.85f;

    public BarData(List<IBarDataSet> dataSets) {
        super(dataSets);
    }

    /** Width of each bar in x values; its sign is ignored. */
    public void setBarWidth(float barWidth) {
        mBarWidth = barWidth;
    }

    public float getBarWidth() {
        return Math.abs(mBarWidth);
    }
}
