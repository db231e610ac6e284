// Stand-in for MPAndroidChart's BarEntry (com.github.PhilJay:MPAndroidChart, not served by Maven
// Central): one bar, at x, from 0 to y.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    public BarEntry(float x, float y) {
        super(x, y);
    }
}
