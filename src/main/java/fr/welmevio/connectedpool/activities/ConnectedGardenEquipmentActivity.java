/*
 * Lists the user's connected equipment as a card-style sectioned list with four sections: relay,
 * watering, pool and lighting. onCreate builds the adapter once, and each onResume refreshes it
 * through updateUI. The adapter's update shows or hides sections from the App's garden or pool
 * mode and the activity's inherited connectedGarden and connectedPool. Each EquipmentSection reads
 * that same state to count its rows and bind them: one row per known product, then a trailing add
 * row. Tapping a product opens ControllerInformationActivity with its serial number, while tapping
 * an add row opens a help, setup or pool-settings screen.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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
import fr.welmevio.connectedpool.data_model.VersionManager;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Screen showing the equipment attached to the current garden or pool. connectedGarden,
 * connectedPool, device, mThisActivity and mEnteteTextView are not declared here and come from the
 * WFBLActivity hierarchy.
 */
public class ConnectedGardenEquipmentActivity extends WFBLActivity {
    /**
     * List view that hosts the sectioned adapter. It is assigned once in onCreate.
     */
    private RecyclerView recyclerView;
    /**
     * Held as a field so that updateUI can reach the adapter. The adapter's own update() also
     * notifies through this field, so it must point at the adapter attached to recyclerView.
     */
    private ConnectedGardenEquipmentActivity.ConnectedGardenEquipmentRecyclerViewAdapter recyclerViewAdapter;
    /**
     * Decorative curve drawn under the toolbar, configured once in onCreate.
     */
    private CurvesView curvesView;


    //region Activity methods
    /********************************* Activity methods ****************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call below, or every lookup returns
        // null.
        setContentView(R.layout.connected_garden_equipment_activity);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar becomes the action bar before its options are set, because
        // getSupportActionBar only returns it after this call.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // The navigation icon calls onBackPressed, so it behaves exactly like the system back key
        // and simply finishes this screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        curvesView = findViewById(R.id.blueCurves);
        // The reversed blue toolbar style matches the curve to the toolbar above it.
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);
        // Inherited header text view, set to the fixed "my equipment" title.
        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.myEquipment));


        recyclerView = findViewById(R.id.recyclerView);
        // The sections need the concrete activity type so they can read connectedGarden and
        // connectedPool at bind time. mThisActivity is therefore cast to this class. The adapter
        // is an inner class and uses this activity's getString for section titles.
        recyclerViewAdapter = new ConnectedGardenEquipmentActivity.ConnectedGardenEquipmentRecyclerViewAdapter(((ConnectedGardenEquipmentActivity) mThisActivity));
        recyclerView.setAdapter(recyclerViewAdapter);
        // A vertical LinearLayoutManager lays out header, item and footer rows one after another.
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        // Cardview mode is set after the adapter is attached. How the mode groups rows into cards
        // is decided inside SectionedRecyclerViewAdapter.
        recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);
    }

    @Override
    protected void onResume() {
        // Each return to this screen re-evaluates section visibility and row counts. Equipment
        // added from a setup or help screen therefore appears without recreating the activity.
        super.onResume();
        updateUI();
        // The inherited device reference is cleared after the list has been refreshed on every
        // resume.
        device = null;
    }

    @Override
    protected void updateUI() {
        // The base class's refresh runs first, and then the list is rebuilt from the current
        // garden and pool state.
        super.updateUI();
        // Guards the case where updateUI runs before onCreate has assigned the adapter. Without
        // the check, that call would throw a NullPointerException.
        if (recyclerViewAdapter != null) {
            recyclerViewAdapter.update();
        }
    }
    //endregion

    //region Custom classes
    /********************************* Custom classes ******************************************/
    private class ConnectedGardenEquipmentRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        /**
         * The string keys are the handles update() uses with getSection, so a renamed key must
         * change in both places. The trailing index picks which case of EquipmentSection's
         * switches drives the section: 0 for relay, 1 for watering, 2 for pool, 3 for lighting.
         */
        public ConnectedGardenEquipmentRecyclerViewAdapter(ConnectedGardenEquipmentActivity activity) {
            addSection("relay", new ConnectedGardenEquipmentActivity.EquipmentSection(activity, getString(R.string.myRelay), 0));
            addSection("watering", new ConnectedGardenEquipmentActivity.EquipmentSection(activity, getString(R.string.watering), 1));
            addSection("pool", new ConnectedGardenEquipmentActivity.EquipmentSection(activity, getString(R.string.pool), 2));
            addSection("lighting", new ConnectedGardenEquipmentActivity.EquipmentSection(activity, getString(R.string.lighting), 3));
        }

        /**
         * All four sections are made visible first, then the ones the current mode doesn't use are
         * hidden. With a connected garden all four stay visible.
         * Pool-only mode hides watering and lighting, and with neither a garden nor a pool all
         * four are hidden.
         */
        public void update() {
            // Resetting every section to visible first means a section hidden by an earlier call,
            // for example after the garden was missing, reappears once the garden is back.
            getSection("relay").setVisible(true);
            getSection("watering").setVisible(true);
            getSection("pool").setVisible(true);
            getSection("lighting").setVisible(true);
            // Garden mode needs both the App flag and a non-null connectedGarden. If either is
            // missing, the code falls back to pool mode, which in turn needs its flag and a
            // non-null connectedPool.
            if (!App.getInstance().isConnectedGardenBased() || connectedGarden == null) {
                if (App.getInstance().isConnectedPoolBased() && connectedPool != null) {
                    getSection("watering").setVisible(false);
                    getSection("lighting").setVisible(false);
                } else {
                    getSection("relay").setVisible(false);
                    getSection("watering").setVisible(false);
                    getSection("pool").setVisible(false);
                    getSection("lighting").setVisible(false);
                }
            }
            // Calls through the outer field, which is this same adapter when update() runs from
            // updateUI. A full data-set change makes the RecyclerView re-query every section's row
            // count after the visibility changes.
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * One section of the list. Its behaviour is chosen entirely by index, and it reads the
     * activity's garden and pool on every count and bind, never caching products. Being static, it
     * reaches the activity only through the activity field.
     */
    static class EquipmentSection extends Section {
        /**
         * Section selector from 0 to 3, matching the order of registration in the adapter's
         * constructor. Any other value yields zero rows and binds nothing.
         */
        int index;
        /**
         * Source of connectedGarden and connectedPool, of the context for colours and strings, and
         * of the starter for the next screens.
         */
        ConnectedGardenEquipmentActivity activity;
        /**
         * Localised header text, resolved once when the section is built.
         */
        String title;

        public EquipmentSection(ConnectedGardenEquipmentActivity activity, String title, int index) {
            // The three layouts are passed to Section for the header, the footer and each content
            // row.
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.account_custom_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            // Headers only show a title, which onBindHeaderViewHolder fills in.
            return new HeaderViewHolder(view);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            // Every content row uses the same holder, because getItemViewTypeForPosition always
            // reports type 0.
            return new EquipmentViewHolder(view);
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            // A single row type is enough: product rows and add rows differ only in the content
            // bound onto the same views.
            return 0;
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            // The cast holds because getHeaderViewHolder always creates a HeaderViewHolder.
            final HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.tvTitle.setText(title);
        }

        @Override
        public int getContentItemsTotal() {
            // Repeats the mode test from the adapter's update(), so a section can have rows only
            // when update() left it visible. Returning 0 here also keeps onBindItemViewHolder from
            // running in states where connectedGarden or connectedPool would be null.
            if (!App.getInstance().isConnectedGardenBased() || activity.connectedGarden == null) {
                // With neither a garden nor a pool, every section is empty.
                if (!App.getInstance().isConnectedPoolBased() || activity.connectedPool == null) {
                    return 0;
                }

                // Pool-only mode: the relay keeps one row and the pool section lists products,
                // while watering and lighting fall to the default case and stay empty.
                switch (index) {
                    case 0: {
                        return 1;
                    }

                    // Starts at 1 for the trailing add row, then adds one per pool product.
                    // Example: pool categories covering types A and B, and a pool with products of
                    // types A, B and C, give 1 + 2 = 3 rows.
                    case 2: {
                        int items = 1;
                        if (activity.connectedPool != null) {
                            // Collects every type that belongs to any pool category. A product
                            // counts only if its manufacturer type is in this list.
                            ArrayList<Integer> types = new ArrayList<>();
                            for (Product.ProductCategory productCategory : Product.getPoolCategories()) {
                                types.addAll(productCategory.getTypes());
                            }

                            // This filter must stay identical to the one in onBindItemViewHolder
                            // case 2. Otherwise row positions and products fall out of step.
                            for (Product product : activity.connectedPool.getProducts()) {
                                if (types.contains(product.manufacturerData.getType())) {
                                    items++;
                                }
                            }
                        }
                        return items;
                    }

                    default: {
                        return 0;
                    }
                }
            }

            // Garden mode: all four sections have content, and connectedGarden is known to be
            // non-null here.
            switch (index) {
                case 0: {
                    // The relay section is always a single row, showing either the relay or an
                    // add-relay prompt.
                    return 1;
                }

                case 1: {
                    // One row per watering product plus the add row. Example: 2 watering products
                    // give 3 rows, at positions 0, 1 and 2.
                    return 1 + activity.connectedGarden.getWateringProducts().size();
                }

                case 2: {
                    int items = 1;
                    // A garden without a pool still gets one row in the pool section, which
                    // onBindItemViewHolder turns into a configure-a-connected-pool prompt.
                    if (activity.connectedPool != null) {
                        ArrayList<Integer> types = new ArrayList<>();
                        for (Product.ProductCategory productCategory : Product.getPoolCategories()) {
                            types.addAll(productCategory.getTypes());
                        }

                        for (Product product : activity.connectedPool.getProducts()) {
                            if (types.contains(product.manufacturerData.getType())) {
                                items++;
                            }
                        }
                    }
                    return items;
                }

                case 3: {
                    // One row per lighting product plus the add row, as for watering.
                    return 1 + activity.connectedGarden.getLightingProducts().size();
                }

                default: {
                    return 0;
                }
            }
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            final Product product;
            // The cast holds because getItemViewHolder always creates an EquipmentViewHolder.
            final EquipmentViewHolder equipmentViewHolder = (EquipmentViewHolder) holder;
            // Stays empty during binding. Only the watering add row's click listener fills it,
            // when tapped.
            ArrayList<Integer> types = new ArrayList<>();

            // Restores defaults that a recycled holder may still carry from an earlier row:
            // enabled state, full title opacity and a hidden update badge.
            equipmentViewHolder.itemView.setEnabled(true);
            equipmentViewHolder.tvTitle.setAlpha(1.0f);
            equipmentViewHolder.ivAlert.setVisibility(View.GONE);

            // Each case reads the same state that getContentItemsTotal used for this index. A
            // nonzero count therefore guarantees the garden or pool object the case dereferences
            // is non-null.
            switch (index) {
                case 0: {
                    // The relay section has exactly one row, so only position 0 is bound.
                    if (position == 0) {
                        // Garden mode shows the garden's relay product. Otherwise the row comes
                        // from pool mode, where connectedPool is non-null because the count would
                        // have been 0.
                        if (App.getInstance().isConnectedGardenBased() && activity.connectedGarden != null) {
                            // A present relay gets its photo, its black left-aligned title and a
                            // link to its details.
                            if (activity.connectedGarden.getRelayProduct() != null) {
                                equipmentViewHolder.ivProduct.setImageResource(R.drawable.lr_mb_photo);
                                equipmentViewHolder.tvTitle.setText(R.string.myRelay);
                                equipmentViewHolder.ivProduct.setVisibility(View.VISIBLE);
                                equipmentViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                                equipmentViewHolder.tvTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                                equipmentViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(ConnectedGardenEquipmentActivity.EquipmentSection.this.activity, ControllerInformationActivity.class);
                                        // getRelayProduct is called again when tapped, so the
                                        // serial number reflects the garden's relay at that moment
                                        // rather than at bind time.
                                        intent.putExtra("deviceSerialNumber", activity.connectedGarden.getRelayProduct().manufacturerData.getSN());
                                        activity.startActivity(intent);
                                        activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                    }
                                });
                            } else {
                                // Add-relay prompt: no image, and a primary-coloured, centred
                                // title.
                                equipmentViewHolder.ivProduct.setImageDrawable(null);
                                equipmentViewHolder.tvTitle.setText(R.string.addARelay);
                                equipmentViewHolder.ivProduct.setVisibility(View.GONE);
                                equipmentViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                                equipmentViewHolder.tvTitle.setGravity(Gravity.CENTER);
                                equipmentViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Opens the Bluetooth help screen filtered to relay
                                        // hardware types.
                                        Intent intent = new Intent(ConnectedGardenEquipmentActivity.EquipmentSection.this.activity, HelpBlActivity.class);
                                        ArrayList<Integer> types = new ArrayList<>();
                                        // Without the ui_v3 feature only one relay type is
                                        // offered. With it, three relay types are offered.
                                        if (!App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
                                            types.add(CtesWFBL.MTYPE_LRMB_10_EU);
                                        } else {
                                            types.addAll(Arrays.asList(CtesWFBL.MTYPE_LRBSTCOMPACT_EU, CtesWFBL.MTYPE_LRMB_10_EU, CtesWFBL.MTYPE_LRMB_30_EU));
                                        }
                                        // The type list travels under this extra key, and the help
                                        // screen uses it to decide which devices to present.
                                        intent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", types);
                                        // Started for a result under HELP_BL_ACTIVITY, so the
                                        // result reaches this activity's onActivityResult with
                                        // that request code.
                                        activity.startActivityForResult(intent, HelpBlActivity.HELP_BL_ACTIVITY);
                                        activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                    }
                                });
                            }
                        } else {
                            // In pool mode, the pool's gateway plays the relay role. A missing
                            // gateway produces the same add-relay prompt as a missing garden
                            // relay.
                            if (activity.connectedPool.getGateway() != null) {
                                equipmentViewHolder.ivProduct.setImageResource(R.drawable.lr_mb_photo);
                                equipmentViewHolder.tvTitle.setText(R.string.myRelay);
                                equipmentViewHolder.ivProduct.setVisibility(View.VISIBLE);
                                equipmentViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                                equipmentViewHolder.tvTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                                equipmentViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(ConnectedGardenEquipmentActivity.EquipmentSection.this.activity, ControllerInformationActivity.class);
                                        // The gateway is read again at tap time to get its serial
                                        // number.
                                        intent.putExtra("deviceSerialNumber", activity.connectedPool.getGateway().manufacturerData.getSN());
                                        activity.startActivity(intent);
                                        activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                    }
                                });
                            } else {
                                equipmentViewHolder.ivProduct.setImageDrawable(null);
                                equipmentViewHolder.tvTitle.setText(R.string.addARelay);
                                equipmentViewHolder.ivProduct.setVisibility(View.GONE);
                                equipmentViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                                equipmentViewHolder.tvTitle.setGravity(Gravity.CENTER);
                                equipmentViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(ConnectedGardenEquipmentActivity.EquipmentSection.this.activity, HelpBlActivity.class);
                                        ArrayList<Integer> types = new ArrayList<>();
                                        if (!App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
                                            types.add(CtesWFBL.MTYPE_LRMB_10_EU);
                                        } else {
                                            types.addAll(Arrays.asList(CtesWFBL.MTYPE_LRBSTCOMPACT_EU, CtesWFBL.MTYPE_LRMB_10_EU, CtesWFBL.MTYPE_LRMB_30_EU));
                                        }
                                        intent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", types);
                                        activity.startActivityForResult(intent, HelpBlActivity.HELP_BL_ACTIVITY);
                                        activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                    }
                                });
                            }
                        }
                    }
                    break;
                }

                case 1: {
                    // Positions inside the list resolve their entry through DataManager's device
                    // cache. Positions past the end are the add row.
                    if (position < activity.connectedGarden.getWateringProducts().size()) {
                        product = DataManager.getInstance().getDeviceCache(activity.connectedGarden.getWateringProducts().get(position));
                    } else {
                        product = null;
                    }
                    // An entry the cache does not resolve falls through to the add row, just like
                    // the trailing position.
                    if (product != null) {
                        equipmentViewHolder.ivProduct.setImageDrawable(product.getPhoto(true));
                        equipmentViewHolder.tvTitle.setText(product.generalData.getName());
                        equipmentViewHolder.ivProduct.setVisibility(View.VISIBLE);
                        equipmentViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                        equipmentViewHolder.tvTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        // The update badge needs both the feature flag and VersionManager
                        // reporting a Bluetooth update for this product and app package.
                        if (App.getInstance().isFeatureAvailable(App.Feature.availableBluetoothUpdatesAlerts)
                                && VersionManager.isBleUpdateAvailable(activity, product, App.getInstance().getPackageName())) {
                            equipmentViewHolder.ivAlert.setVisibility(View.VISIBLE);
                        } else {
                            equipmentViewHolder.ivAlert.setVisibility(View.GONE);
                        }
                        equipmentViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(ConnectedGardenEquipmentActivity.EquipmentSection.this.activity, ControllerInformationActivity.class);
                                // product is final and captured by the listener, so the tap opens
                                // the product bound at this moment.
                                intent.putExtra("deviceSerialNumber", product.manufacturerData.getSN());
                                activity.startActivity(intent);
                                activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                            }
                        });
                    } else {
                        // Add row for watering: no image and a centred primary-coloured prompt.
                        equipmentViewHolder.ivProduct.setImageDrawable(null);
                        equipmentViewHolder.tvTitle.setText(R.string.addAnEquipment);
                        equipmentViewHolder.ivProduct.setVisibility(View.GONE);
                        equipmentViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                        equipmentViewHolder.tvTitle.setGravity(Gravity.CENTER);
                        equipmentViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(ConnectedGardenEquipmentActivity.EquipmentSection.this.activity, HelpBlActivity.class);
                                // Watering types are appended to the list captured from the
                                // enclosing bind when tapped, then sent to the help screen.
                                types.addAll(Product.getWateringTypes());
                                intent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", types);
                                activity.startActivityForResult(intent, HelpBlActivity.HELP_BL_ACTIVITY);
                                activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                            }
                        });
                    }
                    break;
                }

                case 2: {
                    // The title layout params are reapplied on every pool bind, matching the
                    // holder constructor's setting.
                    equipmentViewHolder.tvTitle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    // Rebuilds the same filtered list that getContentItemsTotal counted, so
                    // position n maps to the nth pool product and the position after the last
                    // product is the add row.
                    ArrayList<Product> poolProducts = new ArrayList<>();
                    if (activity.connectedPool != null) {
                        ArrayList<Integer> poolTypes = new ArrayList<>();
                        for (Product.ProductCategory productCategory : Product.getPoolCategories()) {
                            poolTypes.addAll(productCategory.getTypes());
                        }

                        for (Product poolProduct : activity.connectedPool.getProducts()) {
                            if (poolTypes.contains(poolProduct.manufacturerData.getType())) {
                                poolProducts.add(poolProduct);
                            }
                        }

                        // Example: with 2 pool products, positions 0 and 1 bind products and
                        // position 2 binds the add row.
                        if (position < poolProducts.size()) {
                            final Product device = poolProducts.get(position);
                            // The device's own photo and name are the default; each listed type
                            // may replace them with its own picture and title. The shared
                            // styling, tint and click handling follow after the switch.
                            equipmentViewHolder.ivProduct.setImageDrawable(device.getPhoto(true));
                            // The device's own name is the default title. The cases below may
                            // replace it, and types they do not list keep it.
                            equipmentViewHolder.tvTitle.setText(device.generalData.getName());
                            // Picks a category picture and title from the manufacturer type. Cases
                            // that set only some fields leave the defaults set just above in
                            // place.
                            switch (device.manufacturerData.getType()) {
                                case CtesWFBL.MTYPE_LRPC_EU:
                                case CtesWFBL.MTYPE_BLPC:
                                case CtesWFBL.MTYPE_LRPC_VS_EU:
                                case CtesWFBL.MTYPE_LRPC_VS2_EU:
                                case CtesWFBL.MTYPE_LRPH:
                                case CtesWFBL.MTYPE_LRMPC_EU: {
                                    // The distribution-board flag wins over the specific type, so
                                    // even an LRPH marked as a distribution board shows the
                                    // distribution-board picture.
                                    if (device.metadata.isDistributionBoard()) {
                                        equipmentViewHolder.tvTitle.setText(activity.getString(R.string.myX, Product.ProductCategory.distributionBoard.getDisplayName()));
                                        equipmentViewHolder.ivProduct.setImageResource(R.drawable.picto_distribution_board);
                                    } else if (device.manufacturerData.getType() == CtesWFBL.MTYPE_LRPH) {
                                        equipmentViewHolder.tvTitle.setText(activity.getString(R.string.myX, Product.getPlatformType(CtesWFBL.MTYPE_LRPH)));
                                        equipmentViewHolder.ivProduct.setImageResource(R.drawable.picto_lrpc);
                                    } else {
                                        equipmentViewHolder.tvTitle.setText(activity.getString(R.string.myX, Product.ProductCategory.lrpc.getDisplayName()));
                                        // Only the two VS variants use the VS picture, and every
                                        // other type in this group uses the plain lrpc picture.
                                        if (device.manufacturerData.getType() == CtesWFBL.MTYPE_LRPC_VS_EU ||
                                                device.manufacturerData.getType() == CtesWFBL.MTYPE_LRPC_VS2_EU) {
                                            equipmentViewHolder.ivProduct.setImageResource(R.drawable.picto_lrpcvs);
                                        } else {
                                            equipmentViewHolder.ivProduct.setImageResource(R.drawable.picto_lrpc);
                                        }
                                    }
                                    break;
                                }

                                // These three named types and the literal 148 share the float
                                // picture and the same title.
                                case CtesWFBL.MTYPE_LRPG_EU:
                                case CtesWFBL.MTYPE_LRPG2_EU:
                                case CtesWFBL.MTYPE_LRPS_WAN:
                                case 148: {
                                    equipmentViewHolder.ivProduct.setImageResource(R.drawable.float_picto);
                                    equipmentViewHolder.tvTitle.setText(R.string.myOAssist);
                                    break;
                                }

                                case CtesWFBL.MTYPE_LRPR_EU:
                                case CtesWFBL.MTYPE_LRPR_US: {
                                    equipmentViewHolder.ivProduct.setImageResource(R.drawable.pressure_sensor_picto);
                                    equipmentViewHolder.tvTitle.setText(R.string.myPressureAnalyzer);
                                    break;
                                }

                                case CtesWFBL.MTYPE_LRPB_LT_EU:
                                case CtesWFBL.MTYPE_LRPB_VS_EU: {
                                    equipmentViewHolder.ivProduct.setImageResource(R.drawable.picto_pool_box);
                                    equipmentViewHolder.tvTitle.setText(R.string.myOAssistIn);
                                    break;
                                }

                                case CtesWFBL.MTYPE_LRNIV_EU:
                                case CtesWFBL.MTYPE_LRNIV_US:
                                case CtesWFBL.MTYPE_LRNIV_DIN:
                                case CtesWFBL.MTYPE_LRNIV_DIN_US: {
                                    equipmentViewHolder.ivProduct.setImageResource(R.drawable.picto_lrniv);
                                    equipmentViewHolder.tvTitle.setText(R.string.myWaterLevelRegulator);
                                    break;
                                }

                                case CtesWFBL.MTYPE_LROL_EU:
                                case CtesWFBL.MTYPE_LROL_US: {
                                    equipmentViewHolder.ivProduct.setImageResource(R.drawable.icon_lrol);
                                    equipmentViewHolder.tvTitle.setText(R.string.myOPilot);
                                    break;
                                }

                                case CtesWFBL.MTYPE_LRLIGHT_EU:
                                case CtesWFBL.MTYPE_LRLIGHT_US: {
                                    equipmentViewHolder.ivProduct.setImageResource(R.drawable.icon_lrol);
                                    equipmentViewHolder.tvTitle.setText(activity.getString(R.string.myX, Product.ProductCategory.lrlight.getDisplayName()));
                                    break;
                                }

                                case CtesWFBL.MTYPE_LRMS_RS485_EU:
                                case CtesWFBL.MTYPE_LRMS_RS485_US: {
                                    // An RS485 device flagged as neither a pool edge nor an EMEC
                                    // board keeps its own photo and name.
                                    if (device.metadata.isPoolEdge()) {
                                        equipmentViewHolder.ivProduct.setImageDrawable(Product.ProductCategory.poolEdge.getPicture(true));
                                        equipmentViewHolder.tvTitle.setText(Product.ProductCategory.poolEdge.getDisplayName());
                                    } else if (device.metadata.isEmecBoard()) {
                                        equipmentViewHolder.ivProduct.setImageDrawable(Product.ProductCategory.emecBoard.getPicture(true));
                                        equipmentViewHolder.tvTitle.setText(Product.ProductCategory.emecBoard.getDisplayName());
                                    }
                                    break;
                                }

                                case CtesWFBL.MTYPE_LR_POOL_EXTENDER:
                                case CtesWFBL.MTYPE_LR_POOL_EXTENDER_US: {
                                    equipmentViewHolder.ivProduct.setImageResource(R.drawable.picto_lrpcvs);
                                    equipmentViewHolder.tvTitle.setText(activity.getString(R.string.myExpansionModule));
                                    break;
                                }

                                case CtesWFBL.MTYPE_LRCAN_EU:
                                case CtesWFBL.MTYPE_LRCAN_US: {
                                    equipmentViewHolder.ivProduct.setImageDrawable(Product.ProductCategory.lrcan.getPicture(true));
                                    equipmentViewHolder.tvTitle.setText(activity.getString(R.string.myCanAnalyzer));
                                    break;
                                }

                                case CtesWFBL.MTYPE_LRMS_RS485DIN_EU:
                                case CtesWFBL.MTYPE_LRMS_RS485DIN_US: {
                                    // Unlike the group above, a board without the EMEC flag is
                                    // shown as a power analyser rather than keeping its defaults.
                                    if (device.metadata.isEmecBoard()) {
                                        equipmentViewHolder.ivProduct.setImageDrawable(Product.ProductCategory.emecBoard.getPicture(true));
                                        equipmentViewHolder.tvTitle.setText(Product.ProductCategory.emecBoard.getDisplayName());
                                    } else {
                                        equipmentViewHolder.ivProduct.setImageResource(R.drawable.picto_lrpc);
                                        equipmentViewHolder.tvTitle.setText(activity.getString(R.string.myPowerAnalyzer));
                                    }
                                    break;
                                }

                                case CtesWFBL.MTYPE_IPX: {
                                    // IPX devices are told apart by a second type code from
                                    // ipxData. Codes not listed here keep the device's own photo
                                    // and name.
                                    int ipxType = device.ipxData.getmIpxType();
                                    if (ipxType == CtesWFBL.MIPXTYPE_POOLTECH || ipxType == CtesWFBL.MIPXTYPE_STERILOR_EVO) {
                                        equipmentViewHolder.tvTitle.setText(R.string.myIpxTreatmentDevice);
                                        equipmentViewHolder.ivProduct.setImageResource(R.drawable.picto_electrolyseur);
                                    } else if (ipxType == CtesWFBL.MIPXTYPE_SWEELER_ROBOT) {
                                        equipmentViewHolder.ivProduct.setImageResource(R.drawable.picto_robot);
                                        equipmentViewHolder.tvTitle.setText(R.string.mySweelerRobot);
                                    } else if (ipxType == CtesWFBL.MIPXTYPE_2WIRE_LOWI) {
                                        equipmentViewHolder.ivProduct.setImageResource(R.drawable.conductivity_sensor_picto);
                                        equipmentViewHolder.tvTitle.setText(activity.getString(R.string.myX, Product.ProductCategory.twoWirePowerMonitoringController.getDisplayName()));
                                    } else if (ipxType == CtesWFBL.MIPXTYPE_POLYTROPIC_HEATPUMP) {
                                        equipmentViewHolder.ivProduct.setImageResource(R.drawable.picto_pac);
                                        equipmentViewHolder.tvTitle.setText(R.string.myPolytropicHeatPump);
                                    }
                                    break;
                                }
                            }

                            // Tints whichever drawable ended up in the image view, the device
                            // photo included. mutate() gives this view its own drawable state so
                            // the tint is not shared with other users of the same resource.
                            if (equipmentViewHolder.ivProduct.getDrawable() != null) {
                                equipmentViewHolder.ivProduct.getDrawable().mutate();
                                equipmentViewHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(activity,
                                        R.color.primary), PorterDuff.Mode.SRC_ATOP);
                            }
                            // Styling shared by every pool product row, applied after the type
                            // switch so that each case only needs to choose a picture and a title.
                            equipmentViewHolder.ivProduct.setVisibility(View.VISIBLE);
                            equipmentViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                            equipmentViewHolder.tvTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                            // Same badge rule as for watering products: the feature flag plus an
                            // available Bluetooth update for this device.
                            if (App.getInstance().isFeatureAvailable(App.Feature.availableBluetoothUpdatesAlerts)
                                    && VersionManager.isBleUpdateAvailable(activity, device, App.getInstance().getPackageName())) {
                                equipmentViewHolder.ivAlert.setVisibility(View.VISIBLE);
                            } else {
                                equipmentViewHolder.ivAlert.setVisibility(View.GONE);
                            }
                            equipmentViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(ConnectedGardenEquipmentActivity.EquipmentSection.this.activity, ControllerInformationActivity.class);
                                    // device is captured as final, so the tap opens the pool
                                    // product bound at this position.
                                    intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                                    activity.startActivity(intent);
                                    activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                }
                            });
                        } else {
                            // Add row for a pool that already exists: it leads to equipment setup
                            // rather than Bluetooth help.
                            equipmentViewHolder.ivProduct.setImageDrawable(null);
                            equipmentViewHolder.tvTitle.setText(R.string.addAnEquipment);
                            equipmentViewHolder.ivProduct.setVisibility(View.GONE);
                            equipmentViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                            equipmentViewHolder.tvTitle.setGravity(Gravity.CENTER);
                            equipmentViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(ConnectedGardenEquipmentActivity.EquipmentSection.this.activity, StartSetupActivity.class);
                                    // The setup flow is started with fromInstallation set and a
                                    // feature-step list holding only the pool step.
                                    intent.putExtra("fromInstallation", true);
                                    ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> features = new ArrayList<>();
                                    features.add(ConnectedGardenOnboardingActivity.FeatureStep.pool);
                                    intent.putExtra("featureSteps", features);
                                    activity.startActivity(intent);
                                    activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                }
                            });
                        }
                    } else {
                        // A garden without a pool gets a prompt to configure one. Outside garden
                        // mode this branch sets nothing, but the count is 0 there anyway, so no
                        // row is bound.
                        if (App.getInstance().isConnectedGardenBased()) {
                            equipmentViewHolder.ivProduct.setImageDrawable(null);
                            equipmentViewHolder.tvTitle.setText(R.string.configureAConnectedPool);
                            equipmentViewHolder.ivProduct.setVisibility(View.GONE);
                            equipmentViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                            equipmentViewHolder.tvTitle.setGravity(Gravity.CENTER);
                            equipmentViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Opens pool settings with the same fromInstallation flag and
                                    // pool-only step list as the setup path.
                                    Intent intent = new Intent(ConnectedGardenEquipmentActivity.EquipmentSection.this.activity, PoolSettingsActivity.class);
                                    intent.putExtra("fromInstallation", true);
                                    ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> features = new ArrayList<>();
                                    features.add(ConnectedGardenOnboardingActivity.FeatureStep.pool);
                                    intent.putExtra("featureSteps", features);
                                    activity.startActivity(intent);
                                    activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                }
                            });

                        }
                    }
                    break;
                }

                case 3: {
                    // Positions past the end of the lighting list are the add row, as is a product
                    // the device cache doesn't resolve.
                    final Product device = position < activity.connectedGarden.getLightingProducts().size()
                            ? DataManager.getInstance().getDeviceCache(activity.connectedGarden.getLightingProducts().get(position)) : null;
                    // connectedGarden is non-null here because the lighting section has rows only
                    // in garden mode.
                    if (device != null) {

                        // Power-monitoring controllers get a fixed picto and title instead of
                        // their own photo and name.
                        if (device.isPowerMonitoringController()) {
                            equipmentViewHolder.ivProduct.setImageResource(R.drawable.picto_lrpc);
                            // getDrawable returns the drawable just set from the resource.
                            // mutate() keeps the primary tint off other users of that resource.
                            equipmentViewHolder.ivProduct.getDrawable().mutate();
                            equipmentViewHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(activity,
                                    R.color.primary), PorterDuff.Mode.SRC_ATOP);
                            equipmentViewHolder.tvTitle.setText(activity.getString(R.string.myPowerAnalyzer));
                        } else {
                            // Other lighting devices show their own photo and name, untinted.
                            equipmentViewHolder.ivProduct.setImageDrawable(device.getPhoto(true));
                            equipmentViewHolder.tvTitle.setText(device.generalData.getName());
                        }

                        // Styling shared by both lighting product variants.
                        equipmentViewHolder.ivProduct.setVisibility(View.VISIBLE);
                        equipmentViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                        equipmentViewHolder.tvTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        if (App.getInstance().isFeatureAvailable(App.Feature.availableBluetoothUpdatesAlerts)
                            && VersionManager.isBleUpdateAvailable(activity, device, App.getInstance().getPackageName())) {
                            equipmentViewHolder.ivAlert.setVisibility(View.VISIBLE);
                        } else {
                            equipmentViewHolder.ivAlert.setVisibility(View.GONE);
                        }
                        // device is final and captured, so the tap opens this lighting product's
                        // details.
                        equipmentViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(ConnectedGardenEquipmentActivity.EquipmentSection.this.activity, ControllerInformationActivity.class);
                                intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                                activity.startActivity(intent);
                                activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                            }
                        });
                    } else {
                        // Add row for lighting: it starts setup with the lighting step only.
                        equipmentViewHolder.ivProduct.setImageDrawable(null);
                        equipmentViewHolder.tvTitle.setText(R.string.addAnEquipment);
                        equipmentViewHolder.ivProduct.setVisibility(View.GONE);
                        equipmentViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                        equipmentViewHolder.tvTitle.setGravity(Gravity.CENTER);
                        equipmentViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(ConnectedGardenEquipmentActivity.EquipmentSection.this.activity, StartSetupActivity.class);
                                // Same extras as the pool add row, except that the step list holds
                                // lighting.
                                intent.putExtra("fromInstallation", true);
                                ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> features = new ArrayList<>();
                                features.add(ConnectedGardenOnboardingActivity.FeatureStep.lighting);
                                intent.putExtra("featureSteps", features);
                                activity.startActivity(intent);
                                activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                            }
                        });
                    }
                    break;
                }
            }
        }

        /**
         * Holds the three views of a content row. As an inner class it reads
         * EquipmentSection.this.activity for drawables and colours.
         */
        class EquipmentViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;
            private final ImageView ivProduct;
            private final ImageView ivAlert;

            public EquipmentViewHolder(View itemView) {
                super(itemView);
                ivProduct = itemView.findViewById(R.id.productImageView);
                ivAlert = itemView.findViewById(R.id.alertImageView);
                tvTitle = itemView.findViewById(R.id.titleTextView);
                // The badge background is a circle drawable shaped for the update indicator.
                Drawable background = ContextCompat.getDrawable(ConnectedGardenEquipmentActivity.EquipmentSection.this.activity, R.drawable.black_circle);
                // mutate() is called before tinting, so the item_blue filter below stays on this
                // badge and does not spread to other users of the circle drawable.
                background.mutate();
                ivAlert.setBackground(background);
                // The badge shows a down-arrow, tinted white over the blue circle.
                ivAlert.setImageResource(R.drawable.update_arrow_down);
                ivAlert.getDrawable().setColorFilter(ContextCompat.getColor(ConnectedGardenEquipmentActivity.EquipmentSection.this.activity, R.color.whitecolor), PorterDuff.Mode.SRC_ATOP);
                ivAlert.getBackground().setColorFilter(ContextCompat.getColor(ConnectedGardenEquipmentActivity.EquipmentSection.this.activity, R.color.item_blue), PorterDuff.Mode.SRC_ATOP);
                // Hidden by default. Binding shows the badge only when an update is reported, and
                // resets it to hidden on every bind.
                ivAlert.setVisibility(View.GONE);
                // The title fills the whole row, so CENTER gravity on add rows centres the prompt
                // across the full width.
                tvTitle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }

        /**
         * Header holder exposing only the title view that onBindHeaderViewHolder fills.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);
            }
        }
    }
    //endregion
}
