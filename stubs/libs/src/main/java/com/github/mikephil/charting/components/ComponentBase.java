// Stand-in for MPAndroidChart's ComponentBase (com.github.PhilJay:MPAndroidChart, not served by
// Maven Central): what axes, legend, description and limit lines share (shown or not, text size and
// colour, offsets).
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.utils.Utils;

public abstract class ComponentBase {

    protected boolean mEnabled = true;
    protected float mXOffset = 5f;
    protected float mYOffset = 5f;
    protected float mTextSize = 10f;
    protected int mTextColor = Color.BLACK;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    /** Offset in dp. */
    public void setYOffset(float yOffset) {
        mYOffset = yOffset;
    }

    public float getXOffset() {
        return Utils.convertDpToPixel(mXOffset);
    }

    public float getYOffset() {
        return Utils.convertDpToPixel(mYOffset);
    }

    /** Text size in dp. */
    public void setTextSize(float size) {
        mTextSize = size;
    }

    /** Text size in pixels. */
    public float getTextSize() {
        return Utils.convertDpToPixel(mTextSize);
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public int getTextColor() {
        return mTextColor;
    }
}
