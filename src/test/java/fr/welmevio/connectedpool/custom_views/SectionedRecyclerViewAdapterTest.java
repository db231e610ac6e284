/*
 * Builds an adapter from small test sections and checks how a flat adapter position maps to its
 * section, its row kind (header, item, footer or wrapper) and its index inside the section.
 * ItemsSection supplies only an item count, an optional header and footer, and a view type that
 * alternates between even and odd items. Its holders are empty because only the position
 * arithmetic is checked.
 */
package fr.welmevio.connectedpool.custom_views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The sectioned adapter maps adapter positions to the right section, row kind and item. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SectionedRecyclerViewAdapterTest {

    /**
     * Test section whose rows carry no data, so binding does nothing.
     */
    private static class ItemsSection extends Section {
        private final int count;

        ItemsSection(int count, boolean header, boolean footer) {
            super(1);
            this.count = count;
            setHasHeader(header);
            setHasFooter(footer);
        }

        @Override
        public int getContentItemsTotal() {
            return count;
        }

        /**
         * position here is the index among the section's items, so items 0 and 1 get types 0 and
         * 1.
         */
        @Override
        public int getItemViewTypeForPosition(int position) {
            // Odd items use a second view type.
            return position % 2;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new SectionedRecyclerViewAdapter.EmptyViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        }
    }

    @Test
    public void positionsMapToSectionRowKindAndItem() {
        SectionedRecyclerViewAdapter adapter = new SectionedRecyclerViewAdapter();
        ItemsSection first = new ItemsSection(3, true, true);   // positions 0..4
        ItemsSection hidden = new ItemsSection(2, true, false);
        ItemsSection last = new ItemsSection(2, false, false);  // positions 5..6
        adapter.addSection("first", first);
        adapter.addSection("hidden", hidden);
        adapter.addSection("last", last);
        // Hiding the section after it was added removes its header and 2 items from the count: 5 +
        // 0 + 2 = 7.
        hidden.setVisible(false);

        assertEquals(7, adapter.getItemCount());
        assertSame(first, adapter.getSectionForPosition(0));
        assertSame(first, adapter.getSectionForPosition(4));
        assertSame(last, adapter.getSectionForPosition(5));

        assertEquals(SectionedRecyclerViewAdapter.VIEW_TYPE_HEADER, adapter.getSectionItemViewType(0));
        assertEquals(SectionedRecyclerViewAdapter.VIEW_TYPE_ITEM, adapter.getSectionItemViewType(1));
        // Position 2 is item 1 of the first section, an odd item, so its type is one above
        // VIEW_TYPE_ITEM; position 6 is item 1 of the last section, and gets the same type.
        assertEquals(SectionedRecyclerViewAdapter.VIEW_TYPE_ITEM + 1, adapter.getSectionItemViewType(2));
        assertEquals(SectionedRecyclerViewAdapter.VIEW_TYPE_FOOTER, adapter.getSectionItemViewType(4));
        assertEquals(SectionedRecyclerViewAdapter.VIEW_TYPE_ITEM + 1, adapter.getSectionItemViewType(6));

        // Position 3 follows the header at 0 and the items at 1 and 2, so it is item index 2.
        // Position 5 is the first row of the last section, which has no header, so it is index 0.
        assertEquals(2, adapter.getPositionInSection(3));
        assertEquals(0, adapter.getPositionInSection(5));
        // Each section has its own view types.
        assertEquals(adapter.getItemViewType(5) - adapter.getItemViewType(1),
                adapter.getItemViewType(6) - adapter.getItemViewType(2));
        assertEquals(false, adapter.getItemViewType(1) == adapter.getItemViewType(5));
    }

    @Test
    public void wrappedSectionCountsAsOneRow() {
        SectionedRecyclerViewAdapter adapter = new SectionedRecyclerViewAdapter();
        ItemsSection wrapped = new ItemsSection(5, true, false);
        // With a wrapper resource set, the 5 items collapse into a single wrapper row, so the
        // header plus the wrapper give 2 rows.
        wrapped.setItemWrapperResourceId(2);
        adapter.addSection("wrapped", wrapped);

        assertEquals(2, adapter.getItemCount());
        assertEquals(SectionedRecyclerViewAdapter.VIEW_TYPE_ITEM_WRAPPER, adapter.getSectionItemViewType(1));
    }
}
