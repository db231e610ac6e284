package fr.welmevio.connectedpool.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Visibility is decided again on every measure pass from the height available per child.
 */
public class IndexerLayout extends LinearLayout {
    /**
     * Wrapper layout for the indexer views, hidden and not clickable while smaller than its children need
     */
    public IndexerLayout(Context context) {
        super(context);
    }

    public IndexerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndexerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * On Measuring the view is forced to not be clickable while too small
     * @param widthMeasureSpec width measure spec from the parent
     * @param heightMeasureSpec height measure spec from the parent
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //When too small for all its children, the indexer is hidden and not clickable
        float mindimension = spToPx(getContext(),13) + 2; //13sp font size plus 2 pixels
        if(getMeasuredHeight() < mindimension * getChildCount()){
            // INVISIBLE rather than GONE: most parents skip measuring GONE children, so this check
            // would never run again to show it.
            setVisibility(INVISIBLE);
            setClickable(false);
        }
        else{
            setVisibility(VISIBLE);
            setClickable(true);
        }
    }

    /**
     * Converts sp to px for a given context
     * @param context context giving the display metrics
     * @param sp size in sp
     * @return size in px
     */
    public static float spToPx(Context context, float sp) {
        // scaledDensity includes the user's font size setting, so the threshold grows with larger
        // system fonts.
        return sp * context.getResources().getDisplayMetrics().scaledDensity;
    }
}
