package fr.welmevio.connectedpool.com.requesters;

import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.http.Hotspot;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.com.web.WebConstants;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.products.Product;
import org.json.JSONObject;

/**
 * Bluetooth requester: each operation records its phase in mPhase and its arguments in fields. It
 * then either calls sendCommand() or builds mRequests itself from the product's frame manager and
 * runs them through BleManager.
 */
public class BluetoothRequester extends Requester {

    @Override
    public void identification() {
        mPhase = 2;
        // sendCommand() takes no arguments, so mPhase and any argument fields must be assigned
        // before it is called.
        sendCommand();
    }

    @Override
    public void identificationInstall() {
        mPhase = 21;
        sendCommand();
    }

    @Override
    public void exitBleInstall(String newName, int newCode) {
        mPhase = 22;
        mNewName = newName;
        mNewCode = newCode;
        sendCommand();
    }

    @Override
    public void exitBleInstall(String newName, int newCode, boolean misting) {
        mPhase = 22;
        mNewName = newName;
        mNewCode = newCode;
        // Only this overload sets mIsMisting; the two-argument one keeps whatever value was stored
        // before.
        mIsMisting = misting;
        sendCommand();
    }

    @Override
    public void getHotspots() {
        mPhase = 24;
        sendCommand();
    }

    @Override
    public void wifiConfig(String name, Hotspot hotspot, String password) {
        mPhase = 23;
        mNewName = name;
        mHotspot = hotspot;
        mPassword = password;
        sendCommand();
    }

    @Override
    public void writeName(String newName) {
        mNewName = newName;
        mPhase = 7;
        sendCommand();
    }

    @Override
    public void writeInternetParams(GeneralData internetParams, boolean reset) {
        mPhase = 14;
        mInternetParams = internetParams;
        // With reset set, the params and phase are still stored, but nothing is sent and an error
        // is reported instead.
        if (!reset) {
            sendCommand();
        }
        else {
            notifyError();
        }
    }

    @Override
    public void inventory() {
        mPhase = 15;
        sendCommand();
    }

    public void inventoryList() {
        // Always reports an error and leaves mPhase unchanged.
        notifyError();
    }

    @Override
    public void readSecurityCode() {
        mPhase = 13;
        sendCommand();
    }

    @Override
    public void writeSecurityCode(int newCode) {
        mPhase = 6;
        mNewCode = newCode;
        sendCommand();
    }

    @Override
    public void readConfiguration() {
        mPhase = 1;
        sendCommand();
    }

    @Override
    public void writeConfiguration(Product product, RequesterType requesterType) {
        // The product and requesterType arguments are not read here; the same holds for readState
        // and writeCellularConfiguration.
        mPhase = 4;
        sendCommand();
    }

    @Override
    public void readState(RequesterType requesterType) {
        mPhase = 3;
        sendCommand();
    }

    @Override
    public void readWifiStatus() {
        mPhase = 47;
        sendCommand();
    }

    @Override
    public void association(CommandeAssociation commandAssociation) {
        mPhase = 19;
        mCommandeAssociationDissociation = commandAssociation;
        // There are three cases. A product linked directly (not a relay, no parent Bluetooth
        // device) pairs over LoRa. A relay rewrites its inventory. A product reached through a
        // parent gets an error and nothing is sent.
        if (!product.isRelayProduct() && product.communicationData.getParentBluetoothDevice() == null) {
            mRequests.clear();
            if(product.communicationData.communicationMode == CommunicationData.CommunicationMode.I) {
                // In communication mode I, the installEndV5 frame with the Bluetooth key is queued
                // ahead of the pairing frames.
                mRequests.addAll(product.getFrameManager().installEndV5(product.generalData.getBluetoothKey()));
            }
            // Only the first entry of mTblAssocieDissocie is paired here, while the relay path
            // below passes the whole list.
            mRequests.addAll(product.getFrameManager().loraPairing(commandAssociation.mTblAssocieDissocie.get(0)));
            // Queued frames run at once only if the link is already up; otherwise connect(product)
            // is called and nothing is executed here.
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
            // postInventory gets true here and false in dissociation(). The getInventory() frames
            // queued after it read the inventory back in the same run.
            mRequests.addAll(product.getFrameManager().postInventory(true, commandAssociation.mTblAssocieDissocie));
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

    @Override
    public void dissociation(CommandeAssociation commandAssociation) {
        mPhase = 20;
        mCommandeAssociationDissociation = commandAssociation;
        if (!product.isRelayProduct() && product.communicationData.getParentBluetoothDevice() == null) {
            mRequests.clear();
            if(product.communicationData.communicationMode == CommunicationData.CommunicationMode.I) {
                mRequests.addAll(product.getFrameManager().installEndV5(product.generalData.getBluetoothKey()));
            }
            // The unpairing frame takes only mForced, so mTblAssocieDissocie is not read on this
            // path.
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
            // This matches the association path except for false in place of true.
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

    @Override
    public void maintenanceDissociation(CommandeAssociation commandAssociation) {
        // Runs exactly as a normal dissociation, including its phase.
        dissociation(commandAssociation);
    }

    @Override
    public void testLora(String cell) {
        mPhase = 25;
        // The cell argument is carried to the command in parentSerialNumber.
        parentSerialNumber = cell;
        sendCommand();
    }

    @Override
    public void sensorPreFeed(int inputNumber, boolean on) {
        mPhase = 34;
        // Sensor operations here only go to a directly linked product; behind a parent Bluetooth
        // device they report an error without sending.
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

    @Override
    public void readSensorValue(int inputNumber) {
        mPhase = 26;
        mCurrentInput = inputNumber;
        if (product.communicationData.getParentBluetoothDevice() == null) {
            sendCommand();
        }
        else {
            notifyError();
        }
    }

    @Override
    public void readSensorsValue() {
        mPhase = 35;
        if (product.communicationData.getParentBluetoothDevice() == null) {
            sendCommand();
        }
        else {
            notifyError();
        }
    }

    @Override
    public void resetSensorData(int inputNumber) {
        mPhase = 27;
        mCurrentInput = inputNumber;
        sendCommand();
    }

    @Override
    public void ackInputsAlerts() {
        mPhase = 28;
        sendCommand();
    }

    @Override
    public void writeCellularConfiguration(Product product) {
        mPhase = 29;
        sendCommand();
    }

    @Override
    public void calibrate(JSONObject msg) {
        mPhase = 30;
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

    @Override
    public void eraseSensorCalibration(JSONObject msg) {
        mPhase = 43;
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

    @Override
    public void setupRead() {
        mPhase = 31;
        if (product.isRelayProduct()){
            // Relay type 6 reads its identity with networking information in one request. Other
            // relays read V6 identification, plus the network configuration when Wi-Fi is
            // configurable.
            if(product.manufacturerData.getType() == 6) {
                mRequests.addAll(product.getFrameManager().identificationWithNetworkingInformation());
            }
            else {
                mRequests.addAll(product.getFrameManager().identificationV6());
                if(product.isWifiConfigurable())
                    mRequests.addAll(product.getFrameManager().readNetworkConfiguration());
            }
            // Relays always queue the install code, the clock and the inventory. Install end is
            // added only in mode I, and cellular status only for cellular units.
            mRequests.addAll(product.getFrameManager().installCodeV5());
            if(product.communicationData.communicationMode == CommunicationData.CommunicationMode.I)
                mRequests.addAll(product.getFrameManager().installEndV5(product.generalData.getBluetoothKey()));
            mRequests.addAll(product.getFrameManager().setTimeV6());
            mRequests.addAll(product.getFrameManager().getInventory());
            if(product.isCellular())
                mRequests.addAll(product.getFrameManager().readCellularStatus());
        }
        else if (product.isA2EVoltageRegulatorController()) {
            // This controller gets the plain identification frames and nothing else.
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
            if (product.isAgriculturalProduct() || product.isWateringProduct() || product.isSensorProduct())
                mRequests.addAll(product.getFrameManager().statusV5());
            if (product.isAgriculturalProduct())
                mRequests.addAll(product.getFrameManager().outputStatusV5());
            mRequests.addAll(product.getFrameManager().setTimeV6());
            if(product.manufacturerData.getType() == 34 ||product.manufacturerData.getType() == 162)
                mRequests.addAll(product.getFrameManager().readValveStatusV5());
            // A LoRa child linked directly reads its LoRa status, while one reached through a
            // parent reads the radio instead.
            if (product.isLoRaChild() && product.communicationData.getParentBluetoothDevice() == null)
                mRequests.addAll(product.getFrameManager().getLoraStatus());
            else if (product.isLoRaChild())
                mRequests.addAll(product.getFrameManager().getRadio());
            if (product.isAgriculturalProduct() || product.isWateringProduct())
                mRequests.addAll(product.getFrameManager().readCarac());
            // Types 162, 29 and 30 also read input configuration, thresholds and alerts.
            if(product.manufacturerData.getType() == 162 || product.manufacturerData.getType() == 29 || product.manufacturerData.getType() == 30) {
                mRequests.addAll(product.getFrameManager().readInputsConfiguration());
                mRequests.addAll(product.getFrameManager().readInputsThresholds());
                mRequests.addAll(product.getFrameManager().readInputsAlerts());
            }
            if (product.isPoolSensorProduct()) {
                mRequests.addAll(product.getFrameManager().readInputsConfiguration());
            }
            if (product.isLoRaWANProduct())
                mRequests.addAll(product.getFrameManager().readLoRaWANConfiguration());
        }
        if(BleManager.getInstance().isConnected())
            BleManager.getInstance().execRequests(mRequests);
        else
            BleManager.getInstance().connect(product);
    }

    @Override
    public void setupWrite() {
        mPhase = 36;
        sendCommand();
    }

    @Override
    public void readNetworkConfiguration() {
        mPhase = 32;
        sendCommand();
    }

    @Override
    public void writeNetworkConfiguration(Product product) {
        mPhase = 33;
        // Only a directly linked product is configured. The argument supplies the communication
        // data, while the internet params come from this.product.
        if (this.product.communicationData.getParentBluetoothDevice() == null) {
            mRequests.clear();
            mRequests.addAll(this.product.getFrameManager().writeNetworkConfiguration(product.communicationData));
            //Internet Params
            this.product.generalData.setWebSrv(1);
            this.product.generalData.setWebURL(WebConstants.getDomain(App.getInstance()));
            this.product.generalData.setWebSite("PlaceHolder");
            this.product.generalData.setWebGID("00000000000000000000000000000001");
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

    JSONObject manualCommand = null;
    @Override
    public void sendManualCommand(JSONObject msg) {
        mPhase = 8;
        mRequests.clear();
        manualCommand = msg;
        // Each command is followed by status reads queued behind it, so the state returned is read
        // after the command has been applied.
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
            mRequests.addAll(product.getFrameManager().lightingManualCommand(msg));
            mRequests.addAll(product.getFrameManager().outputStatusV5());
            mRequests.addAll(product.getFrameManager().statusV5());
            // One sensor read is queued per input, 0 to getNbIn() - 1, and none when getNbIn() is
            // 0.
            for (int i = 0; i < product.manufacturerData.getNbIn(); i++) {
                mRequests.addAll(product.getFrameManager().readSensorValue(i));
            }
        }
        else if(product.isWaterLevelRegulator()) {
            mRequests.addAll(product.getFrameManager().manualCommandV5(msg));
            mRequests.addAll(product.getFrameManager().outputStatusV5());
            mRequests.addAll(product.getFrameManager().statusV5());
        }

        // A product matching none of the categories leaves mRequests empty, and that empty list is
        // still executed or a connection opened.
        if(BleManager.getInstance().isConnected())
            BleManager.getInstance().execRequests(mRequests);
        else
            BleManager.getInstance().connect(product);

    }

}
