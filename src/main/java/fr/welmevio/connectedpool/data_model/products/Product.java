package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.com.ble.A2EVoltageRegulatorFrameManager;
import fr.welmevio.connectedpool.com.ble.FrameManager;
import fr.welmevio.connectedpool.com.http.HTTP_BaseLink;
import fr.welmevio.connectedpool.com.requesters.CommunicationProtocol;
import fr.welmevio.connectedpool.com.requesters.Requester;
import fr.welmevio.connectedpool.com.tcp.XML_BaseLink;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.models.AgriculturalData;
import fr.welmevio.connectedpool.data_model.models.AgriculturalStatusData;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.models.IndicatorsData;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputsData;
import fr.welmevio.connectedpool.data_model.models.InstallationData;
import fr.welmevio.connectedpool.data_model.models.IpxData;
import fr.welmevio.connectedpool.data_model.models.IrrigationData;
import fr.welmevio.connectedpool.data_model.models.IrrigationStatusData;
import fr.welmevio.connectedpool.data_model.models.LightingData;
import fr.welmevio.connectedpool.data_model.models.LightingStatusData;
import fr.welmevio.connectedpool.data_model.models.LoRaWANData;
import fr.welmevio.connectedpool.data_model.models.ManufacturerData;
import fr.welmevio.connectedpool.data_model.models.MetaData;
import fr.welmevio.connectedpool.data_model.models.MistingData;
import fr.welmevio.connectedpool.data_model.models.Output;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.RelayInventory;
import fr.welmevio.connectedpool.data_model.models.RelayScanStatusData;
import fr.welmevio.connectedpool.data_model.models.SweelerRobotData;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;

import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Product implements CommunicationProtocol  {

    /**
     * The two output keys differ only in case: lowercase for web payloads, capitalized otherwise.
     */
    public static final String JSON_CTES_WEB_OUTPUTS   = "outputs";
    public static final String JSON_CTES_OUTPUTS  = "Outputs";
    private static final String JSON_CTES_WEB_STATUS = "status";

    private static final int BATTERY_LEVELS_9V[]                 = {60, 65, 70, 75, 80};
    private static final int BATTERY_LEVELS_CELLULAR[]           = {400, 405, 415, 420, 425};
    private static final int BATTERY_LEVELS_AAA[]                = {43, 47, 51, 53, 55};
    private static final int BATTERY_LEVELS_LITHIUM_SAFT_3V65[]   = {346, 359, 366, 379, 395};
    private static final int BATTERY_LEVELS_MAS[]                = {42, 44, 45, 51, 55};
    private static final int BATTERY_LEVELS_LITHIUM_DOUBLE_3V6[] = {5, 20, 40, 60, 80};

    /**
     * Transient fields are kept out of serialized state. The frame manager is created bound to
     * this product.
     */
    protected transient FrameManager mFrameManager = new FrameManager(this);
    protected transient A2EVoltageRegulatorFrameManager mA2EVoltageRegulatorFrameManager = new A2EVoltageRegulatorFrameManager();

    /** Used to communicate through the XML interface */
    protected XML_BaseLink mXMLLink = null;
    /** Used to communicate through the HTTP interface */
    protected HTTP_BaseLink mHTTPLink = null;
    public GeneralData generalData;
    public MistingData mistingData;
    public IrrigationData irrigationData;
    public MetaData metadata;
    public ArrayList<Output> outputs;
    public InputsData inputsData;
    public PoolProgramming poolProgramming;
    public IpxData ipxData;
    public AgriculturalStatusData agriculturalStatusData;
    public IndicatorsData indicatorsData;
    public RelayScanStatusData relayScanStatusData;
    public RelayInventory relayInventory;
    public LoRaWANData loRaWANData;
    public ManufacturerData manufacturerData;
    public InstallationData installationData;
    public CommunicationData communicationData;
    public IrrigationStatusData irrigationStatusData;
    public LightingData lightingData;
    public LightingStatusData lightingStatusData;
    public AgriculturalData agriculturalData;

    private transient Requester requester;

    private boolean isDemo;

    /**
     * Public constructor
     */
    public Product() {
        DansConstructeurs();
        isDemo = false;
    }

    public Product(boolean demo) {
        // isDemo is assigned only after DansConstructeurs() returns. That shared setup therefore
        // always sees isDemo as false, even when demo is true.
        DansConstructeurs();
        isDemo = demo;
    }

    /**********************************************
     * COMPARISONS
     *********************************************/

    public boolean isConfigurationDifferent(Product comparedtoitem){
        if(!generalData.getName().equals(comparedtoitem.generalData.getName()))
            return true;
        if(generalData.getLogLevel() != comparedtoitem.generalData.getLogLevel())
            return true;
        // The bitwise & evaluates all three bounds, which is harmless here because they are plain
        // int comparisons. Outputs are compared only up to the shortest of the two lists and the
        // manufacturer's output count, so extra outputs on either side are ignored.
        for (int i=0; i<outputs.size() & i<comparedtoitem.outputs.size() & i<manufacturerData.getNbOut(); i++){
            if(outputs.get(i).isDifferent(comparedtoitem.outputs.get(i)))
                return true;
            // For manufacturer type 253 with IPX type 2, outputs that match on their own fields
            // are still compared through their IPX JSON, decoded as SweelerRobotData on both
            // sides.
            if (manufacturerData.getType() == 253 && ipxData.getmIpxType() == 2){
                SweelerRobotData data = new SweelerRobotData();
                data.jsonDecode(outputs.get(i).getIpxDataJSON());
                SweelerRobotData dataTo = new SweelerRobotData();
                dataTo.jsonDecode(comparedtoitem.outputs.get(i).getIpxDataJSON());
                if (data.isDifferent(dataTo))
                    return true;
            }
        }
        // Each section is compared only when this product has it. The other product's section is
        // passed through as is.
        if(irrigationData != null) {
            if (irrigationData.areCharacteristicsDifferent(comparedtoitem.irrigationData))
                return true;
        }
        if(inputsData != null) {
            if (inputsData.isConfigurationDifferent(comparedtoitem.inputsData,this))
                return true;
        }
        if(indicatorsData != null) {
            if (indicatorsData.isConfigurationDifferent(comparedtoitem.indicatorsData,this))
                return true;
        }
        return false;
    }

    /**
     * Only the master-valve and sensor flags are compared, and only over the outputs both products
     * have.
     */
    public boolean areOutputsCharacteristicsDifferent(Product comparedtoitem){
        for (int i=0; i<outputs.size() & i<comparedtoitem.outputs.size() ; i++){
            if(comparedtoitem.outputs.get(i).getUseMasterValve() != outputs.get(i).getUseMasterValve() ||
                comparedtoitem.outputs.get(i).getUseSensor() != outputs.get(i).getUseSensor())
                return true;
        }
        return false;
    }

    public boolean isRemoteConfigurationDifferent(Product comparedtoitem){
        if(inputsData != null) {
            // Inputs are compared only up to the smaller of the two input arrays and the
            // manufacturer's input count. Sensors are matched by position, not by id.
            for (int i = 0; i < inputsData.mInputs.length && i < comparedtoitem.inputsData.mInputs.length && i < manufacturerData.getNbIn(); i++) {
                if (comparedtoitem.inputsData.mInputs[i].getUnitType() != inputsData.mInputs[i].getUnitType() ||
                        !comparedtoitem.inputsData.mInputs[i].getFunction().equals(inputsData.mInputs[i].getFunction())||
                        !comparedtoitem.inputsData.mInputs[i].getReverseFunction().equals(inputsData.mInputs[i].getReverseFunction())||
                        comparedtoitem.inputsData.mInputs[i].getLowThreshold() != inputsData.mInputs[i].getLowThreshold() ||
                        comparedtoitem.inputsData.mInputs[i].getHighThreshold() != inputsData.mInputs[i].getHighThreshold()) {
                    return true;
                }
                // A difference in sensor count returns early. This guarantees the per-sensor loop
                // below can index both lists with the same j.
                if (inputsData.mInputs[i].getSensors().size() != comparedtoitem.inputsData.mInputs[i].getSensors().size()) {
                    return true;
                }
                for (int j = 0; j < inputsData.mInputs[i].getSensors().size(); j++) {
                    if (comparedtoitem.inputsData.mInputs[i].getSensors().get(j).getUnitType() != inputsData.mInputs[i].getSensors().get(j).getUnitType() ||
                            !comparedtoitem.inputsData.mInputs[i].getSensors().get(j).getFunction().equals(inputsData.mInputs[i].getSensors().get(j).getFunction())||
                            !comparedtoitem.inputsData.mInputs[i].getSensors().get(j).getReverseFunction().equals(inputsData.mInputs[i].getSensors().get(j).getReverseFunction())||
                            !comparedtoitem.inputsData.mInputs[i].getSensors().get(j).getName().equals(inputsData.mInputs[i].getSensors().get(j).getName()) ||
                            comparedtoitem.inputsData.mInputs[i].getSensors().get(j).getType() != inputsData.mInputs[i].getSensors().get(j).getType() ||
                            comparedtoitem.inputsData.mInputs[i].getSensors().get(j).getChannel() != inputsData.mInputs[i].getSensors().get(j).getChannel() ||
                            comparedtoitem.inputsData.mInputs[i].getSensors().get(j).getLowThreshold() != inputsData.mInputs[i].getSensors().get(j).getLowThreshold() ||
                            comparedtoitem.inputsData.mInputs[i].getSensors().get(j).getHighThreshold() != inputsData.mInputs[i].getSensors().get(j).getHighThreshold()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Copies the remote-side configuration from comparedtoitem into this product, overwriting
     * local values. comparedtoitem and its generalData, manufacturerData and metadata must be
     * non-null.
     */
    public void setRemoteConfiguration(Product comparedtoitem) {
        /** Update owner name */
        manufacturerData.setOwner(comparedtoitem.manufacturerData.getOwner());
        /** Update power source Type */
        generalData.setPowerSourceType(comparedtoitem.generalData.getPowerSourceType());
        /** Update battery voltage */
        generalData.setBatteryVoltage(comparedtoitem.generalData.getBatteryVoltage());
        /** Update wintering */
        generalData.setWintered(comparedtoitem.generalData.isWintered());
        /** Update wintering type */
        generalData.setWinteringType(comparedtoitem.generalData.getWinteringType());
        /** Update frost free */
        generalData.setFrostFreeEnabled(comparedtoitem.generalData.isFrostFreeEnabled());
        /** Flag to indicate we wait for an incoming status */
        generalData.setWaitingForStatusUpdate(comparedtoitem.generalData.isWaitingForStatusUpdate());
        generalData.setAgriculturalModuleGroupMasterValve(comparedtoitem.generalData.isAgriculturalModuleGroupMasterValve());
        /* Backwash duration */
        generalData.backwashDuration = comparedtoitem.generalData.backwashDuration;
        if(inputsData != null) {
            for (int i = 0; i < inputsData.mInputs.length && i < comparedtoitem.inputsData.mInputs.length && i < manufacturerData.getNbIn(); i++) {
                inputsData.mInputs[i].setType(comparedtoitem.inputsData.mInputs[i].getType());
                inputsData.mInputs[i].setInterval(comparedtoitem.inputsData.mInputs[i].getInterval());
                inputsData.mInputs[i].setName(comparedtoitem.inputsData.mInputs[i].getName());
                inputsData.mInputs[i].setUnitType(comparedtoitem.inputsData.mInputs[i].getUnitType());
                inputsData.mInputs[i].setFunction(comparedtoitem.inputsData.mInputs[i].getFunction());
                inputsData.mInputs[i].setReverseFunction(comparedtoitem.inputsData.mInputs[i].getReverseFunction());
                inputsData.mInputs[i].setLowThreshold(comparedtoitem.inputsData.mInputs[i].getLowThreshold());
                inputsData.mInputs[i].setHighThreshold(comparedtoitem.inputsData.mInputs[i].getHighThreshold());
                inputsData.mInputs[i].setPushNotification(comparedtoitem.inputsData.mInputs[i].getPushNotificationAlert());
                inputsData.mInputs[i].setPoolPressureAlertsVariablesJson(comparedtoitem.inputsData.mInputs[i].getPoolPressureAlertsVariablesJson());
                // This assigns the reference, so both inputs afterwards hold the same metadata
                // value.
                inputsData.mInputs[i].metadata = comparedtoitem.inputsData.mInputs[i].metadata;
                /** If number of sensors changes*/
                while (comparedtoitem.inputsData.mInputs[i].getSensors().size() < inputsData.mInputs[i].getSensors().size()) {
                    int indexToRemove = comparedtoitem.inputsData.mInputs[i].getSensors().size();
                    if (comparedtoitem.inputsData.mInputs[i].getSensors().size() > 0) {
                        indexToRemove--;
                    }
                    inputsData.mInputs[i].getSensors().remove(indexToRemove);
                }
                // After trimming, the local list is never longer than the remote one. Each pass
                // appends at most one blank Input, so the local size is at least j+1 by the time
                // get(j) is called. The new entries are then filled field by field from the remote
                // sensor.
                for (int j = 0; j < comparedtoitem.inputsData.mInputs[i].getSensors().size(); j++) {
                    if (inputsData.mInputs[i].getSensors().size() < comparedtoitem.inputsData.mInputs[i].getSensors().size()) {
                        inputsData.mInputs[i].getSensors().add(new Input());
                    }
                    inputsData.mInputs[i].getSensors().get(j).setId(comparedtoitem.inputsData.mInputs[i].getSensors().get(j).getId());
                    inputsData.mInputs[i].getSensors().get(j).setType(comparedtoitem.inputsData.mInputs[i].getSensors().get(j).getType());
                    inputsData.mInputs[i].getSensors().get(j).setName(comparedtoitem.inputsData.mInputs[i].getSensors().get(j).getName());
                    inputsData.mInputs[i].getSensors().get(j).setChannel(comparedtoitem.inputsData.mInputs[i].getSensors().get(j).getChannel());
                    inputsData.mInputs[i].getSensors().get(j).setSubType(comparedtoitem.inputsData.mInputs[i].getSensors().get(j).getSubType());
                    inputsData.mInputs[i].getSensors().get(j).setUnitType(comparedtoitem.inputsData.mInputs[i].getSensors().get(j).getUnitType());
                    inputsData.mInputs[i].getSensors().get(j).setFunction(comparedtoitem.inputsData.mInputs[i].getSensors().get(j).getFunction());
                    inputsData.mInputs[i].getSensors().get(j).setReverseFunction(comparedtoitem.inputsData.mInputs[i].getSensors().get(j).getReverseFunction());
                    inputsData.mInputs[i].getSensors().get(j).setLowThreshold(comparedtoitem.inputsData.mInputs[i].getSensors().get(j).getLowThreshold());
                    inputsData.mInputs[i].getSensors().get(j).setHighThreshold(comparedtoitem.inputsData.mInputs[i].getSensors().get(j).getHighThreshold());
                    inputsData.mInputs[i].getSensors().get(j).setLastComputedMeasure(comparedtoitem.inputsData.mInputs[i].getSensors().get(j).getLastComputedMeasure());
                }
            }
        }
        // The IPX type, parent identifier, last communication date and IPX JSON are copied only
        // when this product has IPX data. The same holds for per-output IPX state and output ids,
        // and for each input's raw value and last measure date.
        if(ipxData != null) {
            ipxData.setmIpxType(comparedtoitem.ipxData.getmIpxType());
            ipxData.setParentIpxIdentifier(comparedtoitem.ipxData.getParentIpxIdentifier());
            ipxData.setLastIPXCommunication(comparedtoitem.ipxData.getLastIPXCommunication());
            ipxData.setIpxDataJson(comparedtoitem.ipxData.getIpxDataJson());
            for (int i = 0; i < outputs.size() && i < comparedtoitem.outputs.size() && i < manufacturerData.getNbOut(); i++) {
                outputs.get(i).setIpxDataJSON(comparedtoitem.outputs.get(i).getIpxDataJSON());
                outputs.get(i).setPendingIpxDataJson(comparedtoitem.outputs.get(i).getPendingIpxDataJson());
                outputs.get(i).setmId(comparedtoitem.outputs.get(i).getmId());
            }
            for (int i = 0; i < inputsData.mInputs.length && i < comparedtoitem.inputsData.mInputs.length && i < manufacturerData.getNbIn(); i++) {
                inputsData.mInputs[i].setCurrentRawValue(comparedtoitem.inputsData.mInputs[i].getCurrentRawValue());
                inputsData.mInputs[i].setLastMeasureDate(comparedtoitem.inputsData.mInputs[i].getLastMeasureDate());
            }
            // Connectivity type and gateway Bluetooth name are taken from the remote IPX JSON only
            // for polytropic heat pumps. The org.json optInt and optString calls fall back to 0
            // and "" when a key is missing.
            if (comparedtoitem.isPolytropicHeatPumpDevice()) {
                if(comparedtoitem.ipxData.getIpxDataJson() != null) {
                    ipxData.setConnectivityType(comparedtoitem.ipxData.getIpxDataJson().optInt("connectivityType"));
                    ipxData.setGatewayBluetoothName(comparedtoitem.ipxData.getIpxDataJson().optString("gatewayBluetoothName", ""));
                }
            }
        }
        // Metadata is copied last, from comparedtoitem into this product's metadata.
        comparedtoitem.metadata.copyFieldsTo(metadata);
    }

    public void jsonIJCRemoteConfigurationEncode(JSONObject json) {
        try {
            JSONArray inputsArray;
            if(inputsData != null) {
                inputsArray = new JSONArray();
                for (int i = 0; i < manufacturerData.getNbIn(); i++) {
                    JSONObject input = new JSONObject();
                    input.put("id", inputsData.mInputs[i].getId());
                    input.put("unit", inputsData.mInputs[i].getUnitType().getIntValue());
                    input.put("expression", inputsData.mInputs[i].getFunction());
                    input.put("expressionInverse",inputsData.mInputs[i].getReverseFunction());
                    // A threshold of Integer.MAX_VALUE is sent as JSON null, not as a number. The
                    // sensor thresholds below follow the same rule.
                    input.put("lowThreshold", inputsData.mInputs[i].getLowThreshold() != Integer.MAX_VALUE ? inputsData.mInputs[i].getLowThreshold() : JSONObject.NULL);
                    input.put("highThreshold", inputsData.mInputs[i].getHighThreshold() != Integer.MAX_VALUE ? inputsData.mInputs[i].getHighThreshold() : JSONObject.NULL);
                    // A "sensors" array is written only for products using bus-connected sensors.
                    // Otherwise the key is absent, not an empty array.
                    if (usesBusConnectedSensor()) {
                        JSONArray sensorsArray = new JSONArray();
                        for (int j = 0; j < inputsData.mInputs[i].getSensors().size(); j++) {
                            JSONObject sensor = new JSONObject();
                            sensor.put("id",inputsData.mInputs[i].getSensors().get(j).getId());
                            sensor.put("unit",inputsData.mInputs[i].getSensors().get(j).getUnitType().getIntValue());
                            sensor.put("expression",inputsData.mInputs[i].getSensors().get(j).getFunction());
                            sensor.put("expressionInverse",inputsData.mInputs[i].getSensors().get(j).getReverseFunction());
                            sensor.put("lowThreshold",inputsData.mInputs[i].getSensors().get(j).getLowThreshold() != Integer.MAX_VALUE ? inputsData.mInputs[i].getSensors().get(j).getLowThreshold() : JSONObject.NULL);
                            sensor.put("highThreshold",inputsData.mInputs[i].getSensors().get(j).getHighThreshold() != Integer.MAX_VALUE ? inputsData.mInputs[i].getSensors().get(j).getHighThreshold() : JSONObject.NULL);
                            sensorsArray.put(sensor);
                        }
                        input.put("sensors",sensorsArray);
                    }
                    // The sent index is 1-based: array slot 0 is sent as index 1.
                    input.put("index", i + 1);
                    inputsArray.put(input);
                }
                // The "inputs" array is attached to json only after every input has been built. If
                // a JSONException is thrown earlier, json is left without an "inputs" key.
                json.put("inputs",inputsArray);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A section is compared only when this product has it. The first section that differs ends the
     * check.
     */
    public boolean isProgrammingDifferent(Product comparedtoitem){
        if(irrigationData != null) {
            if (irrigationData.isProgrammingDifferent(comparedtoitem.irrigationData))
                return true;
        }
        if(lightingData != null) {
            if (lightingData.isProgrammingDifferent(comparedtoitem.lightingData))
                return true;
        }
        if(poolProgramming != null) {
            if (poolProgramming.isProgrammingDifferent(comparedtoitem.poolProgramming))
                return true;
        }
        if (agriculturalData != null) {
            if (agriculturalData.isProgrammingDifferent(comparedtoitem.agriculturalData))
                return true;
        }
        return false;
    }

    public boolean isDemo() {
        return isDemo;
    }

    public void setDemo(boolean demo) {
        isDemo = demo;
    }

    /**
     * A LoRaWAN product is checked first, so a product that also counts as a relay product follows
     * the LoRaWAN rule. Any other product qualifies only through an online cellular parent reached
     * by parent with no parent Bluetooth device.
     */
    public boolean isAsynchronouslyAccessed() {
        if (isLoRaWANProduct()) {
            return communicationData.isOnline() && !communicationData.isByBluetooth();
        } else if (isRelayProduct()) {
            // A relay product must also be cellular, in addition to being online and not reached
            // over Bluetooth.
            return isCellular() && communicationData.isOnline() && !communicationData.isByBluetooth();
        } else if (!generalData.getParentSN().isEmpty() && isCellular(WFBLUtils.getTypeFromSerialNumber(generalData.getParentSN())) && communicationData.isOnline() && communicationData.isByParent() && communicationData.getParentBluetoothDevice() == null) {
            return true;
        }
        return false;
    }

    public boolean isRemoteAccessedThroughACellularParent() {
        return communicationData.isOnline() && communicationData.isByParent() && hasCellularParent();
    }

    /**
     * An empty parent serial number means no parent. Otherwise the parent's type is derived from
     * its serial number and checked for cellular.
     */
    public boolean hasCellularParent() {
        return !generalData.getParentSN().isEmpty() && isCellular(WFBLUtils.getTypeFromSerialNumber(generalData.getParentSN()));
    }

    /**
     * Login is required only when no user token is stored and the type is 26 or 254.
     */
    public static boolean isLoginRequired(int type) {
        return App.getInstance().getUserToken().isEmpty() && (type == 26 || type == 254);
    }

}
