// Stand-in for MPAndroidChart's ViewPortHandler (com.github.PhilJay:MPAndroidChart, not served by
// Maven Central): the chart's size, the rectangle the data is drawn in, and the zoom and pan of the
// content.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {

    private final RectF mContentRect = new RectF();
    private float mChartWidth;
    private float mChartHeight;

    private float mScaleX = 1f;
    private float mScaleY = 1f;
    private float mTransX = 0f;
    private float mTransY = 0f;

    public void setChartDimens(float width, float height) {
        mChartWidth = width;
        mChartHeight = height;
    }

    /** Places the content rectangle inside the chart, offsets in pixels. */
    public void restrainViewPort(float offsetLeft, float offsetTop, float offsetRight, float offsetBottom) {
        mContentRect.set(offsetLeft, offsetTop,
                Math.max(offsetLeft + 1f, mChartWidth - offsetRight),
                Math.max(offsetTop + 1f, mChartHeight - offsetBottom));
    }

    public RectF getContentRect() {
        return mContentRect;
    }

    public float contentLeft() {
        return mContentRect.left;
    }

    public float contentRight() {
        return mContentRect.right;
    }

    public float contentTop() {
        return mContentRect.top;
    }

    public float contentBottom() {
        return mContentRect.bottom;
    }

    public float contentWidth() {
        return mContentRect.width();
    }

    public float contentHeight() {
        return mContentRect.height();
    }

    public float getChartWidth() {
        return mChartWidth;
    }

    public float getScaleX() {
        return mScaleX;
    }

    public float getScaleY() {
        return mScaleY;
    }

    public float getTransX() {
        return mTransX;
    }

    public float getTransY() {
        return mTransY;
    }

    /**
     * Multiplies the zoom by (sx, sy) around the pixel (focusX, focusY), never below 1, and keeps
     * the content inside the limits of pan.
     */
    public void zoom(float sx, float sy, float focusX, float focusY, float dragOffsetX) {
        float newScaleX = Math.max(1f, mScaleX * sx);
        float newScaleY = Math.max(1f, mScaleY * sy);
        // The value under the focus stays under it.
        float fx = focusX - mContentRect.left;
        float fy = mContentRect.bottom - focusY;
        mTransX = fx - (fx - mTransX) * (newScaleX / mScaleX);
        mTransY = fy - (fy - mTransY) * (newScaleY / mScaleY);
        mScaleX = newScaleX;
        mScaleY = newScaleY;
        limitTranslation(dragOffsetX);
    }

    /** Moves the content by (dx, dy) pixels, within the limits of pan. */
    public void translate(float dx, float dy, float dragOffsetX) {
        mTransX += dx;
        mTransY -= dy;
        limitTranslation(dragOffsetX);
    }

    private void limitTranslation(float dragOffsetX) {
        float maxOverX = mContentRect.width() * (mScaleX - 1f);
        mTransX = Math.min(dragOffsetX, Math.max(-maxOverX - dragOffsetX, mTransX));
        float maxOverY = mContentRect.height() * (mScaleY - 1f);
        mTransY = Math.min(0f, Math.max(-maxOverY, mTransY));
    }

    /** Drops every zoom and pan. */
    public void fitScreen() {
        mScaleX = 1f;
        mScaleY = 1f;
        mTransX = 0f;
        mTransY = 0f;
    }
}
