package fr.welmevio.connectedpool.custom_views;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;

/**
 * A section descriptor used to organize elements in a {@link SectionedRecyclerViewAdapter}
 */
public abstract class Section {
    int itemResourceId;
    Integer headerResourceId;
    Integer footerResourceId;
    Integer itemWrapperResourceId;
    boolean visible = true;
    /**
     * Header and footer start disabled; their resource ids and the wrapper id stay null until set.
     */
    boolean hasHeader = false;
    boolean hasFooter = false;

    /**
     * Space reservation for empty constructor in derived classes
     */
    Section(){

    }

    /**
     * Constructs a {@link #Section} with no headers and no footer with given item resource id
     * @param itemResourceId item's resource id
     */
    public Section(int itemResourceId) {
        this.itemResourceId = itemResourceId;
    }

    /**
     * Constructs a {@link #Section} with a header resource id and item resource id
     * @param headerResourceId header's resource id
     * @param itemResourceId item's resource id
     */
    public Section(int headerResourceId, int itemResourceId) {
        // Sets the item id first, then enables the header.
        this(itemResourceId);
        this.headerResourceId = headerResourceId;
        this.hasHeader = true;
    }

    /**
     * Constructs a {@link #Section} with a header resource id, footer resource id and item resource id
     * @param headerResourceId header's resource id
     * @param footerResourceId footer's resource id
     * @param itemResourceId item's resource id
     */
    public Section(int headerResourceId, int footerResourceId, int itemResourceId) {
        // Chains through the header constructor, so all three ids are set and both flags are true.
        this(headerResourceId, itemResourceId);
        this.footerResourceId = footerResourceId;
        this.hasFooter = true;
    }

    /**
     * Sets an item container wrapper for the section's content items if any, this <b>will
     * disable</b> the view type feature!
     * @param itemWrapperResourceId item layout resource id
     */
    public final void setItemWrapperResourceId(Integer itemWrapperResourceId) {
        // Passing null removes the wrapper, and content items are counted individually again.
        this.itemWrapperResourceId = itemWrapperResourceId;
    }

    /**
     * Returns the visibilty of this section in the adapter, default value to visible.
     * @return whether the section is visible or not in the adapter
     */
    public final boolean isVisible() {
        return visible;
    }

    /**
     * Changes the section's visibility in the adapter.
     *
     * @param visible whether the section should be visible in the adapter or not
     */
    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Checks whether the section has an header.
     *
     * @return {@code true} if a header has been set
     */
    public final boolean hasHeader() {
        return hasHeader;
    }

    /**
     * Adds a header to the current section. By default, no header has been added.
     *
     * @param hasHeader {@code true} if a header should be added
     */
    public final void setHasHeader(boolean hasHeader) {
        // Setting true on a section built without a header id leaves getHeaderResourceId returning
        // null.
        this.hasHeader = hasHeader;
    }

    /**
     * Checks whether the section has a footer.
     *
     * @return {@code true} if a footer has been set
     */
    public final boolean hasFooter() {
        return hasFooter;
    }

    /**
     * Adds a footer to the current section. By default, no footer has been added.
     *
     * @param hasFooter {@code true} if a footer should be added
     */
    public final void setHasFooter(boolean hasFooter) {
        // Setting true without a footer id leaves getFooterResourceId returning null.
        this.hasFooter = hasFooter;
    }

    /**
     * Checks whether section content items have wrapper view.
     *
     * @return {@code true} if content item wrapper exists
     */
    public final boolean hasItemWrapper() {
        // The wrapper exists exactly when its id is non-null.
        return itemWrapperResourceId != null;
    }

    /**
     * Gets the number of content items to be displayed, should be named
     * {@code this::getContentItemsCount} instead.
     *
     * @return the number of content items to be displayed
     */
    public abstract int getContentItemsTotal();

    /**
     * Returns the header layout resource id.
     *
     * @return the header layout resource id
     */
    public final Integer getHeaderResourceId() {
        return headerResourceId;
    }

    /**
     * Returns the footer layout resource id.
     *
     * @return the footer layout resource id
     */
    public final Integer getFooterResourceId() {
        return footerResourceId;
    }

    /**
     * Returns the item wrapper layout resource id or null.
     *
     * @return item wrapper resource id
     */
    public final Integer getItemWrapperResourceId() {
        return itemWrapperResourceId;
    }

    /**
     * Returns the view type count, this is also the maximum number of different view types. Default:
     * 100, this means that your section can hold content items with one of all 100 possible ints
     * that you can get from polymorphic invocation of {@link #getItemViewTypeForPosition}
     *
     * @return the number of different view types
     */
    public int getViewTypeCount() {
        // Default upper bound on the distinct values getItemViewTypeForPosition may return.
        return 100;
    }

    /**
     * Returns the view type of the content item at the specified position.
     *
     * @param position the specified position, which is left relative
     * @return the view type of the item
     */
    public abstract int getItemViewTypeForPosition(int position);

    /**
     * Returns a new instance of the view holder for the specified view and viewType.
     *
     * @param view     the content item view
     * @param viewType the view type
     * @return the view holder of the content item
     */
    public abstract RecyclerView.ViewHolder getItemViewHolder(View view, int viewType);

    /**
     * Binds your already cached content item view holder the position specified, you can ignore
     * this this time.
     *
     * @param holder the content item cached view holder
     * @param position the position specified, which is left relative
     */
    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    /**
     * The position is ignored here, so every item uses the same layout. Subclasses can override
     * this for per-position layouts.
     */
    public int getItemResourceId(int position) {
        return itemResourceId;
    }

    /**
     * Returns a new instance of the view holder for the specified view.
     *
     * @param view the header view
     * @return the view holder of the header
     */
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        // The default holder binds nothing, which pairs with the empty onBindHeaderViewHolder.
        return new SectionedRecyclerViewAdapter.EmptyViewHolder(view);
    }

    /**
     * Binds your already cached content header view holder, you can ignore this this time.
     *
     * @param holder the header cached view holder
     */
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
    }

    /**
     * Returns a new instance of the view holder for the specified view.
     *
     * @param view the footer view
     * @return the view holder of the footer
     */
    public RecyclerView.ViewHolder getFooterViewHolder(View view) {
        return new SectionedRecyclerViewAdapter.EmptyViewHolder(view);
    }

    /**
     * Binds your already cached content footer view holder, you can ignore this this time.
     *
     * @param holder the footer cached view holder
     */
    public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
    }

    public RecyclerView.ViewHolder getItemWrapperViewHolder(View view) {
        // Wraps the whole content block when an item wrapper is set.
        return new ContainerViewHolder(view);
    }

    public final void onBindContentViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Final, so every content bind goes through onBindItemViewHolder.
        onBindItemViewHolder(holder, position);
    }

    /**
     * Returns the number of items in this section.
     *
     * @return the sum of header, footer and content items total count
     */
    public final int getSectionItemsTotal() {
        // With a wrapper, all content counts as one row. For example, header + 5 items + footer
        // gives 7 rows, but only 3 with a wrapper. With a wrapper this stays 1 even when there are
        // 0 content items.
        int contentItemsTotal = hasItemWrapper() ? 1 : getContentItemsTotal();
        return contentItemsTotal + (hasHeader ? 1 : 0) + (hasFooter ? 1 : 0);
    }

    /**
     * View holder for the item wrapper layout.
     */
    class ContainerViewHolder extends RecyclerView.ViewHolder {

        private final ViewGroup container;

        public ContainerViewHolder(View view) {
            super(view);
            // If the wrapper layout has no view with id container, this is null. A view that is
            // not a ViewGroup throws ClassCastException.
            container = (ViewGroup) view.findViewById(R.id.container);
        }
    }
}
