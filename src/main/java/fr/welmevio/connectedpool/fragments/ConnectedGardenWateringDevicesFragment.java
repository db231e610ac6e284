/*
 * Lists a garden's watering products and sensor inputs in a RecyclerView. Each updateUI rebuilds
 * three lists from connectedGarden, and the adapter's sections read those lists live through their
 * fragment reference. Inside GardenMainActivity the adapter holds a sensors section and a modules
 * section laid out as a grid; under any other host it holds one flat product section in a linear
 * list with dividers. A pull to refresh ends the BLE connection, cancels queued requests and asks
 * for a batch status of LoRa child products, after which ProductEvent results stop the spinner and
 * redraw. Bluetooth scan events are merged into one delayed redraw, and tapping an entry sets the
 * cached device's routing flags before opening its screen.
 */
package fr.welmevio.connectedpool.fragments;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.GardenMainActivity;
import fr.welmevio.connectedpool.activities.HelpBlActivity;
import fr.welmevio.connectedpool.activities.SensorInputDataCollectionActivity;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewDividerItemDecoration;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectedGardenWateringDevicesFragment extends WFBLFragment
{
    protected SwipeRefreshLayout swipeLayout;
    private RecyclerView recyclerView;
    private View appBarBackground;
    protected ImageView holderPicto;
    protected TextView holderTextView;
    protected Button holderButton;
    /**
     * Shared instance handed out by getInstance and dropped by clearInstance; it is created lazily
     * on first request.
     */
    private static ConnectedGardenWateringDevicesFragment instance;
    private WateringDevicesAdapter recyclerViewAdapter;
    /**
     * Every product returned by connectedGarden.getWateringProducts(), refilled on each updateUI;
     * WateringDevicesSection and handleSensorClick read it directly.
     */
    private ArrayList<Product> productsList;
    /**
     * Subset of productsList whose isWateringProduct is true, shown by the modules section and
     * used by requestStatus.
     */
    private ArrayList<Product> wateringProducts;
    /**
     * Flattened inputs of the sensor products, not reset, with bus-connected sensors expanded one
     * entry per sub-sensor; the sensors section binds these same objects, which handleSensorClick
     * matches by reference.
     */
    private ArrayList<Input> sensors;

    /**
     * Main-looper handler that runs UIRefreshRunnable once after a Bluetooth scan; both fields are
     * created in onActivityCreated.
     */
    private Handler UIRefreshHandler;
    private Runnable UIRefreshRunnable;
    /**
     * True while a delayed redraw is queued, so further scan events do not queue another one.
     */
    private boolean delayedRefresh = false;

    /**
     * Single headerless section used when the host is not GardenMainActivity, with one row per
     * entry of productsList.
     */
    static class WateringDevicesSection extends Section {

        int index;
        ConnectedGardenWateringDevicesFragment fragment;

        public WateringDevicesSection(ConnectedGardenWateringDevicesFragment fragment, int index) {
            super(R.layout.device_listitem);

            this.fragment = fragment;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // Read from the live list on every call, so the notifyDataSetChanged that follows
            // updateUI picks up the new count.
            return fragment.productsList.size();
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new DevicesViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            DevicesViewHolder devicesViewHolder = (DevicesViewHolder) holder;
            final Product device = fragment.productsList.get(position);

            int blackColor = ContextCompat.getColor(fragment.mActivity, R.color.blackcolor);

            Drawable photo = device.getPhoto(true);
            devicesViewHolder.productImageView.setImageDrawable(photo);
            devicesViewHolder.titleTextView.setText(device.generalData.getName());
            devicesViewHolder.titleTextView.setTextColor(blackColor);

            // When DataManager holds a cached device for this product, its name replaces the
            // product's own name set just above.
            if (DataManager.getInstance().getDeviceCache(device) != null) {
                devicesViewHolder.titleTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());
            }

            // The listener is set again on every bind because holders are recycled, and each
            // listener captures the product of its current position.
            devicesViewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.handleListClick(device);
                }
            });
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            // Every row shares one layout, so a single view type is enough.
            return 0;
        }

        class DevicesViewHolder extends RecyclerView.ViewHolder {
            View container;
            TextView titleTextView;
            TextView infoTextView;
            ImageView productImageView;
            ImageView alertImageView;

            public DevicesViewHolder(View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.container);

                titleTextView = itemView.findViewById(R.id.titleTextView);
                infoTextView = itemView.findViewById(R.id.infoTextView);
                productImageView = itemView.findViewById(R.id.productImageView);
                alertImageView = itemView.findViewById(R.id.alertImageView);
                // The arrow icon never changes, so it is set once when the holder is built rather
                // than on each bind.
                alertImageView.setImageDrawable(ContextCompat.getDrawable(App.getInstance(),R.drawable.action_arrow));
            }
        }
    }

    /**
     * Section with a title header and one card per entry of the fragment's sensors list, shown
     * only inside GardenMainActivity.
     */
    static class ConnectedGardenSensorsSection extends Section
    {
        ConnectedGardenWateringDevicesFragment fragment;
        int index;
        String title;

        public ConnectedGardenSensorsSection(ConnectedGardenWateringDevicesFragment fragment, int index, String title) {
            super(R.layout.connected_garden_fragments_section_header, R.layout.connected_garden_fragments_generic_listitem);

            this.fragment = fragment;
            this.index = index;
            this.title = title;
        }

        @Override
        public int getContentItemsTotal() {
            return fragment.sensors.size();
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.tvTitle.setText(title);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new DevicesViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            DevicesViewHolder devicesViewHolder = (DevicesViewHolder) holder;
            final Input input = fragment.sensors.get(position);

            // mutate gives this drawable its own state, so the green tint below does not reach
            // other users of the same resource.
            Drawable grayDrawable = ContextCompat.getDrawable(fragment.mActivity, input.getType().getTypePicto());
            grayDrawable.mutate();
            grayDrawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.item_green), PorterDuff.Mode.SRC_ATOP);

            devicesViewHolder.smallImageView.setImageDrawable(grayDrawable);

            // An input without a name falls back to its type's text.
            if (!input.getName().isEmpty()) {
                devicesViewHolder.topTextView.setText(input.getName());
            }
            else {
                devicesViewHolder.topTextView.setText(input.getType().toString());
            }

            // 2.147483647E09 marks a missing measure
            double value = (input.getLastComputedMeasure() != null) ? input.getLastComputedMeasure().getValue() : 2.147483647E09;
            if (value != 2.147483647E09) {
                // On/off inputs show a state word instead of a number: a value of 0 gives the
                // no-pressure or no-rain text, and any other value gives the pressure or rain
                // text. Other on/off types hit the default case and set no big text.
                if (input.getType().getChartType() == Input.ChartType.torChart) {
                    switch (input.getType()) {
                        case pressureSwitchNO:
                        case pressureSwitchNC:
                            if (value == 0) {
                                devicesViewHolder.bigTextView.setText(fragment.getString(R.string.noPressure));
                            }
                            else {
                                devicesViewHolder.bigTextView.setText(fragment.getString(R.string.underPressure));
                            }

                            break;

                        case rainSensor:
                            if (value == 0) {
                                devicesViewHolder.bigTextView.setText(fragment.getString(R.string.noRain));
                            }
                            else {
                                devicesViewHolder.bigTextView.setText(fragment.getString(R.string.rain));
                            }

                            break;

                        default:
                            break;
                    }
                }
                else {
                    if (input.getUnitType() == Input.SensorUnit.liter) {
                        // Volumes of 1000 liters or more are shown in cubic meters with two
                        // decimals; for example 2500 becomes 2.5, passes through the cubicMeter
                        // conversion and is shown as 2.50 followed by that unit's label.
                        if (value >= 1000) {
                            double m3Value = Input.SensorUnit.cubicMeter.applyUnitSystemConversionIfNeeded(value / 1000);
                            devicesViewHolder.bigTextView.setText(String.format("%.2f", m3Value) + " " + Input.SensorUnit.cubicMeter.toString());
                        }
                        else {
                            // The decimal count comes from the unit. A trailing zero is stripped
                            // only when exactly one decimal is printed: 12.0 with one decimal
                            // becomes 12, while 3.00 with two decimals stays as it is. Both
                            // separators are checked because String.format follows the default
                            // locale, which may use a comma.
                            String valString = String.format("%." + input.getUnitType().getNumberOfDecimals() + "f", input.getUnitType().applyUnitSystemConversionIfNeeded(value));

                            if (valString.endsWith(".0") || valString.endsWith(",0")) {
                                valString = valString.substring(0, valString.length() - 2);
                            }
                            // The unit label is appended with a space only when it is not empty,
                            // so unitless values show no trailing space.
                            devicesViewHolder.bigTextView.setText(valString + ((!input.getUnitType().toString().isEmpty()) ? " " + input.getUnitType().toString() : ""));
                        }
                    }
                    else {
                        // Units other than liters use the same formatting and stripping, without
                        // the switch to cubic meters.
                        String valString = String.format("%." + input.getUnitType().getNumberOfDecimals() + "f", input.getUnitType().applyUnitSystemConversionIfNeeded(value));

                        if (valString.endsWith(".0") || valString.endsWith(",0")) {
                            valString = valString.substring(0, valString.length() - 2);
                        }
                        devicesViewHolder.bigTextView.setText(valString + ((!input.getUnitType().toString().isEmpty()) ? " " + input.getUnitType().toString() : ""));
                    }
                }

                // A measure that differs from the marker value implies getLastComputedMeasure is
                // non-null, so the timestamp read in the else branch is reachable. Types evaluated
                // daily show the today label instead of a date.
                if (Input.isThresholdEvaluatedDaily(input.getType())) {
                    devicesViewHolder.bottomTextView.setText(fragment.getString(R.string.today));
                }
                else {
                    devicesViewHolder.bottomTextView.setText(WFBLUtils.getRepresentation(WFBLUtils.getDateMillis(input.getLastComputedMeasure().getTimestamp())));
                }
            }
            else {
                // Without a measure the value reads "--" plus the unit. The bottom text is cleared
                // so a recycled holder does not keep an older date.
                devicesViewHolder.bigTextView.setText("--" + ((!input.getUnitType().toString().isEmpty()) ? " " + input.getUnitType().toString() : ""));
                devicesViewHolder.bottomTextView.setText("");
            }

            devicesViewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.handleSensorClick(input);
                }
            });
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }

        class DevicesViewHolder extends RecyclerView.ViewHolder {

            LottieAnimationView bigImageView;
            TextView topTextView;
            TextView bottomTextView;
            TextView bigTextView;
            ImageView smallImageView;
            View container;

            public DevicesViewHolder(View itemView) {
                super(itemView);

                // In this layout the clickable container is the card view, not the container id
                // used by device_listitem.
                container = itemView.findViewById(R.id.cardView);
                topTextView = itemView.findViewById(R.id.topTextView);
                bigTextView = itemView.findViewById(R.id.bigTextView);

                bottomTextView = itemView.findViewById(R.id.bottomTextView);
                smallImageView = itemView.findViewById(R.id.smallImageView);
                bigImageView = itemView.findViewById(R.id.bigImageView);
                // The animation view in the shared item layout is hidden for every sensor card.
                bigImageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Section with a title header and one card per entry of wateringProducts, shown only inside
     * GardenMainActivity.
     */
    static class ConnectedGardenWateringDevicesSection extends Section {

        ConnectedGardenWateringDevicesFragment fragment;
        int index;
        String title;

        public ConnectedGardenWateringDevicesSection(ConnectedGardenWateringDevicesFragment fragment, int index, String title) {
            super(R.layout.connected_garden_fragments_section_header, R.layout.connected_garden_fragments_generic_listitem);

            this.fragment = fragment;
            this.index = index;
            this.title = title;
        }

        @Override
        public int getContentItemsTotal() {
            return fragment.wateringProducts.size();
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.tvTitle.setText(title);
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new DevicesViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            DevicesViewHolder devicesViewHolder = (DevicesViewHolder) holder;
            final Product device = fragment.wateringProducts.get(position);

            // Every module card uses the same sprinkler icon, mutated before tinting for the same
            // reason as in the sensors section.
            Drawable grayDrawable = ContextCompat.getDrawable(fragment.mActivity, R.drawable.dashboard_sprinkler);
            grayDrawable.mutate();
            grayDrawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.item_green), PorterDuff.Mode.SRC_ATOP);

            devicesViewHolder.smallImageView.setImageDrawable(grayDrawable);
            devicesViewHolder.topTextView.setText(device.generalData.getName());

            if (DataManager.getInstance().getDeviceCache(device) != null) {
                devicesViewHolder.topTextView.setText(DataManager.getInstance().getDeviceCache(device).generalData.getName());
            }

            // A positive off state shows OFF with no status line. Otherwise the card shows AUTO,
            // and the status string appears only after statusHasBeenDone has been set, which
            // happens on BATCH_DEVICES_UPDATED.
            if (device.irrigationStatusData.getOffState() > 0) {
                devicesViewHolder.bigTextView.setText(fragment.getString(R.string.off).toUpperCase());
                devicesViewHolder.bottomTextView.setText("");
            }
            else {
                devicesViewHolder.bigTextView.setText(fragment.getString(R.string.auto).toUpperCase());

                if (fragment.statusHasBeenDone) {
                    devicesViewHolder.bottomTextView.setText(Utilitaires.statusString(device));
                }
                else {
                    devicesViewHolder.bottomTextView.setText("");
                }
            }

            devicesViewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.handleListClick(device);
                }
            });
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class DevicesViewHolder extends RecyclerView.ViewHolder {

            LottieAnimationView bigImageView;
            TextView topTextView;
            TextView bottomTextView;
            TextView bigTextView;
            ImageView smallImageView;
            View container;

            public DevicesViewHolder(View itemView) {
                super(itemView);

                container = itemView.findViewById(R.id.cardView);
                topTextView = itemView.findViewById(R.id.topTextView);
                bigTextView = itemView.findViewById(R.id.bigTextView);

                bottomTextView = itemView.findViewById(R.id.bottomTextView);
                smallImageView = itemView.findViewById(R.id.smallImageView);
                bigImageView = itemView.findViewById(R.id.bigImageView);
                bigImageView.setVisibility(View.GONE);
            }
        }
    }

    public FloatingActionButton fab;

    /**
     * Lazy creation without synchronization, so it is meant to be called from the main thread.
     */
    public static ConnectedGardenWateringDevicesFragment getInstance()
    {
        if (instance == null) {
            instance = new ConnectedGardenWateringDevicesFragment();
        }

        return instance;
    }

    public static void clearInstance() {
        if (instance != null) {
            instance = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery attaches the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.connected_garden_watering_devices_fragment, container, false);

        recyclerView = rootView.findViewById(R.id.recyclerView);
        swipeLayout = rootView.findViewById(R.id.swipe_container);
        appBarBackground = rootView.findViewById(R.id.appBarBackground);

        holderButton = rootView.findViewById(R.id.holder_button);
        holderPicto = rootView.findViewById(R.id.holder_imageView);
        holderTextView = rootView.findViewById(R.id.holder_textView);
        // The fragment's own floating button; onActivityCreated either wires it or hides it.
        fab = rootView.findViewById(R.id.FAB);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The lists are created before the adapter because sections call size() on them as soon as
        // the RecyclerView asks for counts.
        productsList = new ArrayList<>();
        wateringProducts = new ArrayList<>();
        sensors = new ArrayList<>();

        // The adapter picks its sections from the type of mActivity, so the host activity must
        // already be attached here.
        recyclerViewAdapter = new WateringDevicesAdapter(this);

        recyclerView.setAdapter(recyclerViewAdapter);

        if (mActivity instanceof GardenMainActivity) {
            appBarBackground.setVisibility(View.GONE);
            // The grid takes its column count from calculateNoOfColumns, and horizontal scrolling
            // is turned off so the layout only scrolls vertically.
            final GridLayoutManager layoutManager = new GridLayoutManager(mActivity, Utilitaires.calculateNoOfColumns(mActivity)) {
                @Override
                public boolean canScrollHorizontally() {
                    return false;
                }
            };

            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // getSectionItemViewType maps the flat adapter position to a header, footer or
                    // item kind.
                    int type = recyclerViewAdapter.getSectionItemViewType(position);

                    // Headers and footers span the whole row
                    if (type == 0 || type == 1) {
                        return layoutManager.getSpanCount();
                    }
                    else {
                        // Each sensor or module card takes one column; with 3 columns a row holds
                        // three cards under a full-width header.
                        return 1;
                    }
                }
            });

            recyclerView.setLayoutManager(layoutManager);
        }
        else {
            // Outside GardenMainActivity, the app bar background grows by the status bar height,
            // and the list becomes linear with a divider decoration that follows the layout
            // manager's orientation.
            recyclerView.setPadding(0, 0, 0, 0);
            ViewGroup.LayoutParams backgroundParams = appBarBackground.getLayoutParams();
            backgroundParams.height += Utilitaires.getStatusBarHeight(mActivity);
            appBarBackground.setLayoutParams(backgroundParams);
            recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
            recyclerView.addItemDecoration(new SectionedRecyclerViewDividerItemDecoration(mActivity, ((LinearLayoutManager)recyclerView.getLayoutManager()).getOrientation()));
        }

        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe path reuses the button handler; the view argument is not used there,
                // so null is passed.
                onClickRefresh(null);
            }
        });

        swipeLayout.setColorSchemeResources(R.color.primary, R.color.primary_dark);

        UIRefreshHandler = new Handler(Looper.getMainLooper());
        UIRefreshRunnable = new Runnable()
        {
            @Override
            public void run() {
                // The flag is cleared before the redraw, so the next scan event can queue a new
                // one.
                delayedRefresh = false;
                updateUI();
            }
        };

        // The plus icon is mutated before it is tinted white, so the shared resource keeps its own
        // color.
        Drawable drawable = ContextCompat.getDrawable(mActivity, R.drawable.plus);
        drawable.mutate();
        drawable.setColorFilter(ContextCompat.getColor(mActivity, R.color.whitecolor), PorterDuff.Mode.SRC_ATOP);

        // The fragment's own button is used only for connected-garden apps outside
        // GardenMainActivity. In every other case it is hidden and the icon goes to the activity's
        // button through a cast, so the host in that branch must be a GardenMainActivity.
        if (App.getInstance().isConnectedGardenBased() && !(mActivity instanceof GardenMainActivity)) {
            fab.setImageDrawable(drawable);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickAddProduct();
                }
            });
        }
        else {
            fab.setVisibility(View.GONE);

            ((GardenMainActivity)mActivity).fab.setImageDrawable(drawable);
        }

        // The empty-state button starts the same add flow as the floating button.
        holderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAddProduct();
            }
        });
    }

    /**
     * Opens HelpBlActivity limited to the watering product types, with HELP_BL_ACTIVITY as the
     * request code, then plays the slide transition.
     */
    public void onClickAddProduct()
    {
        Intent helpBlActivity = new Intent(mActivity, HelpBlActivity.class);
        helpBlActivity.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", Product.getWateringTypes());
        startActivityForResult(helpBlActivity, HelpBlActivity.HELP_BL_ACTIVITY);
        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The list is rebuilt on every resume, so changes made in screens opened from here show up
        // on return.
        updateView();
    }

    /**
     * After making sure BLE is available and redrawing, the inherited device selection left by a
     * previous tap is cleared.
     */
    public void updateView()
    {
        ensureBleIsAvailable();
        updateUI();
        device = null;
    }

    /**
     * Ignored when not resumed. The pending status-detection callback is removed and the BLE
     * connection ended, and queued requests tagged devicesRequests are cancelled before a new
     * batch status is requested.
     */
    public void onClickRefresh(View view)
    {
        if (!isResumed) {
            return;
        }

        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);

        BleManager.getInstance().endConnection();
        App.getInstance().cancelPendingRequests("devicesRequests");
        requestStatus();
    }

    /**
     * Sends {"serialNumbers": [...]} for watering products that are LoRa children but not relays.
     * Each of them is first marked as reached through the web service when the garden's relay
     * exists and is online, and set online. The array may be empty. Without a garden or a list,
     * the spinner is stopped and the list redrawn right away; otherwise onProductEvent stops it
     * when the batch answers.
     */
    protected void requestStatus()
    {
        if (connectedGarden != null) {
            if (wateringProducts != null)
            {
                JSONObject serialNumbers = new JSONObject();

                try {
                    JSONArray serialNumbersArray = new JSONArray();

                    for (Product product: wateringProducts) {
                        if (!product.isRelayProduct() && product.isLoRaChild()) {
                            product.communicationData.setByWebSrv((connectedGarden.getRelayProduct() != null) ? connectedGarden.getRelayProduct().communicationData.isOnline() : false);
                            product.communicationData.setOnline();
                            serialNumbersArray.put(product.manufacturerData.getSN());
                        }
                    }

                    serialNumbers.put("serialNumbers", serialNumbersArray);
                }
                catch (JSONException ignored) {
                }

                // The reply arrives later as a ProductEvent, handled in onProductEvent.
                connectedGarden.batchDevicesStatus(serialNumbers);
            }
            else {
                showBusy(false);
                swipeLayout.setRefreshing(false);
                updateUI();
            }
        }
        else {
            showBusy(false);
            swipeLayout.setRefreshing(false);
            updateUI();
        }
    }

    /**
     * Loads DataManager's device for the tapped product into the inherited device field, then sets
     * its routing before opening its controller screen.
     */
    public void handleListClick(Product clickedItem)
    {
        device = DataManager.getInstance().getDevice(clickedItem);

        if (mActivity.connectedGarden != null) {
            // LoRa children of a garden that has a relay take the relay's serial as parent and
            // copy its net and web-service flags, and are marked as reached through the parent.
            // Every other device is marked as not going through a parent.
            if (mActivity.connectedGarden.getRelayProduct() != null && clickedItem.isLoRaChild()) {
                device.generalData.setParentSN(mActivity.connectedGarden.getRelayProduct().manufacturerData.getSN());
                device.communicationData.setByNet(mActivity.connectedGarden.getRelayProduct().communicationData.isByNet());
                device.communicationData.setByWebSrv(mActivity.connectedGarden.getRelayProduct().communicationData.isByWebSrv());
                device.communicationData.setByParent(true);

                if (mActivity.connectedGarden.getRelayProduct().communicationData.isOnline()) {
                    device.communicationData.setOnline();
                }
            }
            else {
                device.communicationData.setByParent(false);
            }

            // A Bluetooth device with a known BluetoothDevice is set online and taken off the
            // parent route, overriding the relay setup above.
            if (device.communicationData.isByBluetooth() && (device.communicationData.getBluetoothDevice() != null)) {
                device.communicationData.setOnline();
                device.communicationData.setByParent(false);
            }
        }

        // This check runs last, so isAccessible decides the final online state even after the
        // setOnline calls above.
        if (device.communicationData.isAccessible()) {
            device.communicationData.setOnline();
        }
        else {
            device.communicationData.setOffLine();
        }

        startActivity(App.getControllerViewIntent(mActivity, device));
        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Looks in every sensor product for the input that owns the tapped entry, comparing by
     * reference, then routes the device the same way handleListClick does. It opens the data
     * collection screen for the first match and returns; if nothing matches, nothing happens.
     */
    public void handleSensorClick(Input clickedInput)
    {
        for (Product sensorProduct: productsList) {
            if (sensorProduct.isSensorProduct()) {
                for (int i = 0; i < sensorProduct.manufacturerData.getNbIn(); ++i) {
                    // Stays 0 for products without bus-connected sensors, because there the input
                    // itself is the entry.
                    int sensorIndex = 0;

                    if (sensorProduct.usesBusConnectedSensor()) {
                        boolean found = false;
                        // For bus products the search runs over the sensors of input i, and the
                        // matching position becomes sensorIndex.
                        for (sensorIndex = 0; sensorIndex < sensorProduct.inputsData.mInputs[i].getSensors().size(); ++sensorIndex) {
                            if (sensorProduct.inputsData.mInputs[i].getSensors().get(sensorIndex) == clickedInput) {
                                device = DataManager.getInstance().getDevice(sensorProduct);
                                found = true;
                                break;
                            }
                        }

                        // No sensor of this input matched, so the loop moves to the next input.
                        if (!found) {
                            continue;
                        }
                    }
                    else if (sensorProduct.inputsData.mInputs[i] == clickedInput) {
                        device = DataManager.getInstance().getDevice(sensorProduct);
                    }
                    else {
                        continue;
                    }

                    if (mActivity.connectedGarden != null) {
                        if (mActivity.connectedGarden.getRelayProduct() != null && sensorProduct.isLoRaChild() ) {
                            device.generalData.setParentSN(mActivity.connectedGarden.getRelayProduct().manufacturerData.getSN());
                            device.communicationData.setByNet(mActivity.connectedGarden.getRelayProduct().communicationData.isByNet());
                            device.communicationData.setByWebSrv(mActivity.connectedGarden.getRelayProduct().communicationData.isByWebSrv());
                            device.communicationData.setByParent(true);

                            if (mActivity.connectedGarden.getRelayProduct().communicationData.isOnline()) {
                                device.communicationData.setOnline();
                            }
                        }
                        else {
                            device.communicationData.setByParent(false);
                        }

                        if (device.communicationData.isByBluetooth() && (device.communicationData.getBluetoothDevice() != null)) {
                            device.communicationData.setOnline();
                            device.communicationData.setByParent(false);
                        }
                    }

                    if (device.communicationData.isAccessible()) {
                        device.communicationData.setOnline();
                    }
                    else {
                        device.communicationData.setOffLine();
                    }

                    Intent sensorDataCollection = new Intent(mActivity, SensorInputDataCollectionActivity.class);

                    // The screen receives the input number and the position of the sub-sensor
                    // inside it; the device itself travels through the inherited device field.
                    sensorDataCollection.putExtra("fr.welmevio.connectedpool.input", i);
                    sensorDataCollection.putExtra("fr.welmevio.connectedpool.sensorIndex", sensorIndex);

                    this.startActivity(sensorDataCollection);
                    mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    return;
                }
            }
        }
    }

    @Override
    public void updateUI()
    {
        // The superclass update runs even when not resumed; only the list rebuild below is
        // skipped.
        super.updateUI();

        if (!isResumed) {
            return;
        }

        // The lists are cleared and refilled in place, because the sections hold the fragment and
        // read these same list objects.
        productsList.clear();
        wateringProducts.clear();
        sensors.clear();

        if (connectedGarden != null) {
            productsList.addAll(connectedGarden.getWateringProducts());
        }

        if (connectedGarden != null) {
            for (Product watcherProduct: productsList) {
                if (watcherProduct.isWateringProduct()) {
                    wateringProducts.add(watcherProduct);
                }

                if (watcherProduct.isSensorProduct()) {
                    // For example, a product with two inputs, where input 0 is a bus with three
                    // sensors of which one is reset and input 1 is reset, adds two entries.
                    for (int i = 0; i < watcherProduct.manufacturerData.getNbIn(); ++i) {
                        Input nextInput = watcherProduct.inputsData.mInputs[i];

                        if (!nextInput.isReset()) {
                            if (watcherProduct.usesBusConnectedSensor()) {
                                for (Input sensor: nextInput.getSensors()) {
                                    if (!sensor.isReset()) {
                                        sensors.add(sensor);
                                    }
                                }
                            }
                            else {
                                sensors.add(nextInput);
                            }
                        }
                    }
                }
            }
        }

        // The adapter is null until onActivityCreated has run.
        if (recyclerViewAdapter != null) {
            recyclerViewAdapter.update();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event)
    {
        if (!isResumed) {
            return;
        }

        // Errors and device list updates only stop the spinner and redraw; a successful batch also
        // sets the status flags.
        switch (event.type) {
            case ProductEvent.ERROR_COM:
            case ProductEvent.DEVICE_LIST_DID_UPDATE:
            case ProductEvent.BATCH_DEVICES_ERROR_COM:
                swipeLayout.setRefreshing(false);
                showBusy(false);
                updateUI();
                break;

            case ProductEvent.BATCH_DEVICES_UPDATED:
                isFirstStatus = false;
                hasBeenRead = true;
                // Once set, module cards show their status line on the next bind.
                statusHasBeenDone = true;
                swipeLayout.setRefreshing(false);
                showBusy(false);
                updateUI();
                break;

            default:
                // Do nothing.
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onBluetoothEvent(BluetoothEvent event)
    {
        // The superclass handler always runs; the redraw below happens only while resumed.
        super.onBluetoothEvent(event);

        if (!isResumed) {
            return;
        }

        // Scan events are merged: the first one queues a redraw for 1000 ms later, and later ones
        // are ignored until that redraw has run.
        if (event.type == BluetoothEvent.BLUETOOTH_SCAN && !delayedRefresh) {
            delayedRefresh = true;
            // Passing null removes every callback and message queued on this handler before the
            // new post.
            UIRefreshHandler.removeCallbacksAndMessages(null);
            UIRefreshHandler.postDelayed(UIRefreshRunnable, 1000);
        }
    }

    @Override
    public String getTitle() {
        return App.getInstance().getString(R.string.watering);
    }

    @Override
    public Integer getBackground() {
        return R.drawable.rectangle_irrigation_background;
    }

    @Override
    public int getPositionInActivity() {
        // Returns a fixed position, 1.
        return 1;
    }

    /**
     * Inner, non-static class so that it can read mActivity and the fragment's lists when it
     * builds and updates its sections.
     */
    private class WateringDevicesAdapter extends SectionedRecyclerViewAdapter
    {
        public WateringDevicesAdapter(ConnectedGardenWateringDevicesFragment fragment) {
            super();

            if (mActivity instanceof GardenMainActivity) {
                // The keys "0" and "1" are the ones update() uses to find these sections again.
                this.addSection(String.valueOf(0), new ConnectedGardenSensorsSection(fragment, 0, mActivity.getString(R.string.sensors)));
                this.addSection(String.valueOf(1), new ConnectedGardenWateringDevicesSection(fragment, 0, mActivity.getString(R.string.Modules)));
            }
            else {
                this.addSection(String.valueOf(0), new WateringDevicesSection(fragment, 0));
            }
        }

        public void update() {
            if (mActivity instanceof GardenMainActivity) {
                // A section is hidden while its list is empty, so no bare header is shown.
                getSection(String.valueOf(0)).setVisible(!sensors.isEmpty());
                getSection(String.valueOf(1)).setVisible(!wateringProducts.isEmpty());
            }

            // Goes through the fragment's field, which holds this same adapter once
            // onActivityCreated has run.
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }
}
