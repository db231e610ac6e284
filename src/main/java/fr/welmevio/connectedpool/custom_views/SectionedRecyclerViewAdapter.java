package fr.welmevio.connectedpool.custom_views;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.color.MaterialColors;

import java.util.LinkedHashMap;
import java.util.Map;

import fr.welmevio.connectedpool.R;

/**
 * A RecyclerView adapter made of {@link Section}s. Each visible section shows its header, its
 * content items (or one item wrapper holding them all) and its footer, in the order the sections
 * were added.
 * Every section owns a block of view types: header, footer, item wrapper, then one per content
 * view type of the section.
 */
public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * How the content items are drawn: as plain rows, or grouped on one rounded card per section.
     */
    public enum RecyclerViewSectionMode {
        none,
        cardview
    }

    public final static int VIEW_TYPE_HEADER = 0;
    public final static int VIEW_TYPE_FOOTER = 1;
    public final static int VIEW_TYPE_ITEM_WRAPPER = 2;
    public final static int VIEW_TYPE_ITEM = 3;

    private static final float CARD_CORNER_RADIUS_DP = 10f;

    private final LinkedHashMap<String, Section> sections = new LinkedHashMap<>();
    private final LinkedHashMap<String, Integer> sectionViewTypeNumbers = new LinkedHashMap<>();
    private int viewTypeCount = 0;
    private RecyclerViewSectionMode recyclerViewSectionMode = RecyclerViewSectionMode.none;

    /**
     * Adds a section to this adapter, after the sections already added.
     *
     * @param tag     unique tag of the section
     * @param section the section to add
     */
    public void addSection(String tag, Section section) {
        // A tag added twice keeps its place and its view types, with the new section in it.
        sections.put(tag, section);
        if (!sectionViewTypeNumbers.containsKey(tag)) {
            sectionViewTypeNumbers.put(tag, viewTypeCount);
            viewTypeCount += VIEW_TYPE_ITEM + section.getViewTypeCount();
        }
    }

    /**
     * Returns the section with the given tag.
     *
     * @param tag the tag given in addSection
     * @return the section, or null if no section has this tag
     */
    public Section getSection(String tag) {
        return sections.get(tag);
    }

    /**
     * Returns the sections by tag, in the order they were added.
     */
    public LinkedHashMap<String, Section> getSectionsMap() {
        return sections;
    }

    /**
     * Removes every section. The view types given so far stay with their tags, so the view holders
     * the RecyclerView keeps are never bound to another section's layout.
     */
    public void removeAllSections() {
        sections.clear();
    }

    public void setRecyclerViewSectionMode(RecyclerViewSectionMode recyclerViewSectionMode) {
        this.recyclerViewSectionMode = recyclerViewSectionMode;
    }

    public RecyclerViewSectionMode getRecyclerViewSectionMode() {
        return recyclerViewSectionMode;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Section section : sections.values()) {
            if (section.isVisible()) {
                count += section.getSectionItemsTotal();
            }
        }
        return count;
    }

    /**
     * Returns the section holding the item at the given adapter position.
     *
     * @param position adapter position
     * @return the section of that position
     */
    public Section getSectionForPosition(int position) {
        return sections.get(getTagForPosition(position));
    }

    /**
     * Returns the view type of the item at the given adapter position, relative to its section:
     * 0 header, 1 footer, 2 item wrapper, 3 and more content items (3 + the section's own view
     * type).
     *
     * @param position adapter position
     * @return the view type inside the section
     */
    public int getSectionItemViewType(int position) {
        int viewType = getItemViewType(position);
        return viewType - sectionViewTypeNumbers.get(getTagForPosition(position));
    }

    /**
     * Returns the position of a content item inside its section, the header excluded.
     *
     * @param position adapter position
     * @return the position in the section's content
     */
    public int getPositionInSection(int position) {
        int currentPos = 0;
        for (Section section : sections.values()) {
            if (!section.isVisible()) continue;
            int sectionTotal = section.getSectionItemsTotal();
            if (position < currentPos + sectionTotal) {
                return position - currentPos - (section.hasHeader() ? 1 : 0);
            }
            currentPos += sectionTotal;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    private String getTagForPosition(int position) {
        int currentPos = 0;
        for (Map.Entry<String, Section> entry : sections.entrySet()) {
            Section section = entry.getValue();
            if (!section.isVisible()) continue;
            int sectionTotal = section.getSectionItemsTotal();
            if (position >= currentPos && position < currentPos + sectionTotal) {
                return entry.getKey();
            }
            currentPos += sectionTotal;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    @Override
    public int getItemViewType(int position) {
        int currentPos = 0;
        for (Map.Entry<String, Section> entry : sections.entrySet()) {
            Section section = entry.getValue();
            if (!section.isVisible()) continue;
            int sectionTotal = section.getSectionItemsTotal();
            if (position >= currentPos && position < currentPos + sectionTotal) {
                int viewType = sectionViewTypeNumbers.get(entry.getKey());
                if (section.hasHeader() && position == currentPos) {
                    return viewType + VIEW_TYPE_HEADER;
                }
                if (section.hasFooter() && position == currentPos + sectionTotal - 1) {
                    return viewType + VIEW_TYPE_FOOTER;
                }
                if (section.hasItemWrapper()) {
                    return viewType + VIEW_TYPE_ITEM_WRAPPER;
                }
                int positionInSection = position - currentPos - (section.hasHeader() ? 1 : 0);
                return viewType + VIEW_TYPE_ITEM + section.getItemViewTypeForPosition(positionInSection);
            }
            currentPos += sectionTotal;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        for (Map.Entry<String, Section> entry : sections.entrySet()) {
            Section section = entry.getValue();
            int sectionViewType = sectionViewTypeNumbers.get(entry.getKey());
            if (viewType < sectionViewType || viewType >= sectionViewType + VIEW_TYPE_ITEM + section.getViewTypeCount()) {
                continue;
            }
            int type = viewType - sectionViewType;
            switch (type) {
                case VIEW_TYPE_HEADER:
                    return section.getHeaderViewHolder(inflate(section.getHeaderResourceId(), parent));
                case VIEW_TYPE_FOOTER:
                    return section.getFooterViewHolder(inflate(section.getFooterResourceId(), parent));
                case VIEW_TYPE_ITEM_WRAPPER:
                    return section.getItemWrapperViewHolder(inflate(section.getItemWrapperResourceId(), parent));
                default:
                    // The sections give their item layout from the item view type.
                    int itemViewType = type - VIEW_TYPE_ITEM;
                    return section.getItemViewHolder(inflate(section.getItemResourceId(itemViewType), parent), itemViewType);
            }
        }
        throw new IllegalArgumentException("Invalid view type " + viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int currentPos = 0;
        for (Section section : sections.values()) {
            if (!section.isVisible()) continue;
            int sectionTotal = section.getSectionItemsTotal();
            if (position >= currentPos && position < currentPos + sectionTotal) {
                if (section.hasHeader() && position == currentPos) {
                    section.onBindHeaderViewHolder(holder);
                } else if (section.hasFooter() && position == currentPos + sectionTotal - 1) {
                    section.onBindFooterViewHolder(holder);
                } else if (section.hasItemWrapper()) {
                    bindItemWrapper(section, holder);
                } else {
                    int positionInSection = position - currentPos - (section.hasHeader() ? 1 : 0);
                    section.onBindContentViewHolder(holder, positionInSection);
                    if (recyclerViewSectionMode == RecyclerViewSectionMode.cardview) {
                        setCardBackground(holder.itemView, positionInSection == 0,
                                positionInSection == section.getContentItemsTotal() - 1);
                    }
                }
                return;
            }
            currentPos += sectionTotal;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    /**
     * Fills the wrapper's container with all the content items of the section.
     */
    private void bindItemWrapper(Section section, RecyclerView.ViewHolder holder) {
        ViewGroup container = holder.itemView.findViewById(R.id.container);
        if (container == null) return;
        container.removeAllViews();
        for (int i = 0; i < section.getContentItemsTotal(); i++) {
            int itemViewType = section.getItemViewTypeForPosition(i);
            View view = inflate(section.getItemResourceId(itemViewType), container);
            section.onBindContentViewHolder(section.getItemViewHolder(view, itemViewType), i);
            container.addView(view);
        }
        if (recyclerViewSectionMode == RecyclerViewSectionMode.cardview) {
            setCardBackground(holder.itemView, true, true);
        }
    }

    /**
     * The content items of a section form one card: the first item rounds the top corners, the
     * last one the bottom corners.
     */
    private void setCardBackground(View view, boolean first, boolean last) {
        float radius = CARD_CORNER_RADIUS_DP * view.getResources().getDisplayMetrics().density;
        float top = first ? radius : 0;
        float bottom = last ? radius : 0;
        GradientDrawable background = new GradientDrawable();
        background.setColor(MaterialColors.getColor(view.getContext(), com.google.android.material.R.attr.colorSurface, Color.WHITE));
        background.setCornerRadii(new float[]{top, top, top, top, bottom, bottom, bottom, bottom});
        view.setBackground(background);
        view.setClipToOutline(true);
    }

    private View inflate(Integer layoutResourceId, ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(layoutResourceId, parent, false);
    }

    /**
     * A view holder that binds nothing, for headers and footers without content.
     */
    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }
}
