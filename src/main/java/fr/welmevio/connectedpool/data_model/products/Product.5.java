package fr.welmevio.connectedpool.data_model.products;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.com.requesters.BluetoothIPXRequester;
import fr.welmevio.connectedpool.com.requesters.BluetoothRequester;
import fr.welmevio.connectedpool.com.requesters.BluetoothSweelerRobotRequester;
import fr.welmevio.connectedpool.com.requesters.CommunicationProtocol;
import fr.welmevio.connectedpool.com.requesters.HttpRequester;
import fr.welmevio.connectedpool.com.requesters.Requester;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.models.IpxData;
import fr.welmevio.connectedpool.data_model.models.ManufacturerData;
import org.json.JSONObject;

/**
 * Each CommunicationProtocol call picks a Requester for this call only, stores it in requester and
 * forwards the call to it. Most calls then override the pick by product type. When no channel is
 * available at all, the call goes to notifyError instead.
 */
public class Product implements CommunicationProtocol {

    /**
     * Every table must stay ascending with five entries. The level is the count of leading
     * thresholds reached, so it ranges from 0 to 5.
     */
    private static final int[] BATTERY_LEVELS_AAA = new int[] { 43, 47, 51, 53, 55 };
    private static final int[] BATTERY_LEVELS_CELLULAR = new int[] { 400, 405, 415, 420, 425 };
    private static final int[] BATTERY_LEVELS_LITHIUM_DOUBLE_3V6 = new int[] { 5, 20, 40, 60, 80 };
    private static final int[] BATTERY_LEVELS_LITHIUM_SAFT_3V65 = new int[] { 346, 359, 366, 379, 395 };
    private static final int[] BATTERY_LEVELS_MAS = new int[] { 42, 44, 45, 51, 55 };
    public CommunicationData communicationData;
    public GeneralData generalData;
    public IpxData ipxData;
    public ManufacturerData manufacturerData;
    private static final int[] BATTERY_LEVELS_9V = new int[] { 60, 65, 70, 75, 80 };
    /**
     * This is the requester used by the latest call, replaced on every call. Being transient, it
     * is left out when the product is serialised.
     */
    private transient Requester requester;

    @Override
    public void writeConfiguration(Product product, Requester.RequesterType requesterType) {
        Requester prefferedRequester = getPrefferedRequester(requesterType);
        if (prefferedRequester != null) {
            this.requester = prefferedRequester;
            // The requester receives null as its type. Only readState passes the caller's type on.
            this.requester.writeConfiguration(product, null);
            return;
        }
        notifyError();
    }

    @Override
    public void readState(Requester.RequesterType requesterType) {
        Requester prefferedRequester = getPrefferedRequester(requesterType);
        if (prefferedRequester != null) {
            this.requester = prefferedRequester;
            this.requester.readState(requesterType);
            return;
        }
        notifyError();
    }

    @Override
    public void readWifiStatus() {
        // This asks for the local channel. If none is flagged, it falls back to the generic
        // selection, which may still return HTTP through the web service.
        Requester prefferedRequester = getPrefferedRequester(Requester.RequesterType.local);
        if (prefferedRequester != null) {
            this.requester = prefferedRequester;
            this.requester.readWifiStatus();
            return;
        }
        notifyError();
    }

    public void detectionControl(Object obj) {
        // This always reports an error, with no requester involved.
        notifyError();
    }

    public void detectionState() {
        notifyError();
    }

    @Override
    public void association(CommandeAssociation commandeAssociation) {
        Requester prefferedRequester = getPrefferedRequester();
        if (prefferedRequester != null) {
            // Only type 253 keeps the selected requester. Every other type is forced onto
            // BluetoothRequester for this command, whatever the selection returned.
            if (this.manufacturerData.getType() != 253) {
                prefferedRequester = new BluetoothRequester(this);
            }
            this.requester = prefferedRequester;
            this.requester.association(commandeAssociation);
            return;
        }
        notifyError();
    }

    @Override
    public void dissociation(CommandeAssociation commandeAssociation) {
        Requester prefferedRequester = getPrefferedRequester();
        if (prefferedRequester != null) {
            // Relay products keep the selected requester, which for them is HTTP unless an earlier
            // rule matched. Only non-relay products go through the type-253 rule below.
            if (isRelayProduct()) {
                this.requester = prefferedRequester;
                this.requester.dissociation(commandeAssociation);
                return;
            }
            if (this.manufacturerData.getType() != 253) {
                prefferedRequester = new BluetoothRequester(this);
            }
            this.requester = prefferedRequester;
            this.requester.dissociation(commandeAssociation);
            return;
        }
        notifyError();
    }

    @Override
    public void maintenanceDissociation(CommandeAssociation commandeAssociation) {
        Requester prefferedRequester = getPrefferedRequester();
        if (prefferedRequester != null) {
            if (this.manufacturerData.getType() != 253) {
                prefferedRequester = new BluetoothRequester(this);
            }
            this.requester = prefferedRequester;
            // This calls the requester's dissociation, exactly as dissociation does for a
            // non-relay product. The relay branch is not applied here.
            this.requester.dissociation(commandeAssociation);
            return;
        }
        notifyError();
    }

    @Override
    public void testLora(String parameter) {
        if (getPrefferedRequester() != null) {
            // The preferred requester only checks that some channel exists. The command itself
            // always goes through BluetoothRequester, even when the selection chose HTTP or an IPX
            // requester.
            this.requester = new BluetoothRequester(this);
            this.requester.testLora(parameter);
            return;
        }
        notifyError();
    }

    @Override
    public void readSensorValue(int sensorIndex) {
        Requester prefferedRequester = getPrefferedRequester();
        if (prefferedRequester != null) {
            // These types, and any product with zero outputs, read sensors over Bluetooth. This
            // list is not the same as the one in readSensorsValue, which lacks 76 and 77, so
            // change each list on its own.
            if (this.manufacturerData.getType() == 148 || this.manufacturerData.getType() == 151 || this.manufacturerData.getType() == 21 || this.manufacturerData.getType() == 25 || this.manufacturerData.getType() == 29 || this.manufacturerData.getType() == 30 || this.manufacturerData.getType() == 48 || this.manufacturerData.getType() == 73 || this.manufacturerData.getType() == 33 || this.manufacturerData.getType() == 47 || this.manufacturerData.getType() == 55 || this.manufacturerData.getType() == 42 || this.manufacturerData.getType() == 58 || this.manufacturerData.getType() == 59 || this.manufacturerData.getType() == 100 || this.manufacturerData.getType() == 104 || this.manufacturerData.getType() == 76 || this.manufacturerData.getType() == 77 || this.manufacturerData.getType() == 101 || this.manufacturerData.getType() == 4095 || this.manufacturerData.getType() == 99 || this.manufacturerData.getNbOut() == 0) {
                prefferedRequester = new BluetoothRequester(this);
            }
            this.requester = prefferedRequester;
            this.requester.readSensorValue(sensorIndex);
            return;
        }
        notifyError();
    }

    @Override
    public void readSensorsValue() {
        Requester prefferedRequester = getPrefferedRequester();
        if (prefferedRequester != null) {
            // This list differs from readSensorValue's: 76 and 77 are absent here, so those types
            // keep the selected requester for a full read.
            if (this.manufacturerData.getType() == 148 || this.manufacturerData.getType() == 151 || this.manufacturerData.getType() == 21 || this.manufacturerData.getType() == 25 || this.manufacturerData.getType() == 29 || this.manufacturerData.getType() == 30 || this.manufacturerData.getType() == 48 || this.manufacturerData.getType() == 73 || this.manufacturerData.getType() == 33 || this.manufacturerData.getType() == 47 || this.manufacturerData.getType() == 55 || this.manufacturerData.getType() == 42 || this.manufacturerData.getType() == 58 || this.manufacturerData.getType() == 59 || this.manufacturerData.getType() == 100 || this.manufacturerData.getType() == 104 || this.manufacturerData.getType() == 101 || this.manufacturerData.getType() == 99 || this.manufacturerData.getType() == 4095 || this.manufacturerData.getNbOut() == 0) {
                prefferedRequester = new BluetoothRequester(this);
            }
            this.requester = prefferedRequester;
            this.requester.readSensorsValue();
            return;
        }
        notifyError();
    }

    @Override
    public void sensorPreFeed(int sensorIndex, boolean enabled) {
        Requester prefferedRequester = getPrefferedRequester();
        if (prefferedRequester != null) {
            // This list holds 102 and 110, which the sensor-read lists do not. It has no
            // zero-output rule.
            if (this.manufacturerData.getType() == 148 || this.manufacturerData.getType() == 25 || this.manufacturerData.getType() == 29 || this.manufacturerData.getType() == 30 || this.manufacturerData.getType() == 33 || this.manufacturerData.getType() == 47 || this.manufacturerData.getType() == 55 || this.manufacturerData.getType() == 42 || this.manufacturerData.getType() == 58 || this.manufacturerData.getType() == 59 || this.manufacturerData.getType() == 100 || this.manufacturerData.getType() == 104 || this.manufacturerData.getType() == 102 || this.manufacturerData.getType() == 110) {
                prefferedRequester = new BluetoothRequester(this);
            }
            this.requester = prefferedRequester;
            this.requester.sensorPreFeed(sensorIndex, enabled);
            return;
        }
        notifyError();
    }

    @Override
    public void resetSensorData(int sensorIndex) {
        if (getPrefferedRequester() != null) {
            this.requester = new BluetoothRequester(this);
            this.requester.resetSensorData(sensorIndex);
            return;
        }
        notifyError();
    }

    @Override
    public void ackOutputsAlerts() {
        Requester prefferedRequester = getPrefferedRequester();
        if (prefferedRequester != null) {
            this.requester = prefferedRequester;
            this.requester.ackOutputsAlerts();
            return;
        }
        notifyError();
    }

    @Override
    public void ackInputsAlerts() {
        Requester prefferedRequester = getPrefferedRequester();
        if (prefferedRequester != null) {
            this.requester = prefferedRequester;
            this.requester.ackInputsAlerts();
            return;
        }
        notifyError();
    }

    @Override
    public void writeCellularConfiguration(Product product) {
        if (getPrefferedRequester() != null) {
            this.requester = new BluetoothRequester(this);
            this.requester.writeCellularConfiguration(product);
            return;
        }
        notifyError();
    }

    @Override
    public void calibrate(JSONObject json) {
        Requester prefferedRequester = getPrefferedRequester();
        if (prefferedRequester != null) {
            if (this.manufacturerData.getType() == 148 || this.manufacturerData.getType() == 25 || this.manufacturerData.getType() == 33 || this.manufacturerData.getType() == 47 || this.manufacturerData.getType() == 55 || this.manufacturerData.getType() == 42) {
                prefferedRequester = new BluetoothRequester(this);
            }
            this.requester = prefferedRequester;
            this.requester.calibrate(json);
            return;
        }
        notifyError();
    }

    @Override
    public void eraseSensorCalibration(JSONObject json) {
        Requester prefferedRequester = getPrefferedRequester();
        if (prefferedRequester != null) {
            if (this.manufacturerData.getType() == 148 || this.manufacturerData.getType() == 25 || this.manufacturerData.getType() == 33 || this.manufacturerData.getType() == 47 || this.manufacturerData.getType() == 55 || this.manufacturerData.getType() == 42) {
                prefferedRequester = new BluetoothRequester(this);
            }
            this.requester = prefferedRequester;
            this.requester.eraseSensorCalibration(json);
            return;
        }
        notifyError();
    }

    @Override
    public void writeExternalSensorCalibration(JSONObject json) {
        Requester prefferedRequester = getPrefferedRequester();
        if (prefferedRequester != null) {
            if (this.manufacturerData.getType() == 76 || this.manufacturerData.getType() == 77) {
                prefferedRequester = new BluetoothRequester(this);
            }
            this.requester = prefferedRequester;
            this.requester.writeExternalSensorCalibration(json);
            return;
        }
        notifyError();
    }

    @Override
    public void setupRead() {
        Requester prefferedRequester = getPrefferedRequester();
        if (prefferedRequester != null) {
            // Only an HTTP selection is swapped for Bluetooth. IPX and robot requesters are kept,
            // so setup for type 253 goes through them.
            if (prefferedRequester instanceof HttpRequester) {
                prefferedRequester = new BluetoothRequester(this);
            }
            this.requester = prefferedRequester;
            this.requester.setupRead();
            return;
        }
        notifyError();
    }

    @Override
    public void setupWrite() {
        Requester prefferedRequester = getPrefferedRequester();
        if (prefferedRequester != null) {
            if (prefferedRequester instanceof HttpRequester) {
                prefferedRequester = new BluetoothRequester(this);
            }
            this.requester = prefferedRequester;
            this.requester.setupWrite();
            return;
        }
        notifyError();
    }

    @Override
    public void readNetworkConfiguration() {
        Requester prefferedRequester = getPrefferedRequester();
        if (prefferedRequester != null) {
            // Only these five types are forced onto Bluetooth for network configuration. All
            // others use the selected channel, HTTP included.
            if (this.manufacturerData.getType() == 5 || this.manufacturerData.getType() == 13 || this.manufacturerData.getType() == 6 || this.manufacturerData.getType() == 16 || this.manufacturerData.getType() == 19) {
                prefferedRequester = new BluetoothRequester(this);
            }
            this.requester = prefferedRequester;
            this.requester.readNetworkConfiguration();
            return;
        }
        notifyError();
    }

    @Override
    public void writeNetworkConfiguration(Product product) {
        Requester prefferedRequester = getPrefferedRequester();
        if (prefferedRequester != null) {
            if (this.manufacturerData.getType() == 5 || this.manufacturerData.getType() == 13 || this.manufacturerData.getType() == 6 || this.manufacturerData.getType() == 16 || this.manufacturerData.getType() == 19) {
                prefferedRequester = new BluetoothRequester(this);
            }
            this.requester = prefferedRequester;
            this.requester.writeNetworkConfiguration(product);
            return;
        }
        notifyError();
    }

    @Override
    public void sendManualCommand(JSONObject json) {
        Requester prefferedRequester = getPrefferedRequester();
        if (prefferedRequester != null) {
            this.requester = prefferedRequester;
            this.requester.sendManualCommand(json);
            return;
        }
        notifyError();
    }

    @Override
    public void postIpxInventory(String inventory, int count) {
        Requester prefferedRequester = getPrefferedRequester();
        if (prefferedRequester != null) {
            if (this.manufacturerData.getType() != 253) {
                prefferedRequester = new BluetoothRequester(this);
            }
            this.requester = prefferedRequester;
            this.requester.postIpxInventory(inventory, count);
            return;
        }
        notifyError();
    }

    @Override
    public void getIpxInventory() {
        Requester prefferedRequester = getPrefferedRequester();
        if (prefferedRequester != null) {
            if (this.manufacturerData.getType() != 253) {
                prefferedRequester = new BluetoothRequester(this);
            }
            this.requester = prefferedRequester;
            this.requester.getIpxInventory();
            return;
        }
        notifyError();
    }

    @Override
    public void dissociateIpx(int ipxIndex) {
        Requester prefferedRequester = getPrefferedRequester();
        if (prefferedRequester != null) {
            if (this.manufacturerData.getType() != 253) {
                prefferedRequester = new BluetoothRequester(this);
            }
            this.requester = prefferedRequester;
            this.requester.dissociateIpx(ipxIndex);
            return;
        }
        notifyError();
    }

    @Override
    public void cellularMaintenance(int action) {
        Requester prefferedRequester = getPrefferedRequester();
        if (prefferedRequester != null) {
            // Bluetooth is forced only when the product is both a relay and cellular. A relay
            // alone would otherwise go to HTTP.
            if (isRelayProduct() && isCellular()) {
                prefferedRequester = new BluetoothRequester(this);
            }
            this.requester = prefferedRequester;
            this.requester.cellularMaintenance(action);
            return;
        }
        notifyError();
    }

    @Override
    public void writeLoRaWANConfiguration(Product product) {
        Requester prefferedRequester = getPrefferedRequester();
        if (prefferedRequester != null) {
            if (this.manufacturerData.getType() != 253) {
                prefferedRequester = new BluetoothRequester(this);
            }
            this.requester = prefferedRequester;
            this.requester.writeLoRaWANConfiguration(product);
            return;
        }
        notifyError();
    }

    @Override
    public void writePowerSourceType(Product product) {
        Requester prefferedRequester = getPrefferedRequester();
        if (prefferedRequester != null) {
            this.requester = prefferedRequester;
            this.requester.writePowerSourceType(product);
            return;
        }
        notifyError();
    }

    @Override
    public void changeMode(Boolean bool) {
        Requester prefferedRequester = getPrefferedRequester();
        if (prefferedRequester != null) {
            this.requester = prefferedRequester;
            this.requester.changeMode(bool);
            return;
        }
        notifyError();
    }

    @Override
    public void factoryReset() {
        Requester prefferedRequester = getPrefferedRequester();
        if (prefferedRequester != null) {
            if (this.manufacturerData.getType() != 253) {
                prefferedRequester = new BluetoothRequester(this);
            }
            this.requester = prefferedRequester;
            this.requester.factoryReset();
            return;
        }
        notifyError();
    }

    @Override
    public void maintenanceRead() {
        Requester prefferedRequester = getPrefferedRequester();
        if (prefferedRequester != null) {
            if (this.manufacturerData.getType() != 253) {
                prefferedRequester = new BluetoothRequester(this);
            }
            this.requester = prefferedRequester;
            this.requester.maintenanceRead();
            return;
        }
        notifyError();
    }

    @Override
    public void maintenanceWrite(JSONObject json) {
        Requester prefferedRequester = getPrefferedRequester();
        if (prefferedRequester != null) {
            if (this.manufacturerData.getType() != 253) {
                prefferedRequester = new BluetoothRequester(this);
            }
            this.requester = prefferedRequester;
            this.requester.maintenanceWrite(json);
            return;
        }
        notifyError();
    }

    @Override
    public void maintenanceSwitchOutputState(boolean state, int output) {
        if (getPrefferedRequester() != null) {
            this.requester = new BluetoothRequester(this);
            this.requester.maintenanceSwitchOutputState(state, output);
            return;
        }
        notifyError();
    }

    @Override
    public void fixNumberOfInputsOfBPC2() {
        Requester prefferedRequester = getPrefferedRequester();
        if (prefferedRequester != null) {
            if (this.manufacturerData.getType() != 253) {
                prefferedRequester = new BluetoothRequester(this);
            }
            this.requester = prefferedRequester;
            this.requester.fixNumberOfInputsOfBPC2();
            return;
        }
        notifyError();
    }

    @Override
    public void reboot() {
        Requester prefferedRequester = getPrefferedRequester();
        if (prefferedRequester != null) {
            if (this.manufacturerData.getType() != 253) {
                prefferedRequester = new BluetoothRequester(this);
            }
            this.requester = prefferedRequester;
            this.requester.reboot();
            return;
        }
        notifyError();
    }

    // When the requested channel is not available, falls back to the generic selection below.
    private Requester getPrefferedRequester(Requester.RequesterType requesterType) {
        // A local request tries IPX, then Bluetooth, then net. A remote request tries only the web
        // service. Anything unmatched breaks out to the generic selection.
        if (requesterType != null) {
            switch (requesterType) {
                case local:
                    if (manufacturerData.getType() == 253) {
                        // An IPX type of 2 selects the robot requester. Every other IPX type
                        // selects the plain IPX requester.
                        return ipxData.getmIpxType() == 2 ? new BluetoothSweelerRobotRequester(this) : new BluetoothIPXRequester(this);
                    }
                    if (communicationData.isByBluetooth()) {
                        return new BluetoothRequester(this);
                    }
                    if (communicationData.isByNet()) {
                        return new HttpRequester(this);
                    }
                    break;
                case remote:
                    if (communicationData.isByWebSrv()) {
                        return new HttpRequester(this);
                    }
                    break;
                default:
                    break;
            }
        }
        // With no requested type, or when the requested channel is not flagged, the checks run in
        // this order and the first match wins. Type 253 never reaches the RSSI or HTTP branches,
        // so it always gets one of the two IPX requesters here.
        if (manufacturerData.getType() == 253) {
            return ipxData.getmIpxType() == 2 ? new BluetoothSweelerRobotRequester(this) : new BluetoothIPXRequester(this);
        } else if (App.getInstance().isConnectedGardenBased() && communicationData.isByBluetooth() && DataManager.getInstance().getNearbyBluetoothDevice(this) != null && generalData.getRssi() >= 3) {
            return new BluetoothRequester(this);
        } else {
            // The pool variant is stricter than the garden one: it needs a battery product and an
            // RSSI of at least 4. Mains products skip straight to the HTTP checks.
            if (App.getInstance().isConnectedPoolBased() && isBattery() && communicationData.isByBluetooth() && DataManager.getInstance().getNearbyBluetoothDevice(this) != null && generalData.getRssi() >= 4) {
                return new BluetoothRequester(this);
            }
            // Relay products are sent to HTTP even when no network flag is set. This check must
            // stay ahead of the Bluetooth fallback below.
            if (isRelayProduct()) {
                return new HttpRequester(this);
            }
            if (communicationData.isByNet() || communicationData.isByWebSrv()) {
                return new HttpRequester(this);
            }
            if (communicationData.isByBluetooth()) {
                return new BluetoothRequester(this);
            }
            // This is reached only for a product that is not type 253, not a relay, and has no
            // Bluetooth, net or web-service flag. Callers treat it as "no channel" and report an
            // error.
            return null;
        }
    }

    @Override
    public void startBusScan(JSONObject json) {
        if (getPrefferedRequester() != null) {
            this.requester = new BluetoothRequester(this);
            this.requester.startBusScan(json);
            return;
        }
        notifyError();
    }

    private Requester getPrefferedRequester() {
        // Passing null skips the requested-type switch and goes straight to the generic selection.
        return getPrefferedRequester(null);
    }

    // The level is the number of thresholds of the matching table that the voltage reaches.
    public int getBatteryLevel() {
        Integer batteryVoltage = this.generalData.getBatteryVoltage();
        // A missing voltage reads as level 0, the same as a voltage below the first threshold.
        if (batteryVoltage == null) {
            return 0;
        }
        int voltage = this.generalData.getBatteryVoltage().intValue();
        // An undefined source is replaced with the default and written back into generalData.
        // Later calls then see the stored type.
        if (this.generalData.getPowerSourceType() == GeneralData.PowerSourceType.undefined) {
            this.generalData.setPowerSourceType(defaultPowerSourceType());
        }
        // The order of the branches decides the table. A Saft source wins over everything, and
        // types 148 and 55 use the MAS table whatever their power source. Cellular comes before
        // the AAA and lithium 3V6 checks.
        if (this.generalData.getPowerSourceType() == GeneralData.PowerSourceType.lithiumSaft3V65) {
            int level = 0;
            while (true) {
                int[] levels = BATTERY_LEVELS_LITHIUM_SAFT_3V65;
                // Example with the Saft table and a voltage of 370: it reaches 346, 359 and 366
                // but not 379, so the level is 3. A voltage of 395 or more gives 5.
                if (level >= levels.length || voltage < levels[level]) {
                    return level;
                }
                level++;
            }
        } else if (this.manufacturerData.getType() == 148 || this.manufacturerData.getType() == 55) {
            int level = 0;
            while (true) {
                int[] levels = BATTERY_LEVELS_MAS;
                if (level >= levels.length || voltage < levels[level]) {
                    return level;
                }
                level++;
            }
        } else if (isCellular()) {
            int level = 0;
            while (true) {
                int[] levels = BATTERY_LEVELS_CELLULAR;
                if (level >= levels.length || voltage < levels[level]) {
                    return level;
                }
                level++;
            }
        } else if (this.generalData.getPowerSourceType() == GeneralData.PowerSourceType.tripleA) {
            int level = 0;
            while (true) {
                int[] levels = BATTERY_LEVELS_AAA;
                // With the AAA table, a voltage of 52 reaches 43, 47 and 51, giving level 3. A
                // voltage of 42 gives 0.
                if (level >= levels.length || voltage < levels[level]) {
                    return level;
                }
                level++;
            }
        } else if (this.generalData.getPowerSourceType() == GeneralData.PowerSourceType.lithium3V6) {
            int level = 0;
            while (true) {
                int[] levels = BATTERY_LEVELS_LITHIUM_DOUBLE_3V6;
                if (level >= levels.length || voltage < levels[level]) {
                    break;
                }
                level++;
            }
            return level;
        } else {
            // Any other power source, including one that the default left unmatched, is rated
            // against the 9V table.
            int level = 0;
            while (true) {
                int[] levels = BATTERY_LEVELS_9V;
                if (level >= levels.length || voltage < levels[level]) {
                    break;
                }
                level++;
            }
            return level;
        }
    }

    public int getSecondaryBatteryLevel() {
        // Like the primary level, an undefined secondary source is defaulted and stored before the
        // level is computed.
        if (this.generalData.getSecondaryPowerSourceType() == GeneralData.PowerSourceType.undefined) {
            this.generalData.setSecondaryPowerSourceType(defaultSecondaryPowerSourceType());
        }
        return this.generalData.getSecondaryPowerSourceType().getBatteryLevel(this.generalData.getSecondaryBatteryVoltage());
    }

    public int batteryLevelToBatteryVoltage(int level, boolean flag) {
        // Unlike getBatteryLevel, this does not replace an undefined power source first. It uses
        // whatever type is currently stored.
        return this.generalData.getPowerSourceType().batteryLevelToBatteryVoltage(level, flag);
    }

    public int secondaryBatteryLevelToBatteryVoltage(int level, boolean flag) {
        return this.generalData.getSecondaryPowerSourceType().batteryLevelToBatteryVoltage(level, flag);
    }
}
