/*
 * Shows one card list of nine daily adjustment offsets, in minutes from -240 to 240 in steps of
 * 60, for the pool program selected by programIndex. Each row reads that program from the device
 * cache kept by DataManager and shows a checkmark on the offset equal to the program's current
 * adaptOffset. Touching a different offset writes it into that cached program and closes the
 * screen. Updates for the same product refresh the list and show or hide the module update popup,
 * depending on whether the cache differs from the device. The send button is hidden in onCreate,
 * and onClickTransmit does nothing.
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

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.products.Product;

public class FilteringTypeActivity extends WFBLActivity {

    private RecyclerView recyclerView;
    private AdaptOffsetRecyclerViewAdapter recyclerViewAdapter;
    /**
     * Index into the cached programs array. It is read in onCreate and written back in
     * onSaveInstanceState, so it survives recreation.
     */
    private int programIndex;

    // Send button
    private FloatingActionButton mSendButton;

    // The product
    private Product device;

    // The clickable items
    private static final int[] availableAjustments = new int[] {-240,-180,-120,-60,0,60,120,180,240};

    // The toolbar curves
    private CurvesView curvesView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Identify the layout to use
        setContentView(R.layout.filtering_type_activity);

        // Configure the top toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Refer to the curves
        curvesView = findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue);

        // Get a reference to the button and hide it
        mSendButton = findViewById(R.id.sendButton);
        mSendButton.setVisibility(View.GONE);

        // Restore state
        if (savedInstanceState != null) {
            // Saved state wins over the intent, so a recreated activity keeps the index it had.
            // Both sources default to 0.
            programIndex = savedInstanceState.getInt("programIndex", 0);
        } else if (getIntent() != null) {
            programIndex = getIntent().getIntExtra("programIndex", 0);
        }

        // Get the pool controller
        device = connectedPool.getPoolController();
        // Without a controller there is no cache to read, so the activity closes before the list
        // is built. The adapter stays null in that case, and updateUI relies on that.
        if (device == null) {
            finish();
            return;
        }


        // Provide the label of this page
        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.dailyAjust));


        // Go back when the toolbar navigation icon is touched
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Fill the recyclerview
        recyclerView = findViewById(R.id.recyclerView);
        // The adapter constructor adds the single offset section, so the list has content as soon
        // as it is attached.
        recyclerViewAdapter = new AdaptOffsetRecyclerViewAdapter(this);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt("programIndex", programIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUI();
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        // This guard matters when onCreate returned early without a device: onResume still calls
        // updateUI, but no adapter exists.
        if (recyclerViewAdapter != null)
            recyclerViewAdapter.update();
    }

    @Override
    protected void handleDeviceUpdate(Product product) {
        // Only updates for this screen's own device are handled, and only while the activity is
        // resumed.
        if( (isResumed) && (device != null) && (device.equals(product)) ) {
            // The popup is hidden only when neither the configuration nor the programming
            // differs. Every other combination shows it.
            if ((!DataManager.getInstance().getDeviceCache(product).isConfigurationDifferent(product)) && (!DataManager.getInstance().getDeviceCache(product).isProgrammingDifferent(product)))
                App.getInstance().hideModuleUpdatePopup();
            else
                App.getInstance().showModuleUpdatePopup(mThisActivity);
            // Rebinding picks up any new adaptOffset in the cache, which moves the checkmark.
            updateUI();
        }
    }

    /**
     * Because the class is static, the activity is passed in explicitly so the rows can reach its
     * device, programIndex and resources.
     */
    static class AdaptOffsetSection extends Section {

        FilteringTypeActivity activity;
        String title;
        int index;

        public AdaptOffsetSection(FilteringTypeActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_half_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }


        @Override
        public int getContentItemsTotal() {
            // There is one row per entry in availableAjustments, so nine rows.
            return availableAjustments.length;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder) {
            final HeaderViewHolder headerViewHolder = (HeaderViewHolder) viewHolder;
            headerViewHolder.tvTitle.setText(title);
            headerViewHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new AdaptOffsetViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            final AdaptOffsetViewHolder adaptOffsetViewHolder = (AdaptOffsetViewHolder) viewHolder;

            // The program is looked up again on every bind, so the rows reflect the cache after
            // each notifyDataSetChanged.
            final PoolProgramming.PoolProgram programCache = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];

            // Integer division turns minutes into whole hours for the label. For example, position
            // 2 gives -120, which becomes "-2" followed by the compact hour suffix. Position 4
            // gives 0, which shows the "none" string instead.
            final int ajustment = availableAjustments[position];

            // Set the name of the current position
            if (ajustment == 0) adaptOffsetViewHolder.tvTitle.setText(activity.getString(R.string.none));
            else adaptOffsetViewHolder.tvTitle.setText((ajustment/60)+activity.getString(R.string.compactHour));

            // Display a checkmark for the current offset
            if (ajustment == programCache.adaptOffset) adaptOffsetViewHolder.ivAlert.setVisibility(View.VISIBLE);
            else adaptOffsetViewHolder.ivAlert.setVisibility(View.INVISIBLE);

            // Handle action when touching the item
            adaptOffsetViewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Touching the offset that is already selected does nothing. Any other choice
                    // changes the field on the cached program object in place, so the new value is
                    // kept in the cache after the activity finishes.
                    if (programCache.adaptOffset != ajustment) {
                        programCache.adaptOffset = ajustment;
                        activity.finish();
                        // The reverse animations make closing look like going back.
                        activity.overridePendingTransition(R.anim.reverse_out, R.anim.reverse_in);
                    }
                }
            });
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            // All rows use the same layout, so one view type is enough.
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }

        class AdaptOffsetViewHolder extends RecyclerView.ViewHolder {

            private final ImageView ivProduct;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final ImageView ivAlert;
            private final LinearLayout container;

            public AdaptOffsetViewHolder(View view) {
                super(view);
                ivProduct = view.findViewById(R.id.productImageView);
                ivAlert = view.findViewById(R.id.alertImageView);
                tvTitle = view.findViewById(R.id.titleTextView);
                tvStatus = view.findViewById(R.id.infoTextView);
                container = view.findViewById(R.id.container);

                // Calling mutate gives this holder its own drawable state. Without it, the tint
                // could spread to other uses of the checkmark drawable that share the same
                // constant state.
                Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.checkmark);
                drawable.mutate();
                drawable.setColorFilter(ContextCompat.getColor(activity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(drawable);

                // The checkmark starts out GONE, and binding then sets it to VISIBLE or INVISIBLE.
                // INVISIBLE keeps its space, so the titles of unchecked rows stay aligned.
                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                ivAlert.setVisibility(View.GONE);
            }
        }
    }

    /**
     * This screen has nothing to transmit; choosing an offset only changes the cache.
     */
    @Override
    public void onClickTransmit(View v) {
    }

    /**
     * Because this is an inner class, update can reach the activity's recyclerViewAdapter field,
     * which refers to this same adapter once onCreate has assigned it.
     */
    private class AdaptOffsetRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        public AdaptOffsetRecyclerViewAdapter(FilteringTypeActivity activity) {
            // The section is registered under the key "0" with an empty header title.
            this.addSection(String.valueOf(0), new FilteringTypeActivity.AdaptOffsetSection(activity,"",0));
        }

        public void update() {
            // Every row is rebound, so any change to the cached offset is shown.
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }


}
