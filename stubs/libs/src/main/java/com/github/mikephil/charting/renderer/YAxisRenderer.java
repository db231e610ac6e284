// Stand-in for MPAndroidChart's YAxisRenderer (com.github.PhilJay:MPAndroidChart, not served by
// Maven Central): draws a y axis's labels (outside or inside the content, on its side), grid
// lines, line and limit lines.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Draws one y axis on the side of its AxisDependency, from the values in mEntries mapped to pixels
 * by the Transformer; limit lines are drawn as dashed-capable paths with an optional corner label.
 */
public class YAxisRenderer extends AxisRenderer {

    protected YAxis mYAxis;

    public YAxisRenderer(ViewPortHandler viewPortHandler, YAxis yAxis, Transformer trans) {
        super(viewPortHandler, trans, yAxis);
        mYAxis = yAxis;
    }

    private boolean onLeft() {
        return mYAxis.getAxisDependency() == YAxis.AxisDependency.LEFT;
    }

    /** Pixels the labels need beside the content; none when they are drawn inside it. */
    public float getRequiredWidth() {
        if (!mYAxis.isEnabled() || !mYAxis.isDrawLabelsEnabled()
                || mYAxis.getLabelPosition() == YAxis.YAxisLabelPosition.INSIDE_CHART) {
            return 0f;
        }
        prepareLabelPaint();
        float width = 0f;
        for (int i = 0; i < mYAxis.mEntries.length; i++) {
            width = Math.max(width, Utils.calcTextWidth(mAxisLabelPaint, mYAxis.getFormattedLabel(i)));
        }
        return width + mYAxis.getXOffset() * 2f;
    }

    public void renderAxisLabels(Canvas c) {
        if (!mYAxis.isEnabled() || !mYAxis.isDrawLabelsEnabled()) {
            return;
        }
        prepareLabelPaint();
        boolean outside = mYAxis.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART;
        float x;
        if (onLeft()) {
            mAxisLabelPaint.setTextAlign(outside ? Paint.Align.RIGHT : Paint.Align.LEFT);
            x = outside ? mViewPortHandler.contentLeft() - mYAxis.getXOffset()
                    : mViewPortHandler.contentLeft() + mYAxis.getXOffset();
        } else {
            mAxisLabelPaint.setTextAlign(outside ? Paint.Align.LEFT : Paint.Align.RIGHT);
            x = outside ? mViewPortHandler.contentRight() + mYAxis.getXOffset()
                    : mViewPortHandler.contentRight() - mYAxis.getXOffset();
        }
        Paint.FontMetrics fm = mAxisLabelPaint.getFontMetrics();
        // Baseline so that the text's middle sits on the value, moved by the axis's y offset.
        float toBaseline = -(fm.ascent + fm.descent) / 2f + mYAxis.getYOffset();
        float[] entries = mYAxis.mEntries;
        // Every entry within the content gets a label. The library can leave out the top and
        // bottom entries through its drawTopYLabelEntry and drawBottomYLabelEntry settings.
        for (int i = 0; i < entries.length; i++) {
            float y = mTrans.getPixelY(entries[i]);
            if (y < mViewPortHandler.contentTop() - 1f || y > mViewPortHandler.contentBottom() + 1f) {
                continue;
            }
            c.drawText(mYAxis.getFormattedLabel(i), x, y + toBaseline, mAxisLabelPaint);
        }
        mAxisLabelPaint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * No zero line is drawn, unlike the library, which draws one when the axis enables it.
     */
    public void renderGridLines(Canvas c) {
        if (!mYAxis.isEnabled() || !mYAxis.isDrawGridLinesEnabled()) {
            return;
        }
        mGridPaint.setColor(mYAxis.getGridColor());
        for (float value : mYAxis.mEntries) {
            float y = mTrans.getPixelY(value);
            if (y >= mViewPortHandler.contentTop() && y <= mViewPortHandler.contentBottom()) {
                c.drawLine(mViewPortHandler.contentLeft(), y, mViewPortHandler.contentRight(), y, mGridPaint);
            }
        }
    }

    public void renderAxisLine(Canvas c) {
        if (!mYAxis.isEnabled() || !mYAxis.isDrawAxisLineEnabled()) {
            return;
        }
        mAxisLinePaint.setColor(mYAxis.getAxisLineColor());
        float x = onLeft() ? mViewPortHandler.contentLeft() : mViewPortHandler.contentRight();
        c.drawLine(x, mViewPortHandler.contentTop(), x, mViewPortHandler.contentBottom(), mAxisLinePaint);
    }

    /** Draws each limit line of the axis across the content, with its label. */
    public void renderLimitLines(Canvas c) {
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (LimitLine line : mYAxis.getLimitLines()) {
            if (!line.isEnabled()) {
                continue;
            }
            float y = mTrans.getPixelY(line.getLimit());
            if (y < mViewPortHandler.contentTop() - 1f || y > mViewPortHandler.contentBottom() + 1f) {
                continue;
            }
            mLimitLinePaint.setColor(line.getLineColor());
            mLimitLinePaint.setStrokeWidth(line.getLineWidth());
            mLimitLinePaint.setPathEffect(line.getDashPathEffect());
            android.graphics.Path path = new android.graphics.Path();
            path.moveTo(mViewPortHandler.contentLeft(), y);
            path.lineTo(mViewPortHandler.contentRight(), y);
            c.drawPath(path, mLimitLinePaint);

            String label = line.getLabel();
            if (label.isEmpty()) {
                continue;
            }
            textPaint.setTextSize(line.getTextSize());
            textPaint.setColor(line.getTextColor());
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            float gap = Utils.convertDpToPixel(4f) + line.getLineWidth() / 2f;
            LimitLine.LimitLabelPosition position = line.getLabelPosition();
            boolean left = position == LimitLine.LimitLabelPosition.LEFT_TOP
                    || position == LimitLine.LimitLabelPosition.LEFT_BOTTOM;
            boolean top = position == LimitLine.LimitLabelPosition.LEFT_TOP
                    || position == LimitLine.LimitLabelPosition.RIGHT_TOP;
            textPaint.setTextAlign(left ? Paint.Align.LEFT : Paint.Align.RIGHT);
            float x = left ? mViewPortHandler.contentLeft() + line.getXOffset()
                    : mViewPortHandler.contentRight() - line.getXOffset();
            float baseline = top ? y - gap - fm.descent : y + gap - fm.ascent;
            c.drawText(label, x, baseline, textPaint);
        }
    }
}
