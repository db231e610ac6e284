// Stand-in for MPAndroidChart's XAxisRenderer (com.github.PhilJay:MPAndroidChart, not served by
// Maven Central): draws the x axis's labels (each through drawLabel, which subclasses may replace,
// e.g. for labels of several lines), its grid lines and its line.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Draws the x axis from the values AxisRenderer put in mEntries, mapped to pixels by the
 * Transformer and kept within the content rectangle.
 */
public class XAxisRenderer extends AxisRenderer {

    protected XAxis mXAxis;

    public XAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
        super(viewPortHandler, trans, xAxis);
        mXAxis = xAxis;
    }

    /** Pixels the labels need below (or above) the content: lines of the tallest label. */
    public float getRequiredHeight() {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawLabelsEnabled()) {
            return 0f;
        }
        prepareLabelPaint();
        int lines = 1;
        for (int i = 0; i < mXAxis.mEntries.length; i++) {
            lines = Math.max(lines, mXAxis.getFormattedLabel(i).split("\n", -1).length);
        }
        return lines * Utils.getLineHeight(mAxisLabelPaint) + mXAxis.getYOffset() * 2;
    }

    public void renderAxisLabels(Canvas c) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawLabelsEnabled()) {
            return;
        }
        prepareLabelPaint();
        float y;
        // Every position other than BOTTOM puts the labels above the content. The library also
        // places them inside the content, or on both sides.
        if (mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
            y = mViewPortHandler.contentBottom() + mXAxis.getYOffset();
        } else {
            y = mViewPortHandler.contentTop() - getRequiredHeight() + mXAxis.getYOffset();
        }
        MPPointF anchor = new MPPointF(0.5f, 0f);
        float[] entries = mXAxis.mEntries;
        for (int i = 0; i < entries.length; i++) {
            float x = mTrans.getPixelX(entries[i]);
            if (x < mViewPortHandler.contentLeft() - 1f || x > mViewPortHandler.contentRight() + 1f) {
                continue;
            }
            String label = mXAxis.getFormattedLabel(i);
            if (mXAxis.isAvoidFirstLastClippingEnabled()) {
                float half = Utils.calcTextWidth(mAxisLabelPaint, label) / 2f;
                if (i == entries.length - 1 && x + half > mViewPortHandler.getChartWidth()) {
                    x = mViewPortHandler.getChartWidth() - half;
                } else if (i == 0 && x - half < 0f) {
                    x = half;
                }
            }
            // The angle is always 0 here, while the library passes the axis's label rotation
            // angle.
            drawLabel(c, label, x, y, anchor, 0f);
        }
    }

    /** Draws one label with its anchor point at (x, y). */
    protected void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {
        Utils.drawXAxisValue(c, formattedLabel, x, y, mAxisLabelPaint, anchor, angleDegrees);
    }

    public void renderGridLines(Canvas c) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawGridLinesEnabled()) {
            return;
        }
        mGridPaint.setColor(mXAxis.getGridColor());
        for (float value : mXAxis.mEntries) {
            float x = mTrans.getPixelX(value);
            if (x >= mViewPortHandler.contentLeft() && x <= mViewPortHandler.contentRight()) {
                c.drawLine(x, mViewPortHandler.contentTop(), x, mViewPortHandler.contentBottom(), mGridPaint);
            }
        }
    }

    public void renderAxisLine(Canvas c) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawAxisLineEnabled()) {
            return;
        }
        mAxisLinePaint.setColor(mXAxis.getAxisLineColor());
        // For BOTH_SIDED the library draws the line on both edges. Here it is drawn only on the
        // top edge.
        float y = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM
                ? mViewPortHandler.contentBottom() : mViewPortHandler.contentTop();
        c.drawLine(mViewPortHandler.contentLeft(), y, mViewPortHandler.contentRight(), y, mAxisLinePaint);
    }
}
