// Stand-in for MPAndroidChart's MPPointF (com.github.PhilJay:MPAndroidChart, not served by Maven
// Central): a mutable point, used for icon offsets, label anchors and marker offsets.
package com.github.mikephil.charting.utils;

public class MPPointF {

    public float x;
    public float y;

    public MPPointF() {
    }

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
