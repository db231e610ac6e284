/*
 * Adapts the generic requester operations to a Bluetooth robot that supports only the
 * configuration write and the setup read and write; every other operation just calls notifyError
 * and sends nothing. A supported call sets mPhase and then runs sendCommand, which builds a JSON
 * array of frame requests and either runs it on an open link or opens one. Bluetooth events for
 * this product arrive in onBluetoothEvent: a connection event sends the pending requests, a
 * success event is handled by manageSweelerRobotBleAnswer, and a timeout closes the link and
 * reports an error. The requests array and mPhase are state shared between the calls and the event
 * handler, so the phase must be set before sendCommand runs.
 */
package fr.welmevio.connectedpool.com.requesters;

import android.os.Bundle;

import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.ble.BleSweelerRobotManager;
import fr.welmevio.connectedpool.com.ble.BleUUID;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.http.Hotspot;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.com.http.traitements.InstalleWFEnAP;
import fr.welmevio.connectedpool.com.http.traitements.InstalleWFEnClient;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothSweelerRobotRequester extends Requester {
    /**
     * Pending frame requests. sendCommand rebuilds this array each time, and it is sent either at
     * once or later, when the connection event arrives.
     */
    JSONArray requests = new JSONArray();
    BleUUID bleUUID = new BleUUID(App.getInstance().getClientID());

    public BluetoothSweelerRobotRequester(Product product) {
        super(product);
    }

    /**
     * Not supported for this product: the error is reported right away, and no frame is built or
     * sent.
     */
    @Override
    public void writeCellularConfiguration(Product product) {
        notifyError();

    }

    @Override
    public void writeExternalSensorCalibration(JSONObject jsonObject) {
        notifyError();

    }

    @Override
    public void maintenanceSwitchOutputState(boolean state, int output) {
        notifyError();

    }

    @Override
    public void identification() {
        notifyError();

    }

    @Override
    public void identificationInstall() {
        notifyError();

    }

    @Override
    public void exitBleInstall(String newName, int newCode) {
        notifyError();

    }

    @Override
    public void exitBleInstall(String newName, int newCode, boolean misting) {
        notifyError();
    }

    @Override
    public void getHotspots() {
        notifyError();

    }

    @Override
    public void wifiConfig(String name, Hotspot hotspot, String password) {
        notifyError();
    }

    @Override
    public void writeName(String newName) {
        notifyError();

    }

    @Override
    public void writeInternetParams(GeneralData generalData, boolean blacklistOperation) {
        notifyError();

    }

    @Override
    public void inventory() {
        notifyError();

    }

    @Override
    public void readSecurityCode() {
        notifyError();

    }

    @Override
    public void writeSecurityCode(int newCode) {
        notifyError();

    }

    @Override
    public void readConfiguration() {
        notifyError();

    }

    /**
     * Both arguments are ignored. sendCommand takes the frames from the product's cached device
     * data, and the phase is set first so the answer handler treats the reply as a finished write.
     */
    @Override
    public void writeConfiguration(Product pd, RequesterType type) {
        mPhase = PHASE_CONFIG;
        sendCommand();
    }

    @Override
    public void readState(RequesterType type) {
        notifyError();

    }

    @Override
    public void readWifiStatus() {
        notifyError();

    }

    @Override
    public void association(CommandeAssociation commandeAssociation) {
        notifyError();
    }

    @Override
    public void dissociation(CommandeAssociation commandeAssociation) {
        notifyError();
    }

    @Override
    public void maintenanceDissociation(CommandeAssociation commandeAssociation) {
        notifyError();
    }

    @Override
    public void testLora(String serialNumber) {
        notifyError();

    }

    @Override
    public void readSensorValue(int probe) {
        notifyError();

    }

    @Override
    public void readSensorsValue() {
        notifyError();

    }

    @Override
    public void resetSensorData(int probe) {
        notifyError();

    }

    @Override
    public void ackInputsAlerts() {
        notifyError();

    }

    @Override
    public void calibrate(JSONObject jsonObject) {
        notifyError();

    }

    @Override
    public void eraseSensorCalibration(JSONObject jsonObject) {
        notifyError();

    }

    /**
     * sendCommand adds frames only for PHASE_CONFIG, so this phase sends an empty request list and
     * only makes or reuses the connection.
     */
    @Override
    public void setupRead() {
        mPhase = PHASE_SETUP_READ;
        sendCommand();
    }

    /**
     * Works like setupRead, but in the write phase the answer handler also saves the product and
     * ends the connection.
     */
    @Override
    public void setupWrite() {
        mPhase = PHASE_SETUP_WRITE;
        sendCommand();
    }

    @Override
    public void readNetworkConfiguration() {
        notifyError();
    }

    @Override
    public void writeNetworkConfiguration(Product pd) {
        notifyError();

    }

    @Override
    public void sendManualCommand(JSONObject jsonObject) {
        notifyError();

    }

    @Override
    public void sensorPreFeed(int sensorID, boolean start) {
        notifyError();

    }

    @Override
    public void exitWiFiInstall() {
        notifyError();

    }

    @Override
    public void exitWiFiInstall(InstalleWFEnAP classe) {
        notifyError();
    }

    @Override
    public void exitWiFiInstall(InstalleWFEnClient classe) {
        notifyError();
    }

    @Override
    public void ackOutputsAlerts() {
        notifyError();

    }

    @Override
    public void cellularMaintenance(int command) {
        notifyError();

    }

    @Override
    public void writeLoRaWANConfiguration(Product product) {
        notifyError();

    }

    @Override
    public void writePowerSourceType(Product product) {
        notifyError();

    }

    @Override
    public void changeMode(Boolean power_mode) {
        notifyError();

    }

    @Override
    public void postIpxInventory(String ipxName, int ipxType) {
        notifyError();

    }

    @Override
    public void getIpxInventory() {
        notifyError();

    }

    @Override
    public void dissociateIpx(int ipx_id) {
        notifyError();

    }

    @Override
    public void factoryReset() {
        notifyError();
    }

    @Override
    public void maintenanceRead() {
        notifyError();
    }

    @Override
    public void maintenanceWrite(JSONObject config) {
        notifyError();

    }

    @Override
    public void startBusScan(JSONObject info) {
        notifyError();

    }

    @Override
    public void fixNumberOfInputsOfBPC2() {
        notifyError();

    }

    @Override
    public void reboot() {
        notifyError();
    }

    /**
     * Events for any other product are ignored. A matching event is first re-posted unchanged on
     * the default EventBus and then handled by its type.
     */
    public void onBluetoothEvent(BluetoothEvent e) {
        if (e.product.equals(product)) {
            EventBus.getDefault().post(e);
            Bundle b = e.body;

            switch (e.type) {
                // sweeler robot answer
                case BleSweelerRobotManager.BLE_MANAGER_SUCCESS:
                    manageSweelerRobotBleAnswer(b);
                    break;

                // RSSI received: connection is up, send the pending requests
                case BleSweelerRobotManager.BLE_SWEELER_ROBOT_MANAGER_CONNECTED: {
                    // The RSSI is read from the body under "blemanager_rssi", and 0 is stored when
                    // that key is absent. A null body leaves the stored RSSI as it was.
                    if(b != null)
                        product.generalData.setRssi(b.getInt("blemanager_rssi", 0));
                    // Requests queued by sendCommand while disconnected go out only if a phase is
                    // still pending. After a write answer resets the phase to PHASE_NONE, a later
                    // reconnect sends nothing.
                    if(mPhase != PHASE_NONE)
                        BleSweelerRobotManager.getInstance().execRequests(requests);
                }
                    break;

                // timeout
                case BleSweelerRobotManager.BLE_MANAGER_REQUEST_TIMEOUT: {
                    // The connection is ended through BleManager, and the error is then reported
                    // with the body {"timeout":"timeout"}. A JSONException from the put is
                    // ignored.
                    BleManager.getInstance().endConnection();
                    final JSONObject json = new JSONObject();
                    try {
                        json.put("timeout", "timeout");
                    } catch (JSONException e1) {
                    }
                    notifyError(json);
                    break;
                }
                default:
                    break;
            }
        }
    }

    public void initRequests() {
        requests = new JSONArray();
    }

    /**
     * requests is rebuilt from scratch, so frames from an earlier phase are never sent again. A
     * JSONException is only printed, and in that case requests may be partly built and nothing is
     * sent.
     */
    protected void sendCommand() {
        List<byte[]> frames;
        try {
            requests = new JSONArray();
            if (mPhase == PHASE_CONFIG) {
                // Each configuration frame comes from the product's frame manager, built from the
                // device cache that DataManager holds for this product.
                frames = product.getFrameManager().writeSweelerRobotConfiguration(DataManager.getInstance().getDeviceCache(product));
                for (final byte[] frame : frames) {
                    JSONObject req = new JSONObject();
                    // %X renders 0xE5 as "E5", so the service becomes
                    // 0000FFE5-0000-1000-8000-00805F9B34FB. The characteristic on the next line
                    // becomes 0000FFE9-0000-1000-8000-00805F9B34FB in the same way.
                    req.put("service", UUID.fromString(String.format("0000FF%X-0000-1000-8000-00805F9B34FB", 0xE5)));
                    req.put("characteristic", UUID.fromString(String.format("0000FF%X-0000-1000-8000-00805F9B34FB", 0xE9)));
                    JSONArray json_frame = new JSONArray();
                    // Java bytes are signed, so a frame byte 0xA0 is stored in the JSON array as
                    // -96.
                    for (byte b : frame) {
                        json_frame.put(b);
                    }
                    req.put("frame", json_frame);
                    requests.put(req);
                }

                // With major software version 1, only the configuration frames are queued. With
                // version 2 or higher, the lifetime run time read frames are added to the same
                // batch, after the configuration frames and with the same service and
                // characteristic.
                if (product.manufacturerData.getMajorVSoft() > 1) {
                    frames = product.getFrameManager().readLifetimeRunTime();
                    for (final byte[] frame : frames) {
                        JSONObject req = new JSONObject();
                        req.put("service", UUID.fromString(String.format("0000FF%X-0000-1000-8000-00805F9B34FB", 0xE5)));
                        req.put("characteristic", UUID.fromString(String.format("0000FF%X-0000-1000-8000-00805F9B34FB", 0xE9)));
                        JSONArray json_frame = new JSONArray();
                        for (byte b : frame) {
                            json_frame.put(b);
                        }
                        req.put("frame", json_frame);
                        requests.put(req);
                    }
                }
            }

            // When already connected, the batch is sent now. Otherwise the connection is opened,
            // and the CONNECTED event sends the batch.
            if (BleSweelerRobotManager.getInstance().isConnected()) {
                BleSweelerRobotManager.getInstance().execRequests(requests);
            } else {
                BleSweelerRobotManager.getInstance().connect(product);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges lifetimeRunTime from the parsed answer into the product's IPX data and then finishes
     * the current phase. A JSONException while parsing is only printed, and the phase handling
     * below still runs.
     */
    private void manageSweelerRobotBleAnswer(Bundle b) {
        JSONObject ipxData = product.ipxData.getIpxDataJson();
        try {
            final JSONObject json = new JSONObject(b.getString("parsedData"));

            if(json.has("lifetimeRunTime")) {
                // When the product has no IPX data yet, a new object is created to hold the value
                // and then stored on the product.
                if (product.ipxData.getIpxDataJson() != null)
                    ipxData.put("lifetimeRunTime", json.optInt("lifetimeRunTime"));
                else {
                    ipxData = new JSONObject();
                    ipxData.put("lifetimeRunTime", json.optInt("lifetimeRunTime"));
                }
                product.ipxData.setIpxDataJson(ipxData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        switch (mPhase) {
            // write configuration / write setup
            case PHASE_CONFIG:
            // In both write phases the phase is reset first, so later connection events don't send
            // again. The product is then saved and dropped as current, the link is closed, and
            // DEVICE_WRITTEN is posted.
            case PHASE_SETUP_WRITE:
                mPhase = PHASE_NONE;
                DataManager.getInstance().saveProduct(product);
                DataManager.getInstance().dropCurrent(product);
                BleManager.getInstance().endConnection();
                EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_WRITTEN));
                break;
            // read setup
            case PHASE_SETUP_READ:
                // A read leaves mPhase and the connection as they are. Listeners are only told
                // through DEVICE_UPDATED.
                EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_UPDATED));
                break;

        }
    }
}
