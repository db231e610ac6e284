package fr.welmevio.connectedpool.fragments;

import android.content.Intent;
import android.view.View;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.A2EVoltageRegulatorActivity;
import fr.welmevio.connectedpool.activities.BaseActivity;
import fr.welmevio.connectedpool.activities.GardenMainActivity;
import fr.welmevio.connectedpool.activities.LightingProgramActivity;
import fr.welmevio.connectedpool.activities.PolytropicHeatPumpActivity;
import fr.welmevio.connectedpool.activities.PoolProgramActivity;
import fr.welmevio.connectedpool.activities.PoolTechOutputActivity;
import fr.welmevio.connectedpool.activities.SensorHistoryActivity;
import fr.welmevio.connectedpool.activities.SmartEnergyActivity;
import fr.welmevio.connectedpool.activities.SterilorEvoOutputActivity;
import fr.welmevio.connectedpool.activities.SweelerRobotActivity;
import fr.welmevio.connectedpool.activities.WaterLevelRegulatorProgramActivity;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.Output;
import fr.welmevio.connectedpool.data_model.models.PoolTech;
import fr.welmevio.connectedpool.data_model.models.SterilorEvo;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MergedPoolFragment extends WFBLFragment {

    private int mLaunched;
    private SectionedRecyclerViewAdapter recyclerViewAdapter;
    private FloatingActionButton mSendButton;
    private ArrayList<Product> controlDevices = new ArrayList<>();
    private boolean hasBeenRead = false;

    private ArrayList<PoolProgrammingItem> poolProgrammingItems = new ArrayList<>();
    private ArrayList<PoolSensorItem> poolSensorItems = new ArrayList<>();

    protected SwipeRefreshLayout swipeLayout;

    static class PoolProgrammingItem {
        PoolProgrammingItemType type;
        Product device;
        int index;
        public PoolProgrammingItem(PoolProgrammingItemType type, Product device, int index) {
            this.type = type;
            this.device = device;
            this.index = index;
        }
    }

    protected void requestStatus()
    {
        if (connectedPool != null) {
            if (!controlDevices.isEmpty()) {
                JSONObject params = new JSONObject();
                try {
                    // add serial numbers of controlDevices
                    JSONArray serialNumbers = new JSONArray();
                    for (Product device : controlDevices) {
                        // A LoRa child inherits the gateway's web-service flag and is marked
                        // online when the gateway is. Any other device is never reached through
                        // the web service.
                        if (connectedPool.getGateway() != null && device.isLoRaChild()) {
                            device.communicationData.setByWebSrv(connectedPool.getGateway().communicationData.isByWebSrv());
                            if (connectedPool.getGateway().communicationData.isOnline()) {
                                device.communicationData.setOnline();
                            }
                        } else {
                            device.communicationData.setByWebSrv(false);
                        }
                        // A device with a Bluetooth link counts as online whatever the gateway
                        // says. Online is only ever set here, never cleared.
                        if (device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null) {
                            device.communicationData.setOnline();
                        }
                        serialNumbers.put(device.manufacturerData.getSN());
                    }
                    params.put("serialNumbers", serialNumbers);
                } catch (JSONException ignored) {
                }
                // A JSON failure is swallowed, so the batch request still goes out with whatever
                // params were built.
                connectedPool.batchDevicesStatus(params);
            }
            else
            {
                swipeLayout.setRefreshing(false);
                showBusy(false);
                updateData();
            }
        }
        else
        {
            swipeLayout.setRefreshing(false);
            showBusy(false);
            updateData();
        }
    }

    private void updateData()
    {
        if(connectedPool!=null)
        {
            // Success and failure run the same callback, so the busy state always ends and the UI
            // is redrawn either way.
            Networking.getConnectedPoolStatus(connectedPool,
                    new Runnable() {
                        @Override
                        public void run() {
                            showBusy(false);
                            updateUI();
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            showBusy(false);
                            updateUI();
                        }
                    }
            );
        }
        else
        {
            showBusy(false);
            updateUI();
        }
    }

    @Override
    public void enableView(View view, boolean enable) {
        view.setEnabled(enable);
    }

    /**
     * Position 0 is always the pool sensor or controller itself. Without a pool sensor, later
     * positions belong to the product of the first IPX module and are shifted down by one: p = 2
     * opens that module's index 1.
     */
    public void handleIndicatorClick(int p) {
        if (connectedPool.getPoolSensor() != null) {
            handleIndicatorClick(connectedPool.getPoolSensor(), p);
        }
        else if (connectedPool.getPoolController() != null) {
            if (p == 0) {
                handleIndicatorClick(connectedPool.getPoolController(), p);
            } else {
                String productSN = (String) connectedPool.getPoolController().ipxData.getIpxModules().get(0);
                Product productController = DataManager.getInstance().getDevice(productSN);
                if (productController != null) {
                    handleIndicatorClick(productController, p - 1);
                }
            }
        }
    }

    public void handleIndicatorClick(Product productController, int p) {

        // Level-indicator products open no history screen.
        if (productController.isCanLevelIndicator())
            return;

        // Only indexes go into the intent, so device records which product they belong to.
        device = productController;

        Intent i = new Intent(mActivity, SensorHistoryActivity.class);
        i.putExtra("inputIndex", poolSensorItems.get(p).inputIndex);
        i.putExtra("sensorIndex", poolSensorItems.get(p).sensorIndex);
        startActivity(i);
        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * A tap on a programming row opens the screen for that item's type, and the tapped item's
     * product becomes the current device first.
     */
    private void handlePoolProgramClick(int p) {
        PoolProgrammingItem item = poolProgrammingItems.get(p);
        device = item.device;
        switch (item.type) {
            case STERILOR_EVO: {
                JSONObject ipxData = poolProgrammingItems.get(p).device.ipxData.getIpxDataJson();
                if (ipxData != null && ipxData.has("configurationCode")) {

                    // Output screens only open once the product's IPX data holds a
                    // configurationCode. The position is shifted back by the count of set
                    // programs, so with 3 set programs, p = 5 becomes 2.
                    if (device.poolProgramming != null)
                        launchSterilorEvoOutputManagement(p - device.poolProgramming.numberOfSettedPrograms(), item.index);
                    else
                        launchSterilorEvoOutputManagement(p, item.index);
                }
                break;
            }

            case POOLTECH: {
                JSONObject ipxData = poolProgrammingItems.get(p).device.ipxData.getIpxDataJson();
                if (ipxData != null && ipxData.has("configurationCode")) {

                    if (device.poolProgramming != null)
                        launchPoolTechOutputManagement(p - device.poolProgramming.numberOfSettedPrograms(), item.index);
                    else
                        launchPoolTechOutputManagement(p, item.index);
                }
                break;
            }

            case POOLCOMMAND: {
                mLaunched = 3;
                Intent i = new Intent(mActivity, PoolProgramActivity.class);
                i.putExtra("programIndex", item.index);
                startActivity(i);
                mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;
            }

            case SWEELERROBOT: {
                startActivity(new Intent(mActivity, SweelerRobotActivity.class));
                mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;
            }

            case WATERLEVELREGULATOR: {
                mLaunched = 3;
                // This screen always gets program 0, whichever item was tapped.
                Intent i = new Intent(mActivity, WaterLevelRegulatorProgramActivity.class);
                i.putExtra("programIndex", 0);
                startActivity(i);
                mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;
            }
            case OPILOT:
            case POOLEXTENDER: {
                mLaunched = 3;
                Intent i = new Intent(mActivity, LightingProgramActivity.class);
                i.putExtra("programIndex", item.index);
                startActivity(i);
                mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;
            }

            case A2EVOLTAGEREGULTOR: {
                mLaunched = 3;
                Intent i = new Intent(mActivity, A2EVoltageRegulatorActivity.class);
                // Output index is fixed at 0; the regulator is identified by serial number, not by
                // item index.
                i.putExtra("voltageRegulatorSerialNumber", connectedPool.getA2eVoltageRegulator().manufacturerData.getSN());
                i.putExtra("outputIndex", 0);
                startActivity(i);
                mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;
            }
            case LOWI: {
                mLaunched = 3;
                Intent i = new Intent(mActivity, SmartEnergyActivity.class);
                i.putExtra("connectedPool", connectedPool.getRemoteIdentifier());
                startActivity(i);
                mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;
            }
            case POLYTROPICHEATPUMP: {
                mLaunched = 3;
                Intent i = new Intent(mActivity, PolytropicHeatPumpActivity.class);
                i.putExtra("connectedPool", connectedPool.getRemoteIdentifier());
                i.putExtra("programIndex", item.index);
                startActivity(i);
                mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;
            }
            case STERILORXP: {
                // getLaunchIntentForPackage returns null when that app is not installed, and then
                // the tap does nothing.
                Intent launchIntent = getContext().getPackageManager().getLaunchIntentForPackage("com.sterilor.app");
                if (launchIntent != null) {
                    startActivity(launchIntent);//null pointer check in case package name was not found
                }
                break;
            }
            case AEROXP: {
                Intent launchIntent = getContext().getPackageManager().getLaunchIntentForPackage("com.aspool.app.aero");
                if (launchIntent != null) {
                    startActivity(launchIntent);//null pointer check in case package name was not found
                }
                break;
            }
        }
    }

    /**
     * Launch PoolTech output management activity
     *
     * @param p pool programming item index
     */
    public void launchPoolTechOutputManagement(int p, int outputIndex) {
        Intent i = new Intent(mActivity, PoolTechOutputActivity.class);
        Product poolTechDevice = poolProgrammingItems.get(p).device;
        Product poolController = connectedPool.getPoolController();

        // Returns before anything is launched when either product is missing; the unused intent is
        // simply dropped.
        if (poolTechDevice == null || poolController == null)
            return;

        i.putExtra("poolTechDeviceSerialNumber", poolTechDevice.manufacturerData.getSN());
        i.putExtra("pumpControllerSerialNumber", poolController.manufacturerData.getSN());


        PoolTech.Output poolTechOutput = PoolTech.Output.Companion.parseFromJson(((Output) poolTechDevice.outputsWithIpxDataSetted().get(outputIndex)).getIpxDataJSON());
        // Stays -1 when no matching sensor exists or the output type pairs with no sensor.
        // Otherwise the first matching input wins.
        int inputIndex = -1;
        // Controller, electrolyzer and chlorine-dispenser outputs pair with a chlorine or redox
        // input; pH regulators pair with a pH input.
        if (poolTechOutput.getType() == PoolTech.IpxOutputType.CONTROLLER ||
                poolTechOutput.getType() == PoolTech.IpxOutputType.ELECTROLYZER || poolTechOutput.getType() == PoolTech.IpxOutputType.CHLORINEDISPENSER) {
            for (int k = 0; k < poolTechDevice.inputsData.mInputs.length; k++) {
                Input iInput = poolTechDevice.inputsData.mInputs[k];
                if (iInput.getType() == Input.SensorType.chlorine || iInput.getType() == Input.SensorType.redoxSensor) {
                    inputIndex = k;
                    break;
                }
            }
        } else if (poolTechOutput.getType() == PoolTech.IpxOutputType.PHREGULATOR) {
            for (int k = 0; k < poolTechDevice.inputsData.mInputs.length; k++) {
                Input iInput = poolTechDevice.inputsData.mInputs[k];
                if (iInput.getType()== Input.SensorType.pHSensor) {
                    inputIndex = k;
                    break;
                }
            }
        }

        i.putExtra("inputIndex", inputIndex);
        i.putExtra("outputIndex", outputIndex);
        startActivity(i);
        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    public void launchSterilorEvoOutputManagement(int p, int outputIndex) {
        Intent i = new Intent(mActivity, SterilorEvoOutputActivity.class);
        Product sterilorEvoDevice = poolProgrammingItems.get(p).device;
        Product poolController = connectedPool.getPoolController();

        if (sterilorEvoDevice == null || poolController == null)
            return;

        i.putExtra("sterilorEvoDeviceSerialNumber", sterilorEvoDevice.manufacturerData.getSN());
        i.putExtra("pumpControllerSerialNumber", poolController.manufacturerData.getSN());


        SterilorEvo.Output sterilorEvoOutput = SterilorEvo.Output.Companion.parseFromJson(((Output) sterilorEvoDevice.outputsWithIpxDataSetted().get(outputIndex)).getIpxDataJSON());
        int inputIndex = -1;
        // Unlike PoolTech, a CONTROLLER output here gets no paired input and keeps -1.
        if (sterilorEvoOutput.getType() == SterilorEvo.IpxOutputType.ELECTROLYZER
                || sterilorEvoOutput.getType() == SterilorEvo.IpxOutputType.CHLORINEDISPENSER) {
            for (int k = 0; k < sterilorEvoDevice.inputsData.mInputs.length; k++) {
                Input iInput = sterilorEvoDevice.inputsData.mInputs[k];
                if (iInput.getType() == Input.SensorType.chlorine || iInput.getType() == Input.SensorType.redoxSensor) {
                    inputIndex = k;
                    break;
                }
            }
        } else if (sterilorEvoOutput.getType() == SterilorEvo.IpxOutputType.PHREGULATOR) {
            for (int k = 0; k < sterilorEvoDevice.inputsData.mInputs.length; k++) {
                Input iInput = sterilorEvoDevice.inputsData.mInputs[k];
                if (iInput.getType()== Input.SensorType.pHSensor) {
                    inputIndex = k;
                    break;
                }
            }
        }

        i.putExtra("inputIndex", inputIndex);
        i.putExtra("outputIndex", outputIndex);
        startActivity(i);
        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    @Override
    public void updateUI() {
        super.updateUI();

        // Both item lists are rebuilt before the adapter refresh, so the adapter reads current
        // positions.
        setupPoolProgrammingItems();
        setupPoolSensorItems();

        if (recyclerViewAdapter != null) {
            if (recyclerViewAdapter instanceof MergedRecyclerViewAdapter)
                ((MergedRecyclerViewAdapter) recyclerViewAdapter).update();
            else if (recyclerViewAdapter instanceof ConnectedGardenMergedRecyclerViewAdapter)
                ((ConnectedGardenMergedRecyclerViewAdapter) recyclerViewAdapter).update();
        }

        // Runs last, so button state reflects the backups and online flags just refreshed.
        updateSendButton();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {
        // Events arriving while paused are dropped; the next resume is left to refresh the view.
        if (!isResumed) {
            return;
        }

        switch (event.type) {
            case 17: {
                showBusy(false);
                updateUI();
            }
            break;

            case 18: {
                // Only the first status seeds the cache. The last saved copy is preferred over the
                // live programming, and status is always taken from the live device.
                if (isFirstStatus) {
                    // copy the last saved (or current) programming and the status into the cache
                    for (Product device : controlDevices) {
                        if (DataManager.getInstance().getLastDevice(device) != null)
                            DataManager.getInstance().getLastDevice(device).copyProgrammingTo(DataManager.getInstance().getDeviceCache(device));
                        else
                            device.copyProgrammingTo(DataManager.getInstance().getDeviceCache(device));
                        device.copyStatusTo(DataManager.getInstance().getDeviceCache(device));
                    }
                }

                isFirstStatus = false;
                hasBeenRead = true;
                statusHasBeenDone = true;
                updateUI();
                showBusy(false);
                // Status detection is re-armed 30000 ms (30 s) after each status answer, not after
                // event 17.
                mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000);
            }
            break;

            case 19: {
                updateUI();
                showBusy(false);
                mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000);
            }
            break;
        }
    }

    public void onClickTransmit() {
        enableView(mSendButton, false);
        // The pending status poll is cancelled so it cannot run while the configuration request is
        // in flight.
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        configRequest();
    }

    /**
     * mSendButton handler
     */
    protected void updateSendButton() {
        // Hidden by default; it stays hidden when no control device has a saved backup.
        mSendButton.setVisibility(View.INVISIBLE);

        for (Product device : controlDevices) {

            boolean hasBackup = DataManager.getInstance().getLastDevice(device) != null;

            if (mActivity instanceof GardenMainActivity) {
                if (!hasBackup)
                    continue;

                ((GardenMainActivity) mActivity).fab.setImageDrawable(ContextCompat.getDrawable(App.getInstance(), R.drawable.ic_send_white_48dp));
                ((GardenMainActivity) mActivity).fab.setVisibility(View.VISIBLE);
                ((GardenMainActivity) mActivity).fab.setEnabled(true);

                // A device counts as reachable when it is online itself, or it is a LoRa child and
                // the gateway is online.
                boolean lora_child_offline = (connectedPool.getGateway() == null || !connectedPool.getGateway().communicationData.isOnline() || !device.isLoRaChild());
                if (!device.communicationData.isOnline() && lora_child_offline) {
                    ((GardenMainActivity) mActivity).fab.setEnabled(false);
                    // An unreachable device leaves the button disabled but keeps the loop going,
                    // so a later reachable device can still enable it.
                    continue;
                }
                else
                    ((GardenMainActivity) mActivity).fab.setEnabled(true);
            } else {
                if (!hasBackup)
                    continue;

                mSendButton.setVisibility(View.VISIBLE);

                boolean lora_child_offline = (connectedPool.getGateway() == null || !connectedPool.getGateway().communicationData.isOnline() || !device.isLoRaChild());
                if (!device.communicationData.isOnline() && lora_child_offline) {
                    enableView(mSendButton, false);
                    continue;
                }
                else
                    enableView(mSendButton, true);
            }

            // Reached only for a device with a backup that is reachable; the button then stays
            // enabled.
            break;

        }

        // Limited access hides the send button last, overriding the loop. The garden activity's
        // fab is not affected.
        if (connectedPool != null && Boolean.TRUE.equals(connectedPool.getLimitedAccess()))
            mSendButton.setVisibility(View.INVISIBLE);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectedPoolEvent(ConnectedPoolEvent event) {

        // The base handler runs even while paused; only this fragment's own refresh is skipped.
        super.onConnectedPoolEvent(event);

        if (!isResumed) {
            return;
        }

        if (event.type == 2) {
            if (connectedPool != null) {
                for (Product device : controlDevices) {
                    // Same gateway inheritance as in requestStatus, with parent serial and network
                    // flag added; the fragment's connectedPool is only null-checked, while the
                    // activity's is read.
                    if (((BaseActivity) mActivity).connectedPool.getGateway() != null && device.isLoRaChild()) {
                        device.generalData.setParentSN(((BaseActivity) mActivity).connectedPool.getGateway().manufacturerData.getSN());
                        device.communicationData.setByNet(((BaseActivity) mActivity).connectedPool.getGateway().communicationData.isByNet());
                        device.communicationData.setByWebSrv(((BaseActivity) mActivity).connectedPool.getGateway().communicationData.isByWebSrv());
                        if (((BaseActivity) mActivity).connectedPool.getGateway().communicationData.isOnline()) {
                            device.communicationData.setOnline();
                        }
                    }

                    if (device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null) {
                        device.communicationData.setOnline();
                    }
                }
            }
            updateUI();
        }
    }

    @Override
    protected void checkDifferences() {
        super.checkDifferences();

        for (Product device : (((BaseActivity) mActivity).connectedPool).getControlDevices()) {

            // With no saved copy, the live device is the reference, so only cache edits count as
            // differences.
            Product backupDevice = DataManager.getInstance().getLastDevice(device);
            if (backupDevice == null)
                backupDevice = device;

            final Product finalBackupDevice = backupDevice;

            boolean isConfigurationDifferentTmpe = DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(finalBackupDevice);
            boolean isProgramDifferentTmpe = DataManager.getInstance().getDeviceCache(device).isProgrammingDifferent(finalBackupDevice);

            // The cache is saved once when either part differs, before the two uploads go out.
            if (isProgramDifferentTmpe || isConfigurationDifferentTmpe) {
                DataManager.getInstance().saveCurrent(DataManager.getInstance().getDeviceCache(device));
            }

            // Module configuration and programs are pushed separately, each only when it changed.
            if (isConfigurationDifferentTmpe) {
                Networking.updateIJCModule(DataManager.getInstance().getDeviceCache(device));
            }

            if (isProgramDifferentTmpe) {
                Networking.updateIJCPrograms(DataManager.getInstance().getDeviceCache(device));
            }

        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent event) {
        super.onBluetoothEvent(event);
        if (!isResumed) {
            return;
        }

        // Only control devices get their connection flags refreshed, without a UI update; other
        // products of this pool trigger a redraw on event 1.
        if (connectedPool != null && !controlDevices.isEmpty() && (controlDevices.contains(event.product))) {
            switch (event.type) {
                case 1: {
                    Product device = DataManager.getInstance().getDevice(event.product);

                    if (((BaseActivity) mActivity).connectedPool.getGateway() != null && device.isLoRaChild()) {
                        device.generalData.setParentSN(((BaseActivity) mActivity).connectedPool.getGateway().manufacturerData.getSN());
                        device.communicationData.setByNet(((BaseActivity) mActivity).connectedPool.getGateway().communicationData.isByNet());
                        device.communicationData.setByWebSrv(((BaseActivity) mActivity).connectedPool.getGateway().communicationData.isByWebSrv());
                        if (((BaseActivity) mActivity).connectedPool.getGateway().communicationData.isOnline()) {
                            device.communicationData.setOnline();
                        }
                    }

                    if (device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null) {
                        device.communicationData.setOnline();
                    }
                }
                break;
            }
        } else if (isResumed && connectedPool != null && connectedPool.getProducts().contains(event.product)) {
            if (event.type == 1) {
                updateUI();
            }
        }
    }

    @Override
    protected void handleDeviceUpdate(Product device) {
        if (!isResumed)
            return;

        if (device.isPoolControllerProduct()) {
            // The module update popup is shown only when a saved copy of the controller exists,
            // and hidden otherwise.
            if (DataManager.getInstance().getLastDevice(device) != null)
                App.getInstance().showModuleUpdatePopup(mActivity);
            else
                App.getInstance().hideModuleUpdatePopup();

            updateUI();
        }
    }

    @Override
    protected void showBusy(boolean busy) {
        super.showBusy(busy);
        // The pull-to-refresh spinner ends together with the busy state.
        if (!busy && swipeLayout.isRefreshing())
            swipeLayout.setRefreshing(false);
    }

    @Override
    public String getTitle() {
        // Without the ui_v3 feature the title is always "management", even for garden-based apps.
        if (!App.getInstance().isFeatureAvailable(App.Feature.ui_v3))
            return App.getInstance().getString(R.string.management);
        else if (App.getInstance().isConnectedGardenBased())
        {
            return App.getInstance().getString(R.string.pool);
        }
        else
            return App.getInstance().getString(R.string.commands);
    }

    @Override
    public Integer getBackground() {
        return R.drawable.rectangle_dashboard_background;
    }

    @Override
    public int getPositionInActivity() {
        return 2;
    }

}
