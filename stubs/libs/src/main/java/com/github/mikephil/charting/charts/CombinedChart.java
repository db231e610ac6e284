// Stand-in for MPAndroidChart's CombinedChart (com.github.PhilJay:MPAndroidChart, not served by
// Maven Central): keeps the bar and line data the code hands it and draws them plainly on the
// Canvas: bars from 0, lines (straight, stepped or smoothed, filled or not), icons and values at the
// entries, the axes with their formatters' labels, limit lines, the legend and the marker at a
// tapped entry (no description). Pinch zooms and a drag pans when zoomed. animateY draws the final values at once.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.renderer.YAxisRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class CombinedChart extends Chart {

    private CombinedData mData;

    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Transformer mLeftAxisTransformer = new Transformer(mViewPortHandler);
    private final Transformer mRightAxisTransformer = new Transformer(mViewPortHandler);
    private XAxisRenderer mXAxisRenderer;
    private YAxisRenderer mAxisRendererLeft;
    private YAxisRenderer mAxisRendererRight;

    private boolean mDragEnabled = true;
    private boolean mScaleXEnabled = true;
    private boolean mScaleYEnabled = true;
    private boolean mPinchZoomEnabled = false;
    private boolean mHighlightPerDragEnabled = true;
    private boolean mDrawGridBackground = false;
    private boolean mDrawValueAboveBar = true;
    private int mMaxVisibleCount = 100;
    private float mDragOffsetX = 0f;
    private float mMinOffset = 15f;
    private float mExtraBottomOffset = 0f;

    private Paint mRenderPaint;
    private Paint mValuePaint;
    private Paint mGridBackgroundPaint;
    private Paint mLegendPaint;
    private Paint mHighlightPaint;

    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleDetector;

    public CombinedChart(Context context) {
        super(context);
        init(context);
    }

    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CombinedChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mXAxisRenderer = new XAxisRenderer(mViewPortHandler, mXAxis, mLeftAxisTransformer);
        mAxisRendererLeft = new YAxisRenderer(mViewPortHandler, mAxisLeft, mLeftAxisTransformer);
        mAxisRendererRight = new YAxisRenderer(mViewPortHandler, mAxisRight, mRightAxisTransformer);

        mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        mGridBackgroundPaint = new Paint();
        mGridBackgroundPaint.setColor(Color.rgb(240, 240, 240));
        mLegendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mHighlightPaint.setStyle(Paint.Style.STROKE);
        mHighlightPaint.setColor(Color.GRAY);
        mHighlightPaint.setStrokeWidth(Utils.convertDpToPixel(1f));

        mGestureDetector = new GestureDetector(context, new GestureListener());
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    // ---------------------------------------------------------------------------------------------
    // Data

    /** Keeps the data (null for none), drops the tapped entry and recomputes the axes. */
    public void setData(CombinedData data) {
        mData = data;
        mHighlight = null;
        notifyDataSetChanged();
    }

    public CombinedData getData() {
        return mData;
    }

    /** Drops the data; the chart shows its no-data text. */
    public void clear() {
        mData = null;
        mHighlight = null;
        invalidate();
    }

    /** Lowest y of the data. */
    public float getYMin() {
        return mData != null ? mData.getYMin() : 0f;
    }

    /** Highest y of the data. */
    public float getYMax() {
        return mData != null ? mData.getYMax() : 0f;
    }

    /** Recomputes the axes' ranges from the data (except the bounds the code fixed) and redraws. */
    public void notifyDataSetChanged() {
        calcMinMax();
        invalidate();
    }

    private void calcMinMax() {
        if (mData == null) {
            return;
        }
        float halfBar = 0f;
        BarData barData = mData.getBarData();
        if (barData != null && barData.getEntryCount() > 0) {
            halfBar = barData.getBarWidth() / 2f;
        }
        mXAxis.calculate(mData.getXMin() - halfBar, mData.getXMax() + halfBar);

        // An axis without data of its own follows the other one.
        boolean left = mData.hasDataFor(YAxis.AxisDependency.LEFT);
        boolean right = mData.hasDataFor(YAxis.AxisDependency.RIGHT);
        YAxis.AxisDependency leftSource = left || !right ? YAxis.AxisDependency.LEFT : YAxis.AxisDependency.RIGHT;
        YAxis.AxisDependency rightSource = right || !left ? YAxis.AxisDependency.RIGHT : YAxis.AxisDependency.LEFT;
        mAxisLeft.calculate(mData.getYMin(leftSource), mData.getYMax(leftSource));
        mAxisRight.calculate(mData.getYMin(rightSource), mData.getYMax(rightSource));
    }

    /** Drops the zoom and pan. */
    public void fitScreen() {
        mViewPortHandler.fitScreen();
        invalidate();
    }

    /** Redraws; the values are drawn at their final height at once. */
    public void animateY(int durationMillis) {
        invalidate();
    }

    // ---------------------------------------------------------------------------------------------
    // Axes and renderers

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    private YAxis getAxis(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.RIGHT ? mAxisRight : mAxisLeft;
    }

    public Transformer getTransformer(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.RIGHT ? mRightAxisTransformer : mLeftAxisTransformer;
    }

    public void setXAxisRenderer(XAxisRenderer renderer) {
        if (renderer != null) {
            mXAxisRenderer = renderer;
        }
    }

    public void setRendererRightYAxis(YAxisRenderer renderer) {
        if (renderer != null) {
            mAxisRendererRight = renderer;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Settings

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    /** Turns zooming on both axes on or off. */
    public void setScaleEnabled(boolean enabled) {
        mScaleXEnabled = enabled;
        mScaleYEnabled = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        mScaleYEnabled = enabled;
    }

    /** When on, a pinch zooms both axes by the same factor; otherwise each by its fingers' spread. */
    public void setPinchZoom(boolean enabled) {
        mPinchZoomEnabled = enabled;
    }

    /** Whether dragging over the chart, when it is not zoomed, moves the selected entry. */
    public void setHighlightPerDragEnabled(boolean enabled) {
        mHighlightPerDragEnabled = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
        invalidate();
    }

    /** Values are drawn beside the entries only while fewer than count entries are visible. */
    public void setMaxVisibleValueCount(int count) {
        mMaxVisibleCount = count;
    }

    /** How far (dp) the content may be dragged past its first and last x. */
    public void setDragOffsetX(float offset) {
        mDragOffsetX = offset;
    }

    /** The smallest room (dp) around the content. */
    public void setMinOffset(float minOffset) {
        mMinOffset = minOffset;
    }

    /** Room (dp) added below everything else. */
    public void setExtraBottomOffset(float offset) {
        mExtraBottomOffset = offset;
    }

    /** Bar values above the bars (true) or inside their top (false). */
    public void setDrawValueAboveBar(boolean enabled) {
        mDrawValueAboveBar = enabled;
    }

    // ---------------------------------------------------------------------------------------------
    // Drawing

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null || mData.getEntryCount() == 0) {
            drawNoData(canvas);
            return;
        }
        prepareViewPort();

        if (mDrawGridBackground) {
            canvas.drawRect(mViewPortHandler.getContentRect(), mGridBackgroundPaint);
        }
        mXAxisRenderer.renderGridLines(canvas);
        mAxisRendererLeft.renderGridLines(canvas);
        mAxisRendererRight.renderGridLines(canvas);

        int saveId = canvas.save();
        canvas.clipRect(mViewPortHandler.getContentRect());
        drawBars(canvas);
        drawLines(canvas);
        mAxisRendererLeft.renderLimitLines(canvas);
        mAxisRendererRight.renderLimitLines(canvas);
        drawHighlightIndicators(canvas);
        canvas.restoreToCount(saveId);

        mXAxisRenderer.renderAxisLine(canvas);
        mAxisRendererLeft.renderAxisLine(canvas);
        mAxisRendererRight.renderAxisLine(canvas);

        drawValuesAndIcons(canvas);

        mXAxisRenderer.renderAxisLabels(canvas);
        mAxisRendererLeft.renderAxisLabels(canvas);
        mAxisRendererRight.renderAxisLabels(canvas);

        drawLegend(canvas);
        drawMarker(canvas);
    }

    /**
     * Computes the axes' ranges and labels, the room around the content and the value-to-pixel
     * mapping of both axes, for the current size, data, zoom and pan.
     */
    private void prepareViewPort() {
        mViewPortHandler.setChartDimens(getWidth(), getHeight());
        // The ranges are taken again from the data on every draw and every touch. So data changed
        // in place shows even without notifyDataSetChanged, which MPAndroidChart needs before it
        // picks up a change.
        calcMinMax();

        // Labels over the whole range size the room around the content...
        mAxisRendererLeft.computeAxis(mAxisLeft.mAxisMinimum, mAxisLeft.mAxisMaximum, false);
        mAxisRendererRight.computeAxis(mAxisRight.mAxisMinimum, mAxisRight.mAxisMaximum, false);
        mXAxisRenderer.computeAxis(mXAxis.mAxisMinimum, mXAxis.mAxisMaximum, false);
        calculateOffsets();
        mLeftAxisTransformer.prepareMatrixValuePx(mXAxis.mAxisMinimum, mXAxis.mAxisRange,
                mAxisLeft.mAxisRange, mAxisLeft.mAxisMinimum);
        mRightAxisTransformer.prepareMatrixValuePx(mXAxis.mAxisMinimum, mXAxis.mAxisRange,
                mAxisRight.mAxisRange, mAxisRight.mAxisMinimum);
        // ...then the labels are taken again over the part the zoom shows.
        float top = mViewPortHandler.contentTop();
        float bottom = mViewPortHandler.contentBottom();
        mXAxisRenderer.computeAxis(mLeftAxisTransformer.getValueX(mViewPortHandler.contentLeft()),
                mLeftAxisTransformer.getValueX(mViewPortHandler.contentRight()), false);
        mAxisRendererLeft.computeAxis(mLeftAxisTransformer.getValueY(bottom),
                mLeftAxisTransformer.getValueY(top), false);
        mAxisRendererRight.computeAxis(mRightAxisTransformer.getValueY(bottom),
                mRightAxisTransformer.getValueY(top), false);
    }

    private void calculateOffsets() {
        float offsetLeft = mAxisRendererLeft.getRequiredWidth();
        float offsetRight = mAxisRendererRight.getRequiredWidth();
        float offsetTop = 0f;
        float offsetBottom = 0f;
        float xLabels = mXAxisRenderer.getRequiredHeight();
        if (mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
            offsetBottom += xLabels;
        } else {
            offsetTop += xLabels;
        }
        offsetBottom += layoutLegend(null, getWidth()) + Utils.convertDpToPixel(mExtraBottomOffset);
        float min = Utils.convertDpToPixel(mMinOffset);
        mViewPortHandler.restrainViewPort(Math.max(min, offsetLeft), Math.max(min, offsetTop),
                Math.max(min, offsetRight), Math.max(min, offsetBottom));
    }

    private boolean isInContentX(float x) {
        return x >= mViewPortHandler.contentLeft() - 1f && x <= mViewPortHandler.contentRight() + 1f;
    }

    private void drawBars(Canvas canvas) {
        BarData barData = mData.getBarData();
        if (barData == null) {
            return;
        }
        float halfWidth = barData.getBarWidth() / 2f;
        mRenderPaint.setStyle(Paint.Style.FILL);
        for (IBarDataSet set : barData.getDataSets()) {
            if (set == null) {
                continue;
            }
            Transformer trans = getTransformer(set.getAxisDependency());
            float base = trans.getPixelY(0f);
            mRenderPaint.setColor(set.getColor());
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float left = trans.getPixelX(e.getX() - halfWidth);
                float right = trans.getPixelX(e.getX() + halfWidth);
                // A bar narrower than one pixel is widened to one pixel around its middle so it
                // stays visible. MPAndroidChart draws it at its true width.
                if (right - left < 1f) {
                    float middle = (left + right) / 2f;
                    left = middle - 0.5f;
                    right = middle + 0.5f;
                }
                if (right < mViewPortHandler.contentLeft() || left > mViewPortHandler.contentRight()) {
                    continue;
                }
                float y = trans.getPixelY(e.getY());
                canvas.drawRect(left, Math.min(y, base), right, Math.max(y, base), mRenderPaint);
            }
        }
    }

    private void drawLines(Canvas canvas) {
        LineData lineData = mData.getLineData();
        if (lineData == null) {
            return;
        }
        for (ILineDataSet set : lineData.getDataSets()) {
            if (set == null || set.getEntryCount() == 0) {
                continue;
            }
            Transformer trans = getTransformer(set.getAxisDependency());
            int n = set.getEntryCount();
            float[] xs = new float[n];
            float[] ys = new float[n];
            for (int i = 0; i < n; i++) {
                Entry e = set.getEntryForIndex(i);
                xs[i] = trans.getPixelX(e.getX());
                ys[i] = trans.getPixelY(e.getY());
            }

            Path path = new Path();
            path.moveTo(xs[0], ys[0]);
            for (int i = 1; i < n; i++) {
                if (set.getMode() == LineDataSet.Mode.STEPPED) {
                    path.lineTo(xs[i], ys[i - 1]);
                    path.lineTo(xs[i], ys[i]);
                } else if (set.getMode() == LineDataSet.Mode.HORIZONTAL_BEZIER) {
                    float middle = (xs[i - 1] + xs[i]) / 2f;
                    path.cubicTo(middle, ys[i - 1], middle, ys[i], xs[i], ys[i]);
                } else {
                    // CUBIC_BEZIER also lands here and is drawn as straight segments, whereas
                    // MPAndroidChart smooths it.
                    path.lineTo(xs[i], ys[i]);
                }
            }

            if (set.isDrawFilledEnabled() && n > 1) {
                Path fill = new Path(path);
                // The area is always filled down to the bottom of the content. MPAndroidChart's
                // default fill formatter instead stops at y = 0 for a set whose values span zero.
                float base = mViewPortHandler.contentBottom();
                fill.lineTo(xs[n - 1], base);
                fill.lineTo(xs[0], base);
                fill.close();
                Drawable drawable = set.getFillDrawable();
                if (drawable != null) {
                    int saveId = canvas.save();
                    canvas.clipPath(fill);
                    RectF content = mViewPortHandler.getContentRect();
                    drawable.setBounds(new Rect((int) content.left, (int) content.top,
                            (int) content.right, (int) content.bottom));
                    drawable.draw(canvas);
                    canvas.restoreToCount(saveId);
                } else {
                    mRenderPaint.setStyle(Paint.Style.FILL);
                    // Without a drawable the fill takes the line's colour. MPAndroidChart uses the
                    // set's separate fill colour here, keeping the same alpha of 85.
                    mRenderPaint.setColor(set.getColor());
                    mRenderPaint.setAlpha(85);
                    canvas.drawPath(fill, mRenderPaint);
                }
            }

            mRenderPaint.setColor(set.getColor());
            mRenderPaint.setStyle(Paint.Style.STROKE);
            mRenderPaint.setStrokeWidth(set.getLineWidth());
            canvas.drawPath(path, mRenderPaint);

            // A lone entry gets a dot even with circles turned off, and the dots are solid in the
            // line's colour. MPAndroidChart draws circles only when enabled, in the set's circle
            // colours and with a hole.
            if (set.isDrawCirclesEnabled() || n == 1) {
                mRenderPaint.setStyle(Paint.Style.FILL);
                float radius = Math.max(Utils.convertDpToPixel(3f), set.getLineWidth());
                for (int i = 0; i < n; i++) {
                    canvas.drawCircle(xs[i], ys[i], radius, mRenderPaint);
                }
            }
        }
    }

    private List<IDataSet<? extends Entry>> dataSets() {
        return mData.allDataSets();
    }

    private int visibleEntryCount() {
        int count = 0;
        for (IDataSet<? extends Entry> set : dataSets()) {
            if (set == null) {
                continue;
            }
            Transformer trans = getTransformer(set.getAxisDependency());
            for (int i = 0; i < set.getEntryCount(); i++) {
                if (isInContentX(trans.getPixelX(set.getEntryForIndex(i).getX()))) {
                    count++;
                }
            }
        }
        return count;
    }

    private void drawValuesAndIcons(Canvas canvas) {
        // This counts only the entries inside the content's x range. MPAndroidChart instead
        // compares the data's total entry count with this limit multiplied by the horizontal zoom.
        boolean drawValues = visibleEntryCount() < mMaxVisibleCount;
        DecimalFormat defaultFormat = new DecimalFormat("###,###,##0.#");
        List<IDataSet<? extends Entry>> sets = dataSets();
        float gap = Utils.convertDpToPixel(4f);
        for (int index = 0; index < sets.size(); index++) {
            IDataSet<? extends Entry> set = sets.get(index);
            if (set == null) {
                continue;
            }
            boolean bars = set instanceof IBarDataSet;
            Transformer trans = getTransformer(set.getAxisDependency());
            IValueFormatter formatter = set.getValueFormatter();
            mValuePaint.setTextSize(set.getValueTextSize());
            // Values take the data set's colour, where MPAndroidChart uses the set's value text
            // colour, which is black by default.
            mValuePaint.setColor(set.getColor());
            Paint.FontMetrics fm = mValuePaint.getFontMetrics();
            MPPointF iconsOffset = set.getIconsOffset();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float x = trans.getPixelX(e.getX());
                float y = trans.getPixelY(e.getY());
                if (!isInContentX(x) || y < mViewPortHandler.contentTop() - 1f
                        || y > mViewPortHandler.contentBottom() + 1f) {
                    continue;
                }
                if (drawValues && set.isDrawValuesEnabled()) {
                    String text = formatter != null
                            ? formatter.getFormattedValue(e.getY(), e, index, mViewPortHandler)
                            : defaultFormat.format(e.getY());
                    float baseline;
                    // Negative bars get the same placement as positive ones. MPAndroidChart
                    // mirrors it for them, putting the value below a negative bar when drawing
                    // above is on.
                    if (bars && !mDrawValueAboveBar) {
                        baseline = y + gap - fm.ascent;
                    } else {
                        baseline = y - gap - fm.descent;
                    }
                    canvas.drawText(text != null ? text : "", x, baseline, mValuePaint);
                }
                Drawable icon = e.getIcon();
                if (icon != null && set.isDrawIconsEnabled()) {
                    float cx = x + Utils.convertDpToPixel(iconsOffset.x);
                    float cy = y + Utils.convertDpToPixel(iconsOffset.y);
                    int w = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : (int) Utils.convertDpToPixel(20f);
                    int h = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : (int) Utils.convertDpToPixel(20f);
                    icon.setBounds((int) (cx - w / 2f), (int) (cy - h / 2f), (int) (cx + w / 2f), (int) (cy + h / 2f));
                    icon.draw(canvas);
                }
            }
        }
    }

    /**
     * Lays the legend out (one form and label a named data set, wrapped to the width) and draws it
     * at the bottom when canvas is not null; returns the height it takes.
     */
    private float layoutLegend(Canvas canvas, float width) {
        if (!mLegend.isEnabled() || mData == null) {
            return 0f;
        }
        mLegendPaint.setTextSize(mLegend.getTextSize());
        mLegendPaint.setColor(mLegend.getTextColor());
        float formSize = Utils.convertDpToPixel(8f);
        float formToText = Utils.convertDpToPixel(5f);
        float entrySpace = Utils.convertDpToPixel(8f);
        float lineHeight = Math.max(formSize, Utils.getLineHeight(mLegendPaint));
        float xOffset = mLegend.getXOffset();
        float yOffset = mLegend.getYOffset();
        Paint.FontMetrics fm = mLegendPaint.getFontMetrics();

        List<IDataSet<? extends Entry>> named = new ArrayList<>();
        for (IDataSet<? extends Entry> set : dataSets()) {
            if (set != null && set.getLabel() != null && !set.getLabel().isEmpty()) {
                named.add(set);
            }
        }
        if (named.isEmpty()) {
            return 0f;
        }

        float top = canvas != null
                ? getHeight() - Utils.convertDpToPixel(mExtraBottomOffset) - layoutLegend(null, width) + yOffset
                : 0f;
        float x = xOffset;
        int lines = 1;
        for (IDataSet<? extends Entry> set : named) {
            float entryWidth = formSize + formToText + mLegendPaint.measureText(set.getLabel());
            if (x > xOffset && x + entryWidth > width - xOffset) {
                x = xOffset;
                lines++;
            }
            if (canvas != null) {
                float lineTop = top + (lines - 1) * lineHeight;
                float middle = lineTop + lineHeight / 2f;
                mRenderPaint.setColor(set.getColor());
                if (mLegend.getForm() == Legend.LegendForm.LINE) {
                    mRenderPaint.setStyle(Paint.Style.STROKE);
                    mRenderPaint.setStrokeWidth(Utils.convertDpToPixel(3f));
                    canvas.drawLine(x, middle, x + formSize, middle, mRenderPaint);
                } else {
                    mRenderPaint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(x, middle - formSize / 2f, x + formSize, middle + formSize / 2f, mRenderPaint);
                }
                float baseline = middle - (fm.ascent + fm.descent) / 2f;
                canvas.drawText(set.getLabel(), x + formSize + formToText, baseline, mLegendPaint);
            }
            x += entryWidth + entrySpace;
        }
        return lines * lineHeight + yOffset * 2f;
    }

    private void drawLegend(Canvas canvas) {
        layoutLegend(canvas, getWidth());
    }

    // ---------------------------------------------------------------------------------------------
    // Selection

    private Entry entryOf(Highlight highlight) {
        List<IDataSet<? extends Entry>> sets = dataSets();
        if (highlight == null || highlight.getDataSetIndex() < 0 || highlight.getDataSetIndex() >= sets.size()) {
            return null;
        }
        IDataSet<? extends Entry> set = sets.get(highlight.getDataSetIndex());
        for (int i = 0; set != null && i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            if (e.getX() == highlight.getX() && e.getY() == highlight.getY()) {
                return e;
            }
        }
        return null;
    }

    private void drawHighlightIndicators(Canvas canvas) {
        Entry e = entryOf(mHighlight);
        if (e == null) {
            return;
        }
        IDataSet<? extends Entry> set = dataSets().get(mHighlight.getDataSetIndex());
        // Only line sets get a mark here, as gray indicator lines. MPAndroidChart also redraws a
        // tapped bar in its highlight colour and draws line indicators in the set's highlight
        // colour.
        if (!(set instanceof ILineDataSet)) {
            return;
        }
        ILineDataSet lineSet = (ILineDataSet) set;
        Transformer trans = getTransformer(set.getAxisDependency());
        float x = trans.getPixelX(e.getX());
        float y = trans.getPixelY(e.getY());
        if (lineSet.isVerticalHighlightIndicatorEnabled()) {
            canvas.drawLine(x, mViewPortHandler.contentTop(), x, mViewPortHandler.contentBottom(), mHighlightPaint);
        }
        if (lineSet.isHorizontalHighlightIndicatorEnabled()) {
            canvas.drawLine(mViewPortHandler.contentLeft(), y, mViewPortHandler.contentRight(), y, mHighlightPaint);
        }
    }

    private void drawMarker(Canvas canvas) {
        Entry e = entryOf(mHighlight);
        if (e == null || mMarker == null) {
            return;
        }
        Transformer trans = getTransformer(dataSets().get(mHighlight.getDataSetIndex()).getAxisDependency());
        float x = trans.getPixelX(e.getX());
        float y = trans.getPixelY(e.getY());
        if (!isInContentX(x)) {
            return;
        }
        mMarker.refreshContent(e, mHighlight);
        mMarker.draw(canvas, x, y);
    }

    /** The entry nearest to the pixel, by x first, among the data sets that can be highlighted. */
    private Highlight getHighlightByTouchPoint(float px, float py) {
        if (mData == null) {
            return null;
        }
        Highlight best = null;
        float bestDx = Float.MAX_VALUE;
        float bestDy = Float.MAX_VALUE;
        List<IDataSet<? extends Entry>> sets = dataSets();
        for (int index = 0; index < sets.size(); index++) {
            IDataSet<? extends Entry> set = sets.get(index);
            if (set == null || !set.isHighlightEnabled()) {
                continue;
            }
            Transformer trans = getTransformer(set.getAxisDependency());
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float dx = Math.abs(trans.getPixelX(e.getX()) - px);
                float dy = Math.abs(trans.getPixelY(e.getY()) - py);
                if (dx < bestDx || (dx == bestDx && dy < bestDy)) {
                    bestDx = dx;
                    bestDy = dy;
                    best = new Highlight(e.getX(), e.getY(), index);
                }
            }
        }
        return best;
    }

    private static boolean same(Highlight a, Highlight b) {
        return a != null && b != null && a.getDataSetIndex() == b.getDataSetIndex()
                && a.getX() == b.getX() && a.getY() == b.getY();
    }

    // ---------------------------------------------------------------------------------------------
    // Touch

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mData == null || mData.getEntryCount() == 0) {
            return super.onTouchEvent(event);
        }
        prepareViewPort();
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    private boolean isZoomed() {
        return mViewPortHandler.getScaleX() > 1f || mViewPortHandler.getScaleY() > 1f;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            if (isZoomed() && mDragEnabled) {
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (!mHighlightPerTapEnabled) {
                return false;
            }
            Highlight tapped = getHighlightByTouchPoint(e.getX(), e.getY());
            mHighlight = same(tapped, mHighlight) ? null : tapped;
            invalidate();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (mScaleDetector.isInProgress()) {
                return false;
            }
            if (mDragEnabled && isZoomed()) {
                mViewPortHandler.translate(-distanceX, -distanceY, Utils.convertDpToPixel(mDragOffsetX));
                invalidate();
                return true;
            }
            if (mHighlightPerDragEnabled) {
                mHighlight = getHighlightByTouchPoint(e2.getX(), e2.getY());
                invalidate();
                return true;
            }
            return false;
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (!mScaleXEnabled && !mScaleYEnabled) {
                return false;
            }
            float sx;
            float sy;
            if (mPinchZoomEnabled) {
                sx = detector.getScaleFactor();
                sy = detector.getScaleFactor();
            } else {
                sx = detector.getPreviousSpanX() > 0f ? detector.getCurrentSpanX() / detector.getPreviousSpanX() : 1f;
                sy = detector.getPreviousSpanY() > 0f ? detector.getCurrentSpanY() / detector.getPreviousSpanY() : 1f;
            }
            if (!mScaleXEnabled) {
                sx = 1f;
            }
            if (!mScaleYEnabled) {
                sy = 1f;
            }
            mViewPortHandler.zoom(sx, sy, detector.getFocusX(), detector.getFocusY(),
                    Utils.convertDpToPixel(mDragOffsetX));
            invalidate();
            return true;
        }
    }
}
