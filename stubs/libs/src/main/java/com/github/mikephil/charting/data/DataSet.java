// Stand-in for MPAndroidChart's DataSet (com.github.PhilJay:MPAndroidChart, not served by Maven
// Central): the entries the code hands over, their label and how they are drawn; keeps the lowest
// and highest x and y of its entries.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<T extends Entry> implements IDataSet<T> {

    protected List<T> mValues;
    private final String mLabel;

    /**
     * Dark grey by default, and only one colour; MPAndroidChart's data sets keep a list of colours
     * that starts with a light blue.
     */
    private int mColor = Color.DKGRAY;
    private YAxis.AxisDependency mAxisDependency = YAxis.AxisDependency.LEFT;
    private IValueFormatter mValueFormatter;
    private float mValueTextSize = 10f;
    private boolean mDrawValues = true;
    private boolean mDrawIcons = true;
    private MPPointF mIconsOffset = new MPPointF(0f, 0f);
    private boolean mHighlightEnabled = true;

    protected float mYMax = -Float.MAX_VALUE;
    protected float mYMin = Float.MAX_VALUE;
    protected float mXMax = -Float.MAX_VALUE;
    protected float mXMin = Float.MAX_VALUE;

    public DataSet(List<T> values, String label) {
        mValues = values != null ? values : new ArrayList<T>();
        mLabel = label;
        // The bounds are found here only, so entries later added to or removed from the list that
        // getValues returns leave them stale; MPAndroidChart's DataSet finds them again through
        // notifyDataSetChanged and its add and remove methods.
        calcMinMax();
    }

    /** Finds the lowest and highest x and y of the entries. */
    private void calcMinMax() {
        mYMax = -Float.MAX_VALUE;
        mYMin = Float.MAX_VALUE;
        mXMax = -Float.MAX_VALUE;
        mXMin = Float.MAX_VALUE;
        for (T e : mValues) {
            if (e == null) {
                continue;
            }
            mYMin = Math.min(mYMin, e.getY());
            mYMax = Math.max(mYMax, e.getY());
            mXMin = Math.min(mXMin, e.getX());
            mXMax = Math.max(mXMax, e.getX());
        }
    }

    public List<T> getValues() {
        return mValues;
    }

    @Override
    public float getYMin() {
        return mYMin;
    }

    @Override
    public float getYMax() {
        return mYMax;
    }

    @Override
    public float getXMin() {
        return mXMin;
    }

    @Override
    public float getXMax() {
        return mXMax;
    }

    @Override
    public int getEntryCount() {
        return mValues.size();
    }

    @Override
    public T getEntryForIndex(int index) {
        return mValues.get(index);
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    public void setColor(int color) {
        mColor = color;
    }

    @Override
    public int getColor() {
        return mColor;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        mAxisDependency = dependency;
    }

    @Override
    public YAxis.AxisDependency getAxisDependency() {
        return mAxisDependency;
    }

    public void setValueFormatter(IValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    @Override
    public IValueFormatter getValueFormatter() {
        return mValueFormatter;
    }

    /** Text size of the values, in dp. */
    public void setValueTextSize(float size) {
        mValueTextSize = size;
    }

    @Override
    public float getValueTextSize() {
        return Utils.convertDpToPixel(mValueTextSize);
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    @Override
    public boolean isDrawValuesEnabled() {
        return mDrawValues;
    }

    public void setDrawIcons(boolean enabled) {
        mDrawIcons = enabled;
    }

    @Override
    public boolean isDrawIconsEnabled() {
        return mDrawIcons;
    }

    /** Offset in dp of each icon from its entry. */
    public void setIconsOffset(MPPointF offset) {
        mIconsOffset = offset != null ? offset : new MPPointF(0f, 0f);
    }

    @Override
    public MPPointF getIconsOffset() {
        return mIconsOffset;
    }

    public void setHighlightEnabled(boolean enabled) {
        mHighlightEnabled = enabled;
    }

    @Override
    public boolean isHighlightEnabled() {
        return mHighlightEnabled;
    }
}
