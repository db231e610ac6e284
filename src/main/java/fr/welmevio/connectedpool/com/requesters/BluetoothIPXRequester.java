/*
 * Drives a Bluetooth IPX product through the shared BleIPXManager singleton and turns its answers
 * into updates on the product model. Each supported operation follows the same steps. It records
 * the operation in mPhase, rebuilds mRequests from the product's IPX frame manager, and then
 * either sends the frames at once or first connects. When the connection comes up, the queued
 * frames are sent. Every other operation reports failure immediately. Answers arrive through
 * onBluetoothEvent, where manageBleAnswer merges the parsed data into the product and then uses
 * mPhase to decide whether to save, close the link and which ProductEvent to post.
 */
package fr.welmevio.connectedpool.com.requesters;

import android.os.Bundle;

import fr.welmevio.connectedpool.com.ble.BleIPXManager;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.http.Hotspot;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.com.http.traitements.InstalleWFEnAP;
import fr.welmevio.connectedpool.com.http.traitements.InstalleWFEnClient;
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.models.A2EVoltageRegulatorData;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothIPXRequester extends Requester {
    /**
     * Command that is reported to NetworkingModule when an answer arrives in PHASE_MANUAL; it is
     * reset to null right after that report.
     */
    JSONObject manualCommand = null;

    public BluetoothIPXRequester(Product product) {
        super(product);
    }

    @Override
    public void identification() {
        // The phase is set before any frame goes out because manageBleAnswer reads it to choose
        // how to finish. Clearing mRequests keeps frames from an earlier operation from being sent
        // again.
        mPhase = PHASE_ID;
        mRequests.clear();
        mRequests.addAll(product.getIPXFrameManager().identification());
        if ( BleIPXManager.getInstance().isConnected() ) {
            BleIPXManager.getInstance().execRequests(mRequests);
        } else {
            // When not connected, only the connection is started here. The
            // BLE_IPX_MANAGER_CONNECTED branch of onBluetoothEvent sends the mRequests built above
            // once the link is up.
            BleIPXManager.getInstance().connect(product);
        }
    }

    @Override
    public void identificationInstall() {
        // Sends the same identification frames as identification(). Only the phase differs, and
        // manageBleAnswer treats both phases alike: it posts DEVICE_IDENTIFIED and does not end
        // the connection.
        mPhase = PHASE_ID_INSTALL;
        mRequests.clear();
        mRequests.addAll(product.getIPXFrameManager().identification());
        if ( BleIPXManager.getInstance().isConnected() ) {
            BleIPXManager.getInstance().execRequests(mRequests);
        } else {
            BleIPXManager.getInstance().connect(product);
        }
    }

    @Override
    public void exitBleInstall(String newName, int newCode) {
        // Operations this Bluetooth IPX link does not handle report failure at once through
        // notifyError(). They do not touch mPhase, mRequests or the connection.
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
    public void wifiConfig(String networkSSID, Hotspot hotspot, String wifiPassword) {
        notifyError();
    }

    @Override
    public void writeName(String name) {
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
    public void writeSecurityCode(int securityCode) {
        notifyError();
    }

    @Override
    public void readConfiguration() {
        mPhase = PHASE_READ;
        mRequests.clear();
        // Read frames are added only for the A2E voltage regulator type. For any other type
        // mRequests stays empty, but the connect or execute step below still runs.
        if ( product.ipxData.getmIpxType() == CtesWFBL.MIPXTYPE_A2E_VOLTAGE_REGULATOR ) {
            mRequests.addAll(product.getIPXFrameManager().read());
        }

        if ( BleIPXManager.getInstance().isConnected() ) {
            BleIPXManager.getInstance().execRequests(mRequests);
        } else {
            BleIPXManager.getInstance().connect(product);
        }
    }

    @Override
    public void writeConfiguration(Product product, RequesterType type) {
        mPhase = PHASE_CONFIG;
        mRequests.clear();
        // The type test and the frames use the product argument, while the connect branch uses the
        // requester's own product field. Output 0 must exist, and nothing is written unless it
        // already holds IPX data JSON.
        if ( product.ipxData.getmIpxType() == CtesWFBL.MIPXTYPE_A2E_VOLTAGE_REGULATOR && product.outputs.get(0).getIpxDataJSON() != null ) {
            // The Output is decoded from both the stored and the pending IPX data JSON of output
            // 0. write(temp, 0) then builds frames addressed to output index 0 only.
            var temp = A2EVoltageRegulatorData.Output.Companion.decode(product.outputs.get(0).getIpxDataJSON(), product.outputs.get(0).getPendingIpxDataJson());
            mRequests.addAll(product.getIPXFrameManager().write(temp, 0));
        }
        if ( BleIPXManager.getInstance().isConnected() ) {
            BleIPXManager.getInstance().execRequests(mRequests);
        } else {
            BleIPXManager.getInstance().connect(this.product);
        }
    }

    @Override
    public void readState(RequesterType type) {
        notifyError();
    }

    @Override
    public void association(CommandeAssociation order) {
        notifyError();
    }

    @Override
    public void dissociation(CommandeAssociation order) {
        notifyError();
    }

    @Override
    public void maintenanceDissociation(CommandeAssociation order) {
        notifyError();
    }

    @Override
    public void testLora(String serialNumber) {
        notifyError();
    }

    @Override
    public void readSensorValue(int index) {
        notifyError();
    }

    @Override
    public void readSensorsValue() {
        notifyError();
    }

    @Override
    public void resetSensorData(int index) {
        notifyError();
    }

    @Override
    public void ackInputsAlerts() {
        notifyError();
    }

    @Override
    public void writeCellularConfiguration(Product product) {
        notifyError();
    }

    @Override
    public void calibrate(JSONObject data) {
        notifyError();
    }

    @Override
    public void eraseSensorCalibration(JSONObject data) {
        notifyError();
    }

    @Override
    public void setupRead() {
        mPhase = PHASE_SETUP_READ;
        mRequests.clear();
        // Setup read reuses the identification frames. Its answer posts DEVICE_UPDATED without
        // saving the product or ending the connection.
        if ( product.ipxData.getmIpxType() == CtesWFBL.MIPXTYPE_A2E_VOLTAGE_REGULATOR ) {
            mRequests.addAll(product.getIPXFrameManager().identification());
        }
        if ( BleIPXManager.getInstance().isConnected() ) {
            BleIPXManager.getInstance().execRequests(mRequests);
        } else {
            BleIPXManager.getInstance().connect(product);
        }
    }

    @Override
    public void setupWrite() {
        mPhase = PHASE_SETUP_WRITE;
        mRequests.clear();
        if ( product.ipxData.getmIpxType() == CtesWFBL.MIPXTYPE_A2E_VOLTAGE_REGULATOR && product.outputs.get(0).getIpxDataJSON() != null ) {
            // Unlike writeConfiguration, the Output here is filled only from the stored IPX data
            // JSON of output 0, through jsonDecode; pending data is not used. Its answer is
            // finished like PHASE_CONFIG: the product is saved, a sound plays, the product is
            // dropped as current and the link is closed.
            var temp = new A2EVoltageRegulatorData.Output();
            temp.jsonDecode(product.outputs.get(0).getIpxDataJSON());
            mRequests.addAll(product.getIPXFrameManager().write(temp, 0));
        }
        if ( BleIPXManager.getInstance().isConnected() ) {
            BleIPXManager.getInstance().execRequests(mRequests);
        } else {
            BleIPXManager.getInstance().connect(product);
        }
    }

    @Override
    public void readNetworkConfiguration() {
        notifyError();
    }

    @Override
    public void writeNetworkConfiguration(Product product) {
        notifyError();
    }

    @Override
    public void sendManualCommand(JSONObject commandJson) {
        notifyError();
    }

    @Override
    public void sensorPreFeed(int inputIndex, boolean enable) {
        notifyError();
    }

    @Override
    public void exitWiFiInstall() {
        notifyError();
    }

    @Override
    public void exitWiFiInstall(InstalleWFEnAP result) {
        notifyError();
    }

    @Override
    public void exitWiFiInstall(InstalleWFEnClient result) {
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
    public void changeMode(Boolean maintenance) {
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
    public void dissociateIpx(int ipx) {
        notifyError();
    }

    @Override
    public void factoryReset() {
        mPhase = PHASE_FACTORY_RESET;
        mRequests.clear();
        if ( product.ipxData.getmIpxType() == CtesWFBL.MIPXTYPE_A2E_VOLTAGE_REGULATOR) {
            // When the answer arrives, the connection is ended and DEVICE_RESET is posted.
            mRequests.addAll(product.getIPXFrameManager().factoryReset());
        }
        if ( BleIPXManager.getInstance().isConnected() ) {
            BleIPXManager.getInstance().execRequests(mRequests);
        } else {
            BleIPXManager.getInstance().connect(product);
        }
    }

    @Override
    public void maintenanceRead() {
        mPhase = PHASE_MAINTENANCE_READ;
        mRequests.clear();
        if ( product.ipxData.getmIpxType() == CtesWFBL.MIPXTYPE_A2E_VOLTAGE_REGULATOR) {
            // Identification frames are queued before the frequency read frames, so both sets of
            // data come back for one maintenance read.
            mRequests.addAll(product.getIPXFrameManager().identification());
            mRequests.addAll(product.getIPXFrameManager().frequencyRead());
        }
        if ( BleIPXManager.getInstance().isConnected() ) {
            BleIPXManager.getInstance().execRequests(mRequests);
        } else {
            BleIPXManager.getInstance().connect(product);
        }
    }

    @Override
    public void maintenanceWrite(JSONObject json) {
        // The phase is PHASE_MAINTENANCE_READ, so the answer to a write is finished the same way
        // as a maintenance read: DEVICE_UPDATED is posted and the link is left open.
        mPhase = PHASE_MAINTENANCE_READ;
        mRequests.clear();
        if ( product.ipxData.getmIpxType() == CtesWFBL.MIPXTYPE_A2E_VOLTAGE_REGULATOR) {
            // A missing "frequency" reads as 0, and 0 means no frame is queued. A missing
            // "outputIndex" is passed on as Integer.MAX_VALUE. For example, {"frequency": 50}
            // leads to frequencyWrite(50, Integer.MAX_VALUE).
            int frequency = json.optInt("frequency");
            int outputIndex = json.optInt("outputIndex", Integer.MAX_VALUE);
            if (frequency != 0) {
                mRequests.addAll(product.getIPXFrameManager().frequencyWrite(frequency, outputIndex));
            }
        }
        if ( BleIPXManager.getInstance().isConnected() ) {
            BleIPXManager.getInstance().execRequests(mRequests);
        } else {
            BleIPXManager.getInstance().connect(product);
        }
    }

    @Override
    public void readWifiStatus() { notifyError(); }

    @Override
    public void writeExternalSensorCalibration(JSONObject data) { notifyError(); }

    @Override
    public void maintenanceSwitchOutputState(boolean state, int index) { notifyError(); }

    @Override
    public void startBusScan(JSONObject data) { notifyError(); }

    @Override
    public void fixNumberOfInputsOfBPC2() { notifyError(); }

    @Override
    public void reboot() { notifyError(); }

    /**
     *  Bluetooth Management
     * @param event BluetoothEvent
     */
    public void onBluetoothEvent(BluetoothEvent event) {
        // Events for any other product are ignored, so several requesters can receive the same
        // stream without reacting to each other's answers.
        if ( !event.product.equals(product) )
            return;
        // Every event for this product is reposted on the default EventBus before it is handled
        // here.
        EventBus.getDefault().post(event);
        Bundle bundle = event.body;
        switch ( event.type ) {
            // answer received from the device
            case BleIPXManager.BLE_MANAGER_SUCCESS:
                manageBleAnswer(bundle);
                break;
            // connection established
            case BleIPXManager.BLE_IPX_MANAGER_CONNECTED:
                // The RSSI is read from the event bundle when one is present, and defaults to 0
                // when the key is absent.
                if ( bundle != null )
                    product.generalData.setRssi(bundle.getInt("BleIPXManager_rssi", 0));
                // This is the second half of the connect path started by each operation: the
                // frames queued before connecting are sent now. With PHASE_NONE nothing is
                // pending, so the connection just stays open.
                if ( mPhase != PHASE_NONE ) {
                    BleIPXManager.getInstance().execRequests(mRequests);
                }
                break;
            // timeouts
            case BleIPXManager.BLE_MANAGER_CONNECT_TIMEOUT_2:
            // Both the second connect timeout and a request timeout report the same error body,
            // {"timeout":"timeout"}. Event types not listed fall out of the switch with no action.
            case BleIPXManager.BLE_MANAGER_REQUEST_TIMEOUT:
                JSONObject timeoutBody = new JSONObject();
                try {
                    timeoutBody.put("timeout", "timeout");
                } catch (JSONException e) {
                }
                notifyError(timeoutBody);
        }
    }

    private void manageBleAnswer(Bundle bundle) {
        try {
            // The answer arrives as a JSON string under "parsedData". Throughout this method,
            // Integer.MAX_VALUE as the optInt default marks a field as absent, so only fields that
            // are present overwrite model values.
            var json = new JSONObject(bundle.getString("parsedData"));
            int numberOfOutputs = json.optInt("numberOfOutputs", Integer.MAX_VALUE);
            int numberOfInputs = json.optInt("numberOfInputs", Integer.MAX_VALUE);
            // The serial number is rebuilt only when both counts are present. It is made of the
            // manufacturer type in uppercase hex with no padding, the IPX type as 4 hex digits,
            // outputs and inputs as 2 digits each, the BLE address with colons removed, and
            // "0001". For example, type 10, IPX type 3, 1 output and 2 inputs start the string "A"
            // "0003" "01" "02". The format widths are minimums, so larger values make the string
            // longer.
            if (numberOfOutputs != Integer.MAX_VALUE && numberOfInputs != Integer.MAX_VALUE) {
                String sn = Integer.toHexString(product.manufacturerData.getType()).toUpperCase();
                sn += String.format("%04X", product.ipxData.getmIpxType());
                sn += String.format("%02X", numberOfOutputs);
                sn += String.format("%02X", numberOfInputs);
                sn += product.manufacturerData.getBleAddress().replace(":", "");
                sn += "0001";
                product.manufacturerData.setSN(sn);
            }
            var firmwareVersions = json.optJSONArray("firmwareVersions");
            if (firmwareVersions != null) {
                // Only an entry with moduleType 0 and a non-empty version sets the software
                // version, and the last such entry wins. An element that is not an object makes
                // getJSONObject throw, which skips everything that follows, including the phase
                // handling.
                for (int i = 0; i < firmwareVersions.length(); i++) {
                    var item = firmwareVersions.getJSONObject(i);
                    if (item != null) {
                        int moduleType = item.optInt("moduleType", -1);
                        String version = item.optString("version");
                        if (moduleType == 0 && !version.isEmpty()) {
                            product.manufacturerData.setVSoft(version);
                        }
                    }
                }
            }
            var outputs = json.optJSONArray("outputs");
            if (outputs != null) {
                // Output entries beyond either the answer's length or the product's output count
                // are skipped.
                for (int i = 0; i < outputs.length() && i < product.outputs.size(); i++) {
                    var ipxDataJSON = outputs.optJSONObject(i);
                    if (ipxDataJSON != null) {
                        // Present keys are merged into the output's existing IPX data, so keys the
                        // answer leaves out keep their old values. For example, stored
                        // {"mode":1,"frequency":50} updated by {"mode":2} becomes
                        // {"mode":2,"frequency":50}.
                        var stored = product.outputs.get(i).getIpxDataJSON();
                        if (stored == null) {
                            stored = new JSONObject();
                        }
                        int type = ipxDataJSON.optInt("type", Integer.MAX_VALUE);
                        if (type != Integer.MAX_VALUE) {
                            stored.put("type", type);
                        }
                        int mode = ipxDataJSON.optInt("mode", Integer.MAX_VALUE);
                        if (mode != Integer.MAX_VALUE) {
                            stored.put("mode", mode);
                        }
                        int defaults = ipxDataJSON.optInt("defaults", Integer.MAX_VALUE);
                        if (defaults != Integer.MAX_VALUE) {
                            stored.put("defaults", defaults);
                        }
                        int frequency = ipxDataJSON.optInt("frequency", Integer.MAX_VALUE);
                        if (frequency != Integer.MAX_VALUE) {
                            stored.put("frequency", frequency);
                        }
                        var programming = ipxDataJSON.optJSONObject("programming");
                        if (programming != null) {
                            stored.put("programming", programming);
                        }
                        var temporaryMode = ipxDataJSON.optJSONObject("temporaryMode");
                        if (temporaryMode != null) {
                            stored.put("temporaryMode", temporaryMode);
                        }
                        product.outputs.get(i).setIpxDataJSON(stored);
                    }
                }
            }
            var inputs = json.optJSONArray("inputs");
            if (inputs != null) {
                // Input entries are bounded by the answer's length and by the size of the mInputs
                // array. Empty strings count as absent, just like the Integer.MAX_VALUE sentinel
                // for numbers.
                for (int i = 0; i < inputs.length() && i < product.inputsData.mInputs.length; i++) {
                    var ipxDataJSON = inputs.optJSONObject(i);
                    if (ipxDataJSON != null) {
                        var input = product.inputsData.mInputs[i];
                        int type = ipxDataJSON.optInt("type", Integer.MAX_VALUE);
                        if (type != Integer.MAX_VALUE) {
                            input.setType(Input.SensorType.fromIntValue(type));
                        }
                        int unit = ipxDataJSON.optInt("unit", Integer.MAX_VALUE);
                        if (unit != Integer.MAX_VALUE) {
                            input.setUnitType(Input.SensorUnit.fromIntValue(unit));
                        }
                        int interval = ipxDataJSON.optInt("interval", Integer.MAX_VALUE);
                        if (interval != Integer.MAX_VALUE) {
                            input.setInterval(interval);
                        }
                        String function = ipxDataJSON.optString("function", "");
                        if (!function.isEmpty()) {
                            input.setFunction(function);
                        }
                        String reversingFunction = ipxDataJSON.optString("reversingFunction", "");
                        if (!reversingFunction.isEmpty()) {
                            input.setReverseFunction(reversingFunction);
                        }
                        // The device's "currentValue" is stored as the raw value of the input.
                        int currentRawValue = ipxDataJSON.optInt("currentValue", Integer.MAX_VALUE);
                        if (currentRawValue != Integer.MAX_VALUE) {
                            input.setCurrentRawValue(currentRawValue);
                        }
                    }
                }
            }
            // The phase is finished only after the merge, so listeners of the posted ProductEvent
            // see the updated product. Phases not listed, including PHASE_NONE, keep the merged
            // data but post nothing.
            switch ( mPhase ) {
                case PHASE_READ:
                    mPhase = PHASE_NONE;
                    // In PHASE_READ the product is saved before the link is closed and
                    // DEVICE_UPDATED is posted.
                    DataManager.getInstance().saveProduct(product);
                    BleIPXManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_UPDATED));
                    break;
                case PHASE_ID:
                case PHASE_ID_INSTALL:
                    mPhase = PHASE_NONE;
                    EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_IDENTIFIED));
                    break;
                case PHASE_CONFIG:
                case PHASE_SETUP_WRITE:
                    mPhase = PHASE_NONE;
                    // Config and setup writes save the product, play the success sound, drop it as
                    // the current product, close the link and post DEVICE_WRITTEN, in that order.
                    DataManager.getInstance().saveProduct(product);
                    SoundPlayer.getInstance().playSound(true);
                    DataManager.getInstance().dropCurrent(this.product);
                    BleIPXManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_WRITTEN));
                    break;
                case PHASE_RESET_STATION:
                    mPhase = PHASE_NONE;
                    BleIPXManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_WRITTEN));
                    break;
                case PHASE_MANUAL:
                    // After the manual command is reported, the field is cleared so a later answer
                    // cannot report it twice.
                    NetworkingModule.INSTANCE.reportManualCommandSent(product, manualCommand, this, null, null);
                    manualCommand = null;
                    mPhase = PHASE_NONE;
                    BleIPXManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_UPDATED));
                    break;
                case PHASE_SETUP_READ:
                case PHASE_MAINTENANCE_READ:
                    mPhase = PHASE_NONE;
                    EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_UPDATED));
                    break;
                case PHASE_MAINTENANCE:
                    mPhase = PHASE_NONE;
                    BleIPXManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_MAINTENANCE));
                    break;
                case PHASE_FACTORY_RESET:
                    mPhase = PHASE_NONE;
                    BleIPXManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_RESET));
                    break;
                case PHASE_CONSUMPTION_READ:
                case PHASE_FREQUENCY_READ:
                    // For these two phases the link is closed and DEVICE_UPDATED is posted, while
                    // mPhase is left as it is.
                    BleIPXManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_UPDATED));
                    break;
            }
        } catch (JSONException e) {
            // A JSON failure is only logged. No error is notified and mPhase keeps its value.
            e.printStackTrace();
        }
    }
}
