/*
 * Builds the ripple once in init. It adds three invisible circle views centred under the children,
 * and one AnimatorSet that grows and fades each view in a staggered loop. startRippleAnimation
 * shows the views and starts the set. stopRippleAnimation ends the set and hides the views. The
 * animationRunning flag keeps both calls from acting twice.
 */
package fr.welmevio.connectedpool.custom_views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import fr.welmevio.connectedpool.R;

/**
 * Layout that shows circles growing and fading from its centre, behind its children, while the
 * ripple animation runs.
 */
public class CustomRipple extends RelativeLayout {

    /**
     * With these values the ripples start 3000 / 3 = 1000 ms apart, at 0, 1000 and 2000 ms. Each
     * one grows to six times its 64 dp diameter over 3 s.
     */
    private static final int RIPPLE_COUNT = 3;
    private static final int RIPPLE_DURATION = 3000;
    private static final float RIPPLE_SCALE = 6.0f;
    private static final float RIPPLE_RADIUS_DP = 32f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArrayList<RippleView> rippleViews = new ArrayList<>();
    private AnimatorSet animatorSet;
    private boolean animationRunning = false;

    public CustomRipple(Context context) {
        super(context);
        init(context);
    }

    public CustomRipple(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomRipple(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(context, R.color.primary));

        // Diameter in pixels: at density 2.0 this is (int)(2 * 32 * 2.0) = 128 px, and it grows to
        // 768 px at scale 6.
        int size = (int) (2 * RIPPLE_RADIUS_DP * getResources().getDisplayMetrics().density);
        ArrayList<Animator> animators = new ArrayList<>();
        int delay = RIPPLE_DURATION / RIPPLE_COUNT;
        for (int i = 0; i < RIPPLE_COUNT; i++) {
            RippleView rippleView = new RippleView(context);
            LayoutParams params = new LayoutParams(size, size);
            params.addRule(CENTER_IN_PARENT, TRUE);
            // Behind the layout's own children.
            addView(rippleView, 0, params);
            rippleViews.add(rippleView);
            // Scaling X and Y by the same amount keeps the circle round, while the alpha fades
            // from 1 to 0 as it grows.
            animators.add(repeating(ObjectAnimator.ofFloat(rippleView, "scaleX", 1.0f, RIPPLE_SCALE), i * delay));
            animators.add(repeating(ObjectAnimator.ofFloat(rippleView, "scaleY", 1.0f, RIPPLE_SCALE), i * delay));
            animators.add(repeating(ObjectAnimator.ofFloat(rippleView, "alpha", 1.0f, 0f), i * delay));
        }
        animatorSet = new AnimatorSet();
        // The set's interpolator is applied to every child animator, so each grow and fade eases
        // in and out.
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.playTogether(animators);
    }

    /**
     * The start delay only holds back the first run; the repeats restart at once, so the 1000 ms
     * stagger between circles persists.
     */
    private ObjectAnimator repeating(ObjectAnimator animator, long startDelay) {
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setStartDelay(startDelay);
        animator.setDuration(RIPPLE_DURATION);
        return animator;
    }

    public void startRippleAnimation() {
        // Starting again while running is a no-op, so the set is never restarted mid-loop.
        if (!isRippleAnimationRunning()) {
            for (RippleView rippleView : rippleViews) {
                rippleView.setVisibility(VISIBLE);
            }
            animatorSet.start();
            animationRunning = true;
        }
    }

    public void stopRippleAnimation() {
        if (isRippleAnimationRunning()) {
            animatorSet.end();
            animationRunning = false;
        }
        // The views are hidden even when nothing was running.
        for (RippleView rippleView : rippleViews) {
            rippleView.setVisibility(INVISIBLE);
        }
    }

    public boolean isRippleAnimationRunning() {
        return animationRunning;
    }

    private class RippleView extends View {

        RippleView(Context context) {
            super(context);
            // Invisible until startRippleAnimation, so no static circle shows before the
            // animation.
            setVisibility(INVISIBLE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The circle fills the square view: a 128 px view gets radius 64 centred at (64, 64).
            float radius = Math.min(getWidth(), getHeight()) / 2f;
            canvas.drawCircle(radius, radius, radius, paint);
        }
    }
}
