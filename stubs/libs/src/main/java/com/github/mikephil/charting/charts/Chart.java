// Stand-in for MPAndroidChart's Chart (com.github.PhilJay:MPAndroidChart, not served by Maven
// Central): what every chart view has: the text shown without data, the description, the legend,
// the marker and the tapped entry, and the view port.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public abstract class Chart extends View {

    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected final Description mDescription = new Description();
    protected final Legend mLegend = new Legend();
    protected MarkerView mMarker;
    /** The entry the user tapped, or null. */
    protected Highlight mHighlight;
    protected boolean mHighlightPerTapEnabled = true;

    private String mNoDataText = "No chart data available.";
    protected Paint mInfoPaint;

    public Chart(Context context) {
        super(context);
        init();
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        Utils.init(getContext());
        mInfoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mInfoPaint.setColor(Color.DKGRAY);
        mInfoPaint.setTextAlign(Paint.Align.CENTER);
        mInfoPaint.setTextSize(Utils.convertDpToPixel(12f));
    }

    public void setNoDataText(String text) {
        mNoDataText = text != null ? text : "";
        invalidate();
    }

    public void setNoDataTextColor(int color) {
        mInfoPaint.setColor(color);
        invalidate();
    }

    public void setNoDataTextTypeface(Typeface typeface) {
        mInfoPaint.setTypeface(typeface);
        invalidate();
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    /** The view drawn at the tapped entry. */
    public void setMarker(MarkerView marker) {
        mMarker = marker;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    /** Whether a tap selects the nearest entry (and shows the marker there). */
    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighlightPerTapEnabled = enabled;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mViewPortHandler.setChartDimens(w, h);
    }

    /** Draws the no-data text in the middle, broken into lines that fit the width. */
    protected void drawNoData(Canvas canvas) {
        if (mNoDataText.isEmpty()) {
            return;
        }
        // Unlike MPAndroidChart, which draws the no-data text as a single centred line, this stub
        // wraps it word by word to the view's width less 16 dp. It then centres the block of lines
        // vertically.
        float maxWidth = Math.max(1f, getWidth() - Utils.convertDpToPixel(16f));
        java.util.List<String> lines = new java.util.ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : mNoDataText.split(" ")) {
            String tried = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && mInfoPaint.measureText(tried) > maxWidth) {
                lines.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(tried);
            }
        }
        lines.add(line.toString());
        float lineHeight = Utils.getLineHeight(mInfoPaint);
        Paint.FontMetrics fm = mInfoPaint.getFontMetrics();
        float top = getHeight() / 2f - lines.size() * lineHeight / 2f;
        for (int i = 0; i < lines.size(); i++) {
            canvas.drawText(lines.get(i), getWidth() / 2f, top + i * lineHeight - fm.ascent, mInfoPaint);
        }
    }
}
