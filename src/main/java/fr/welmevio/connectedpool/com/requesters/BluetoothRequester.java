package fr.welmevio.connectedpool.com.requesters;

import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.LoRaWANData;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.security.NoSuchAlgorithmException;
import org.json.JSONObject;

/**
 * Requester that talks to a product over Bluetooth.
 */
public class BluetoothRequester extends Requester {
    JSONObject manualCommand = null;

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
            // Branch order decides the protocol. isRelayProduct is tested before every other
            // family, so a product that also answers true to a later test is still driven by this
            // switch. The relay switch has no case for phases 1, 3, 4 or 36, so those phases leave
            // mRequests empty for relays.
            switch(mPhase) {
                case 2:
                    // Relays identify with identificationWithNetworkingInformation, where the V6
                    // families use identificationV6. Phase 21 below repeats the same call before
                    // installCode.
                    mRequests.addAll(product.getFrameManager().identificationWithNetworkingInformation());
                    break;
                case 32:
                    mRequests.addAll(product.getFrameManager().readNetworkConfiguration());
                    break;
                case 47:
                    mRequests.addAll(product.getFrameManager().readGatewayWifiStatus());
                    break;
                case 6:
                    mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                    break;
                case 7:
                    mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                    break;
                case 13:
                    mRequests.addAll(product.getFrameManager().installCode());
                    break;
                case 14:
                    mRequests.addAll(product.getFrameManager().writeInternetParams(mInternetParams));
                    break;
                case 15:
                    // The time is set before the inventory is requested. Both go out in this order
                    // in the same batch.
                    mRequests.addAll(product.getFrameManager().setTimeV6());
                    mRequests.addAll(product.getFrameManager().getInventory());
                    break;
                case 21:
                    mRequests.addAll(product.getFrameManager().identificationWithNetworkingInformation());
                    mRequests.addAll(product.getFrameManager().installCode());
                    break;
                case 22:
                    // Only a changed name produces a name frame. String.equals is case-sensitive,
                    // so "Pool" against "pool" counts as a change. A null stored name compares
                    // unequal and also sends the name. mNewName itself must be non-null here, or
                    // equals throws NullPointerException before any request of this phase is
                    // added. The same rule holds for every phase 22 below.
                    if (!mNewName.equals(product.generalData.getName()))
                        mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                    mRequests.addAll(product.getFrameManager().installEndV5(mNewCode)); // CODE
                    mRequests.addAll(product.getFrameManager().setTimeV6()); // + TIME
                    break;
                case 23:
                    // Phase 23 passes mNewName as the first argument, together with mHotspot and
                    // mPassword. Whatever mNewName holds when this phase runs is what
                    // writeWiFiConfig receives.
                    mRequests.addAll(product.getFrameManager().writeWiFiConfig(mNewName, mHotspot, mPassword));
                    break;
                case 24:
                    mRequests.addAll(product.getFrameManager().getHotspots());
                    break;
            }
        } else if(product.isPoolSensorProduct() && product.isPoolProgrammingProduct()) {
            switch(mPhase) {
                case 1:
                    mRequests.addAll(product.getFrameManager().readInputsConfiguration());
                    mRequests.addAll(product.getFrameManager().readInputsThresholds());
                    mRequests.addAll(product.getFrameManager().statusV5()); // STATUS
                    mRequests.addAll(product.getFrameManager().setTimeV6()); // + TIME
                    mRequests.addAll(product.getFrameManager().readPoolOutputStatus());
                    mRequests.addAll(product.getFrameManager().readPoolStatus());
                    // LoRa status is requested only when communicationData has no parent Bluetooth
                    // device. When a parent is set, the phase 1, 3 and 4/36 lists simply leave it
                    // out. Every family below repeats this same test.
                    if (product.communicationData.getParentBluetoothDevice() == null)
                        mRequests.addAll(product.getFrameManager().getLoraStatus());
                    mRequests.addAll(product.getFrameManager().readInputsConfiguration());
                    // One readSensorValue batch is added per input index, from 0 to getNbIn() - 1.
                    // Example: with getNbIn() of 3 the indices are 0, 1 and 2. A count of zero or
                    // less adds nothing. The bound is the product's own input count, not the
                    // device cache's.
                    for(int i = 0; i < product.manufacturerData.getNbIn(); i++)
                        mRequests.addAll(product.getFrameManager().readSensorValue(i));
                    break;
                case 2:
                    mRequests.addAll(product.getFrameManager().identificationV6());
                    break;
                case 3:
                    mRequests.addAll(product.getFrameManager().statusV5()); // STATUS
                    mRequests.addAll(product.getFrameManager().readPoolOutputStatus());
                    mRequests.addAll(product.getFrameManager().readPoolStatus());
                    if (product.communicationData.getParentBluetoothDevice() == null)
                        mRequests.addAll(product.getFrameManager().getLoraStatus());
                    for (int i = 0; i < product.manufacturerData.getNbIn(); i++)
                        mRequests.addAll(product.getFrameManager().readSensorValue(i));
                    break;
                // Phases 4 and 36 build the same list, and this holds for every 4/36 case below.
                // The first argument of each write builder is always the device cache from
                // DataManager, which supplies the values written. The second argument is product
                // in phase 4 and null in phase 36. Any write added to one of these phases reaches
                // the other too.
                case 4:
                case 36:
                    // Program configuration, program state and programs are written before the
                    // inputs. Status, pool outputs and pool status are then read back in the same
                    // batch, so in list order the reads come after every write.
                    mRequests.addAll(product.getFrameManager().writePoolProgramsConfiguration(DataManager.getInstance().getDeviceCache(product)));
                    mRequests.addAll(product.getFrameManager().writePoolProgramsState(DataManager.getInstance().getDeviceCache(product)));
                    mRequests.addAll(product.getFrameManager().writePoolPrograms(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                    mRequests.addAll(product.getFrameManager().writeInputsConfiguration(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                    mRequests.addAll(product.getFrameManager().writeInputsThresholds(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                    mRequests.addAll(product.getFrameManager().statusV5()); // STATUS
                    mRequests.addAll(product.getFrameManager().readPoolOutputStatus());
                    mRequests.addAll(product.getFrameManager().readPoolStatus());
                    if (product.communicationData.getParentBluetoothDevice() == null)
                        mRequests.addAll(product.getFrameManager().getLoraStatus());
                    break;
                case 6:
                    mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                    break;
                case 7:
                    mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                    break;
                case 13:
                    mRequests.addAll(product.getFrameManager().installCode());
                    break;
                case 21:
                    mRequests.addAll(product.getFrameManager().identificationV6());
                    mRequests.addAll(product.getFrameManager().installCode());
                    break;
                case 22:
                    if (!mNewName.equals(product.generalData.getName()))
                        mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                    mRequests.addAll(product.getFrameManager().installEndV5(mNewCode)); // CODE
                    mRequests.addAll(product.getFrameManager().setTimeV6()); // + TIME
                    break;
                case 35:
                    for(int i = 0; i < product.manufacturerData.getNbIn(); i++)
                        mRequests.addAll(product.getFrameManager().readSensorValue(i));
                    break;
                case 25:
                    // testLora receives parentSerialNumber as it stands when the list is built.
                    mRequests.addAll(product.getFrameManager().testLora(parentSerialNumber));
                    break;
                case 26:
                    // Phases 26 and 27 act on the single input at mCurrentInput. Phase 35 reads
                    // every input from 0 to getNbIn() - 1.
                    mRequests.addAll(product.getFrameManager().readSensorValue(mCurrentInput));
                    break;
                case 27:
                    mRequests.addAll(product.getFrameManager().resetSensorData(mCurrentInput));
                    break;
            }
        } else if(product.isPoolSensorProduct()) {
            // Only pool sensors that are not pool programming products reach this switch, since
            // the combined case is caught above. In this branch, phase 38 and LoRaWAN
            // configuration handling appear only here.
            switch(mPhase) {
                case 1:
                    mRequests.addAll(product.getFrameManager().readInputsConfiguration());
                    mRequests.addAll(product.getFrameManager().readInputsThresholds());
                    mRequests.addAll(product.getFrameManager().statusV5());
                    mRequests.addAll(product.getFrameManager().setTimeV6());
                    if (product.communicationData.getParentBluetoothDevice() == null)
                        mRequests.addAll(product.getFrameManager().getLoraStatus());
                    for(int i = 0; i < product.manufacturerData.getNbIn(); i++)
                        mRequests.addAll(product.getFrameManager().readSensorValue(i));
                    break;
                case 2:
                    mRequests.addAll(product.getFrameManager().identificationV6());
                    break;
                case 3:
                    mRequests.addAll(product.getFrameManager().statusV5());
                    if (product.communicationData.getParentBluetoothDevice() == null)
                        mRequests.addAll(product.getFrameManager().getLoraStatus());
                    for(int i = 0; i < product.manufacturerData.getNbIn(); i++)
                        mRequests.addAll(product.getFrameManager().readSensorValue(i));
                    break;
                case 4:
                case 36:
                    // activateLoRaWAN is added before any configuration write, so the write that
                    // may follow lands after it in the list. Sensors that are not LoRaWAN products
                    // skip the whole block and get only the input writes and the status read.
                    if (product.isLoRaWANProduct()) {
                        mRequests.addAll(product.getFrameManager().activateLoRaWAN());
                        // Give the product a key and the default AppEUI when it has no LoRaWAN configuration yet
                        if (!product.loRaWANData.isConfigured()) {
                            // This changes product.loRaWANData itself while the list is being
                            // built. The change happens before any frame is sent and whether or
                            // not the send later goes through. Later calls read the model as these
                            // setters left it.
                            try {
                                product.loRaWANData.setLoRaWAN_appKey(Utilitaires.generateAES128BitsKey());
                            }
                            catch (NoSuchAlgorithmException e) {
                                // If the key cannot be generated, the exception is only printed
                                // and execution carries on. The key setter is skipped, yet the
                                // AppEUI is still set to the default. writeLoRaWANConfiguration
                                // still runs with whatever key loRaWANData already held.
                                e.printStackTrace();
                            }
                            product.loRaWANData.setLoRaWAN_appEUI(LoRaWANData.getDefaultAppEUI());
                            // The configuration frame is built from product.loRaWANData, the
                            // object just updated, not from the device cache.
                            mRequests.addAll(product.getFrameManager().writeLoRaWANConfiguration(product.loRaWANData));
                        }
                    }
                    // The input writes come after the LoRaWAN block, so activation and any
                    // configuration write come first in the list.
                    mRequests.addAll(product.getFrameManager().writeInputsConfiguration(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                    mRequests.addAll(product.getFrameManager().writeInputsThresholds(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                    mRequests.addAll(product.getFrameManager().statusV5()); // STATUS
                    break;
                case 6:
                    mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                    break;
                case 7:
                    mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                    break;
                case 13:
                    mRequests.addAll(product.getFrameManager().installCode());
                    break;
                // Phase 38 runs the same LoRaWAN block as phases 4 and 36 but without the
                // isLoRaWANProduct check and without the input writes. activateLoRaWAN is always
                // added. The key, the AppEUI and the configuration write are added only while the
                // product is not yet configured.
                case 38:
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
                case 21:
                    mRequests.addAll(product.getFrameManager().identificationV6());
                    mRequests.addAll(product.getFrameManager().installCode());
                    // Only LoRaWAN sensors read their LoRaWAN configuration back in phase 21,
                    // after identification and installCode.
                    if (product.isLoRaWANProduct())
                        mRequests.addAll(product.getFrameManager().readLoRaWANConfiguration());
                    break;
                case 22:
                    if (!mNewName.equals(product.generalData.getName()))
                        mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                    mRequests.addAll(product.getFrameManager().installEndV5(mNewCode)); // CODE
                    mRequests.addAll(product.getFrameManager().setTimeV6()); // + TIME
                    break;
                case 35:
                    for(int i = 0; i < product.manufacturerData.getNbIn(); i++)
                        mRequests.addAll(product.getFrameManager().readSensorValue(i));
                    break;
                case 25:
                    mRequests.addAll(product.getFrameManager().testLora(parentSerialNumber));
                    break;
                case 26:
                    mRequests.addAll(product.getFrameManager().readSensorValue(mCurrentInput));
                    break;
                case 27:
                    mRequests.addAll(product.getFrameManager().resetSensorData(mCurrentInput));
                    break;
            }
        } else if(product.isPressureAnalyzer()) {
            // Pressure analyzers follow the pool sensor lists without any LoRaWAN step. Phases 4
            // and 36 write input configuration and thresholds, then read status.
            switch(mPhase) {
                case 1:
                    mRequests.addAll(product.getFrameManager().readInputsConfiguration());
                    mRequests.addAll(product.getFrameManager().readInputsThresholds());
                    mRequests.addAll(product.getFrameManager().statusV5());
                    mRequests.addAll(product.getFrameManager().setTimeV6());
                    if (product.communicationData.getParentBluetoothDevice() == null)
                        mRequests.addAll(product.getFrameManager().getLoraStatus());
                    for(int i = 0; i < product.manufacturerData.getNbIn(); i++)
                        mRequests.addAll(product.getFrameManager().readSensorValue(i));
                    break;
                case 2:
                    mRequests.addAll(product.getFrameManager().identificationV6());
                    break;
                case 3:
                    mRequests.addAll(product.getFrameManager().statusV5());
                    if (product.communicationData.getParentBluetoothDevice() == null)
                        mRequests.addAll(product.getFrameManager().getLoraStatus());
                    for(int i = 0; i < product.manufacturerData.getNbIn(); i++)
                        mRequests.addAll(product.getFrameManager().readSensorValue(i));
                    break;
                case 4:
                case 36:
                    mRequests.addAll(product.getFrameManager().writeInputsConfiguration(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                    mRequests.addAll(product.getFrameManager().writeInputsThresholds(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                    mRequests.addAll(product.getFrameManager().statusV5());
                    break;
                case 6:
                    mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                    break;
                case 7:
                    mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                    break;
                case 13:
                    mRequests.addAll(product.getFrameManager().installCode());
                    break;
                case 21:
                    mRequests.addAll(product.getFrameManager().identificationV6());
                    mRequests.addAll(product.getFrameManager().installCode());
                    break;
                case 22:
                    if (!mNewName.equals(product.generalData.getName()))
                        mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                    mRequests.addAll(product.getFrameManager().installEndV5(mNewCode)); // CODE
                    mRequests.addAll(product.getFrameManager().setTimeV6()); // + TIME
                    break;
                case 35:
                    for(int i = 0; i < product.manufacturerData.getNbIn(); i++)
                        mRequests.addAll(product.getFrameManager().readSensorValue(i));
                    break;
                case 25:
                    mRequests.addAll(product.getFrameManager().testLora(parentSerialNumber));
                    break;
                case 26:
                    mRequests.addAll(product.getFrameManager().readSensorValue(mCurrentInput));
                    break;
                case 27:
                    mRequests.addAll(product.getFrameManager().resetSensorData(mCurrentInput));
                    break;
            }
        } else if(product.isWaterLevelRegulator()) {
            // In phase 1, water level regulators also read input alerts, output status and the
            // secondary power source status. The full configuration is read only on a newly
            // created product.
            switch(mPhase) {
                case 1:
                    mRequests.addAll(product.getFrameManager().readInputsConfiguration());
                    mRequests.addAll(product.getFrameManager().readInputsThresholds());
                    mRequests.addAll(product.getFrameManager().readInputsAlerts());
                    mRequests.addAll(product.getFrameManager().statusV5());
                    mRequests.addAll(product.getFrameManager().outputStatusV5());
                    mRequests.addAll(product.getFrameManager().setTimeV6());
                    mRequests.addAll(product.getFrameManager().readSecondaryPowerSourceStatus());
                    // readConfigV5 is added to phase 1 only while agriculturalData.isJustCreated()
                    // is true. Otherwise the configuration is not read at connection.
                    if (product.agriculturalData.isJustCreated())
                        mRequests.addAll(product.getFrameManager().readConfigV5());
                    if (product.communicationData.getParentBluetoothDevice() == null)
                        mRequests.addAll(product.getFrameManager().getLoraStatus());
                    for(int i = 0; i < product.manufacturerData.getNbIn(); i++)
                        mRequests.addAll(product.getFrameManager().readSensorValue(i));
                    break;
                case 2:
                    mRequests.addAll(product.getFrameManager().identificationV6());
                    // In phase 2 this family also reads the secondary power source configuration,
                    // after identification.
                    mRequests.addAll(product.getFrameManager().readSecondaryPowerSourceConfiguration());
                    break;
                case 3:
                    mRequests.addAll(product.getFrameManager().statusV5());
                    mRequests.addAll(product.getFrameManager().readSecondaryPowerSourceStatus());
                    mRequests.addAll(product.getFrameManager().outputStatusV5());
                    mRequests.addAll(product.getFrameManager().readInputsAlerts());
                    if (product.communicationData.getParentBluetoothDevice() == null)
                        mRequests.addAll(product.getFrameManager().getLoraStatus());
                    for(int i = 0; i < product.manufacturerData.getNbIn(); i++)
                        mRequests.addAll(product.getFrameManager().readSensorValue(i));
                    break;
                case 4:
                case 36:
                    // configurationV5 goes first, ahead of the input writes and the optional log
                    // levels. Status, output status, alerts, LoRa status and every sensor value
                    // are then read back after the writes.
                    mRequests.addAll(product.getFrameManager().configurationV5(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                    mRequests.addAll(product.getFrameManager().writeInputsConfiguration(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                    mRequests.addAll(product.getFrameManager().writeInputsThresholds(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                    // Log levels are written only when the cached general data carries a non-null
                    // log level. A null leaves that frame out entirely.
                    if (DataManager.getInstance().getDeviceCache(product).generalData.getLogLevel() != null)
                        mRequests.addAll(product.getFrameManager().writeLogLevels(DataManager.getInstance().getDeviceCache(product)));
                    mRequests.addAll(product.getFrameManager().statusV5());
                    mRequests.addAll(product.getFrameManager().outputStatusV5());
                    mRequests.addAll(product.getFrameManager().readInputsAlerts());
                    if (product.communicationData.getParentBluetoothDevice() == null)
                        mRequests.addAll(product.getFrameManager().getLoraStatus());
                    for(int i = 0; i < product.manufacturerData.getNbIn(); i++)
                        mRequests.addAll(product.getFrameManager().readSensorValue(i));
                    break;
                case 6:
                    mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                    break;
                case 7:
                    mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                    break;
                case 13:
                    // Phase 13 uses installCodeV5 for this family, while its phase 21 pairs
                    // identificationV6 with installCode.
                    mRequests.addAll(product.getFrameManager().installCodeV5());
                    break;
                case 21:
                    mRequests.addAll(product.getFrameManager().identificationV6());
                    mRequests.addAll(product.getFrameManager().installCode());
                    break;
                case 22:
                    if (!mNewName.equals(product.generalData.getName()))
                        mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                    mRequests.addAll(product.getFrameManager().installEndV5(mNewCode)); // CODE
                    mRequests.addAll(product.getFrameManager().setTimeV6()); // + TIME
                    break;
                case 25:
                    mRequests.addAll(product.getFrameManager().testLora(parentSerialNumber));
                    break;
                case 26:
                    mRequests.addAll(product.getFrameManager().readSensorValue(mCurrentInput));
                    break;
                case 27:
                    mRequests.addAll(product.getFrameManager().resetSensorData(mCurrentInput));
                    break;
                case 28:
                    // Alerts are acknowledged first, then status, valve status and alerts are
                    // read. In list order, the alert read sits after the acknowledgement. Every
                    // phase 28 below keeps this order.
                    mRequests.addAll(product.getFrameManager().ackInputsAlerts());
                    mRequests.addAll(product.getFrameManager().statusV5());
                    mRequests.addAll(product.getFrameManager().readValveStatusV5());
                    mRequests.addAll(product.getFrameManager().readInputsAlerts());
                    break;
                case 34:
                    // Phase 34 writes the secondary power source configuration from the device
                    // cache alone. Nothing is read back in this phase.
                    mRequests.addAll(product.getFrameManager().writeSecondaryPowerSourceConfiguration(DataManager.getInstance().getDeviceCache(product)));
                    break;
                case 35:
                    for(int i = 0; i < product.manufacturerData.getNbIn(); i++)
                        mRequests.addAll(product.getFrameManager().readSensorValue(i));
                    break;
            }
        } else if(product.isPoolProgrammingProduct()) {
            // Pool programming products are split by raw manufacturer type. Types 21, 23, 48, 73
            // and 101 share the full list, and type 151 has a reduced one. Any other type reaching
            // this branch leaves mRequests empty for every phase.
            int type = product.manufacturerData.getType();
            if (type == 21 || type == 23 || type == 48 || type == 73 || type == 101) {
                switch (mPhase) {
                    case 1:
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
                    case 2:
                        mRequests.addAll(product.getFrameManager().identificationV6());
                        break;
                    case 3:
                        // Phase 3 here sets the time before the reads. In phase 1, the time frame
                        // comes after the pool status reads.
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
                    case 4:
                    case 36:
                        mRequests.addAll(product.getFrameManager().writePoolProgramsConfiguration(DataManager.getInstance().getDeviceCache(product)));
                        mRequests.addAll(product.getFrameManager().writePoolProgramsState(DataManager.getInstance().getDeviceCache(product)));
                        // Unlike the combined sensor branch, thresholds are not written here. Only
                        // the input configuration follows the program writes.
                        mRequests.addAll(product.getFrameManager().writePoolPrograms(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                        mRequests.addAll(product.getFrameManager().writeInputsConfiguration(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                        mRequests.addAll(product.getFrameManager().statusV5());
                        mRequests.addAll(product.getFrameManager().readPoolOutputStatus());
                        mRequests.addAll(product.getFrameManager().readPoolStatus());
                        if (product.communicationData.getParentBluetoothDevice() == null)
                            mRequests.addAll(product.getFrameManager().getLoraStatus());
                        break;
                    case 6:
                        mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                        break;
                    case 7:
                        mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                        break;
                    case 13:
                        mRequests.addAll(product.getFrameManager().installCode());
                        break;
                    case 21:
                        mRequests.addAll(product.getFrameManager().identificationV6());
                        mRequests.addAll(product.getFrameManager().installCode());
                        break;
                    case 22:
                        if (!mNewName.equals(product.generalData.getName()))
                            mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                        mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                        mRequests.addAll(product.getFrameManager().setTimeV6());
                        break;
                    case 35:
                        for (int i = 0; i < product.manufacturerData.getNbIn(); i++)
                            mRequests.addAll(product.getFrameManager().readSensorValue(i));
                        break;
                    case 25:
                        mRequests.addAll(product.getFrameManager().testLora(parentSerialNumber));
                        break;
                    case 26:
                        mRequests.addAll(product.getFrameManager().readSensorValue(mCurrentInput));
                        break;
                    case 27:
                        mRequests.addAll(product.getFrameManager().resetSensorData(mCurrentInput));
                        break;
                    // IPX
                    case 40:
                        // Phases 40 to 42 exist only for this type group. Post takes ipxNameModule
                        // and ipxTypeModule, the inventory read takes nothing, and dissociate
                        // takes indexIpxModule. Each field is read at the moment the list is
                        // built.
                        mRequests.addAll(product.getFrameManager().postIpxInventory(ipxNameModule, ipxTypeModule));
                        break;
                    case 41:
                        mRequests.addAll(product.getFrameManager().getIpxInventory());
                        break;
                    case 42:
                        mRequests.addAll(product.getFrameManager().dissociateIpx(indexIpxModule));
                        break;
                }
            } else if (type == 151) {
                // Type 151 has no phase 4 or 36 and no sensor reads. Its phases 1 and 3 are
                // status, time and LoRa status only.
                switch (mPhase) {
                    case 1:
                        mRequests.addAll(product.getFrameManager().statusV5());
                        mRequests.addAll(product.getFrameManager().setTimeV6()); // + DATE
                        if (product.communicationData.getParentBluetoothDevice() == null)
                            mRequests.addAll(product.getFrameManager().getLoraStatus());
                        break;
                    case 2:
                        mRequests.addAll(product.getFrameManager().identificationV6());
                        break;
                    case 3:
                        mRequests.addAll(product.getFrameManager().statusV5());
                        if (product.communicationData.getParentBluetoothDevice() == null)
                            mRequests.addAll(product.getFrameManager().getLoraStatus());
                        break;
                    case 6:
                        mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                        break;
                    case 7:
                        mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                        break;
                    case 13:
                        mRequests.addAll(product.getFrameManager().installCode());
                        break;
                    case 25:
                        mRequests.addAll(product.getFrameManager().testLora(parentSerialNumber));
                        break;
                    case 21:
                        mRequests.addAll(product.getFrameManager().identificationV6());
                        mRequests.addAll(product.getFrameManager().installCode());
                        break;
                    case 22:
                        if (!mNewName.equals(product.generalData.getName()))
                            mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                        mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                        mRequests.addAll(product.getFrameManager().setTimeV6());
                        break;
                }
            }
        } else if(product.isNXProduct()) {
            // NX products use installCodeV5 in phases 13 and 21. In phases 4 and 36 they write
            // input configuration and thresholds with no status read after.
            switch(mPhase) {
                case 1:
                    mRequests.addAll(product.getFrameManager().statusV5());
                    mRequests.addAll(product.getFrameManager().setTimeV6());
                    if (product.communicationData.getParentBluetoothDevice() == null)
                        mRequests.addAll(product.getFrameManager().getLoraStatus());
                    break;
                case 2:
                    mRequests.addAll(product.getFrameManager().identificationV6());
                    break;
                case 3:
                    mRequests.addAll(product.getFrameManager().statusV5());
                    if (product.communicationData.getParentBluetoothDevice() == null)
                        mRequests.addAll(product.getFrameManager().getLoraStatus());
                    break;
                case 4:
                case 36:
                    mRequests.addAll(product.getFrameManager().writeInputsConfiguration(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                    mRequests.addAll(product.getFrameManager().writeInputsThresholds(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                    break;
                case 6:
                    mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                    break;
                case 7:
                    mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                    break;
                case 13:
                    mRequests.addAll(product.getFrameManager().installCodeV5());
                    break;
                case 21:
                    mRequests.addAll(product.getFrameManager().identificationV6());
                    mRequests.addAll(product.getFrameManager().installCodeV5());
                    break;
                case 22:
                    if (!mNewName.equals(product.generalData.getName()))
                        mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                    mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                    mRequests.addAll(product.getFrameManager().setTimeV6());
                    break;
                case 25:
                    mRequests.addAll(product.getFrameManager().testLora(parentSerialNumber));
                    break;
                case 26:
                    mRequests.addAll(product.getFrameManager().readSensorValue(mCurrentInput));
                    break;
                case 27:
                    mRequests.addAll(product.getFrameManager().resetSensorData(mCurrentInput));
                    break;
            }
        } else {
            // Every product not caught by a family test above is dispatched by raw manufacturer
            // type. Types not listed fall to default and leave mRequests empty, whatever the
            // phase.
            switch (product.manufacturerData.getType()) {
                case 26:
                    // Type 26 has a phase 38 that writes product.loRaWANData as it stands. It
                    // generates no key and adds no activateLoRaWAN in the same list, unlike the
                    // pool sensor phase 38.
                    switch(mPhase) {
                        case 13:
                            mRequests.addAll(product.getFrameManager().installCodeV5());
                            break;
                        case 38:
                            mRequests.addAll(product.getFrameManager().writeLoRaWANConfiguration(product.loRaWANData));
                            break;
                        case 21:
                            mRequests.addAll(product.getFrameManager().identificationV6());
                            // For this type, phase 21 activates LoRaWAN and reads its
                            // configuration between identification and installCodeV5.
                            mRequests.addAll(product.getFrameManager().activateLoRaWAN());
                            mRequests.addAll(product.getFrameManager().readLoRaWANConfiguration());
                            mRequests.addAll(product.getFrameManager().installCodeV5());
                            break;
                        case 22:
                            if (!mNewName.equals(product.generalData.getName()))
                                mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                            mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                            mRequests.addAll(product.getFrameManager().setTimeV6());
                            break;
                        case 1:
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().setTimeV6());
                            mRequests.addAll(product.getFrameManager().readValveStatusV5());
                            mRequests.addAll(product.getFrameManager().readCarac());
                            mRequests.addAll(product.getFrameManager().readConfigV5());
                            mRequests.addAll(product.getFrameManager().readInputsConfiguration());
                            mRequests.addAll(product.getFrameManager().readInputsThresholds());
                            mRequests.addAll(product.getFrameManager().readInputsAlerts());
                            break;
                        case 2:
                            mRequests.addAll(product.getFrameManager().identificationV6());
                            mRequests.addAll(product.getFrameManager().readLoRaWANConfiguration());
                            break;
                        case 3:
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().readValveStatusV5());
                            mRequests.addAll(product.getFrameManager().readInputsAlerts());
                            break;
                        case 4:
                        case 36:
                            mRequests.addAll(product.getFrameManager().configurationV5(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                            // Output names that changed
                            for (int i = 0; i < DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut(); i++) {
                                // Only outputs whose cached copy differs from product's get a name
                                // write, and the name written is the cached one. The loop bound is
                                // the cached getNbOut(), so both outputs collections need an entry
                                // for every index below it. Example: with three outputs where only
                                // index 1 changed, exactly one writeOutputNameV5 batch is added,
                                // for index 1.
                                if (DataManager.getInstance().getDeviceCache(product).outputs.get(i).isDifferent(product.outputs.get(i)))
                                    mRequests.addAll(product.getFrameManager().writeOutputNameV5(DataManager.getInstance().getDeviceCache(product).outputs.get(i).getName(), i));
                            }
                            mRequests.addAll(product.getFrameManager().writeInputsConfiguration(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                            mRequests.addAll(product.getFrameManager().writeInputsThresholds(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                            break;
                        case 5:
                            // The valve status is reset first, then status, valve status and
                            // alerts are read back after it in the same batch.
                            mRequests.addAll(product.getFrameManager().resetValveStatusV5());
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().readValveStatusV5());
                            mRequests.addAll(product.getFrameManager().readInputsAlerts());
                            break;
                        case 6:
                            mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                            break;
                        case 7:
                            mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                            break;
                        case 25:
                            mRequests.addAll(product.getFrameManager().testLora(parentSerialNumber));
                            break;
                        case 26:
                            mRequests.addAll(product.getFrameManager().readSensorValue(mCurrentInput));
                            break;
                        case 27:
                            mRequests.addAll(product.getFrameManager().resetSensorData(mCurrentInput));
                            break;
                        case 28:
                            mRequests.addAll(product.getFrameManager().ackInputsAlerts());
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().readValveStatusV5());
                            mRequests.addAll(product.getFrameManager().readInputsAlerts());
                            break;
                    }
                    break;
                case 34:
                    switch(mPhase) {
                        case 13:
                            // This assigns instead of appending, so mRequests afterwards is the
                            // list object returned by the frame manager. The list was cleared at
                            // the top of the method and nothing has been added since, so no
                            // earlier request is dropped. The same applies to every other phase 13
                            // that assigns.
                            if (product.isBluetoothAndV5())
                                mRequests = product.getFrameManager().installCodeV5();
                            else
                                mRequests = product.getFrameManager().installCode();
                            break;
                        case 4:
                        case 36:
                            // This type chooses among three protocol generations. isBluetoothAndV5
                            // is tested before isBluetoothAndV3, so a product answering true to
                            // both follows the V5 path. Products matching neither use the
                            // unsuffixed frame calls.
                            if (product.isBluetoothAndV5()) {
                                mRequests.addAll(product.getFrameManager().configurationV5(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                                for (int i = 0; i < DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut(); i++) {
                                    if (DataManager.getInstance().getDeviceCache(product).outputs.get(i).isDifferent(product.outputs.get(i)))
                                        mRequests.addAll(product.getFrameManager().writeOutputNameV5(DataManager.getInstance().getDeviceCache(product).outputs.get(i).getName(), i));
                                }
                            } else {
                                mRequests.addAll(product.getFrameManager().configuration_IP_IS(DataManager.getInstance().getDeviceCache(product)));
                            }
                            break;
                        case 21:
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
                        case 22:
                            if (product.isBluetoothAndV5()) {
                                if (!mNewName.equals(product.generalData.getName()))
                                    mRequests.addAll(product.getFrameManager().installNameV5(mNewName, product.irrigationData.mTempoMasterValve));
                                mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                                mRequests.addAll(product.getFrameManager().setTimeV5());
                            } else if (product.isBluetoothAndV3()) {
                                if (!mNewName.equals(product.generalData.getName()))
                                    mRequests.addAll(product.getFrameManager().installNameV3(mNewName));
                                mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                                mRequests.addAll(product.getFrameManager().setTimeV3());
                            } else {
                                if (!mNewName.equals(product.generalData.getName()))
                                    mRequests.addAll(product.getFrameManager().installName(mNewName));
                                mRequests.addAll(product.getFrameManager().installEnd(mNewCode));
                                mRequests.addAll(product.getFrameManager().setTime());
                            }
                            break;
                        case 1:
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
                                // The V3 path reads configuration through readV3 with the
                                // product's own output count. The legacy path below is sized by
                                // the device cache's getNbOut() instead.
                                mRequests.addAll(product.getFrameManager().readV3(product.manufacturerData.getNbOut()));
                            } else {
                                mRequests.addAll(product.getFrameManager().setTime());
                                mRequests.addAll(product.getFrameManager().readValveStatus());
                                mRequests.addAll(product.getFrameManager().readConfig_IP_IS(DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut()));
                            }
                            break;
                        case 2:
                            if (product.isBluetoothAndV5())
                                mRequests.addAll(product.getFrameManager().identificationV5());
                            else if (product.isBluetoothAndV3())
                                mRequests.addAll(product.getFrameManager().identificationV3());
                            else
                                mRequests.addAll(product.getFrameManager().identification());
                            break;
                        case 3:
                            if (product.isBluetoothAndV5()) {
                                mRequests.addAll(product.getFrameManager().statusV5());
                                mRequests.addAll(product.getFrameManager().readValveStatusV5());
                            } else if (product.isBluetoothAndV3()) {
                                // V3 reads status and valve status with the same V5 frames as the
                                // V5 path. Only the legacy path uses the sized status call.
                                mRequests.addAll(product.getFrameManager().statusV5());
                                mRequests.addAll(product.getFrameManager().readValveStatusV5());
                            } else {
                                mRequests.addAll(product.getFrameManager().status(DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut()));
                                mRequests.addAll(product.getFrameManager().readValveStatusV5());
                            }
                            break;
                        case 5:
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
                        case 6:
                            if (product.isBluetoothAndV5()) {
                                mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                            } else {
                                // Without V5, a code change is modeInstall followed by installEnd
                                // with the new code. With V5 it is a single writeCodeV5.
                                mRequests.addAll(product.getFrameManager().modeInstall());
                                mRequests.addAll(product.getFrameManager().installEnd(mNewCode));
                            }
                            break;
                        case 7:
                            if (product.isBluetoothAndV5())
                                mRequests.addAll(product.getFrameManager().writeNameV5(mNewName));
                            else
                                mRequests.addAll(product.getFrameManager().writeName(mNewName));
                            break;
                    }
                    break;
                case 38:
                case 46:
                    // Types 38 and 46 share one list. Phase 1 reads characteristics, configuration
                    // and every input setting, but no sensor values.
                    switch(mPhase) {
                        case 13:
                            mRequests.addAll(product.getFrameManager().installCodeV5());
                            break;
                        case 21:
                            mRequests.addAll(product.getFrameManager().identificationV6());
                            mRequests.addAll(product.getFrameManager().installCodeV5());
                            break;
                        case 22:
                            if (!mNewName.equals(product.generalData.getName()))
                                mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                            mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                            mRequests.addAll(product.getFrameManager().setTimeV6());
                            break;
                        case 1:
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
                        case 2:
                            mRequests.addAll(product.getFrameManager().identificationV6());
                            break;
                        case 3:
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().readValveStatusV5());
                            mRequests.addAll(product.getFrameManager().readInputsAlerts());
                            if (product.communicationData.getParentBluetoothDevice() == null)
                                mRequests.addAll(product.getFrameManager().getLoraStatus());
                            break;
                        case 4:
                        case 36:
                            mRequests.addAll(product.getFrameManager().configurationV5(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                            for (int i = 0; i < DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut(); i++) {
                                if (DataManager.getInstance().getDeviceCache(product).outputs.get(i).isDifferent(product.outputs.get(i)))
                                    mRequests.addAll(product.getFrameManager().writeOutputNameV5(DataManager.getInstance().getDeviceCache(product).outputs.get(i).getName(), i));
                            }
                            mRequests.addAll(product.getFrameManager().writeInputsConfiguration(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                            mRequests.addAll(product.getFrameManager().writeInputsThresholds(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                            break;
                        case 5:
                            mRequests.addAll(product.getFrameManager().resetValveStatusV5());
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().readValveStatusV5());
                            mRequests.addAll(product.getFrameManager().readInputsAlerts());
                            break;
                        case 6:
                            mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                            break;
                        case 7:
                            mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                            break;
                        case 25:
                            mRequests.addAll(product.getFrameManager().testLora(parentSerialNumber));
                            break;
                        case 26:
                            mRequests.addAll(product.getFrameManager().readSensorValue(mCurrentInput));
                            break;
                        case 27:
                            mRequests.addAll(product.getFrameManager().resetSensorData(mCurrentInput));
                            break;
                        case 28:
                            mRequests.addAll(product.getFrameManager().ackInputsAlerts());
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().readValveStatusV5());
                            mRequests.addAll(product.getFrameManager().readInputsAlerts());
                            break;
                    }
                    break;
                case 66:
                    // Type 66 has only a V5 path and a legacy path. The legacy path reads with
                    // readOL and statusOL and writes the cached data through toBinLightingProduct.
                    switch(mPhase) {
                        case 1:
                            if (product.isBluetoothAndV5()) {
                                mRequests.addAll(product.getFrameManager().statusV5());
                                mRequests.addAll(product.getFrameManager().setTimeV5());
                                mRequests.addAll(product.getFrameManager().readConfigV5());
                            } else {
                                mRequests.addAll(product.getFrameManager().setTime());
                                mRequests.addAll(product.getFrameManager().readOL());
                            }
                            break;
                        case 2:
                            if (product.isBluetoothAndV5())
                                mRequests.addAll(product.getFrameManager().identificationV5());
                            else
                                mRequests.addAll(product.getFrameManager().identification());
                            break;
                        case 3:
                            if (product.isBluetoothAndV5())
                                mRequests.addAll(product.getFrameManager().statusV5());
                            else
                                mRequests.addAll(product.getFrameManager().statusOL());
                            break;
                        case 4:
                        case 36:
                            if (product.isBluetoothAndV5())
                                mRequests.addAll(product.getFrameManager().configurationV5(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                            else
                                mRequests.addAll(product.getFrameManager().toBinLightingProduct(DataManager.getInstance().getDeviceCache(product)));
                            break;
                        case 6:
                            if (product.isBluetoothAndV5()) {
                                mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                            } else {
                                mRequests.addAll(product.getFrameManager().modeInstall());
                                mRequests.addAll(product.getFrameManager().installEnd(mNewCode));
                            }
                            break;
                        case 7:
                            if (product.isBluetoothAndV5())
                                mRequests.addAll(product.getFrameManager().writeNameV5(mNewName));
                            else
                                mRequests.addAll(product.getFrameManager().writeName(mNewName));
                            break;
                        case 13:
                            if (product.isBluetoothAndV5())
                                mRequests = product.getFrameManager().installCodeV5();
                            else
                                mRequests = product.getFrameManager().installCode();
                            break;
                        case 21:
                            if (product.isBluetoothAndV5()) {
                                mRequests.addAll(product.getFrameManager().identificationV5());
                                mRequests.addAll(product.getFrameManager().installCodeV5());
                            } else {
                                mRequests.addAll(product.getFrameManager().identification());
                                mRequests.addAll(product.getFrameManager().installCode());
                            }
                            break;
                        case 22:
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
                case 71:
                case 79:
                    // Types 71 and 79 write only configurationV5 in phases 4 and 36, then read
                    // status.
                    switch(mPhase) {
                        case 1:
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().setTimeV6());
                            mRequests.addAll(product.getFrameManager().readConfigV5());
                            if (product.communicationData.getParentBluetoothDevice() == null)
                                mRequests.addAll(product.getFrameManager().getLoraStatus());
                            break;
                        case 2:
                            mRequests.addAll(product.getFrameManager().identificationV6());
                            break;
                        case 3:
                            mRequests.addAll(product.getFrameManager().statusV5());
                            if (product.communicationData.getParentBluetoothDevice() == null)
                                mRequests.addAll(product.getFrameManager().getLoraStatus());
                            break;
                        case 4:
                        case 36:
                            mRequests.addAll(product.getFrameManager().configurationV5(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                            mRequests.addAll(product.getFrameManager().statusV5());
                            break;
                        case 6:
                            mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                            break;
                        case 7:
                            mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                            break;
                        case 13:
                            // Assigns the list from installCodeV5 directly, in place of the
                            // mRequests emptied at the top of the method.
                            mRequests = product.getFrameManager().installCodeV5();
                            break;
                        case 25:
                            mRequests.addAll(product.getFrameManager().testLora(parentSerialNumber));
                            break;
                        case 21:
                            mRequests.addAll(product.getFrameManager().identificationV6());
                            mRequests.addAll(product.getFrameManager().installCodeV5());
                            break;
                        case 22:
                            if (!mNewName.equals(product.generalData.getName()))
                                mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                            mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                            mRequests.addAll(product.getFrameManager().setTimeV6());
                            break;
                    }
                    break;
                case 74:
                case 75:
                case 87:
                case 89:
                    switch(mPhase) {
                        case 1:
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
                        case 2:
                            mRequests.addAll(product.getFrameManager().identificationV6());
                            break;
                        case 3:
                            mRequests.addAll(product.getFrameManager().statusV5());
                            if (product.communicationData.getParentBluetoothDevice() == null)
                                mRequests.addAll(product.getFrameManager().getLoraStatus());
                            for(int i = 0; i < product.manufacturerData.getNbIn(); i++)
                                mRequests.addAll(product.getFrameManager().readSensorValue(i));
                            break;
                        case 4:
                        case 36:
                            mRequests.addAll(product.getFrameManager().configurationV5(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                            // Lighting
                            if (mPhase == 36) {
                                for (int i = 0; i < 4; i++) {
                                    if (DataManager.getInstance().getDeviceCache(product).lightingData.mLines[i].poolAuxiliaryType == PoolProgramming.PoolProgram.PoolProgramType.undefined)
                                        mRequests.addAll(product.getFrameManager().manualLightingStopV6(i));
                                }
                            }
                            // Sensors
                            mRequests.addAll(product.getFrameManager().writeInputsConfiguration(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                            mRequests.addAll(product.getFrameManager().writeInputsThresholds(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                            // Types 74, 75, 87 and 89 also write input actions, after the
                            // thresholds. They read every sensor back after status, using the
                            // product's input count.
                            mRequests.addAll(product.getFrameManager().writeInputsActions(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                            // Status
                            mRequests.addAll(product.getFrameManager().statusV5());
                            for(int i = 0; i < product.manufacturerData.getNbIn(); i++)
                                mRequests.addAll(product.getFrameManager().readSensorValue(i));
                            break;
                        case 6:
                            mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                            break;
                        case 7:
                            mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                            break;
                        case 13:
                            mRequests = product.getFrameManager().installCodeV5();
                            break;
                        case 21:
                            mRequests.addAll(product.getFrameManager().identificationV6());
                            mRequests.addAll(product.getFrameManager().installCodeV5());
                            break;
                        case 22:
                            if (!mNewName.equals(product.generalData.getName()))
                                mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                            mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                            mRequests.addAll(product.getFrameManager().setTimeV6());
                            break;
                        case 25:
                            mRequests.addAll(product.getFrameManager().testLora(parentSerialNumber));
                            break;
                        case 26:
                            mRequests.addAll(product.getFrameManager().readSensorValue(mCurrentInput));
                            break;
                        case 27:
                            mRequests.addAll(product.getFrameManager().resetSensorData(mCurrentInput));
                            break;
                    }
                    break;
                case 76:
                case 77:
                case 103:
                case 105:
                    switch(mPhase) {
                        case 1:
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().setTimeV6());
                            if (product.communicationData.getParentBluetoothDevice() == null)
                                mRequests.addAll(product.getFrameManager().getLoraStatus());
                            break;
                        case 2:
                            mRequests.addAll(product.getFrameManager().identificationV6());
                            break;
                        case 3:
                            mRequests.addAll(product.getFrameManager().statusV5());
                            if (product.communicationData.getParentBluetoothDevice() == null)
                                mRequests.addAll(product.getFrameManager().getLoraStatus());
                            break;
                        case 4:
                        case 36:
                            mRequests.addAll(product.getFrameManager().writeInputsConfiguration(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                            mRequests.addAll(product.getFrameManager().writeInputsThresholds(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                            break;
                        case 6:
                            mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                            break;
                        case 7:
                            mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                            break;
                        case 13:
                            mRequests.addAll(product.getFrameManager().installCodeV5());
                            break;
                        case 21:
                            mRequests.addAll(product.getFrameManager().identificationV6());
                            mRequests.addAll(product.getFrameManager().installCodeV5());
                            break;
                        case 22:
                            if (!mNewName.equals(product.generalData.getName()))
                                mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                            mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                            mRequests.addAll(product.getFrameManager().setTimeV6());
                            break;
                        case 25:
                            mRequests.addAll(product.getFrameManager().testLora(parentSerialNumber));
                            break;
                        case 26:
                            mRequests.addAll(product.getFrameManager().readSensorValue(mCurrentInput));
                            break;
                        case 27:
                            mRequests.addAll(product.getFrameManager().resetSensorData(mCurrentInput));
                            break;
                    }
                    break;
                case 82:
                    switch(mPhase) {
                        case 1:
                            // Both phase 1 paths set the time with the unsuffixed frame. Only a
                            // misting product adds readMistingNR.
                            if (product.mistingData.isMisting()) {
                                mRequests.addAll(product.getFrameManager().setTime());
                                mRequests.addAll(product.getFrameManager().readMistingNR());
                            } else {
                                mRequests.addAll(product.getFrameManager().setTime());
                            }
                            break;
                        case 2:
                            mRequests.addAll(product.getFrameManager().identification());
                            break;
                        case 3:
                            // The legacy status read is sized by the cached output count.
                            mRequests.addAll(product.getFrameManager().status(DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut()));
                            break;
                        case 4:
                        case 36:
                            // The branch follows product.mistingData, not the cached copy. When
                            // the product is misting, configurationNR is added only if the cached
                            // misting data differs from product's. manualMisting with
                            // mNewCmdManual is then always added after it. A non-misting product
                            // always gets configurationNR from the cache and no manual command.
                            if (product.mistingData.isMisting()) {
                                if (DataManager.getInstance().getDeviceCache(product).mistingData.isDifferent(product.mistingData))
                                    mRequests.addAll(product.getFrameManager().configurationNR(DataManager.getInstance().getDeviceCache(product).mistingData));
                                mRequests.addAll(product.getFrameManager().manualMisting(mNewCmdManual));
                            } else {
                                mRequests.addAll(product.getFrameManager().configurationNR(DataManager.getInstance().getDeviceCache(product).mistingData));
                            }
                            break;
                        case 6:
                            mRequests.addAll(product.getFrameManager().modeInstall());
                            mRequests.addAll(product.getFrameManager().installEnd(mNewCode));
                            break;
                        case 7:
                            mRequests.addAll(product.getFrameManager().writeName(mNewName));
                            break;
                        case 11:
                            // Phase 11 builds the mode from the cached misting flag, while phase
                            // 22 below uses mIsMisting.
                            mRequests.addAll(product.getFrameManager().mode(DataManager.getInstance().getDeviceCache(product).mistingData.isMisting()));
                            break;
                        case 13:
                            mRequests.addAll(product.getFrameManager().installCode());
                            break;
                        case 21:
                            mRequests.addAll(product.getFrameManager().identification());
                            mRequests.addAll(product.getFrameManager().installCode());
                            break;
                        case 22:
                            if (!mNewName.equals(product.generalData.getName()))
                                mRequests.addAll(product.getFrameManager().installName(mNewName));
                            mRequests.addAll(product.getFrameManager().installEnd(mNewCode));
                            mRequests.addAll(product.getFrameManager().setTime());
                            // For this type, phase 22 ends with a mode frame built from
                            // mIsMisting, after the optional name, the code and the time.
                            mRequests.addAll(product.getFrameManager().mode(mIsMisting));
                            break;
                    }
                    break;
                case 98:
                    // Type 98 uses V5 frames throughout, including identification, name and time.
                    // Phase 1 also reads raw data after the configuration.
                    switch(mPhase) {
                        case 1:
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().outputStatusV5());
                            mRequests.addAll(product.getFrameManager().setTimeV5());
                            mRequests.addAll(product.getFrameManager().readCarac());
                            mRequests.addAll(product.getFrameManager().readConfigV5());
                            mRequests.addAll(product.getFrameManager().readRawData());
                            break;
                        case 2:
                            mRequests.addAll(product.getFrameManager().identificationV5());
                            break;
                        case 3:
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().outputStatusV5());
                            break;
                        case 4:
                        case 36:
                            mRequests.addAll(product.getFrameManager().configurationV5(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                            break;
                        case 6:
                            mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                            break;
                        case 7:
                            mRequests.addAll(product.getFrameManager().writeNameV5(mNewName));
                            break;
                        case 13:
                            mRequests.addAll(product.getFrameManager().installCodeV5());
                            break;
                        case 21:
                            mRequests.addAll(product.getFrameManager().identificationV5());
                            mRequests.addAll(product.getFrameManager().installCodeV5());
                            break;
                        case 22:
                            if (!mNewName.equals(product.generalData.getName()))
                                mRequests.addAll(product.getFrameManager().installNameV5(mNewName, product.irrigationData.mTempoMasterValve));
                            mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                            mRequests.addAll(product.getFrameManager().setTimeV5());
                            break;
                    }
                    break;
                case 99:
                case 116:
                case 124:
                case 4095:
                    // These types share one list. Phases 4 and 36 write only the input
                    // configuration.
                    switch(mPhase) {
                        case 1:
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().setTimeV6());
                            if (product.communicationData.getParentBluetoothDevice() == null)
                                mRequests.addAll(product.getFrameManager().getLoraStatus());
                            break;
                        case 2:
                            mRequests.addAll(product.getFrameManager().identificationV6());
                            break;
                        case 3:
                            mRequests.addAll(product.getFrameManager().statusV5());
                            if (product.communicationData.getParentBluetoothDevice() == null)
                                mRequests.addAll(product.getFrameManager().getLoraStatus());
                            break;
                        case 4:
                        case 36:
                            mRequests.addAll(product.getFrameManager().writeInputsConfiguration(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                            break;
                        case 6:
                            mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                            break;
                        case 7:
                            mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                            break;
                        case 13:
                            mRequests.addAll(product.getFrameManager().installCodeV5());
                            break;
                        case 21:
                            mRequests.addAll(product.getFrameManager().identificationV6());
                            mRequests.addAll(product.getFrameManager().installCodeV5());
                            break;
                        case 22:
                            if (!mNewName.equals(product.generalData.getName()))
                                mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                            mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                            mRequests.addAll(product.getFrameManager().setTimeV6());
                            break;
                        case 25:
                            mRequests.addAll(product.getFrameManager().testLora(parentSerialNumber));
                            break;
                        case 26:
                            mRequests.addAll(product.getFrameManager().readSensorValue(mCurrentInput));
                            break;
                        case 27:
                            mRequests.addAll(product.getFrameManager().resetSensorData(mCurrentInput));
                            break;
                    }
                    break;
                case 102:
                case 110:
                    switch(mPhase) {
                        case 1:
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().outputStatusV5());
                            mRequests.addAll(product.getFrameManager().setTimeV6());
                            mRequests.addAll(product.getFrameManager().readCarac());
                            // readConfigV5 is added only while agriculturalData.isJustCreated() is
                            // true, the same rule as for the water level regulator.
                            if(product.agriculturalData.isJustCreated())
                                mRequests.addAll(product.getFrameManager().readConfigV5());
                            if (product.communicationData.getParentBluetoothDevice() == null)
                                mRequests.addAll(product.getFrameManager().getLoraStatus());
                            mRequests.addAll(product.getFrameManager().readInputsConfiguration());
                            mRequests.addAll(product.getFrameManager().readInputsThresholds());
                            mRequests.addAll(product.getFrameManager().readInputsAlerts());
                            break;
                        case 2:
                            mRequests.addAll(product.getFrameManager().identificationV6());
                            break;
                        case 3:
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().outputStatusV5());
                            mRequests.addAll(product.getFrameManager().readInputsAlerts());
                            if (product.communicationData.getParentBluetoothDevice() == null)
                                mRequests.addAll(product.getFrameManager().getLoraStatus());
                            break;
                        case 4:
                        case 36:
                            mRequests.addAll(product.getFrameManager().configurationV5(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                            mRequests.addAll(product.getFrameManager().writeInputsConfiguration(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                            mRequests.addAll(product.getFrameManager().writeInputsThresholds(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                            break;
                        case 6:
                            mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                            break;
                        case 7:
                            mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                            break;
                        case 13:
                            mRequests.addAll(product.getFrameManager().installCodeV5());
                            break;
                        case 21:
                            mRequests.addAll(product.getFrameManager().identificationV6());
                            mRequests.addAll(product.getFrameManager().installCodeV5());
                            break;
                        case 22:
                            if (!mNewName.equals(product.generalData.getName()))
                                mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                            mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                            mRequests.addAll(product.getFrameManager().setTimeV6());
                            break;
                        case 25:
                            mRequests.addAll(product.getFrameManager().testLora(parentSerialNumber));
                            break;
                        case 26:
                            mRequests.addAll(product.getFrameManager().readSensorValue(mCurrentInput));
                            break;
                        case 27:
                            mRequests.addAll(product.getFrameManager().resetSensorData(mCurrentInput));
                            break;
                        case 28:
                            mRequests.addAll(product.getFrameManager().ackInputsAlerts());
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().readValveStatusV5());
                            mRequests.addAll(product.getFrameManager().readInputsAlerts());
                            break;
                    }
                    break;
                case 117:
                case 126:
                    // Types 117 and 126 have no phase 4, 36 or 26. Phase 27 still resets the input
                    // at mCurrentInput.
                    switch(mPhase) {
                        case 1:
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().setTimeV6());
                            if (product.communicationData.getParentBluetoothDevice() == null)
                                mRequests.addAll(product.getFrameManager().getLoraStatus());
                            break;
                        case 2:
                            mRequests.addAll(product.getFrameManager().identificationV6());
                            break;
                        case 3:
                            mRequests.addAll(product.getFrameManager().statusV5());
                            if (product.communicationData.getParentBluetoothDevice() == null)
                                mRequests.addAll(product.getFrameManager().getLoraStatus());
                            break;
                        case 6:
                            mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                            break;
                        case 7:
                            mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                            break;
                        case 13:
                            mRequests.addAll(product.getFrameManager().installCodeV5());
                            break;
                        case 25:
                            mRequests.addAll(product.getFrameManager().testLora(parentSerialNumber));
                            break;
                        case 27:
                            mRequests.addAll(product.getFrameManager().resetSensorData(mCurrentInput));
                            break;
                        case 21:
                            mRequests.addAll(product.getFrameManager().identificationV6());
                            mRequests.addAll(product.getFrameManager().installCodeV5());
                            break;
                        case 22:
                            if (!mNewName.equals(product.generalData.getName()))
                                mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                            mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                            mRequests.addAll(product.getFrameManager().setTimeV6());
                            break;
                    }
                    break;
                case 162:
                    switch(mPhase) {
                        case 13:
                            mRequests.addAll(product.getFrameManager().installCodeV5());
                            break;
                        case 14:
                            // Type 162 is the only type-dispatched product with phase 14, writing
                            // mInternetParams as the relay branch does.
                            mRequests.addAll(product.getFrameManager().writeInternetParams(mInternetParams));
                            break;
                        case 4:
                        case 36:
                            mRequests.addAll(product.getFrameManager().configurationV5(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                            for (int i = 0; i < DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut(); i++) {
                                if (DataManager.getInstance().getDeviceCache(product).outputs.get(i).isDifferent(product.outputs.get(i)))
                                    mRequests.addAll(product.getFrameManager().writeOutputNameV5(DataManager.getInstance().getDeviceCache(product).outputs.get(i).getName(), i));
                            }
                            mRequests.addAll(product.getFrameManager().writeInputsConfiguration(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                            mRequests.addAll(product.getFrameManager().writeInputsThresholds(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                            break;
                        case 1:
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().setTimeV6());
                            mRequests.addAll(product.getFrameManager().readValveStatusV5());
                            mRequests.addAll(product.getFrameManager().readCarac());
                            mRequests.addAll(product.getFrameManager().readConfigV5());
                            mRequests.addAll(product.getFrameManager().readInputsConfiguration());
                            mRequests.addAll(product.getFrameManager().readInputsThresholds());
                            mRequests.addAll(product.getFrameManager().readInputsAlerts());
                            break;
                        case 2:
                            mRequests.addAll(product.getFrameManager().identificationV6());
                            // For type 162, phases 2 and 21 also read the network configuration
                            // after identification.
                            mRequests.addAll(product.getFrameManager().readNetworkConfiguration());
                            break;
                        case 3:
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().readValveStatusV5());
                            mRequests.addAll(product.getFrameManager().readInputsAlerts());
                            break;
                        case 5:
                            mRequests.addAll(product.getFrameManager().resetValveStatusV5());
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().readValveStatusV5());
                            mRequests.addAll(product.getFrameManager().readInputsAlerts());
                            break;
                        case 6:
                            mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                            break;
                        case 7:
                            mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                            break;
                        case 21:
                            mRequests.addAll(product.getFrameManager().identificationV6());
                            mRequests.addAll(product.getFrameManager().readNetworkConfiguration());
                            mRequests.addAll(product.getFrameManager().installCodeV5());
                            break;
                        case 22:
                            if (!mNewName.equals(product.generalData.getName()))
                                mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                            mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                            mRequests.addAll(product.getFrameManager().setTimeV6());
                            break;
                        case 23:
                            mRequests.addAll(product.getFrameManager().writeWiFiConfig(mNewName, mHotspot, mPassword));
                            break;
                        case 24:
                            // Hotspots are scanned before they are listed, in the same batch. The
                            // relay branch only lists them.
                            mRequests.addAll(product.getFrameManager().scanHotspots());
                            mRequests.addAll(product.getFrameManager().getHotspots());
                            break;
                        case 26:
                            mRequests.addAll(product.getFrameManager().readSensorValue(mCurrentInput));
                            break;
                        case 27:
                            mRequests.addAll(product.getFrameManager().resetSensorData(mCurrentInput));
                            break;
                        case 28:
                            mRequests.addAll(product.getFrameManager().ackInputsAlerts());
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().readValveStatusV5());
                            mRequests.addAll(product.getFrameManager().readInputsAlerts());
                            break;
                    }
                    break;
                case 178:
                    switch(mPhase) {
                        case 13:
                            mRequests.addAll(product.getFrameManager().installCodeV5());
                            break;
                        case 21:
                            mRequests.addAll(product.getFrameManager().identificationV6());
                            mRequests.addAll(product.getFrameManager().installCodeV5());
                            break;
                        case 22:
                            if (!mNewName.equals(product.generalData.getName()))
                                mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                            mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                            mRequests.addAll(product.getFrameManager().setTimeV6());
                            break;
                        case 4:
                        case 36:
                            mRequests.addAll(product.getFrameManager().configurationV5(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                            for (int i = 0; i < DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut(); i++) {
                                if (DataManager.getInstance().getDeviceCache(product).outputs.get(i).isDifferent(product.outputs.get(i)))
                                    mRequests.addAll(product.getFrameManager().writeOutputNameV5(DataManager.getInstance().getDeviceCache(product).outputs.get(i).getName(), i));
                            }
                            mRequests.addAll(product.getFrameManager().writeInputsConfiguration(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                            mRequests.addAll(product.getFrameManager().writeInputsThresholds(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                            break;
                        case 37:
                            // Phase 37, used only by type 178, writes the power source type from
                            // the device cache. Phase 1 for this type reads it before anything
                            // else.
                            mRequests.addAll(product.getFrameManager().writePowerSourceType(DataManager.getInstance().getDeviceCache(product)));
                            break;
                        case 1:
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
                        case 2:
                            mRequests.addAll(product.getFrameManager().identificationV6());
                            break;
                        case 3:
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().readValveStatusV5());
                            mRequests.addAll(product.getFrameManager().readInputsAlerts());
                            break;
                        case 5:
                            mRequests.addAll(product.getFrameManager().resetValveStatusV5());
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().readValveStatusV5());
                            mRequests.addAll(product.getFrameManager().readInputsAlerts());
                            break;
                        case 6:
                            mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                            break;
                        case 7:
                            mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                            break;
                        case 26:
                            mRequests.addAll(product.getFrameManager().readSensorValue(mCurrentInput));
                            break;
                        case 27:
                            mRequests.addAll(product.getFrameManager().resetSensorData(mCurrentInput));
                            break;
                        case 28:
                            mRequests.addAll(product.getFrameManager().ackInputsAlerts());
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().readValveStatusV5());
                            mRequests.addAll(product.getFrameManager().readInputsAlerts());
                            break;
                    }
                    break;
                case 214:
                case 222:
                    switch(mPhase) {
                        case 13:
                            mRequests.addAll(product.getFrameManager().installCodeV5());
                            break;
                        case 21:
                            mRequests.addAll(product.getFrameManager().identificationV6());
                            mRequests.addAll(product.getFrameManager().installCodeV5());
                            break;
                        case 22:
                            if (!mNewName.equals(product.generalData.getName()))
                                mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                            mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                            mRequests.addAll(product.getFrameManager().setTimeV6());
                            break;
                        case 1:
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().setTimeV6());
                            mRequests.addAll(product.getFrameManager().readValveStatusV5());
                            mRequests.addAll(product.getFrameManager().readCarac());
                            mRequests.addAll(product.getFrameManager().readConfigV5());
                            mRequests.addAll(product.getFrameManager().readInputsConfiguration());
                            mRequests.addAll(product.getFrameManager().readInputsThresholds());
                            mRequests.addAll(product.getFrameManager().readInputsAlerts());
                            break;
                        case 2:
                            mRequests.addAll(product.getFrameManager().identificationV6());
                            break;
                        case 3:
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().readValveStatusV5());
                            mRequests.addAll(product.getFrameManager().readInputsAlerts());
                            break;
                        case 4:
                        case 36:
                            mRequests.addAll(product.getFrameManager().configurationV5(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                            for (int i = 0; i < DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut(); i++) {
                                if (DataManager.getInstance().getDeviceCache(product).outputs.get(i).isDifferent(product.outputs.get(i)))
                                    mRequests.addAll(product.getFrameManager().writeOutputNameV5(DataManager.getInstance().getDeviceCache(product).outputs.get(i).getName(), i));
                            }
                            mRequests.addAll(product.getFrameManager().writeInputsConfiguration(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                            mRequests.addAll(product.getFrameManager().writeInputsThresholds(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                            break;
                        case 5:
                            mRequests.addAll(product.getFrameManager().resetValveStatusV5());
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().readValveStatusV5());
                            mRequests.addAll(product.getFrameManager().readInputsAlerts());
                            break;
                        case 6:
                            mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                            break;
                        case 7:
                            mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                            break;
                        case 25:
                            mRequests.addAll(product.getFrameManager().testLora(parentSerialNumber));
                            break;
                        case 26:
                            mRequests.addAll(product.getFrameManager().readSensorValue(mCurrentInput));
                            break;
                        case 27:
                            mRequests.addAll(product.getFrameManager().resetSensorData(mCurrentInput));
                            break;
                        case 28:
                            mRequests.addAll(product.getFrameManager().ackInputsAlerts());
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().readValveStatusV5());
                            mRequests.addAll(product.getFrameManager().readInputsAlerts());
                            break;
                    }
                    break;
                case 226:
                    switch(mPhase) {
                        case 1:
                            // Type 226 has only a V5 path and a legacy path. The legacy
                            // configuration read is sized by the cached output count.
                            if (product.isBluetoothAndV5()) {
                                mRequests.addAll(product.getFrameManager().statusV5());
                                mRequests.addAll(product.getFrameManager().setTimeV5());
                                mRequests.addAll(product.getFrameManager().readCarac());
                                mRequests.addAll(product.getFrameManager().readConfigV5());
                            } else {
                                mRequests.addAll(product.getFrameManager().setTime());
                                mRequests.addAll(product.getFrameManager().readConfig_IP_IS(DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut()));
                            }
                            break;
                        case 2:
                            if (product.isBluetoothAndV5())
                                mRequests.addAll(product.getFrameManager().identificationV5());
                            else
                                mRequests.addAll(product.getFrameManager().identification());
                            break;
                        case 3:
                            if (product.isBluetoothAndV5())
                                mRequests.addAll(product.getFrameManager().statusV5());
                            else
                                mRequests.addAll(product.getFrameManager().status(DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut()));
                            break;
                        case 4:
                        case 36:
                            if (product.isBluetoothAndV5()) {
                                mRequests.addAll(product.getFrameManager().configurationV5(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                                for (int i = 0; i < DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut(); i++) {
                                    if (DataManager.getInstance().getDeviceCache(product).outputs.get(i).isDifferent(product.outputs.get(i)))
                                        mRequests.addAll(product.getFrameManager().writeOutputNameV5(DataManager.getInstance().getDeviceCache(product).outputs.get(i).getName(), i));
                                }
                            } else {
                                mRequests.addAll(product.getFrameManager().configuration_IP_IS(DataManager.getInstance().getDeviceCache(product)));
                            }
                            break;
                        case 6:
                            if (product.isBluetoothAndV5()) {
                                mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                            } else {
                                mRequests.addAll(product.getFrameManager().modeInstall());
                                mRequests.addAll(product.getFrameManager().installEnd(mNewCode));
                            }
                            break;
                        case 7:
                            if (product.isBluetoothAndV5())
                                mRequests.addAll(product.getFrameManager().writeNameV5(mNewName));
                            else
                                mRequests.addAll(product.getFrameManager().writeName(mNewName));
                            break;
                        case 13:
                            if (product.isBluetoothAndV5())
                                mRequests = product.getFrameManager().installCodeV5();
                            else
                                mRequests = product.getFrameManager().installCode();
                            break;
                        case 21:
                            if (product.isBluetoothAndV5()) {
                                mRequests.addAll(product.getFrameManager().identificationV5());
                                mRequests.addAll(product.getFrameManager().installCodeV5());
                            } else {
                                mRequests.addAll(product.getFrameManager().identification());
                                mRequests.addAll(product.getFrameManager().installCode());
                            }
                            break;
                        case 22:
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
                case 230:
                case 238:
                    switch(mPhase) {
                        case 1:
                            mRequests.addAll(product.getFrameManager().statusV5());
                            mRequests.addAll(product.getFrameManager().setTimeV6());
                            mRequests.addAll(product.getFrameManager().readCarac());
                            mRequests.addAll(product.getFrameManager().readConfigV5());
                            if (product.communicationData.getParentBluetoothDevice() == null)
                                mRequests.addAll(product.getFrameManager().getLoraStatus());
                            break;
                        case 2:
                            mRequests.addAll(product.getFrameManager().identificationV6());
                            break;
                        case 3:
                            mRequests.addAll(product.getFrameManager().statusV5());
                            if (product.communicationData.getParentBluetoothDevice() == null)
                                mRequests.addAll(product.getFrameManager().getLoraStatus());
                            break;
                        case 4:
                        case 36:
                            // Types 230 and 238 write configuration and changed output names in
                            // phases 4 and 36, with no input writes.
                            mRequests.addAll(product.getFrameManager().configurationV5(DataManager.getInstance().getDeviceCache(product), mPhase == 36 ? null : product));
                            for (int i = 0; i < DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut(); i++) {
                                if (DataManager.getInstance().getDeviceCache(product).outputs.get(i).isDifferent(product.outputs.get(i)))
                                    mRequests.addAll(product.getFrameManager().writeOutputNameV5(DataManager.getInstance().getDeviceCache(product).outputs.get(i).getName(), i));
                            }
                            break;
                        case 6:
                            mRequests.addAll(product.getFrameManager().writeCodeV5(mNewCode));
                            break;
                        case 7:
                            mRequests.addAll(product.getFrameManager().writeNameV6(mNewName));
                            break;
                        case 13:
                            mRequests.addAll(product.getFrameManager().installCodeV5());
                            break;
                        case 25:
                            mRequests.addAll(product.getFrameManager().testLora(parentSerialNumber));
                            break;
                        case 21:
                            mRequests.addAll(product.getFrameManager().identificationV6());
                            mRequests.addAll(product.getFrameManager().installCodeV5());
                            break;
                        case 22:
                            if (!mNewName.equals(product.generalData.getName()))
                                mRequests.addAll(product.getFrameManager().installNameV6(mNewName));
                            mRequests.addAll(product.getFrameManager().installEndV5(mNewCode));
                            mRequests.addAll(product.getFrameManager().setTimeV6());
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        // Execute the requests
        if(BleManager.getInstance().isConnected()) {
            // The list is run only when the BLE link is already up. Every path above either fills
            // mRequests or leaves it empty: an unhandled family, an unhandled type or an unhandled
            // phase leaves it empty. An empty list still reaches this call; what execRequests does
            // with it is up to BleManager.
            BleManager.getInstance().execRequests(mRequests);
        } else {
            // When the link is down, this call only starts a connection for product. The requests
            // built above are not run here and stay in mRequests. The next sendCommand clears
            // mRequests first and rebuilds it from mPhase, so nothing from an unsent list carries
            // over into the next one.
            BleManager.getInstance().connect(product);
        }
    }
}
