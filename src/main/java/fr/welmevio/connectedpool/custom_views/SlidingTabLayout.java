/*
 * setViewPager inflates one tab view per adapter page into the inner SlidingTabStrip and registers
 * a listener on the pager. The listener passes the pager's scroll progress to the strip, which
 * redraws its indicator part way between the current tab and the next, and it scrolls this view to
 * keep the current tab visible. A click on a tab goes back to the pager through setCurrentItem.
 * The tab layout and even distribution are read only while tabs are being populated, so they must
 * be set before setViewPager. The colorizer can change at any time, but without one no indicator
 * is drawn.
 */
package fr.welmevio.connectedpool.custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import fr.welmevio.connectedpool.R;

/**
 * A row of tabs, one per page of a ViewPager, with an indicator under the selected tab that
 * follows the pager while it scrolls. The tab row is the first child of this view.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Gives the indicator colour of each tab.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    /**
     * Margin left of the current tab when scrolling, so part of the previous tab stays visible; at
     * density 2 the constructor turns it into 48 px.
     */
    private static final int TITLE_OFFSET_DIPS = 24;

    private final int titleOffset;
    private int tabViewLayoutId;
    private boolean distributeEvenly;
    private ViewPager viewPager;
    private final InternalViewPagerListener pageChangeListener = new InternalViewPagerListener();
    private final SlidingTabStrip tabStrip;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to this view's width when the tabs are narrower, which the equal
        // weights of setDistributeEvenly depend on.
        setFillViewport(true);
        titleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);
        tabStrip = new SlidingTabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        // The strip reads the colorizer on every draw, so invalidating it applies the new colours
        // at once.
        tabStrip.tabColorizer = tabColorizer;
        tabStrip.invalidate();
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /**
     * Sets the layout of the tab views; its title goes into the view with id tabTextView.
     *
     * @param layoutResId layout of one tab
     */
    public void setCustomTabView(int layoutResId) {
        tabViewLayoutId = layoutResId;
    }

    public void setViewPager(ViewPager viewPager) {
        // Clears the old tabs and detaches from the previous pager, so a second call neither
        // duplicates tabs nor leaves a listener on the old pager.
        tabStrip.removeAllViews();
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(pageChangeListener);
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        // The pager must already have its adapter here, since the tab count comes from it.
        final PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Needs the layout from setCustomTabView. Passing the strip as parent gives
            // LinearLayout params without attaching the view; it is added below.
            View tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
            TextView tabTitleView = tabView.findViewById(R.id.tabTextView);
            // A width of zero with weight 1 gives every tab an equal share of the strip's width.
            if (distributeEvenly) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                lp.width = 0;
                lp.weight = 1;
            }
            // A tab layout without a tabTextView view gives a tab with no title.
            if (tabTitleView != null) {
                tabTitleView.setText(adapter.getPageTitle(i));
            }
            final int position = i;
            tabView.setOnClickListener(v -> viewPager.setCurrentItem(position));
            tabStrip.addView(tabView);
            // Only the tab of the current page starts selected; later changes go through
            // onPageSelected.
            if (i == viewPager.getCurrentItem()) {
                tabView.setSelected(true);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (viewPager != null) {
            // Brings the current page's tab into view when this view is shown again.
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = tabStrip.getChildCount();
        // Guards against a pager page that has no matching tab.
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }
        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            // For example, a tab at left 300 px with offset 0 and a 48 px margin scrolls to 252.
            int targetScrollX = selectedChild.getLeft() + positionOffset;
            // Only the first tab at rest skips the margin, so the row can return fully to its
            // start.
            if (tabIndex > 0 || positionOffset > 0) {
                targetScrollX -= titleOffset;
            }
            scrollTo(targetScrollX, 0);
        }
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        /**
         * The latest state passed to onPageScrollStateChanged, read by onPageSelected.
         */
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = tabStrip.getChildCount();
            if (tabStripChildCount == 0 || position < 0 || position >= tabStripChildCount) {
                return;
            }
            // position is the left page of the pair being shown, and positionOffset is how far the
            // view has moved toward the next page, from 0 to 1.
            tabStrip.onViewPagerPageChanged(position, positionOffset);
            View selectedTitle = tabStrip.getChildAt(position);
            // For example, a 200 px tab halfway through (0.5) scrolls 100 px past its left edge.
            int extraOffset = (selectedTitle != null) ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
            scrollToTab(position, extraOffset);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
        }

        @Override
        public void onPageSelected(int position) {
            // While the pager is dragging or settling, onPageScrolled already moves the indicator
            // and the scroll. They are set directly only when the pager is idle.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            // Marks every tab, so exactly the tab of the selected page is selected.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setSelected(position == i);
            }
        }
    }

    /**
     * The row of tab views; draws the indicator under the selected tab.
     */
    private static class SlidingTabStrip extends LinearLayout {
        private static final int SELECTED_INDICATOR_THICKNESS_DIPS = 3;

        private final int selectedIndicatorThickness;
        private final Paint selectedIndicatorPaint = new Paint();
        /**
         * Page and fraction toward the next page, set by onViewPagerPageChanged and read when
         * drawing.
         */
        private int selectedPosition;
        private float selectionOffset;
        private TabColorizer tabColorizer;

        SlidingTabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; this turns it on so the indicator is painted.
            setWillNotDraw(false);
            selectedIndicatorThickness = (int) (SELECTED_INDICATOR_THICKNESS_DIPS * getResources().getDisplayMetrics().density);
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            selectedPosition = position;
            selectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            final int childCount = getChildCount();
            if (childCount == 0 || tabColorizer == null) {
                return;
            }
            // The callers check the position against the child count before storing it.
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);
            // The indicator slides toward the next tab only while there is a next tab.
            if (selectionOffset > 0f && selectedPosition < childCount - 1) {
                View nextTitle = getChildAt(selectedPosition + 1);
                // Linear blend of the two tabs' edges: with offset 0.25, a current left of 0 and a
                // next left of 200, the indicator's left is 50.
                left = (int) (selectionOffset * nextTitle.getLeft() + (1.0f - selectionOffset) * left);
                right = (int) (selectionOffset * nextTitle.getRight() + (1.0f - selectionOffset) * right);
            }
            selectedIndicatorPaint.setColor(color);
            final int height = getHeight();
            // A bar of the indicator thickness along the strip's bottom edge.
            canvas.drawRect(left, height - selectedIndicatorThickness, right, height, selectedIndicatorPaint);
        }
    }
}
