/*
 * Shows the sensor inputs of the products in the current connected garden as a grid of cards, and
 * opens a detail screen when a card is tapped. updateUI rebuilds the products and sensors lists
 * from connectedGarden.getNxProducts(), and the adapter's single section reads the sensors list to
 * size and bind its cards. A swipe or refresh click ends BLE work, cancels pending device requests
 * and asks the garden for a batch status of its LoRa child products. Product and garden events,
 * delivered on the main thread, then stop the spinner and rebuild the list. Bursts of Bluetooth
 * scan events are merged into one rebuild a second later, and most work is skipped while the
 * fragment is not resumed.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.LottieListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.SensorInputDataCollectionActivity;
import fr.welmevio.connectedpool.activities.StartSetupActivity;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ConnectedGardenEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputMetaData;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectedGardenNetxDevicesFragment extends WFBLFragment {

    /**
     * Shared instance returned by getInstance; clearInstance drops it so the next getInstance call
     * builds a new fragment.
     */
    private static ConnectedGardenNetxDevicesFragment instance = null;
    public FloatingActionButton fab;
    protected SwipeRefreshLayout swipeLayout;
    /**
     * Both lists are cleared and refilled on every resumed updateUI; the order of sensors is the
     * order of the cards on screen.
     */
    private ArrayList<Product> products;
    private ArrayList<Input> sensors;
    private RecyclerView recyclerView;
    private SensorsListAdapter recyclerViewAdapter;
    /**
     * Runs on the main looper and is used only to delay and merge the UI refreshes triggered by
     * Bluetooth scans.
     */
    private Handler UIRefreshHandler;
    private Runnable UIRefreshRunnable;
    /**
     * True while a delayed refresh is queued, so later scan events neither queue a second one nor
     * push the first one back.
     */
    private boolean delayedRefresh = false;
    private View appBarBackground;
    protected Button holderButton;
    protected ImageView holderPicto;
    protected TextView holderTextView;

    /**
     * Lazily creates the fragment and returns that same object until clearInstance is called.
     */
    public static ConnectedGardenNetxDevicesFragment getInstance() {
        if (instance == null) {
            instance = new ConnectedGardenNetxDevicesFragment();
        }
        return instance;
    }

    public static void clearInstance() {
        if (instance != null) {
            instance = null;
        }
    }

// =============================================================================================
// Cycle de vie
// =============================================================================================

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout and caches view references; the lists, adapter and listeners
        // are created in onActivityCreated.
        View view = inflater.inflate(R.layout.connected_garden_watering_devices_fragment, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);

        appBarBackground = view.findViewById(R.id.appBarBackground);

        holderButton = (Button) view.findViewById(R.id.holder_button);
        holderPicto = (ImageView) view.findViewById(R.id.holder_imageView);
        holderTextView = (TextView) view.findViewById(R.id.holder_textView);

        fab = (FloatingActionButton) view.findViewById(R.id.FAB);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The lists must exist before the adapter is attached, because the section reads
        // sensors.size() as soon as the RecyclerView asks for its item count.
        products = new ArrayList<>();
        sensors = new ArrayList<>();

        recyclerViewAdapter = new SensorsListAdapter(this);
        recyclerView.setAdapter(recyclerViewAdapter);

        appBarBackground.setVisibility(View.GONE);

        // The column count comes from the screen width helper, and horizontal scrolling is
        // disabled so the grid only scrolls vertically.
        final GridLayoutManager layoutManager = new GridLayoutManager(mActivity, Utilitaires.calculateNoOfColumns(mActivity)) {
            @Override
            public boolean canScrollHorizontally() {
                return false;
            }
        };
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // With 3 columns, a header position returns span 3 and fills its own row, while
                // each sensor card returns 1 and takes one cell.
                int type = recyclerViewAdapter.getSectionItemViewType(position);
                // headers (0) and footers (1) take the whole row
                return (type == 0 || type == 1) ? layoutManager.getSpanCount() : 1;
            }
        });

        recyclerView.setLayoutManager(layoutManager);

        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The view argument is not used by onClickRefresh, so null is passed.
                onClickRefresh(null);
            }
        });
        swipeLayout.setColorSchemeResources(
                R.color.primary,
                R.color.primary_dark);

        UIRefreshHandler = new Handler(Looper.getMainLooper());
        UIRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                // The flag is cleared before the rebuild, so the next scan event can schedule
                // another refresh.
                delayedRefresh = false;
                updateUI();
            }
        };

    }

    /**
     * Starts the setup flow with the fromInstallation extra set to true, using the same slide
     * transition as the sensor detail screen.
     */
    public void onClickAddProduct() {
        Intent intent = new Intent(mActivity, StartSetupActivity.class);
        intent.putExtra("fromInstallation", true);
        mActivity.startActivity(intent);
        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds the list each time the fragment comes back to the foreground, which covers
        // events dropped while it was paused.
        updateView();
    }

    public void updateView() {
        ensureBleIsAvailable();
        updateUI();
        // Cleared after the rebuild; handleSensorClick sets device again when a card is tapped.
        device = null;
    }

//  =============================================================================================
    // Network operations
    //  =============================================================================================

    public void onClickRefresh(View v) {

        // Refreshes are ignored until the fragment is resumed.
        if(!isResumed)
            return;

        // Drops any queued status-detection run so it cannot start alongside the new batch
        // request.
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);

        //stop BLE processes
        BleManager.getInstance().endConnection();
        // Removes queued requests tagged devicesRequests before a new batch is sent.
        App.getInstance().cancelPendingRequests("devicesRequests");

        requestStatus();
    }

    protected void requestStatus() {

        // products is only filled by updateUI, so it is empty until the first resumed rebuild;
        // with nothing to query, the spinner and busy state are stopped and the list is rebuilt
        // instead.
        if(connectedGarden == null || products.isEmpty()) {
            showBusy(false);
            swipeLayout.setRefreshing(false);
            updateUI();
            return;
        }

        //prepare data
        JSONObject postObject = new JSONObject();
        JSONArray devicesArray;

        try {
            devicesArray = new JSONArray();
            for (Product product : products) {
                // Only LoRa children that are not relays are queried. Each one is marked as
                // reached through the web server when the relay exists and is online, and is set
                // online before any reply arrives.
                if (!product.isRelayProduct() && product.isLoRaChild()) {

                    product.communicationData.setByWebSrv(connectedGarden.getRelayProduct() != null && connectedGarden.getRelayProduct().communicationData.isOnline());
                    product.communicationData.setOnline();

                    // The request body is a JSON object whose serialNumbers array holds the serial
                    // number of each queried product.
                    devicesArray.put(product.manufacturerData.getSN());
                }

            }
            postObject.put("serialNumbers", devicesArray);
        } catch (JSONException e) {
        }

        // onProductEvent stops the spinner on either BATCH_DEVICES_UPDATED or
        // BATCH_DEVICES_ERROR_COM.
        connectedGarden.batchDevicesStatus(postObject);
    }

    /**
     * Finds the product and input that own the tapped Input by reference (==), not equals. On
     * bus-connected products the position inside the input's sensor list becomes the sensor index;
     * otherwise it stays 0. Example: the second sensor on input 2 sends input 2 and sensor index
     * 1.
     */
    public void handleSensorClick(Input selectedSensor) {
        for (Product product : products) {
            if (product.isSensorProduct()) {

                int selectedSensorIndex = 0;

                for (int i = 0; i< product.manufacturerData.getNbIn(); i++) {

                    boolean found = false;
                    if (product.usesBusConnectedSensor()) {
                        for (int j = 0; j < product.inputsData.mInputs[i].getSensors().size(); j++) {
                            if (product.inputsData.mInputs[i].getSensors().get(j) == selectedSensor) {
                                selectedSensorIndex = j;
                                found = true;
                                break;
                            }
                        }
                    } else if (product.inputsData.mInputs[i] == selectedSensor) {
                        found = true;
                    }

                    if (found) {
                        // Stores the DataManager device for the matched product in the shared
                        // device field before the detail screen opens.
                        device = DataManager.getInstance().getDevice(product);

                        if (mActivity.connectedGarden != null) {
                            // A LoRa child behind a relay inherits the relay's serial number as
                            // its parent and the relay's network and web-server flags. It is
                            // marked as reached through its parent and set online only when the
                            // relay is online.
                            if (mActivity.connectedGarden.getRelayProduct() != null && product.isLoRaChild()) {
                                device.generalData.setParentSN(mActivity.connectedGarden.getRelayProduct().manufacturerData.getSN());
                                device.communicationData.setByNet(mActivity.connectedGarden.getRelayProduct().communicationData.isByNet());
                                device.communicationData.setByWebSrv(mActivity.connectedGarden.getRelayProduct().communicationData.isByWebSrv());
                                device.communicationData.setByParent(true);
                                if (mActivity.connectedGarden.getRelayProduct().communicationData.isOnline()) {
                                    device.communicationData.setOnline();
                                }
                            } else {
                                device.communicationData.setByParent(false);
                            }

                            //check with ble ??
                            if (device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null) {
                                device.communicationData.setOnline();
                                device.communicationData.setByParent(false);
                            }
                        }

                        // The final online state follows isAccessible, so it can undo the
                        // setOnline calls made above.
                        if (device.communicationData.isAccessible()) {
                            device.communicationData.setOnline();
                        } else {
                            device.communicationData.setOffLine();
                        }

                        Intent intent = new Intent(mActivity, SensorInputDataCollectionActivity.class);
                        // The detail activity receives the input index and the sensor index within
                        // that input.
                        intent.putExtra("fr.welmevio.connectedpool.input", i);
                        intent.putExtra("fr.welmevio.connectedpool.sensorIndex", selectedSensorIndex);
                        //start at the given index
                        startActivity(intent);
                        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

                        // Stops at the first match, so a sensor that appeared in two products
                        // would only open the first one.
                        return;
                    }
                }
            }
        }
    }

// =============================================================================================
// Affichage
// =============================================================================================

    @Override
    public void updateUI() {

        // The superclass update runs even when the fragment is not resumed; only the list rebuild
        // below waits for the resume.
        super.updateUI();

        //wait until fragment is displayed
        if(!isResumed)
            return;

        // The lists are rebuilt from scratch, so removed products and inputs that have been reset
        // disappear from the grid.
        products.clear();
        sensors.clear();

        if(connectedGarden != null)
            products.addAll(connectedGarden.getNxProducts());

        if (connectedGarden != null) {
            for (Product product : products) {

                if (product.isSensorProduct()) {

                    // Walks the first getNbIn entries of mInputs. A reset input is skipped
                    // together with its bus sensors, and a bus-connected product shows each
                    // non-reset sensor of an input instead of the input itself.
                    for (int i = 0; i < product.manufacturerData.getNbIn(); i++) {

                        Input o = product.inputsData.mInputs[i];
                        if (!o.isReset()) {

                            if (product.usesBusConnectedSensor()) {
                                for (Input oo : o.getSensors()) {
                                    if (!oo.isReset() && sensorIsVisible(oo))
                                        sensors.add(oo);
                                }
                            } else {
                                if (sensorIsVisible(o))
                                    sensors.add(o);
                            }
                        }
                    }
                }
            }
        }

        // The adapter is null until onActivityCreated has run.
        if(recyclerViewAdapter != null)
            recyclerViewAdapter.update();
    }

    /**
     * Returns true for every input, so only the reset checks in updateUI decide what is shown.
     */
    private boolean sensorIsVisible(Input sensor) {
        return true;
    }

    // =============================================================================================
    // Callbacks
    // =============================================================================================

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {

        // Events that arrive while the fragment is not resumed are dropped; the rebuild in
        // onResume catches up.
        if (!isResumed)
            return;

        switch (event.type) {
            case ProductEvent.BATCH_DEVICES_UPDATED:

                // Only a successful batch sets these superclass status flags.
                isFirstStatus = false;
                hasBeenRead = true;
                statusHasBeenDone = true;

                swipeLayout.setRefreshing(false);
                showBusy(false);
                updateUI();
                break;

            // Errors and device list changes only stop the spinner and rebuild; the status flags
            // are left as they were.
            case ProductEvent.ERROR_COM:
            case ProductEvent.DEVICE_LIST_DID_UPDATE:
            case ProductEvent.BATCH_DEVICES_ERROR_COM:
                swipeLayout.setRefreshing(false);
                showBusy(false);
                updateUI();
                break;

            default:
                break;
        }

    }


    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent event) {
        // The superclass still handles every Bluetooth event, even when the fragment is not
        // resumed.
        super.onBluetoothEvent(event);

        if (!isResumed)
            return;

        // Example: scans at 0 ms, 200 ms and 900 ms give one updateUI at about 1000 ms, because
        // the later events find delayedRefresh already true.
        if (event.type == BluetoothEvent.BLUETOOTH_SCAN) {
            if (!delayedRefresh) {
                delayedRefresh = true;
                // Clears everything queued on this handler before posting, so at most one refresh
                // is pending.
                UIRefreshHandler.removeCallbacksAndMessages(null);
                UIRefreshHandler.postDelayed(UIRefreshRunnable, 1000);
            }
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectedGardenEvent(ConnectedGardenEvent event) {

        // The superclass handles the event before the resume check, as in the other handlers.
        super.onConnectedGardenEvent(event);

        if (!isResumed)
            return;

        switch (event.type) {
            // After a garden update the busy state is stopped, hasBeenRead is set and the list is
            // rebuilt from the new product data.
            case ConnectedGardenEvent.CONNECTED_GARDEN_DID_UPDATE:
                showBusy(false);
                hasBeenRead = true;
                updateUI();
                break;

            default:
                break;
        }
    }

// =============================================================================================
// utils
    // =============================================================================================

    private class SensorsListAdapter extends SectionedRecyclerViewAdapter {

        /**
         * Registers a single section keyed "sensors" with the localized title; the section keeps
         * the fragment so it can read the live sensors list.
         */
        public SensorsListAdapter(ConnectedGardenNetxDevicesFragment instance) {

            super();

            addSection("sensors", new ConnectedGardenSensorsSection(instance, mActivity.getString(R.string.sensors)));
        }

        public void update() {

            // With no sensors the whole section, header included, is hidden.
            getSection("sensors").setVisible(!sensors.isEmpty());

            // Calls the fragment's recyclerViewAdapter field, which is this adapter once
            // onActivityCreated has run, and rebinds every card.
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

// =============================================================================================
// View Holders
// =============================================================================================

    static class ConnectedGardenSensorsSection extends Section {

        // value used when no measure is available
        private static final double NO_MEASURE = Integer.MAX_VALUE;

        /**
         * The section reads sensors and mActivity through this reference, so it must be the
         * fragment that owns the adapter.
         */
        ConnectedGardenNetxDevicesFragment fragment;
        String title;

        public ConnectedGardenSensorsSection(ConnectedGardenNetxDevicesFragment fragment, String title) {

            super (R.layout.connected_garden_fragments_section_header, R.layout.connected_garden_fragments_generic_listitem);

            this.fragment = fragment;
            this.title = title;
        }

        @Override
        public int getContentItemsTotal() {
            // The count follows the sensors list directly, so any change to that list needs
            // update() before the RecyclerView binds again.
            return fragment.sensors.size();
        }

        @Override
        public int getItemViewTypeForPosition(int relativePosition) {
            // Every sensor card uses the same item layout and view holder.
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {

            ((HeaderViewHolder)holder).tvTitle.setText(title);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new DevicesViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {

            final DevicesViewHolder itemHolder = (DevicesViewHolder)holder;

            final Input input = fragment.sensors.get(position);
            // Each bind stores a new token on the animation view. The asynchronous Lottie callback
            // checks it, so a holder that has been recycled for another sensor does not play the
            // old animation.
            final Object bindToken = new Object();
            itemHolder.bigImageView.setTag(bindToken);

            //picto
            Drawable drawable;

            // The small icon is the equipment type's picture when a type is set, otherwise the
            // picture for the input type.
            if (input.metadata.equipmentType != InputMetaData.EquipmentType.undefined)
                drawable = ContextCompat.getDrawable(fragment.mActivity, input.metadata.equipmentType.getPicto());
            else
                drawable = ContextCompat.getDrawable(fragment.mActivity, input.getType().getTypePicto());

            // mutate gives this drawable its own state, so the white tint does not change other
            // drawables loaded from the same resource.
            drawable.mutate();
            drawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.whitecolor), PorterDuff.Mode.SRC_ATOP);
            itemHolder.smallImageView.setImageDrawable(drawable);

            //top
            if (!input.getName().isEmpty())
                itemHolder.topTextView.setText(input.getName());
            else
                itemHolder.topTextView.setText(input.metadata.equipmentType.getStringRepresentation().isEmpty() ? input.getType().toString() : input.metadata.equipmentType.getStringRepresentation());

            //middle (if any) --> priority to animation/picto/symbols, then text

            double sensorValue = input.getLastComputedMeasure() != null ? input.getLastComputedMeasure().getValue() : NO_MEASURE;

            // The card shows a measure only when one has been computed; a reading equal to
            // NO_MEASURE would also be shown as missing.
            if (sensorValue != NO_MEASURE) {

                int imageId = 0;
                int animationId = 0;
                int textId = 0;
                // Without an equipment type the middle of the card depends on the input type; with
                // one, only door and skydome sensors get an image.
                if (input.metadata.equipmentType == InputMetaData.EquipmentType.undefined) {
                    switch (input.getType()) {
                        case flowmeter:

                                imageId = R.drawable.ic_drop_circle;

                            break;
                        case pressureSensor2:

                            // The spinning turbine plays when a low threshold is set and is below
                            // the value: with threshold 0.5, 1.2 animates and 0.3 shows the
                            // slashed fan.
                            if (input.getLowThreshold() != NO_MEASURE && input.getLowThreshold() < sensorValue)
                                animationId = R.raw.turbine_on;
                            else
                                imageId = R.drawable.ic_fanblades_slash;

                            break;
                        case rainSensor:

                            // A value of exactly 1 means rain; any other value means no rain.
                            if (sensorValue == 1)
                                textId = R.string.rain;
                            else
                                textId = R.string.noRain;

                            break;
                        case pressureSwitchNO:
                        case pressureSwitchNC:

                            // Both normally-open and normally-closed switches read 1 as under
                            // pressure.
                            textId = sensorValue == 1 ? R.string.underPressure : R.string.noPressure;
                            break;

                        default:
                            break;
                    }

                } else {

                    // For both equipment types, 1 shows the open picture and any other value the
                    // closed one.
                    switch (input.metadata.equipmentType) {
                        case doorSensor:
                            imageId = sensorValue == 1 ? R.drawable.ic_door_right_hand_open : R.drawable.ic_door_right_hand_closed;
                            break;
                        case skydomeSensor:
                            imageId = sensorValue == 1 ? R.drawable.ic_window_ceiling : R.drawable.ic_window_ceiling_closed;
                            break;
                        default:
                            break;
                    }
                }

                // The middle of the card uses an animation first, then an image, then a fixed
                // text, and falls back to the formatted value.
                if (animationId != 0) {
                    itemHolder.bigImageView.setVisibility(View.VISIBLE);
                    itemHolder.bigTextView.setVisibility(View.GONE);

                    // The old animation and image are cleared before the asynchronous load, so a
                    // recycled card does not show the previous sensor's content meanwhile.
                    itemHolder.bigImageView.cancelAnimation();
                    itemHolder.bigImageView.setImageDrawable(null);

                    LottieCompositionFactory.fromRawRes(fragment.mActivity, animationId).addListener(new LottieListener<LottieComposition>() {
                        @Override
                        public void onResult(LottieComposition result) {
                            if (itemHolder.bigImageView.getTag() != bindToken)
                                return;
                            itemHolder.bigImageView.setComposition(result);
                            itemHolder.bigImageView.playAnimation();
                        }
                    });

                } else if (imageId != 0) {
                    itemHolder.bigImageView.setVisibility(View.VISIBLE);
                    itemHolder.bigTextView.setVisibility(View.GONE);

                    Drawable drawable2 = ContextCompat.getDrawable(fragment.mActivity, imageId);
                    drawable2.mutate();
                    drawable2.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.whitecolor), PorterDuff.Mode.SRC_ATOP);
                    itemHolder.bigImageView.setImageDrawable(drawable2);
                } else if (textId != 0) {
                    itemHolder.bigImageView.setVisibility(View.GONE);
                    itemHolder.bigTextView.setVisibility(View.VISIBLE);

                    itemHolder.bigTextView.setText(fragment.getString(textId));
                } else {
                    itemHolder.bigImageView.setVisibility(View.GONE);
                    itemHolder.bigTextView.setVisibility(View.VISIBLE);

                    // Liter values of 1000 or more are shown in cubic meters with two decimals:
                    // 2500 L becomes 2.5 before any unit system conversion and is printed as 2.50
                    // when no conversion applies.
                    if (input.getUnitType() == Input.SensorUnit.liter && sensorValue >= 1000) //convert intelligently if possible
                        itemHolder.bigTextView.setText(String.format("%.2f", Input.SensorUnit.cubicMeter.applyUnitSystemConversionIfNeeded(sensorValue / 1000.0)) + " " + Input.SensorUnit.cubicMeter.toString());
                    else {
                        // The number of decimals comes from the unit. A trailing ".0", or ",0" in
                        // locales that format with a comma, is removed, so 12.0 becomes 12 while
                        // 12.50 is kept.
                        String stringValue = String.format("%." + input.getUnitType().getNumberOfDecimals() + "f", input.getUnitType().applyUnitSystemConversionIfNeeded(sensorValue));
                        if (stringValue.endsWith(".0") || stringValue.endsWith(",0") ) { //ends up with .0
                            stringValue = stringValue.substring(0, stringValue.length() - 2);
                        }
                        // The unit is added after a space only when its text is not empty.
                        itemHolder.bigTextView.setText(stringValue + (!input.getUnitType().toString().isEmpty() ? " " + input.getUnitType().toString() : ""));
                    }
                }

                //on définit le timestamp sur le mode d'acquisition des données
                if (Input.isThresholdEvaluatedDaily(input.getType())) {
                    // Inputs evaluated daily show "today"; the others show the formatted timestamp
                    // of the last computed measure.
                    itemHolder.bottomTextView.setText(fragment.getString(R.string.today));
                } else {
                    itemHolder.bottomTextView.setText(WFBLUtils.getRepresentation((WFBLUtils.getDateMillis(input.getLastComputedMeasure().getTimestamp() ))));
                }

            } else {
                // Without a measure the card shows dashes, with the unit if there is one, and an
                // empty bottom line.
                itemHolder.bigImageView.setVisibility(View.GONE);
                itemHolder.bigTextView.setVisibility(View.VISIBLE);
                itemHolder.bigTextView.setText("--" + (!input.getUnitType().toString().isEmpty() ? " " + input.getUnitType().toString() : ""));
                itemHolder.bottomTextView.setText("");
            }

            // A new listener is set on each bind so a recycled card opens the sensor it is showing
            // now.
            itemHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.handleSensorClick(input);
                }
            });

        }

        /**
         * Holds the title view of the section header bound in onBindHeaderViewHolder.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {

                super(itemView);
                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            }
        }

        class DevicesViewHolder extends RecyclerView.ViewHolder {

            View container;
            TextView topTextView;
            TextView bigTextView;
            TextView bottomTextView;
            ImageView smallImageView;
            LottieAnimationView bigImageView;

            public DevicesViewHolder(View itemView) {
                super(itemView);

                container = itemView.findViewById(R.id.cardView);
                topTextView = (TextView) itemView.findViewById(R.id.topTextView);
                bigTextView = (TextView) itemView.findViewById(R.id.bigTextView);
                bottomTextView = (TextView) itemView.findViewById(R.id.bottomTextView);
                smallImageView = (ImageView) itemView.findViewById(R.id.smallImageView);
                bigImageView = (LottieAnimationView) itemView.findViewById(R.id.bigImageView);
                // Once started, an animation loops until cancelAnimation is called when the card
                // is bound again.
                bigImageView.setRepeatCount(LottieDrawable.INFINITE);
            }
        }

    }

    @Override
    public int getPositionInActivity() {
        // Returns this fragment's fixed position, 1, in the hosting activity.
        return 1;
    }

    @Override
    public String getTitle() {
        // The title comes from the application's resources, so it does not need the fragment to be
        // attached.
        return App.getInstance().getString(R.string.watering);
    }

    @Override
    public Integer getBackground() {
        // Returns the irrigation background drawable resource for this fragment.
        return R.drawable.rectangle_irrigation_background;
    }


}
