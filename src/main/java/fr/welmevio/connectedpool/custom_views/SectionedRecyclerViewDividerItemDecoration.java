/*
 * Works out, for each visible child, whether a divider follows it. getItemOffsets reserves that
 * space and onDraw paints the theme's divider into it, and both go through drawDividerFor so the
 * reserved space and the drawing match. The orientation is fixed at construction: a vertical list
 * gets a bottom strip as tall as the divider's intrinsic height, any other orientation gets a
 * right strip as wide as its intrinsic width. When the theme gives no divider, nothing is reserved
 * or drawn.
 */
package fr.welmevio.connectedpool.custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the theme's list divider between the content items of a {@link SectionedRecyclerViewAdapter}.
 * Headers, footers and the last item of each section get no divider, unless drawDividerFor is
 * overridden.
 */
public class SectionedRecyclerViewDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * The one theme attribute read by the constructor, so index 0 of the TypedArray is the
     * divider.
     */
    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    private final Drawable divider;
    private final int orientation;
    /**
     * One rectangle reused for every child in onDraw, so drawing allocates nothing per frame.
     */
    private final Rect bounds = new Rect();

    public SectionedRecyclerViewDividerItemDecoration(Context context, int orientation) {
        final TypedArray a = context.obtainStyledAttributes(ATTRS);
        divider = a.getDrawable(0);
        // The drawable has already been taken, so the TypedArray can be handed back at once, as
        // the API requires.
        a.recycle();
        this.orientation = orientation;
    }

    /**
     * Whether a divider is drawn after this view: only between two content items of the same
     * section.
     *
     * @param view the item view
     * @param rv   the recycler view
     * @return true to draw a divider after the view
     */
    public boolean drawDividerFor(View view, RecyclerView rv) {
        // With any other adapter there are no sections, so every child gets a divider after it.
        if (!(rv.getAdapter() instanceof SectionedRecyclerViewAdapter)) return true;
        SectionedRecyclerViewAdapter adapter = (SectionedRecyclerViewAdapter) rv.getAdapter();
        int position = rv.getChildAdapterPosition(view);
        // NO_POSITION covers a child that is being removed or is not yet bound; the last adapter
        // position has nothing after it to separate from.
        if (position == RecyclerView.NO_POSITION || position + 1 >= adapter.getItemCount()) return false;
        // This position and the next must both have a view type at or above VIEW_TYPE_ITEM and
        // belong to the same section, so an item followed by the next section's header gets no
        // divider.
        return adapter.getSectionItemViewType(position) >= SectionedRecyclerViewAdapter.VIEW_TYPE_ITEM
                && adapter.getSectionItemViewType(position + 1) >= SectionedRecyclerViewAdapter.VIEW_TYPE_ITEM
                && adapter.getSectionForPosition(position) == adapter.getSectionForPosition(position + 1);
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (divider == null) return;
        c.save();
        for (int i = 0; i < parent.getChildCount(); i++) {
            final View child = parent.getChildAt(i);
            if (!drawDividerFor(child, parent)) continue;
            // The bounds include the decoration offsets, so their bottom (or right) edge is the
            // far edge of the strip reserved in getItemOffsets.
            parent.getDecoratedBoundsWithMargins(child, bounds);
            if (orientation == LinearLayoutManager.VERTICAL) {
                // Adding the translation keeps the divider attached to its item while the item
                // animates.
                final int bottom = bounds.bottom + Math.round(child.getTranslationY());
                divider.setBounds(parent.getPaddingLeft(), bottom - divider.getIntrinsicHeight(),
                        parent.getWidth() - parent.getPaddingRight(), bottom);
            } else {
                final int right = bounds.right + Math.round(child.getTranslationX());
                divider.setBounds(right - divider.getIntrinsicWidth(), parent.getPaddingTop(),
                        right, parent.getHeight() - parent.getPaddingBottom());
            }
            divider.draw(c);
        }
        c.restore();
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Uses the same test as onDraw, so space is reserved exactly where a divider is painted
        // and nowhere else.
        if (divider == null || !drawDividerFor(view, parent)) {
            outRect.set(0, 0, 0, 0);
        } else if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }
}
