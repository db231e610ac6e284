/*
 * Shows the pump modes available for one pool program and lets the user pick one. The program
 * index comes from saved state or from the "programIndex" extra, and it is saved again whenever
 * the activity state is saved. A single-section RecyclerView adapter builds one row per mode and
 * puts a checkmark on the rule currently stored in the device cache. Choosing a different mode
 * writes it directly into the cached program, recomputes the micro-filtering values and closes the
 * screen. Both resuming and device updates redraw the list.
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
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.products.Product;

public class PumpModeActivity extends WFBLActivity {

    /**
     * Index into the cached poolProgramming programs; it stays 0 when neither saved state nor the
     * intent provides one.
     */
    private int programIndex;
    private RecyclerView recyclerView;
    private AdaptModeRecyclerViewAdapter recyclerViewAdapter;
    private CurvesView curvesView;
    /**
     * Pool controller read from connectedPool; every section row reads the cache through it.
     */
    private Product device;

    private int[] availableModes = new int[] { 0, 1, 2 };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pump_mode_activity);

        // custom view ActionBar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // blue curves
        curvesView = (CurvesView) findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue);

        // recuperation de l'index du programme passé via l'instance précédente ou via l'intent
        if (savedInstanceState != null) {
            programIndex = savedInstanceState.getInt("programIndex", 0);
        } else if (getIntent() != null) {
            programIndex = getIntent().getIntExtra("programIndex", 0);
        }

        // recuperation de la connectedpool selectionnee
        device = connectedPool.getPoolController();
        // Without a controller there is no cache to read, so the screen closes before any views
        // are bound.
        if (device == null) {
            // not found ==> error
            finish();
            return;
        }

        // entete
        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.selectMode));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // init du RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // mThisActivity is cast to this class, which the sections need in order to reach device
        // and programIndex.
        recyclerViewAdapter = new AdaptModeRecyclerViewAdapter(((PumpModeActivity) mThisActivity));
        recyclerView.setAdapter(recyclerViewAdapter);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mThisActivity);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onCreate when the activity is recreated.
        outState.putInt("programIndex", programIndex);
    }

    protected void onResume() {
        super.onResume();

        // The list is redrawn each time the screen becomes visible, so a rule changed elsewhere
        // appears with its checkmark.
        updateUI();
    }

    protected void updateUI() {
        super.updateUI();

        // update
        if (recyclerViewAdapter != null) recyclerViewAdapter.update();
    }

    /**
     * Ignores updates while paused or updates that concern another product. Otherwise it shows the
     * module update popup when the cached configuration or programming differs from the product,
     * hides the popup when neither differs, and then refreshes the list.
     */
    protected void handleDeviceUpdate(Product mac) {
        if (!isResumed) return;
        if ((device == null) || (!device.equals(mac))) return;

        // popup "mise à jour du module" selon l'état du cache
        if (DataManager.getInstance().getDeviceCache(mac).isConfigurationDifferent(mac)
                || DataManager.getInstance().getDeviceCache(mac).isProgrammingDifferent(mac)) {
            App.getInstance().showModuleUpdatePopup(mThisActivity);
        } else {
            App.getInstance().hideModuleUpdatePopup();
        }

        // mise à jour
        updateUI();
    }

    @Override
    public void onClickTransmit(View v) {
        // intentionally empty
    }

    // classe sectionnée
    static class AdaptModeSection extends Section {

        /**
         * Gives the section and its view holders access to the controller, the program index and
         * the activity context.
         */
        PumpModeActivity activity;
        String title;
        int index;

        public AdaptModeSection(PumpModeActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_half_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        /**
         * For the three listed manufacturer types every rule value gets a row. For all other types
         * there is one row fewer, so the highest position is never bound: with N rules, positions
         * 0 to N-2 are shown.
         */
        @Override
        public int getContentItemsTotal() {
            if (activity.device.manufacturerData.getType() == CtesWFBL.MTYPE_LRPC_VS_EU
                    || activity.device.manufacturerData.getType() == CtesWFBL.MTYPE_LRPB_VS_EU
                    || activity.device.manufacturerData.getType() == CtesWFBL.MTYPE_LRPC_VS2_EU) {
                return PoolProgramming.PoolProgram.PoolProgramRule.values().length;
            } else {
                return PoolProgramming.PoolProgram.PoolProgramRule.values().length -1;
            }
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder header = (HeaderViewHolder) holder;
            header.tvTitle.setText(title);
            header.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int itemViewType) {
            return new PumpModeViewHolder(view);
        }

        /**
         * Maps the row position to a rule through fromIntValue, shows its name and makes the
         * checkmark visible only for the rule the program already holds.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int relativePosition) {
            PumpModeViewHolder custom = (PumpModeViewHolder) holder;

            // init
            final PoolProgramming.PoolProgram programCache = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
            final PoolProgramming.PoolProgram.PoolProgramRule rule = PoolProgramming.PoolProgram.PoolProgramRule.fromIntValue(relativePosition);

            // init title
            custom.tvTitle.setText(rule.toString());

            // selected mode
            custom.ivAlert.setVisibility(rule == programCache.rule ? View.VISIBLE : View.GONE);

            // onClick
            custom.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // MAJ si nécessaire
                    if (programCache.rule != rule) {
                        programCache.rule = rule;

                        // on met à jour les params de la programmation
                        DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.setupMicroFilteringValues();
                        activity.finish();
                        // The reverse animations make the close look like a return to the previous
                        // screen.
                        activity.overridePendingTransition(R.anim.reverse_out,R.anim.reverse_in);
                    }
                }
            });
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            // Every item uses the same layout, so one view type is enough.
            return 0;
        }

        // classe viewolder (item)
        class PumpModeViewHolder extends RecyclerView.ViewHolder {

            private final ImageView ivProduct, ivAlert;
            private final TextView tvTitle, tvStatus;
            private final LinearLayout container;

            /**
             * Looks up the row widgets once and prepares the checkmark; only the title and
             * checkmark are used by binding.
             */
            public PumpModeViewHolder(View view){
                super(view);
                ivProduct = (ImageView) view.findViewById(R.id.productImageView);
                ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
                container = (LinearLayout) view.findViewById(R.id.container);
                tvTitle = (TextView) view.findViewById(R.id.titleTextView);
                tvStatus = (TextView) view.findViewById(R.id.infoTextView);

                // initializing checkmark icon & changing color
                Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.checkmark);
                // mutate gives this drawable its own state, so the color filter does not tint
                // other places that load the same checkmark.
                drawable.mutate();
                drawable.setColorFilter(ContextCompat.getColor(activity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(drawable);

                // cache imageView & tvStatus
                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                // Starts hidden; onBindItemViewHolder shows it on the selected rule only.
                ivAlert.setVisibility(View.GONE);
            }
        }

        // classe viewolder (header)
        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View view){
                super(view);
                // Holds the title that onBindHeaderViewHolder fills and shows in capitals.
                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
        }
    }

    /**
     * Holds exactly one section, keyed "0" and with an empty title, which contains all the mode
     * rows.
     */
    private class AdaptModeRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        public AdaptModeRecyclerViewAdapter(PumpModeActivity activity) {
            addSection(String.valueOf(0), new AdaptModeSection(activity, "", 0));
        }

        /**
         * Refreshes every row through the activity's adapter field, so the checkmark moves if the
         * cached rule has changed.
         */
        public void update() {
            PumpModeActivity.this.recyclerViewAdapter.notifyDataSetChanged();
        }
    }
}
