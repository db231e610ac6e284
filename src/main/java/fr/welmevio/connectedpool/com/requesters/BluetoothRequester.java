/*
 * Drives one product over Bluetooth Low Energy by turning each requested operation into an ordered
 * list of protocol frames. A public operation stores a phase code and its arguments in fields
 * inherited from Requester. It then either calls sendCommand, which picks frames by product
 * family, manufacturer type and protocol variant, or fills mRequests itself. The list goes to
 * execRequests of the BleManager singleton on an open link; otherwise a connection is opened and
 * onBluetoothEvent sends the list when the connected event arrives. manageBleAnswer then uses
 * mPhase to decide how the answer Bundle is merged into the product, its DataManager cache copy
 * and storage, before posting a ProductEvent on the EventBus. One mPhase and one mRequests serve
 * every operation, so a call made before the previous answer arrives overwrites the phase that
 * answer will be matched against.
 */
package fr.welmevio.connectedpool.com.requesters;

import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.ble.FrameManager;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.LoRaWANData;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.security.NoSuchAlgorithmException;
import org.json.JSONObject;
import fr.welmevio.connectedpool.com.http.Hotspot;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.com.web.WebConstants;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import android.os.Bundle;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.http.traitements.InstalleWFEnAP;
import fr.welmevio.connectedpool.com.http.traitements.InstalleWFEnClient;
import java.util.ArrayList;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.models.BLAGMistingProgram;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.IrrigationProgram;
import fr.welmevio.connectedpool.data_model.models.MistingData;
import fr.welmevio.connectedpool.data_model.models.Output;
import fr.welmevio.connectedpool.data_model.models.RelayLine;
import java.util.TreeSet;
import fr.welmevio.connectedpool.data_model.models.AgriculturalStatusData;

/**
 * Requester that talks to a product over Bluetooth.
 *
 * Bluetooth requester: each operation records its phase in mPhase and its arguments in fields. It
 * then either calls sendCommand() or builds mRequests itself from the product's frame manager and
 * runs them through BleManager.
 *
 * Builds frame lists into mRequests and sends them through the BleManager singleton, connecting
 * first when needed. Each entry point sets mPhase before its frames are sent.
 */
public class BluetoothRequester extends Requester {
    /**
     * Holds the JSON of the most recent sendManualCommand call until its answer arrives. The
     * PHASE_MANUAL branch of manageBleAnswer passes it to NetworkingModule.reportManualCommandSent
     * and then sets it back to null, so it is non-null only while a manual command is waiting for
     * its answer.
     */
    JSONObject manualCommand = null;

    /**
     * Only hands the product to Requester. No frame is built and no connection is opened until one
     * of the operations below stores a phase and sends, so constructing a requester has no effect
     * on the device.
     */
    public BluetoothRequester(Product product) {
        super(product);
    }

    /**
     * Builds the requests for the current phase, according to the product family,
     * then sends them, or connects first when the BLE link is down.
     */
    protected void sendCommand() {
        // New requests list
        mRequests.clear();
        // Create the requests list
        if(product.isRelayProduct()) {
            // Relay products are tested first, and the family tests that follow form one else-if
            // chain. A product is built by the first family it matches and never reaches a later
            // branch, even if it would also pass that later test, so the order of these tests
            // decides which frames a product gets.
            switch(mPhase) {
                case PHASE_ID:
                    // For relays, identification also requests networking information. The answer
                    // is handled by the same PHASE_ID branch of manageBleAnswer as every other
                    // identification, which stores whichever identity, Wi-Fi and web keys the
                    // answer carries.
                    mRequests.addAll(product.getFrameManager().identificationWithNetworkingInformation());
                    break;
                case PHASE_READ_NETWORK_CONFIG:
                    mRequests.addAll(product.getFrameManager().readNetworkConfiguration());
                    break;
                case PHASE_FREQUENCY_READ:
                    // PHASE_FREQUENCY_READ is set only by readWifiStatus and reads the gateway
                    // Wi-Fi status. manageBleAnswer groups it with PHASE_STATUS, so its answer is
                    // merged by manageStatusAnswer, the link is closed and DEVICE_UPDATED is
                    // posted.
                    mRequests.addAll(product.getFrameManager().readGatewayWifiStatus());
                    break;
                case PHASE_KEY:
                    // mNewCode is stored by writeSecurityCode just before this runs. When the
                    // answer succeeds, the PHASE_KEY branch stores the same value into the product
                    // and its cache copy and saves the product, so the app and the device agree on
                    // the key only after success.
                    mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                    break;
                case PHASE_NAME:
                    // mNewName comes from writeName. When the answer succeeds, the PHASE_NAME
                    // branch stores it and, for a product with outputs, continues straight into a
                    // configuration write, so the name change is followed by a second exchange.
                    mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                    break;
                case PHASE_READ_KEY:
                    // Relays read their install code with installCode. The PHASE_READ_KEY answer
                    // compares the returned key with the stored one and, when they match or the
                    // key is 0, continues with inventory() rather than readConfiguration().
                    mRequests.addAll(product.getFrameManager().installCode());
                    break;
                case PHASE_INTERNET:
                    // Reached only when writeInternetParams was called with blacklistOperation
                    // false. With true, the phase and parameters are still stored but sendCommand
                    // is never called, so this builder does not run.
                    mRequests.addAll(product.getFrameManager().writeInternetParams(mInternetParams));
                    break;
                case PHASE_INVENTORY:
                    // The clock is set and the inventory requested in one list. The answer's
                    // "devices" list rebuilds relayInventory in the PHASE_INVENTORY branch, which
                    // then closes the link and posts DEVICE_UPDATED.
                    mRequests.addAll(product.getFrameManager().setTimeV6());
                    mRequests.addAll(product.getFrameManager().getInventory());
                    break;
                case PHASE_ID_INSTALL:
                    // Install identification reads identity and install code together, so the
                    // PHASE_ID_INSTALL branch can post the product details and the current key in
                    // a single DEVICE_IDENTIFIED event.
                    mRequests.addAll(product.getFrameManager().identificationWithNetworkingInformation());
                    mRequests.addAll(product.getFrameManager().installCode());
                    break;
                case PHASE_EXIT_INSTALL:
                    // The name frame is added only when the new name differs from the stored one,
                    // and the code and clock frames always follow. mNewName must not be null,
                    // because every exit-install branch of this method calls equals on it.
                    if (!mNewName.equals(product.generalData.getName()))
                        mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                    mRequests.addAll(product.getFrameManager().installEndV5(mNewCode)); // CODE
                    mRequests.addAll(product.getFrameManager().setTimeV6()); // + TIME
                    break;
                case PHASE_WIFI_CONFIG:
                    // wifiConfig reuses mNewName to carry the name it is given. This frame is
                    // therefore built from the name, hotspot and password stored by that call, and
                    // a later writeName or exitBleInstall overwrites the shared name field.
                    mRequests.addAll(product.getFrameManager().writeWiFiConfig(mNewName, mHotspot, mPassword));
                    break;
                case PHASE_GET_HOTSPOTS:
                    // Relays only fetch the hotspot list, while the SMART_IS branch starts a scan
                    // first. The PHASE_GET_HOTSPOTS answer replaces installationData.listeHotSpots
                    // when it carries a list.
                    mRequests.addAll(product.getFrameManager().getHotspots());
                    break;
            }
        } else if(product.isPoolSensorProduct() && product.isPoolProgrammingProduct()) {
            // A product that is both a pool sensor and a pool programmer has to be caught here.
            // Otherwise the pool-sensor-only or pool-programming-only branch below would take it,
            // and it would lose either the sensor frames or the program and pool-status frames.
            switch(mPhase) {
                case PHASE_READ:
                    // A full read for this combined family. It reads input configuration and
                    // thresholds, device status, clock, pool outputs and pool status, LoRa status
                    // when reachable directly, input configuration once more, and then one sensor
                    // value per input.
                    mRequests.addAll(product.getFrameManager().readInputsConfiguration());
                    mRequests.addAll(product.getFrameManager().readInputsThresholds());
                    mRequests.addAll(product.getFrameManager().statusV5()); // STATUS
                    mRequests.addAll(product.getFrameManager().setTimeV6()); // + TIME
                    mRequests.addAll(product.getFrameManager().readPoolOutputStatus());
                    mRequests.addAll(product.getFrameManager().readPoolStatus());
                    // getLoraStatus is added only when the product has no parent Bluetooth device,
                    // that is when the phone talks to it directly rather than through another
                    // product. Every getLoraStatus in this method is guarded by the same test.
                    if (product.communicationData.getParentBluetoothDevice() == null)
                        mRequests.addAll(product.getFrameManager().getLoraStatus());
                    mRequests.addAll(product.getFrameManager().readInputsConfiguration());
                    // Adds one readSensorValue list per input index from 0 to getNbIn() - 1. With
                    // 3 inputs that is indexes 0, 1 and 2, and with 0 inputs nothing is added. The
                    // same loop recurs in several branches below.
                    for(int i = 0; i < product.manufacturerData.getNbIn(); i++)
                        mRequests.addAll(product.getFrameManager().readSensorValue(i));
                    break;
                case PHASE_ID:
                    // Identification for this family uses the V6 frame. The PHASE_ID branch of
                    // manageBleAnswer applies the software, hardware, name and address keys from
                    // its answer and leaves the connection open.
                    mRequests.addAll(product.getFrameManager().identificationV6());
                    break;
                case PHASE_STATUS:
                    // A status read sets no clock, unlike PHASE_READ, so it is the lighter
                    // request. readState uses it, and so does the follow-up read that a
                    // non-Bluetooth PHASE_READ answer starts.
                    mRequests.addAll(product.getFrameManager().statusV5()); // STATUS
                    mRequests.addAll(product.getFrameManager().readPoolOutputStatus());
                    mRequests.addAll(product.getFrameManager().readPoolStatus());
                    if (product.communicationData.getParentBluetoothDevice() == null)
                        mRequests.addAll(product.getFrameManager().getLoraStatus());
                    for (int i = 0; i < product.manufacturerData.getNbIn(); i++)
                        mRequests.addAll(product.getFrameManager().readSensorValue(i));
                    break;
                // Configuration and setup writes share these frames. The only difference is the
                // second argument of the write builders: null for a setup write and the current
                // product for a normal configuration write. The values written always come from
                // the DataManager cache copy of the product, not from the product itself.
                case PHASE_CONFIG:
                case PHASE_SETUP_WRITE:
                    mRequests.addAll(product.getFrameManager().writePoolProgramsConfiguration(DataManager.getInstance().getDeviceCache(product)));
                    mRequests.addAll(product.getFrameManager().writePoolProgramsState(DataManager.getInstance().getDeviceCache(product)));
                    mRequests.addAll(product.getFrameManager().writePoolPrograms(DataManager.getInstance().getDeviceCache(product), mPhase == PHASE_SETUP_WRITE ? null : product));
                    mRequests.addAll(product.getFrameManager().writeInputsConfiguration(DataManager.getInstance().getDeviceCache(product), mPhase == PHASE_SETUP_WRITE ? null : product));
                    mRequests.addAll(product.getFrameManager().writeInputsThresholds(DataManager.getInstance().getDeviceCache(product), mPhase == PHASE_SETUP_WRITE ? null : product));
                    // After the writes, status, pool outputs and pool status are read in the same
                    // list. The manageStatusAnswer call in the PHASE_CONFIG branch therefore has
                    // values that reflect the configuration just written.
                    mRequests.addAll(product.getFrameManager().statusV5()); // STATUS
                    mRequests.addAll(product.getFrameManager().readPoolOutputStatus());
                    mRequests.addAll(product.getFrameManager().readPoolStatus());
                    if (product.communicationData.getParentBluetoothDevice() == null)
                        mRequests.addAll(product.getFrameManager().getLoraStatus());
                    break;
                case PHASE_KEY:
                    mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                    break;
                case PHASE_NAME:
                    mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                    break;
                case PHASE_READ_KEY:
                    mRequests.addAll(product.getFrameManager().installCode());
                    break;
                case PHASE_ID_INSTALL:
                    mRequests.addAll(product.getFrameManager().identificationV6());
                    mRequests.addAll(product.getFrameManager().installCode());
                    break;
                case PHASE_EXIT_INSTALL:
                    if (!mNewName.equals(product.generalData.getName()))
                        mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                    mRequests.addAll(product.getFrameManager().installEndV5(mNewCode)); // CODE
                    mRequests.addAll(product.getFrameManager().setTimeV6()); // + TIME
                    break;
                case PHASE_READ_SENSORS:
                    for(int i = 0; i < product.manufacturerData.getNbIn(); i++)
                        mRequests.addAll(product.getFrameManager().readSensorValue(i));
                    break;
                case PHASE_TEST:
                    // parentSerialNumber is set by testLora before this builder runs. Every family
                    // that has a PHASE_TEST case builds the same testLora frame from it.
                    mRequests.addAll(product.getFrameManager().testLora(parentSerialNumber));
                    break;
                case PHASE_READ_SENSOR:
                    // mCurrentInput is set by readSensorValue(int) and resetSensorData before they
                    // call this method. The answer branch indexes inputsData.mInputs with the same
                    // value, so it must be a valid input index for the product.
                    mRequests.addAll(product.getFrameManager().readSensorValue(mCurrentInput));
                    break;
                case PHASE_RESET_SENSOR_DATA:
                    // Clears recorded data for one input on the device. On success the
                    // PHASE_RESET_SENSOR_DATA branch also empties that input's data collection in
                    // the product and its cache copy, then closes the link.
                    mRequests.addAll(product.getFrameManager().resetSensorData(mCurrentInput));
                    break;
            }
        } else if(product.isPoolSensorProduct()) {
            // Pool sensors without programming get inputs, thresholds and status only, with no
            // pool output or pool status frames. LoRaWAN products in this family also get
            // activation and configuration frames in their configuration write.
            switch(mPhase) {
                case PHASE_READ:
                    mRequests.addAll(product.getFrameManager().readInputsConfiguration());
                    mRequests.addAll(product.getFrameManager().readInputsThresholds());
                    mRequests.addAll(product.getFrameManager().statusV5());
                    mRequests.addAll(product.getFrameManager().setTimeV6());
                    if (product.communicationData.getParentBluetoothDevice() == null)
                        mRequests.addAll(product.getFrameManager().getLoraStatus());
                    for(int i = 0; i < product.manufacturerData.getNbIn(); i++)
                        mRequests.addAll(product.getFrameManager().readSensorValue(i));
                    break;
                case PHASE_ID:
                    mRequests.addAll(product.getFrameManager().identificationV6());
                    break;
                case PHASE_STATUS:
                    mRequests.addAll(product.getFrameManager().statusV5());
                    if (product.communicationData.getParentBluetoothDevice() == null)
                        mRequests.addAll(product.getFrameManager().getLoraStatus());
                    for(int i = 0; i < product.manufacturerData.getNbIn(); i++)
                        mRequests.addAll(product.getFrameManager().readSensorValue(i));
                    break;
                case PHASE_CONFIG:
                case PHASE_SETUP_WRITE:
                    // LoRaWAN products get an activation frame before the input frames, plus a
                    // generated configuration when none is set yet. The key and AppEUI are written
                    // into product.loRaWANData while this list is built, so building the list
                    // changes the product even if the exchange later fails.
                    if (product.isLoRaWANProduct()) {
                        mRequests.addAll(product.getFrameManager().activateLoRaWAN());
                        // Give the product a key and the default AppEUI when it has no LoRaWAN configuration yet
                        if (!product.loRaWANData.isConfigured()) {
                            try {
                                // generateAES128BitsKey supplies the new application key. If the
                                // algorithm is unavailable the exception is only printed, and the
                                // AppEUI and the configuration frame below are still built with
                                // the key field as it was.
                                product.loRaWANData.setLoRaWAN_appKey(Utilitaires.generateAES128BitsKey());
                            }
                            catch (NoSuchAlgorithmException e) {
                                e.printStackTrace();
                            }
                            product.loRaWANData.setLoRaWAN_appEUI(LoRaWANData.getDefaultAppEUI());
                            // writeLoRaWANConfiguration reads product.loRaWANData, so it has to
                            // come after both setters above for the frame to carry the new key and
                            // AppEUI.
                            mRequests.addAll(product.getFrameManager().writeLoRaWANConfiguration(product.loRaWANData));
                        }
                    }
                    // Input configuration and thresholds follow the LoRaWAN frames. The trailing
                    // status read lets the configuration answer refresh the product state in the
                    // same exchange.
                    mRequests.addAll(product.getFrameManager().writeInputsConfiguration(DataManager.getInstance().getDeviceCache(product), mPhase == PHASE_SETUP_WRITE ? null : product));
                    mRequests.addAll(product.getFrameManager().writeInputsThresholds(DataManager.getInstance().getDeviceCache(product), mPhase == PHASE_SETUP_WRITE ? null : product));
                    mRequests.addAll(product.getFrameManager().statusV5()); // STATUS
                    break;
                case PHASE_KEY:
                    mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                    break;
                case PHASE_NAME:
                    mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                    break;
                case PHASE_READ_KEY:
                    mRequests.addAll(product.getFrameManager().installCode());
                    break;
                case PHASE_LORAWAN_CONFIG:
                    // The standalone LoRaWAN configuration repeats the activation and first-time
                    // key generation of the configuration write, without any input frames. Its
                    // answer only posts DEVICE_WRITTEN.
                    mRequests.addAll(product.getFrameManager().activateLoRaWAN());
                    if (!product.loRaWANData.isConfigured()) {
                        try {
                            product.loRaWANData.setLoRaWAN_appKey(Utilitaires.generateAES128BitsKey());
                        }
                        catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        }
                        product.loRaWANData.setLoRaWAN_appEUI(LoRaWANData.getDefaultAppEUI());
                        mRequests.addAll(product.getFrameManager().writeLoRaWANConfiguration(product.loRaWANData));
                    }
                    break;
                case PHASE_ID_INSTALL:
                    mRequests.addAll(product.getFrameManager().identificationV6());
                    mRequests.addAll(product.getFrameManager().installCode());
                    // Install identification of a LoRaWAN pool sensor also reads its LoRaWAN
                    // configuration. The PHASE_ID_INSTALL branch stores the DevEUI, keys and
                    // device address from that answer when the keys are present.
                    if (product.isLoRaWANProduct())
                        mRequests.addAll(product.getFrameManager().readLoRaWANConfiguration());
                    break;
                case PHASE_EXIT_INSTALL:
                    if (!mNewName.equals(product.generalData.getName()))
                        mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                    mRequests.addAll(product.getFrameManager().installEndV5(mNewCode)); // CODE
                    mRequests.addAll(product.getFrameManager().setTimeV6()); // + TIME
                    break;
                case PHASE_READ_SENSORS:
                    for(int i = 0; i < product.manufacturerData.getNbIn(); i++)
                        mRequests.addAll(product.getFrameManager().readSensorValue(i));
                    break;
                case PHASE_TEST:
                    mRequests.addAll(product.getFrameManager().testLora(parentSerialNumber));
                    break;
                case PHASE_READ_SENSOR:
                    mRequests.addAll(product.getFrameManager().readSensorValue(mCurrentInput));
                    break;
                case PHASE_RESET_SENSOR_DATA:
                    mRequests.addAll(product.getFrameManager().resetSensorData(mCurrentInput));
                    break;
            }
        } else if(product.isPressureAnalyzer()) {
            // Pressure analyzers use the same read, status and key frames as plain pool sensors.
            // Their configuration write has no LoRaWAN step.
            switch(mPhase) {
                case PHASE_READ:
                    mRequests.addAll(product.getFrameManager().readInputsConfiguration());
                    mRequests.addAll(product.getFrameManager().readInputsThresholds());
                    mRequests.addAll(product.getFrameManager().statusV5());
                    mRequests.addAll(product.getFrameManager().setTimeV6());
                    if (product.communicationData.getParentBluetoothDevice() == null)
                        mRequests.addAll(product.getFrameManager().getLoraStatus());
                    for(int i = 0; i < product.manufacturerData.getNbIn(); i++)
                        mRequests.addAll(product.getFrameManager().readSensorValue(i));
                    break;
                case PHASE_ID:
                    mRequests.addAll(product.getFrameManager().identificationV6());
                    break;
                case PHASE_STATUS:
                    mRequests.addAll(product.getFrameManager().statusV5());
                    if (product.communicationData.getParentBluetoothDevice() == null)
                        mRequests.addAll(product.getFrameManager().getLoraStatus());
                    for(int i = 0; i < product.manufacturerData.getNbIn(); i++)
                        mRequests.addAll(product.getFrameManager().readSensorValue(i));
                    break;
                case PHASE_CONFIG:
                case PHASE_SETUP_WRITE:
                    // Input configuration and thresholds come from the cache copy. For a setup
                    // write the builders get null instead of the product, as in every
                    // configuration branch of this method.
                    mRequests.addAll(product.getFrameManager().writeInputsConfiguration(DataManager.getInstance().getDeviceCache(product), mPhase == PHASE_SETUP_WRITE ? null : product));
                    mRequests.addAll(product.getFrameManager().writeInputsThresholds(DataManager.getInstance().getDeviceCache(product), mPhase == PHASE_SETUP_WRITE ? null : product));
                    mRequests.addAll(product.getFrameManager().statusV5());
                    break;
                case PHASE_KEY:
                    mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                    break;
                case PHASE_NAME:
                    mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                    break;
                case PHASE_READ_KEY:
                    mRequests.addAll(product.getFrameManager().installCode());
                    break;
                case PHASE_ID_INSTALL:
                    mRequests.addAll(product.getFrameManager().identificationV6());
                    mRequests.addAll(product.getFrameManager().installCode());
                    break;
                case PHASE_EXIT_INSTALL:
                    if (!mNewName.equals(product.generalData.getName()))
                        mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                    mRequests.addAll(product.getFrameManager().installEndV5(mNewCode)); // CODE
                    mRequests.addAll(product.getFrameManager().setTimeV6()); // + TIME
                    break;
                case PHASE_READ_SENSORS:
                    for(int i = 0; i < product.manufacturerData.getNbIn(); i++)
                        mRequests.addAll(product.getFrameManager().readSensorValue(i));
                    break;
                case PHASE_TEST:
                    mRequests.addAll(product.getFrameManager().testLora(parentSerialNumber));
                    break;
                case PHASE_READ_SENSOR:
                    mRequests.addAll(product.getFrameManager().readSensorValue(mCurrentInput));
                    break;
                case PHASE_RESET_SENSOR_DATA:
                    mRequests.addAll(product.getFrameManager().resetSensorData(mCurrentInput));
                    break;
            }
        } else if(product.isWaterLevelRegulator()) {
            // Water level regulators add input alerts, output status and secondary power source
            // status to the common sensor read. Their identification also reads the secondary
            // power source configuration.
            switch(mPhase) {
                case PHASE_READ:
                    mRequests.addAll(product.getFrameManager().readInputsConfiguration());
                    mRequests.addAll(product.getFrameManager().readInputsThresholds());
                    mRequests.addAll(product.getFrameManager().readInputsAlerts());
                    mRequests.addAll(product.getFrameManager().statusV5());
                    mRequests.addAll(product.getFrameManager().outputStatusV5());
                    mRequests.addAll(product.getFrameManager().setTimeV6());
                    mRequests.addAll(product.getFrameManager().readSecondaryPowerSourceStatus());
                    // The program configuration is read only while agriculturalData reports the
                    // product as just created. Later reads leave this frame out.
                    if (product.agriculturalData.isJustCreated())
                        mRequests.addAll(product.getFrameManager().readConfigV5());
                    if (product.communicationData.getParentBluetoothDevice() == null)
                        mRequests.addAll(product.getFrameManager().getLoraStatus());
                    for(int i = 0; i < product.manufacturerData.getNbIn(); i++)
                        mRequests.addAll(product.getFrameManager().readSensorValue(i));
                    break;
                case PHASE_ID:
                    mRequests.addAll(product.getFrameManager().identificationV6());
                    // Identification also reads the secondary power source configuration. When the
                    // product has a secondary power source, the PHASE_ID branch stores the type,
                    // mode, voltage and state keys that the answer contains.
                    mRequests.addAll(product.getFrameManager().readSecondaryPowerSourceConfiguration());
                    break;
                case PHASE_STATUS:
                    mRequests.addAll(product.getFrameManager().statusV5());
                    mRequests.addAll(product.getFrameManager().readSecondaryPowerSourceStatus());
                    mRequests.addAll(product.getFrameManager().outputStatusV5());
                    mRequests.addAll(product.getFrameManager().readInputsAlerts());
                    if (product.communicationData.getParentBluetoothDevice() == null)
                        mRequests.addAll(product.getFrameManager().getLoraStatus());
                    for(int i = 0; i < product.manufacturerData.getNbIn(); i++)
                        mRequests.addAll(product.getFrameManager().readSensorValue(i));
                    break;
                case PHASE_CONFIG:
                case PHASE_SETUP_WRITE:
                    // configurationV5 writes the main configuration from the cache copy before the
                    // input frames. Setup writes pass the same null reference to it as to the
                    // input builders.
                    mRequests.addAll(product.getFrameManager().configurationV5(DataManager.getInstance().getDeviceCache(product), mPhase == PHASE_SETUP_WRITE ? null : product));
                    mRequests.addAll(product.getFrameManager().writeInputsConfiguration(DataManager.getInstance().getDeviceCache(product), mPhase == PHASE_SETUP_WRITE ? null : product));
                    mRequests.addAll(product.getFrameManager().writeInputsThresholds(DataManager.getInstance().getDeviceCache(product), mPhase == PHASE_SETUP_WRITE ? null : product));
                    // Log levels are written only when the cache copy has a log level set. A null
                    // level leaves this frame out of the list.
                    if (DataManager.getInstance().getDeviceCache(product).generalData.getLogLevel() != null)
                        mRequests.addAll(product.getFrameManager().writeLogLevels(DataManager.getInstance().getDeviceCache(product)));
                    // The status, output status, alerts and sensor values read after the writes
                    // let the configuration answer refresh the displayed state within the same
                    // exchange.
                    mRequests.addAll(product.getFrameManager().statusV5());
                    mRequests.addAll(product.getFrameManager().outputStatusV5());
                    mRequests.addAll(product.getFrameManager().readInputsAlerts());
                    if (product.communicationData.getParentBluetoothDevice() == null)
                        mRequests.addAll(product.getFrameManager().getLoraStatus());
                    for(int i = 0; i < product.manufacturerData.getNbIn(); i++)
                        mRequests.addAll(product.getFrameManager().readSensorValue(i));
                    break;
                case PHASE_KEY:
                    mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                    break;
                case PHASE_NAME:
                    mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                    break;
                case PHASE_READ_KEY:
                    // This family reads the key with installCodeV5 in PHASE_READ_KEY, while its
                    // install identification below uses installCode.
                    mRequests.addAll(product.getFrameManager().installCodeV5());
                    break;
                case PHASE_ID_INSTALL:
                    mRequests.addAll(product.getFrameManager().identificationV6());
                    mRequests.addAll(product.getFrameManager().installCode());
                    break;
                case PHASE_EXIT_INSTALL:
                    if (!mNewName.equals(product.generalData.getName()))
                        mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                    mRequests.addAll(product.getFrameManager().installEndV5(mNewCode)); // CODE
                    mRequests.addAll(product.getFrameManager().setTimeV6()); // + TIME
                    break;
                case PHASE_TEST:
                    mRequests.addAll(product.getFrameManager().testLora(parentSerialNumber));
                    break;
                case PHASE_READ_SENSOR:
                    mRequests.addAll(product.getFrameManager().readSensorValue(mCurrentInput));
                    break;
                case PHASE_RESET_SENSOR_DATA:
                    mRequests.addAll(product.getFrameManager().resetSensorData(mCurrentInput));
                    break;
                case PHASE_ACK_INPUTS_ALERTS:
                    // Alerts are acknowledged first, and then status, valve status and alerts are
                    // read again in the same list. The PHASE_ACK_INPUTS_ALERTS branch therefore
                    // applies the state as it stands after the acknowledgment.
                    mRequests.addAll(product.getFrameManager().ackInputsAlerts());
                    mRequests.addAll(product.getFrameManager().statusV5());
                    mRequests.addAll(product.getFrameManager().readValveStatusV5());
                    mRequests.addAll(product.getFrameManager().readInputsAlerts());
                    break;
                case PHASE_SENSOR_PRE_FEED:
                    // Writes the secondary power source configuration held in the cache copy of
                    // the product. sensorPreFeed itself builds a different list and does not come
                    // through here.
                    mRequests.addAll(product.getFrameManager().writeSecondaryPowerSourceConfiguration(DataManager.getInstance().getDeviceCache(product)));
                    break;
                case PHASE_READ_SENSORS:
                    for(int i = 0; i < product.manufacturerData.getNbIn(); i++)
                        mRequests.addAll(product.getFrameManager().readSensorValue(i));
                    break;
            }
        } else if(product.isPoolProgrammingProduct()) {
            // The manufacturer type is read once. It chooses between the full pool-programming
            // frame set and the reduced set for LRMPC_EU.
            int type = product.manufacturerData.getType();
            // Only these five types get the full set below, and MTYPE_LRMPC_EU gets the reduced
            // set in the next branch. A pool-programming product of any other type matches neither
            // test and leaves mRequests empty.
            if (type == CtesWFBL.MTYPE_LRPC_EU || type == CtesWFBL.MTYPE_BLPC || type == CtesWFBL.MTYPE_LRPC_VS_EU || type == CtesWFBL.MTYPE_LRPC_VS2_EU || type == CtesWFBL.MTYPE_LRPH) {
                switch (mPhase) {
                    case PHASE_READ:
                        // Connection
                        if (product.communicationData.communicationMode == CommunicationData.CommunicationMode.I)
                            mRequests.addAll(product.getFrameManager().installEndV5(product.generalData.getBluetoothKey())); // CODE installateur
                        mRequests.addAll(product.getFrameManager().statusV5());
                        mRequests.addAll(product.getFrameManager().readPoolOutputStatus());
                        mRequests.addAll(product.getFrameManager().readPoolStatus());
                        mRequests.addAll(product.getFrameManager().setTimeV6()); // + DATE
                        if (product.communicationData.getParentBluetoothDevice() == null)
                            mRequests.addAll(product.getFrameManager().getLoraStatus());
                        mRequests.addAll(product.getFrameManager().readInputsConfiguration());
                        for (int i = 0; i < product.manufacturerData.getNbIn(); i++)
                            mRequests.addAll(product.getFrameManager().readSensorValue(i));
                        break;
                    case PHASE_ID:
                        mRequests.addAll(product.getFrameManager().identificationV6());
                        break;
                    case PHASE_STATUS:
                        // The status read for this family sets the clock first. It reads pool
                        // outputs and pool status before the general status, followed by LoRa
                        // status and sensor values.
                        mRequests.addAll(product.getFrameManager().setTimeV6()); // + DATE
                        mRequests.addAll(product.getFrameManager().readPoolOutputStatus());
                        mRequests.addAll(product.getFrameManager().readPoolStatus());
                        mRequests.addAll(product.getFrameManager().statusV5());
                        if (product.communicationData.getParentBluetoothDevice() == null)
                            mRequests.addAll(product.getFrameManager().getLoraStatus());
                        for (int i = 0; i < product.manufacturerData.getNbIn(); i++)
                            mRequests.addAll(product.getFrameManager().readSensorValue(i));
                        break;
                    // Send the programming information
                    case PHASE_CONFIG:
                    case PHASE_SETUP_WRITE:
                        // Program configuration, program state and programs are written before the
                        // input configuration. This family writes no input thresholds, unlike the
                        // combined pool sensor and programming family above.
                        mRequests.addAll(product.getFrameManager().writePoolProgramsConfiguration(DataManager.getInstance().getDeviceCache(product)));
                        mRequests.addAll(product.getFrameManager().writePoolProgramsState(DataManager.getInstance().getDeviceCache(product)));
                        mRequests.addAll(product.getFrameManager().writePoolPrograms(DataManager.getInstance().getDeviceCache(product), mPhase == PHASE_SETUP_WRITE ? null : product));
                        mRequests.addAll(product.getFrameManager().writeInputsConfiguration(DataManager.getInstance().getDeviceCache(product), mPhase == PHASE_SETUP_WRITE ? null : product));
                        mRequests.addAll(product.getFrameManager().statusV5());
                        mRequests.addAll(product.getFrameManager().readPoolOutputStatus());
                        mRequests.addAll(product.getFrameManager().readPoolStatus());
                        if (product.communicationData.getParentBluetoothDevice() == null)
                            mRequests.addAll(product.getFrameManager().getLoraStatus());
                        break;
                    case PHASE_KEY:
                        mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                        break;
                    case PHASE_NAME:
                        mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                        break;
                    case PHASE_READ_KEY:
                        mRequests.addAll(product.getFrameManager().installCode());
                        break;
                    case PHASE_ID_INSTALL:
                        mRequests.addAll(product.getFrameManager().identificationV6());
                        mRequests.addAll(product.getFrameManager().installCode());
                        break;
                    case PHASE_EXIT_INSTALL:
                        if (!mNewName.equals(product.generalData.getName()))
                            mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                        mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                        mRequests.addAll(product.getFrameManager().setTimeV6());
                        break;
                    case PHASE_READ_SENSORS:
                        for (int i = 0; i < product.manufacturerData.getNbIn(); i++)
                            mRequests.addAll(product.getFrameManager().readSensorValue(i));
                        break;
                    case PHASE_TEST:
                        mRequests.addAll(product.getFrameManager().testLora(parentSerialNumber));
                        break;
                    case PHASE_READ_SENSOR:
                        mRequests.addAll(product.getFrameManager().readSensorValue(mCurrentInput));
                        break;
                    case PHASE_RESET_SENSOR_DATA:
                        mRequests.addAll(product.getFrameManager().resetSensorData(mCurrentInput));
                        break;
                    // IPX
                    case PHASE_POST_IPX_INVENTORY:
                        // ipxNameModule and ipxTypeModule are stored by postIpxInventory just
                        // before this builder runs. The answer closes the link and posts
                        // DEVICE_WRITTEN.
                        mRequests.addAll(product.getFrameManager().postIpxInventory(ipxNameModule, ipxTypeModule));
                        break;
                    case PHASE_GET_IPX_INVENTORY:
                        // The answer's "ipxInventory" list replaces the inventory in
                        // product.ipxData in the PHASE_GET_IPX_INVENTORY branch.
                        mRequests.addAll(product.getFrameManager().getIpxInventory());
                        break;
                    case PHASE_DISSOCIATE_IPX:
                        // indexIpxModule comes from dissociateIpx. On success the
                        // PHASE_DISSOCIATE_IPX branch empties the whole local IPX module list
                        // rather than removing only that index, and saves the product.
                        mRequests.addAll(product.getFrameManager().dissociateIpx(indexIpxModule));
                        break;
                }
            } else if (type == CtesWFBL.MTYPE_LRMPC_EU) {
                // LRMPC_EU reads only status, clock and LoRa status. It has no configuration,
                // sensor or IPX phases, so those phases leave mRequests empty for this type.
                switch (mPhase) {
                    case PHASE_READ:
                        mRequests.addAll(product.getFrameManager().statusV5());
                        mRequests.addAll(product.getFrameManager().setTimeV6()); // + DATE
                        if (product.communicationData.getParentBluetoothDevice() == null)
                            mRequests.addAll(product.getFrameManager().getLoraStatus());
                        break;
                    case PHASE_ID:
                        mRequests.addAll(product.getFrameManager().identificationV6());
                        break;
                    case PHASE_STATUS:
                        mRequests.addAll(product.getFrameManager().statusV5());
                        if (product.communicationData.getParentBluetoothDevice() == null)
                            mRequests.addAll(product.getFrameManager().getLoraStatus());
                        break;
                    case PHASE_KEY:
                        mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                        break;
                    case PHASE_NAME:
                        mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                        break;
                    case PHASE_READ_KEY:
                        mRequests.addAll(product.getFrameManager().installCode());
                        break;
                    case PHASE_TEST:
                        mRequests.addAll(product.getFrameManager().testLora(parentSerialNumber));
                        break;
                    case PHASE_ID_INSTALL:
                        mRequests.addAll(product.getFrameManager().identificationV6());
                        mRequests.addAll(product.getFrameManager().installCode());
                        break;
                    case PHASE_EXIT_INSTALL:
                        if (!mNewName.equals(product.generalData.getName()))
                            mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                        mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                        mRequests.addAll(product.getFrameManager().setTimeV6());
                        break;
                }
            }
        } else if(product.isNXProduct()) {
            // NX products share the generic LoRa read and status frames and write only input
            // configuration and thresholds.
            switch(mPhase) {
                case PHASE_READ:
                    mRequests.addAll(product.getFrameManager().statusV5());
                    mRequests.addAll(product.getFrameManager().setTimeV6());
                    if (product.communicationData.getParentBluetoothDevice() == null)
                        mRequests.addAll(product.getFrameManager().getLoraStatus());
                    break;
                case PHASE_ID:
                    mRequests.addAll(product.getFrameManager().identificationV6());
                    break;
                case PHASE_STATUS:
                    mRequests.addAll(product.getFrameManager().statusV5());
                    if (product.communicationData.getParentBluetoothDevice() == null)
                        mRequests.addAll(product.getFrameManager().getLoraStatus());
                    break;
                case PHASE_CONFIG:
                case PHASE_SETUP_WRITE:
                    mRequests.addAll(product.getFrameManager().writeInputsConfiguration(DataManager.getInstance().getDeviceCache(product), mPhase == PHASE_SETUP_WRITE ? null : product));
                    mRequests.addAll(product.getFrameManager().writeInputsThresholds(DataManager.getInstance().getDeviceCache(product), mPhase == PHASE_SETUP_WRITE ? null : product));
                    break;
                case PHASE_KEY:
                    mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                    break;
                case PHASE_NAME:
                    mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                    break;
                case PHASE_READ_KEY:
                    // This family reads the key and runs install identification with
                    // installCodeV5.
                    mRequests.addAll(product.getFrameManager().installCodeV5());
                    break;
                case PHASE_ID_INSTALL:
                    mRequests.addAll(product.getFrameManager().identificationV6());
                    mRequests.addAll(product.getFrameManager().installCodeV5());
                    break;
                case PHASE_EXIT_INSTALL:
                    if (!mNewName.equals(product.generalData.getName()))
                        mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                    mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                    mRequests.addAll(product.getFrameManager().setTimeV6());
                    break;
                case PHASE_TEST:
                    mRequests.addAll(product.getFrameManager().testLora(parentSerialNumber));
                    break;
                case PHASE_READ_SENSOR:
                    mRequests.addAll(product.getFrameManager().readSensorValue(mCurrentInput));
                    break;
                case PHASE_RESET_SENSOR_DATA:
                    mRequests.addAll(product.getFrameManager().resetSensorData(mCurrentInput));
                    break;
            }
        } else {
            // Products outside the family tests above are dispatched on the raw manufacturer type.
            // A type without a case here reaches default and leaves mRequests empty.
            switch (product.manufacturerData.getType()) {
                case CtesWFBL.MTYPE_LRIP_WAN:
                    switch(mPhase) {
                        case PHASE_READ_KEY:
                            mRequests.addAll(product.getFrameManager().installCodeV5());
                            break;
                        case PHASE_LORAWAN_CONFIG:
                            // LRIP_WAN writes product.loRaWANData as it stands. Unlike the
                            // pool-sensor branch, no key or AppEUI is generated here.
                            mRequests.addAll(product.getFrameManager().writeLoRaWANConfiguration(product.loRaWANData));
                            break;
                        case PHASE_ID_INSTALL:
                            // Install identification activates LoRaWAN and reads its configuration
                            // before reading the install code. The PHASE_ID_INSTALL branch can
                            // then store the LoRaWAN values from the same answer as the key.
                            mRequests.addAll(product.getFrameManager().identificationV6());
                            mRequests.addAll(product.getFrameManager().activateLoRaWAN());
                            mRequests.addAll(product.getFrameManager().readLoRaWANConfiguration());
                            mRequests.addAll(product.getFrameManager().installCodeV5());
                            break;
                        case PHASE_EXIT_INSTALL:
                            if (!mNewName.equals(product.generalData.getName()))
                                mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                            mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                            mRequests.addAll(product.getFrameManager().setTimeV6());
                            break;
                        case PHASE_READ:
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().setTimeV6());
                            // The read adds valve status, characteristics, configuration and all
                            // three input frame kinds to the status and clock frames.
                            mRequests.addAll(product.getFrameManager().readValveStatusV5());
                            mRequests.addAll(product.getFrameManager().readCarac());
                            mRequests.addAll(product.getFrameManager().readConfigV5());
                            mRequests.addAll(product.getFrameManager().readInputsConfiguration());
                            mRequests.addAll(product.getFrameManager().readInputsThresholds());
                            mRequests.addAll(product.getFrameManager().readInputsAlerts());
                            break;
                        case PHASE_ID:
                            mRequests.addAll(product.getFrameManager().identificationV6());
                            mRequests.addAll(product.getFrameManager().readLoRaWANConfiguration());
                            break;
                        case PHASE_STATUS:
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().readValveStatusV5());
                            mRequests.addAll(product.getFrameManager().readInputsAlerts());
                            break;
                        case PHASE_CONFIG:
                        case PHASE_SETUP_WRITE:
                            // configurationV5 writes the cache copy's configuration. Output name
                            // frames and input settings follow in the same list.
                            mRequests.addAll(product.getFrameManager().configurationV5(DataManager.getInstance().getDeviceCache(product), mPhase == PHASE_SETUP_WRITE ? null : product));
                            // Output names that changed
                            for (int i = 0; i < DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut(); i++) {
                                // A name frame is added only for outputs whose cached copy differs
                                // from the product's copy. The loop runs over the cache copy's
                                // output count, so product.outputs must hold at least that many
                                // entries. Example: with 4 outputs where only output 2 changed, a
                                // single writeOutputNameV5 frame for index 2 is added.
                                if (DataManager.getInstance().getDeviceCache(product).outputs.get(i).isDifferent(product.outputs.get(i)))
                                    mRequests.addAll(product.getFrameManager().writeOutputNameV5(DataManager.getInstance().getDeviceCache(product).outputs.get(i).getName(), i));
                            }
                            mRequests.addAll(product.getFrameManager().writeInputsConfiguration(DataManager.getInstance().getDeviceCache(product), mPhase == PHASE_SETUP_WRITE ? null : product));
                            mRequests.addAll(product.getFrameManager().writeInputsThresholds(DataManager.getInstance().getDeviceCache(product), mPhase == PHASE_SETUP_WRITE ? null : product));
                            break;
                        case PHASE_RESET_STATION:
                            // Station reset clears valve status first. It then reads status, valve
                            // status and alerts back, so the answer shows the cleared state.
                            mRequests.addAll(product.getFrameManager().resetValveStatusV5());
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().readValveStatusV5());
                            mRequests.addAll(product.getFrameManager().readInputsAlerts());
                            break;
                        case PHASE_KEY:
                            mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                            break;
                        case PHASE_NAME:
                            mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                            break;
                        case PHASE_TEST:
                            mRequests.addAll(product.getFrameManager().testLora(parentSerialNumber));
                            break;
                        case PHASE_READ_SENSOR:
                            mRequests.addAll(product.getFrameManager().readSensorValue(mCurrentInput));
                            break;
                        case PHASE_RESET_SENSOR_DATA:
                            mRequests.addAll(product.getFrameManager().resetSensorData(mCurrentInput));
                            break;
                        case PHASE_ACK_INPUTS_ALERTS:
                            mRequests.addAll(product.getFrameManager().ackInputsAlerts());
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().readValveStatusV5());
                            mRequests.addAll(product.getFrameManager().readInputsAlerts());
                            break;
                    }
                    break;
                // BLIS spans three protocol generations. Each phase picks V5 frames when
                // isBluetoothAndV5 holds, V3 frames when isBluetoothAndV3 holds, and the oldest
                // frames otherwise.
                case CtesWFBL.MTYPE_BLIS:
                    switch(mPhase) {
                        case PHASE_READ_KEY:
                            // Here the list returned by the frame manager is assigned to mRequests
                            // instead of being appended. mRequests then becomes that list object,
                            // and the connected handler later inserts selectDevice frames into
                            // that same list.
                            if (product.isBluetoothAndV5())
                                mRequests = product.getFrameManager().installCodeV5();
                            else
                                mRequests = product.getFrameManager().installCode();
                            break;
                        case PHASE_CONFIG:
                        case PHASE_SETUP_WRITE:
                            if (product.isBluetoothAndV5()) {
                                mRequests.addAll(product.getFrameManager().configurationV5(DataManager.getInstance().getDeviceCache(product), mPhase == PHASE_SETUP_WRITE ? null : product));
                                for (int i = 0; i < DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut(); i++) {
                                    if (DataManager.getInstance().getDeviceCache(product).outputs.get(i).isDifferent(product.outputs.get(i)))
                                        mRequests.addAll(product.getFrameManager().writeOutputNameV5(DataManager.getInstance().getDeviceCache(product).outputs.get(i).getName(), i));
                                }
                            } else {
                                // Without V5, the whole configuration goes out in one
                                // configuration_IP_IS frame list, and no per-output name frames
                                // are sent.
                                mRequests.addAll(product.getFrameManager().configuration_IP_IS(DataManager.getInstance().getDeviceCache(product)));
                            }
                            break;
                        case PHASE_ID_INSTALL:
                            // V3 products identify with identificationV3 but read the key with the
                            // same installCode frame as the oldest products.
                            if (product.isBluetoothAndV5()) {
                                mRequests.addAll(product.getFrameManager().identificationV5());
                                mRequests.addAll(product.getFrameManager().installCodeV5());
                            } else if (product.isBluetoothAndV3()) {
                                mRequests.addAll(product.getFrameManager().identificationV3());
                                mRequests.addAll(product.getFrameManager().installCode());
                            } else {
                                mRequests.addAll(product.getFrameManager().identification());
                                mRequests.addAll(product.getFrameManager().installCode());
                            }
                            break;
                        case PHASE_EXIT_INSTALL:
                            if (product.isBluetoothAndV5()) {
                                if (!mNewName.equals(product.generalData.getName()))
                                    mRequests.addAll(product.getFrameManager().installNameV5(mNewName, product.irrigationData.mTempoMasterValve));
                                mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                                mRequests.addAll(product.getFrameManager().setTimeV5());
                            } else if (product.isBluetoothAndV3()) {
                                if (!mNewName.equals(product.generalData.getName()))
                                    mRequests.addAll(product.getFrameManager().installNameV3(mNewName));
                                // V3 ends install with installEndV5 but sets the clock with
                                // setTimeV3.
                                mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                                mRequests.addAll(product.getFrameManager().setTimeV3());
                            } else {
                                if (!mNewName.equals(product.generalData.getName()))
                                    mRequests.addAll(product.getFrameManager().installName(mNewName));
                                mRequests.addAll(product.getFrameManager().installEnd(mNewCode));
                                mRequests.addAll(product.getFrameManager().setTime());
                            }
                            break;
                        case PHASE_READ:
                            if (product.isBluetoothAndV5()) {
                                mRequests.addAll(product.getFrameManager().statusV5());
                                mRequests.addAll(product.getFrameManager().setTimeV5());
                                mRequests.addAll(product.getFrameManager().readValveStatusV5());
                                mRequests.addAll(product.getFrameManager().readCarac());
                                mRequests.addAll(product.getFrameManager().readConfigV5());
                            } else if (product.isBluetoothAndV3()) {
                                mRequests.addAll(product.getFrameManager().statusV5());
                                mRequests.addAll(product.getFrameManager().setTimeV3());
                                mRequests.addAll(product.getFrameManager().readValveStatusV5());
                                // readV3 takes the product's own output count, while the oldest
                                // branch below takes the cache copy's output count.
                                mRequests.addAll(product.getFrameManager().readV3(product.manufacturerData.getNbOut()));
                            } else {
                                mRequests.addAll(product.getFrameManager().setTime());
                                mRequests.addAll(product.getFrameManager().readValveStatus());
                                mRequests.addAll(product.getFrameManager().readConfig_IP_IS(DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut()));
                            }
                            break;
                        case PHASE_ID:
                            if (product.isBluetoothAndV5())
                                mRequests.addAll(product.getFrameManager().identificationV5());
                            else if (product.isBluetoothAndV3())
                                mRequests.addAll(product.getFrameManager().identificationV3());
                            else
                                mRequests.addAll(product.getFrameManager().identification());
                            break;
                        case PHASE_STATUS:
                            if (product.isBluetoothAndV5()) {
                                mRequests.addAll(product.getFrameManager().statusV5());
                                mRequests.addAll(product.getFrameManager().readValveStatusV5());
                            } else if (product.isBluetoothAndV3()) {
                                mRequests.addAll(product.getFrameManager().statusV5());
                                mRequests.addAll(product.getFrameManager().readValveStatusV5());
                            } else {
                                // The oldest status frame needs the cache copy's output count,
                                // whereas the V5 and V3 status frames take none.
                                mRequests.addAll(product.getFrameManager().status(DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut()));
                                mRequests.addAll(product.getFrameManager().readValveStatusV5());
                            }
                            break;
                        case PHASE_RESET_STATION:
                            if (product.isBluetoothAndV5()) {
                                mRequests.addAll(product.getFrameManager().resetValveStatusV5());
                                mRequests.addAll(product.getFrameManager().statusV5());
                                mRequests.addAll(product.getFrameManager().readValveStatusV5());
                            } else if (product.isBluetoothAndV3()) {
                                mRequests.addAll(product.getFrameManager().resetValveStatusV5());
                                mRequests.addAll(product.getFrameManager().statusV5());
                                mRequests.addAll(product.getFrameManager().readValveStatusV5());
                            } else {
                                mRequests.addAll(product.getFrameManager().resetValveStatus());
                                mRequests.addAll(product.getFrameManager().status(DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut()));
                                mRequests.addAll(product.getFrameManager().readValveStatusV5());
                            }
                            break;
                        case PHASE_KEY:
                            if (product.isBluetoothAndV5()) {
                                mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                            } else {
                                // Without V5, the key is changed by entering install mode and then
                                // ending install with the new code. The PHASE_KEY answer stores
                                // mNewCode the same way for both paths.
                                mRequests.addAll(product.getFrameManager().modeInstall());
                                mRequests.addAll(product.getFrameManager().installEnd(mNewCode));
                            }
                            break;
                        case PHASE_NAME:
                            if (product.isBluetoothAndV5())
                                mRequests.addAll(product.getFrameManager().writeNameV5(mNewName));
                            else
                                mRequests.addAll(product.getFrameManager().writeName(mNewName));
                            break;
                    }
                    break;
                case CtesWFBL.MTYPE_LRIS_EU:
                case CtesWFBL.MTYPE_LRIS_US:
                    // LRIS EU and US share one frame set: V6 identification and clock, V5 install
                    // code, valve status and input alerts.
                    switch(mPhase) {
                        case PHASE_READ_KEY:
                            mRequests.addAll(product.getFrameManager().installCodeV5());
                            break;
                        case PHASE_ID_INSTALL:
                            mRequests.addAll(product.getFrameManager().identificationV6());
                            mRequests.addAll(product.getFrameManager().installCodeV5());
                            break;
                        case PHASE_EXIT_INSTALL:
                            if (!mNewName.equals(product.generalData.getName()))
                                mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                            mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                            mRequests.addAll(product.getFrameManager().setTimeV6());
                            break;
                        case PHASE_READ:
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().setTimeV6());
                            mRequests.addAll(product.getFrameManager().readCarac());
                            mRequests.addAll(product.getFrameManager().readConfigV5());
                            mRequests.addAll(product.getFrameManager().readInputsConfiguration());
                            mRequests.addAll(product.getFrameManager().readInputsThresholds());
                            mRequests.addAll(product.getFrameManager().readInputsAlerts());
                            if (product.communicationData.getParentBluetoothDevice() == null)
                                mRequests.addAll(product.getFrameManager().getLoraStatus());
                            break;
                        case PHASE_ID:
                            mRequests.addAll(product.getFrameManager().identificationV6());
                            break;
                        case PHASE_STATUS:
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().readValveStatusV5());
                            mRequests.addAll(product.getFrameManager().readInputsAlerts());
                            if (product.communicationData.getParentBluetoothDevice() == null)
                                mRequests.addAll(product.getFrameManager().getLoraStatus());
                            break;
                        case PHASE_CONFIG:
                        case PHASE_SETUP_WRITE:
                            mRequests.addAll(product.getFrameManager().configurationV5(DataManager.getInstance().getDeviceCache(product), mPhase == PHASE_SETUP_WRITE ? null : product));
                            for (int i = 0; i < DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut(); i++) {
                                if (DataManager.getInstance().getDeviceCache(product).outputs.get(i).isDifferent(product.outputs.get(i)))
                                    mRequests.addAll(product.getFrameManager().writeOutputNameV5(DataManager.getInstance().getDeviceCache(product).outputs.get(i).getName(), i));
                            }
                            mRequests.addAll(product.getFrameManager().writeInputsConfiguration(DataManager.getInstance().getDeviceCache(product), mPhase == PHASE_SETUP_WRITE ? null : product));
                            mRequests.addAll(product.getFrameManager().writeInputsThresholds(DataManager.getInstance().getDeviceCache(product), mPhase == PHASE_SETUP_WRITE ? null : product));
                            break;
                        case PHASE_RESET_STATION:
                            mRequests.addAll(product.getFrameManager().resetValveStatusV5());
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().readValveStatusV5());
                            mRequests.addAll(product.getFrameManager().readInputsAlerts());
                            break;
                        case PHASE_KEY:
                            mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                            break;
                        case PHASE_NAME:
                            mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                            break;
                        case PHASE_TEST:
                            mRequests.addAll(product.getFrameManager().testLora(parentSerialNumber));
                            break;
                        case PHASE_READ_SENSOR:
                            mRequests.addAll(product.getFrameManager().readSensorValue(mCurrentInput));
                            break;
                        case PHASE_RESET_SENSOR_DATA:
                            mRequests.addAll(product.getFrameManager().resetSensorData(mCurrentInput));
                            break;
                        case PHASE_ACK_INPUTS_ALERTS:
                            mRequests.addAll(product.getFrameManager().ackInputsAlerts());
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().readValveStatusV5());
                            mRequests.addAll(product.getFrameManager().readInputsAlerts());
                            break;
                    }
                    break;
                case CtesWFBL.MTYPE_BLOL:
                    switch(mPhase) {
                        case PHASE_READ:
                            if (product.isBluetoothAndV5()) {
                                mRequests.addAll(product.getFrameManager().statusV5());
                                mRequests.addAll(product.getFrameManager().setTimeV5());
                                mRequests.addAll(product.getFrameManager().readConfigV5());
                            } else {
                                mRequests.addAll(product.getFrameManager().setTime());
                                // The oldest BLOL products read their whole state with readOL
                                // after the clock is set.
                                mRequests.addAll(product.getFrameManager().readOL());
                            }
                            break;
                        case PHASE_ID:
                            if (product.isBluetoothAndV5())
                                mRequests.addAll(product.getFrameManager().identificationV5());
                            else
                                mRequests.addAll(product.getFrameManager().identification());
                            break;
                        case PHASE_STATUS:
                            if (product.isBluetoothAndV5())
                                mRequests.addAll(product.getFrameManager().statusV5());
                            else
                                mRequests.addAll(product.getFrameManager().statusOL());
                            break;
                        case PHASE_CONFIG:
                        case PHASE_SETUP_WRITE:
                            if (product.isBluetoothAndV5())
                                mRequests.addAll(product.getFrameManager().configurationV5(DataManager.getInstance().getDeviceCache(product), mPhase == PHASE_SETUP_WRITE ? null : product));
                            else
                                mRequests.addAll(product.getFrameManager().toBinLightingProduct(DataManager.getInstance().getDeviceCache(product)));
                            break;
                        case PHASE_KEY:
                            if (product.isBluetoothAndV5()) {
                                mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                            } else {
                                mRequests.addAll(product.getFrameManager().modeInstall());
                                mRequests.addAll(product.getFrameManager().installEnd(mNewCode));
                            }
                            break;
                        case PHASE_NAME:
                            if (product.isBluetoothAndV5())
                                mRequests.addAll(product.getFrameManager().writeNameV5(mNewName));
                            else
                                mRequests.addAll(product.getFrameManager().writeName(mNewName));
                            break;
                        case PHASE_READ_KEY:
                            if (product.isBluetoothAndV5())
                                mRequests = product.getFrameManager().installCodeV5();
                            else
                                mRequests = product.getFrameManager().installCode();
                            break;
                        case PHASE_ID_INSTALL:
                            if (product.isBluetoothAndV5()) {
                                mRequests.addAll(product.getFrameManager().identificationV5());
                                mRequests.addAll(product.getFrameManager().installCodeV5());
                            } else {
                                mRequests.addAll(product.getFrameManager().identification());
                                mRequests.addAll(product.getFrameManager().installCode());
                            }
                            break;
                        case PHASE_EXIT_INSTALL:
                            if (product.isBluetoothAndV5()) {
                                if (!mNewName.equals(product.generalData.getName()))
                                    mRequests.addAll(product.getFrameManager().installNameV5(mNewName, product.irrigationData.mTempoMasterValve));
                                mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                                mRequests.addAll(product.getFrameManager().setTimeV5());
                            } else {
                                if (!mNewName.equals(product.generalData.getName()))
                                    mRequests.addAll(product.getFrameManager().installName(mNewName));
                                mRequests.addAll(product.getFrameManager().installEnd(mNewCode));
                                mRequests.addAll(product.getFrameManager().setTime());
                            }
                            break;
                    }
                    break;
                case CtesWFBL.MTYPE_LROL_EU:
                case CtesWFBL.MTYPE_LROL_US:
                    // LROL EU and US write only the main configuration and then read status back
                    // in the same list.
                    switch(mPhase) {
                        case PHASE_READ:
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().setTimeV6());
                            mRequests.addAll(product.getFrameManager().readConfigV5());
                            if (product.communicationData.getParentBluetoothDevice() == null)
                                mRequests.addAll(product.getFrameManager().getLoraStatus());
                            break;
                        case PHASE_ID:
                            mRequests.addAll(product.getFrameManager().identificationV6());
                            break;
                        case PHASE_STATUS:
                            mRequests.addAll(product.getFrameManager().statusV5());
                            if (product.communicationData.getParentBluetoothDevice() == null)
                                mRequests.addAll(product.getFrameManager().getLoraStatus());
                            break;
                        case PHASE_CONFIG:
                        case PHASE_SETUP_WRITE:
                            mRequests.addAll(product.getFrameManager().configurationV5(DataManager.getInstance().getDeviceCache(product), mPhase == PHASE_SETUP_WRITE ? null : product));
                            mRequests.addAll(product.getFrameManager().statusV5());
                            break;
                        case PHASE_KEY:
                            mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                            break;
                        case PHASE_NAME:
                            mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                            break;
                        case PHASE_READ_KEY:
                            // As in the BLIS branch, the install-code list itself becomes
                            // mRequests here instead of being appended to the cleared list.
                            mRequests = product.getFrameManager().installCodeV5();
                            break;
                        case PHASE_TEST:
                            mRequests.addAll(product.getFrameManager().testLora(parentSerialNumber));
                            break;
                        case PHASE_ID_INSTALL:
                            mRequests.addAll(product.getFrameManager().identificationV6());
                            mRequests.addAll(product.getFrameManager().installCodeV5());
                            break;
                        case PHASE_EXIT_INSTALL:
                            if (!mNewName.equals(product.generalData.getName()))
                                mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                            mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                            mRequests.addAll(product.getFrameManager().setTimeV6());
                            break;
                    }
                    break;
                case CtesWFBL.MTYPE_LRLIGHT_EU:
                case CtesWFBL.MTYPE_LRLIGHT_US:
                case CtesWFBL.MTYPE_LR_POOL_EXTENDER:
                case CtesWFBL.MTYPE_LR_POOL_EXTENDER_US:
                    // LR lighting products and both pool extender types share this set. It is the
                    // only set in this method that reads and writes input actions.
                    switch(mPhase) {
                        case PHASE_READ:
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().setTimeV6());
                            mRequests.addAll(product.getFrameManager().readConfigV5());
                            mRequests.addAll(product.getFrameManager().readInputsConfiguration());
                            mRequests.addAll(product.getFrameManager().readInputsThresholds());
                            mRequests.addAll(product.getFrameManager().readInputsAlerts());
                            mRequests.addAll(product.getFrameManager().readInputsActions());
                            if (product.communicationData.getParentBluetoothDevice() == null)
                                mRequests.addAll(product.getFrameManager().getLoraStatus());
                            for(int i = 0; i < product.manufacturerData.getNbIn(); i++)
                                mRequests.addAll(product.getFrameManager().readSensorValue(i));
                            break;
                        case PHASE_ID:
                            mRequests.addAll(product.getFrameManager().identificationV6());
                            break;
                        case PHASE_STATUS:
                            mRequests.addAll(product.getFrameManager().statusV5());
                            if (product.communicationData.getParentBluetoothDevice() == null)
                                mRequests.addAll(product.getFrameManager().getLoraStatus());
                            for(int i = 0; i < product.manufacturerData.getNbIn(); i++)
                                mRequests.addAll(product.getFrameManager().readSensorValue(i));
                            break;
                        case PHASE_CONFIG:
                        case PHASE_SETUP_WRITE:
                            mRequests.addAll(product.getFrameManager().configurationV5(DataManager.getInstance().getDeviceCache(product), mPhase == PHASE_SETUP_WRITE ? null : product));
                            // Lighting
                            if (mPhase == PHASE_SETUP_WRITE) {
                                // On a setup write only, line indexes 0 to 3 are checked, and each
                                // line whose cached auxiliary type is undefined gets a manual
                                // lighting stop frame. mLines in the cache copy must therefore
                                // hold at least four entries.
                                for (int i = 0; i < 4; i++) {
                                    if (DataManager.getInstance().getDeviceCache(product).lightingData.mLines[i].poolAuxiliaryType == PoolProgramming.PoolProgram.PoolProgramType.undefined)
                                        mRequests.addAll(product.getFrameManager().manualLightingStopV6(i));
                                }
                            }
                            // Sensors
                            mRequests.addAll(product.getFrameManager().writeInputsConfiguration(DataManager.getInstance().getDeviceCache(product), mPhase == PHASE_SETUP_WRITE ? null : product));
                            mRequests.addAll(product.getFrameManager().writeInputsThresholds(DataManager.getInstance().getDeviceCache(product), mPhase == PHASE_SETUP_WRITE ? null : product));
                            // Input actions are written after configuration and thresholds. Status
                            // and every sensor value are then read back in the same list.
                            mRequests.addAll(product.getFrameManager().writeInputsActions(DataManager.getInstance().getDeviceCache(product), mPhase == PHASE_SETUP_WRITE ? null : product));
                            // Status
                            mRequests.addAll(product.getFrameManager().statusV5());
                            for(int i = 0; i < product.manufacturerData.getNbIn(); i++)
                                mRequests.addAll(product.getFrameManager().readSensorValue(i));
                            break;
                        case PHASE_KEY:
                            mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                            break;
                        case PHASE_NAME:
                            mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                            break;
                        case PHASE_READ_KEY:
                            mRequests = product.getFrameManager().installCodeV5();
                            break;
                        case PHASE_ID_INSTALL:
                            mRequests.addAll(product.getFrameManager().identificationV6());
                            mRequests.addAll(product.getFrameManager().installCodeV5());
                            break;
                        case PHASE_EXIT_INSTALL:
                            if (!mNewName.equals(product.generalData.getName()))
                                mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                            mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                            mRequests.addAll(product.getFrameManager().setTimeV6());
                            break;
                        case PHASE_TEST:
                            mRequests.addAll(product.getFrameManager().testLora(parentSerialNumber));
                            break;
                        case PHASE_READ_SENSOR:
                            mRequests.addAll(product.getFrameManager().readSensorValue(mCurrentInput));
                            break;
                        case PHASE_RESET_SENSOR_DATA:
                            mRequests.addAll(product.getFrameManager().resetSensorData(mCurrentInput));
                            break;
                    }
                    break;
                case CtesWFBL.MTYPE_LRMS_RS485_EU:
                case CtesWFBL.MTYPE_LRMS_RS485_US:
                case CtesWFBL.MTYPE_LRMS_RS485DIN_EU:
                case CtesWFBL.MTYPE_LRMS_RS485DIN_US:
                    // The four RS485 variants write only input configuration and thresholds and
                    // use the generic LoRa read and status frames.
                    switch(mPhase) {
                        case PHASE_READ:
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().setTimeV6());
                            if (product.communicationData.getParentBluetoothDevice() == null)
                                mRequests.addAll(product.getFrameManager().getLoraStatus());
                            break;
                        case PHASE_ID:
                            mRequests.addAll(product.getFrameManager().identificationV6());
                            break;
                        case PHASE_STATUS:
                            mRequests.addAll(product.getFrameManager().statusV5());
                            if (product.communicationData.getParentBluetoothDevice() == null)
                                mRequests.addAll(product.getFrameManager().getLoraStatus());
                            break;
                        case PHASE_CONFIG:
                        case PHASE_SETUP_WRITE:
                            mRequests.addAll(product.getFrameManager().writeInputsConfiguration(DataManager.getInstance().getDeviceCache(product), mPhase == PHASE_SETUP_WRITE ? null : product));
                            mRequests.addAll(product.getFrameManager().writeInputsThresholds(DataManager.getInstance().getDeviceCache(product), mPhase == PHASE_SETUP_WRITE ? null : product));
                            break;
                        case PHASE_KEY:
                            mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                            break;
                        case PHASE_NAME:
                            mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                            break;
                        case PHASE_READ_KEY:
                            mRequests.addAll(product.getFrameManager().installCodeV5());
                            break;
                        case PHASE_ID_INSTALL:
                            mRequests.addAll(product.getFrameManager().identificationV6());
                            mRequests.addAll(product.getFrameManager().installCodeV5());
                            break;
                        case PHASE_EXIT_INSTALL:
                            if (!mNewName.equals(product.generalData.getName()))
                                mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                            mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                            mRequests.addAll(product.getFrameManager().setTimeV6());
                            break;
                        case PHASE_TEST:
                            mRequests.addAll(product.getFrameManager().testLora(parentSerialNumber));
                            break;
                        case PHASE_READ_SENSOR:
                            mRequests.addAll(product.getFrameManager().readSensorValue(mCurrentInput));
                            break;
                        case PHASE_RESET_SENSOR_DATA:
                            mRequests.addAll(product.getFrameManager().resetSensorData(mCurrentInput));
                            break;
                    }
                    break;
                case CtesWFBL.MTYPE_BLNR:
                    switch(mPhase) {
                        case PHASE_READ:
                            // In misting mode the misting configuration is read after the clock.
                            // Otherwise only the clock is set, and the PHASE_READ branch copies
                            // output 0 and program 0 only if the answer carries them.
                            if (product.mistingData.isMisting()) {
                                mRequests.addAll(product.getFrameManager().setTime());
                                mRequests.addAll(product.getFrameManager().readMistingNR());
                            } else {
                                mRequests.addAll(product.getFrameManager().setTime());
                            }
                            break;
                        case PHASE_ID:
                            mRequests.addAll(product.getFrameManager().identification());
                            break;
                        case PHASE_STATUS:
                            mRequests.addAll(product.getFrameManager().status(DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut()));
                            break;
                        case PHASE_CONFIG:
                        case PHASE_SETUP_WRITE:
                            if (product.mistingData.isMisting()) {
                                // In misting mode the misting configuration is sent only when the
                                // cache copy differs from the product, but the manual misting
                                // frame built from mNewCmdManual is always added.
                                if (DataManager.getInstance().getDeviceCache(product).mistingData.isDifferent(product.mistingData))
                                    mRequests.addAll(product.getFrameManager().configurationNR(DataManager.getInstance().getDeviceCache(product).mistingData));
                                mRequests.addAll(product.getFrameManager().manualMisting(mNewCmdManual));
                            } else {
                                // Outside misting mode the configuration frame is always written
                                // from the cache copy's mistingData, with no difference test.
                                mRequests.addAll(product.getFrameManager().configurationNR(DataManager.getInstance().getDeviceCache(product).mistingData));
                            }
                            break;
                        case PHASE_KEY:
                            mRequests.addAll(product.getFrameManager().modeInstall());
                            mRequests.addAll(product.getFrameManager().installEnd(mNewCode));
                            break;
                        case PHASE_NAME:
                            mRequests.addAll(product.getFrameManager().writeName(mNewName));
                            break;
                        case PHASE_MODE:
                            // The mode frame takes the misting flag from the cache copy. The
                            // PHASE_MODE answer then resets irrigation and misting data and copies
                            // that same flag into the product.
                            mRequests.addAll(product.getFrameManager().mode(DataManager.getInstance().getDeviceCache(product).mistingData.isMisting()));
                            break;
                        case PHASE_READ_KEY:
                            mRequests.addAll(product.getFrameManager().installCode());
                            break;
                        case PHASE_ID_INSTALL:
                            mRequests.addAll(product.getFrameManager().identification());
                            mRequests.addAll(product.getFrameManager().installCode());
                            break;
                        case PHASE_EXIT_INSTALL:
                            if (!mNewName.equals(product.generalData.getName()))
                                mRequests.addAll(product.getFrameManager().installName(mNewName));
                            mRequests.addAll(product.getFrameManager().installEnd(mNewCode));
                            mRequests.addAll(product.getFrameManager().setTime());
                            // mIsMisting is set only by the three-argument exitBleInstall. The
                            // two-argument form leaves whatever value an earlier call stored, and
                            // that value is sent here.
                            mRequests.addAll(product.getFrameManager().mode(mIsMisting));
                            break;
                    }
                    break;
                case CtesWFBL.MTYPE_BLAG:
                    switch(mPhase) {
                        case PHASE_READ:
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().outputStatusV5());
                            mRequests.addAll(product.getFrameManager().setTimeV5());
                            mRequests.addAll(product.getFrameManager().readCarac());
                            mRequests.addAll(product.getFrameManager().readConfigV5());
                            // BLAG reads raw data at the end of its full read, after
                            // characteristics and configuration.
                            mRequests.addAll(product.getFrameManager().readRawData());
                            break;
                        case PHASE_ID:
                            mRequests.addAll(product.getFrameManager().identificationV5());
                            break;
                        case PHASE_STATUS:
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().outputStatusV5());
                            break;
                        case PHASE_CONFIG:
                        case PHASE_SETUP_WRITE:
                            // BLAG writes only the main configuration, with no output name or
                            // input frames.
                            mRequests.addAll(product.getFrameManager().configurationV5(DataManager.getInstance().getDeviceCache(product), mPhase == PHASE_SETUP_WRITE ? null : product));
                            break;
                        case PHASE_KEY:
                            mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                            break;
                        case PHASE_NAME:
                            mRequests.addAll(product.getFrameManager().writeNameV5(mNewName));
                            break;
                        case PHASE_READ_KEY:
                            mRequests.addAll(product.getFrameManager().installCodeV5());
                            break;
                        case PHASE_ID_INSTALL:
                            mRequests.addAll(product.getFrameManager().identificationV5());
                            mRequests.addAll(product.getFrameManager().installCodeV5());
                            break;
                        case PHASE_EXIT_INSTALL:
                            if (!mNewName.equals(product.generalData.getName()))
                                mRequests.addAll(product.getFrameManager().installNameV5(mNewName, product.irrigationData.mTempoMasterValve));
                            mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                            mRequests.addAll(product.getFrameManager().setTimeV5());
                            break;
                    }
                    break;
                case CtesWFBL.MTYPE_LRCAN_EU:
                case CtesWFBL.MTYPE_LRMS_EU:
                case CtesWFBL.MTYPE_LRMS_US:
                case CtesWFBL.MTYPE_LRCAN_US:
                    // LRCAN and LRMS EU and US write input configuration only, without thresholds.
                    switch(mPhase) {
                        case PHASE_READ:
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().setTimeV6());
                            if (product.communicationData.getParentBluetoothDevice() == null)
                                mRequests.addAll(product.getFrameManager().getLoraStatus());
                            break;
                        case PHASE_ID:
                            mRequests.addAll(product.getFrameManager().identificationV6());
                            break;
                        case PHASE_STATUS:
                            mRequests.addAll(product.getFrameManager().statusV5());
                            if (product.communicationData.getParentBluetoothDevice() == null)
                                mRequests.addAll(product.getFrameManager().getLoraStatus());
                            break;
                        case PHASE_CONFIG:
                        case PHASE_SETUP_WRITE:
                            mRequests.addAll(product.getFrameManager().writeInputsConfiguration(DataManager.getInstance().getDeviceCache(product), mPhase == PHASE_SETUP_WRITE ? null : product));
                            break;
                        case PHASE_KEY:
                            mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                            break;
                        case PHASE_NAME:
                            mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                            break;
                        case PHASE_READ_KEY:
                            mRequests.addAll(product.getFrameManager().installCodeV5());
                            break;
                        case PHASE_ID_INSTALL:
                            mRequests.addAll(product.getFrameManager().identificationV6());
                            mRequests.addAll(product.getFrameManager().installCodeV5());
                            break;
                        case PHASE_EXIT_INSTALL:
                            if (!mNewName.equals(product.generalData.getName()))
                                mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                            mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                            mRequests.addAll(product.getFrameManager().setTimeV6());
                            break;
                        case PHASE_TEST:
                            mRequests.addAll(product.getFrameManager().testLora(parentSerialNumber));
                            break;
                        case PHASE_READ_SENSOR:
                            mRequests.addAll(product.getFrameManager().readSensorValue(mCurrentInput));
                            break;
                        case PHASE_RESET_SENSOR_DATA:
                            mRequests.addAll(product.getFrameManager().resetSensorData(mCurrentInput));
                            break;
                    }
                    break;
                case CtesWFBL.MTYPE_LRAG_EU:
                case CtesWFBL.MTYPE_LRAG_US:
                    switch(mPhase) {
                        case PHASE_READ:
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().outputStatusV5());
                            mRequests.addAll(product.getFrameManager().setTimeV6());
                            mRequests.addAll(product.getFrameManager().readCarac());
                            // As for water level regulators, the program configuration is read
                            // only while agriculturalData reports the product as just created.
                            if(product.agriculturalData.isJustCreated())
                                mRequests.addAll(product.getFrameManager().readConfigV5());
                            if (product.communicationData.getParentBluetoothDevice() == null)
                                mRequests.addAll(product.getFrameManager().getLoraStatus());
                            mRequests.addAll(product.getFrameManager().readInputsConfiguration());
                            mRequests.addAll(product.getFrameManager().readInputsThresholds());
                            mRequests.addAll(product.getFrameManager().readInputsAlerts());
                            break;
                        case PHASE_ID:
                            mRequests.addAll(product.getFrameManager().identificationV6());
                            break;
                        case PHASE_STATUS:
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().outputStatusV5());
                            mRequests.addAll(product.getFrameManager().readInputsAlerts());
                            if (product.communicationData.getParentBluetoothDevice() == null)
                                mRequests.addAll(product.getFrameManager().getLoraStatus());
                            break;
                        case PHASE_CONFIG:
                        case PHASE_SETUP_WRITE:
                            mRequests.addAll(product.getFrameManager().configurationV5(DataManager.getInstance().getDeviceCache(product), mPhase == PHASE_SETUP_WRITE ? null : product));
                            mRequests.addAll(product.getFrameManager().writeInputsConfiguration(DataManager.getInstance().getDeviceCache(product), mPhase == PHASE_SETUP_WRITE ? null : product));
                            mRequests.addAll(product.getFrameManager().writeInputsThresholds(DataManager.getInstance().getDeviceCache(product), mPhase == PHASE_SETUP_WRITE ? null : product));
                            break;
                        case PHASE_KEY:
                            mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                            break;
                        case PHASE_NAME:
                            mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                            break;
                        case PHASE_READ_KEY:
                            mRequests.addAll(product.getFrameManager().installCodeV5());
                            break;
                        case PHASE_ID_INSTALL:
                            mRequests.addAll(product.getFrameManager().identificationV6());
                            mRequests.addAll(product.getFrameManager().installCodeV5());
                            break;
                        case PHASE_EXIT_INSTALL:
                            if (!mNewName.equals(product.generalData.getName()))
                                mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                            mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                            mRequests.addAll(product.getFrameManager().setTimeV6());
                            break;
                        case PHASE_TEST:
                            mRequests.addAll(product.getFrameManager().testLora(parentSerialNumber));
                            break;
                        case PHASE_READ_SENSOR:
                            mRequests.addAll(product.getFrameManager().readSensorValue(mCurrentInput));
                            break;
                        case PHASE_RESET_SENSOR_DATA:
                            mRequests.addAll(product.getFrameManager().resetSensorData(mCurrentInput));
                            break;
                        case PHASE_ACK_INPUTS_ALERTS:
                            mRequests.addAll(product.getFrameManager().ackInputsAlerts());
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().readValveStatusV5());
                            mRequests.addAll(product.getFrameManager().readInputsAlerts());
                            break;
                    }
                    break;
                case CtesWFBL.MTYPE_LRFL_EU:
                case CtesWFBL.MTYPE_LRFL_US:
                    // LRFL EU and US have no configuration case, so PHASE_CONFIG and
                    // PHASE_SETUP_WRITE build no frames for them.
                    switch(mPhase) {
                        case PHASE_READ:
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().setTimeV6());
                            if (product.communicationData.getParentBluetoothDevice() == null)
                                mRequests.addAll(product.getFrameManager().getLoraStatus());
                            break;
                        case PHASE_ID:
                            mRequests.addAll(product.getFrameManager().identificationV6());
                            break;
                        case PHASE_STATUS:
                            mRequests.addAll(product.getFrameManager().statusV5());
                            if (product.communicationData.getParentBluetoothDevice() == null)
                                mRequests.addAll(product.getFrameManager().getLoraStatus());
                            break;
                        case PHASE_KEY:
                            mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                            break;
                        case PHASE_NAME:
                            mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                            break;
                        case PHASE_READ_KEY:
                            mRequests.addAll(product.getFrameManager().installCodeV5());
                            break;
                        case PHASE_TEST:
                            mRequests.addAll(product.getFrameManager().testLora(parentSerialNumber));
                            break;
                        case PHASE_RESET_SENSOR_DATA:
                            mRequests.addAll(product.getFrameManager().resetSensorData(mCurrentInput));
                            break;
                        case PHASE_ID_INSTALL:
                            mRequests.addAll(product.getFrameManager().identificationV6());
                            mRequests.addAll(product.getFrameManager().installCodeV5());
                            break;
                        case PHASE_EXIT_INSTALL:
                            if (!mNewName.equals(product.generalData.getName()))
                                mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                            mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                            mRequests.addAll(product.getFrameManager().setTimeV6());
                            break;
                    }
                    break;
                case CtesWFBL.MTYPE_SMART_IS:
                    // SMART_IS is the only type outside the relay branch that writes internet
                    // parameters and configures Wi-Fi.
                    switch(mPhase) {
                        case PHASE_READ_KEY:
                            mRequests.addAll(product.getFrameManager().installCodeV5());
                            break;
                        case PHASE_INTERNET:
                            mRequests.addAll(product.getFrameManager().writeInternetParams(mInternetParams));
                            break;
                        case PHASE_CONFIG:
                        case PHASE_SETUP_WRITE:
                            mRequests.addAll(product.getFrameManager().configurationV5(DataManager.getInstance().getDeviceCache(product), mPhase == PHASE_SETUP_WRITE ? null : product));
                            for (int i = 0; i < DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut(); i++) {
                                if (DataManager.getInstance().getDeviceCache(product).outputs.get(i).isDifferent(product.outputs.get(i)))
                                    mRequests.addAll(product.getFrameManager().writeOutputNameV5(DataManager.getInstance().getDeviceCache(product).outputs.get(i).getName(), i));
                            }
                            mRequests.addAll(product.getFrameManager().writeInputsConfiguration(DataManager.getInstance().getDeviceCache(product), mPhase == PHASE_SETUP_WRITE ? null : product));
                            mRequests.addAll(product.getFrameManager().writeInputsThresholds(DataManager.getInstance().getDeviceCache(product), mPhase == PHASE_SETUP_WRITE ? null : product));
                            break;
                        case PHASE_READ:
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().setTimeV6());
                            mRequests.addAll(product.getFrameManager().readValveStatusV5());
                            mRequests.addAll(product.getFrameManager().readCarac());
                            mRequests.addAll(product.getFrameManager().readConfigV5());
                            mRequests.addAll(product.getFrameManager().readInputsConfiguration());
                            mRequests.addAll(product.getFrameManager().readInputsThresholds());
                            mRequests.addAll(product.getFrameManager().readInputsAlerts());
                            break;
                        case PHASE_ID:
                            mRequests.addAll(product.getFrameManager().identificationV6());
                            // Identification also reads the network configuration, as install
                            // identification does below.
                            mRequests.addAll(product.getFrameManager().readNetworkConfiguration());
                            break;
                        case PHASE_STATUS:
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().readValveStatusV5());
                            mRequests.addAll(product.getFrameManager().readInputsAlerts());
                            break;
                        case PHASE_RESET_STATION:
                            mRequests.addAll(product.getFrameManager().resetValveStatusV5());
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().readValveStatusV5());
                            mRequests.addAll(product.getFrameManager().readInputsAlerts());
                            break;
                        case PHASE_KEY:
                            mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                            break;
                        case PHASE_NAME:
                            mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                            break;
                        case PHASE_ID_INSTALL:
                            mRequests.addAll(product.getFrameManager().identificationV6());
                            mRequests.addAll(product.getFrameManager().readNetworkConfiguration());
                            mRequests.addAll(product.getFrameManager().installCodeV5());
                            break;
                        case PHASE_EXIT_INSTALL:
                            if (!mNewName.equals(product.generalData.getName()))
                                mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                            mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                            mRequests.addAll(product.getFrameManager().setTimeV6());
                            break;
                        case PHASE_WIFI_CONFIG:
                            mRequests.addAll(product.getFrameManager().writeWiFiConfig(mNewName, mHotspot, mPassword));
                            break;
                        case PHASE_GET_HOTSPOTS:
                            // A hotspot scan is started and the list fetched in the same exchange,
                            // whereas relays only fetch the list.
                            mRequests.addAll(product.getFrameManager().scanHotspots());
                            mRequests.addAll(product.getFrameManager().getHotspots());
                            break;
                        case PHASE_READ_SENSOR:
                            mRequests.addAll(product.getFrameManager().readSensorValue(mCurrentInput));
                            break;
                        case PHASE_RESET_SENSOR_DATA:
                            mRequests.addAll(product.getFrameManager().resetSensorData(mCurrentInput));
                            break;
                        case PHASE_ACK_INPUTS_ALERTS:
                            mRequests.addAll(product.getFrameManager().ackInputsAlerts());
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().readValveStatusV5());
                            mRequests.addAll(product.getFrameManager().readInputsAlerts());
                            break;
                    }
                    break;
                case CtesWFBL.MTYPE_JORO:
                    // JORO is the only type with a power source type phase, and its full read
                    // starts by reading that type.
                    switch(mPhase) {
                        case PHASE_READ_KEY:
                            mRequests.addAll(product.getFrameManager().installCodeV5());
                            break;
                        case PHASE_ID_INSTALL:
                            mRequests.addAll(product.getFrameManager().identificationV6());
                            mRequests.addAll(product.getFrameManager().installCodeV5());
                            break;
                        case PHASE_EXIT_INSTALL:
                            if (!mNewName.equals(product.generalData.getName()))
                                mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                            mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                            mRequests.addAll(product.getFrameManager().setTimeV6());
                            break;
                        case PHASE_CONFIG:
                        case PHASE_SETUP_WRITE:
                            mRequests.addAll(product.getFrameManager().configurationV5(DataManager.getInstance().getDeviceCache(product), mPhase == PHASE_SETUP_WRITE ? null : product));
                            for (int i = 0; i < DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut(); i++) {
                                if (DataManager.getInstance().getDeviceCache(product).outputs.get(i).isDifferent(product.outputs.get(i)))
                                    mRequests.addAll(product.getFrameManager().writeOutputNameV5(DataManager.getInstance().getDeviceCache(product).outputs.get(i).getName(), i));
                            }
                            mRequests.addAll(product.getFrameManager().writeInputsConfiguration(DataManager.getInstance().getDeviceCache(product), mPhase == PHASE_SETUP_WRITE ? null : product));
                            mRequests.addAll(product.getFrameManager().writeInputsThresholds(DataManager.getInstance().getDeviceCache(product), mPhase == PHASE_SETUP_WRITE ? null : product));
                            break;
                        case PHASE_POWER_SOURCE_TYPE:
                            // The power source type is written from the cache copy. On success the
                            // PHASE_POWER_SOURCE_TYPE branch copies the same value into the
                            // product, saves it and continues with a status read.
                            mRequests.addAll(product.getFrameManager().writePowerSourceType(DataManager.getInstance().getDeviceCache(product)));
                            break;
                        case PHASE_READ:
                            mRequests.addAll(product.getFrameManager().readPowerSourceType());
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().setTimeV6());
                            mRequests.addAll(product.getFrameManager().readValveStatusV5());
                            mRequests.addAll(product.getFrameManager().readCarac());
                            mRequests.addAll(product.getFrameManager().readConfigV5());
                            mRequests.addAll(product.getFrameManager().readInputsConfiguration());
                            mRequests.addAll(product.getFrameManager().readInputsThresholds());
                            mRequests.addAll(product.getFrameManager().readInputsAlerts());
                            break;
                        case PHASE_ID:
                            mRequests.addAll(product.getFrameManager().identificationV6());
                            break;
                        case PHASE_STATUS:
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().readValveStatusV5());
                            mRequests.addAll(product.getFrameManager().readInputsAlerts());
                            break;
                        case PHASE_RESET_STATION:
                            mRequests.addAll(product.getFrameManager().resetValveStatusV5());
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().readValveStatusV5());
                            mRequests.addAll(product.getFrameManager().readInputsAlerts());
                            break;
                        case PHASE_KEY:
                            mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                            break;
                        case PHASE_NAME:
                            mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                            break;
                        case PHASE_READ_SENSOR:
                            mRequests.addAll(product.getFrameManager().readSensorValue(mCurrentInput));
                            break;
                        case PHASE_RESET_SENSOR_DATA:
                            mRequests.addAll(product.getFrameManager().resetSensorData(mCurrentInput));
                            break;
                        case PHASE_ACK_INPUTS_ALERTS:
                            mRequests.addAll(product.getFrameManager().ackInputsAlerts());
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().readValveStatusV5());
                            mRequests.addAll(product.getFrameManager().readInputsAlerts());
                            break;
                    }
                    break;
                case CtesWFBL.MTYPE_LRIP_FL_EU:
                case CtesWFBL.MTYPE_LRIP_FL_US:
                    // LRIP_FL EU and US read and write the same frames as LRIP_WAN, without its
                    // LoRaWAN frames, and they add a LoRa test phase.
                    switch(mPhase) {
                        case PHASE_READ_KEY:
                            mRequests.addAll(product.getFrameManager().installCodeV5());
                            break;
                        case PHASE_ID_INSTALL:
                            mRequests.addAll(product.getFrameManager().identificationV6());
                            mRequests.addAll(product.getFrameManager().installCodeV5());
                            break;
                        case PHASE_EXIT_INSTALL:
                            if (!mNewName.equals(product.generalData.getName()))
                                mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                            mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                            mRequests.addAll(product.getFrameManager().setTimeV6());
                            break;
                        case PHASE_READ:
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().setTimeV6());
                            mRequests.addAll(product.getFrameManager().readValveStatusV5());
                            mRequests.addAll(product.getFrameManager().readCarac());
                            mRequests.addAll(product.getFrameManager().readConfigV5());
                            mRequests.addAll(product.getFrameManager().readInputsConfiguration());
                            mRequests.addAll(product.getFrameManager().readInputsThresholds());
                            mRequests.addAll(product.getFrameManager().readInputsAlerts());
                            break;
                        case PHASE_ID:
                            mRequests.addAll(product.getFrameManager().identificationV6());
                            break;
                        case PHASE_STATUS:
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().readValveStatusV5());
                            mRequests.addAll(product.getFrameManager().readInputsAlerts());
                            break;
                        case PHASE_CONFIG:
                        case PHASE_SETUP_WRITE:
                            mRequests.addAll(product.getFrameManager().configurationV5(DataManager.getInstance().getDeviceCache(product), mPhase == PHASE_SETUP_WRITE ? null : product));
                            for (int i = 0; i < DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut(); i++) {
                                if (DataManager.getInstance().getDeviceCache(product).outputs.get(i).isDifferent(product.outputs.get(i)))
                                    mRequests.addAll(product.getFrameManager().writeOutputNameV5(DataManager.getInstance().getDeviceCache(product).outputs.get(i).getName(), i));
                            }
                            mRequests.addAll(product.getFrameManager().writeInputsConfiguration(DataManager.getInstance().getDeviceCache(product), mPhase == PHASE_SETUP_WRITE ? null : product));
                            mRequests.addAll(product.getFrameManager().writeInputsThresholds(DataManager.getInstance().getDeviceCache(product), mPhase == PHASE_SETUP_WRITE ? null : product));
                            break;
                        case PHASE_RESET_STATION:
                            mRequests.addAll(product.getFrameManager().resetValveStatusV5());
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().readValveStatusV5());
                            mRequests.addAll(product.getFrameManager().readInputsAlerts());
                            break;
                        case PHASE_KEY:
                            mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                            break;
                        case PHASE_NAME:
                            mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                            break;
                        case PHASE_TEST:
                            mRequests.addAll(product.getFrameManager().testLora(parentSerialNumber));
                            break;
                        case PHASE_READ_SENSOR:
                            mRequests.addAll(product.getFrameManager().readSensorValue(mCurrentInput));
                            break;
                        case PHASE_RESET_SENSOR_DATA:
                            mRequests.addAll(product.getFrameManager().resetSensorData(mCurrentInput));
                            break;
                        case PHASE_ACK_INPUTS_ALERTS:
                            mRequests.addAll(product.getFrameManager().ackInputsAlerts());
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().readValveStatusV5());
                            mRequests.addAll(product.getFrameManager().readInputsAlerts());
                            break;
                    }
                    break;
                case CtesWFBL.MTYPE_BLIP:
                    // BLIP chooses between V5 and the oldest frames for each phase; there is no V3
                    // path for this type.
                    switch(mPhase) {
                        case PHASE_READ:
                            if (product.isBluetoothAndV5()) {
                                mRequests.addAll(product.getFrameManager().statusV5());
                                mRequests.addAll(product.getFrameManager().setTimeV5());
                                mRequests.addAll(product.getFrameManager().readCarac());
                                mRequests.addAll(product.getFrameManager().readConfigV5());
                            } else {
                                mRequests.addAll(product.getFrameManager().setTime());
                                // The oldest BLIP read takes the cache copy's output count for its
                                // configuration read.
                                mRequests.addAll(product.getFrameManager().readConfig_IP_IS(DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut()));
                            }
                            break;
                        case PHASE_ID:
                            if (product.isBluetoothAndV5())
                                mRequests.addAll(product.getFrameManager().identificationV5());
                            else
                                mRequests.addAll(product.getFrameManager().identification());
                            break;
                        case PHASE_STATUS:
                            if (product.isBluetoothAndV5())
                                mRequests.addAll(product.getFrameManager().statusV5());
                            else
                                mRequests.addAll(product.getFrameManager().status(DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut()));
                            break;
                        case PHASE_CONFIG:
                        case PHASE_SETUP_WRITE:
                            if (product.isBluetoothAndV5()) {
                                mRequests.addAll(product.getFrameManager().configurationV5(DataManager.getInstance().getDeviceCache(product), mPhase == PHASE_SETUP_WRITE ? null : product));
                                for (int i = 0; i < DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut(); i++) {
                                    if (DataManager.getInstance().getDeviceCache(product).outputs.get(i).isDifferent(product.outputs.get(i)))
                                        mRequests.addAll(product.getFrameManager().writeOutputNameV5(DataManager.getInstance().getDeviceCache(product).outputs.get(i).getName(), i));
                                }
                            } else {
                                mRequests.addAll(product.getFrameManager().configuration_IP_IS(DataManager.getInstance().getDeviceCache(product)));
                            }
                            break;
                        case PHASE_KEY:
                            if (product.isBluetoothAndV5()) {
                                mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                            } else {
                                mRequests.addAll(product.getFrameManager().modeInstall());
                                mRequests.addAll(product.getFrameManager().installEnd(mNewCode));
                            }
                            break;
                        case PHASE_NAME:
                            if (product.isBluetoothAndV5())
                                mRequests.addAll(product.getFrameManager().writeNameV5(mNewName));
                            else
                                mRequests.addAll(product.getFrameManager().writeName(mNewName));
                            break;
                        case PHASE_READ_KEY:
                            if (product.isBluetoothAndV5())
                                mRequests = product.getFrameManager().installCodeV5();
                            else
                                mRequests = product.getFrameManager().installCode();
                            break;
                        case PHASE_ID_INSTALL:
                            if (product.isBluetoothAndV5()) {
                                mRequests.addAll(product.getFrameManager().identificationV5());
                                mRequests.addAll(product.getFrameManager().installCodeV5());
                            } else {
                                mRequests.addAll(product.getFrameManager().identification());
                                mRequests.addAll(product.getFrameManager().installCode());
                            }
                            break;
                        case PHASE_EXIT_INSTALL:
                            if (product.isBluetoothAndV5()) {
                                if (!mNewName.equals(product.generalData.getName()))
                                    mRequests.addAll(product.getFrameManager().installNameV5(mNewName, product.irrigationData.mTempoMasterValve));
                                mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                                mRequests.addAll(product.getFrameManager().setTimeV5());
                            } else {
                                if (!mNewName.equals(product.generalData.getName()))
                                    mRequests.addAll(product.getFrameManager().installName(mNewName));
                                mRequests.addAll(product.getFrameManager().installEnd(mNewCode));
                                mRequests.addAll(product.getFrameManager().setTime());
                            }
                            break;
                    }
                    break;
                case CtesWFBL.MTYPE_LRIP_EU:
                case CtesWFBL.MTYPE_LRIP_US:
                    // LRIP EU and US write configuration and changed output names but no input
                    // frames.
                    switch(mPhase) {
                        case PHASE_READ:
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().setTimeV6());
                            mRequests.addAll(product.getFrameManager().readCarac());
                            mRequests.addAll(product.getFrameManager().readConfigV5());
                            if (product.communicationData.getParentBluetoothDevice() == null)
                                mRequests.addAll(product.getFrameManager().getLoraStatus());
                            break;
                        case PHASE_ID:
                            mRequests.addAll(product.getFrameManager().identificationV6());
                            break;
                        case PHASE_STATUS:
                            mRequests.addAll(product.getFrameManager().statusV5());
                            if (product.communicationData.getParentBluetoothDevice() == null)
                                mRequests.addAll(product.getFrameManager().getLoraStatus());
                            break;
                        case PHASE_CONFIG:
                        case PHASE_SETUP_WRITE:
                            mRequests.addAll(product.getFrameManager().configurationV5(DataManager.getInstance().getDeviceCache(product), mPhase == PHASE_SETUP_WRITE ? null : product));
                            for (int i = 0; i < DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut(); i++) {
                                if (DataManager.getInstance().getDeviceCache(product).outputs.get(i).isDifferent(product.outputs.get(i)))
                                    mRequests.addAll(product.getFrameManager().writeOutputNameV5(DataManager.getInstance().getDeviceCache(product).outputs.get(i).getName(), i));
                            }
                            break;
                        case PHASE_KEY:
                            mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                            break;
                        case PHASE_NAME:
                            mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                            break;
                        case PHASE_READ_KEY:
                            mRequests.addAll(product.getFrameManager().installCodeV5());
                            break;
                        case PHASE_TEST:
                            mRequests.addAll(product.getFrameManager().testLora(parentSerialNumber));
                            break;
                        case PHASE_ID_INSTALL:
                            mRequests.addAll(product.getFrameManager().identificationV6());
                            mRequests.addAll(product.getFrameManager().installCodeV5());
                            break;
                        case PHASE_EXIT_INSTALL:
                            if (!mNewName.equals(product.generalData.getName()))
                                mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                            mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                            mRequests.addAll(product.getFrameManager().setTimeV6());
                            break;
                    }
                    break;
                // Unknown types add nothing, and the empty list is still handed on below.
                default:
                    break;
            }
        }
        // Execute the requests
        if(BleManager.getInstance().isConnected()) {
            // On an open link the list is handed to execRequests directly. No selectDevice frame
            // is inserted on this path.
            BleManager.getInstance().execRequests(mRequests);
        } else {
            // Otherwise only a connection is started. The list stays in mRequests and is sent by
            // onBluetoothEvent when BLE_MANAGER_CONNECTED arrives while mPhase is not PHASE_NONE.
            BleManager.getInstance().connect(product);
        }
    }

    /**
     * Reads the product's identity. The PHASE_ID answer stores software, hardware, names,
     * addresses and family-specific settings and posts DEVICE_IDENTIFIED without closing the link.
     */
    @Override
    public void identification() {
        mPhase = PHASE_ID;
        sendCommand();
    }

    /**
     * Install identification combines the identity read with the install code. The answer posts
     * DEVICE_IDENTIFIED with the key under "key", or -1 when the answer has no information bundle.
     */
    @Override
    public void identificationInstall() {
        mPhase = PHASE_ID_INSTALL;
        sendCommand();
    }

    /**
     * The two-argument form leaves mIsMisting as an earlier call set it. The PHASE_EXIT_INSTALL
     * answer still copies that value into mistingData when the product has misting data.
     */
    @Override
    public void exitBleInstall(String newName, int newCode) {
        mPhase = PHASE_EXIT_INSTALL;
        mNewName = newName;
        mNewCode = newCode;
        sendCommand();
    }

    /**
     * Stores the misting flag as well. BLNR exit-install frames send it as a mode frame, and the
     * answer copies it into the product.
     */
    @Override
    public void exitBleInstall(String newName, int newCode, boolean misting) {
        mPhase = PHASE_EXIT_INSTALL;
        mNewName = newName;
        mNewCode = newCode;
        mIsMisting = misting;
        sendCommand();
    }

    /**
     * Frames are built only for relays and SMART_IS. The answer's "hotspots" list replaces the
     * stored hotspot list.
     */
    @Override
    public void getHotspots() {
        mPhase = PHASE_GET_HOTSPOTS;
        sendCommand();
    }

    /**
     * The name is kept in mNewName, which writeName and exitBleInstall also use, so a later call
     * of either overwrites it before this answer is processed.
     */
    @Override
    public void wifiConfig(String name, Hotspot hotspot, String password) {
        mPhase = PHASE_WIFI_CONFIG;
        mNewName = name;
        mHotspot = hotspot;
        mPassword = password;
        sendCommand();
    }

    /**
     * When the name answer arrives, a product with outputs continues into writeConfiguration using
     * the cache copy, so the final DEVICE_WRITTEN event then comes from the configuration answer.
     */
    @Override
    public void writeName(String newName) {
        mNewName = newName;
        mPhase = PHASE_NAME;
        sendCommand();
    }

    /**
     * The stored parameters are copied into the product's web server, URL, site and group fields
     * only when the PHASE_INTERNET answer succeeds.
     */
    @Override
    public void writeInternetParams(GeneralData internetParams, boolean blacklistOperation) {
        mPhase = PHASE_INTERNET;
        mInternetParams = internetParams;
        // With blacklistOperation set, the params and phase are still stored, but nothing is sent
        // and an error is reported instead.
        if (!blacklistOperation) {
            sendCommand();
        }
        else {
            notifyError();
        }
    }

    /**
     * Only the relay branch of sendCommand builds inventory frames. The PHASE_READ_KEY answer also
     * calls this method for relays after a successful key check.
     */
    @Override
    public void inventory() {
        mPhase = PHASE_INVENTORY;
        sendCommand();
    }

    /**
     * Reports an error without sending anything and without changing mPhase.
     */
    public void inventoryList() {
        notifyError();
    }

    /**
     * Starts the key check that precedes a read. Depending on the returned key, the answer
     * continues with readConfiguration or inventory, or posts KEY_CHANGED and waits for
     * bluetoothKeyHasBeenHandled.
     */
    @Override
    public void readSecurityCode() {
        mPhase = PHASE_READ_KEY;
        sendCommand();
    }

    /**
     * The new code is kept in mNewCode until the PHASE_KEY answer writes it into the product and
     * its cache copy and saves the product.
     */
    @Override
    public void writeSecurityCode(int newCode) {
        mPhase = PHASE_KEY;
        mNewCode = newCode;
        sendCommand();
    }

    /**
     * The PHASE_READ answer merges identity, programs and inputs into the product and saves it.
     * For non-Bluetooth products it then starts readState.
     */
    @Override
    public void readConfiguration() {
        mPhase = PHASE_READ;
        sendCommand();
    }

    /**
     * Neither argument is used. sendCommand takes the written values from the DataManager cache
     * copy of this requester's own product.
     */
    @Override
    public void writeConfiguration(Product product, RequesterType requesterType) {
        mPhase = PHASE_CONFIG;
        sendCommand();
    }

    /**
     * The requester type is ignored. Answer branches in this class call it with null to start a
     * status read.
     */
    @Override
    public void readState(RequesterType requesterType) {
        mPhase = PHASE_STATUS;
        sendCommand();
    }

    /**
     * Reads the gateway Wi-Fi status under PHASE_FREQUENCY_READ, which only the relay branch of
     * sendCommand builds.
     */
    @Override
    public void readWifiStatus() {
        mPhase = PHASE_FREQUENCY_READ;
        sendCommand();
    }

    @Override
    public void association(CommandeAssociation commandAssociation) {
        mPhase = PHASE_ASSOCIATE;
        mCommandeAssociationDissociation = commandAssociation;
        // A product that is not a relay and is reached directly pairs over LoRa with the first
        // serial number of the command. A relay posts an inventory addition for the whole list and
        // re-reads its inventory. A product reached through a parent Bluetooth device only gets an
        // error.
        if (!product.isRelayProduct() && product.communicationData.getParentBluetoothDevice() == null) {
            mRequests.clear();
            if(product.communicationData.communicationMode == CommunicationData.CommunicationMode.I) {
                // In communication mode I, the stored Bluetooth key is sent before the pairing
                // frame.
                mRequests.addAll(product.getFrameManager().installEndV5(product.generalData.getBluetoothKey()));
            }
            // The command's serial number list must not be empty, because its first entry is the
            // pairing target. The answer stores that same entry as the parent serial number when
            // it reports "paired".
            mRequests.addAll(product.getFrameManager().loraPairing(commandAssociation.mTblAssocieDissocie.get(0)));
            if(BleManager.getInstance().isConnected())
                BleManager.getInstance().execRequests(mRequests);
            else
                BleManager.getInstance().connect(product);
        }
        else if (product.isRelayProduct()) {
            mRequests.clear();
            if(product.communicationData.communicationMode == CommunicationData.CommunicationMode.I) {
                mRequests.addAll(product.getFrameManager().installEndV5(product.generalData.getBluetoothKey()));
            }
            // The true argument selects addition to the relay inventory; dissociation passes false
            // with the same kind of list.
            mRequests.addAll(product.getFrameManager().postInventory(true, commandAssociation.mTblAssocieDissocie));
            // The inventory is requested again in the same list, after the change.
            mRequests.addAll(product.getFrameManager().getInventory());
            if(BleManager.getInstance().isConnected())
                BleManager.getInstance().execRequests(mRequests);
            else
                BleManager.getInstance().connect(product);
        }
        else {
            notifyError();
        }
    }

    /**
     * Mirrors association. Directly reached non-relay products unpair over LoRa, relays remove the
     * listed devices and re-read their inventory, and products behind a parent Bluetooth device
     * get an error.
     */
    @Override
    public void dissociation(CommandeAssociation commandAssociation) {
        mPhase = PHASE_DISSOCIATE;
        mCommandeAssociationDissociation = commandAssociation;
        if (!product.isRelayProduct() && product.communicationData.getParentBluetoothDevice() == null) {
            mRequests.clear();
            if(product.communicationData.communicationMode == CommunicationData.CommunicationMode.I) {
                mRequests.addAll(product.getFrameManager().installEndV5(product.generalData.getBluetoothKey()));
            }
            // The forced flag goes to the unpairing frame. For a non-relay product the answer also
            // clears the parent serial number when the flag is set, whether or not the device
            // reports "unpaired".
            mRequests.addAll(product.getFrameManager().loraUnpairing(commandAssociation.mForced));
            if(BleManager.getInstance().isConnected())
                BleManager.getInstance().execRequests(mRequests);
            else
                BleManager.getInstance().connect(product);
        }
        else if (product.isRelayProduct()) {
            mRequests.clear();
            if(product.communicationData.communicationMode == CommunicationData.CommunicationMode.I) {
                mRequests.addAll(product.getFrameManager().installEndV5(product.generalData.getBluetoothKey()));
            }
            mRequests.addAll(product.getFrameManager().postInventory(false, commandAssociation.mTblAssocieDissocie));
            mRequests.addAll(product.getFrameManager().getInventory());
            if(BleManager.getInstance().isConnected())
                BleManager.getInstance().execRequests(mRequests);
            else
                BleManager.getInstance().connect(product);
        }
        else {
            notifyError();
        }
    }

    /**
     * Uses the same frames and answer handling as an ordinary dissociation.
     */
    @Override
    public void maintenanceDissociation(CommandeAssociation commandAssociation) {
        dissociation(commandAssociation);
    }

    /**
     * Only families with a PHASE_TEST case in sendCommand build a frame. The answer forwards the
     * "ping" flag in a DEVICE_UPDATED event without closing the link.
     */
    @Override
    public void testLora(String serialNumber) {
        mPhase = PHASE_TEST;
        // The serial number is carried to the command in parentSerialNumber.
        parentSerialNumber = serialNumber;
        sendCommand();
    }

    /**
     * Builds its own list instead of going through sendCommand and works only on products reached
     * directly. The answer's started flag, delay and input index are forwarded in a DEVICE_UPDATED
     * event.
     */
    @Override
    public void sensorPreFeed(int inputNumber, boolean on) {
        mPhase = PHASE_SENSOR_PRE_FEED;
        if (product.communicationData.getParentBluetoothDevice() == null) {
            mRequests.clear();
            mRequests.addAll(product.getFrameManager().sensorPreFeed(inputNumber, on));
            if(BleManager.getInstance().isConnected())
                BleManager.getInstance().execRequests(mRequests);
            else
                BleManager.getInstance().connect(product);
        }
        else {
            notifyError();
        }
    }

    /**
     * Only products reached directly are read. Behind a parent Bluetooth device the call ends in
     * an error, after mPhase and mCurrentInput have already been changed.
     */
    @Override
    public void readSensorValue(int inputNumber) {
        mPhase = PHASE_READ_SENSOR;
        mCurrentInput = inputNumber;
        if (product.communicationData.getParentBluetoothDevice() == null) {
            sendCommand();
        }
        else {
            notifyError();
        }
    }

    /**
     * Reads every input. The PHASE_READ_SENSORS answer copies each returned raw value into the
     * device and its cache copy and then closes the link.
     */
    @Override
    public void readSensorsValue() {
        mPhase = PHASE_READ_SENSORS;
        if (product.communicationData.getParentBluetoothDevice() == null) {
            sendCommand();
        }
        else {
            notifyError();
        }
    }

    /**
     * Unlike the read methods, there is no parent-device test here. The answer empties the
     * recorded data of mCurrentInput in the product and its cache copy.
     */
    @Override
    public void resetSensorData(int inputNumber) {
        mPhase = PHASE_RESET_SENSOR_DATA;
        mCurrentInput = inputNumber;
        sendCommand();
    }

    /**
     * Sends the acknowledgment frames for families that have a PHASE_ACK_INPUTS_ALERTS case. The
     * answer posts DEVICE_UPDATED with "acknowledgedAlerts" set to true.
     */
    @Override
    public void ackInputsAlerts() {
        mPhase = PHASE_ACK_INPUTS_ALERTS;
        sendCommand();
    }

    /**
     * The product argument is not used. The PHASE_CELLULAR_CONFIG answer closes the link and posts
     * DEVICE_WRITTEN.
     */
    @Override
    public void writeCellularConfiguration(Product product) {
        mPhase = PHASE_CELLULAR_CONFIG;
        sendCommand();
    }

    /**
     * Builds the calibration frames from msg itself and works only on products reached directly.
     * The answer forwards "calibrationResultOffset" when present.
     */
    @Override
    public void calibrate(JSONObject msg) {
        mPhase = PHASE_CALIBRATION;
        if (product.communicationData.getParentBluetoothDevice() == null) {
            mRequests.clear();
            mRequests.addAll(product.getFrameManager().calibrateSensor(msg));
            if(BleManager.getInstance().isConnected())
                BleManager.getInstance().execRequests(mRequests);
            else
                BleManager.getInstance().connect(product);
        }
        else {
            notifyError();
        }
    }

    /**
     * Built like calibrate. The PHASE_ERASE_CALIBRATION answer posts DEVICE_RESET without closing
     * the link.
     */
    @Override
    public void eraseSensorCalibration(JSONObject msg) {
        mPhase = PHASE_ERASE_CALIBRATION;
        if (product.communicationData.getParentBluetoothDevice() == null) {
            mRequests.clear();
            mRequests.addAll(product.getFrameManager().eraseSensorCalibration(msg));
            if (BleManager.getInstance().isConnected())
                BleManager.getInstance().execRequests(mRequests);
            else
                BleManager.getInstance().connect(product);
        }
        else {
            notifyError();
        }
    }

    /**
     * setupRead builds its own list: identity, network configuration when configurable, key, clock
     * and family-specific status frames, plus the inventory for relays. The PHASE_SETUP_READ
     * answer merges all of it and posts DEVICE_UPDATED.
     */
    @Override
    public void setupRead() {
        mPhase = PHASE_SETUP_READ;
        if (product.isRelayProduct()){
            // The compact relay type identifies with the networking frame. Other relays use V6
            // identification and read the network configuration only when isWifiConfigurable
            // holds.
            if(product.manufacturerData.getType() == CtesWFBL.MTYPE_LRBSTCOMPACT_EU) {
                mRequests.addAll(product.getFrameManager().identificationWithNetworkingInformation());
            }
            else {
                mRequests.addAll(product.getFrameManager().identificationV6());
                if(product.isWifiConfigurable())
                    mRequests.addAll(product.getFrameManager().readNetworkConfiguration());
            }
            // Relays always read the install code here, while other products read it only when
            // reached directly.
            mRequests.addAll(product.getFrameManager().installCodeV5());
            // In communication mode I, the stored key is sent after the install code read.
            if(product.communicationData.communicationMode == CommunicationData.CommunicationMode.I)
                mRequests.addAll(product.getFrameManager().installEndV5(product.generalData.getBluetoothKey()));
            mRequests.addAll(product.getFrameManager().setTimeV6());
            mRequests.addAll(product.getFrameManager().getInventory());
            // Cellular relays also read their cellular status. manageStatusAnswer applies the
            // power state, MCCMNC, signal quality and network type from the answer.
            if(product.isCellular())
                mRequests.addAll(product.getFrameManager().readCellularStatus());
        }
        else if (product.isA2EVoltageRegulatorController()) {
            // Products for which isA2EVoltageRegulatorController holds get only the oldest
            // identification frame.
            mRequests.addAll(product.getFrameManager().identification());
        }
        else {
            mRequests.addAll(product.getFrameManager().identificationV6());
            //If Wifi Configurable Product
            if(product.isWifiConfigurable())
                mRequests.addAll(product.getFrameManager().readNetworkConfiguration());
            //If radio is paired: don't send install code
            if (product.communicationData.getParentBluetoothDevice() == null)
                mRequests.addAll(product.getFrameManager().installCodeV5());
            if(product.communicationData.communicationMode == CommunicationData.CommunicationMode.I)
                mRequests.addAll(product.getFrameManager().installEndV5(product.generalData.getBluetoothKey()));
            // Status is read for agricultural, watering and sensor products, and output status for
            // agricultural ones only.
            if (product.isAgriculturalProduct() || product.isWateringProduct() || product.isSensorProduct())
                mRequests.addAll(product.getFrameManager().statusV5());
            if (product.isAgriculturalProduct())
                mRequests.addAll(product.getFrameManager().outputStatusV5());
            mRequests.addAll(product.getFrameManager().setTimeV6());
            // Valve status is read for BLIS and SMART_IS only.
            if(product.manufacturerData.getType() == CtesWFBL.MTYPE_BLIS ||product.manufacturerData.getType() == CtesWFBL.MTYPE_SMART_IS)
                mRequests.addAll(product.getFrameManager().readValveStatusV5());
            // A LoRa child reached directly reads its LoRa status, while one reached through a
            // parent Bluetooth device reads the radio instead.
            if (product.isLoRaChild() && product.communicationData.getParentBluetoothDevice() == null)
                mRequests.addAll(product.getFrameManager().getLoraStatus());
            else if (product.isLoRaChild())
                mRequests.addAll(product.getFrameManager().getRadio());
            if (product.isAgriculturalProduct() || product.isWateringProduct())
                mRequests.addAll(product.getFrameManager().readCarac());
            // Input configuration, thresholds and alerts are read for SMART_IS and both LRPR
            // types; pool sensors read input configuration alone just below.
            if(product.manufacturerData.getType() == CtesWFBL.MTYPE_SMART_IS || product.manufacturerData.getType() == CtesWFBL.MTYPE_LRPR_EU || product.manufacturerData.getType() == CtesWFBL.MTYPE_LRPR_US) {
                mRequests.addAll(product.getFrameManager().readInputsConfiguration());
                mRequests.addAll(product.getFrameManager().readInputsThresholds());
                mRequests.addAll(product.getFrameManager().readInputsAlerts());
            }
            if (product.isPoolSensorProduct()) {
                mRequests.addAll(product.getFrameManager().readInputsConfiguration());
            }
            // LoRaWAN products add their LoRaWAN configuration, which the setup-read answer
            // stores.
            if (product.isLoRaWANProduct())
                mRequests.addAll(product.getFrameManager().readLoRaWANConfiguration());
        }
        // Send at once on an open link; otherwise connect and let the connected event send the
        // list.
        if(BleManager.getInstance().isConnected())
            BleManager.getInstance().execRequests(mRequests);
        else
            BleManager.getInstance().connect(product);
    }

    /**
     * Uses the same frames as writeConfiguration, but sendCommand passes null instead of the
     * product as the reference to the write builders. The answer is handled like a configuration
     * write.
     */
    @Override
    public void setupWrite() {
        mPhase = PHASE_SETUP_WRITE;
        sendCommand();
    }

    /**
     * Only relays build this frame. The answer stores the address, mask, router and DNS settings
     * in communicationData.
     */
    @Override
    public void readNetworkConfiguration() {
        mPhase = PHASE_READ_NETWORK_CONFIG;
        sendCommand();
    }

    @Override
    public void writeNetworkConfiguration(Product product) {
        mPhase = PHASE_WRITE_NETWORK_CONFIG;
        if (this.product.communicationData.getParentBluetoothDevice() == null) {
            mRequests.clear();
            // The parameter shadows the field, so this.product is the device written to, while the
            // network frames come from the argument's communicationData. On success, the network
            // configuration is then copied from the cache copy rather than from the argument.
            mRequests.addAll(this.product.getFrameManager().writeNetworkConfiguration(product.communicationData));
            //Internet Params
            this.product.generalData.setWebSrv(1);
            // The product's internet parameters are changed before any answer arrives, so they
            // stay changed even if the exchange fails. They become server mode 1, the domain
            // WebConstants gives for the app, and the same fixed site and group values that the
            // PHASE_ID branch stores for server mode 1.
            this.product.generalData.setWebURL(WebConstants.getDomain(App.getInstance()));
            this.product.generalData.setWebSite("PlaceHolder");
            this.product.generalData.setWebGID("00000000000000000000000000000001");
            // The internet parameters are written in the same list, after the network
            // configuration.
            mRequests.addAll(this.product.getFrameManager().writeInternetParams(this.product.generalData));
            if (BleManager.getInstance().isConnected())
                BleManager.getInstance().execRequests(mRequests);
            else
                BleManager.getInstance().connect(this.product);
        }
        else {
            notifyError();
        }
    }

    /**
     * The command is kept in manualCommand so the answer can report it. Each family adds status
     * frames after the command, so the answer refreshes the displayed state.
     */
    @Override
    public void sendManualCommand(JSONObject msg) {
        mPhase = PHASE_MANUAL;
        mRequests.clear();
        manualCommand = msg;
        // Watering, pool programming, lighting and water level regulator products are tested in
        // that order. A product matching none gets an empty list, which is still passed on below.
        if(product.isWateringProduct()) {
            mRequests.addAll(product.getFrameManager().manualCommandV5(msg));
            mRequests.addAll(product.getFrameManager().statusV5());
        }
        else if(product.isPoolProgrammingProduct()) {
            mRequests.addAll(product.getFrameManager().poolManualCommand(msg));
            mRequests.addAll(product.getFrameManager().readPoolOutputStatus());
            mRequests.addAll(product.getFrameManager().readPoolStatus());
        }
        else if(product.isLightingProduct()) {
            // Lighting commands are followed by output status, status and every sensor value.
            mRequests.addAll(product.getFrameManager().lightingManualCommand(msg));
            mRequests.addAll(product.getFrameManager().outputStatusV5());
            mRequests.addAll(product.getFrameManager().statusV5());
            for (int i = 0; i < product.manufacturerData.getNbIn(); i++) {
                mRequests.addAll(product.getFrameManager().readSensorValue(i));
            }
        }
        else if(product.isWaterLevelRegulator()) {
            mRequests.addAll(product.getFrameManager().manualCommandV5(msg));
            mRequests.addAll(product.getFrameManager().outputStatusV5());
            mRequests.addAll(product.getFrameManager().statusV5());
        }

        if(BleManager.getInstance().isConnected())
            BleManager.getInstance().execRequests(mRequests);
        else
            BleManager.getInstance().connect(product);

    }

	// Inventory
// ............................................................................................................................................................................
	@Override
	public void postIpxInventory(String ipxName, int ipxType) {
		// The module name and type stay in fields until sendCommand builds the IPX post frame.
		// Only the five full pool-programming types build it.
		ipxNameModule = ipxName;
		ipxTypeModule = ipxType;
		mPhase = PHASE_POST_IPX_INVENTORY;
		sendCommand();
	}

// ............................................................................................................................................................................

	@Override
	public void getIpxInventory() {
		// The answer's IPX inventory list replaces the stored one, and the product is saved if
		// DataManager persists it.
		mPhase = PHASE_GET_IPX_INVENTORY;
		sendCommand();
	}

// ............................................................................................................................................................................

	@Override
	public void dissociateIpx(int indexModule) {
		// The module index is stored for sendCommand. The success branch clears every stored IPX
		// module.
		indexIpxModule = indexModule;
		mPhase = PHASE_DISSOCIATE_IPX;
		sendCommand();
	}

	// ............................................................................................................................................................................
	// Wifi installation
// ............................................................................................................................................................................
	@Override
	public void exitWiFiInstall() {
		// Wi-Fi install exits are not available over Bluetooth. Each overload reports an error
		// without sending anything or changing mPhase.
		notifyError();
	}

// ............................................................................................................................................................................

	@Override
	public void exitWiFiInstall(InstalleWFEnAP installer) {
		// Same error-only behaviour for the access-point installer.
		notifyError();
	}

// ............................................................................................................................................................................

	@Override
	public void exitWiFiInstall(InstalleWFEnClient installer) {
		// Same error-only behaviour for the client installer.
		notifyError();
	}

	// ............................................................................................................................................................................
	// Maintenance
// ............................................................................................................................................................................
	@Override
	public void ackOutputsAlerts() {
		// Output alerts are acknowledged through the station reset frames, so the answer is merged
		// like a status answer and posts DEVICE_UPDATED.
		mPhase = PHASE_RESET_STATION;
		sendCommand();
	}

// ............................................................................................................................................................................
	@Override
	public void factoryReset() {

		// Builds its own list. Relays get dissociation plus default network and internet settings,
		// and other products get a factory reset inside production mode.
		mPhase = PHASE_FACTORY_RESET;
		mRequests.clear();

		if (product.isRelayProduct()) {

			// Get default product
			Product defaultProduct = DataManager.getInstance().createProductWithManufacturerType(product.manufacturerData.getType());

			// Devices still associated are dissociated first, passing a shallow copy of the
			// associated-device list so the frame builder gets its own list object. With none
			// associated, this step is skipped.
			if (product.relayInventory.associatedDevices.size() > 0) {
				mRequests.addAll(product.getFrameManager().postInventory(false, (ArrayList) product.relayInventory.associatedDevices.clone()));
			}

			// Set default SSID/password and default internet params
			mRequests.addAll(product.getFrameManager().writeNetworkConfiguration(defaultProduct.communicationData));
			// The default network configuration and internet parameters come from a new product of
			// the same manufacturer type, not from the current product.
			mRequests.addAll(product.getFrameManager().writeInternetParams(defaultProduct.generalData));

		} else {

			// Enter production mode
			if (product.communicationData.communicationMode == CommunicationData.CommunicationMode.N) {
				// In communication mode N, install mode is entered before production mode.
				mRequests.addAll(product.getFrameManager().modeInstall());
			}
			// Production mode is entered, the full reset runs, production mode is left, and
			// install ends with code 0, in that order.
			mRequests.addAll(product.getFrameManager().productionModeV5());

			// Full factory reset
			mRequests.addAll(product.getFrameManager().factoryResetV5());

			// Exit production mode
			mRequests.addAll(product.getFrameManager().endProductionModeV5());

			// Exit install mode
			mRequests.addAll(product.getFrameManager().installEndV5(0));
		}

		// Send on an open link, or connect first. The PHASE_FACTORY_RESET answer closes the link
		// and posts DEVICE_RESET.
		if (BleManager.getInstance().isConnected()) {
			BleManager.getInstance().execRequests(mRequests);
		} else {
			BleManager.getInstance().connect(product);
		}
	}

	@Override
	public void maintenanceSwitchOutputState(boolean setOutputOn, int outputIndex) {
		mPhase = PHASE_MAINTENANCE_SWITCH_OUTPUT_STATE;
		mRequests.clear();

		if (product.communicationData.communicationMode == CommunicationData.CommunicationMode.N) {
			mRequests.addAll(product.getFrameManager().installModeV5());
			mRequests.addAll(product.getFrameManager().productionModeV5());
		} else if (product.communicationData.communicationMode == CommunicationData.CommunicationMode.I) {
			mRequests.addAll(product.getFrameManager().productionModeV5());
		}

		if (setOutputOn) {
			mRequests.addAll(product.getFrameManager().testStationBl24(outputIndex));
		} else {
			// Switching off sends index 0 to the same test frame instead of the given output
			// index.
			mRequests.addAll(product.getFrameManager().testStationBl24(0));
		}
		mRequests.addAll(product.getFrameManager().endProductionModeV5());
		// The stored Bluetooth key closes the sequence with the V6 install-end frame, after
		// production mode is left.
		mRequests.addAll(product.getFrameManager().installEndV6(product.generalData.getBluetoothKey()));

		if (BleManager.getInstance().isConnected()) {
			BleManager.getInstance().execRequests(mRequests);
		} else {
			BleManager.getInstance().connect(product);
		}
	}

	@Override
	public void startBusScan(JSONObject info) {
		// The bus scan parameters come straight from info. The answer forwards a "success" flag,
		// false when absent.
		mPhase = PHASE_BUS_SCAN;
		mRequests.clear();
		mRequests.addAll(product.getFrameManager().startBusScan(info));

		if (BleManager.getInstance().isConnected()) {
			BleManager.getInstance().execRequests(mRequests);
		} else {
			BleManager.getInstance().connect(product);
		}
	}

// ............................................................................................................................................................................

	@Override
	public void maintenanceRead() {
		// Follows setupRead's structure without the install-code read. It then adds calibration
		// parameters for pool sensors and a status part chosen per family.
		mPhase = PHASE_MAINTENANCE_READ;

		if (product.isRelayProduct()) {

			// Relays identify and read network configuration as in setupRead.
			if (product.manufacturerData.getType() == CtesWFBL.MTYPE_LRBSTCOMPACT_EU) {
				mRequests.addAll(product.getFrameManager().identificationWithNetworkingInformation());
			} else {
				mRequests.addAll(product.getFrameManager().identificationV6());
				if (product.isWifiConfigurable()) {
					mRequests.addAll(product.getFrameManager().readNetworkConfiguration());
				}
			}
			if (product.communicationData.communicationMode == CommunicationData.CommunicationMode.I) {
				mRequests.addAll(product.getFrameManager().installEndV5(product.generalData.getBluetoothKey()));
			}

			mRequests.addAll(product.getFrameManager().setTimeV6());
			mRequests.addAll(product.getFrameManager().getInventory());

			if (product.isCellular()) {
				mRequests.addAll(product.getFrameManager().readCellularStatus());
			}

		} else {

			mRequests.addAll(product.getFrameManager().identificationV6());

			if (product.isWifiConfigurable()) {
				mRequests.addAll(product.getFrameManager().readNetworkConfiguration());
			}

			if (product.communicationData.communicationMode == CommunicationData.CommunicationMode.I) {
				mRequests.addAll(product.getFrameManager().installEndV5(product.generalData.getBluetoothKey()));
			}

			if (product.isAgriculturalProduct() || product.isWateringProduct() || product.isSensorProduct()) {
				mRequests.addAll(product.getFrameManager().statusV5());
			}

			if (product.isAgriculturalProduct()) {
				mRequests.addAll(product.getFrameManager().outputStatusV5());
			}

			mRequests.addAll(product.getFrameManager().setTimeV6());

			if (product.manufacturerData.getType() == CtesWFBL.MTYPE_BLIS || product.manufacturerData.getType() == CtesWFBL.MTYPE_SMART_IS) {
				mRequests.addAll(product.getFrameManager().readValveStatusV5());
			}

			if (product.isLoRaChild() && product.communicationData.getParentBluetoothDevice() == null) {
				mRequests.addAll(product.getFrameManager().getLoraStatus());
			} else if (product.isLoRaChild()) {
				mRequests.addAll(product.getFrameManager().getRadio());
			}

			if (product.isAgriculturalProduct() || product.isWateringProduct()) {
				mRequests.addAll(product.getFrameManager().readCarac());
			}

			// Input configuration, thresholds and alerts are read for SMART_IS and pressure
			// analyzers here, whereas setupRead uses the two LRPR types.
			if (product.manufacturerData.getType() == CtesWFBL.MTYPE_SMART_IS || product.isPressureAnalyzer()) {
				mRequests.addAll(product.getFrameManager().readInputsConfiguration());
				mRequests.addAll(product.getFrameManager().readInputsThresholds());
				mRequests.addAll(product.getFrameManager().readInputsAlerts());
			}

			if (product.isPoolSensorProduct()) {
				// Pool sensors also read calibration parameters, before their input configuration.
				mRequests.addAll(product.getFrameManager().readSensorCalibrationParameters(product));
				mRequests.addAll(product.getFrameManager().readInputsConfiguration());
			}

			// The status part mirrors sendCommand's PHASE_STATUS frames for each family. Pool
			// programming is tested before pressure analyzers and pool sensors, so a product that
			// is both a pool programmer and a pool sensor gets the pool status frames.
			if (product.isPoolProgrammingProduct()) {
				mRequests.addAll(product.getFrameManager().statusV5());
				mRequests.addAll(product.getFrameManager().readPoolOutputStatus());
				mRequests.addAll(product.getFrameManager().readPoolStatus());
			} else if (product.isPressureAnalyzer()) {
				mRequests.addAll(product.getFrameManager().statusV5());
			} else if (product.isPoolSensorProduct()) {
				mRequests.addAll(product.getFrameManager().statusV5());
			} else {

				// Other families pick their status frames by manufacturer type, and an unlisted
				// type adds nothing here.
				switch (product.manufacturerData.getType()) {
					case CtesWFBL.MTYPE_LRIP_WAN:
					case CtesWFBL.MTYPE_SMART_IS:
					case CtesWFBL.MTYPE_JORO:
					case CtesWFBL.MTYPE_LRIP_FL_EU:
					case CtesWFBL.MTYPE_LRIP_FL_US:
						mRequests.addAll(product.getFrameManager().statusV5());
						mRequests.addAll(product.getFrameManager().readValveStatusV5());
						mRequests.addAll(product.getFrameManager().readInputsAlerts());
						break;

					case CtesWFBL.MTYPE_BLIS:
						if (product.isBluetoothAndV5()) {
							mRequests.addAll(product.getFrameManager().statusV5());
							mRequests.addAll(product.getFrameManager().readValveStatusV5());
						} else if (product.isBluetoothAndV3()) {
							mRequests.addAll(product.getFrameManager().statusV5());
							mRequests.addAll(product.getFrameManager().readValveStatusV5());
						} else {
							mRequests.addAll(product.getFrameManager().status(DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut()));
							mRequests.addAll(product.getFrameManager().readValveStatusV5());
						}
						break;

					case CtesWFBL.MTYPE_LRIS_EU:
					case CtesWFBL.MTYPE_LRIS_US:
						mRequests.addAll(product.getFrameManager().statusV5());
						mRequests.addAll(product.getFrameManager().readValveStatusV5());
						mRequests.addAll(product.getFrameManager().readInputsAlerts());
						if (product.communicationData.getParentBluetoothDevice() == null) {
							mRequests.addAll(product.getFrameManager().getLoraStatus());
						}
						break;

					case CtesWFBL.MTYPE_BLOL:
						if (product.isBluetoothAndV5()) {
							mRequests.addAll(product.getFrameManager().statusV5());
						} else {
							mRequests.addAll(product.getFrameManager().statusOL());
						}
						break;

					case CtesWFBL.MTYPE_LROL_EU:
					case CtesWFBL.MTYPE_LROL_US:
					case CtesWFBL.MTYPE_LR_POOL_EXTENDER:
					case CtesWFBL.MTYPE_LR_POOL_EXTENDER_US:
					case CtesWFBL.MTYPE_LRCAN_EU:
					case CtesWFBL.MTYPE_LRMS_EU:
					case CtesWFBL.MTYPE_LRFL_EU:
					case CtesWFBL.MTYPE_LRMS_US:
					case CtesWFBL.MTYPE_LRFL_US:
					case CtesWFBL.MTYPE_LRIP_EU:
					case CtesWFBL.MTYPE_LRIP_US:
					case CtesWFBL.MTYPE_LRCAN_US:
						mRequests.addAll(product.getFrameManager().statusV5());
						if (product.communicationData.getParentBluetoothDevice() == null) {
							mRequests.addAll(product.getFrameManager().getLoraStatus());
						}
						break;

					case CtesWFBL.MTYPE_BLNR:
						mRequests.addAll(product.getFrameManager().status(DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut()));
						break;

					case CtesWFBL.MTYPE_BLAG:
						mRequests.addAll(product.getFrameManager().statusV5());
						mRequests.addAll(product.getFrameManager().outputStatusV5());
						break;

					case CtesWFBL.MTYPE_BLIP:
						if (product.isBluetoothAndV5()) {
							mRequests.addAll(product.getFrameManager().statusV5());
						} else {
							mRequests.addAll(product.getFrameManager().status(DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut()));
						}
						break;
				}
			}
		}

		// Send on an open link, or connect first. The answer is handled together with setup reads
		// and posts DEVICE_UPDATED.
		if (BleManager.getInstance().isConnected()) {
			BleManager.getInstance().execRequests(mRequests);
		} else {
			BleManager.getInstance().connect(product);
		}
	}

// ............................................................................................................................................................................

	@Override
	public void writeExternalSensorCalibration(JSONObject info) {

		// Uses PHASE_CONSUMPTION_READ, so its answer is handled with calibrations and posts
		// DEVICE_WRITTEN with "calibrationResultOffset" when present.
		mPhase = PHASE_CONSUMPTION_READ;
		if (product.communicationData.getParentBluetoothDevice() == null) {

			mRequests.clear();
			mRequests.addAll(product.getFrameManager().writeExternalSensorCalibration(info));

			if (BleManager.getInstance().isConnected()) {
				BleManager.getInstance().execRequests(mRequests);
			} else {
				BleManager.getInstance().connect(product);
			}
		} else {
			notifyError();
		}
	}

// ............................................................................................................................................................................

	@Override
	public void maintenanceWrite(JSONObject info) {
		// Maintenance writes are not supported over Bluetooth and only report an error.
		notifyError();
	}

// ............................................................................................................................................................................

	@Override
	public void fixNumberOfInputsOfBPC2() {
		// For LRPH only, the input count is set to 2 in production mode and a factory reset
		// follows. The answer rebuilds the serial number with that same 2.
		mPhase = PHASE_FIX_NUMBER_OF_INPUTS_OF_BPC2;

		if (product.manufacturerData.getType() == CtesWFBL.MTYPE_LRPH) {
			mRequests.clear();
			if (product.communicationData.communicationMode == CommunicationData.CommunicationMode.N) {
				mRequests.addAll(product.getFrameManager().modeInstall());
			}
			mRequests.addAll(product.getFrameManager().productionModeV5());
			mRequests.addAll(product.getFrameManager().writeNumberOfInputs(2));
			mRequests.addAll(product.getFrameManager().factoryResetV5());
			mRequests.addAll(product.getFrameManager().endProductionModeV5());
		} else {
			notifyError();
		}

		if (BleManager.getInstance().isConnected()) {
			BleManager.getInstance().execRequests(mRequests);
		} else {
			BleManager.getInstance().connect(product);
		}
	}

	@Override
	public void reboot() {
		// Reboot enters production mode, after install mode in communication mode N, and sends the
		// reboot frame; no end-production frame follows.
		mPhase = PHASE_REBOOT;

		mRequests.clear();
		if (product.communicationData.communicationMode == CommunicationData.CommunicationMode.N) {
			mRequests.addAll(product.getFrameManager().modeInstall());
		}
		mRequests.addAll(product.getFrameManager().productionModeV5());
		mRequests.addAll(product.getFrameManager().reboot());

		if (BleManager.getInstance().isConnected()) {
			BleManager.getInstance().execRequests(mRequests);
		} else {
			BleManager.getInstance().connect(product);
		}
	}

	// ............................................................................................................................................................................
	// BLE mandatory methods
// ............................................................................................................................................................................
// BLE event listener
// ............................................................................................................................................................................
	public void onBluetoothEvent(BluetoothEvent bluetoothEvent) {
		// Events that carry another product are ignored by this requester.
		if (bluetoothEvent.product.equals(product)) {

			// Each matching event is reposted on the EventBus before it is handled here, so
			// subscribers see it whatever its type.
			EventBus.getDefault().post(bluetoothEvent);

			Bundle extras = bluetoothEvent.body;

			switch (bluetoothEvent.type) {
				case BleManager.BLE_MANAGER_SUCCESS:
					// Successful answers go to manageBleAnswer, which uses mPhase to interpret
					// them.
					manageBleAnswer(extras);
					break;
				case FrameManager.EVENT_PROTOCOL_CHANGE:
					// A protocol change stores the reported software version and then rebuilds and
					// resends the current phase's frames.
					handleProtocolChange(extras);
					break;
				case BleManager.BLE_MANAGER_CONNECTED:
					if (extras != null) {
						// The RSSI reported with the connection is stored, or 0 when the key is
						// missing.
						product.generalData.setRssi(extras.getInt("blemanager_rssi", 0));
					}
					// Pending frames are sent only while an operation is in progress. A connection
					// made with mPhase at PHASE_NONE sends nothing.
					if (mPhase != PHASE_NONE) {
						if (product.isRelayProduct()) {
							// For relays, the device selection frames are inserted at index 0, so
							// they run before every frame built for the operation.
							mRequests.addAll(0, product.getFrameManager().selectDevice(product));
						} else if (product.isRadioProduct() && product.communicationData.getParentBluetoothDevice() != null) {
							// A radio product behind a parent Bluetooth device gets selection
							// frames first and a radio read last, around the operation's frames.
							mRequests.addAll(0, product.getFrameManager().selectDevice(product));
							mRequests.addAll(product.getFrameManager().getRadio());
						}

						BleManager.getInstance().execRequests(mRequests);
					}
					break;
				case BleManager.BLE_MANAGER_REQUEST_TIMEOUT:
					// A request timeout closes the link and reports an error JSON whose "timeout"
					// key holds "timeout".
					BleManager.getInstance().endConnection();
					JSONObject err = new JSONObject();
					try {
						err.put("timeout", "timeout");
					} catch (JSONException e) {
					}
					notifyError(err);
					break;
				case BleManager.BLE_MANAGER_DISCONNECTED:
					// Disconnection only posts DEVICE_DISCONNECTED; mPhase and mRequests are left
					// as they are.
					EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_DISCONNECTED));
					break;
				case FrameManager.EVENT_BLUETOOTH_KEY:
					// A key-change report may pause the operation until bluetoothKeyHasBeenHandled
					// is called.
					handleBluetoothKeyChange(extras);
					break;
				case FrameManager.EVENT_LORA_BUSY:
					// A busy-LoRa report resends the current phase's frames at once.
					handleLoraBusy(extras);
					break;
			}
		}
	}

    //BLE Related
    // Handles an answer received over Bluetooth according to the current phase
    private void manageBleAnswer(Bundle bundle)
    {

        // An answer carrying an "erreurs" list is treated as failed as a whole, whatever the
        // phase.
        ArrayList<String> erreurs = bundle.getStringArrayList("erreurs");
        if(erreurs != null)
        {
            // The link is closed only for Bluetooth products before the error is reported, and
            // mPhase keeps its value.
            if(product.isBluetooth())
                BleManager.getInstance().endConnection();
           notifyError();
        }
        else
        {
            Bundle infos = bundle.getBundle("informations");
            if(infos != null)
            {
                // For every phase, a non-empty dialog time replaces the last radio communication
                // time.
                String dialogTime = infos.getString("dialogTime", "");
                if (!dialogTime.isEmpty())
                {
                    product.communicationData.setLastRadioCommunication(dialogTime);
                }
                // Radio actions from the answer replace the stored ones whenever the key is
                // present.
                ArrayList<String> radioActions = infos.getStringArrayList("radioActions");
                if (radioActions != null)
                    product.communicationData.setRadioActions(radioActions);
            }

            // Most branches set mPhase back to PHASE_NONE first. A repeated answer then reaches
            // the default branch, which changes nothing.
            switch (mPhase)
            {
                case PHASE_READ:
                    // The phase is cleared before merging, so the readState call below can set its
                    // own phase.
                    mPhase = PHASE_NONE;
                    //Recup de Soft, Hard, SN (pour SSID), ID WEB et nom
                    if(infos != null && !product.isBluetooth())
                    {
                        // Identity keys are applied only for products that are not Bluetooth, and
                        // each field is overwritten only when its key is present.
                        if (infos.getString("nom") != null)
                            product.generalData.setName(infos.getString("nom"));
                        if (infos.getString("adressemac") != null)
                        {
                            if(product.isBluetooth())
                                product.manufacturerData.setBleAddress(infos.getString("adressemac"));
                            else
                                product.manufacturerData.setWifiAddress(infos.getString("adressemac"));
                        }
                        if (infos.getString("software") != null)
                            product.manufacturerData.setVSoft(infos.getString("software"));
                        if (infos.getString("hardware") != null)
                            product.manufacturerData.setIHard(infos.getString("hardware"));
                        if (infos.getString("ssid") != null)
                            product.generalData.setSsidInstall(infos.getString("ssid"));
                        if (infos.getString("uuid") != null)
                            product.manufacturerData.setIDWeb(infos.getString("uuid"));
                    }

                    //Recup Outputs
                    //Irrigation V1 ONLY
                    if(product.manufacturerData.getType() == CtesWFBL.MTYPE_BLNR)
                    {
                        // BLNR keeps either misting data or a single output and program, depending
                        // on its current mode.
                        if(product.mistingData.isMisting())
                        {
                            MistingData misting = bundle.getParcelable("brumisation");
                            if(misting != null)
                            {
                                misting.copyFieldsToMisting(product.mistingData);
                            }
                        }
                        else
                        {
                            ArrayList<Output> outputs = bundle.getParcelableArrayList("outputs");
                            ArrayList<IrrigationProgram> irrigationPrograms = bundle.getParcelableArrayList("programmes");
                            // Only output 0 and program 0 are copied from the answer's lists.
                            if(outputs != null)
                                outputs.get(0).copyFieldsTo(product.outputs.get(0));
                            if(irrigationPrograms != null)
                                irrigationPrograms.get(0).copyFieldsToProgram(product.irrigationData.mPrograms[0]);
                        }

                    }
                    else if(product.isLightingProduct())
                    {
                        // Pool extenders keep their line programming, while other lighting
                        // products copy each returned line into lightingData.mLines.
                        if(!product.isLRPoolExtender())
                        {
                            //Recup valeurs programmations relais
                            ArrayList<RelayLine> lines = bundle.getParcelableArrayList("lignes");
                            if(lines != null)
                            {
                                // lightingData.mLines must hold at least as many lines as the
                                // answer returns.
                                for (int i = 0; i < lines.size(); i++)
                                {
                                    RelayLine line = product.lightingData.mLines[i];
                                    lines.get(i).copyProgramingFieldsTo(line);
                                }
                            }
                        }
                    }
                    else if(product.isAgriculturalProduct())
                    {
                        // Agricultural programs are taken from the device unless the product is a
                        // LoRa child that is no longer just created.
                        if(!product.isLoRaChild() || (product.isLoRaChild() && product.agriculturalData.isJustCreated()))
                        {
                            ArrayList<BLAGMistingProgram> agriculturalPrograms = bundle.getParcelableArrayList("agriculturalPrograms");
                            if(agriculturalPrograms != null)
                            {
                                // The loop runs over the product's program count, so the answer
                                // must carry at least that many programs.
                                for (int i = 0; i < product.agriculturalData.mPrograms.length; i++)
                                {
                                    BLAGMistingProgram blAgMistingProgram = agriculturalPrograms.get(i);
                                    blAgMistingProgram.copyProgrammingFieldsToProgram(product.agriculturalData.mPrograms[i]);
                                }
                            }
                        }
                    }
                    else if(product.isWateringProduct())
                    {
                        // Watering stations and programs are merged through Utilitaires when
                        // present.
                        ArrayList<Output> outputs = bundle.getParcelableArrayList("outputs");
                        if(outputs != null)
                            Utilitaires.setStatusIrrigationStation(product, outputs);

                        ArrayList<IrrigationProgram> programmes = bundle.getParcelableArrayList("programmes");
                        if(programmes != null)
                        {
                            Utilitaires.setStatusIrrigationPrograms(product, programmes);
                        }

                        // Master valve timing is stored only when above 1. A reply of 5 is kept,
                        // while 0 or 1 leaves the old value.
                        int tmv = bundle.getInt("TMV");
                        if(tmv > 1)
                            product.irrigationData.mTempoMasterValve = tmv;
                        // The answer key is "monthWB", and a missing key keeps the stored array.
                        int[] monthWD = bundle.getIntArray("monthWB");
                        if(monthWD != null)
                            product.irrigationData.mMonthWB = monthWD;

                        // These three fields are always overwritten, with 0 when the key is
                        // absent, because Bundle.getInt defaults to 0.
                        product.irrigationData.mProgrammationType = bundle.getInt("programmationType");
                        product.irrigationData.mCalendarDayOffDay = bundle.getInt("calendarDayOffDay");
                        product.irrigationData.mCalendarDayOffMonth = bundle.getInt("calendarDayOffMonth");
                    }

                    // Inputs of watering, agricultural and lighting products are merged only when
                    // the product has input data.
                    if(product.inputsData!=null && (
                            (product.isWateringProduct())
                             || (product.isAgriculturalProduct())
                             || (product.isLightingProduct())
                    ))
                    {
                        ArrayList<Input> inputs = bundle.getParcelableArrayList("inputs");
                        if(inputs != null)
                        {
                            // The loop runs over the answer's input count, so
                            // product.inputsData.mInputs must be at least that long.
                            for (int i = 0; i < inputs.size(); i++)
                            {
                                Input input = product.inputsData.mInputs[i];
                                Input newInput = inputs.get(i);
                                // name, type and interval are not updated for product types 0x74 and 0x7C
                                if (product.manufacturerData.getType() != CtesWFBL.MTYPE_LRMS_EU &&
                                    product.manufacturerData.getType() != CtesWFBL.MTYPE_LRMS_US) {
                                    input.setName(newInput.getName());
                                    input.setType(newInput.getType());
                                    input.setInterval(newInput.getInterval());
                                }

                                // Input-output settings and actions are copied only on products
                                // with outputs, each array up to the length of the answer's copy.
                                if(product.manufacturerData.getNbOut() > 0) {
                                    for (int j = 0; j < newInput.getInputsOutputsSettings().length; j++) {
                                        newInput.getInputsOutputsSettings()[j].copyFieldsTo(input.getInputsOutputsSettings()[j]);
                                    }
                                    for (int j = 0; j < newInput.inputOutputsActions.length; j++) {
                                        newInput.inputOutputsActions[j].copyFieldsTo(input.inputOutputsActions[j]);
                                    }
                                }

                                if(product.isLightingProduct())
                                {
                                    // Lighting products also write the raw value into the cache
                                    // copy, so the product and cache show the same reading.
                                    int value = newInput.getCurrentRawValue();
                                    product.inputsData.mInputs[i].setCurrentRawValue(value);
                                    //Et on le fait aussi sur le device de cache.
                                    DataManager.getInstance().getDeviceCache(product).inputsData.mInputs[i].setCurrentRawValue(value);
                                }
                            }
                        }
                    }

                    // Pool sensors and pressure analyzers take only the configuration fields of
                    // each input.
                    if(product.isPoolSensorProduct() || product.isPressureAnalyzer())
                    {
                        ArrayList<Input> inputs = bundle.getParcelableArrayList("inputs");
                        if(inputs != null)
                        {
                            for (int i = 0; i < inputs.size(); i++)
                            {
                                Input input = product.inputsData.mInputs[i];
                                Input newInput = inputs.get(i);
                                newInput.copyConfigurationFieldsTo(input);
                            }
                        }

                    }

                    // The parent serial number is accepted only for radio products that are hybrid
                    // and talked to over Bluetooth.
                    if(infos != null && infos.getString("parentSN") != null)
                    {
                        if (product.isRadioProduct() && product.isHybridProduct() && product.communicationData.isByBluetooth())
                            product.generalData.setParentSN(infos.getString("parentSN"));
                    }

                    // powerSourceType is read with -1 marking a missing key. A value such as 2 is
                    // converted by fromIntValue, while -1 leaves the field unchanged.
                    if (infos != null && product.isPowerSourceTypeConfigurable()) {
                        int powerSourceType = infos.getInt("powerSourceType", -1);
                        if (powerSourceType != -1)
                            product.generalData.setPowerSourceType(GeneralData.PowerSourceType.fromIntValue(infos.getInt("powerSourceType")));
                    }

                    // The product is saved before the follow-up read or the event below.
                    DataManager.getInstance().saveProduct(product);
                    // Non-Bluetooth products continue with a status read, whose answer posts
                    // DEVICE_UPDATED. Bluetooth products other than V1 apply status from this
                    // answer; all Bluetooth products then close the link and post at once.
                    if(!product.isBluetooth())
                    {
                        readState(null);
                    }
                    else
                    {
                        if(!product.isBluetoothAndV1())
                        {
                            manageStatusAnswer(bundle);
                        }
                        BleManager.getInstance().endConnection();
                        EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_UPDATED));
                    }
                    break;
                case PHASE_ID:
                    // Identification merges the identity keys and family settings, and the link is
                    // left open afterward.
                    mPhase = PHASE_NONE;
                    //Recup de Soft, Hard, SN (pour SSID), ID WEB et nom
                    if(infos != null)
                    {
                        if (infos.getString("software") != null)
                            product.manufacturerData.setVSoft(infos.getString("software"));
                        if (infos.getString("hardware") != null)
                            product.manufacturerData.setIHard(infos.getString("hardware"));
                        // The serial number is passed to checkClientIdInSN here but is not stored
                        // with setSN, as install identification does.
                        if (infos.getString("numeroserie") != null)
                            DataManager.getInstance().checkClientIdInSN(product, infos.getString("numeroserie"));

                        if (infos.getString("nom") != null)
                            product.generalData.setName(infos.getString("nom"));
                        // A single "adressemac" key goes to the BLE or Wi-Fi address depending on
                        // the product type; otherwise separate BLE and Wi-Fi keys are read.
                        if (infos.getString("adressemac") != null)
                        {
                            if(product.isBluetooth())
                                product.manufacturerData.setBleAddress(infos.getString("adressemac"));
                            else
                                product.manufacturerData.setWifiAddress(infos.getString("adressemac"));
                        }
                        else
                        {
                            if (infos.getString("adressemacBle") != null)
                            {
                                product.manufacturerData.setBleAddress(infos.getString("adressemacBle"));
                            }
                            if (infos.getString("adressemacWifi") != null)
                            {
                                product.manufacturerData.setWifiAddress(infos.getString("adressemacWifi"));
                            }
                        }
                        if (infos.getString("software") != null)
                            product.manufacturerData.setVSoft(infos.getString("software"));
                        if (infos.getString("hardware") != null)
                            product.manufacturerData.setIHard(infos.getString("hardware"));
                        if (infos.getString("ssid") != null)
                            product.generalData.setSsidInstall(infos.getString("ssid"));
                        if (infos.getString("uuid") != null)
                            product.manufacturerData.setIDWeb(infos.getString("uuid"));
                        // "wifiSSID" is applied after "ssid", so when both are present the install
                        // SSID ends with the Wi-Fi value.
                        if (infos.getString("wifiSSID") != null)
                            product.generalData.setSsidInstall(infos.getString("wifiSSID"));
                        // webSrv is parsed as a decimal integer. When it is 1 the site and group
                        // get one fixed pair of values, and any other number sets a second pair. A
                        // non-numeric value throws NumberFormatException.
                        if (infos.getString("webSrv") != null)
                        {
                            product.generalData.setWebSrv(Integer.parseInt(infos.getString("webSrv")));
                            if(Integer.parseInt(infos.getString("webSrv")) == 1) {
                                product.generalData.setWebSite("PlaceHolder");
                                product.generalData.setWebGID("00000000000000000000000000000001");
                            }
                            else {
                                product.generalData.setWebSite("");
                                product.generalData.setWebGID("00000000000000000000000000000000");
                            }
                        }
                        if (infos.getString("webURL") != null)
                            product.generalData.setWebURL(infos.getString("webURL"));
                        if (product.isCellular()) {
                            // Missing integer keys read as 0 and missing boolean keys as false, so
                            // most cellular fields are overwritten on each identification.
                            product.generalData.setPowerMode(GeneralData.PowerMode.fromIntValue(infos.getInt("powerMode")));
                            product.communicationData.setLoraPairingMode(infos.getBoolean("loraPairingMode"));
                            product.communicationData.setActiveModem(infos.getBoolean("activeModem"));
                            product.communicationData.setAutomaticAPN(infos.getBoolean("automaticApn"));
                            product.communicationData.setLoraWakeUpInterval(infos.getInt("loraWakeUpInterval"));
                            product.communicationData.setLoraWakeUpDuration(infos.getInt("loraWakeUpDuration"));
                            product.communicationData.setApn(infos.getString("apn", ""));
                            product.communicationData.setApnUsername(infos.getString("apnUsername", ""));
                            product.communicationData.setApnPassword(infos.getString("apnPassword", ""));
                            // The stored TreeSet is cleared and refilled, so it ends sorted and
                            // without duplicates: a reply of [30, 10, 30] becomes {10, 30}.
                            ArrayList<Integer> wakeUpTimesList = (ArrayList<Integer>) infos.getSerializable("wakeUpTimes");
                            if (wakeUpTimesList != null) {
                                TreeSet<Integer> wakeUpTimes = product.communicationData.getWakeUpTimes();
                                wakeUpTimes.clear();
                                wakeUpTimes.addAll(wakeUpTimesList);
                            }
                            product.communicationData.setPhoneNumber(infos.getString("phoneNumber", ""));
                            product.communicationData.setLoraScanningMode(infos.getBoolean("loraScanningMode"));
                            product.communicationData.setLoraScanningModeRemainingTime(infos.getInt("loraScanningModeRemainingTime", 0));
                        }
                        if(product.isLoRaWANProduct())
                        {
                            // When the reported DevEUI matches either of the two fixed patterns
                            // tested, the HwEUI, if present, is stored as the DevEUI instead.
                            if(infos.getString("loRaWAN-DevEUI") != null) {
                                if (infos.getString("loRaWAN-DevEUI").equalsIgnoreCase("FFFFFFFFFFFFFFFF") || infos.getString("loRaWAN-DevEUI").equalsIgnoreCase("0000000000000000")) {
                                    if(infos.getString("loRaWAN-HwEUI") != null) {
                                        product.loRaWANData.setLoRaWAN_devEUI(infos.getString("loRaWAN-HwEUI"));
                                    }
                                } else {
                                    product.loRaWANData.setLoRaWAN_devEUI(infos.getString("loRaWAN-DevEUI"));
                                }
                            }
                            // The other LoRaWAN values are each stored only when present.
                            if(infos.getString("loRaWAN-HwEUI") != null)
                                product.loRaWANData.setLoRaWAN_hwEUI(infos.getString("loRaWAN-HwEUI"));
                            if(infos.getString("loRaWAN-AppEUI") != null)
                                product.loRaWANData.setLoRaWAN_appEUI(infos.getString("loRaWAN-AppEUI"));
                            if(infos.getString("loRaWAN-AppKey") != null)
                                product.loRaWANData.setLoRaWAN_appKey(infos.getString("loRaWAN-AppKey"));
                            if(infos.getString("loRaWAN-AppSKey") != null)
                                product.loRaWANData.setLoRaWAN_appSKey(infos.getString("loRaWAN-AppSKey"));
                            if(infos.getString("loRaWAN-NwkSKey") != null)
                                product.loRaWANData.setLoRaWAN_nwkSKey(infos.getString("loRaWAN-NwkSKey"));
                            if(infos.getString("loRaWAN-DevAddress") != null)
                                product.loRaWANData.setLoRaWAN_devAddress(infos.getString("loRaWAN-DevAddress"));
                        }
                    }

                    // Secondary power values are taken only for keys the answer contains, so
                    // absent ones keep their old values.
                    if (infos != null && product.hasSecondaryPowerSource())
                    {

                        if ( infos.containsKey("secondaryPowerSourceType") ) {
                            product.generalData.setSecondaryPowerSourceType(GeneralData.PowerSourceType.fromIntValue(infos.getInt("secondaryPowerSourceType")));
                        }

                        if ( infos.containsKey("secondaryPowerMode") ) {
                            product.generalData.setSecondaryPowerSourceMode(GeneralData.PowerMode.fromIntValue(infos.getInt("secondaryPowerMode")));
                        }

                        if ( infos.containsKey("secondaryBatteryVoltage") ) {
                            product.generalData.setSecondaryBatteryVoltage(infos.getInt("secondaryBatteryVoltage"));
                        }

                        if ( infos.containsKey("secondaryPowerState") ) {
                            product.generalData.setSecondaryPowerState(GeneralData.PowerState.fromIntValue(infos.getInt("secondaryPowerState")));
                        }

                    }


                    // V1 and cellular products carry status in the identification answer, and it
                    // is applied here.
                    if(product.isBluetoothAndV1() || product.isCellular())
                    {
                        manageStatusAnswer(bundle);
                    }
                    // DEVICE_IDENTIFIED is posted without extras; install identification posts the
                    // same event with the key.
                    EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_IDENTIFIED));
                    break;
                case PHASE_STATUS:
                case PHASE_RESET_STATION:
                case PHASE_MANUAL:
                case PHASE_FREQUENCY_READ:
                    // The manual command is reported while mPhase still tells it apart from a
                    // plain status read.
                    if(mPhase == PHASE_MANUAL)
                    {
                        // The stored command is reported and then released.
                        NetworkingModule.INSTANCE.reportManualCommandSent(product, manualCommand, this, null, null);
                        manualCommand = null;
                    }

                    mPhase = PHASE_NONE;
                    if(infos != null && infos.getString("parentSN") != null)
                    {
                        if (product.isRadioProduct() && product.isHybridProduct() && product.communicationData.isByBluetooth())
                            product.generalData.setParentSN(infos.getString("parentSN"));
                    }
                    // For all four phases, status is applied, the link closed and DEVICE_UPDATED
                    // posted.
                    manageStatusAnswer(bundle);
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_UPDATED));
                    break;
                case PHASE_CONFIG:
                case PHASE_SETUP_WRITE:
                    mPhase = PHASE_NONE;
                    // Lighting products apply the returned status first and then take the whole
                    // cache copy into the product.
                    if(product.isLightingProduct())
                    {
                        manageStatusAnswer(bundle);
                        // The whole cache copy is copied over the product, so every edit held in
                        // the cache becomes the product's state.
                        DataManager.getInstance().getDeviceCache(product).copyFieldsTo(product);
                        for (int i = 0; i < DataManager.getInstance().getDeviceCache(product).lightingData.mLines.length; i++)
                        {
                            // lines that are not ON get their ON time cleared
                            if(DataManager.getInstance().getDeviceCache(product).lightingStatusData.getState(i) != 1)
                            {
                                product.lightingStatusData.setONTime(i, 0);
                                DataManager.getInstance().getDeviceCache(product).lightingStatusData.setONTime(i, 0);
                            }
                        }
                    }
                    else if(product.isAgriculturalProduct())
                    {
                        // For each output whose program changed, the origin and remaining duration
                        // are cleared unless the origin is 0 or 1.
                        for (int i = 0; i < product.manufacturerData.getNbOut(); i++)
                        {
                            if(product.agriculturalData.mPrograms[i].isDifferent(DataManager.getInstance().getDeviceCache(product).agriculturalData.mPrograms[i])
                                    && product.agriculturalStatusData.getOrigin(i) != 1
                                    && product.agriculturalStatusData.getOrigin(i) != 0)
                            {
                                product.agriculturalStatusData.setOrigin(i, 0);
                                product.agriculturalStatusData.setDureeRestante(i, 0);
                            }
                        }
                        // The cache programs are copied only after the comparison above, which
                        // would find no difference once they matched.
                        DataManager.getInstance().getDeviceCache(product).agriculturalData.copyFieldsTo(product.agriculturalData);
                    }
                    else if(product.isWateringProduct())
                    {
                        DataManager.getInstance().getDeviceCache(product).irrigationData.copyFieldsTo(product.irrigationData);
                        // Running state without alarm is reset after the new irrigation data is
                        // applied.
                        product.irrigationStatusData.resetEnCoursSansAlarme();
                        for (int i = 0; i < product.irrigationData.mPrograms.length; i++)
                        {
                            // Program ids come from the cache copy, so the product and cache keep
                            // matching ids.
                            product.irrigationData.mPrograms[i].setId(DataManager.getInstance().getDeviceCache(product).irrigationData.mPrograms[i].getId());
                        }
                        // For BLNR in misting mode, the misting data and its state are copied from
                        // the cache copy as well.
                        if(DataManager.getInstance().getDeviceCache(product).manufacturerData.getType() == CtesWFBL.MTYPE_BLNR
                                && DataManager.getInstance().getDeviceCache(product).mistingData.isMisting())
                        {
                            DataManager.getInstance().getDeviceCache(product).mistingData.copyFieldsToMisting(product.mistingData);
                            product.mistingData.setMistingState(DataManager.getInstance().getDeviceCache(product).mistingData.getMistingState());
                        }
                    }

                    // Each output takes the cache copy's fields, so the cache must have at least
                    // as many outputs as the product.
                    if(product.outputs != null)
                    {
                        for (int i = 0; i < product.outputs.size(); i++)
                        {
                            DataManager.getInstance().getDeviceCache(product).outputs.get(i).copyFieldsTo(product.outputs.get(i));
                        }
                    }
                    // Inputs take the cache copy's fields and ids the same way.
                    if(product.inputsData != null)
                    {
                        DataManager.getInstance().getDeviceCache(product).inputsData.copyFieldsTo(product.inputsData);
                        for (int i = 0; i < product.inputsData.mInputs.length; i++)
                        {
                            product.inputsData.mInputs[i].setId(DataManager.getInstance().getDeviceCache(product).inputsData.mInputs[i].getId());
                        }
                    }
                    if(product.poolProgramming != null)
                    {
                        DataManager.getInstance().getDeviceCache(product).poolProgramming.copyFieldsTo(product.poolProgramming);
                    }
                    // Products written through a parent Bluetooth device record a "pgm" radio
                    // action.
                    if(product.communicationData.isByBluetooth() && product.communicationData.getParentBluetoothDevice() != null)
                    {
                        product.communicationData.addRadioAction("pgm");
                    }
                    // The product is saved, the success sound played and the cache dropped before
                    // the link is closed and status applied.
                    DataManager.getInstance().saveProduct(product);
                    SoundPlayer.getInstance().playSound(true);
                    DataManager.getInstance().dropCurrent(product);
                    BleManager.getInstance().endConnection();
                    manageStatusAnswer(bundle);
                    // DEVICE_WRITTEN is posted last, after the status from this answer has been
                    // merged.
                    EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_WRITTEN));

                    break;

                case PHASE_KEY:
                    // The new key goes into the product and its cache copy, the product is saved,
                    // and the link stays open.
                    mPhase = PHASE_NONE;
                    SoundPlayer.getInstance().playSound(true);
                    product.generalData.setBluetoothKey(mNewCode);
                    DataManager.getInstance().getDeviceCache(product).generalData.setBluetoothKey(mNewCode);
                    DataManager.getInstance().saveProduct(product);

                    EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_UPDATED));
                    break;
                case PHASE_NAME:
                    // The new name goes into the product and its cache copy.
                    mPhase = PHASE_NONE;
                    product.generalData.setName(mNewName);
                    DataManager.getInstance().getDeviceCache(product).generalData.setName(mNewName);
                    // A product without outputs finishes here. One with outputs continues into
                    // writeConfiguration, which replaces mPhase with PHASE_CONFIG.
                    if(product.manufacturerData.getNbOut() == 0)
                    {
                        DataManager.getInstance().dropCurrent(product);
                        if(product.communicationData.isByBluetooth() && product.communicationData.getParentBluetoothDevice() != null)
                            product.communicationData.addRadioAction("pgm");
                        SoundPlayer.getInstance().playSound(true);
                        BleManager.getInstance().endConnection();
                        EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_WRITTEN));
                    }
                    else
                        writeConfiguration(DataManager.getInstance().getDeviceCache(product), null);
                    break;

                case PHASE_MODE:
                    // A mode change resets all irrigation and misting data before setting the
                    // misting flag from the cache copy.
                    mPhase = PHASE_NONE;
                    product.irrigationData.resetAll();
                    product.mistingData.resetAll();
                    product.mistingData.setMisting(DataManager.getInstance().getDeviceCache(product).mistingData.isMisting());
                    DataManager.getInstance().saveProduct(product);
                    DataManager.getInstance().dropCurrent(product);
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, ProductEvent.MODE_CHANGED));
                    break;
                case PHASE_READ_KEY:
                    mPhase = PHASE_NONE;
                    if(infos != null)
                    {
                        // A missing key reads as -1. A key of 0 is stored and the read goes on. A
                        // key that differs from the stored one, -1 included, is posted with the
                        // event instead of reading further, the read staying pending until
                        // bluetoothKeyHasBeenHandled reads the key again. An equal key goes on with
                        // the read.
                        int key = infos.getInt("bluetoothkey", -1);
                        if(key == 0)
                        {
                            product.generalData.setBluetoothKey(key);
                            // Relays continue with inventory() and other products with
                            // readConfiguration(). Either call sets a new phase and sends through
                            // sendCommand.
                            if(product.isRelayProduct())
                                //V2 just ask for inventory
                                inventory();
                            else
                                readConfiguration();
                        }
                        else if(key != product.generalData.getBluetoothKey())
                        {
                            mPhase = PHASE_READ_KEY;
                            Bundle b = new Bundle();
                            b.putInt("key", key);

                            EventBus.getDefault().post(new ProductEvent(product, ProductEvent.KEY_CHANGED, b));
                        }
                        else
                        {
                            if(product.isRelayProduct())
                                //V2 just ask for inventory
                                inventory();
                            else
                                readConfiguration();
                        }
                    }
                    break;
                case PHASE_INTERNET:
                    // The parameters stored by writeInternetParams are copied into the product
                    // before the link is closed.
                    product.generalData.setWebSrv(mInternetParams.getWebSrv());
                    product.generalData.setWebURL(mInternetParams.getWebURL());
                    product.generalData.setWebSite(mInternetParams.getWebSite());
                    product.generalData.setWebGID(mInternetParams.getWebGID());

                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_INTERNET_PARAMS_WRITTEN));
                    break;
                case PHASE_INVENTORY:
                {
                    // The inventory is rebuilt from the answer's "devices" list.
                    mPhase = PHASE_NONE;
                    ArrayList<Bundle> listeDevices = bundle.getParcelableArrayList("devices");
                    if(listeDevices != null)
                    {
                        // The inventory is reset only when the list is present, so a missing list
                        // keeps the previous inventory.
                        product.relayInventory.doReset();
                        // At most getMaxRadioProducts entries are taken: with 12 devices and a
                        // maximum of 10, the last two are dropped.
                        for(int i = 0; i < listeDevices.size() && i < product.relayInventory.getMaxRadioProducts(); i++)
                        {
                            Bundle productBundle = listeDevices.get(i);
                            String msn = productBundle.getString("numeroserie");
                            String nom = productBundle.getString("nom");
                            String radioActions = productBundle.getString("dialogTime");
                            int batteryVoltage = productBundle.getInt("batteryVoltage");
                            if(msn != null)
                            {
                                Product associate = DataManager.getInstance().getDevice(msn);
                                if(associate == null)
                                {
                                    // unknown product: the type is read from the first two hex digits of the serial number
                                    try
                                    {
                                        // The type is read from the first two characters as
                                        // hexadecimal, so a serial starting with "3A" gives 58. A
                                        // serial that is too short or not hexadecimal throws and
                                        // is swallowed, leaving associate null so the entry is
                                        // skipped.
                                        int type = Integer.parseInt(msn.substring(0, 2), 16);
                                        associate = DataManager.getInstance().createProductWithManufacturerType(type);
                                        associate.manufacturerData.setSN(msn);
                                    }
                                    catch (Exception e)
                                    {
                                    }

                                }

                                if(associate != null)
                                {
                                    // An empty name falls back to the product's default name.
                                    if(!nom.isEmpty())
                                        associate.generalData.setName(nom);
                                    else
                                        associate.generalData.setName(associate.getDefaultName());

                                    associate.communicationData.setLastRadioCommunication(radioActions);
                                    associate.generalData.setBatteryVoltage(batteryVoltage);
                                    product.relayInventory.add(associate);
                                    DataManager.getInstance().addProductToDevicesList(associate);
                                }
                            }
                        }
                    }

                    // The relay is saved only if DataManager already persists it.
                    if(DataManager.getInstance().isDevicePersisted(product))
                    {
                        DataManager.getInstance().saveProduct(product);
                    }
                    BleManager.getInstance().endConnection();
                    // handleInventoryUpdate runs before DEVICE_UPDATED, so listeners see the
                    // updated inventory.
                    product.handleInventoryUpdate();
                    EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_UPDATED));
                    break;
                }
                case PHASE_DETECT:
                {
                    // A detection acknowledgment marks detection as in progress; the scanning
                    // event is posted either way.
                    mPhase = PHASE_NONE;
                    String acquitString = bundle.getString("acquit");
                    if(acquitString != null && acquitString.equals("detection"))
                    {
                        product.relayScanStatusData.setCategorieDetectee(1);
                        product.relayScanStatusData.setDetectionEnCours(true);
                    }
                    EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_SCANNING));
                    break;
                }
                case PHASE_CANCEL:
                {
                    // A cancel acknowledgment marks detection as stopped; DEVICE_SCAN_STOPPED is
                    // posted either way.
                    mPhase = PHASE_NONE;
                    String acquitString = bundle.getString("acquit");
                    if(acquitString != null && acquitString.equals("annuldetection"))
                    {
                        product.relayScanStatusData.setCategorieDetectee(1);
                        product.relayScanStatusData.setDetectionEnCours(false);
                    }
                    EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_SCAN_STOPPED));
                    break;
                }
                case PHASE_DETECTSTATE:
                {
                    // A list with at least one product stops scanning and records the first
                    // product's type, serial and name. An empty or missing list keeps scanning.
                    mPhase = PHASE_NONE;
                    ArrayList<Bundle> produits = bundle.getParcelableArrayList("produits");
                    if(produits != null)
                    {
                        if(produits.size() > 0)
                        {
                            //We have found something !
                            SoundPlayer.getInstance().playSound(true);
                            Bundle productBundle = produits.get(0);
                            // The detected bundle is marked as not selected.
                            productBundle.putBoolean("selected", false);
                            String msn = productBundle.getString("numeroserie");
                            String nom = productBundle.getString("nom");
                            String type = productBundle.getString("type");
                            product.relayScanStatusData.setDetectedType(type);
                            product.relayScanStatusData.setDetectedMSN(msn);
                            product.relayScanStatusData.setDetectedNom(nom);
                            product.relayScanStatusData.setDetectionEnCours(false);
                            EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_SCAN_STOPPED));
                        }
                        else
                            EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_SCANNING));
                    }
                    else
                        EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_SCANNING));
                    break;
                }
                case PHASE_ASSOCIATE:
                {
                    // Relays add the associated devices from "associes", and single products
                    // record their parent serial number when paired.
                    mPhase = PHASE_NONE;
                    if (product.isRelayProduct()) {
                        ArrayList<Bundle> listAssociates = bundle.getParcelableArrayList("associes");
                        if(listAssociates != null)
                        {
                            for(int i = 0; i < listAssociates.size(); i++)
                            {
                                Bundle productBundle = listAssociates.get(i);
                                String msn = productBundle.getString("numeroserie");
                                Product associate = DataManager.getInstance().getDevice(msn);
                                if(associate != null)
                                {
                                    // Each known device gets the detected name kept in
                                    // relayScanStatusData, so every entry receives the same name.
                                    associate.generalData.setName(product.relayScanStatusData.getDetectedNom());
                                    product.relayInventory.add(associate);
                                }
                            }
                            // Reset once every entry's name has been read.
                            product.relayScanStatusData.doReset();
                        }
                        product.handleInventoryUpdate();
                    } else {
                        // single paired products store their parent serial number

                        if(infos != null && infos.getBoolean("paired"))
                        {
                            product.generalData.setParentSN(mCommandeAssociationDissociation.mTblAssocieDissocie.get(0));
                        }
                    }

                    Bundle bundlePaired = new Bundle();
                    // The paired flag is false when infos is missing or lacks the key.
                    bundlePaired.putBoolean("paired", infos != null && infos.getBoolean("paired"));
                    EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_UPDATED, bundlePaired));
                    break;
                }

                case PHASE_DISSOCIATE:
                    // Relays rebuild their inventory from "devices" as the inventory answer does,
                    // but names are taken as given, without the default-name fallback.
                    mPhase = PHASE_NONE;
                    if (product.isRelayProduct()) {
                        ArrayList<Bundle> listAssociates = bundle.getParcelableArrayList("devices");
                        if(listAssociates != null)
                        {
                            //On reset l'inventaire relayInventory
                            product.relayInventory.doReset();

                            // The same entry limit and serial-number parsing as in the inventory
                            // answer apply.
                            for(int i = 0; i < listAssociates.size() && i < product.relayInventory.getMaxRadioProducts(); i++)
                            {
                                Bundle productBundle = listAssociates.get(i);
                                String msn = productBundle.getString("numeroserie");
                                String nom = productBundle.getString("nom");
                                String radioActions = productBundle.getString("dialogTime");
                                int batteryVoltage = productBundle.getInt("batteryVoltage");
                                if(msn != null)
                                {
                                    Product associate = DataManager.getInstance().getDevice(msn);
                                    if(associate == null)
                                    {
                                        try
                                        {
                                            int type = Integer.parseInt(msn.substring(0, 2), 16);
                                            associate = DataManager.getInstance().createProductWithManufacturerType(type);
                                            associate.manufacturerData.setSN(msn);
                                        }
                                        catch (Exception e)
                                        {
                                        }

                                    }

                                    if(associate != null)
                                    {
                                        associate.generalData.setName(nom);
                                        associate.communicationData.setLastRadioCommunication(radioActions);
                                        associate.generalData.setBatteryVoltage(batteryVoltage);
                                        product.relayInventory.add(associate);
                                        DataManager.getInstance().addProductToDevicesList(associate);
                                    }
                                }
                            }
                            product.handleInventoryUpdate();
                        }
                    } else {
                        // single paired products clear their parent serial number
                        if(infos != null &&  infos.getBoolean("unpaired"))
                        {
                            // The parent serial number is cleared when the device reports
                            // "unpaired".
                            product.generalData.setParentSN("");
                        }

                        // A forced dissociation clears it even if the device did not report
                        // "unpaired".
                        if (mCommandeAssociationDissociation.mForced) {
                            product.generalData.setParentSN("");
                        }
                    }

                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_WRITTEN));
                    break;

                case PHASE_ID_INSTALL:
                {
                    // Install identification stores the serial number with setSN before checking
                    // its client id.
                    mPhase = PHASE_NONE;

                    int key;
                    //Recup de Soft, Hard, SN (pour SSID), ID WEB et nom
                    if (infos != null)
                    {
                        if (infos.getString("software") != null) {
                            product.manufacturerData.setVSoft(infos.getString("software"));
                        }
                        if (infos.getString("hardware") != null) {
                            product.manufacturerData.setIHard(infos.getString("hardware"));
                        }
                        if (infos.getString("numeroserie") != null) {
                            product.manufacturerData.setSN(infos.getString("numeroserie"));
                            DataManager.getInstance().checkClientIdInSN(product, infos.getString("numeroserie"));
                        }
                        if (infos.getString("nom") != null)
                            product.generalData.setName(infos.getString("nom"));
                        if (infos.getString("adressemac") != null)
                        {
                            if(product.isBluetooth())
                                product.manufacturerData.setBleAddress(infos.getString("adressemac"));
                            else
                                product.manufacturerData.setWifiAddress(infos.getString("adressemac"));
                        }
                        else
                        {
                            if (infos.getString("adressemacBle") != null)
                            {
                                product.manufacturerData.setBleAddress(infos.getString("adressemacBle"));
                            }
                            if (infos.getString("adressemacWifi") != null)
                            {
                                product.manufacturerData.setWifiAddress(infos.getString("adressemacWifi"));
                            }
                        }
                        if (infos.getString("software") != null)
                            product.manufacturerData.setVSoft(infos.getString("software"));
                        if (infos.getString("hardware") != null)
                            product.manufacturerData.setIHard(infos.getString("hardware"));
                        if (infos.getString("ssid") != null)
                            product.generalData.setSsidInstall(infos.getString("ssid"));
                        if (infos.getString("uuid") != null)
                            product.manufacturerData.setIDWeb(infos.getString("uuid"));
                        if (infos.getString("wifiSSID") != null)
                            product.generalData.setSsidInstall(infos.getString("wifiSSID"));
                        if (infos.getString("webSrv") != null)
                        {
                            product.generalData.setWebSrv(Integer.parseInt(infos.getString("webSrv")));
                            if(Integer.parseInt(infos.getString("webSrv")) == 1) {
                                product.generalData.setWebSite("PlaceHolder");
                                product.generalData.setWebGID("00000000000000000000000000000001");
                            }
                            else {
                                product.generalData.setWebSite("");
                                product.generalData.setWebGID("00000000000000000000000000000000");
                            }
                        }
                        if (infos.getString("webURL") != null)
                            product.generalData.setWebURL(infos.getString("webURL"));
                        if (product.isCellular()) {
                            product.generalData.setPowerMode(GeneralData.PowerMode.fromIntValue(infos.getInt("powerMode")));
                            product.communicationData.setLoraPairingMode(infos.getBoolean("loraPairingMode"));
                            product.communicationData.setActiveModem(infos.getBoolean("activeModem"));
                            product.communicationData.setAutomaticAPN(infos.getBoolean("automaticApn"));
                            product.communicationData.setLoraWakeUpInterval(infos.getInt("loraWakeUpInterval"));
                            product.communicationData.setLoraWakeUpDuration(infos.getInt("loraWakeUpDuration"));
                            product.communicationData.setApn(infos.getString("apn", ""));
                            product.communicationData.setApnUsername(infos.getString("apnUsername", ""));
                            product.communicationData.setApnPassword(infos.getString("apnPassword", ""));
                            ArrayList<Integer> wakeUpTimesList = (ArrayList<Integer>) infos.getSerializable("wakeUpTimes");
                            if (wakeUpTimesList != null) {
                                TreeSet<Integer> wakeUpTimes = product.communicationData.getWakeUpTimes();
                                wakeUpTimes.clear();
                                wakeUpTimes.addAll(wakeUpTimesList);
                            }
                            product.communicationData.setPhoneNumber(infos.getString("phoneNumber", ""));
                            product.communicationData.setLoraScanningMode(infos.getBoolean("loraScanningMode"));
                            product.communicationData.setLoraScanningModeRemainingTime(infos.getInt("loraScanningModeRemainingTime", 0));
                        }
                        if(product.isLoRaWANProduct())
                        {
                            if(infos.getString("loRaWAN-DevEUI") != null) {
                                if (infos.getString("loRaWAN-DevEUI").equalsIgnoreCase("FFFFFFFFFFFFFFFF") || infos.getString("loRaWAN-DevEUI").equalsIgnoreCase("0000000000000000")) {
                                    if(infos.getString("loRaWAN-HwEUI") != null) {
                                        product.loRaWANData.setLoRaWAN_devEUI(infos.getString("loRaWAN-HwEUI"));
                                    }
                                } else {
                                    product.loRaWANData.setLoRaWAN_devEUI(infos.getString("loRaWAN-DevEUI"));
                                }
                            }
                            if(infos.getString("loRaWAN-HwEUI") != null)
                                product.loRaWANData.setLoRaWAN_hwEUI(infos.getString("loRaWAN-HwEUI"));
                            if(infos.getString("loRaWAN-AppEUI") != null)
                                product.loRaWANData.setLoRaWAN_appEUI(infos.getString("loRaWAN-AppEUI"));
                            if(infos.getString("loRaWAN-AppKey") != null)
                                product.loRaWANData.setLoRaWAN_appKey(infos.getString("loRaWAN-AppKey"));
                            if(infos.getString("loRaWAN-AppSKey") != null)
                                product.loRaWANData.setLoRaWAN_appSKey(infos.getString("loRaWAN-AppSKey"));
                            if(infos.getString("loRaWAN-NwkSKey") != null)
                                product.loRaWANData.setLoRaWAN_nwkSKey(infos.getString("loRaWAN-NwkSKey"));
                            if(infos.getString("loRaWAN-DevAddress") != null)
                                product.loRaWANData.setLoRaWAN_devAddress(infos.getString("loRaWAN-DevAddress"));
                        }
                        // The key defaults to -1 when absent, and it is also -1 when infos is
                        // missing.
                        key = infos.getInt("bluetoothkey", -1);

                        if (product.hasSecondaryPowerSource()) {

                            if ( infos.containsKey("secondaryPowerSourceType") ) {
                                product.generalData.setSecondaryPowerSourceType(GeneralData.PowerSourceType.fromIntValue(infos.getInt("secondaryPowerSourceType")));
                            }

                            if ( infos.containsKey("secondaryPowerMode") ) {
                                product.generalData.setSecondaryPowerSourceMode(GeneralData.PowerMode.fromIntValue(infos.getInt("secondaryPowerMode")));
                            }

                            if ( infos.containsKey("secondaryBatteryVoltage") ) {
                                product.generalData.setSecondaryBatteryVoltage(infos.getInt("secondaryBatteryVoltage"));
                            }

                            if ( infos.containsKey("secondaryPowerState") ) {
                                product.generalData.setSecondaryPowerState(GeneralData.PowerState.fromIntValue(infos.getInt("secondaryPowerState")));
                            }
                        }

                        if(product.isBluetoothAndV1() || product.isCellular())
                        {
                            manageStatusAnswer(bundle);
                        }
                    }
                    else
                        key = -1;

                    // The key is posted with DEVICE_IDENTIFIED under "key".
                    Bundle bundleKey = new Bundle();
                    bundleKey.putInt("key", key);
                    EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_IDENTIFIED, bundleKey));
                    break;
                }

                case PHASE_EXIT_INSTALL:
                    // The new name, key and misting flag are taken only after success, and the
                    // product is not saved here.
                    mPhase = PHASE_NONE;
                    product.generalData.setName(mNewName);
                    product.generalData.setBluetoothKey(mNewCode);
                    if(product.mistingData != null) {
                        product.mistingData.setMisting(mIsMisting);
                    }
                    EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_UPDATED));
                    break;

                case PHASE_WIFI_CONFIG:
                    // The Wi-Fi configuration answer only closes the link and posts
                    // DEVICE_WRITTEN.
                    mPhase = PHASE_NONE;
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_WRITTEN));
                    break;

                case PHASE_GET_HOTSPOTS:
                {
                    mPhase = PHASE_NONE;
                    ArrayList<Bundle> listeWifi = bundle.getParcelableArrayList("hotspots");
                    if(listeWifi != null)
                    {
                        // The hotspot list is replaced only when the answer carries one.
                        product.installationData.listeHotSpots.clear();
                        for (Bundle wifi : listeWifi) {
                            Hotspot hotspot = new Hotspot();
                            hotspot.mSSID = wifi.getString("ssid");
                            hotspot.mAdresseMAC = wifi.getString("adressemac");
                            hotspot.mCanal = wifi.getInt("canal");
                            hotspot.mRSSI = wifi.getInt("rssi");
                            hotspot.mSecurite = wifi.getString("securite");
                            product.installationData.listeHotSpots.add(hotspot);
                        }
                    }
                    EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_UPDATED));
                    break;
                }
                case PHASE_TEST:
                    mPhase = PHASE_NONE;
                    if(infos != null)
                    {
                        Bundle b = new Bundle();
                        // The ping result is false when the key is absent.
                        b.putBoolean("ping", infos.getBoolean("ping"));
                        EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_UPDATED, b));
                    }
                    break;
                case PHASE_READ_SENSOR:
                    mPhase = PHASE_NONE;
                    if (product.inputsData != null) {
                        // Bus-connected sensors report values by input and sensor index, while
                        // other products report one raw value for mCurrentInput.
                        if (product.usesBusConnectedSensor()) {

                            ArrayList<Input.SensorData> sensors = bundle.getParcelableArrayList("externalSensor");
                            // iterate over the sensors and copy currentRawValue
                            if (sensors != null) {
                                // Each SensorData names its input and sensor index. The value goes
                                // to the device returned by DataManager.getDevice and to the cache
                                // copy.
                                for(Input.SensorData sensorData : sensors) {
                                    // first copy the raw value in local product inputs
                                    Input localInput = DataManager.getInstance().getDevice(product).inputsData.mInputs[sensorData.getInputIndex()].getSensors().get(sensorData.getSensorIndex());
                                    localInput.setCurrentRawValue(sensorData.getValue());
                                    // then copy the raw value in product cache
                                    Input cacheInput = DataManager.getInstance().getDeviceCache(product).inputsData.mInputs[sensorData.getInputIndex()].getSensors().get(sensorData.getSensorIndex());
                                    cacheInput.setCurrentRawValue(sensorData.getValue());
                                }
                            }

                        } else {
                            //current sensor value refresh
                            ArrayList<Input> inputs = bundle.getParcelableArrayList("inputs");
                            Input newInput = null;
                            // reply starts at Integer.MAX_VALUE and keeps it when the answer lacks
                            // the input: with mCurrentInput 2 and only 2 inputs returned,
                            // MAX_VALUE is stored.
                            int reply = Integer.MAX_VALUE;

                            if (inputs != null) {
                                if (inputs.size() > mCurrentInput) {
                                    newInput = inputs.get(mCurrentInput);

                                    if (newInput != null) {
                                        reply = newInput.getCurrentRawValue();
                                    }
                                }
                            }
                            //we copy the value on both device and cache
                            DataManager.getInstance().getDevice(product).inputsData.mInputs[mCurrentInput].setCurrentRawValue(reply);
                            // The same value is written into the cache copy.
                            DataManager.getInstance().getDeviceCache(product).inputsData.mInputs[mCurrentInput].setCurrentRawValue(reply);
                        }
                    }
                    EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_UPDATED));
                    break;

                case PHASE_RESET_SENSOR_DATA:
                    mPhase = PHASE_NONE;
                    // The recorded data of mCurrentInput is emptied in the product and its cache
                    // copy.
                    product.inputsData.mInputs[mCurrentInput].setDataCollection(new ArrayList<>());
                    DataManager.getInstance().getDeviceCache(product).inputsData.mInputs[mCurrentInput].setDataCollection(new ArrayList<>());
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_RESET));
                    break;
                case PHASE_ACK_INPUTS_ALERTS:
                {
                    // The acknowledgment flag is posted with DEVICE_UPDATED.
                    Bundle b = new Bundle();
                    b.putBoolean("acknowledgedAlerts", true);

                    mPhase = PHASE_NONE;
                    if(infos != null && infos.getString("parentSN") != null)
                    {
                        if (product.isRadioProduct() && product.isHybridProduct() && product.communicationData.isByBluetooth())
                            product.generalData.setParentSN(infos.getString("parentSN"));
                    }
                    manageStatusAnswer(bundle);
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_UPDATED, b));
                    break;
                }
                case PHASE_CELLULAR_CONFIG:
                    mPhase = PHASE_NONE;
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_WRITTEN));
                    break;
                case PHASE_CALIBRATION:
                case PHASE_CONSUMPTION_READ:
                {
                    // Calibration and external sensor calibration answers post DEVICE_WRITTEN,
                    // with the offset when reported.
                    mPhase = PHASE_NONE;
                    Bundle b = new Bundle();
                    if ( infos != null && infos.containsKey("calibrationResultOffset") ) {
                        b.putInt("calibrationResultOffset", infos.getInt("calibrationResultOffset"));
                    }
                    EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_WRITTEN, b));
                    break;
                }
                case PHASE_SETUP_READ:
                case PHASE_MAINTENANCE_READ:
                    // Setup and maintenance reads merge identity, key, relay inventory, input
                    // configuration, parent serial and LoRaWAN values, then status.
                    mPhase = PHASE_NONE;

                    //Recup de Soft, Hard, SN (pour SSID), ID WEB et nom
                    if (infos != null)
                    {
                        if (infos.getString("software") != null) {
                            product.manufacturerData.setVSoft(infos.getString("software"));
                        }
                        if (infos.getString("hardware") != null) {
                            product.manufacturerData.setIHard(infos.getString("hardware"));
                        }
                        if (infos.getString("numeroserie") != null) {
                            product.manufacturerData.setSN(infos.getString("numeroserie"));
                            DataManager.getInstance().checkClientIdInSN(product, infos.getString("numeroserie"));
                        }
                        if (infos.getString("nom") != null)
                            product.generalData.setName(infos.getString("nom"));
                        if (infos.getString("adressemac") != null)
                        {
                            if(product.isBluetooth())
                                product.manufacturerData.setBleAddress(infos.getString("adressemac"));
                            else
                                product.manufacturerData.setWifiAddress(infos.getString("adressemac"));
                        }
                        else
                        {
                            if (infos.getString("adressemacBle") != null)
                            {
                                product.manufacturerData.setBleAddress(infos.getString("adressemacBle"));
                            }
                            if (infos.getString("adressemacWifi") != null)
                            {
                                product.manufacturerData.setWifiAddress(infos.getString("adressemacWifi"));
                            }
                        }
                        if (infos.getString("software") != null)
                            product.manufacturerData.setVSoft(infos.getString("software"));
                        if (infos.getString("hardware") != null)
                            product.manufacturerData.setIHard(infos.getString("hardware"));
                        if (infos.getString("ssid") != null)
                            product.generalData.setSsidInstall(infos.getString("ssid"));
                        if (infos.getString("uuid") != null)
                            product.manufacturerData.setIDWeb(infos.getString("uuid"));
                        if (infos.getString("wifiSSID") != null)
                            product.generalData.setSsidInstall(infos.getString("wifiSSID"));
                        if (infos.getString("webSrv") != null)
                        {
                            product.generalData.setWebSrv(Integer.parseInt(infos.getString("webSrv")));
                            if(Integer.parseInt(infos.getString("webSrv")) == 1) {
                                product.generalData.setWebSite("PlaceHolder");
                                product.generalData.setWebGID("00000000000000000000000000000001");
                            }
                            else {
                                product.generalData.setWebSite("");
                                product.generalData.setWebGID("00000000000000000000000000000000");
                            }
                        }
                        if (infos.getString("webURL") != null)
                            product.generalData.setWebURL(infos.getString("webURL"));
                        // The Bluetooth key is stored only when present.
                        if (infos.getInt("bluetoothkey", -1) != -1)
                            product.generalData.setBluetoothKey(infos.getInt("bluetoothkey"));
                    }

                    // Any product with a relayInventory rebuilds it when the answer has a
                    // "devices" list.
                    if(product.relayInventory != null)
                    {
                        ArrayList<Bundle> listeDevices2 = bundle.getParcelableArrayList("devices");
                        if(listeDevices2 != null)
                        {
                            //On reset l'inventaire relayInventory
                            product.relayInventory.doReset();

                            for(int i = 0; i < listeDevices2.size() && i < product.relayInventory.getMaxRadioProducts(); i++)
                            {
                                Bundle productBundle = listeDevices2.get(i);
                                String msn = productBundle.getString("numeroserie");
                                String nom = productBundle.getString("nom");
                                String radioActions = productBundle.getString("dialogTime");
                                int batteryVoltage = productBundle.getInt("batteryVoltage");
                                if(msn != null)
                                {
                                    Product associate = DataManager.getInstance().getDevice(msn);
                                    if(associate == null)
                                    {
                                        try
                                        {
                                            int type = Integer.parseInt(msn.substring(0, 2), 16);
                                            associate = DataManager.getInstance().createProductWithManufacturerType(type);
                                            associate.manufacturerData.setSN(msn);
                                        }
                                        catch (Exception e)
                                        {
                                        }

                                    }

                                    if(associate != null)
                                    {
                                        associate.generalData.setName(nom);
                                        associate.communicationData.setLastRadioCommunication(radioActions);
                                        associate.generalData.setBatteryVoltage(batteryVoltage);
                                        product.relayInventory.add(associate);
                                        DataManager.getInstance().addProductToDevicesList(associate);
                                    }
                                }
                            }
                            product.handleInventoryUpdate();
                        }
                    }

                    // Pool sensors and pressure analyzers take input configuration fields.
                    if(product.isPoolSensorProduct() || product.isPressureAnalyzer())
                    {
                        ArrayList<Input> inputs = bundle.getParcelableArrayList("inputs");
                        if(inputs != null)
                        {
                            for (int i = 0; i < inputs.size(); i++)
                            {
                                Input input = product.inputsData.mInputs[i];
                                Input newInput = inputs.get(i);
                                newInput.copyConfigurationFieldsTo(input);
                            }
                        }

                    }

                    if(infos != null && infos.getString("parentSN") != null)
                    {
                        if (product.isRadioProduct() && product.isHybridProduct() && product.communicationData.isByBluetooth())
                            product.generalData.setParentSN(infos.getString("parentSN"));
                    }
                    if(infos != null && product.isLoRaWANProduct())
                    {
                        if(infos.getString("loRaWAN-DevEUI") != null) {
                            if (infos.getString("loRaWAN-DevEUI").equalsIgnoreCase("FFFFFFFFFFFFFFFF") || infos.getString("loRaWAN-DevEUI").equalsIgnoreCase("0000000000000000")) {
                                if(infos.getString("loRaWAN-HwEUI") != null) {
                                    product.loRaWANData.setLoRaWAN_devEUI(infos.getString("loRaWAN-HwEUI"));
                                }
                            } else {
                                product.loRaWANData.setLoRaWAN_devEUI(infos.getString("loRaWAN-DevEUI"));
                            }
                        }
                        if(infos.getString("loRaWAN-HwEUI") != null)
                            product.loRaWANData.setLoRaWAN_hwEUI(infos.getString("loRaWAN-HwEUI"));
                        if(infos.getString("loRaWAN-AppEUI") != null)
                            product.loRaWANData.setLoRaWAN_appEUI(infos.getString("loRaWAN-AppEUI"));
                        if(infos.getString("loRaWAN-AppKey") != null)
                            product.loRaWANData.setLoRaWAN_appKey(infos.getString("loRaWAN-AppKey"));
                        if(infos.getString("loRaWAN-AppSKey") != null)
                            product.loRaWANData.setLoRaWAN_appSKey(infos.getString("loRaWAN-AppSKey"));
                        if(infos.getString("loRaWAN-NwkSKey") != null)
                            product.loRaWANData.setLoRaWAN_nwkSKey(infos.getString("loRaWAN-NwkSKey"));
                        if(infos.getString("loRaWAN-DevAddress") != null)
                            product.loRaWANData.setLoRaWAN_devAddress(infos.getString("loRaWAN-DevAddress"));
                    }

                    // Status is applied and DEVICE_UPDATED posted without closing the link.
                    manageStatusAnswer(bundle);
                    EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_UPDATED));
                    break;

                case PHASE_READ_NETWORK_CONFIG:
                    // Network settings are copied only when infos is present; missing booleans
                    // read as false and missing strings as null.
                    mPhase = PHASE_NONE;
                    if(infos != null)
                    {
                        product.communicationData.setIpAutomatic(infos.getBoolean("isIPAutomatic"));
                        product.communicationData.setIPAddress(infos.getString("ipAddress"));
                        product.communicationData.setSubnetMask(infos.getString("subnetMask"));
                        product.communicationData.setRouterIpAddress(infos.getString("routerAddress"));
                        product.communicationData.setDNSAutomatic(infos.getBoolean("isDNSAutomatic"));
                        product.communicationData.setDnsServer1(infos.getString("dnsServer1"));
                        product.communicationData.setDnsServer2(infos.getString("dnsServer2"));
                    }
                    EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_UPDATED));
                    break;
                case PHASE_WRITE_NETWORK_CONFIG:
                    mPhase = PHASE_NONE;
                    // The network configuration is taken from the cache copy, not from the values
                    // that were sent.
                    DataManager.getInstance().getDeviceCache(product).communicationData.copyNetworkConfigurationTo(product.communicationData);
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_WRITTEN));
                    break;
                case PHASE_SENSOR_PRE_FEED:
                    // The pre-feed answer is forwarded with its started flag, delay and input
                    // index, the last two being 0 when absent.
                    mPhase = PHASE_NONE;
                    if(infos != null)
                    {
                        Bundle b = new Bundle();
                        b.putBoolean("sensorPreFeedStarted", infos.getBoolean("sensorPreFeedStarted"));
                        b.putInt("sensorPreFeedDelay", infos.getInt("sensorPreFeedDelay", 0));
                        b.putInt("inputIndex", infos.getInt("inputIndex", 0));
                        EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_UPDATED, b));
                    }
                    break;
                case PHASE_READ_SENSORS:
                    mPhase = PHASE_NONE;

                    if (product.inputsData != null) {

                        ArrayList<Input> inputs = bundle.getParcelableArrayList("inputs");
                        Input newInput = null;
                        int reply = Integer.MAX_VALUE;

                        if (inputs != null) {
                            // Each returned non-null input's raw value goes into the device and
                            // its cache copy at the same index. Inputs not returned keep their old
                            // values.
                            for (int i=0; i < inputs.size(); i++) {

                                newInput = inputs.get(i);

                                if (newInput != null) {
                                    reply = newInput.getCurrentRawValue();
                                    //we copy the value on both device and cache
                                    DataManager.getInstance().getDevice(product).inputsData.mInputs[i].setCurrentRawValue(reply);
                                    DataManager.getInstance().getDeviceCache(product).inputsData.mInputs[i].setCurrentRawValue(reply);
                                }

                            }
                        }

                    }

                    // The link is closed after all values are stored.
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_UPDATED));

                    break;

                // The power source type is taken from the cache copy and saved, and then a status
                // read follows.
                case PHASE_POWER_SOURCE_TYPE:
                    // persist power source type as defined in device cache object
                    product.generalData.setPowerSourceType(
                            DataManager.getInstance().getDeviceCache(product).generalData.getPowerSourceType()
                    );

                    // persist to disk
                    DataManager.getInstance().saveProduct(product);

                    // readState replaces mPhase with PHASE_STATUS, so this branch needs no reset
                    // of its own.
                    readState(null);

                    break;
                case PHASE_LORAWAN_CONFIG:
                    // The LoRaWAN configuration answer only posts DEVICE_WRITTEN.
                    EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_WRITTEN));
                    break;
                case PHASE_MAINTENANCE:
                    // Maintenance closes the link and posts DEVICE_MAINTENANCE with no extras.
                    mPhase = PHASE_NONE;
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_MAINTENANCE,null));
                    break;
                case PHASE_POST_IPX_INVENTORY:
                    // The IPX post closes the link and posts DEVICE_WRITTEN.
                    mPhase = PHASE_NONE;
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_WRITTEN));
                    break;
                case PHASE_GET_IPX_INVENTORY:
                {
                    mPhase = PHASE_NONE;

                    ArrayList ipxInventory = bundle.getParcelableArrayList("ipxInventory");

                    // The list from "ipxInventory" replaces the stored one, and it is null if the
                    // key is missing.
                    product.ipxData.setIpxInventory(ipxInventory);

                    if(DataManager.getInstance().isDevicePersisted(product))
                    {
                        DataManager.getInstance().saveProduct(product);
                    }
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_UPDATED));

                    break;
                }
                case PHASE_DISSOCIATE_IPX:
                    mPhase = PHASE_NONE;
                    // All IPX modules are cleared locally and the product is saved.
                    product.ipxData.setIpxModules(new ArrayList<>());
                    DataManager.getInstance().saveProduct(product);
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_WRITTEN));
                    break;

                case PHASE_ERASE_CALIBRATION:
                    // Erasing calibration posts DEVICE_RESET.
                    mPhase = PHASE_NONE;
                    EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_RESET));
                    break;

                case PHASE_FACTORY_RESET:
                    // A factory reset answer closes the link and posts DEVICE_RESET.
                    mPhase = PHASE_NONE;
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_RESET));
                    break;

                case PHASE_MAINTENANCE_SWITCH_OUTPUT_STATE:
                    // Output switching posts DEVICE_UPDATED.
                    mPhase = PHASE_NONE;
                    EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_UPDATED));
                    break;

                case PHASE_BUS_SCAN:
                {
                    // A bus scan answer posts a success flag.
                    mPhase = PHASE_NONE;

                    Bundle b = new Bundle();
                    if (infos != null) {
                        b.putBoolean("success", infos.getBoolean("success"));
                    }
                    EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_UPDATED, b));

                    break;
                }
                case PHASE_FIX_NUMBER_OF_INPUTS_OF_BPC2:
                    // Each of the three numbers becomes two upper-case hex digits and the colons
                    // are stripped from the address. Type 10, 4 outputs, address "a1:b2" and
                    // client code "X" give "0A0402A1B2X", where the middle 2 is the input count
                    // written by fixNumberOfInputsOfBPC2.
                    mPhase = PHASE_NONE;
                    BleManager.getInstance().endConnection();
                    // rebuild the serial number from type, outputs count and BLE address
                    product.manufacturerData.setSN(
                            String.format("%02X%02X%02X%s%s",
                                product.manufacturerData.getType(),
                                product.manufacturerData.getNbOut(),
                                2,
                                product.manufacturerData.getBleAddress().replace(":", "").toUpperCase(),
                                product.manufacturerData.getClientCode()
                            )
                    );
                    EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_FIXED));
                    break;
                case PHASE_REBOOT:
                    // A reboot answer closes the link and posts DEVICE_REBOOT.
                    mPhase = PHASE_NONE;
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_REBOOT));
                    break;

                // Phases without a branch, PHASE_NONE included, change nothing here.
                default:
                    //We do nothing for default case
                    break;

            }
        }
    }

    /**
     * Nothing is sent over Bluetooth for this call; the JORO power source type is written through
     * PHASE_POWER_SOURCE_TYPE in sendCommand instead.
     */
    @Override
    public void writePowerSourceType(Product currentProduct)
    {}

    private void manageStatusAnswer(Bundle responseBundle)
    {
        // Status merging starts with the clock alarm flag.
        Bundle infoBundle = responseBundle.getBundle("informations");
        if(infoBundle != null)
        {
            // The flag is cleared first, so an answer whose "alarme" does not mention "heure"
            // clears it.
            product.generalData.setAlarmeHeure(false);

            String alarme = infoBundle.getString("alarme");
            if((alarme != null) && alarme.contains("heure"))
            {
                product.generalData.setAlarmeHeure(true);
            }
        }

        // Input status is merged for families other than pool programming, pool sensors and
        // pressure analyzers.
        if ((product.inputsData != null) && !product.isPoolProgrammingProduct() && !product.isPoolSensorProduct() && !product.isPressureAnalyzer())
        {
            ArrayList<Input> inputs = responseBundle.getParcelableArrayList("inputs");

            if (inputs != null)
            {
                // The loop stops at the shorter of the two lists: 3 returned inputs on a product
                // with 2 inputs update only inputs 0 and 1.
                for (int i = 0; (i < inputs.size()) && (i < product.inputsData.mInputs.length); i++) {
                    Input inputOut = inputs.get(i);
                    Input inputIn = product.inputsData.mInputs[i];
                    inputOut.copyStatusTo(inputIn);
                    inputIn.setCurrentRawValue(inputOut.getCurrentRawValue());
                }
            }
        }

        if (product.isLightingProduct())
        {
            ArrayList<Bundle> outputBundlesArray = responseBundle.getParcelableArrayList("lightingStatus");
            Bundle infosLED = responseBundle.getBundle("statut");

            if (outputBundlesArray != null)
            {
                // Lighting status is applied from both the list and the "statut" bundle, to the
                // product and to the cache copy when one exists.
                Utilitaires.setLightingStatus(product, outputBundlesArray);
                Utilitaires.setLightingStatus(product, infosLED);
                if (DataManager.getInstance().getDeviceCache(product) != null)
                {
                    Utilitaires.setLightingStatus(DataManager.getInstance().getDeviceCache(product), outputBundlesArray);
                    Utilitaires.setLightingStatus(DataManager.getInstance().getDeviceCache(product), infosLED);
                }
            }
        }
        else if (product.isAgriculturalProduct())
        {
            // Agricultural status is copied into the product and the cache copy, and then the
            // "statut" details are applied to both.
            AgriculturalStatusData agriculturalStatus = responseBundle.getParcelable("agriculturalStatus");
            Bundle infosAgri = responseBundle.getBundle("statut");

            if (agriculturalStatus != null)
            {
                agriculturalStatus.copyFieldsTo(product.agriculturalStatusData);
                if (DataManager.getInstance().getDeviceCache(product) != null)
                {
                    agriculturalStatus.copyFieldsTo(DataManager.getInstance().getDeviceCache(product).agriculturalStatusData);
                }

                Utilitaires.setAgriculturalStatus(product, infosAgri);
                if (DataManager.getInstance().getDeviceCache(product) != null)
                {
                    Utilitaires.setAgriculturalStatus(DataManager.getInstance().getDeviceCache(product), infosAgri);
                }
            }
        }
        else if (product.isWateringProduct())
        {
            Bundle infos = responseBundle.getBundle("statut");

            if (infos != null)
            {
                // Misting products take misting status.
                if ((product.mistingData != null) && product.mistingData.isMisting())
                {
                    Utilitaires.setMistingStatus(product, infos);
                    if (DataManager.getInstance().getDeviceCache(product) != null)
                    {
                        Utilitaires.setMistingStatus(DataManager.getInstance().getDeviceCache(product), infos);
                    }

                    // After the status is applied, a product that has left misting mode posts
                    // MODE_CHANGED.
                    if ((product.mistingData != null) && !product.mistingData.isMisting())
                    {
                        EventBus.getDefault().post(new ProductEvent(product, ProductEvent.MODE_CHANGED));
                    }
                }
                else
                {
                    Utilitaires.setStatusIrrigation(product, infos);
                    if (DataManager.getInstance().getDeviceCache(product) != null)
                    {
                        Utilitaires.setStatusIrrigation(DataManager.getInstance().getDeviceCache(product), infos);
                    }

                    // The "modebrumisation" flag switches the product to misting, and MODE_CHANGED
                    // is then posted.
                    if ((product.mistingData != null) && infos.getBoolean("modebrumisation", false))
                    {
                        product.mistingData.setMisting(true);
                    }

                    if ((product.mistingData != null) && product.mistingData.isMisting())
                    {
                        EventBus.getDefault().post(new ProductEvent(product, ProductEvent.MODE_CHANGED));
                    }
                }
            }
        }
        else if (product.isPoolProgrammingProduct())
        {
            // A pool-programming answer is expected to carry "statut", because it is read without
            // a null test.
            Bundle infosPool = responseBundle.getBundle("statut");

            ArrayList<Bundle> poolOutputsArray = infosPool.getParcelableArrayList("poolOutputsStatus");
            if (poolOutputsArray != null)
            {
                for (Bundle poolOutputsBundle: poolOutputsArray)
                {
                    // Outputs whose index falls outside the program array are ignored.
                    int sortie = poolOutputsBundle.getInt("outputIndex", -1);
                    if ((sortie >= 0) && (sortie < product.poolProgramming.mPrograms.length))
                    {
                        PoolProgramming.PoolProgram program = product.poolProgramming.mPrograms[sortie];
                        int status = poolOutputsBundle.getInt("outputState", -1);
                        int outputActive = poolOutputsBundle.getInt("outputActive", -1);
                        int pause = poolOutputsBundle.getInt("outputPause", -1);
                        int mode = poolOutputsBundle.getInt("outputMode", -1);

                        // The fields apply in order: state, then outputActive, then the durations,
                        // then pause, each able to override the one before.
                        if ((status != -1) && (mode != -1))
                        {
                            switch (status)
                            {
                                case 0:
                                    program.state = PoolProgramming.PoolProgram.PoolProgramState.inactive;
                                    break;
                                case 1:
                                    program.state = PoolProgramming.PoolProgram.PoolProgramState.active;
                                    break;
                                default:
                                    break;
                            }
                        }

                        // outputActive 0 means inactive and any other value means active,
                        // overriding the state.
                        if (outputActive != -1)
                        {
                            switch (outputActive)
                            {
                                case 0:
                                    program.state = PoolProgramming.PoolProgram.PoolProgramState.inactive;
                                    break;
                                default:
                                    program.state = PoolProgramming.PoolProgram.PoolProgramState.active;
                                    break;
                            }
                        }

                        int programDuration = poolOutputsBundle.getInt("programDuration", -1);
                        int manualDuration = poolOutputsBundle.getInt("manualDuration", -1);
                        int manualType = poolOutputsBundle.getInt("manualType", -1);

                        if ((programDuration != -1) && (manualDuration != -1) && (manualType != -1))
                        {
                            // A manual duration of 125 seconds gives 2 + 1 = 3 minutes.
                            if ((manualDuration > 0) && (manualType != 0))
                            {
                                switch (manualType)
                                {
                                    case 2:
                                        program.state = PoolProgramming.PoolProgram.PoolProgramState.manual;
                                        break;
                                    case 3:
                                        program.state = PoolProgramming.PoolProgram.PoolProgramState.boost;
                                        break;
                                    default:
                                        program.state = PoolProgramming.PoolProgram.PoolProgramState.manual;
                                        break;
                                }
                                // Seconds rounded up to whole minutes
                                program.remainingDuration = (manualDuration / 60) + (manualDuration % 60 > 0 ? 1 : 0);
                            }
                            else if (programDuration > 0)
                            {
                                program.state = PoolProgramming.PoolProgram.PoolProgramState.active;
                                // A program duration of 60 gives 1 minute, and 61 gives 2.
                                program.remainingDuration = (programDuration / 60) + (programDuration % 60 > 0 ? 1 : 0);
                            }
                            else
                            {
                                program.remainingDuration = 0;
                            }
                        }

                        // A positive pause forces the program to inactive.
                        if (pause != -1)
                        {
                            program.pauseDays = pause;
                            if (pause > 0)
                            {
                                program.state = PoolProgramming.PoolProgram.PoolProgramState.inactive;
                            }
                        }
                    }
                }
            }

            Bundle poolStatus = infosPool.getBundle("poolStatus");
            if (poolStatus != null)
            {
                // Maximum daily temperature, 127 is ignored
                int maxDailyTemperature = poolStatus.getInt("maxDailyTemperature", Integer.MAX_VALUE);
                // Integer.MAX_VALUE marks a missing key; only other values, apart from the ignored
                // one, replace the stored maximum.
                if ((maxDailyTemperature != Integer.MAX_VALUE) && (maxDailyTemperature != 127))
                {
                    product.poolProgramming.maxDailyTemperature = maxDailyTemperature;
                }

                if (product.poolProgramming.mPrograms.length > 0)
                {
                    if (product.poolProgramming.mPrograms[0].programType == PoolProgramming.PoolProgram.PoolProgramType.poolPump)
                    {
                        // The frost flag is set only for a pool pump in program 0.
                        product.poolProgramming.mPrograms[0].frostFree = poolStatus.getBoolean("frostFree", false);
                    }
                }
            }
        }
        else
        {
            // Other families read battery voltage and RSSI.
            Bundle infos = responseBundle.getBundle("statut");
            if (infos == null)
                infos = new Bundle();

            // A battery value of -1 marks a missing key and leaves the stored voltage unchanged.
            int battery = infos.getInt("batteryVoltage", -1);
            String rssi = infos.getString("rssi");

            if (battery != -1)
            {
                product.generalData.setBatteryVoltage(battery);
            }

            if (rssi != null)
            {
                // The RSSI must be a decimal integer string.
                product.generalData.setRssi(Integer.parseInt(rssi));
            }

            if (product.isCellular())
            {
                // Cellular values use -1 for a missing key.
                int powerState = infos.getInt("powerState", -1);
                int mccmnc = infos.getInt("MCCMNC", -1);
                int csq = infos.getInt("CSQ", -1);
                int networkType = infos.getInt("networkType", -1);

                if (powerState != -1)
                {
                    product.generalData.setPowerState(GeneralData.PowerState.fromIntValue(powerState));
                }
                if (mccmnc != -1)
                {
                    product.communicationData.setMCCMNC(mccmnc);
                }
                if (csq != -1)
                {
                    product.communicationData.setCellularSignalQuality(csq);
                }
                if (networkType != -1)
                {
                    product.communicationData.setNetworkType(CommunicationData.NetworkType.fromIntValue(networkType));
                }
            }
        }

        // Secondary power values apply to any family.
        if (product.hasSecondaryPowerSource())
        {
            Bundle infos = responseBundle.getBundle("statut");
            if (infos == null)
                infos = new Bundle();

            int secondaryBattery = infos.getInt("secondaryBatteryVoltage", -1);
            int secondaryPowerState = infos.getInt("secondaryPowerState", -1);

            if (secondaryBattery != -1)
            {
                product.generalData.setSecondaryBatteryVoltage(secondaryBattery);
            }
            if (secondaryPowerState != -1)
            {
                product.generalData.setSecondaryPowerState(GeneralData.PowerState.fromIntValue(secondaryPowerState));
            }
        }
    }

    private void handleProtocolChange(Bundle responseBundle)
    {
        // A protocol change stores the new software version.
        Bundle infoBundle = responseBundle.getBundle("informations");
        if(infoBundle != null)
        {
            String software = infoBundle.getString("software");

            if (software != null)
            {
                product.manufacturerData.setVSoft(software);
            }
        }

        // The current phase is then resent.
        sendCommand();
    }

    private void handleBluetoothKeyChange(Bundle responseBundle)
    {
        Bundle infoBundle = responseBundle.getBundle("informations");
        if(infoBundle != null)
        {
            int bluetoothKey = infoBundle.getInt("bluetoothkey", -1);
            // A reported key is posted for handling.
            if (bluetoothKey != -1)
            {
                Bundle data = new Bundle();
                data.putInt("key", infoBundle.getInt("bluetoothkey", -1));
                EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_BLUETOOTH_KEY_CHANGED, data));
            }
            else
            {
                // Without a reported key, the phase is resent.
                sendCommand();
            }
        }
        else
        {
            // Without information, the phase is resent.
            sendCommand();
        }
    }

    @Override
    public void bluetoothKeyHasBeenHandled()
    {
        // Resumes the paused phase by resending its frames.
        sendCommand();
    }

    private void handleLoraBusy(Bundle responseBundle)
    {
        // Resends when the LoRa link is busy.
        sendCommand();
    }

    /**
     * Nothing is sent for this call over Bluetooth.
     */
    @Override
    public void writeLoRaWANConfiguration(Product currentProduct)
    {}

    /**
     * Nothing is done over Bluetooth.
     */
    @Override
    public void cellularMaintenance(int maintenance)
    {

    }

    /**
     * Nothing is done over Bluetooth.
     */
    @Override
    public void changeMode(Boolean analysisModeActive)
    {

    }
}
