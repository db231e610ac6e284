/*
 * Lists the pool's controllable programs and outputs as rows in one card, reads their status in
 * batches and sends edited settings back. On each resume the row list is rebuilt from the pool
 * controller's programs, its IPX modules' outputs, the extender's lines and several single-row
 * devices. The fragment then either does a first read, refreshes, or compares changes after
 * returning from an editor screen. Status reads and writes go out as a JSON list of serial
 * numbers. The product events that answer them end the busy state and re-arm the periodic status
 * runnable. Tapping a row opens the matching screen, and for most kinds this marks that an editor
 * was launched.
 */
package fr.welmevio.connectedpool.fragments;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.A2EVoltageRegulatorActivity;
import fr.welmevio.connectedpool.activities.DemoFragmentActivity;
import fr.welmevio.connectedpool.activities.GardenMainActivity;
import fr.welmevio.connectedpool.activities.LightingProgramActivity;
import fr.welmevio.connectedpool.activities.PolytropicHeatPumpActivity;
import fr.welmevio.connectedpool.activities.PoolProgramActivity;
import fr.welmevio.connectedpool.activities.PoolTechOutputActivity;
import fr.welmevio.connectedpool.activities.SmartEnergyActivity;
import fr.welmevio.connectedpool.activities.SterilorEvoOutputActivity;
import fr.welmevio.connectedpool.activities.WaterLevelRegulatorProgramActivity;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.com.web.networking.NetworkingProgram;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.LightingData;
import fr.welmevio.connectedpool.data_model.models.Output;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.PoolTech;
import fr.welmevio.connectedpool.data_model.models.RelayLine;
import fr.welmevio.connectedpool.data_model.models.SterilorEvo;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cette classe est responsable de la lecture et de la transmission de la programmation
 */
public class PoolProgrammingFragment extends WFBLFragment {

    /**
     * Shared instance created lazily by getInstance and dropped by clearInstance. After clearing,
     * the next getInstance call builds a new fragment with empty fields.
     */
    private static PoolProgrammingFragment instance;
    /**
     * Quelle page a été lancée par ce Fragment
     */
    private int mLaunched;

    /**
     * Values of mLaunched. onResume only compares against LAUNCHED_NONE, so any other value set by
     * a row click, here LAUNCHED_PROGRAM, sends the next resume down the check-differences path
     * instead of a refresh.
     */
    private static final int LAUNCHED_NONE = 0;
    private static final int LAUNCHED_PROGRAM = 3;

    /**
     * Products whose status is read and written. It is taken from the connected pool in
     * onActivityCreated and stays empty when there is no pool, which makes onResume skip every
     * read and leaves the send button hidden.
     */
    private ArrayList<Product> controlDevices = new ArrayList<>();
    private CurvesView curvesView;

    private FloatingActionButton mSendButton;
    private View appBarBackground;

    private PoolProgrammingRecyclerViewAdapter recyclerViewAdapter;
    private RecyclerView recyclerView;
    protected SwipeRefreshLayout swipeLayout;

    /**
     * Set to true by the first BATCH_DEVICES_UPDATED event and never reset here, so every later
     * plain resume refreshes instead of running initialChoice.
     */
    private boolean hasBeenRead = false; // pour retenir si la programmation a déjà été lue (ou pas)

    /**
     * Rows in display order, cleared and rebuilt by setupCommandItem on every resume. The section
     * reads it by row position and so does the click handler, so positions must match the list
     * built last.
     */
    private ArrayList<PoolProgrammingFragment.CommandItem> commandItems = new ArrayList<>();

    /**
     * Kind of a row. It selects the label, status text, icon and target screen in
     * onBindItemViewHolder and handleSection1ListClick.
     */
    public enum CommandItemType {
        POOLCOMMAND, POOLTECH, WATERLEVELREGULATOR, POOLEXTENDER, LOWI, A2EVOLTAGEREGULTOR, STERILORXP, AEROXP, POLYTROPICHEATPUMP, STERILOR_EVO
    }

    /**
     * One row: its kind, the product it belongs to, and an index whose meaning depends on the
     * kind. It is the program slot for POOLCOMMAND, the position among the module's outputs with
     * IPX data set for POOLTECH and STERILOR_EVO, the lighting line for POOLEXTENDER, and 0 for
     * single-row kinds.
     */
    static class CommandItem {
        PoolProgrammingFragment.CommandItemType type;
        int index;
        Product device;

        public CommandItem(PoolProgrammingFragment.CommandItemType type, Product device, int index) {
            this.type = type;
            this.device = device;
            this.index = index;
        }
    }

    /**
     * Returns the same fragment on every call until clearInstance runs. Its fields, including
     * commandItems and mLaunched, therefore persist between uses of the instance.
     */
    public static PoolProgrammingFragment getInstance() {
        if (PoolProgrammingFragment.instance == null) {
            PoolProgrammingFragment.instance = new PoolProgrammingFragment();
        }

        return PoolProgrammingFragment.instance;
    }

    /**
     * Nulls the shared reference so the next getInstance builds a fresh fragment; nothing happens
     * when it is already null.
     */
    public static void clearInstance() {
        if (PoolProgrammingFragment.instance != null) {
            PoolProgrammingFragment.instance = null;
        }
    }

    /**
     * Only inflates the layout and looks up views here. The adapter, the device list and the
     * refresh listener are set up in onActivityCreated, which uses mActivity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.pool_programming_fragment, container, false);
        recyclerView = v.findViewById(R.id.recyclerView);

        curvesView = v.findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue);

        mSendButton = v.findViewById(R.id.sendButton);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sending goes through onClickTransmit, which disables this button and stops
                // periodic reads before the write request.
                onClickTransmit(v);
            }
        });

        appBarBackground = v.findViewById(R.id.appBarBackground);
        swipeLayout = v.findViewById(R.id.swipe_container);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // In the garden main and demo host activities the app bar background is hidden. Elsewhere
        // its height grows by the status bar height; for example, a 56 px background with a 24 px
        // status bar becomes 80 px.
        if (mActivity instanceof GardenMainActivity || mActivity instanceof DemoFragmentActivity) {
            appBarBackground.setVisibility(View.GONE);
        } else {
            ViewGroup.LayoutParams appBarBackgroundParam = appBarBackground.getLayoutParams();
            appBarBackgroundParam.height += Utilitaires.getStatusBarHeight(mActivity);
            appBarBackground.setLayoutParams(appBarBackgroundParam);
        }

        // The adapter receives this fragment so its single section can read commandItems and call
        // back into the click handler.
        recyclerViewAdapter = new PoolProgrammingRecyclerViewAdapter(this);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);


        // Without a pool, controlDevices keeps its empty list, and onResume then requests nothing.
        if (mActivity.connectedPool != null) {
            controlDevices = mActivity.connectedPool.getControlDevices();
        }

        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull to refresh takes the same path as the refresh action. Passing null is
                // harmless because onClickRefresh never reads its argument.
                onClickRefresh(null);
            }
        });
        swipeLayout.setColorSchemeResources(R.color.primary, R.color.primary_dark);

        // Pull to refresh is disabled in the demo host activity.
        if (mActivity instanceof DemoFragmentActivity) {
            swipeLayout.setEnabled(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Before any request, each LoRa child of the gateway copies the gateway's serial number as
        // its parent and takes the gateway's network and web server flags. It is also marked
        // online when the gateway is online. Any product with a known Bluetooth device is marked
        // online as well. These flags are what updateSendButton and the batch requests look at.
        if (connectedPool != null) {
            for (Product device : mActivity.connectedPool.getProducts()) {
                if ((mActivity.connectedPool.getGateway() != null) && (device.isLoRaChild())) {
                    device.generalData.setParentSN(mActivity.connectedPool.getGateway().manufacturerData.getSN());
                    device.communicationData.setByNet(mActivity.connectedPool.getGateway().communicationData.isByNet());
                    device.communicationData.setByWebSrv(mActivity.connectedPool.getGateway().communicationData.isByWebSrv());

                    if (mActivity.connectedPool.getGateway().communicationData.isOnline()) {
                        device.communicationData.setOnline();
                    }
                }

                if (device.communicationData.isByBluetooth() && (device.communicationData.getBluetoothDevice() != null)) {
                    device.communicationData.setOnline();
                }

            }
        }

        // Vérifie que le Bluetooth est disponible
        ensureBleIsAvailable();
        // Draws the rows with current data first, so the list is not empty while a read is
        // running.
        updateUI();

        // With products to read there are three cases: returning from an editor, already read
        // once, or first display. With no products nothing is requested.
        if (!controlDevices.isEmpty()) {
            if (mLaunched != LAUNCHED_NONE) {
                // On vient de quitter une page de programmation (ou commandes), on demande le statut, sans effacer
                mLaunched = LAUNCHED_NONE;
                // Compares each product's edited cache with its last read copy, then saves and
                // uploads whatever changed; see checkDifferences.
                checkDifferences();
                // No immediate read on return. The next periodic read is posted after 10000 ms
                // when a pool controller exists and is communicating. Otherwise it waits 30000 ms,
                // including when there is no pool controller.
                mStatusDetectHandler.postDelayed(mStatusDetectRunnable, connectedPool.getPoolController() != null && CommunicationData.isCommunicating(connectedPool.getPoolController()) ? 10000 : 30000);
                updateUI();
            } else if (this.hasBeenRead) {
                // Already read once: read again without turning on the busy overlay that
                // initialChoice uses.
                onClickRefresh(null);
            } else {
                // First display: full read with the busy overlay.
                initialChoice();
            }


        }

        //load data about pools commands and aux
        setupCommandItem();

        // Only the first POOLTECH or STERILOR_EVO row's module is fetched, even when several
        // exist. Success clears the busy state and redraws the list. Failure clears the busy state
        // and shows the no-internet popup.
        Product pelec34 = null;
        for (PoolProgrammingFragment.CommandItem commandItem : commandItems) {
            if (commandItem.type == PoolProgrammingFragment.CommandItemType.POOLTECH || commandItem.type == PoolProgrammingFragment.CommandItemType.STERILOR_EVO) {
                pelec34 = commandItem.device;
                break;
            }
        }
        if (pelec34 != null) {
            this.showBusy(true);
            NetworkingModule.INSTANCE.getModule(pelec34, new Runnable() {
                @Override
                public void run() {
                    PoolProgrammingFragment.this.showBusy(false);
                    PoolProgrammingFragment.this.recyclerViewAdapter.notifyDataSetChanged();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    PoolProgrammingFragment.this.showBusy(false);
                    App.getInstance().getInfoManager().showPopupCross(PoolProgrammingFragment.this.mActivity, PoolProgrammingFragment.this.mActivity.getString(R.string.errorInternetNotAvailable));
                }
            }, false);
        }
    }

    /**
     * Premier chargement : demande le statut des produits s'il y en a
     */
    protected void initialChoice() {
        if (!controlDevices.isEmpty()) {
            // The busy overlay stays on until a batch product event arrives, or until
            // requestStatus clears it itself when it has nothing to send.
            showBusy(true);
            // On demande le statut (tous, et on ne les efface pas)
            mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
            // After the pending periodic read is removed, the Bluetooth connection is ended and
            // requests tagged devicesRequests are cancelled, so the new batch read starts without
            // them.
            BleManager.getInstance().endConnection();
            App.getInstance().cancelPendingRequests("devicesRequests");

            requestStatus();
        } else {
            // No products: just redraw, which also hides the send button because no product has a
            // last read copy.
            updateUI();
        }
    }

    /**
     * Rebuilds commandItems in a fixed order. First come the pool controller's programs and the
     * outputs of its IPX modules. Then the water level regulator, the extender's lines, the A2e
     * voltage regulator, the two-wire power monitoring controller and the polytropic heat pump
     * controller. With no pool the list is left empty.
     */
    public void setupCommandItem() {
        commandItems.clear();
        if (connectedPool == null) {
            return;
        }

        if (connectedPool.getPoolController() != null) {
            Product pumpController = connectedPool.getPoolController();
            // One row per program slot that is not reset. For example, four slots with slot 2
            // reset give rows with indexes 0, 1 and 3, so the stored index is the slot, not the
            // row position.
            for (int i = 0; i < pumpController.poolProgramming.mPrograms.length; i++) {
                if (!pumpController.poolProgramming.mPrograms[i].isReset()) {
                    PoolProgrammingFragment.CommandItem commandItem = new PoolProgrammingFragment.CommandItem(PoolProgrammingFragment.CommandItemType.POOLCOMMAND, pumpController, i);
                    commandItems.add(commandItem);
                }
            }


            //add ipxDevice
            if (pumpController.ipxData != null) {
                // Each serial number listed in the controller's IPX data is looked up in the data
                // manager. Unknown serials and modules of other IPX types add no rows.
                for (int i = 0; i < pumpController.ipxData.getIpxModules().size(); i++) {
                    String serialNumber = pumpController.ipxData.getIpxModules().get(i);
                    Product module = DataManager.getInstance().getDevice(serialNumber);

                    if (module != null && (module.ipxData.getmIpxType() == CtesWFBL.MIPXTYPE_POOLTECH || module.ipxData.getmIpxType() == CtesWFBL.MIPXTYPE_STERILOR_EVO)) {
                        JSONObject dataJSON = module.ipxData.getIpxDataJson();
                        // Rows are added only once the module's JSON holds configurationCode.
                        // There is one row per output with IPX data set, and j indexes that
                        // filtered list, which is the list the launch and bind code read back.
                        if (dataJSON != null && dataJSON.has("configurationCode")) {
                            for (int j = 0; j < module.outputsWithIpxDataSetted().size(); j++) {
                                if ((module.ipxData.getmIpxType() == CtesWFBL.MIPXTYPE_POOLTECH)) {
                                    PoolProgrammingFragment.CommandItem commandItem = new PoolProgrammingFragment.CommandItem(PoolProgrammingFragment.CommandItemType.POOLTECH, module, j);
                                    commandItems.add(commandItem);
                                } else if ((module.ipxData.getmIpxType() == CtesWFBL.MIPXTYPE_STERILOR_EVO)) {
                                    PoolProgrammingFragment.CommandItem commandItem = new PoolProgrammingFragment.CommandItem(PoolProgrammingFragment.CommandItemType.STERILOR_EVO, module, j);
                                    commandItems.add(commandItem);
                                }
                            }
                        }
                    }
                }
            }


        }

        // Single-row devices always use index 0.
        if (connectedPool.getWaterLevelRegulator() != null) {
            PoolProgrammingFragment.CommandItem commandItem = new PoolProgrammingFragment.CommandItem(PoolProgrammingFragment.CommandItemType.WATERLEVELREGULATOR, connectedPool.getWaterLevelRegulator(), 0);
            commandItems.add(commandItem);
        }


        if (connectedPool.getPoolExtender() != null) {
            // One row per lighting line whose auxiliary type is not undefined; the row index is
            // the line number.
            for (int i = 0; i < connectedPool.getPoolExtender().lightingData.mLines.length; i++) {
                if (connectedPool.getPoolExtender().lightingData.mLines[i].poolAuxiliaryType != PoolProgramming.PoolProgram.PoolProgramType.undefined) {
                    PoolProgrammingFragment.CommandItem commandItem = new PoolProgrammingFragment.CommandItem(PoolProgrammingFragment.CommandItemType.POOLEXTENDER, connectedPool.getPoolExtender(), i);
                    commandItems.add(commandItem);
                }
            }
        }

        if (connectedPool.getA2eVoltageRegulator() != null) {
            PoolProgrammingFragment.CommandItem commandItem = new PoolProgrammingFragment.CommandItem(PoolProgrammingFragment.CommandItemType.A2EVOLTAGEREGULTOR, connectedPool.getA2eVoltageRegulator(), 0);
            commandItems.add(commandItem);
        }

        if (connectedPool.getTwoWirePowerMonitoringController() != null) {
            PoolProgrammingFragment.CommandItem commandItem = new PoolProgrammingFragment.CommandItem(PoolProgrammingFragment.CommandItemType.LOWI, connectedPool.getTwoWirePowerMonitoringController(), 0);
            commandItems.add(commandItem);
        }

        if (connectedPool.getPolytropicHeatPumpController() != null) {
            PoolProgrammingFragment.CommandItem commandItem = new PoolProgrammingFragment.CommandItem(PoolProgrammingFragment.CommandItemType.POLYTROPICHEATPUMP, connectedPool.getPolytropicHeatPumpController(), 0);
            commandItems.add(commandItem);
        }
    }

    /**
     * Quand on clique sur "Rafraichir"
     *
     * @param v
     */
    public void onClickRefresh(View v) {
        // Ignored while the fragment is not resumed. Unlike initialChoice, it leaves the busy
        // overlay off; the pull spinner, when used, is stopped by showBusy(false) or by
        // requestStatus.
        if (!isResumed) {
            return;
        }

        // On demande le statut (tous, et on ne les efface pas)
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        // Ends the Bluetooth connection and cancels queued devicesRequests, so the new batch read
        // starts without them.
        BleManager.getInstance().endConnection();
        App.getInstance().cancelPendingRequests("devicesRequests");

        requestStatus();
    }

    /**
     * Body of the periodic status runnable: each run sends one batch status request. It is posted
     * again by onProductEvent after each update or write and by onResume after an editor returns,
     * so no new read is scheduled while no answer arrives.
     */
    @Override
    protected void fonctionRunnableStatusDetect() {
        // Handler qui réitère la lecture du statut
        requestStatus();

    }

    /**
     * Envoie les réglages des produits lus
     */
    protected void configRequest() {
        // Busy stays on until onProductEvent sees the written or error event, or until one of the
        // two early exits below clears it.
        showBusy(true);

        if (connectedPool != null) {
            if (!controlDevices.isEmpty()) {
                JSONObject jsonRequest = new JSONObject();
                try {
                    JSONArray serialNumbersJSON = new JSONArray();
                    for (Product controlDevice : controlDevices) {
                        // Only products that are not relay products and already have a last read
                        // copy are listed, so nothing is written for a product never read. Their
                        // routing flags are refreshed first, the same way as in requestStatus.
                        if (!controlDevice.isRelayProduct() && DataManager.getInstance().getLastDevice(controlDevice) != null) {
                            if ((connectedPool.getGateway() != null) && (controlDevice.isLoRaChild())) {
                                controlDevice.communicationData.setByWebSrv(connectedPool.getGateway().communicationData.isByWebSrv());

                                if (connectedPool.getGateway().communicationData.isOnline()) {
                                    controlDevice.communicationData.setOnline();
                                }
                            } else {
                                // Products that are not LoRa children of a gateway are set not to
                                // route through the web server.
                                controlDevice.communicationData.setByWebSrv(false);
                            }

                            if (controlDevice.communicationData.isByBluetooth() && (controlDevice.communicationData.getBluetoothDevice() != null)) {
                                controlDevice.communicationData.setOnline();
                            }

                            serialNumbersJSON.put(controlDevice.manufacturerData.getSN());
                        }
                    }
                    // Request body shape: {"serialNumbers": [sn1, sn2, ...]}, in controlDevices
                    // order.
                    jsonRequest.put("serialNumbers", serialNumbersJSON);
                } catch (JSONException e) {
                }

                // The body goes to the pool's batch write. The answer is handled as
                // BATCH_DEVICES_WRITTEN or BATCH_DEVICES_ERROR_COM in onProductEvent.
                connectedPool.batchDevicesWrite(jsonRequest);
            } else {
                // Si jamais la liste des produits est vide, alors on s'arrete là
                showBusy(false);
                updateUI();
            }
        } else {
            showBusy(false);
            updateUI();
        }
    }


    /**
     * Demande le statut de tous les produits
     */
    protected void requestStatus() {
        // Unlike configRequest, every product in controlDevices is listed here, including relay
        // products and products never read.
        if (this.connectedPool != null) {
            if (!(this.controlDevices.isEmpty())) {
                JSONObject jsonRequest = new JSONObject();
                try {
                    JSONArray serialNumbersJSON = new JSONArray();
                    for (Product controlDevice : controlDevices) {
                        if ((connectedPool.getGateway() != null) && (controlDevice.isLoRaChild())) {
                            controlDevice.communicationData.setByWebSrv(connectedPool.getGateway().communicationData.isByWebSrv());
                            if (connectedPool.getGateway().communicationData.isOnline()) {
                                controlDevice.communicationData.setOnline();
                            }
                        } else {
                            controlDevice.communicationData.setByWebSrv(false);
                        }

                        if (controlDevice.communicationData.isByBluetooth() && (controlDevice.communicationData.getBluetoothDevice() != null)) {
                            controlDevice.communicationData.setOnline();
                        }

                        serialNumbersJSON.put(controlDevice.manufacturerData.getSN());
                    }
                    jsonRequest.put("serialNumbers", serialNumbersJSON);
                } catch (JSONException e) {
                }
                // The answer is handled in onProductEvent, where an update ends the busy state and
                // schedules the next read 30000 ms later.
                this.connectedPool.batchDevicesStatus(jsonRequest);
            } else {
                // No request is sent in this branch, so the spinner and busy state are cleared
                // here directly.
                swipeLayout.setRefreshing(false);
                showBusy(false);
                updateUI();
            }
        } else {
            swipeLayout.setRefreshing(false);
            showBusy(false);
            updateUI();
        }
    }


    /**
     * Opens the screen for the tapped row, using position1 as an index into commandItems because
     * the adapter has a single section. The kinds that set mLaunched make the next onResume run
     * checkDifferences instead of a plain refresh.
     */
    private void handleSection1ListClick(int position1) {
        PoolProgrammingFragment.CommandItem commandItem = commandItems.get(position1);

        switch (commandItem.type) {
            case POOLCOMMAND: {
                // Passes the program slot stored in the row, not the row position; for example,
                // the row showing slot 3 sends programIndex 3.
                mLaunched = LAUNCHED_PROGRAM;

                Intent intent = new Intent(mActivity, PoolProgramActivity.class);
                intent.putExtra("programIndex", commandItem.index);
                startActivity(intent);

                mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;
            }

            // Opens the output editor only when the device passes its treatment-device check and
            // its IPX JSON has configurationCode. mLaunched is not set here, so returning from
            // this screen takes the refresh path in onResume.
            case POOLTECH: {
                if (commandItem.device.isPoolTechIPXTreatmentDevice()) {
                    JSONObject dataJSON = commandItem.device.ipxData.getIpxDataJson();
                    if (dataJSON != null && dataJSON.has("configurationCode")) {
                        launchPoolTechOutputManagement(position1, commandItem.index);
                    }
                }

                break;
            }


            case STERILOR_EVO: {
                if (commandItem.device.isSterilorEvoIPXTreatmentDevice()) {
                    JSONObject dataJSON = commandItem.device.ipxData.getIpxDataJson();
                    if (dataJSON != null && dataJSON.has("configurationCode")) {
                        launchSterilorEvoOutputManagement(position1, commandItem.index);
                    }
                }
                break;
            }

            case WATERLEVELREGULATOR: {
                mLaunched = LAUNCHED_PROGRAM;

                Intent intent = new Intent(mActivity, WaterLevelRegulatorProgramActivity.class);
                // The water level regulator has a single program, so programIndex is always 0.
                intent.putExtra("programIndex", 0);
                startActivity(intent);

                mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;
            }

            case POOLEXTENDER: {
                mLaunched = LAUNCHED_PROGRAM;
                // Stores the row's product in the device field before opening the lighting editor,
                // which receives the line number as programIndex.
                device = commandItem.device;

                Intent intent = new Intent(mActivity, LightingProgramActivity.class);
                intent.putExtra("programIndex", commandItem.index);
                startActivity(intent);

                mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;
            }

            case A2EVOLTAGEREGULTOR: {
                mLaunched = LAUNCHED_PROGRAM;

                Intent intent = new Intent(mActivity, A2EVoltageRegulatorActivity.class);
                // The regulator is identified by the serial number of the pool's regulator, not by
                // the row's product.
                intent.putExtra("voltageRegulatorSerialNumber", connectedPool.getA2eVoltageRegulator().manufacturerData.getSN());
                intent.putExtra("outputIndex", 0);
                startActivity(intent);

                mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;
            }

            case LOWI: {
                mLaunched = LAUNCHED_PROGRAM;

                Intent intent = new Intent(mActivity, SmartEnergyActivity.class);
                // The smart energy screen receives the pool's remote identifier instead of a
                // product.
                intent.putExtra("connectedPool", connectedPool.getRemoteIdentifier());
                startActivity(intent);

                mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;
            }

            case STERILORXP: {
                // Opens another installed app by package name. When it is not installed, the
                // launch intent is null and the tap does nothing.
                Intent intent = this.getContext().getPackageManager().getLaunchIntentForPackage("com.sterilor.app");
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            }

            case AEROXP: {
                // Same as the previous case, for a different package.
                Intent intent = this.getContext().getPackageManager().getLaunchIntentForPackage("com.aspool.app.aero");
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            }

            case POLYTROPICHEATPUMP: {
                mLaunched = LAUNCHED_PROGRAM;

                Intent intent = new Intent(mActivity, PolytropicHeatPumpActivity.class);
                // Passes both the pool's remote identifier and the row index, which is always 0
                // for this kind.
                intent.putExtra("connectedPool", connectedPool.getRemoteIdentifier());
                intent.putExtra("programIndex", commandItem.index);
                startActivity(intent);

                mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;
            }
        }
    }


    /**
     * Builds the PoolTech output editor intent from the module and controller serial numbers, the
     * output index within the module's outputs with IPX data, and a sensor input index chosen from
     * the output type. Nothing is launched when the row's device or the pool controller is null.
     */
    public void launchPoolTechOutputManagement(int position1, int index) {
        Intent intent = new Intent(mActivity, PoolTechOutputActivity.class);

        Product poolTechDevice = commandItems.get(position1).device;
        Product pumpController = connectedPool.getPoolController();
        if (poolTechDevice != null && pumpController != null) {


            intent.putExtra("poolTechDeviceSerialNumber", poolTechDevice.manufacturerData.getSN());
            intent.putExtra("pumpControllerSerialNumber", pumpController.manufacturerData.getSN());

            //selection des input relative à l'output
            PoolTech.Output currentOutput = PoolTech.Output.Companion.parseFromJson(poolTechDevice.outputsWithIpxDataSetted().get(index).getIpxDataJSON());
            // Stays -1 when the output type has no matching sensor kind or no input of that kind
            // exists. For example, a PHREGULATOR output on a module with inputs [chlorine,
            // pHSensor] gets inputIndex 1.
            int currentInput = -1;

            // Controller, electrolyzer and chlorine dispenser outputs use the first chlorine or
            // redox sensor input, whichever comes first in the array.
            if (currentOutput.getType() == PoolTech.IpxOutputType.CONTROLLER || currentOutput.getType() == PoolTech.IpxOutputType.ELECTROLYZER || currentOutput.getType() == PoolTech.IpxOutputType.CHLORINEDISPENSER) {
                currentInput = -1;
                for (int input = 0; input < poolTechDevice.inputsData.mInputs.length; input++) {
                    Input i = poolTechDevice.inputsData.mInputs[input];
                    if (i.getType() == Input.SensorType.chlorine || i.getType() == Input.SensorType.redoxSensor) {
                        currentInput = input;
                        break;
                    }
                }
            } else if (currentOutput.getType() == PoolTech.IpxOutputType.PHREGULATOR) {
                //pH
                currentInput = -1;
                for (int input = 0; input < poolTechDevice.inputsData.mInputs.length; input++) {
                    Input i = poolTechDevice.inputsData.mInputs[input];
                    if (i.getType() == Input.SensorType.pHSensor) {
                        currentInput = input;
                        break;
                    }
                }
            }

            // -1 is passed as is when no matching input was found.
            intent.putExtra("inputIndex", currentInput);

            intent.putExtra("outputIndex", index);

            startActivity(intent);
            mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }

    /**
     * Same flow as launchPoolTechOutputManagement for SterilorEvo outputs. Here only electrolyzer
     * and chlorine dispenser outputs look for a chlorine or redox input, and PHREGULATOR looks for
     * a pH input.
     */
    public void launchSterilorEvoOutputManagement(int position1, int index) {
        Intent intent = new Intent(mActivity, SterilorEvoOutputActivity.class);

        Product sterilorEvoDevice = commandItems.get(position1).device;
        Product pumpController = connectedPool.getPoolController();
        if (sterilorEvoDevice != null && pumpController != null) {


            intent.putExtra("sterilorEvoDeviceSerialNumber", sterilorEvoDevice.manufacturerData.getSN());
            intent.putExtra("pumpControllerSerialNumber", pumpController.manufacturerData.getSN());

            //selection des input relative à l'output
            SterilorEvo.Output currentOutput = SterilorEvo.Output.Companion.parseFromJson(sterilorEvoDevice.outputsWithIpxDataSetted().get(index).getIpxDataJSON());
            int currentInput = -1;

            // For example, an ELECTROLYZER output on inputs [pHSensor, redoxSensor] gets
            // inputIndex 1; any other type leaves -1.
            if (currentOutput.getType() == SterilorEvo.IpxOutputType.ELECTROLYZER || currentOutput.getType() == SterilorEvo.IpxOutputType.CHLORINEDISPENSER) {
                currentInput = -1;
                for (int input = 0; input < sterilorEvoDevice.inputsData.mInputs.length; input++) {
                    Input i = sterilorEvoDevice.inputsData.mInputs[input];
                    if (i.getType() == Input.SensorType.chlorine || i.getType() == Input.SensorType.redoxSensor) {
                        currentInput = input;
                        break;
                    }
                }
            } else if (currentOutput.getType() == SterilorEvo.IpxOutputType.PHREGULATOR) {
                //pH
                currentInput = -1;
                for (int input = 0; input < sterilorEvoDevice.inputsData.mInputs.length; input++) {
                    Input i = sterilorEvoDevice.inputsData.mInputs[input];
                    if (i.getType() == Input.SensorType.pHSensor) {
                        currentInput = input;
                        break;
                    }
                }
            }

            intent.putExtra("inputIndex", currentInput);

            intent.putExtra("outputIndex", index);

            startActivity(intent);
            mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }

    /**
     * After the superclass handles the event, a pool update received while resumed re-applies
     * gateway routing. It covers controlDevices only, whereas onResume covers all of the pool's
     * products.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectedPoolEvent(ConnectedPoolEvent event) {
        super.onConnectedPoolEvent(event);

        if (isResumed && event.type == ConnectedPoolEvent.CONNECTED_POOL_DID_UPDATE && mActivity.connectedPool != null) {
            for (Product device : controlDevices) {
                if ((mActivity.connectedPool.getGateway() != null) && (device.isLoRaChild())) {
                    device.generalData.setParentSN(mActivity.connectedPool.getGateway().manufacturerData.getSN());
                    device.communicationData.setByNet(mActivity.connectedPool.getGateway().communicationData.isByNet());
                    device.communicationData.setByWebSrv(mActivity.connectedPool.getGateway().communicationData.isByWebSrv());

                    if (mActivity.connectedPool.getGateway().communicationData.isOnline()) {
                        device.communicationData.setOnline();
                    }
                }

                if (device.communicationData.isByBluetooth() && (device.communicationData.getBluetoothDevice() != null)) {
                    device.communicationData.setOnline();
                }

            }
        }
    }

    /**
     * Redraws the rows through the adapter, which also toggles the footer, then recomputes the
     * send button. The null check covers calls made before onActivityCreated has built the
     * adapter.
     */
    @Override
    public void updateUI() {
        super.updateUI();

        if (recyclerViewAdapter != null){
            recyclerViewAdapter.update();
        }

        updateSendButton();
    }

    /**
     * Events are ignored while the fragment is not resumed, so an answer arriving while an editor
     * is open does not re-arm polling.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {
        if (isResumed) {
            switch (event.type) {

                case ProductEvent.BATCH_DEVICES_ERROR_COM:
                    // A communication error ends the busy state but posts no new periodic read;
                    // reading starts again on refresh or resume.
                    showBusy(false);
                    updateUI();
                    break;

                case ProductEvent.BATCH_DEVICES_UPDATED:
                    // On the first status answer, each product's cache takes its programming from
                    // the last read copy, or from the product itself when there is none, then
                    // takes the status from the product. checkDifferences later compares edits
                    // against this cache.
                    if (isFirstStatus) {
                        // Au tout début, on doit actualiser la cache avec la programmation et le statut
                        for (Product device : controlDevices) {
                            if (DataManager.getInstance().getLastDevice(device) != null) {
                                DataManager.getInstance().getLastDevice(device).copyProgrammingTo(DataManager.getInstance().getDeviceCache(device));
                            } else {
                                device.copyProgrammingTo(DataManager.getInstance().getDeviceCache(device));
                            }
                            device.copyStatusTo(DataManager.getInstance().getDeviceCache(device));
                        }
                    }

                    // Marks that a read has happened, so later resumes refresh instead of running
                    // initialChoice.
                    isFirstStatus = false;
                    hasBeenRead = true;
                    statusHasBeenDone = true;
                    updateUI();
                    showBusy(false);
                    // On relance le fonctionRunnableStatusDetect
                    mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000);
                    break;

                case ProductEvent.BATCH_DEVICES_WRITTEN:
                    updateUI();
                    showBusy(false);
                    // After a write, polling resumes 30000 ms later, re-arming the runnable that
                    // onClickTransmit removed.
                    mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000);
                    break;
            }
        }
    }

    @Override
    public void onClickTransmit(View v) {
        // The button stays disabled until updateUI recomputes it, for example after the written
        // event.
        enableView(mSendButton, false);
        // Arret du runnable
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        configRequest();
    }

    /**
     * Hidden when no product has a last read copy. Visible as soon as one has. Enabled when any
     * read product is online or is a LoRa child of an online gateway. For example, read products
     * [offline A, online B] give a visible, enabled button; [offline A, offline B] give a visible,
     * disabled one.
     */
    protected void updateSendButton() {
        mSendButton.setVisibility(View.INVISIBLE);
        for (Product controlDevice : controlDevices) {
            // Si l'un des produit a été lu, on veut afficher le bouton de transmission, mais il peut être désactivé
            if (DataManager.getInstance().getLastDevice(controlDevice) != null) {
                mSendButton.setVisibility(View.VISIBLE);
                if (controlDevice.communicationData.isOnline() || (connectedPool.getGateway() != null && connectedPool.getGateway().communicationData.isOnline() && controlDevice.isLoRaChild())) {
                    enableView(mSendButton, true);
                    break;
                } else {
                    enableView(mSendButton, false);
                }
            }
        }

        // Cas d'un accès limité, on ne souhaite pas l'envoi dans ce cas la et donc cacher le bouton envoyer
        if (connectedPool != null && Boolean.TRUE.equals(connectedPool.getLimitedAccess())) {
            // This check runs after the loop, so limited access hides the button whatever the loop
            // decided. Boolean.TRUE.equals treats a null limited-access value as not limited.
            mSendButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public String getTitle() {
        // Title taken from the commands string resource.
        return App.getInstance().getString(R.string.commands);
    }

    /**
     * For each control device of the pool, compares its cache with the last read copy, or with the
     * product itself when never read. Any difference saves the cache as current. A configuration
     * difference uploads the module and a programming difference uploads the programs. It walks
     * the pool's current control devices rather than the controlDevices list.
     */
    @Override
    protected void checkDifferences() {
        super.checkDifferences();
        // Check pour les comparaisons
        for (Product controlDevice : mActivity.connectedPool.getControlDevices()) {
            Product currentDevice;
            if (DataManager.getInstance().getLastDevice(controlDevice) != null) {
                currentDevice = DataManager.getInstance().getLastDevice(controlDevice);
            } else {
                currentDevice = controlDevice;
            }

            boolean configurationDifferent = DataManager.getInstance().getDeviceCache(controlDevice).isConfigurationDifferent(currentDevice);
            boolean programmingDifferent = DataManager.getInstance().getDeviceCache(controlDevice).isProgrammingDifferent(currentDevice);
            // Saving happens when either the configuration or the programming differs; both flags
            // are still checked separately below.
            boolean needToSave = configurationDifferent;
            if (programmingDifferent) {
                needToSave = true;
            }


            if (needToSave) {
                // On passe les nouveaux réglages en actuels
                DataManager.getInstance().saveCurrent(DataManager.getInstance().getDeviceCache(controlDevice));
            }

            if (configurationDifferent) {
                // Both callbacks are null, so the upload result is not observed here.
                NetworkingModule.INSTANCE.updateIJCModule(DataManager.getInstance().getDeviceCache(controlDevice), (Runnable) null, null);
            }

            if (programmingDifferent) {
                NetworkingProgram.INSTANCE.updateIJCPrograms(DataManager.getInstance().getDeviceCache(controlDevice));
            }
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent event) {
        super.onBluetoothEvent(event);

        // Only a scan event for one of controlDevices, received while resumed with a pool, updates
        // routing flags.
        if (isResumed && (connectedPool != null) && (controlDevices.contains(event.product)) && event.type == BluetoothEvent.BLUETOOTH_SCAN) {
            // Routing flags are set on the product the data manager returns for the scanned
            // product.
            Product device = DataManager.getInstance().getDevice(event.product);

            if ((mActivity.connectedPool.getGateway() != null) && (device.isLoRaChild())) {
                device.generalData.setParentSN(mActivity.connectedPool.getGateway().manufacturerData.getSN());
                device.communicationData.setByNet(mActivity.connectedPool.getGateway().communicationData.isByNet());
                device.communicationData.setByWebSrv(mActivity.connectedPool.getGateway().communicationData.isByWebSrv());

                if (mActivity.connectedPool.getGateway().communicationData.isOnline()) {
                    device.communicationData.setOnline();
                }
            }

            if (device.communicationData.isByBluetooth() && (device.communicationData.getBluetoothDevice() != null)) {
                device.communicationData.setOnline();
            }
        }
    }

    @Override
    protected void handleDeviceUpdate(Product device) {
        // Only pool controller products trigger this while resumed. The module update popup is
        // shown when a last read copy exists and hidden otherwise, then the list is redrawn.
        if (isResumed && device.isPoolControllerProduct()) {
            if (DataManager.getInstance().getLastDevice(device) != null) {
                App.getInstance().showModuleUpdatePopup(mActivity);
            } else {
                App.getInstance().hideModuleUpdatePopup();
            }

            updateUI();
        }
    }

    @Override
    protected void showBusy(boolean showBusy) {
        // Clearing the busy state also stops the pull-to-refresh spinner, so every path that ends
        // a read clears both.
        super.showBusy(showBusy);

        // Arret du swipe to refresh
        if (!showBusy && swipeLayout.isRefreshing()) {
            swipeLayout.setRefreshing(false);
        }
    }

    @Override
    public int getPositionInActivity() {
        // Fixed position reported to the hosting activity.
        return 3;
    }



    /**
     * Holds one section keyed "0" with an empty title that draws every row. update() shows the
     * footer only while the pool controller is communicating.
     */
    private class PoolProgrammingRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        public PoolProgrammingRecyclerViewAdapter(PoolProgrammingFragment activity) {
            addSection(String.valueOf(0), new PoolProgrammingSection(activity, "", 0));
        }

        /**
         * Footer on when a pool controller exists and is communicating, off otherwise, followed by
         * a full rebind.
         */
        public void update() {
            if (connectedPool != null && connectedPool.getPoolController() != null && CommunicationData.isCommunicating(connectedPool.getPoolController())) {
                getSection(String.valueOf(0)).setHasFooter(true);
            } else {
                getSection(String.valueOf(0)).setHasFooter(false);
            }

            // Goes through the fragment's recyclerViewAdapter field, which points to this adapter
            // after onActivityCreated.
            recyclerViewAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Binds the header, the rows and the footer. The row count is the fragment's commandItems
     * size, and row position n binds commandItems.get(n).
     */
    static class PoolProgrammingSection extends Section {

        String title;
        int index;
        PoolProgrammingFragment fragment;

        public PoolProgrammingSection(PoolProgrammingFragment fragment, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);
            this.fragment = fragment;
            this.title = title;
            this.index = index;
        }


        @Override
        public int getContentItemsTotal() {
            // Read on every layout pass, so rows follow the latest setupCommandItem result once
            // notifyDataSetChanged runs.
            return fragment.commandItems.size();

        }


        /**
         * Cached views of one row. ivAlert shows a gray arrow icon set once here; POOLTECH and
         * STERILOR_EVO rows toggle its visibility.
         */
        class PoolProgrammingViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final LinearLayout container;

            public PoolProgrammingViewHolder(View itemView) {
                super(itemView);

                ivProduct = itemView.findViewById(R.id.productImageView);

                ivAlert = itemView.findViewById(R.id.alertImageView);
                tvTitle = itemView.findViewById(R.id.titleTextView);
                tvStatus = itemView.findViewById(R.id.infoTextView);

                container = itemView.findViewById(R.id.container);

                Drawable drawable = ContextCompat.getDrawable(fragment.mActivity, R.drawable.action_arrow);
                // mutate gives this drawable its own state, so the gray filter does not change
                // other uses of the same resource.
                drawable.mutate();
                drawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(drawable);
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int itemViewType) {
            return new PoolProgrammingViewHolder(view);
        }

        /**
         * Chooses the title, status text and icon by row kind. It first looks for the controller's
         * first poolPump program. With no pump, or an inactive one, the POOLTECH and STERILOR_EVO
         * icons are drawn gray.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {

            final PoolProgrammingViewHolder holder = (PoolProgrammingViewHolder) viewHolder;

            PoolProgrammingFragment.CommandItem commandItem = fragment.commandItems.get(position);

            // balloon is only checked for null; pump stays null when there is no controller or no
            // poolPump program.
            Product balloon = this.fragment.connectedPool.getPoolController();
            PoolProgramming.PoolProgram pump;
            if (balloon != null) {
                pump = null;
                for (PoolProgramming.PoolProgram program : this.fragment.connectedPool.getPoolController().poolProgramming.mPrograms) {
                    if (program.programType == PoolProgramming.PoolProgram.PoolProgramType.poolPump) {
                        pump = program;
                        break;
                    }
                }
            } else {
                pump = null;
            }


            switch (commandItem.type) {
                case POOLCOMMAND: {
                    Product device = commandItem.device;
                    // Une programmation aura soit le nom du scénario, soit le nom par défaut
                    PoolProgramming.PoolProgram program = device.poolProgramming.mPrograms[commandItem.index];
                    String deviceText;

                    String programName = program.mName;
                    // An empty custom name falls back to the program's default name.
                    if (!programName.isEmpty()) {
                        deviceText = programName;
                    } else {
                        deviceText = program.getDefaultName();
                    }
                    holder.tvTitle.setText(deviceText);

                    // Permet d'afficher la mode de fonctionnement (On, Off, Automatique)
                    PoolProgramming.PoolProgram.PoolProgramMode mode = program.mode;
                    String infoText = "";

                    // Mode text is OFF or ON in upper case, or the automatic string; other modes
                    // leave it empty.
                    switch (mode) {
                        case off:
                            infoText = fragment.getString(R.string.off).toUpperCase();
                            break;
                        case on:
                            infoText = fragment.getString(R.string.on).toUpperCase();
                            break;
                        case auto:
                            infoText = fragment.getString(R.string.automatic);
                            break;
                    }

                    // Backwash programs start with no mode text.
                    if (program.programType == PoolProgramming.PoolProgram.PoolProgramType.backwash) {
                        // Pas de mode affiché pour le lavage
                        infoText = "";
                    }


                    // Si le produit n'est pas en cours de communication, on détaille l'état
                    if (!CommunicationData.isCommunicating(device)) {
                        // State details are added only while the device is not communicating;
                        // during communication only the mode text from above is shown.
                        switch (program.programType) {
                            case poolPump:
                                switch (program.state) {
                                    // The suffix is added only when it is new information.
                                    // Inactive under a mode other than off appends ", " and the
                                    // lowercase inactive string; active under a mode other than on
                                    // appends the active string the same way.
                                    case inactive:
                                        if (mode != PoolProgramming.PoolProgram.PoolProgramMode.off) {
                                            infoText += ", " + fragment.getString(R.string.inactive).toLowerCase();
                                        }
                                        break;
                                    case active:
                                        if (mode != PoolProgramming.PoolProgram.PoolProgramMode.on) {
                                            infoText += ", " + fragment.getString(R.string.active).toLowerCase();
                                        }
                                        break;
                                    case manual:
                                        // Manual replaces the text with the forced-on string and
                                        // the remaining duration split by 60. For example, 125
                                        // gives "02:05", from 125/60 = 2 and 125%60 = 5. A zero
                                        // duration leaves the mode text.
                                        if (program.remainingDuration > 0) {
                                            infoText = fragment.getString(R.string.forcedOn);
                                            infoText += " " + String.format("%02d:%02d", program.remainingDuration / 60, (program.remainingDuration % 60));
                                        }
                                        break;
                                    case boost:
                                        infoText = fragment.getString(R.string.boost);
                                        // Boost always shows the split duration, so 0 shows
                                        // "00:00".
                                        infoText += " " + String.format("%02d:%02d", program.remainingDuration / 60, (program.remainingDuration % 60));
                                        break;
                                    case frostFree:
                                        // Frost protection text, with the split duration only when
                                        // above zero.
                                        infoText = fragment.getString(R.string.frostProtection);
                                        if (program.remainingDuration > 0) {
                                            infoText += " " + String.format("%02d:%02d", program.remainingDuration / 60, (program.remainingDuration % 60));
                                        }
                                        break;
                                }

                                // Jours de pause
                                if (program.pauseDays > 0) {
                                    // Pause days replace everything above: 1 shows the today
                                    // string, and 3 shows "3 " followed by the days string.
                                    infoText = fragment.getString(R.string.paused) + " : " + (program.pauseDays == 1 ? fragment.getString(R.string.today) : program.pauseDays + " " + fragment.getString(R.string.days));
                                }

                                // Forced filtering replaces all text with the slave operation
                                // string. The icon set here is set again after the switch.
                                if (device.poolProgramming.isForceFiltering()) {
                                    // Cas forcé par filtration
                                    device.poolProgramming.getForceFilteringAuxiliaryProgram();
                                    infoText = fragment.getString(R.string.slaveOperation);
                                    holder.ivProduct.setImageBitmap(PoolProgramming.PoolProgram.getStatusDrawable(device, program));
                                }
                                break;
                            default:
                                // Non-pump programs use the turned off and turned on strings for
                                // their state suffixes.
                                switch (program.state) {
                                    case inactive:
                                        if (mode != PoolProgramming.PoolProgram.PoolProgramMode.off) {
                                            infoText += ", " + fragment.getString(R.string.turnedOff).toLowerCase();
                                        } else {
                                            // A treatment program in off mode appends " - " with
                                            // regulation OFF when its metadata treatmentType
                                            // equals the pH value, and treatment OFF otherwise,
                                            // including when metadata is null.
                                            if (program.programType == PoolProgramming.PoolProgram.PoolProgramType.poolTreatment) {
                                                if (program.metadata != null && program.metadata.optString("treatmentType").equals(PoolProgramming.PoolProgram.TreatmentType.pH.getStringValue())) {
                                                    infoText += " - " + fragment.getString(R.string.regulation) + " " + fragment.getString(R.string.off).toUpperCase();
                                                } else {
                                                    infoText += " - " + fragment.getString(R.string.treatment) + " " + fragment.getString(R.string.off).toUpperCase();
                                                }
                                            }
                                        }
                                        break;
                                    case active:
                                        if (mode != PoolProgramming.PoolProgram.PoolProgramMode.on) {
                                            infoText += ", " + fragment.getString(R.string.turnedOn).toLowerCase();
                                        }
                                        break;
                                    case manual:
                                        if (program.remainingDuration > 0) {
                                            infoText = fragment.getString(R.string.forcedOn);
                                            infoText += " " + String.format("%02d:%02d", program.remainingDuration / 60, (program.remainingDuration % 60));
                                        }
                                        break;
                                }

                                // Jours de pause
                                if (program.pauseDays > 0) {
                                    infoText = fragment.getString(R.string.paused) + " : " + (program.pauseDays == 1 ? fragment.getString(R.string.today) : program.pauseDays + " " + fragment.getString(R.string.days));
                                }

                                // Backwash : seul le lavage en cours est affiché
                                if (program.programType == PoolProgramming.PoolProgram.PoolProgramType.backwash) {
                                    // For backwash, state and pause text are replaced: the
                                    // in-progress string while remainingDuration is above zero,
                                    // empty otherwise.
                                    if (program.remainingDuration > 0) {
                                        infoText = fragment.getString(R.string.backwashInProgress);
                                    } else {
                                        infoText = "";
                                    }

                                }
                                break;
                        }
                    }

                    holder.tvStatus.setText(infoText);
                    holder.tvStatus.setVisibility(View.VISIBLE);

                    // The icon comes from the program's state on the row's device.
                    holder.ivProduct.setImageBitmap(PoolProgramming.PoolProgram.getStatusDrawable(device, program));
                    break;
                }

                case POOLTECH: {
                    Product poolTechModule = commandItem.device;
                    JSONObject dataJSON = poolTechModule.ipxData.getIpxDataJson();
                    // Until the module's JSON holds configurationCode, the row shows the waiting
                    // text and hides the arrow.
                    if (dataJSON != null && dataJSON.has("configurationCode")) {
                        holder.ivAlert.setVisibility(View.VISIBLE);
                        // The output is taken from the module's outputs with IPX data at the row
                        // index, the same list setupCommandItem counted.
                        Output output = commandItem.device.outputsWithIpxDataSetted().get(commandItem.index);
                        PoolTech.Output newOutput = PoolTech.Output.Companion.parseFromJson(output.getIpxDataJSON());

                        PoolTech.IpxOutputType type = newOutput.getType();
                        if (type != null) {
                            String name = type.displayName();
                            int drawableId;
                            if (type.icon() != null) {
                                drawableId = type.icon();
                            } else {
                                drawableId = 0;
                            }

                            // UV
                            if (PoolTech.Companion.parseConfigurationCodeBCValue(poolTechModule.ipxData.getIpxDataJson()).equals("42") && PoolTech.Companion.parseConfigurationCodeGHValue(poolTechModule.ipxData.getIpxDataJson()).equals("34") && (type == PoolTech.IpxOutputType.ELECTROLYZER)) {
                                // Cas UV : on affiche un autre texte et une autre image
                                name = fragment.getString(R.string.uvTreatment);
                                drawableId = R.drawable.picto_uv_treatment;
                            }

                            // Title and icon are set only when the output type has both a display
                            // name and an icon.
                            if (name != null && drawableId != 0) {
                                holder.tvTitle.setText(name);

                                LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{ContextCompat.getDrawable(App.getInstance(), drawableId)});
                                // Gray when the pump is missing or inactive, or when any present
                                // mode is OFF. Otherwise it is gray when alarms are reported or
                                // the output is wintered. It is blue when the alarm list is empty
                                // and the output is not wintered, or when either field is absent.
                                if (pump != null && pump.state != PoolProgramming.PoolProgram.PoolProgramState.inactive) {
                                    if ((newOutput.getPHMode() != null && (newOutput.getPHMode() == PoolTech.PHMode.OFF)) || (newOutput.getControllerMode() != null && (newOutput.getControllerMode() == PoolTech.ControllerMode.OFF)) || (newOutput.getElectrolyzerMode() != null && (newOutput.getElectrolyzerMode() == PoolTech.ElectrolyzerMode.OFF)) || (newOutput.getDispenserMode() != null && (newOutput.getDispenserMode() == PoolTech.DispenserMode.OFF))) {
                                        // Off
                                        holder.ivProduct.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(layerDrawable), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray)));
                                    } else if ((newOutput.isWintered() != null) && (newOutput.getStateAlarms() != null)) {
                                        if ((newOutput.getStateAlarms().size() == 0) && !newOutput.isWintered()) {
                                            // On
                                            holder.ivProduct.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(layerDrawable), ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_light), ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_dark)));
                                        } else {
                                            // Alarme
                                            holder.ivProduct.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(layerDrawable), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray)));
                                        }
                                    } else {
                                        // On
                                        holder.ivProduct.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(layerDrawable), ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_light), ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_dark)));
                                    }
                                } else {
                                    // Off
                                    holder.ivProduct.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(layerDrawable), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray)));
                                }
                            }
                        }
                    } else {
                        //masked
                        holder.tvTitle.setText(R.string.waitingForData);
                        holder.ivAlert.setVisibility(View.GONE);
                    }
                    // IPX rows never show a status line.
                    holder.tvStatus.setVisibility(View.GONE);

                    break;
                }
                case STERILOR_EVO: {
                    Product sterilorEvoModule = commandItem.device;
                    JSONObject dataJSON = sterilorEvoModule.ipxData.getIpxDataJson();
                    // Same rules as the POOLTECH case, without the controller mode check or the
                    // special electrolyzer title and icon.
                    if (dataJSON != null && dataJSON.has("configurationCode")) {
                        holder.ivAlert.setVisibility(View.VISIBLE);
                        Output output = commandItem.device.outputsWithIpxDataSetted().get(commandItem.index);
                        SterilorEvo.Output newOutput = SterilorEvo.Output.Companion.parseFromJson(output.getIpxDataJSON());

                        SterilorEvo.IpxOutputType type = newOutput.getType();
                        if (type != null) {
                            String name = type.displayName();
                            int drawableId;
                            if (type.icon() != null) {
                                drawableId = type.icon();
                            } else {
                                drawableId = 0;
                            }

                            if (name != null && drawableId != 0) {
                                holder.tvTitle.setText(name);

                                LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{ContextCompat.getDrawable(App.getInstance(), drawableId)});
                                // Gray when the pump is missing or inactive, or when the pH,
                                // electrolyzer or dispenser mode is OFF. Otherwise it is gray on
                                // alarms or wintering and blue when there are none or those fields
                                // are absent.
                                if (pump != null && pump.state != PoolProgramming.PoolProgram.PoolProgramState.inactive) {
                                    if ((newOutput.getPHMode() != null && (newOutput.getPHMode() == SterilorEvo.PHMode.OFF)) || (newOutput.getElectrolyzerMode() != null && (newOutput.getElectrolyzerMode() == SterilorEvo.ElectrolyzerMode.OFF)) || (newOutput.getDispenserMode() != null && (newOutput.getDispenserMode() == SterilorEvo.DispenserMode.OFF))) {
                                        // Off
                                        holder.ivProduct.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(layerDrawable), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray)));
                                    } else if ((newOutput.isWintered() != null) && (newOutput.getStateAlarms() != null)) {
                                        if ((newOutput.getStateAlarms().size() == 0) && !newOutput.isWintered()) {
                                            // On
                                            holder.ivProduct.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(layerDrawable), ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_light), ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_dark)));
                                        } else {
                                            // Alarme
                                            holder.ivProduct.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(layerDrawable), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray)));
                                        }
                                    } else {
                                        // On
                                        holder.ivProduct.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(layerDrawable), ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_light), ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_dark)));
                                    }
                                } else {
                                    // Off
                                    holder.ivProduct.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(layerDrawable), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray)));
                                }
                            }
                        }
                    } else {
                        //masked
                        holder.tvTitle.setText(R.string.waitingForData);
                        holder.ivAlert.setVisibility(View.GONE);
                    }
                    holder.tvStatus.setVisibility(View.GONE);
                    break;
                }

                case WATERLEVELREGULATOR: {
                    // Fixed title and primary-colored icon; no status line.
                    holder.tvTitle.setText(fragment.mActivity.getText(R.string.filling));
                    holder.tvStatus.setVisibility(View.GONE);

                    Drawable drawable = ContextCompat.getDrawable(fragment.mActivity, R.drawable.picto_filling);
                    drawable.mutate();
                    drawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                    holder.ivProduct.setImageDrawable(drawable);
                    break;
                }

                case POOLEXTENDER: {
                    // Une ligne aura soit son nom, soit le nom par défaut
                    RelayLine line = commandItem.device.lightingData.mLines[commandItem.index];
                    PoolProgramming.PoolProgram.PoolProgramType type = line.poolAuxiliaryType;
                    // Lines show their type's default name, except generic auxiliary lines that
                    // have a non-empty name of their own.
                    String deviceText = type.getDefaultName();

                    if (line.poolAuxiliaryType == PoolProgramming.PoolProgram.PoolProgramType.genericPoolAuxiliary && !line.getName().isEmpty()) {
                        deviceText = line.getName();
                    }

                    // Temps restant
                    Integer remainingDuration = commandItem.device.lightingStatusData.getTimeLeft(commandItem.index);

                    holder.tvTitle.setText(deviceText);

                    // Permet d'afficher la mode de fonctionnement (On, Off, Automatique)
                    String infoText = "";

                    // Filtering-dependent lines show filtration inactive when the raw value of
                    // input 1 on the device is 0, whatever the line's state.
                    if (type.isFilteringDependant() && (commandItem.device.inputsData.mInputs[1].getCurrentRawValue() == 0)) {
                        infoText = fragment.getString(R.string.filtrationInactive);
                    } else {
                        // State 1 shows the forced-on string plus a space, and adds the split
                        // remaining time when it is above zero. For example, 90 gives "01:30".
                        if (commandItem.device.lightingStatusData.getState(commandItem.index) == 1){
                            infoText = fragment.getString(R.string.forcedOn);
                            infoText += " ";
                            if (remainingDuration > 0) {
                                infoText += String.format("%02d:%02d", remainingDuration / 60, remainingDuration % 60);
                            }
                        }else{
                            // Otherwise the line's mode gives OFF, ON or AUTO in upper case; any
                            // other mode leaves the text empty.
                            if (commandItem.device.lightingData.mLines[commandItem.index].getMode() == RelayLine.LightingMode.off) {
                                infoText = fragment.getString(R.string.off).toUpperCase();
                            } else if (commandItem.device.lightingData.mLines[commandItem.index].getMode() == RelayLine.LightingMode.on) {
                                infoText = fragment.getString(R.string.on).toUpperCase();
                            } else if (commandItem.device.lightingData.mLines[commandItem.index].getMode() == RelayLine.LightingMode.auto) {
                                infoText = fragment.getString(R.string.auto).toUpperCase();
                            }
                        }
                    }

                    holder.tvStatus.setText(infoText);
                    holder.tvStatus.setVisibility(View.VISIBLE);

                    // The icon comes from the device's lighting status for this line.
                    holder.ivProduct.setImageBitmap(LightingData.getStatusDrawable(commandItem.device, commandItem.index));
                    break;
                }
                // Blue gradient when the controller's first poolPump program exists and is not
                // inactive, gray otherwise, including when there is no controller.
                case A2EVOLTAGEREGULTOR: {
                    boolean isPumpWorking = false;
                    if (this.fragment.connectedPool.getPoolController() != null) {
                        PoolProgramming.PoolProgram filtrationProgram = null;
                        for (PoolProgramming.PoolProgram program : this.fragment.connectedPool.getPoolController().poolProgramming.mPrograms) {
                            if (program.programType == PoolProgramming.PoolProgram.PoolProgramType.poolPump) {
                                filtrationProgram = program;
                                break;
                            }
                        }
                        if (filtrationProgram != null && filtrationProgram.state != PoolProgramming.PoolProgram.PoolProgramState.inactive) {
                            isPumpWorking = true;
                        }
                    }

                    LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{ContextCompat.getDrawable(App.getInstance(), R.drawable.voltage_variator)});
                    holder.ivProduct.setImageBitmap(Utilitaires.addGradient(Utilitaires.drawableToBitmap(layerDrawable), ContextCompat.getColor(App.getInstance(), isPumpWorking ? R.color.gardient_blue_light : android.R.color.darker_gray), ContextCompat.getColor(App.getInstance(), isPumpWorking ? R.color.gardient_blue_dark : android.R.color.darker_gray)));
                    holder.tvTitle.setText(Product.ProductCategory.a2eVoltageRegulator.getDisplayName());
                    holder.tvStatus.setVisibility(View.GONE);

                    holder.ivProduct.setVisibility(View.VISIBLE);

                    break;
                }
                case LOWI: {
                    boolean isActivated = false;
                    // usesSmartEnergy is read from the first output's IPX JSON. A missing key
                    // throws, the exception is printed, and the row stays inactive.
                    if (commandItem.device.outputs.get(0).getIpxDataJSON() != null) {
                        try {
                            isActivated = commandItem.device.outputs.get(0).getIpxDataJSON().getBoolean("usesSmartEnergy");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }


                    holder.tvTitle.setText(fragment.mActivity.getString(R.string.smartEnergy));
                    Drawable drawable = ContextCompat.getDrawable(fragment.mActivity, R.drawable.conductivity_sensor);

                    drawable.mutate();
                    // Primary color with the active string when enabled, gray with the inactive
                    // string otherwise.
                    if (isActivated) {
                        String info = fragment.getString(R.string.active);
                        holder.tvStatus.setText(info);
                        drawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                    } else {
                        String info = fragment.getString(R.string.inactive);
                        holder.tvStatus.setText(info);
                        drawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                    }

                    holder.ivProduct.setImageDrawable(drawable);
                    break;
                }

                case STERILORXP: {

                    // Fixed logo, title and application text, with the title centered.
                    Drawable drawable = ContextCompat.getDrawable(fragment.mActivity, R.drawable.logo_sterilor);
                    holder.ivProduct.setVisibility(View.VISIBLE);
                    holder.tvTitle.setText("Stérilor XP");
                    holder.tvStatus.setText(fragment.mActivity.getString(R.string.application));
                    holder.tvTitle.setGravity(Gravity.CENTER);
                    holder.ivProduct.setImageDrawable(drawable);
                    break;
                }

                case AEROXP: {
                    // Fixed logo, title and cover text, with the title centered.
                    Drawable drawable = ContextCompat.getDrawable(fragment.mActivity, R.drawable.logo_aero);
                    holder.ivProduct.setVisibility(View.VISIBLE);
                    holder.tvTitle.setText("Abriblue");
                    holder.tvStatus.setText(fragment.mActivity.getString(R.string.cover));
                    holder.tvTitle.setGravity(Gravity.CENTER);
                    holder.ivProduct.setImageDrawable(drawable);
                    break;
                }

                case POLYTROPICHEATPUMP:

                    // Defaults to active and is read only when the first output has IPX JSON. A
                    // pending JSON with a mode key decides first, where a non-zero mode means
                    // active. If reading it throws, the stored JSON's mode is used; with no
                    // pending mode the default stays.
                    boolean isActivated = true;
                    if (commandItem.device.outputs.get(0).getIpxDataJSON() != null) {

                        try {
                            if ((commandItem.device.outputs.get(0).getPendingIpxDataJson() != null) && commandItem.device.outputs.get(0).getPendingIpxDataJson().has("mode")) {
                                isActivated = commandItem.device.outputs.get(0).getPendingIpxDataJson().getInt("mode") != 0;
                            }
                        } catch (JSONException e) {
                            try {
                                isActivated = commandItem.device.outputs.get(0).getIpxDataJSON().getInt("mode") != 0;
                            } catch (JSONException e2) {
                                e2.printStackTrace();
                            }

                            e.printStackTrace();
                        }
                    }


                    holder.tvTitle.setText(fragment.mActivity.getString(R.string.polytropicHeatPump));
                    Drawable drawable = ContextCompat.getDrawable(fragment.mActivity, R.drawable.picto_pac);

                    drawable.mutate();
                    // Primary color with the active string when enabled, gray with the inactive
                    // string otherwise.
                    if (isActivated) {
                        String info = fragment.getString(R.string.active);
                        holder.tvStatus.setText(info);
                        drawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                    } else {
                        String info = fragment.getString(R.string.inactive);
                        holder.tvStatus.setText(info);
                        drawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                    }

                    holder.ivProduct.setImageDrawable(drawable);
                    break;
            }

            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The click uses the position this row was bound with, which indexes
                    // commandItems as in onBindItemViewHolder.
                    fragment.handleSection1ListClick(position);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder) {
            final PoolProgrammingFragment.PoolProgrammingSection.HeaderViewHolder holder = (PoolProgrammingFragment.PoolProgrammingSection.HeaderViewHolder) viewHolder;

            // The single section is created with an empty title.
            holder.tvTitle.setText(title);
            holder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder viewHolder) {
            // Nothing to bind; the footer text is set once in FooterViewHolder.
            final PoolProgrammingFragment.PoolProgrammingSection.FooterViewHolder holder = (PoolProgrammingFragment.PoolProgrammingSection.FooterViewHolder) viewHolder;
        }

        //ViewHolder de l'entête
        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);

                tvTitle = itemView.findViewById(R.id.tvTitle);
            }
        }

        //ViewHolder du pied de page
        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public FooterViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);

                // Waiting text shown in the footer, which update() enables only while the pool
                // controller is communicating.
                tvTitle.setText(fragment.getString(R.string.waitingForSynchronization));

                tvTitle.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            // Every row uses view type 0 and the same list item layout.
            return 0;
        }
    }
}
