// Stand-in for MPAndroidChart's MarkerView (com.github.PhilJay:MPAndroidChart, not served by Maven
// Central): a layout the chart draws at the tapped entry; subclasses fill it in refreshContent and
// may move or redraw it.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import java.lang.ref.WeakReference;

public class MarkerView extends RelativeLayout {

    private final MPPointF mOffset = new MPPointF();
    private final MPPointF mOffsetForDrawing = new MPPointF();
    private WeakReference<Chart> mChartView;

    /** Inflates layoutResource into this view. */
    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this, true);
        setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        measureAndLayout();
    }

    private void measureAndLayout() {
        measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    /** The chart whose bounds the marker stays within. */
    public void setChartView(Chart chart) {
        mChartView = new WeakReference<>(chart);
    }

    public Chart getChartView() {
        return mChartView == null ? null : mChartView.get();
    }

    /** Offset of the marker's top left corner from the entry, in pixels; subclasses may change it. */
    public MPPointF getOffset() {
        return mOffset;
    }

    /** The offset from getOffset, moved so that the marker stays inside the chart. */
    public MPPointF getOffsetForDrawingAtPoint(float posX, float posY) {
        MPPointF offset = getOffset();
        mOffsetForDrawing.x = offset.x;
        mOffsetForDrawing.y = offset.y;
        Chart chart = getChartView();
        float width = getWidth();
        float height = getHeight();
        if (posX + mOffsetForDrawing.x < 0) {
            mOffsetForDrawing.x = -posX;
        } else if (chart != null && posX + width + mOffsetForDrawing.x > chart.getWidth()) {
            mOffsetForDrawing.x = chart.getWidth() - posX - width;
        }
        if (posY + mOffsetForDrawing.y < 0) {
            mOffsetForDrawing.y = -posY;
        } else if (chart != null && posY + height + mOffsetForDrawing.y > chart.getHeight()) {
            mOffsetForDrawing.y = chart.getHeight() - posY - height;
        }
        return mOffsetForDrawing;
    }

    /** Called with the tapped entry before each draw; lays the content out again. */
    public void refreshContent(Entry e, Highlight highlight) {
        measureAndLayout();
    }

    /** Draws the marker with its offset from the entry's pixel (posX, posY). */
    public void draw(Canvas canvas, float posX, float posY) {
        MPPointF offset = getOffsetForDrawingAtPoint(posX, posY);
        int saveId = canvas.save();
        canvas.translate(posX + offset.x, posY + offset.y);
        draw(canvas);
        canvas.restoreToCount(saveId);
    }
}
