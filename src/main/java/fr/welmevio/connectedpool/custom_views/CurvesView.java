/*
 * Draws decorative filled wave shapes with Path cubic curves, choosing the shape and colours from
 * a CurvesType. setType rebuilds the paints for the chosen type through init(type) and asks for a
 * redraw. onDraw then builds up to three paths from the current width and height and fills them,
 * and later paths paint over earlier ones. Every point is a fraction of the view size, so the
 * shapes scale with the layout.
 */
package fr.welmevio.connectedpool.custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;

public class CurvesView extends View {

    /**
     * Each wave layer pairs a Path with the Paint that fills it.
     */
    private Paint topLinePaint;
    private Path topLinePath;

    private Paint middleLinePaint;
    private Path middleLinePath;

    private Paint bottomLinePaint;
    private Path bottomLinePath;

    private Paint topLineBorderPaint;
    private Path topLineBorderPath;

    private Paint middleLineBorderPaint;
    private Path middleLineBorderPath;

    private Paint bottomLineBorderPaint;
    private Path bottomLineBorderPath;

    Context context;
    /**
     * Starts as undefined, which onDraw has no case for, so nothing is drawn until setType stores
     * a type.
     */
    private CurvesType type = CurvesType.undefined;

    public enum CurvesType {
        undefined,
        toolbar_blue,
        indicators_white_grey,
        indicators_grey_white,
        toolbar_blue_reversed,
        dashboard_weather_white_top,
        toolbar_white,
        login_bottom_black,
        ocedis_dashboard,
    }

    public CurvesView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public CurvesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public CurvesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
        // Only this constructor switches to a software layer from the start.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Creates fresh paths and default paints without any colour. The paints get their colours only
     * when setType calls init(type).
     */
    private void init() {
        topLinePath = new Path();
        middleLinePath = new Path();
        bottomLinePath = new Path();
        topLineBorderPath = new Path();
        middleLineBorderPath = new Path();
        bottomLineBorderPath = new Path();

        topLinePaint = new Paint();
        middleLinePaint = new Paint();
        bottomLinePaint = new Paint();
        topLineBorderPaint = new Paint();
        middleLineBorderPaint = new Paint();
        bottomLineBorderPaint = new Paint();
    }

    /**
     * Rebuilds every path and paint from scratch, so no colour, alpha or shadow carries over from
     * a previous type. Any paint the chosen type does not touch stays at the Paint defaults.
     */
    private void init(CurvesType type) {
        topLinePath = new Path();
        middleLinePath = new Path();
        bottomLinePath = new Path();
        topLineBorderPath = new Path();
        middleLineBorderPath = new Path();
        bottomLineBorderPath = new Path();

        topLinePaint = new Paint();
        middleLinePaint = new Paint();
        bottomLinePaint = new Paint();
        topLineBorderPaint = new Paint();
        middleLineBorderPaint = new Paint();
        bottomLineBorderPaint = new Paint();

        switch (type) {
            case toolbar_blue:
            case toolbar_blue_reversed:
                // toolbar_blue and its reversed form share colours: an opaque top layer over a
                // half-transparent bottom layer of the same colour (alpha 125 of 255).
                topLinePaint.setColor(ContextCompat.getColor(context, R.color.primary));
                topLinePaint.setAntiAlias(true);
                topLinePaint.setStyle(Paint.Style.FILL);

                bottomLinePaint.setColor(ContextCompat.getColor(context, R.color.primary));
                bottomLinePaint.setAntiAlias(true);
                bottomLinePaint.setStyle(Paint.Style.FILL);
                bottomLinePaint.setAlpha(125);
                break;
            case ocedis_dashboard:
                topLinePaint.setColor(ContextCompat.getColor(context, R.color.gardient_blue_dark));
                topLinePaint.setAntiAlias(true);
                topLinePaint.setStyle(Paint.Style.FILL);
                // Alpha 20 on all three layers makes each band faint, and the colour builds up
                // darker where the bands overlap.
                topLinePaint.setAlpha(20);

                middleLinePaint.setColor(ContextCompat.getColor(context, R.color.gardient_blue_dark));
                middleLinePaint.setAntiAlias(true);
                middleLinePaint.setStyle(Paint.Style.FILL);
                middleLinePaint.setAlpha(20);

                bottomLinePaint.setColor(ContextCompat.getColor(context, R.color.gardient_blue_dark));
                bottomLinePaint.setAntiAlias(true);
                bottomLinePaint.setStyle(Paint.Style.FILL);
                bottomLinePaint.setAlpha(20);
                break;
            case indicators_white_grey:
            case indicators_grey_white:
                topLinePaint.setColor(ContextCompat.getColor(context, R.color.whitecolor));
                topLinePaint.setAntiAlias(true);
                topLinePaint.setStyle(Paint.Style.FILL);
                // A 30 px blur with no offset spreads the grey shadow evenly around the white
                // shape.
                topLinePaint.setShadowLayer(30.0f, 0.0f, 0.0f, ContextCompat.getColor(context, R.color.item_grey));
                // The shadow of a filled path is rendered through software drawing, so the view
                // switches to a software layer that uses this paint.
                setLayerType(View.LAYER_TYPE_SOFTWARE, topLinePaint);
                break;
            case dashboard_weather_white_top:
                topLinePaint.setColor(ContextCompat.getColor(context, R.color.whitecolor));
                topLinePaint.setAntiAlias(true);
                topLinePaint.setStyle(Paint.Style.FILL);

                bottomLinePaint.setColor(ContextCompat.getColor(context, R.color.whitecolor));
                bottomLinePaint.setAntiAlias(true);
                bottomLinePaint.setStyle(Paint.Style.FILL);
                bottomLinePaint.setAlpha(125);
                break;
            case toolbar_white:
                topLinePaint.setColor(ContextCompat.getColor(context, R.color.whitecolor));
                topLinePaint.setAntiAlias(true);
                topLinePaint.setStyle(Paint.Style.FILL);

                bottomLinePaint.setColor(ContextCompat.getColor(context, R.color.whitecolor));
                bottomLinePaint.setAntiAlias(true);
                bottomLinePaint.setStyle(Paint.Style.FILL);
                bottomLinePaint.setAlpha(125);
                break;
            case login_bottom_black:
                // Only the bottom layer gets a colour here, and alpha 95 makes it a translucent
                // black.
                bottomLinePaint.setColor(ContextCompat.getColor(context, R.color.blackcolor));
                bottomLinePaint.setAntiAlias(true);
                bottomLinePaint.setStyle(Paint.Style.FILL);
                bottomLinePaint.setAlpha(95);
                break;
            default:

                break;
        }
    }

    public CurvesType getType() {
        return type;
    }

    public void setType(CurvesType t) {
        // Only ocedis_dashboard is stored in type and makes the view visible. Any other value sets
        // visibility to GONE and leaves type as it was, although init(t) still configures the
        // paints for it.
        if (t == CurvesType.ocedis_dashboard) {
            this.type = t;
            setVisibility(VISIBLE);
        } else {
            setVisibility(GONE);
        }
        init(t);
        // invalidate schedules onDraw so that the new paints are used.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        switch (type) {
            case toolbar_blue:
                bottomLinePath.moveTo(0, 0); // Top left of the window
                // Example at 1000 x 200: the bottom layer runs from (0,0) down to (0,145), curves
                // through the control points (287,287.6) and (587,72.6) to (1000,75), then returns
                // to (1000,0). A control point below the view pulls the curve downward.
                bottomLinePath.lineTo(0, (float) (getHeight() * 0.725));
                bottomLinePath.cubicTo((float) (getWidth() * 0.287), (float) (getHeight() * 1.438), (float) (getWidth() * 0.587), (float) (getHeight() * 0.363), getWidth(), (float) (getHeight() * 0.375));
                bottomLinePath.lineTo(getWidth(), 0); // Top right of the window
                bottomLinePath.close(); // Top left of the window
                canvas.drawPath(bottomLinePath, bottomLinePaint);

                // The opaque top layer is drawn second, so it covers the upper part of the
                // translucent layer and leaves the lower wave edge showing.
                topLinePath.moveTo(0, 0); // Top left of the window
                topLinePath.cubicTo((float) (getWidth() * 0.375), (float) (getHeight() * 0.875), (float) (getWidth() * 0.592), (float) (getHeight() * 0.125), getWidth(), (float) (getHeight() * 0.186));
                topLinePath.lineTo(getWidth(), 0); // Top right of the window
                topLinePath.close(); // Top left of the window
                canvas.drawPath(topLinePath, topLinePaint);
                break;
            case toolbar_blue_reversed:
                // Uses the same two layers as toolbar_blue but starts on the right edge and ends
                // on the left, so the wave runs the other way.
                bottomLinePath.moveTo(getWidth(), 0); // Top right of the window
                bottomLinePath.lineTo(getWidth(), (float) (getHeight() * 0.725));
                bottomLinePath.cubicTo((float) (getWidth() * 0.587), (float) (getHeight() * 1.438), (float) (getWidth() * 0.287), (float) (getHeight() * 0.363), 0, (float) (getHeight() * 0.375));
                bottomLinePath.lineTo(0, 0); // Top left of the window
                bottomLinePath.close();
                canvas.drawPath(bottomLinePath, bottomLinePaint);

                topLinePath.moveTo(getWidth(), 0); // Top right of the window
                topLinePath.cubicTo((float) (getWidth() * 0.592), (float) (getHeight() * 0.875), (float) (getWidth() * 0.375), (float) (getHeight() * 0.125), 0, (float) (getHeight() * 0.186));
                topLinePath.lineTo(0, 0); // Top left of the window
                topLinePath.close();
                canvas.drawPath(topLinePath, topLinePaint);
                break;
            case ocedis_dashboard:
                // The paths are reset first, so each draw starts from empty paths instead of
                // adding to the shapes from an earlier draw.
                bottomLinePath.reset();
                middleLinePath.reset();
                topLinePath.reset();
                bottomLinePath.moveTo(0, getHeight()); // Bottom left of the window
                bottomLinePath.lineTo(0, (float) (getHeight() * 0.75));
                // Example at 1000 x 400: this band rises from y=300 on the left to y=100 on the
                // right. Its control points (250,300) and (500,100) give it an S-shaped edge.
                bottomLinePath.cubicTo((float) (getWidth() * 0.25), (float) (getHeight() * 0.75), (float) (getWidth() * 0.5), (float) (getHeight() * 0.25), (float) (getWidth() * 1.0), (float) (getHeight() * 0.25));
                bottomLinePath.lineTo(getWidth(), getHeight()); // Bottom right of the window
                bottomLinePath.close();
                canvas.drawPath(bottomLinePath, bottomLinePaint);

                middleLinePath.moveTo(0, getHeight()); // Bottom left of the window
                middleLinePath.lineTo(0, (float) (getHeight() * 0.25));
                // The middle band slopes the opposite way, from 0.25 of the height on the left
                // down to 0.75 on the right, so it crosses the bottom band.
                middleLinePath.cubicTo((float) (getWidth() * 0.25), (float) (getHeight() * 0.25), (float) (getWidth() * 0.5), (float) (getHeight() * 0.75), (float) (getWidth() * 1.0), (float) (getHeight() * 0.75));
                middleLinePath.lineTo(getWidth(), getHeight()); // Bottom right of the window
                middleLinePath.close();
                canvas.drawPath(middleLinePath, middleLinePaint);

                topLinePath.moveTo(0, getHeight()); // Bottom left of the window
                topLinePath.lineTo(0, (float) (getHeight() * 0.5));
                // The top band starts and ends at half height and bulges up toward 0.25 of the
                // height in between, which forms a hump.
                topLinePath.cubicTo((float) (getWidth() * 0.25), (float) (getHeight() * 0.25), (float) (getWidth() * 0.75), (float) (getHeight() * 0.25), (float) (getWidth() * 1.0), (float) (getHeight() * 0.5));
                topLinePath.lineTo(getWidth(), getHeight()); // Bottom right of the window
                topLinePath.close();
                canvas.drawPath(topLinePath, topLinePaint);
                break;
            case indicators_white_grey:
                // The start and end points lie outside the view, at -10% and 110% of the width and
                // 5% above the top, so the side edges and their shadow fall outside the visible
                // area. close draws the straight edge back along the top. Example at 500 x 100:
                // from (-50,-5) to (550,-5).
                topLinePath.moveTo((float) (-getWidth() * 0.1), (float) (-getHeight() * 0.05)); // Top left of the window
                topLinePath.cubicTo((float) (getWidth() * 0.426), (float) (getHeight() * 1.105), (float) (getWidth() * 1.333), (float) (getHeight() * 0.711), (float) (getWidth() * 1.1), (float) (-getHeight() * 0.05));
                topLinePath.close(); // Top left of the window
                canvas.drawPath(topLinePath, topLinePaint);
                break;
            case indicators_grey_white:
                // The same idea on the bottom edge: the shape starts past the right side at 130%
                // of the width, ends past the left side at -10%, and the curve rises between them.
                topLinePath.moveTo((float) (getWidth() * 1.3), getHeight()); // Bottom right of the window
                topLinePath.cubicTo((float) (getWidth() * 0.633), (float) (getHeight() * 0.911), (float) (getWidth() * 0.226), (float) (getHeight() * 0.355), (float) (-getWidth() * 0.1), getHeight());
                topLinePath.close();
                canvas.drawPath(topLinePath, topLinePaint);
                break;
            case dashboard_weather_white_top:
                // Both layers here are anchored on the bottom edge. The translucent layer starts
                // at 27.5% of the height on the left and comes down to 90% on the right.
                bottomLinePath.moveTo(0, getHeight()); // Bottom left of the window
                bottomLinePath.lineTo(0, (float) (getHeight() * 0.275));
                bottomLinePath.cubicTo((float) (getWidth() * 0.327), (float) (getHeight() * -0.438), (float) (getWidth() * 0.587), (float) (getHeight() * 0.637), getWidth(), (float) (getHeight() * 0.9));
                bottomLinePath.lineTo(getWidth(), getHeight()); // Bottom right of the window
                bottomLinePath.close();
                canvas.drawPath(bottomLinePath, bottomLinePaint);

                topLinePath.moveTo(0, getHeight()); // Bottom left of the window
                topLinePath.lineTo(0, (float) (getHeight() * 0.62));
                // The top layer's curve ends exactly at the bottom-right corner, so the next
                // lineTo adds no length.
                topLinePath.cubicTo((float) (getWidth() * 0.375), (float) (getHeight() * 0.238), (float) (getWidth() * 0.592), (float) (getHeight() * 0.875), getWidth(), getHeight());
                topLinePath.lineTo(getWidth(), getHeight()); // Bottom right of the window
                topLinePath.close();
                canvas.drawPath(topLinePath, topLinePaint);
                break;
            case toolbar_white:
                bottomLinePath.moveTo(getWidth(), 0); // Top right of the window
                // Matches toolbar_blue_reversed, except that the bottom layer's right edge drops
                // only to 52.5% of the height instead of 72.5%.
                bottomLinePath.lineTo(getWidth(), (float) (getHeight() * 0.525));
                bottomLinePath.cubicTo((float) (getWidth() * 0.587), (float) (getHeight() * 1.438), (float) (getWidth() * 0.287), (float) (getHeight() * 0.363), 0, (float) (getHeight() * 0.375));
                bottomLinePath.lineTo(0, 0); // Top left of the window
                bottomLinePath.close();
                canvas.drawPath(bottomLinePath, bottomLinePaint);

                topLinePath.moveTo(getWidth(), 0); // Top right of the window
                topLinePath.cubicTo((float) (getWidth() * 0.592), (float) (getHeight() * 0.875), (float) (getWidth() * 0.375), (float) (getHeight() * 0.125), 0, (float) (getHeight() * 0.186));
                topLinePath.lineTo(0, 0); // Top left of the window
                topLinePath.close();
                canvas.drawPath(topLinePath, topLinePaint);
                break;
            case login_bottom_black:
                bottomLinePath.moveTo(getWidth(), getHeight()); // Bottom right of the window
                bottomLinePath.lineTo(getWidth(), (float) (getHeight() * 0.152));
                // A single translucent band that fills from the curve down to the bottom edge. The
                // curve runs from 15.2% of the height at the right to 20.7% at the left.
                bottomLinePath.cubicTo((float) (getWidth() * 0.687), (float) (getHeight() * 0.0), (float) (getWidth() * 0.187), (float) (getHeight() * 0.207), 0, (float) (getHeight() * 0.207));
                bottomLinePath.lineTo(0, getHeight()); // Bottom left of the window
                bottomLinePath.close();
                canvas.drawPath(bottomLinePath, bottomLinePaint);
                break;
        }
    }
}
