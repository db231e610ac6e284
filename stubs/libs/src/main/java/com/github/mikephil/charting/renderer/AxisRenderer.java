// Stand-in for MPAndroidChart's AxisRenderer (com.github.PhilJay:MPAndroidChart, not served by
// Maven Central): picks the values an axis labels (a round step near range / label count, never
// below the granularity) and holds the paints its subclasses draw with.
package com.github.mikephil.charting.renderer;

import android.graphics.Paint;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public abstract class AxisRenderer {

    private static final int MAX_LABELS = 200;

    protected ViewPortHandler mViewPortHandler;
    protected AxisBase mAxis;
    protected Transformer mTrans;

    protected Paint mAxisLabelPaint;
    protected Paint mGridPaint;
    protected Paint mAxisLinePaint;
    protected Paint mLimitLinePaint;

    public AxisRenderer(ViewPortHandler viewPortHandler, Transformer trans, AxisBase axis) {
        mViewPortHandler = viewPortHandler;
        mTrans = trans;
        mAxis = axis;

        mAxisLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGridPaint = new Paint();
        mGridPaint.setStyle(Paint.Style.STROKE);
        mGridPaint.setStrokeWidth(1f);
        mGridPaint.setAlpha(90);
        mAxisLinePaint = new Paint();
        mAxisLinePaint.setStyle(Paint.Style.STROKE);
        mAxisLinePaint.setStrokeWidth(Utils.convertDpToPixel(1f));
        mLimitLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLimitLinePaint.setStyle(Paint.Style.STROKE);
    }

    public Transformer getTransformer() {
        return mTrans;
    }

    /** Sets the label paint from the axis's text size and colour. */
    protected void prepareLabelPaint() {
        mAxisLabelPaint.setTextSize(mAxis.getTextSize());
        mAxisLabelPaint.setColor(mAxis.getTextColor());
    }

    /**
     * Fills the axis's mEntries with the values between min and max that get a label and a grid
     * line, and mDecimals with the decimals their step needs.
     */
    public void computeAxis(float min, float max, boolean inverted) {
        float lo = Math.min(min, max);
        float hi = Math.max(min, max);
        computeAxisValues(lo, hi);
    }

    protected void computeAxisValues(float min, float max) {
        double range = max - min;
        int labelCount = mAxis.getLabelCount();
        if (labelCount <= 0 || !(range > 0) || Double.isInfinite(range)) {
            mAxis.mEntries = new float[]{};
            mAxis.mDecimals = 0;
            return;
        }

        double unit = mAxis.isGranularityEnabled() && mAxis.getGranularity() > 0
                ? mAxis.getGranularity() : 0;
        double raw = range / labelCount;
        double interval;
        if (unit > 0) {
            // Round steps counted in granularities, never less than one.
            interval = raw <= unit ? unit : roundStep(raw / unit) * unit;
        } else {
            interval = roundStep(raw);
        }

        double first = Math.ceil(min / interval) * interval;
        double last = Math.floor(max / interval) * interval;
        int n = last >= first ? (int) Math.round((last - first) / interval) + 1 : 0;
        n = Math.min(n, MAX_LABELS);

        float[] entries = new float[n];
        for (int i = 0; i < n; i++) {
            double v = first + i * interval;
            entries[i] = v == 0 ? 0f : (float) v;
        }
        mAxis.mEntries = entries;
        mAxis.mDecimals = interval < 1 ? (int) Math.ceil(-Math.log10(interval)) : 0;
    }

    /** 1, 2 or 5 times a power of ten, the nearest to value. */
    private static double roundStep(double value) {
        double magnitude = Math.pow(10, Math.floor(Math.log10(value)));
        double digit = value / magnitude;
        double step;
        if (digit < 1.5) {
            step = 1;
        } else if (digit < 3) {
            step = 2;
        } else if (digit < 7) {
            step = 5;
        } else {
            step = 10;
        }
        return step * magnitude;
    }
}
