/*
 * Lists electrolyzer alarms as plain text rows, one per entry of a JSON array received as the
 * "alarms" intent extra. The array is parsed in onCreate and kept in the alarms field. It is
 * written back as text in onSaveInstanceState and reparsed from saved state after recreation,
 * which takes precedence over the intent. A single AlarmsSection reads that field directly for its
 * row count and titles, and updateUI redraws the list on every resume.
 */
package fr.welmevio.connectedpool.activities;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Electrolyzer Alarm Activity
 */

public class ElectrolyzerAlarmsActivity extends WFBLActivity {
    private RecyclerView recyclerView;
    private CurvesView curvesView;
    /**
     * This parsed alarm list is shared with AlarmsSection, which reads its length and entries on
     * each bind.
     */
    private JSONArray alarms;
    private AlarmsRecyclerViewAdapter recyclerViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.electrolyzer_alarms_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        curvesView = findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue);

        // Saved state takes precedence over the intent, so a recreated activity keeps the list it
        // saved. A string that fails to parse is ignored here.
        if (savedInstanceState != null) {
            try {
                alarms = new JSONArray(savedInstanceState.getString("alarms"));
            } catch (JSONException e) {
            }
        } else if (getIntent() != null) {
            try {
                alarms = new JSONArray(getIntent().getStringExtra("alarms"));
            } catch (JSONException e) {
            }
        }

        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.alarms));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ElectrolyzerAlarmsActivity.this.onBackPressed();
            }
        });

        // init recycler view
        recyclerView = findViewById(R.id.recyclerView);

        // set up the RecyclerView
        recyclerViewAdapter = new AlarmsRecyclerViewAdapter((ElectrolyzerAlarmsActivity) mThisActivity);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The list is stored as the array's JSON text, the same form onCreate parses back.
        outState.putString("alarms", alarms.toString());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the list on each resume so it reflects the current alarms field.
        updateUI();
    }

    @Override
    protected void updateUI() {
        super.updateUI();

        if(recyclerViewAdapter != null) {
            recyclerViewAdapter.update();
        }
    }

    /**
     * Static section that reads the alarms through the activity it is given. Its header uses
     * custom_header and its rows use custom_half_listitem.
     */
    static class AlarmsSection extends Section {
        ElectrolyzerAlarmsActivity activity;
        String title;
        int index;

        /**
         * Create a Section object as needed by the adapter
         *
         * @param title Title of the section header
         */
        public AlarmsSection(ElectrolyzerAlarmsActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_half_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // There is one row per array entry, so an empty array gives an empty section.
            return activity.alarms.length();
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new AlarmsSection.HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            ElectrolyzerAlarmsActivity.AlarmsSection.HeaderViewHolder headerViewHolder = (ElectrolyzerAlarmsActivity.AlarmsSection.HeaderViewHolder) holder;
            // set-up header's view
            headerViewHolder.tvTitle.setText(title);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new ElectrolyzerAlarmsActivity.AlarmsSection.AlarmsViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            ElectrolyzerAlarmsActivity.AlarmsSection.AlarmsViewHolder itemHolder = (ElectrolyzerAlarmsActivity.AlarmsSection.AlarmsViewHolder) holder;

            try {
                // The row title is the entry at the same position. If that read throws a
                // JSONException, the title keeps whatever text it already had.
                String name = activity.alarms.getString(position);
                itemHolder.tvTitle.setText(name);
            } catch (JSONException e) {
            }

            itemHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // do nothing
                }
            });
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            // by default, all sections have the same item layouts
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);
            }
        }

        /**
         * This is an inner, non-static holder, so activity refers to the enclosing section's
         * field.
         */
        class AlarmsViewHolder extends RecyclerView.ViewHolder {

            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final LinearLayout container;

            public AlarmsViewHolder(View itemView) {
                super(itemView);
                ivProduct = itemView.findViewById(R.id.productImageView);
                ivAlert = itemView.findViewById(R.id.alertImageView);
                tvTitle = itemView.findViewById(R.id.titleTextView);
                tvStatus = itemView.findViewById(R.id.infoTextView);
                container = itemView.findViewById(R.id.container);

                // mutate() gives this row its own drawable state, so the tint does not change the
                // shared checkmark drawable used elsewhere.
                Drawable icon = ContextCompat.getDrawable(activity, R.drawable.checkmark);
                icon.mutate();
                icon.setColorFilter(ContextCompat.getColor(activity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(icon);

                // The product image, status text and alert icon are all hidden, leaving only the
                // title visible.
                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                ivAlert.setVisibility(View.GONE);
            }
        }
    }

    private class AlarmsRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
        public AlarmsRecyclerViewAdapter(ElectrolyzerAlarmsActivity activity) {
            // Holds a single section with an empty title at index 0.
            addSection(String.valueOf(0), new ElectrolyzerAlarmsActivity.AlarmsSection(activity, "", 0));
        }

        /**
         * Refreshes through the activity's field, which refers to this adapter once onCreate has
         * assigned it.
         */
        public void update() {
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }
}
