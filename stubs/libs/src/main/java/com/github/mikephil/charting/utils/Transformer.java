// Stand-in for MPAndroidChart's Transformer (com.github.PhilJay:MPAndroidChart, not served by Maven
// Central): turns values of one y axis (and the x axis) into pixels of the content rectangle and
// back, with the zoom and pan of the ViewPortHandler.
package com.github.mikephil.charting.utils;

public class Transformer {

    protected ViewPortHandler mViewPortHandler;

    private float mXMin = 0f;
    private float mXRange = 1f;
    private float mYMin = 0f;
    private float mYRange = 1f;

    public Transformer(ViewPortHandler viewPortHandler) {
        mViewPortHandler = viewPortHandler;
    }

    /** Sets the value ranges that fill the content rectangle when nothing is zoomed. */
    public void prepareMatrixValuePx(float xChartMin, float deltaX, float deltaY, float yChartMin) {
        mXMin = xChartMin;
        mXRange = deltaX != 0f ? deltaX : 1f;
        mYMin = yChartMin;
        mYRange = deltaY != 0f ? deltaY : 1f;
    }

    public float getPixelX(float x) {
        return mViewPortHandler.contentLeft()
                + (x - mXMin) / mXRange * mViewPortHandler.contentWidth() * mViewPortHandler.getScaleX()
                + mViewPortHandler.getTransX();
    }

    public float getPixelY(float y) {
        return mViewPortHandler.contentBottom()
                - (y - mYMin) / mYRange * mViewPortHandler.contentHeight() * mViewPortHandler.getScaleY()
                - mViewPortHandler.getTransY();
    }

    public float getValueX(float pixelX) {
        return mXMin + (pixelX - mViewPortHandler.contentLeft() - mViewPortHandler.getTransX())
                / (mViewPortHandler.contentWidth() * mViewPortHandler.getScaleX()) * mXRange;
    }

    public float getValueY(float pixelY) {
        return mYMin + (mViewPortHandler.contentBottom() - pixelY - mViewPortHandler.getTransY())
                / (mViewPortHandler.contentHeight() * mViewPortHandler.getScaleY()) * mYRange;
    }
}
