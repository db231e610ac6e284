/*
 * Draws a translucent wave across the top of the view and fills the area beneath it. init creates
 * the two paints once. onDraw rebuilds the path from the current width and height on each draw. It
 * first strokes the curve alone, then extends the same path to the bottom corners and fills it.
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

public class DashboardWaveView extends View {

    private Paint stroke_paint;
    private Paint fill_paint;
    private Path path;
    Context context;

    public DashboardWaveView(Context context) {
        super(context);

        this.context = context;
        init();
    }

    public DashboardWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        init();
    }

    public DashboardWaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;
        init();

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    private void init(){
        path = new Path();
        stroke_paint = new Paint();
        fill_paint = new Paint();
        stroke_paint.setColor(ContextCompat.getColor(context, R.color.whitecolor));
        // Alpha 77 of 255 is roughly 30% opacity. Because it is applied after setColor, it
        // replaces whatever alpha the color resource had.
        stroke_paint.setAlpha(77);
        stroke_paint.setAntiAlias(true);
        stroke_paint.setStyle(Paint.Style.STROKE);
        fill_paint.setColor(ContextCompat.getColor(context, R.color.primary_light));
        fill_paint.setAlpha(77);
        fill_paint.setAntiAlias(true);
        fill_paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        path.reset();
        // All points scale with the view size. For a height of 200, the curve starts at y=20,
        // pulls toward y=-10 and y=40, and ends at (width, 20).
        path.moveTo(0, (float)(((double)getHeight() * 0.1)));
        path.cubicTo((float)(((double)getWidth() * 0.33)), (float)(((double)getHeight() * (-0.05))), (float)(((double)getWidth() * 0.66)), (float)(((double)getHeight() * 0.2)), getWidth(), (float)(((double)getHeight() * 0.1)));
        // The stroke is drawn before the lineTo calls, so only the wave edge is outlined and not
        // the sides or bottom of the filled shape.
        canvas.drawPath(path, stroke_paint);
        path.lineTo(getWidth(), getHeight());
        path.lineTo(0, getHeight());
        path.close();
        canvas.drawPath(path, fill_paint);
    }
}
