/*
 * Models one connected device as a set of data sections and answers questions about it from its
 * manufacturer type code, firmware version and section presence. Data moves in two JSON shapes:
 * jsonEncode/jsonDecode for the local store under "Outputs", and the IJC pair for the remote shape
 * under "outputs". Decoding reads manufacturerData before anything its counts bound. Comparison
 * and copy methods reconcile a local copy with a remotely fetched one, and read the other
 * product's sections without null checks wherever this product has them. Static helpers repeat
 * many classifiers for a bare type code, and the nested ProductCategory enum maps categories to
 * type lists and pictures by ordinal, so the order of its constants is part of its behaviour.
 */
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
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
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
import fr.welmevio.connectedpool.com.http.traitements.URLStatus;
import android.os.Bundle;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.http.Hotspot;
import fr.welmevio.connectedpool.com.http.traitements.InstalleWFEnAP;
import fr.welmevio.connectedpool.com.http.traitements.InstalleWFEnClient;
import fr.welmevio.connectedpool.com.requesters.BluetoothIPXRequester;
import fr.welmevio.connectedpool.com.requesters.BluetoothRequester;
import fr.welmevio.connectedpool.data_model.DataManager;
import org.greenrobot.eventbus.EventBus;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.com.requesters.BluetoothSweelerRobotRequester;
import fr.welmevio.connectedpool.com.requesters.HttpRequester;
import android.graphics.drawable.Drawable;
import androidx.core.content.ContextCompat;
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.data_model.models.BLAGMistingStartEnd;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.models.InputMetaData;
import fr.welmevio.connectedpool.data_model.models.InputOutputSettings;
import fr.welmevio.connectedpool.com.web.WebConstants;
import java.util.Arrays;
import java.util.Locale;

/**
 * Product state as decoded data sections, plus the link used to reach the device. Most classifiers
 * test manufacturerData.getType() against fixed sets. Others test whether a data section is
 * present. manufacturerData must be non-null before any type-based check is called.
 *
 * Each protocol operation is delegated to a requester chosen at call time and kept in the
 * requester field, and product names are derived from the manufacturer type. Every operation posts
 * an error event when no requester is available.
 *
 * Each CommunicationProtocol call picks a Requester for this call only, stores it in requester and
 * forwards the call to it. Most calls then override the pick by product type. When no channel is
 * available at all, the call goes to notifyError instead.
 *
 * Holds one device's communication, general, manufacturer and relay inventory data. Most per-model
 * behaviour below is chosen by manufacturerData.getType().
 *
 * Aggregates the per-product data blocks (programming, manufacturer, general, IPX, inputs,
 * agricultural). setDefaultConfiguration() reads manufacturerData to decide which of these blocks
 * it rewrites.
 *
 * One connected device and its data sections. manufacturerData is read without a null check
 * everywhere, so it must always be set. The other sections may be null, and
 * copyRemoteIdentifiersTo skips any that are.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class Product implements CommunicationProtocol  {

    // Key for the outputs array in the remote (IJC) JSON shape. jsonIJCEncode and jsonIJCDecode
    // spell the same text as a literal rather than reading this constant, so renaming the constant
    // alone changes neither of them.
    public static final String JSON_CTES_WEB_OUTPUTS   = "outputs";
    // Key for the outputs array in the local JSON shape written by jsonEncode and read by
    // jsonDecode. Those methods also spell it as a literal, and it differs from the remote key
    // only by its capital letter.
    public static final String JSON_CTES_OUTPUTS  = "Outputs";
    // Matches the "status" key that jsonIJCDecode reads as a literal; when that object is present
    // it is handed to URLStatus as a string before any section is decoded.
    private static final String JSON_CTES_WEB_STATUS = "status";

    // Each battery table holds five ascending thresholds in the raw units generalData reports for
    // battery voltage. getBatteryLevel counts how many thresholds a reading reaches, so every
    // table yields a level from 0 to 5, the range BatteryImageProvider covers. With this table a
    // reading of 72 passes 60, 65 and 70 but not 75, giving level 3; 59 gives 0 and 80 or more
    // gives 5.
    private static final int BATTERY_LEVELS_9V[]                 = {60, 65, 70, 75, 80};
    // Used for cellular types unless the power source is lithiumSaft3V65 or the type is 148 or
    // LRPS_WAN, because getBatteryLevel tests those first. A reading of 417 reaches 400, 405 and
    // 415 but not 420, so the level is 3.
    private static final int BATTERY_LEVELS_CELLULAR[]           = {400, 405, 415, 420, 425};
    // Used when the power source is tripleA and no earlier branch of getBatteryLevel matched.
    // defaultPowerSourceType gives tripleA to JORO, which lands here, while 148 and LRPS_WAN, also
    // tripleA by default, take the MAS table instead.
    private static final int BATTERY_LEVELS_AAA[]                = {43, 47, 51, 53, 55};
    // Tested first in getBatteryLevel, before any type check, so a product whose power source is
    // lithiumSaft3V65 uses this table whatever its type; the react relay types get that power
    // source by default.
    private static final int BATTERY_LEVELS_LITHIUM_SAFT_3V65[]   = {346, 359, 366, 379, 395};
    // Chosen by type rather than by power source: type 148 and LRPS_WAN use it although their
    // default power source is tripleA. A reading of 45 reaches 42, 44 and 45 and stops at 51,
    // giving 3.
    private static final int BATTERY_LEVELS_MAS[]                = {42, 44, 45, 51, 55};
    // Used for the lithium3V6 power source, which defaultPowerSourceType gives to TAGGY and to the
    // instance-level NX types. A reading of 50 reaches 5, 20 and 40 and stops at 60, giving 3.
    private static final int BATTERY_LEVELS_LITHIUM_DOUBLE_3V6[] = {5, 20, 40, 60, 80};

    // Built once per product with this product as its owner and returned unchanged by
    // getFrameManager; transient, so serializers that honour the modifier skip it.
    protected transient FrameManager mFrameManager = new FrameManager(this);
    // Separate frame manager returned by getIPXFrameManager; unlike mFrameManager it is created
    // without a reference to this product.
    protected transient A2EVoltageRegulatorFrameManager mA2EVoltageRegulatorFrameManager = new A2EVoltageRegulatorFrameManager();

    /** Used to communicate through the XML interface */
    protected XML_BaseLink mXMLLink = null;
    /** Used to communicate through the HTTP interface */
    protected HTTP_BaseLink mHTTPLink = null;
    // Created by the constructor and never set to null in this file; most methods dereference it
    // directly, including equals calls on its name and isEmpty calls on its parent serial number.
    public GeneralData generalData;
    // Optional section; isMistingProduct is true exactly when it is non-null, and the constructor
    // sets it to null.
    public MistingData mistingData;
    // Optional section; its presence alone makes isWateringProduct true, and comparison and copy
    // methods consult it only when it is non-null on this side.
    public IrrigationData irrigationData;
    // Created by the constructor. getPlatformType still null-checks it, while canBeAddedToPool,
    // getDefaultName and isPowerMonitoringController read it without a check.
    public MetaData metadata;
    // The constructor fills this with twelve Output objects whatever the model's output count, so
    // loops that must respect the real count bound themselves by manufacturerData.getNbOut().
    public ArrayList<Output> outputs;
    // Optional section holding the input array. isSensorProduct tests it for null, and
    // setDefaultConfiguration writes fixed indexes 0 to 2 for some types, so the array must be at
    // least that long for those types.
    public InputsData inputsData;
    // Not assigned by the constructor, so it stays null until set from outside;
    // setDefaultConfiguration dereferences it for the pool timer and pool box types.
    public PoolProgramming poolProgramming;
    // Not assigned by the constructor. The IPX sub-type checks guard against null, but
    // getPrefferedRequester and setDefaultConfiguration read it directly whenever the type is
    // MTYPE_IPX.
    public IpxData ipxData;
    public AgriculturalStatusData agriculturalStatusData;
    public IndicatorsData indicatorsData;
    public RelayScanStatusData relayScanStatusData;
    // Holds the serial numbers of devices attached to this relay; handleInventoryUpdate returns
    // without doing anything while it is null.
    public RelayInventory relayInventory;
    public LoRaWANData loRaWANData;
    // Created by the constructor. Its type code drives almost every classifier, and its output and
    // input counts bound the JSON and comparison loops.
    public ManufacturerData manufacturerData;
	//Pour tous les matériels...
    public InstallationData installationData;
    // Created by the constructor; its online, network, web-server and Bluetooth flags decide which
    // requester getPrefferedRequester builds.
    public CommunicationData communicationData;
    public IrrigationStatusData irrigationStatusData;
    // Optional section; isLightingProduct is true exactly when it is non-null, and
    // getAvailablePoolAuxiliaryTypes relies on that test.
    public LightingData lightingData;
    public LightingStatusData lightingStatusData;
    // Optional section; isAgriculturalProduct tests it, and the water level regulator branches of
    // setDefaultConfiguration reset it and fill its first program.
    public AgriculturalData agriculturalData;

    // Requester picked by the most recent protocol call on this product, read by notifyError to
    // report the phase it had reached. A call that finds no channel leaves the previous value in
    // place; transient like the frame managers.
    private transient Requester requester;

    // Demo flag, encoded as 0 or 1 under "isDemo"; while it is set, isIJCCompatible returns false
    // before looking at the type.
    private boolean isDemo;

    /**
     * Public constructor
     */
    public Product() {
        // Both constructors share DansConstructeurs, so every product starts with the same
        // mandatory sections and twelve outputs; only the demo flag differs.
        DansConstructeurs();
        isDemo = false;
    }

    // Same setup as the no-argument constructor, with the demo flag taken from the caller.
    public Product(boolean demo) {
        DansConstructeurs();
        isDemo = demo;
    }

    /**********************************************
     * COMPARISONS
     *********************************************/

    public boolean isConfigurationDifferent(Product comparedtoitem){
        // Compares the locally edited settings: name, log level, each output, then the irrigation,
        // input and indicator sections, returning on the first difference. The name must be
        // non-null on this side because equals is called on it.
        if(!generalData.getName().equals(comparedtoitem.generalData.getName()))
            return true;
        if(generalData.getLogLevel() != comparedtoitem.generalData.getLogLevel())
            return true;
        // The single & evaluates all three bounds on every pass, so the loop covers the shortest
        // of the two output lists and the model's output count; with twelve outputs on each side
        // and getNbOut() of 4, only outputs 0 to 3 are compared.
        for (int i=0; i<outputs.size() & i<comparedtoitem.outputs.size() & i<manufacturerData.getNbOut(); i++){
            if(outputs.get(i).isDifferent(comparedtoitem.outputs.get(i)))
                return true;
            // For a robot IPX controller the per-output IPX JSON of both sides is decoded into
            // fresh SweelerRobotData objects and compared too; this test runs only after
            // Output.isDifferent has found the pair equal.
            if (manufacturerData.getType() == CtesWFBL.MTYPE_IPX && ipxData.getmIpxType() == CtesWFBL.MIPXTYPE_SWEELER_ROBOT){
                SweelerRobotData data = new SweelerRobotData();
                data.jsonDecode(outputs.get(i).getIpxDataJSON());
                SweelerRobotData dataTo = new SweelerRobotData();
                dataTo.jsonDecode(comparedtoitem.outputs.get(i).getIpxDataJSON());
                if (data.isDifferent(dataTo))
                    return true;
            }
        }
        // Each section is compared only when this product has it; the other product's section is
        // passed as it is, so the callee can receive null.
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

    // Only the master-valve and sensor-use flags of each output are compared, across every output
    // both lists hold; unlike isConfigurationDifferent, the model's output count does not bound
    // this loop.
    public boolean areOutputsCharacteristicsDifferent(Product comparedtoitem){
        for (int i=0; i<outputs.size() & i<comparedtoitem.outputs.size() ; i++){
            if(comparedtoitem.outputs.get(i).getUseMasterValve() != outputs.get(i).getUseMasterValve() ||
                comparedtoitem.outputs.get(i).getUseSensor() != outputs.get(i).getUseSensor())
                return true;
        }
        return false;
    }

    // Checks the remote-owned side of the input configuration: unit, forward and reverse
    // expressions and thresholds of each input, then the number of bus sensors, then each sensor.
    // It returns false at once when this product has no input section.
    public boolean isRemoteConfigurationDifferent(Product comparedtoitem){
        if(inputsData != null) {
            // The compared product must have an input section whenever this one does; the loop
            // covers the shorter array and stops at the model's input count.
            for (int i = 0; i < inputsData.mInputs.length && i < comparedtoitem.inputsData.mInputs.length && i < manufacturerData.getNbIn(); i++) {
                if (comparedtoitem.inputsData.mInputs[i].getUnitType() != inputsData.mInputs[i].getUnitType() ||
                        !comparedtoitem.inputsData.mInputs[i].getFunction().equals(inputsData.mInputs[i].getFunction())||
                        !comparedtoitem.inputsData.mInputs[i].getReverseFunction().equals(inputsData.mInputs[i].getReverseFunction())||
                        comparedtoitem.inputsData.mInputs[i].getLowThreshold() != inputsData.mInputs[i].getLowThreshold() ||
                        comparedtoitem.inputsData.mInputs[i].getHighThreshold() != inputsData.mInputs[i].getHighThreshold()) {
                    return true;
                }
                // A different sensor count returns before the sensor loop, which guarantees that
                // every index j read from the compared list below exists.
                if (inputsData.mInputs[i].getSensors().size() != comparedtoitem.inputsData.mInputs[i].getSensors().size()) {
                    return true;
                }
                // Sensors are compared on more fields than their parent input, including name,
                // type and channel, so a renamed sensor counts as a remote change while the parent
                // input's name is not checked here.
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

    // Copies the remotely maintained fields of comparedtoitem into this product, leaving locally
    // edited settings alone. The other product must have manufacturer, general and metadata
    // sections, plus input and IPX sections wherever this product has them, since none of those is
    // null-checked on its side.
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
        // Group master-valve flag of the agricultural module, copied like the other general fields
        // above.
        generalData.setAgriculturalModuleGroupMasterValve(comparedtoitem.generalData.isAgriculturalModuleGroupMasterValve());
        /* Backwash duration */
        generalData.backwashDuration = comparedtoitem.generalData.backwashDuration;
        // Inputs are copied up to the shortest of the two arrays and the model's input count;
        // inputs beyond that keep their local values.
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
                // Assigns the other product's metadata object itself, so afterwards both inputs
                // share one InputMetaData instance and a change made through either is visible in
                // both.
                inputsData.mInputs[i].metadata = comparedtoitem.inputsData.mInputs[i].metadata;
                /** If number of sensors changes*/
                while (comparedtoitem.inputsData.mInputs[i].getSensors().size() < inputsData.mInputs[i].getSensors().size()) {
                    int indexToRemove = comparedtoitem.inputsData.mInputs[i].getSensors().size();
                    if (comparedtoitem.inputsData.mInputs[i].getSensors().size() > 0) {
                        indexToRemove--;
                    }
                    inputsData.mInputs[i].getSensors().remove(indexToRemove);
                }
                // Walks the remote sensors in order; after the trim the local list is never longer
                // than the remote one.
                for (int j = 0; j < comparedtoitem.inputsData.mInputs[i].getSensors().size(); j++) {
                    // Adds at most one new Input per pass. Because the local list starts no longer
                    // than the remote one and j grows by one each pass, entry j exists when it is
                    // written; with 3 remote and 1 local sensor, passes 0 and 1 each add one and
                    // pass 2 adds none.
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
        // The IPX block also carries per-output IPX JSON and ids and the latest raw readings of
        // the inputs, so those move across only for products with an IPX section; its input loop
        // assumes both products have input sections.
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
            // The branch is chosen by the other product's own type and IPX sub-type, not by this
            // product's.
            if (comparedtoitem.isPolytropicHeatPumpDevice()) {
                if(comparedtoitem.ipxData.getIpxDataJson() != null) {
                    // optInt yields 0 and optString the empty string when a key is missing, so
                    // absent fields overwrite the local values rather than keeping them.
                    ipxData.setConnectivityType(comparedtoitem.ipxData.getIpxDataJson().optInt("connectivityType"));
                    ipxData.setGatewayBluetoothName(comparedtoitem.ipxData.getIpxDataJson().optString("gatewayBluetoothName", ""));
                }
            }
        }
        // The product-level metadata is copied from the remote product into this one as the last
        // step.
        comparedtoitem.metadata.copyFieldsTo(metadata);
    }

    // Writes the remotely editable input settings under "inputs"; nothing is written when this
    // product has no input section. A JSONException is printed and leaves whatever had already
    // been put into json.
    public void jsonIJCRemoteConfigurationEncode(JSONObject json) {
        try {
            JSONArray inputsArray;
            if(inputsData != null) {
                inputsArray = new JSONArray();
                // Bounded by the model's input count alone, so mInputs must hold at least
                // getNbIn() entries.
                for (int i = 0; i < manufacturerData.getNbIn(); i++) {
                    JSONObject input = new JSONObject();
                    input.put("id", inputsData.mInputs[i].getId());
                    input.put("unit", inputsData.mInputs[i].getUnitType().getIntValue());
                    input.put("expression", inputsData.mInputs[i].getFunction());
                    input.put("expressionInverse",inputsData.mInputs[i].getReverseFunction());
                    // Integer.MAX_VALUE marks an unset threshold and goes out as JSON null; a
                    // threshold of 20 is sent as 20, while Integer.MAX_VALUE becomes null.
                    input.put("lowThreshold", inputsData.mInputs[i].getLowThreshold() != Integer.MAX_VALUE ? inputsData.mInputs[i].getLowThreshold() : JSONObject.NULL);
                    input.put("highThreshold", inputsData.mInputs[i].getHighThreshold() != Integer.MAX_VALUE ? inputsData.mInputs[i].getHighThreshold() : JSONObject.NULL);
                    // Nested sensors are sent only for the RS485 bus models that
                    // usesBusConnectedSensor lists; other models send flat inputs.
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
                    // The index written here is 1-based: the first input goes out as 1 and the
                    // fourth as 4.
                    input.put("index", i + 1);
                    inputsArray.put(input);
                }
                // The array is attached only after every input is built, so a JSONException part
                // way leaves no "inputs" key instead of a partial array.
                json.put("inputs",inputsArray);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Each programming section present on this product is compared with the matching section of
    // the other product, and the first reported difference returns true.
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

    // Three cases give true: an online LoRaWAN product not reached over Bluetooth, an online
    // cellular relay not reached over Bluetooth, and an online child reached through a cellular
    // parent with no parent Bluetooth device attached.
    public boolean isAsynchronouslyAccessed() {
        if (isLoRaWANProduct()) {
            return communicationData.isOnline() && !communicationData.isByBluetooth();
        } else if (isRelayProduct()) {
            // A relay that is not cellular returns false even when online, because this branch
            // returns before the parent test below.
            return isCellular() && communicationData.isOnline() && !communicationData.isByBluetooth();
        } else if (!generalData.getParentSN().isEmpty() && isCellular(WFBLUtils.getTypeFromSerialNumber(generalData.getParentSN())) && communicationData.isOnline() && communicationData.isByParent() && communicationData.getParentBluetoothDevice() == null) {
            return true;
        }
        return false;
    }

    // True for an online product reached through its parent when that parent's serial number maps
    // to a cellular type.
    public boolean isRemoteAccessedThroughACellularParent() {
        return communicationData.isOnline() && communicationData.isByParent() && hasCellularParent();
    }

    // An empty parent serial number returns false without deriving a type; otherwise the type
    // comes from WFBLUtils and is tested against the cellular list.
    public boolean hasCellularParent() {
        return !generalData.getParentSN().isEmpty() && isCellular(WFBLUtils.getTypeFromSerialNumber(generalData.getParentSN()));
    }

    // Login is required only while the app holds an empty user token and the type is LRIP_WAN or
    // TAGGY; any other type, or a non-empty token, returns false.
    public static boolean isLoginRequired(int type) {
        return App.getInstance().getUserToken().isEmpty() && (type == CtesWFBL.MTYPE_LRIP_WAN || type == CtesWFBL.MTYPE_TAGGY);
    }

	// Battery-powered types, plus every type isCookieProduct accepts; the literal 148 is tested
	// alongside the named constants.
	public boolean isBattery() {
		return manufacturerData.getType() == CtesWFBL.MTYPE_WFIP_EU || manufacturerData.getType() == CtesWFBL.MTYPE_WFIP_US
				|| manufacturerData.getType() == CtesWFBL.MTYPE_BLIP || manufacturerData.getType() == CtesWFBL.MTYPE_BLNR
				|| manufacturerData.getType() == CtesWFBL.MTYPE_BLAG || manufacturerData.getType() == CtesWFBL.MTYPE_LRIP_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRIP_US || manufacturerData.getType() == CtesWFBL.MTYPE_LRFL_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRFL_US || manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_US || manufacturerData.getType() == CtesWFBL.MTYPE_LR_BST_25_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LR_BST_25_US || manufacturerData.getType() == CtesWFBL.MTYPE_LR_BST_AUTONOMOUS_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LR_BST_AUTONOMOUS_US || manufacturerData.getType() == CtesWFBL.MTYPE_JORO
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRIP_FL_EU || manufacturerData.getType() == CtesWFBL.MTYPE_LRIP_FL_US
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRIP_WAN || manufacturerData.getType() == 148
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRAG_EU || manufacturerData.getType() == CtesWFBL.MTYPE_LRAG_US
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRPR_EU || manufacturerData.getType() == CtesWFBL.MTYPE_LRPR_US
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRPS_WAN || manufacturerData.getType() == CtesWFBL.MTYPE_LRNIV_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRNIV_US || manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_RS485_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_RS485_US || manufacturerData.getType() == CtesWFBL.MTYPE_LRCAN_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRCAN_US || isCookieProduct();
	}

	// Same list as the static isRelayProduct(int); both must change together to keep instance and
	// type-only answers in step.
	public boolean isRelayProduct() {
		return manufacturerData.getType() == CtesWFBL.MTYPE_WFMB_EU || manufacturerData.getType() == CtesWFBL.MTYPE_WFMB_US
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRMB_EU || manufacturerData.getType() == CtesWFBL.MTYPE_LRMB_US
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LR_BST_25_EU || manufacturerData.getType() == CtesWFBL.MTYPE_LR_BST_25_US
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LR_BST_AUTONOMOUS_EU || manufacturerData.getType() == CtesWFBL.MTYPE_LR_BST_AUTONOMOUS_US
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRBSTCOMPACT_EU || manufacturerData.getType() == CtesWFBL.MTYPE_LRMB_10_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRMB_10_US || manufacturerData.getType() == CtesWFBL.MTYPE_LRMB_30_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRMB_30_US || manufacturerData.getType() == CtesWFBL.MTYPE_LR_BST_4G_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LR_BST_4G_US || manufacturerData.getType() == CtesWFBL.MTYPE_LR_BST_REACT_4G_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LR_BST_REACT_4G_US || manufacturerData.getType() == CtesWFBL.MTYPE_LR_BST_REACT_4G_AU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LR_BST_REACT_EU || manufacturerData.getType() == CtesWFBL.MTYPE_LR_BST_REACT_US;
	}

	// Decided by the presence of irrigationData rather than by type, so the answer depends on
	// which sections were created for the product.
	public boolean isWateringProduct() {
		return irrigationData != null;
	}

	public boolean isIpxProduct() {
		return manufacturerData.getType() == CtesWFBL.MTYPE_IPX;
	}

	// Same test as isPolytropicController: the IPX type plus a non-null IPX section with the heat
	// pump sub-type.
	public boolean isPolytropicHeatPumpDevice() {
		return (manufacturerData.getType() == CtesWFBL.MTYPE_IPX) && (ipxData != null && ipxData.getmIpxType() == CtesWFBL.MIPXTYPE_POLYTROPIC_HEATPUMP);
	}

	public boolean isPoolTechIPXTreatmentDevice() {
		return (manufacturerData.getType() == CtesWFBL.MTYPE_IPX) && (ipxData != null && ipxData.getmIpxType() == CtesWFBL.MIPXTYPE_POOLTECH);
	}

	public boolean isSterilorEvoIPXTreatmentDevice() {
		return (manufacturerData.getType() == CtesWFBL.MTYPE_IPX) && (ipxData != null && ipxData.getmIpxType() == CtesWFBL.MIPXTYPE_STERILOR_EVO);
	}

	// Only EU variants appear. Each call builds a new list, so a caller may modify the result
	// without affecting later calls.
	public static ArrayList<Integer> getWateringTypes() {
		ArrayList<Integer> wateringProducts = new ArrayList<>();
		wateringProducts.add(CtesWFBL.MTYPE_LRIP_EU);
		wateringProducts.add(CtesWFBL.MTYPE_LRIP_FL_EU);
		wateringProducts.add(CtesWFBL.MTYPE_LRMS_EU);
		wateringProducts.add(CtesWFBL.MTYPE_LRIS_EU);
		return wateringProducts;
	}

	// A new list per call; besides two lighting types it holds the RS485 DIN EU and US types.
	public static ArrayList<Integer> getLightingTypes() {
		ArrayList<Integer> lightingProducts = new ArrayList<>();
		lightingProducts.add(CtesWFBL.MTYPE_LROL_EU);
		lightingProducts.add(CtesWFBL.MTYPE_LRLIGHT_EU);
		lightingProducts.add(CtesWFBL.MTYPE_LRMS_RS485DIN_EU);
		lightingProducts.add(CtesWFBL.MTYPE_LRMS_RS485DIN_US);
		return lightingProducts;
	}

	// A new list per call. It overlaps other lists: LRMS_EU is also a watering type and the RS485
	// DIN types are also lighting types.
	public static ArrayList<Integer> getNXTypes() {
		ArrayList<Integer> nxProducts = new ArrayList<>();
		nxProducts.add(CtesWFBL.MTYPE_LRMS_EU);
		nxProducts.add(CtesWFBL.MTYPE_NXIN_EU);
		nxProducts.add(CtesWFBL.MTYPE_NXOUT_EU);
		nxProducts.add(CtesWFBL.MTYPE_NXPOW_EU);
		nxProducts.add(CtesWFBL.MTYPE_NXPULSE_EU);
		nxProducts.add(CtesWFBL.MTYPE_NXMOIST_EU);
		nxProducts.add(CtesWFBL.MTYPE_NXMOIST_WAN);
		nxProducts.add(CtesWFBL.MTYPE_NXFAN_EU);
		nxProducts.add(CtesWFBL.MTYPE_NXDOOR_EU);
		nxProducts.add(CtesWFBL.MTYPE_NXSKY_EU);
		nxProducts.add(CtesWFBL.MTYPE_NXAIR_EU);
		nxProducts.add(CtesWFBL.MTYPE_NXELEV_EU);
		nxProducts.add(CtesWFBL.MTYPE_NXVIB_EU);
		nxProducts.add(CtesWFBL.MTYPE_NXLEAK_EU);
		nxProducts.add(CtesWFBL.MTYPE_NXLIFTPUMP_EU);
		nxProducts.add(CtesWFBL.MTYPE_LRMS_RS485DIN_EU);
		nxProducts.add(CtesWFBL.MTYPE_LRMS_RS485DIN_US);
		return nxProducts;
	}

	// Two categories, lrol and LRPower, in that order.
	public static ArrayList<ProductCategory> getLightingCategories() {
		ArrayList<ProductCategory> lightingProductsCategories = new ArrayList<>();
		lightingProductsCategories.add(ProductCategory.lrol);
		lightingProductsCategories.add(ProductCategory.LRPower);
		return lightingProductsCategories;
	}

	// Categories in the same order as getWateringTypes lists its type codes.
	public static ArrayList<ProductCategory> getWateringCategories() {
		ArrayList<ProductCategory> wateringProductsCategories = new ArrayList<>();
		wateringProductsCategories.add(ProductCategory.lrip);
		wateringProductsCategories.add(ProductCategory.lripfl);
		wateringProductsCategories.add(ProductCategory.lrms);
		wateringProductsCategories.add(ProductCategory.lris);
		return wateringProductsCategories;
	}

	// The result depends on the ui_v3 feature flag read from App on each call: three categories
	// without it and fourteen with it, lrpb and lrmas appearing in both.
	public static ArrayList<ProductCategory> getPoolCategories() {
		final ArrayList<ProductCategory> poolProductsCategories = new ArrayList<>();

		if (!App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
			poolProductsCategories.add(ProductCategory.lrpb);
			poolProductsCategories.add(ProductCategory.lrmas);
			poolProductsCategories.add(ProductCategory.lrol);
		} else {
			poolProductsCategories.add(ProductCategory.lrmas);
			poolProductsCategories.add(ProductCategory.lrpg);
			poolProductsCategories.add(ProductCategory.lrpc);
			poolProductsCategories.add(ProductCategory.lrpr);
			poolProductsCategories.add(ProductCategory.poolTechnoTreatementDevice);
			poolProductsCategories.add(ProductCategory.lrpb);
			poolProductsCategories.add(ProductCategory.lrniv);
			poolProductsCategories.add(ProductCategory.emecBoard);
			poolProductsCategories.add(ProductCategory.poolEdge);
			poolProductsCategories.add(ProductCategory.lrcan);
			poolProductsCategories.add(ProductCategory.poolPower);
			poolProductsCategories.add(ProductCategory.distributionBoard);
			poolProductsCategories.add(ProductCategory.lrpoolextender);
			poolProductsCategories.add(ProductCategory.polytropicHeatPump);
		}
		return poolProductsCategories;
	}

	// Without the ui_v3 feature only lrmb10 is offered; with it, eight relay categories.
	public static ArrayList<ProductCategory> getRelayCategories() {
		ArrayList<ProductCategory> relayProductsCategories = new ArrayList<>();

		if (!App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
			relayProductsCategories.add(ProductCategory.lrmb10);
		} else {
			relayProductsCategories.add(ProductCategory.lrmb10);
			relayProductsCategories.add(ProductCategory.lrmb30);
			relayProductsCategories.add(ProductCategory.bstCompact);
			relayProductsCategories.add(ProductCategory.bstAutonomous);
			relayProductsCategories.add(ProductCategory.bst);
			relayProductsCategories.add(ProductCategory.bst4g);
			relayProductsCategories.add(ProductCategory.bst4gReact);
			relayProductsCategories.add(ProductCategory.bstReact);
		}
		return relayProductsCategories;
	}

	// Sixteen categories; lrms also appears in getWateringCategories.
	public static ArrayList<ProductCategory> getNXCategories() {
		ArrayList<ProductCategory> nxProductsCategories = new ArrayList<>();
		nxProductsCategories.add(ProductCategory.lrms);
		nxProductsCategories.add(ProductCategory.nxpulse);
		nxProductsCategories.add(ProductCategory.nxair);
		nxProductsCategories.add(ProductCategory.nxdoor);
		nxProductsCategories.add(ProductCategory.nxelev);
		nxProductsCategories.add(ProductCategory.nxfan);
		nxProductsCategories.add(ProductCategory.nxin);
		nxProductsCategories.add(ProductCategory.nxleak);
		nxProductsCategories.add(ProductCategory.nxliftpump);
		nxProductsCategories.add(ProductCategory.nxmoist);
		nxProductsCategories.add(ProductCategory.nxmoistlorawan);
		nxProductsCategories.add(ProductCategory.nxout);
		nxProductsCategories.add(ProductCategory.nxpow);
		nxProductsCategories.add(ProductCategory.nxsky);
		nxProductsCategories.add(ProductCategory.nxvib);
		nxProductsCategories.add(ProductCategory.lrmsrs485din);
		return nxProductsCategories;
	}

	public boolean isLightingProduct() {
		return lightingData != null;
	}

	// Unlike isLightingProduct this tests type codes, so a lighting type without a lighting
	// section still returns true here.
	public boolean isLightingV2Product() {
		return manufacturerData.getType() == CtesWFBL.MTYPE_LROL_EU || manufacturerData.getType() == CtesWFBL.MTYPE_LROL_US
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRLIGHT_EU || manufacturerData.getType() == CtesWFBL.MTYPE_LRLIGHT_US
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LR_POOL_EXTENDER || manufacturerData.getType() == CtesWFBL.MTYPE_LR_POOL_EXTENDER_US;
	}

	public boolean isMistingProduct() {
		return mistingData != null;
	}

	public boolean isSensorProduct() {
		return inputsData != null;
	}

	public boolean isAgriculturalProduct() {
		return agriculturalData != null;
	}

	// Only BLIP and BLIS allow the programming type to be edited.
	public boolean isProgrammationTypeEditable() {
		return  manufacturerData.getType() == CtesWFBL.MTYPE_BLIP || manufacturerData.getType() == CtesWFBL.MTYPE_BLIS;
	}

	// Radio children; after the explicit list it accepts every type the instance isNXProduct
	// accepts.
	public boolean isRadioProduct() {
		return manufacturerData.getType() == CtesWFBL.MTYPE_WFIP_EU || manufacturerData.getType() == CtesWFBL.MTYPE_WFIP_US
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRIP_EU || manufacturerData.getType() == CtesWFBL.MTYPE_LRIP_US
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRFL_EU || manufacturerData.getType() == CtesWFBL.MTYPE_LRFL_US
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_EU || manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_US
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRIP_FL_EU || manufacturerData.getType() == CtesWFBL.MTYPE_LRIP_FL_US
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRIS_EU || manufacturerData.getType() == CtesWFBL.MTYPE_LRIS_US
				|| manufacturerData.getType() == 148 || manufacturerData.getType() == CtesWFBL.MTYPE_LRMPC_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRPC_EU || manufacturerData.getType() == CtesWFBL.MTYPE_LRPG_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRPR_EU || manufacturerData.getType() == CtesWFBL.MTYPE_LRPR_US
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRAG_US || manufacturerData.getType() == CtesWFBL.MTYPE_LRAG_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LROL_US || manufacturerData.getType() == CtesWFBL.MTYPE_LROL_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRPB_LT_EU || manufacturerData.getType() == CtesWFBL.MTYPE_LRPC_VS_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRPC_VS2_EU || manufacturerData.getType() == CtesWFBL.MTYPE_LRPG2_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRPB_VS_EU || manufacturerData.getType() == CtesWFBL.MTYPE_LRNIV_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRNIV_US || manufacturerData.getType() == CtesWFBL.MTYPE_LRLIGHT_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRLIGHT_US || manufacturerData.getType() == CtesWFBL.MTYPE_LR_POOL_EXTENDER
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LR_POOL_EXTENDER_US || manufacturerData.getType() == CtesWFBL.MTYPE_LRNIV_DIN
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRNIV_DIN_US || manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_RS485_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_RS485_US || manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_RS485DIN_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_RS485DIN_US || manufacturerData.getType() == CtesWFBL.MTYPE_LRCAN_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRCAN_US || manufacturerData.getType() == CtesWFBL.MTYPE_LRPH || isNXProduct();
	}

	// Same types as isRadioProduct except that the two WFIP types are absent.
	public boolean isLoRaChild() {
		return manufacturerData.getType() == CtesWFBL.MTYPE_LRIP_EU || manufacturerData.getType() == CtesWFBL.MTYPE_LRIP_US
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRFL_EU || manufacturerData.getType() == CtesWFBL.MTYPE_LRFL_US
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_EU || manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_US
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRIP_FL_EU || manufacturerData.getType() == CtesWFBL.MTYPE_LRIP_FL_US
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRIS_EU || manufacturerData.getType() == CtesWFBL.MTYPE_LRIS_US
				|| manufacturerData.getType() == 148 || manufacturerData.getType() == CtesWFBL.MTYPE_LRMPC_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRPC_EU || manufacturerData.getType() == CtesWFBL.MTYPE_LRPG_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRPR_EU || manufacturerData.getType() == CtesWFBL.MTYPE_LRPR_US
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRAG_EU || manufacturerData.getType() == CtesWFBL.MTYPE_LRAG_US
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LROL_US || manufacturerData.getType() == CtesWFBL.MTYPE_LROL_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRPB_LT_EU || manufacturerData.getType() == CtesWFBL.MTYPE_LRPC_VS_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRPC_VS2_EU || manufacturerData.getType() == CtesWFBL.MTYPE_LRPG2_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRPB_VS_EU || manufacturerData.getType() == CtesWFBL.MTYPE_LRNIV_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRNIV_US || manufacturerData.getType() == CtesWFBL.MTYPE_LRLIGHT_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRLIGHT_US || manufacturerData.getType() == CtesWFBL.MTYPE_LR_POOL_EXTENDER
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LR_POOL_EXTENDER_US || manufacturerData.getType() == CtesWFBL.MTYPE_LRNIV_DIN
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRNIV_DIN_US || manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_RS485_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_RS485_US || manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_RS485DIN_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_RS485DIN_US || manufacturerData.getType() == CtesWFBL.MTYPE_LRCAN_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRCAN_US || manufacturerData.getType() == CtesWFBL.MTYPE_LRPH || isNXProduct();
	}

	// The three LoRaWAN types, the same list as the static isLoRaWANProduct(int).
	public boolean isLoRaWANProduct() {
		return manufacturerData.getType() == CtesWFBL.MTYPE_LRIP_WAN || manufacturerData.getType() == CtesWFBL.MTYPE_LRPS_WAN
				|| manufacturerData.getType() == CtesWFBL.MTYPE_NXMOIST_WAN;
	}

	public boolean isHybridProduct() {
		return isHybridProduct(manufacturerData.getType());
	}

	public boolean isUSProduct() {
		return isUSProductType(manufacturerData.getType());
	}

	// Type-only check covering the LoRa relays (not the WFMB types), the LoRa child types,
	// LRIP_WAN, LRPS_WAN and SMART_IS. It ends with the static isNXProduct, which also accepts the
	// RS485 DIN types.
	public static boolean isHybridProduct(int type) {
		return type == CtesWFBL.MTYPE_LRMB_EU || type == CtesWFBL.MTYPE_LRMB_US || type == CtesWFBL.MTYPE_LR_BST_25_EU || type == CtesWFBL.MTYPE_LR_BST_25_US || type == CtesWFBL.MTYPE_LR_BST_AUTONOMOUS_EU || type == CtesWFBL.MTYPE_LR_BST_AUTONOMOUS_US || type == CtesWFBL.MTYPE_LR_BST_4G_EU || type == CtesWFBL.MTYPE_LR_BST_4G_US
				|| type == CtesWFBL.MTYPE_LR_BST_REACT_4G_EU || type == CtesWFBL.MTYPE_LR_BST_REACT_4G_US || type == CtesWFBL.MTYPE_LR_BST_REACT_4G_AU || type == CtesWFBL.MTYPE_LR_BST_REACT_EU || type == CtesWFBL.MTYPE_LR_BST_REACT_US || type == CtesWFBL.MTYPE_LRIP_EU || type == CtesWFBL.MTYPE_LRIP_US
				|| type == CtesWFBL.MTYPE_LRFL_EU || type == CtesWFBL.MTYPE_LRFL_US || type == CtesWFBL.MTYPE_LRMS_EU || type == CtesWFBL.MTYPE_LRMS_US || type == CtesWFBL.MTYPE_SMART_IS || type == CtesWFBL.MTYPE_LRIP_FL_EU || type == CtesWFBL.MTYPE_LRIP_FL_US
				|| type == CtesWFBL.MTYPE_LRIS_EU || type == CtesWFBL.MTYPE_LRIS_US || type == CtesWFBL.MTYPE_LRMB_10_EU || type == CtesWFBL.MTYPE_LRMB_10_US || type == CtesWFBL.MTYPE_LRMB_30_EU || type == CtesWFBL.MTYPE_LRMB_30_US || type == CtesWFBL.MTYPE_LRIP_WAN
				|| type == CtesWFBL.MTYPE_LRBSTCOMPACT_EU || type == 148 || type == CtesWFBL.MTYPE_LRMPC_EU || type == CtesWFBL.MTYPE_LRPC_EU || type == CtesWFBL.MTYPE_LRPG_EU || type == CtesWFBL.MTYPE_LRPR_EU || type == CtesWFBL.MTYPE_LRPR_US
				|| type == CtesWFBL.MTYPE_LRAG_EU || type == CtesWFBL.MTYPE_LRAG_US || type == CtesWFBL.MTYPE_LROL_US || type == CtesWFBL.MTYPE_LROL_EU || type == CtesWFBL.MTYPE_LRPC_VS_EU || type == CtesWFBL.MTYPE_LRPC_VS2_EU || type == CtesWFBL.MTYPE_LRPB_LT_EU
				|| type == CtesWFBL.MTYPE_LRPG2_EU || type == CtesWFBL.MTYPE_LRPS_WAN || type == CtesWFBL.MTYPE_LRPB_VS_EU || type == CtesWFBL.MTYPE_LRNIV_EU || type == CtesWFBL.MTYPE_LRNIV_US || type == CtesWFBL.MTYPE_LRLIGHT_EU || type == CtesWFBL.MTYPE_LRLIGHT_US
				|| type == CtesWFBL.MTYPE_LR_POOL_EXTENDER || type == CtesWFBL.MTYPE_LR_POOL_EXTENDER_US || type == CtesWFBL.MTYPE_LRNIV_DIN || type == CtesWFBL.MTYPE_LRNIV_DIN_US || type == CtesWFBL.MTYPE_LRMS_RS485_EU || type == CtesWFBL.MTYPE_LRMS_RS485_US || type == CtesWFBL.MTYPE_LRCAN_EU
				|| type == CtesWFBL.MTYPE_LRCAN_US || type == CtesWFBL.MTYPE_LRPH
				|| isNXProduct(type);
	}

  // The three variable speed pump types.
  public boolean usesVariableSpeedPump() {
    return manufacturerData.getType() == CtesWFBL.MTYPE_LRPC_VS_EU
            || manufacturerData.getType() == CtesWFBL.MTYPE_LRPB_VS_EU
            || manufacturerData.getType() == CtesWFBL.MTYPE_LRPC_VS2_EU;
  }

  // VS2 is tested before usesVariableSpeedPump because it also belongs to that list and would
  // otherwise get the shared value. In hex the three returns are 0xF730, 0x7310 and 0x1110; the
  // last two equal the speedSequence values setDefaultConfiguration writes for the variable speed
  // and standard pool timer branches.
  public int pumpDefaultSpeedSequence() {
    if (manufacturerData.getType() == CtesWFBL.MTYPE_LRPC_VS2_EU) {
      return 63280;
    } else if (usesVariableSpeedPump()) {
      return 29456;
    } else {
      return 4368;
    }
  }

	// Setting the XML link clears the HTTP link, so a product holds at most one of the two.
	public void SetXMLLink(XML_BaseLink xMLLink) {
		mXMLLink = xMLLink;
		mHTTPLink = null;
	}

	// Mirror of SetXMLLink: the XML link is cleared.
	public void SetHTTPLink(HTTP_BaseLink hTTPLink) {
		mXMLLink = null;
		mHTTPLink = hTTPLink;
	}

	// True for pool-oriented models. Several terms test metadata flags instead of the type, so the
	// answer can change when metadata is decoded.
	public boolean canBeAddedToPool() {
		return (isPoolProgrammingProduct()
				|| isPoolSensorProduct()
				|| isPressureAnalyzer()
				|| isRelayProduct()
				|| isSweelerRobotController()
				|| isPoolTechIPXTreatmentDevice()
				|| isSterilorEvoIPXTreatmentDevice()
				|| isA2EVoltageRegulatorController()
				|| isTwoWirePowerMonitoringController()
				|| isPolytropicController()
				|| isWaterLevelRegulator()
				|| isCanLevelIndicator()
				|| metadata.isEmecBoard()
				|| metadata.isPoolPower()
				|| metadata.isVistapool()
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LROL_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LROL_US
				|| isLRPoolExtender()
		);
	}

	// A product is offered for a garden when it cannot join a pool; relays and products with a
	// lighting section are offered for both.
	public boolean canBeAddedToGarden() {
		return (!canBeAddedToPool() || isRelayProduct() || isLightingProduct());
	}

	// Same list as the static isPoolProgrammingProduct(int).
	public boolean isPoolProgrammingProduct() {
		return manufacturerData.getType() == CtesWFBL.MTYPE_LRMPC_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRPC_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRPC_VS_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRPC_VS2_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRPB_LT_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRPB_VS_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_BLPC
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRPH;
	}

	// Depends on the product type and, for some types, on the firmware version
	public boolean needsAllFiltrationFrames() {
		// The two variable speed pool timers need the full filtration frame set at every firmware
		// version.
		if (manufacturerData.getType() == CtesWFBL.MTYPE_LRPC_VS_EU || manufacturerData.getType() == CtesWFBL.MTYPE_LRPC_VS2_EU) {
			return true;
		}

		// For LRPC_EU and BLPC the firmware must be newer than 6.2.30: 7.0.0, 6.3.0 and 6.2.31
		// pass, 6.2.30 and 6.1.99 fail. A failing version falls through to the LRPB_LT test, which
		// cannot match these types, and ends at false.
		if (manufacturerData.getType() == CtesWFBL.MTYPE_LRPC_EU || manufacturerData.getType() == CtesWFBL.MTYPE_BLPC) {
			if (manufacturerData.getMajorVSoft() > 6) {
				return true;
			} else if (manufacturerData.getMajorVSoft() == 6) {
				if (manufacturerData.getMinorVSoft() > 2) {
					return true;
				} else if (manufacturerData.getMinorVSoft() == 2) {
					return manufacturerData.getBuildVSoft() > 30;
				}
			}
		}

		// Same comparison with a lower build threshold: 6.2.4 passes and 6.2.3 fails.
		if (manufacturerData.getType() == CtesWFBL.MTYPE_LRPB_LT_EU) {
			if (manufacturerData.getMajorVSoft() > 6) {
				return true;
			} else if (manufacturerData.getMajorVSoft() == 6) {
				if (manufacturerData.getMinorVSoft() > 2) {
					return true;
				} else if (manufacturerData.getMinorVSoft() == 2) {
					return manufacturerData.getBuildVSoft() > 3;
				}
			}
		}

		// Every other type, LRPB_VS included, returns false.
		return false;
	}

	// Pool sensor types; unlike the static isPoolSensorProduct(int), this list also has LRPG2_EU.
	public boolean isPoolSensorProduct() {
		return manufacturerData.getType() == 148
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRPG_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRPB_LT_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRPG2_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRPS_WAN
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRPB_VS_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_RS485_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_RS485_US;
	}

	public boolean isLRPoolExtender() {
		return manufacturerData.getType() == CtesWFBL.MTYPE_LR_POOL_EXTENDER
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LR_POOL_EXTENDER_US;
	}

	// Any model reporting at least one output counts, so this follows the manufacturer counts
	// rather than the type code.
	public boolean isPoolControllerProduct() {
		return manufacturerData.getNbOut() != 0;
	}

	public boolean isPressureAnalyzer() {
		return manufacturerData.getType() == CtesWFBL.MTYPE_LRPR_EU || manufacturerData.getType() == CtesWFBL.MTYPE_LRPR_US;
	}

	public boolean isWaterLevelRegulator() {
		return manufacturerData.getType() == CtesWFBL.MTYPE_LRNIV_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRNIV_US
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRNIV_DIN
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRNIV_DIN_US;
	}

	public boolean isCanLevelIndicator() {
		return manufacturerData.getType() == CtesWFBL.MTYPE_LRCAN_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_LRCAN_US;
	}

	// Requires the IPX type and a non-null IPX section with the robot sub-type; a missing section
	// gives false rather than an exception.
	public boolean isSweelerRobotController() {
		return (manufacturerData.getType() == CtesWFBL.MTYPE_IPX) && (ipxData != null && ipxData.getmIpxType() == CtesWFBL.MIPXTYPE_SWEELER_ROBOT);
	}

	public boolean isA2EVoltageRegulatorController() {
		return (manufacturerData.getType() == CtesWFBL.MTYPE_IPX) && (ipxData != null && ipxData.getmIpxType() == CtesWFBL.MIPXTYPE_A2E_VOLTAGE_REGULATOR);
	}

	public boolean isTwoWirePowerMonitoringController() {
		return (manufacturerData.getType() == CtesWFBL.MTYPE_IPX) && (ipxData != null && ipxData.getmIpxType() == CtesWFBL.MIPXTYPE_2WIRE_LOWI);
	}

	// Decided by metadata flags, not by the type code.
	public boolean isPowerMonitoringController() {
		return metadata.isPoolPower() || metadata.isLRPower();
	}

	public boolean isPolytropicController() {
		return (manufacturerData.getType() == CtesWFBL.MTYPE_IPX) && (ipxData != null && ipxData.getmIpxType() == CtesWFBL.MIPXTYPE_POLYTROPIC_HEATPUMP);
	}

	// Instance list of NX types. The static isNXProduct(int) also accepts the two RS485 DIN types,
	// so the instance and static answers differ for those.
	public boolean isNXProduct() {
		return manufacturerData.getType() == CtesWFBL.MTYPE_NXAIR_EU || manufacturerData.getType() == CtesWFBL.MTYPE_NXAIR_US
				|| manufacturerData.getType() == CtesWFBL.MTYPE_NXDOOR_EU || manufacturerData.getType() == CtesWFBL.MTYPE_NXDOOR_US
				|| manufacturerData.getType() == CtesWFBL.MTYPE_NXLEAK_EU || manufacturerData.getType() == CtesWFBL.MTYPE_NXLEAK_US
				|| manufacturerData.getType() == CtesWFBL.MTYPE_NXELEV_EU || manufacturerData.getType() == CtesWFBL.MTYPE_NXELEV_US
				|| manufacturerData.getType() == CtesWFBL.MTYPE_NXFAN_EU || manufacturerData.getType() == CtesWFBL.MTYPE_NXFAN_US
				|| manufacturerData.getType() == CtesWFBL.MTYPE_NXIN_EU || manufacturerData.getType() == CtesWFBL.MTYPE_NXIN_US
				|| manufacturerData.getType() == CtesWFBL.MTYPE_NXLIFTPUMP_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_NXLIFTPUMP_US
				|| manufacturerData.getType() == CtesWFBL.MTYPE_NXMOIST_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_NXMOIST_US
				|| manufacturerData.getType() == CtesWFBL.MTYPE_NXMOIST_WAN
				|| manufacturerData.getType() == CtesWFBL.MTYPE_NXOUT_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_NXOUT_US
				|| manufacturerData.getType() == CtesWFBL.MTYPE_NXPOW_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_NXPOW_US
				|| manufacturerData.getType() == CtesWFBL.MTYPE_NXPULSE_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_NXPULSE_US
				|| manufacturerData.getType() == CtesWFBL.MTYPE_NXSKY_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_NXSKY_US
				|| manufacturerData.getType() == CtesWFBL.MTYPE_NXVIB_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_NXVIB_US;
	}

	// Accepts exactly the types the instance isNXProduct accepts; isBattery relies on it.
	public boolean isCookieProduct() {
		return manufacturerData.getType() == CtesWFBL.MTYPE_NXAIR_EU || manufacturerData.getType() == CtesWFBL.MTYPE_NXAIR_US
				|| manufacturerData.getType() == CtesWFBL.MTYPE_NXDOOR_EU || manufacturerData.getType() == CtesWFBL.MTYPE_NXDOOR_US
				|| manufacturerData.getType() == CtesWFBL.MTYPE_NXLEAK_EU || manufacturerData.getType() == CtesWFBL.MTYPE_NXLEAK_US
				|| manufacturerData.getType() == CtesWFBL.MTYPE_NXELEV_EU || manufacturerData.getType() == CtesWFBL.MTYPE_NXELEV_US
				|| manufacturerData.getType() == CtesWFBL.MTYPE_NXFAN_EU || manufacturerData.getType() == CtesWFBL.MTYPE_NXFAN_US
				|| manufacturerData.getType() == CtesWFBL.MTYPE_NXIN_EU || manufacturerData.getType() == CtesWFBL.MTYPE_NXIN_US
				|| manufacturerData.getType() == CtesWFBL.MTYPE_NXLIFTPUMP_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_NXLIFTPUMP_US
				|| manufacturerData.getType() == CtesWFBL.MTYPE_NXMOIST_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_NXMOIST_US
				|| manufacturerData.getType() == CtesWFBL.MTYPE_NXMOIST_WAN
				|| manufacturerData.getType() == CtesWFBL.MTYPE_NXOUT_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_NXOUT_US
				|| manufacturerData.getType() == CtesWFBL.MTYPE_NXPOW_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_NXPOW_US
				|| manufacturerData.getType() == CtesWFBL.MTYPE_NXPULSE_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_NXPULSE_US
				|| manufacturerData.getType() == CtesWFBL.MTYPE_NXSKY_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_NXSKY_US
				|| manufacturerData.getType() == CtesWFBL.MTYPE_NXVIB_EU
				|| manufacturerData.getType() == CtesWFBL.MTYPE_NXVIB_US;
	}

	private void DansConstructeurs() {
		//Pour tous les matériels...
		manufacturerData = new ManufacturerData();
		// Creates the mandatory sections and twelve outputs and sets the optional sections to
		// null, so presence-based tests such as isWateringProduct start out false until a section
		// is assigned.
		installationData = new InstallationData();
		generalData = new GeneralData();
		communicationData = new CommunicationData();

		metadata = new MetaData();

		outputs = new ArrayList<>();
		// Each Output receives its list position, 0 to 11, as its constructor argument.
		for (int i = 0; i < 12; i++)
			outputs.add(new Output(i));

		//À vérifier categorie par categorie
		irrigationStatusData = null;
		// These sections must be replaced by real objects before code that dereferences them runs,
		// such as setDefaultConfiguration.
		irrigationData = null;
		mistingData = null;
		lightingData = null;
		lightingStatusData = null;
		relayScanStatusData = null;
		relayInventory = null;
		agriculturalData = null;
		agriculturalStatusData = null;
		inputsData = null;
		loRaWANData = null;
	}

	//region COPY ANd RESET
	public boolean areStationsNameDifferent(Product refProduct) {
		// Compares names over the shorter of the two output lists, not bounded by the model's
		// output count, so the names of unused outputs count too.
		for (int i = 0; i < outputs.size() && i < refProduct.outputs.size(); i++)
			if (!refProduct.outputs.get(i).getName().equals(outputs.get(i).getName()))
				return true;

		return false;
	}

	// Resets all twelve outputs, used or not.
	public void resetStationsName() {
		for (int i = 0; i < outputs.size(); i++)
			outputs.get(i).resetName();
	}

	// Copies only the basic settings: demo flag, name, frost-free setting, log level, board flags
	// and each output. The result is always true.
	public boolean copyFieldsTo(Product copyTo) {
		copyTo.isDemo = isDemo;

		copyTo.generalData.setName(generalData.getName());
		copyTo.generalData.setFrostFreeEnabled(generalData.isFrostFreeEnabled());
		copyTo.generalData.setLogLevel(generalData.getLogLevel());

		copyTo.metadata.setDistributionBoard(metadata.isDistributionBoard());
		copyTo.metadata.setBoardKind(metadata.getBoardKind());

		// Both bounds are evaluated each pass; the copy covers the shorter output list.
		for (int i = 0; i < outputs.size() & i < copyTo.outputs.size(); i++)
			outputs.get(i).copyFieldsTo(copyTo.outputs.get(i));

		return true;
	}

	// Each section present here is copied into the target's matching section, which must then
	// exist; the result is always true.
	public boolean copyProgrammingTo(Product copyTo) {
		if (irrigationData != null)
			irrigationData.copyFieldsTo(copyTo.irrigationData);

		if (lightingData != null)
			lightingData.copyFieldsTo(copyTo.lightingData);

		if (poolProgramming != null)
			poolProgramming.copyFieldsTo(copyTo.poolProgramming);

		if (agriculturalData != null)
			agriculturalData.copyFieldsTo(copyTo.agriculturalData);

		return true;
	}

	// Copies battery, signal and connection flags into the target, plus the board flags.
	public void copyStatusTo(Product copyTo) {
		copyTo.generalData.setBatteryVoltage(generalData.getBatteryVoltage());
		copyTo.generalData.setRssi(generalData.getRssi());
		// The online flag can only be raised: an offline source leaves the target's state as it
		// was.
		if (communicationData.isOnline()) copyTo.communicationData.setOnline();

		copyTo.communicationData.setByNet(communicationData.isByNet());
		copyTo.communicationData.setByWebSrv(communicationData.isByWebSrv());
		// The Bluetooth flag comes from whether a device object is attached, not from the source's
		// own isByBluetooth flag.
		copyTo.communicationData.setByBluetooth(communicationData.getBluetoothDevice() != null);

		copyTo.metadata.setDistributionBoard(metadata.isDistributionBoard());
		copyTo.metadata.setBoardKind(metadata.getBoardKind());
	}

	//endregion

	//region JSON communications
	public void jsonEncode(JSONObject json) {
		// Writes the local storage shape: manufacturer and general fields merged at the top level,
		// then "Outputs", communication fields, "isDemo" and a nested "metadata" object. Each JSON
		// step has its own try block, so one failure is printed and the later steps still run.
		manufacturerData.jsonEncode(json);
		generalData.jsonEncode(json);

		try {
			JSONArray jsonArray = new JSONArray();
			// All twelve outputs are written, used or not; jsonDecode reads back only as many as
			// the model reports.
			for (int i = 0; i < outputs.size(); i++)
				jsonArray.put(outputs.get(i).jsonEncode());
			json.put("Outputs", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		communicationData.jsonEncode(json);

		try {
			// Stored as 1 or 0 rather than a JSON boolean, matching the optInt read in jsonDecode.
			json.put("isDemo", isDemo() ? 1 : 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			JSONObject jsonObject = new JSONObject();
			metadata.jsonEncode(jsonObject);
			json.put("metadata", jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// Writes the remote shape: general fields, "outputs" limited to the model's output count,
	// communication fields and a nested "metadata"; no manufacturer fields are written here.
	public void jsonIJCEncode(JSONObject jsonObject) {
		generalData.jsonIJCEncode(jsonObject);

		try {
			JSONArray jsonArray = new JSONArray();
			// With getNbOut() of 6, outputs 0 to 5 are encoded and outputs 6 to 11 are left out.
			for (int i = 0; i < outputs.size() && i < manufacturerData.getNbOut(); i++)
				jsonArray.put(outputs.get(i).jsonIJCEncode(this));
			jsonObject.put("outputs", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		communicationData.jsonIJCEncode(jsonObject);

		try {
			JSONObject jsonObjectMetadata = new JSONObject();
			metadata.jsonIJCEncode(jsonObjectMetadata);
			jsonObject.put("metadata", jsonObjectMetadata);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void jsonDecode(JSONObject json) {
		// Reads the local shape written by jsonEncode; manufacturerData is decoded first because
		// the output loop below is bounded by the output count it supplies.
		manufacturerData.jsonDecode(json);
		generalData.jsonDecode(json);

		try {
			JSONArray auxJsonArray = json.getJSONArray("Outputs");
			// Stops at the smallest of array length, list size and output count: a stored array of
			// 12 entries for a model with 4 outputs fills outputs 0 to 3 and leaves the rest
			// untouched.
			for (int i = 0; i < auxJsonArray.length() && (i < outputs.size()) && (i < manufacturerData.getNbOut()); i++) {

				JSONObject jsonObjectsOutput = auxJsonArray.getJSONObject(i);
				outputs.get(i).jsonDecode(jsonObjectsOutput);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		communicationData.jsonDecode(json);

		// A missing key reads as 0, so products stored without the flag come back as non-demo.
		setDemo(json.optInt("isDemo", 0) == 1);

		try {
			// A missing "metadata" object throws, the exception is printed, and the current
			// metadata stays as it was.
			JSONObject jsonObject = json.getJSONObject("metadata");
			metadata.jsonDecode(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void jsonIJCDecode(JSONObject json) {
		// Reads the remote shape; a "status" object, when present, goes to URLStatus as a string
		// before any section is decoded.
		JSONObject jsonObjectStatus = json.optJSONObject("status");
		if (jsonObjectStatus != null)
			(new URLStatus(this)).handleState(jsonObjectStatus.toString());


		// Unlike jsonDecode, the output loop below does not depend on the manufacturer counts, so
		// this order is not needed for it.
		manufacturerData.jsonIJCDecode(json);
		generalData.jsonIJCDecode(json);

		try {
			JSONArray auxJsonArray = json.getJSONArray("outputs");
			for (int i = 0; i < auxJsonArray.length(); i++) {

				JSONObject jsonObjectsOutput = auxJsonArray.getJSONObject(i);
				// Each output object names its own position. Entries without "index" read as -1
				// and are skipped, and the value is used directly as a 0-based position, so index
				// 2 updates the third output.
				int index = jsonObjectsOutput.optInt("index", -1);
				if (index != -1 && index < outputs.size()) {
					// Passes the result of isWateringProduct, which depends on irrigationData
					// being present, along with the entry.
					outputs.get(index).jsonIJCDecode(jsonObjectsOutput, isWateringProduct());
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		communicationData.jsonIJCDecode(json);

		try {
			JSONObject jsonObject = json.getJSONObject("metadata");
			metadata.jsonIJCDecode(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//endregion

	//region TYPE

	public String getPlatformType() {
		// A distribution board reports its own platform string whatever device type lies beneath
		// it.
		if (metadata != null && metadata.isDistributionBoard())
			return "distribution-board";
		return getPlatformType(manufacturerData.getType());
	}

	// Maps a type code to a lowercase platform string. US variants mostly add "-us", some groups
	// share one string, such as the three react 4G types, and unlisted types yield the empty
	// string.
	public static String getPlatformType(int type) {
		switch (type) {
			case CtesWFBL.MTYPE_WFMB_EU:
				return "wf-mb";

			case CtesWFBL.MTYPE_LRMB_EU:
				return "lr-mb";

			case CtesWFBL.MTYPE_LRBSTCOMPACT_EU:
				return "lr-bst-compact";

			case CtesWFBL.MTYPE_LR_BST_25_EU:
				return "lr-bst-outdoor";

			case CtesWFBL.MTYPE_WFMB_US:
				return "wf-mb-us";

			case CtesWFBL.MTYPE_LR_BST_REACT_US:
			case CtesWFBL.MTYPE_LR_BST_REACT_EU:
				return "lr-bst-react";

			case CtesWFBL.MTYPE_LRMB_US:
				return "lr-mb-us";

			case CtesWFBL.MTYPE_LR_BST_AUTONOMOUS_US:
				return "lr-bst-autonomous-us";

			case CtesWFBL.MTYPE_LR_BST_AUTONOMOUS_EU:
				return "lr-bst-autonomous";

			case CtesWFBL.MTYPE_LRMB_10_EU:
				return "lr-mb-10";

			case CtesWFBL.MTYPE_LRMB_10_US:
				return "lr-mb-10-us";

			case CtesWFBL.MTYPE_WFIS:
				return "wf-is";

			case CtesWFBL.MTYPE_LRMB_30_EU:
				return "lr-mb-30";

			case CtesWFBL.MTYPE_LRMB_30_US:
				return "lr-mb-30-us";

			case CtesWFBL.MTYPE_LRPC_EU:
				return "lr-pc";

			case CtesWFBL.MTYPE_BLPC:
				return "bl-pc";

			case CtesWFBL.MTYPE_LRPG_EU:
				return "lr-pg";

			case CtesWFBL.MTYPE_LRIP_WAN:
				return "lr-ip-wan";

			case CtesWFBL.MTYPE_LRPR_EU:
				return "lr-pr";

			case CtesWFBL.MTYPE_LRPR_US:
				return "lr-pr-us";

			case CtesWFBL.MTYPE_LRPB_LT_EU:
				return "lr-pb-lt";

			case CtesWFBL.MTYPE_BLIS:
				return "bl-is";

			case CtesWFBL.MTYPE_LR_BST_25_US:
				return "lr-bst-outdoor-us";

			case CtesWFBL.MTYPE_LR_BST_4G_EU:
			case CtesWFBL.MTYPE_LR_BST_4G_US:
				return "lr-bst-4g";

			case CtesWFBL.MTYPE_LRIS_EU:
				return "lr-is";

			case CtesWFBL.MTYPE_LR_BST_REACT_4G_EU:
			case CtesWFBL.MTYPE_LR_BST_REACT_4G_US:
			case CtesWFBL.MTYPE_LR_BST_REACT_4G_AU:
				return "lr-bst-react-4g";

			case CtesWFBL.MTYPE_LRPB_VS_EU:
				return "lr-pb-vs";

			case CtesWFBL.MTYPE_LRIS_US:
				return "lr-is-us";

			case CtesWFBL.MTYPE_LRPG2_EU:
				return "lr-pg2";

			case CtesWFBL.MTYPE_LRPC_VS_EU:
				return "lr-pc-vs";

			case CtesWFBL.MTYPE_LRPS_WAN:
				return "lr-ps-wan";

			case CtesWFBL.MTYPE_LRNIV_EU:
				return "lr-niv";

			case CtesWFBL.MTYPE_LRNIV_US:
				return "lr-niv-us";

			case CtesWFBL.MTYPE_BLOL:
				return "bl-ol";

			case CtesWFBL.MTYPE_WFOL:
				return "wf-ol";

			case CtesWFBL.MTYPE_LROL_EU:
				return "lr-ol";

			case CtesWFBL.MTYPE_LRPC_VS2_EU:
				return "lr-pc-vs2";

			case CtesWFBL.MTYPE_LRLIGHT_EU:
				return "lr-light";

			case CtesWFBL.MTYPE_LRLIGHT_US:
				return "lr-light-us";

			case CtesWFBL.MTYPE_LRMS_RS485_EU:
				return "lr-ms-rs485";

			case CtesWFBL.MTYPE_LRMS_RS485_US:
				return "lr-ms-rs485-us";

			case CtesWFBL.MTYPE_LROL_US:
				return "lr-ol-us";

			case CtesWFBL.MTYPE_BLNR:
				return "bl-nr";

			case CtesWFBL.MTYPE_LR_POOL_EXTENDER:
				return "lr-pool-extender";

			case CtesWFBL.MTYPE_LR_POOL_EXTENDER_US:
				return "lr-pool-extender-us";

			case CtesWFBL.MTYPE_BLAG:
				return "bl-ag";

			case CtesWFBL.MTYPE_LRCAN_EU:
				return "lr-can";

			case CtesWFBL.MTYPE_LRNIV_DIN:
				return "lr-niv-din";

			case CtesWFBL.MTYPE_LRPH:
				return "lr-pc-v2";

			case CtesWFBL.MTYPE_LRAG_EU:
				return "lr-ag";

			case CtesWFBL.MTYPE_LRMS_RS485DIN_EU:
				return "lr-ms-rs485-din";

			case CtesWFBL.MTYPE_LRNIV_DIN_US:
				return "lr-niv-din-us";

			case CtesWFBL.MTYPE_LRMS_RS485DIN_US:
				return "lr-ms-rs485-din-us";

			case CtesWFBL.MTYPE_NXIN_EU:
				return "nx-in";

			case CtesWFBL.MTYPE_NXIN_US:
				return "nx-in-us";

			case CtesWFBL.MTYPE_LRAG_US:
				return "lr-ag-us";

			case CtesWFBL.MTYPE_NXMOIST_EU:
				return "nx-moist";

			case CtesWFBL.MTYPE_NXMOIST_US:
				return "nx-moist-us";

			case CtesWFBL.MTYPE_NXOUT_EU:
				return "nx-out";

			case CtesWFBL.MTYPE_LRMS_EU:
				return "lr-ms";

			case CtesWFBL.MTYPE_LRFL_EU:
				return "lr-fl";

			case CtesWFBL.MTYPE_NXPULSE_EU:
				return "nx-pulse";

			case CtesWFBL.MTYPE_NXPULSE_US:
				return "nx-pulse-us";

			case CtesWFBL.MTYPE_LRMS_US:
				return "lr-ms-us";

			case CtesWFBL.MTYPE_LRFL_US:
				return "lr-fl-us";

			case CtesWFBL.MTYPE_NXDOOR_EU:
				return "nx-door";

			case CtesWFBL.MTYPE_NXDOOR_US:
				return "nx-door-us";

			case CtesWFBL.MTYPE_NXAIR_EU:
				return "nx-air";

			case CtesWFBL.MTYPE_NXELEV_US:
				return "nx-elev-us";

			case CtesWFBL.MTYPE_NXLEAK_EU:
				return "nx-leak";

			case CtesWFBL.MTYPE_NXLEAK_US:
				return "nx-leak-us";

			case CtesWFBL.MTYPE_NXLIFTPUMP_EU:
				return "nx-lift-pump";

			case CtesWFBL.MTYPE_NXSKY_EU:
				return "nx-sky";

			case 148:
				return "lr-mas";

			case CtesWFBL.MTYPE_LRMPC_EU:
				return "lr-mpc";

			case CtesWFBL.MTYPE_NXMOIST_WAN:
				return "nx-moist-lora-wan-eu";

			case CtesWFBL.MTYPE_NXOUT_US:
				return "nx-out-us";

			case CtesWFBL.MTYPE_NXAIR_US:
				return "nx-air-us";

			case CtesWFBL.MTYPE_NXVIB_EU:
				return "nx-vib";

			case CtesWFBL.MTYPE_NXELEV_EU:
				return "nx-elev";

			case CtesWFBL.MTYPE_NXSKY_US:
				return "nx-sky-us";

			case CtesWFBL.MTYPE_SMART_IS:
				return "smart-is";

			case CtesWFBL.MTYPE_NXFAN_EU:
				return "nx-fan";

			case CtesWFBL.MTYPE_NXFAN_US:
				return "nx-fan-us";

			case CtesWFBL.MTYPE_NXVIB_US:
				return "nx-vib-us";

			case CtesWFBL.MTYPE_JORO:
				return "joro";

			case CtesWFBL.MTYPE_LRIP_FL_EU:
				return "lr-ip-fl";
			case CtesWFBL.MTYPE_LRIP_FL_US:
				return "lr-ip-fl-us";
			case CtesWFBL.MTYPE_BLIP:
				return "bl-ip";
			case CtesWFBL.MTYPE_LRIP_EU:
				return "lr-ip";
			case CtesWFBL.MTYPE_LRIP_US:
				return "lr-ip-us";
			case CtesWFBL.MTYPE_WFIP_EU:
				return "wf-ip";
			case CtesWFBL.MTYPE_WFIP_US:
				return "wf-ip-us";
			case CtesWFBL.MTYPE_IPX:
				return "ipx";

			case CtesWFBL.MTYPE_NXPOW_EU:
				return "nx-pow";
			case CtesWFBL.MTYPE_NXPOW_US:
				return "nx-pow-us";
			case CtesWFBL.MTYPE_NXLIFTPUMP_US:
				return "nx-lift-pump-us";
			case CtesWFBL.MTYPE_LRCAN_US:
				return "lr-can-us";

			default:
				break;
		}

		// Types without a case, such as TAGGY and BLIP2, end here with the empty string.
		return "";
	}

	//endregion

	//region PROVISIONNING
	public boolean isBluetoothAndV6() {
		// Any Bluetooth type with major firmware 6 or higher.
		return isBluetooth() && (manufacturerData.getMajorVSoft() >= 6);
	}

	public boolean isBluetoothAndV5() {
		// Major firmware 5 or higher counts only for BLIP, BLIS, BLAG and JORO; other Bluetooth
		// types never pass this test.
		boolean isV5 = manufacturerData.getMajorVSoft() >= 5 && (manufacturerData.getType() == CtesWFBL.MTYPE_BLIP || manufacturerData.getType() == CtesWFBL.MTYPE_BLIS || manufacturerData.getType() == CtesWFBL.MTYPE_BLAG || manufacturerData.getType() == CtesWFBL.MTYPE_JORO);
		return isBluetooth() && isV5;
	}

	public boolean isBluetoothAndV3() {
		// Exactly major version 3, and only for BLIS.
		boolean isV3 = manufacturerData.getMajorVSoft() == 3 && manufacturerData.getType() == CtesWFBL.MTYPE_BLIS;
		return isBluetooth() && isV3;
	}

	/**
	 * Accès aux anciennes versions
	 */
	public boolean isBluetoothAndV1() {
		// Any Bluetooth type below major version 3.
		return isBluetooth() && (manufacturerData.getMajorVSoft() < 3);
	}

	public boolean isIJCCompatible() {
		// Tests run in order: demo products are excluded, TAGGY and IPX accepted, BLNR and BLOL
		// rejected, then firmware and transport decide. A BLIS at major 4 matches none of the
		// later tests, since it is not a WiFi type and V5 needs 5, so it returns false.
		if (isDemo()) {
			return false;
		} else if (manufacturerData.getType() == CtesWFBL.MTYPE_TAGGY || manufacturerData.getType() == CtesWFBL.MTYPE_IPX) {
			return true;
		} else if (manufacturerData.getType() == CtesWFBL.MTYPE_BLNR || manufacturerData.getType() == CtesWFBL.MTYPE_BLOL) {
			return false;

		} else if (isBluetoothAndV6() || isWifiAndHttpV2()) {
			return true;
		} else if (isBluetoothAndV5()) {
			return true;
		} else if (isWifiAndHttp()) {
			return true;

		} else {
			return false;
		}
	}

	//endregion

	//region QR CODE/BT NAME
	public static boolean isQRCodeSetup(ProductCategory productCategory) {
		// Six categories are set up by QR code; every other category returns false.
		switch (productCategory) {
			case taggy:
			case distributionBoard:
			case poolTechnoTreatementDevice:
			case poolEdge:
			case twoWirePowerMonitoringController:
			case polytropicHeatPump:
				return true;

			default:
				return false;
		}
	}

	//endregion

	//region ALIMENTATION
	public boolean isBluetooth() {
		return isBluetooth(manufacturerData.getType());
	}

	// Six WiFi-only types return false and the listed ones true; anything else is decided by the
	// static isNXProduct, which includes the RS485 DIN types.
	public static boolean isBluetooth(int type) {
		switch (type) {
			case CtesWFBL.MTYPE_WFMB_EU:
			case CtesWFBL.MTYPE_WFMB_US:
			case CtesWFBL.MTYPE_WFIS:
			case CtesWFBL.MTYPE_WFOL:
			case CtesWFBL.MTYPE_WFIP_EU:
			case CtesWFBL.MTYPE_WFIP_US:
				return false;

			case CtesWFBL.MTYPE_LRMB_EU:
			case CtesWFBL.MTYPE_LRBSTCOMPACT_EU:
			case CtesWFBL.MTYPE_LR_BST_25_EU:
			case CtesWFBL.MTYPE_LR_BST_REACT_US:
			case CtesWFBL.MTYPE_LRMB_US:
			case CtesWFBL.MTYPE_LR_BST_AUTONOMOUS_US:
			case CtesWFBL.MTYPE_LR_BST_AUTONOMOUS_EU:
			case CtesWFBL.MTYPE_LRMB_10_EU:
			case CtesWFBL.MTYPE_LRMB_10_US:
			case CtesWFBL.MTYPE_LRMB_30_EU:
			case CtesWFBL.MTYPE_LRMB_30_US:
			case CtesWFBL.MTYPE_LRPC_EU:
			case CtesWFBL.MTYPE_BLPC:
			case CtesWFBL.MTYPE_LRPG_EU:
			case CtesWFBL.MTYPE_LRIP_WAN:
			case CtesWFBL.MTYPE_LRPR_EU:
			case CtesWFBL.MTYPE_LRPR_US:
			case CtesWFBL.MTYPE_LRPB_LT_EU:
			case CtesWFBL.MTYPE_BLIS:
			case CtesWFBL.MTYPE_LR_BST_REACT_EU:
			case CtesWFBL.MTYPE_LR_BST_25_US:
			case CtesWFBL.MTYPE_LR_BST_4G_EU:
			case CtesWFBL.MTYPE_LRIS_EU:
			case CtesWFBL.MTYPE_LR_BST_4G_US:
			case CtesWFBL.MTYPE_LR_BST_REACT_4G_EU:
			case CtesWFBL.MTYPE_LR_BST_REACT_4G_US:
			case CtesWFBL.MTYPE_LRPB_VS_EU:
			case CtesWFBL.MTYPE_LRIS_US:
			case CtesWFBL.MTYPE_LRPG2_EU:
			case CtesWFBL.MTYPE_LRPC_VS_EU:
			case CtesWFBL.MTYPE_LRPS_WAN:
			case CtesWFBL.MTYPE_LRNIV_EU:
			case CtesWFBL.MTYPE_LRNIV_US:
			case CtesWFBL.MTYPE_BLOL:
			case CtesWFBL.MTYPE_LROL_EU:
			case CtesWFBL.MTYPE_LRPC_VS2_EU:
			case CtesWFBL.MTYPE_LRLIGHT_EU:
			case CtesWFBL.MTYPE_LRLIGHT_US:
			case CtesWFBL.MTYPE_LRMS_RS485_EU:
			case CtesWFBL.MTYPE_LRMS_RS485_US:
			case CtesWFBL.MTYPE_LROL_US:
			case CtesWFBL.MTYPE_BLNR:
			case CtesWFBL.MTYPE_LR_BST_REACT_4G_AU:
			case CtesWFBL.MTYPE_LR_POOL_EXTENDER:
			case CtesWFBL.MTYPE_LR_POOL_EXTENDER_US:
			case CtesWFBL.MTYPE_BLAG:
			case CtesWFBL.MTYPE_LRCAN_EU:
			case CtesWFBL.MTYPE_LRNIV_DIN:
			case CtesWFBL.MTYPE_LRPH:
			case CtesWFBL.MTYPE_LRAG_EU:
			case CtesWFBL.MTYPE_LRNIV_DIN_US:
			case CtesWFBL.MTYPE_LRAG_US:
			case CtesWFBL.MTYPE_LRMS_EU:
			case CtesWFBL.MTYPE_LRFL_EU:
			case CtesWFBL.MTYPE_LRMS_US:
			case CtesWFBL.MTYPE_LRFL_US:
			case 148:
			case CtesWFBL.MTYPE_LRMPC_EU:
			case CtesWFBL.MTYPE_SMART_IS:
			case CtesWFBL.MTYPE_JORO:
			case CtesWFBL.MTYPE_LRIP_FL_EU:
			case CtesWFBL.MTYPE_LRIP_FL_US:
			case CtesWFBL.MTYPE_BLIP:
			case CtesWFBL.MTYPE_LRIP_EU:
			case CtesWFBL.MTYPE_LRIP_US:
			case CtesWFBL.MTYPE_IPX:
			case CtesWFBL.MTYPE_BLIP2:
			case CtesWFBL.MTYPE_LRCAN_US:
				return true;
			default:
				break;
		}
		return isNXProduct(type);
	}

	// Instance list of WiFi types. The private static isWifi(int) also lists the LR_BST_25 and
	// autonomous types, and the HTTP and TCP tests below use that static list instead.
	public boolean isWifi() {
		switch (manufacturerData.getType()) {

			case CtesWFBL.MTYPE_WFMB_EU:
			case CtesWFBL.MTYPE_LRMB_EU:
			case CtesWFBL.MTYPE_LRBSTCOMPACT_EU:
			case CtesWFBL.MTYPE_WFMB_US:
			case CtesWFBL.MTYPE_LRMB_US:
			case CtesWFBL.MTYPE_LRMB_10_EU:
			case CtesWFBL.MTYPE_LRMB_10_US:
			case CtesWFBL.MTYPE_WFIS:
			case CtesWFBL.MTYPE_LRMB_30_EU:
			case CtesWFBL.MTYPE_LRMB_30_US:
			case CtesWFBL.MTYPE_LRPC_EU:
			case CtesWFBL.MTYPE_LRPG_EU:
			case CtesWFBL.MTYPE_LRPR_EU:
			case CtesWFBL.MTYPE_LRPR_US:
			case CtesWFBL.MTYPE_LRPB_LT_EU:
			case CtesWFBL.MTYPE_LRIS_EU:
			case CtesWFBL.MTYPE_LRPB_VS_EU:
			case CtesWFBL.MTYPE_LRIS_US:
			case CtesWFBL.MTYPE_LRPG2_EU:
			case CtesWFBL.MTYPE_LRPC_VS_EU:
			case CtesWFBL.MTYPE_LRNIV_EU:
			case CtesWFBL.MTYPE_LRNIV_US:
			case CtesWFBL.MTYPE_WFOL:
			case CtesWFBL.MTYPE_LROL_EU:
			case CtesWFBL.MTYPE_LRPC_VS2_EU:
			case CtesWFBL.MTYPE_LRLIGHT_EU:
			case CtesWFBL.MTYPE_LRLIGHT_US:
			case CtesWFBL.MTYPE_LROL_US:
			case CtesWFBL.MTYPE_LR_POOL_EXTENDER:
			case CtesWFBL.MTYPE_LR_POOL_EXTENDER_US:
			case CtesWFBL.MTYPE_LRNIV_DIN:
			case CtesWFBL.MTYPE_LRPH:
			case CtesWFBL.MTYPE_LRAG_EU:
			case CtesWFBL.MTYPE_LRNIV_DIN_US:
			case CtesWFBL.MTYPE_LRAG_US:
			case CtesWFBL.MTYPE_LRMS_EU:
			case CtesWFBL.MTYPE_LRFL_EU:
			case CtesWFBL.MTYPE_LRMS_US:
			case CtesWFBL.MTYPE_LRFL_US:
			case 148:
			case CtesWFBL.MTYPE_LRMPC_EU:
			case CtesWFBL.MTYPE_SMART_IS:
			case CtesWFBL.MTYPE_LRIP_FL_EU:
			case CtesWFBL.MTYPE_LRIP_FL_US:
			case CtesWFBL.MTYPE_LRIP_EU:
			case CtesWFBL.MTYPE_LRIP_US:
			case CtesWFBL.MTYPE_WFIP_EU:
			case CtesWFBL.MTYPE_WFIP_US:
				return true;
			default:
				return false;
		}
	}

	// Only the LRMB 10 and 30 EU types.
	public boolean isWifiConfigurable() {
		switch (manufacturerData.getType()) {
			case CtesWFBL.MTYPE_LRMB_10_EU:
			case CtesWFBL.MTYPE_LRMB_30_EU:
				return true;
			default:
				return false;
		}
	}

	// LRBSTCOMPACT plus the LRMB 10 and 30 EU types.
	public boolean isNetworkSettingsConfigurable() {
		switch (manufacturerData.getType()) {
			case CtesWFBL.MTYPE_LRBSTCOMPACT_EU:
			case CtesWFBL.MTYPE_LRMB_10_EU:
			case CtesWFBL.MTYPE_LRMB_30_EU:
				return true;
			default:
				return false;
		}
	}

	// Same list as the static isCellular(int).
	public boolean isCellular() {
		switch (manufacturerData.getType()) {
			case CtesWFBL.MTYPE_LR_BST_25_EU:
			case CtesWFBL.MTYPE_LR_BST_REACT_US:
			case CtesWFBL.MTYPE_LR_BST_AUTONOMOUS_US:
			case CtesWFBL.MTYPE_LR_BST_AUTONOMOUS_EU:
			case CtesWFBL.MTYPE_LR_BST_REACT_EU:
			case CtesWFBL.MTYPE_LR_BST_25_US:
			case CtesWFBL.MTYPE_LR_BST_4G_EU:
			case CtesWFBL.MTYPE_LR_BST_4G_US:
			case CtesWFBL.MTYPE_LR_BST_REACT_4G_EU:
			case CtesWFBL.MTYPE_LR_BST_REACT_4G_US:
			case CtesWFBL.MTYPE_LR_BST_REACT_4G_AU:
				return true;
			default:
				return false;
		}
	}

	public boolean isPowerSourceTypeConfigurable() {
		switch (manufacturerData.getType()) {
			case CtesWFBL.MTYPE_JORO:
				return true;
			default:
				return false;
		}
	}

	public boolean isAccessRequestEnabled() {
		return manufacturerData.getType() == CtesWFBL.MTYPE_TAGGY;
	}

	// A radio child is judged by its parent's firmware, stored in generalData, and any other
	// product by its own. An LRIP under a parent at major 4 passes, while a WFMB at major 3 fails.
	public boolean isWifiAndHttp() {
		return isWifi(manufacturerData.getType()) && (isRadioProduct() ?
				generalData.getParentMajorVSoft() >= 4 :
				manufacturerData.getMajorVSoft() >= 4);
	}

	// Exact complement of isWifiAndHttp for WiFi types: major below 4 means TCP. Non-WiFi types
	// return false from both.
	public boolean isWifiAndTcp() {
		return isWifi(manufacturerData.getType()) && !(isRadioProduct() ?
				generalData.getParentMajorVSoft() >= 4 :
				manufacturerData.getMajorVSoft() >= 4);
	}

    // Same parent-or-own rule as isWifiAndHttp with the threshold at major 6.
    public boolean isWifiAndHttpV2() {
        boolean isHTTPV2;

        if (isRadioProduct()) {
            isHTTPV2 = generalData.getParentMajorVSoft() >= 6;
        } else {
            isHTTPV2 = manufacturerData.getMajorVSoft() >= 6;
        }

        return Product.isWifi(manufacturerData.getType()) && isHTTPV2;
    }

    /**
     * Retourne le tail du SN
     *
     * @return  Tail du SN
     */
    public String getMacAddressTail() {
        // Takes six characters ending four before the end of the serial number, or eight for
        // TAGGY; an empty serial gives "". For a 16-character serial the result is characters 6 to
        // 11. A non-empty serial must have at least 10 characters, 12 for TAGGY, or substring
        // throws.
        String tail = "";

        if (!manufacturerData.getSN().isEmpty()) {
            tail = manufacturerData.getSN().substring(manufacturerData.getSN().length() - (manufacturerData.getType() == CtesWFBL.MTYPE_TAGGY ? 12 : 10), manufacturerData.getSN().length() - 4);
        }

        return tail;
    }

    /**
     * Retourne le nom de la centrale
     *
     * @return  Nom de la centrale
     */
    public String getDefaultName() {
        // Three IPX sub-types are named before the tail is computed; the polytropic controller
        // keeps its stored name.
        if (isSweelerRobotController()) {
            return "Sweeler Robot";
        }

        if (isTwoWirePowerMonitoringController()) {
            return "LoWi";
        }

        if (isPolytropicController()) {
            return generalData.getName();
        }

        String                  tail = getMacAddressTail();

        switch (manufacturerData.getType()) {
            case CtesWFBL.MTYPE_LRMB_EU:
            case CtesWFBL.MTYPE_LRMB_US:
                return "LRMB-" + tail;

            case CtesWFBL.MTYPE_LRBSTCOMPACT_EU:
                // String.format("00%02X", 7) builds "0007", so a client code of "0007" selects the
                // alternate prefix; the later comparison with 12 formats as "000C".
                if (manufacturerData.getClientCode().equals(String.format("00%02X", 7)))
                    return "WATBOX-" + tail;
                else
                    return "LRMBETH-" + tail;
            case CtesWFBL.MTYPE_LR_BST_REACT_US:
            case CtesWFBL.MTYPE_LR_BST_REACT_EU:
                return "LRBST-REACT-" + tail;
            case CtesWFBL.MTYPE_LR_BST_REACT_4G_EU:
            case CtesWFBL.MTYPE_LR_BST_REACT_4G_US:
            case CtesWFBL.MTYPE_LR_BST_REACT_4G_AU:
                return "LRBST-REACT-4G-" + tail;
            case CtesWFBL.MTYPE_LR_BST_AUTONOMOUS_US:
            case CtesWFBL.MTYPE_LR_BST_AUTONOMOUS_EU:
                return "LRBST-A-" + tail;
            case CtesWFBL.MTYPE_LRMB_10_EU:
            case CtesWFBL.MTYPE_LRMB_10_US:
                return "LRMB10-" + tail;
            case CtesWFBL.MTYPE_WFIS:
                // The prefix embeds the output count, so a model with 6 outputs gets "WF6IS-"
                // followed by the tail.
                return "WF" + manufacturerData.getNbOut() + "IS-" + tail;
            case CtesWFBL.MTYPE_LR_BST_25_EU:
            case CtesWFBL.MTYPE_LR_BST_25_US:
                return "LRBST25-" + tail;
            case CtesWFBL.MTYPE_LRMB_30_EU:
            case CtesWFBL.MTYPE_LRMB_30_US:
                return "LRMB30-" + tail;
            case CtesWFBL.MTYPE_WFMB_EU:
            case CtesWFBL.MTYPE_WFMB_US:
                return "WFMB-" + tail;
            case CtesWFBL.MTYPE_BLPC:
                return "BLPT" + manufacturerData.getNbOut() + "-" + tail;
            case CtesWFBL.MTYPE_LRPC_EU:
                if (manufacturerData.getClientCode().equals(String.format("00%02X", 7)))
                    return "BPC-" + tail;
                else
                    return "LRPC-" + tail;
            case CtesWFBL.MTYPE_LRPH:
                return "LRPH-" + tail;
            // The plug prefix is used only for the voltage regulator sub-type; other IPX sub-types
            // reaching this switch get the IPX prefix.
            case CtesWFBL.MTYPE_IPX:
                if (isA2EVoltageRegulatorController())
                    return "PLUG-" + tail;
                else
                    return "IPX-" + tail;
            case CtesWFBL.MTYPE_LRMS_EU:
            case CtesWFBL.MTYPE_LRMS_US:
                return "LRMS-" + tail;
            case CtesWFBL.MTYPE_LRFL_EU:
            case CtesWFBL.MTYPE_LRFL_US:
                return "LRFL-" + tail;
            case CtesWFBL.MTYPE_LRPG_EU:
                return "LRPG-" + tail;
            case CtesWFBL.MTYPE_LRPG2_EU:
                return "LRPG2-" + tail;
            case CtesWFBL.MTYPE_LRPS_WAN:
                return "LRPSWAN-" + tail;
            // Client codes "0007" and "000C" pick the two alternate prefixes; any other code gets
            // the default one.
            case 148:
                if (manufacturerData.getClientCode().equals(String.format("00%02X", 7)))
                    return "AC1-" + tail;
                else if (manufacturerData.getClientCode().equals(String.format("00%02X", 12)))
                    return "OASSIST-" + tail;
                else
                    return "LRPS-" + tail;
            case CtesWFBL.MTYPE_LRMPC_EU:
                if (manufacturerData.getClientCode().equals(String.format("00%02X", 7)))
                    return "BPC-" + tail;
                else
                    return "MPC-" + tail;
            case CtesWFBL.MTYPE_LRPB_VS_EU:
                return "LRPB-VS-" + tail;
            case CtesWFBL.MTYPE_LRPC_VS_EU:
                return "LRPCVS-" + tail;
            case CtesWFBL.MTYPE_LRPC_VS2_EU:
                return "LRPCVS2-" + tail;
            case CtesWFBL.MTYPE_LRPB_LT_EU:
                return "OAIN-" + tail;
            case CtesWFBL.MTYPE_LRIS_EU:
            case CtesWFBL.MTYPE_LRIS_US:
                return "LR" + manufacturerData.getNbOut() + "IS-" + tail;
            case CtesWFBL.MTYPE_BLIS:
                return "BL" + manufacturerData.getNbOut() + "IS-" + tail;
            case CtesWFBL.MTYPE_LR_BST_4G_EU:
            case CtesWFBL.MTYPE_LR_BST_4G_US:
                return "LRBST-4G-" + tail;
            case CtesWFBL.MTYPE_LRIP_FL_EU:
            case CtesWFBL.MTYPE_LRIP_FL_US:
                return "LR" + manufacturerData.getNbOut() + "IPFL-" + tail;
            case CtesWFBL.MTYPE_LRNIV_EU:
            case CtesWFBL.MTYPE_LRNIV_US:
                return "LRLEVEL-" + tail;
            case CtesWFBL.MTYPE_LRPR_EU:
            case CtesWFBL.MTYPE_LRPR_US:
                return "LRPR-" + tail;
            case CtesWFBL.MTYPE_LRIP_WAN:
                return "LR" + manufacturerData.getNbOut() + "IPWAN-" + tail;
            case CtesWFBL.MTYPE_LRIP_EU:
            case CtesWFBL.MTYPE_LRIP_US:
                return "LR" + manufacturerData.getNbOut() + "IP-" + tail;
            case CtesWFBL.MTYPE_BLIP:
                return "BL" + manufacturerData.getNbOut() + "IP-" + tail;
            case CtesWFBL.MTYPE_WFIP_EU:
            case CtesWFBL.MTYPE_WFIP_US:
                return "WF" + manufacturerData.getNbOut() + "IP-" + tail;

            case CtesWFBL.MTYPE_LRNIV_DIN:
            case CtesWFBL.MTYPE_LRNIV_DIN_US:
                return "LRNIV-DIN-" + tail;
            case CtesWFBL.MTYPE_LRAG_EU:
            case CtesWFBL.MTYPE_LRAG_US:
                return "LR" + manufacturerData.getNbOut() + "AG-" + tail;
            case CtesWFBL.MTYPE_BLAG:
                return "BL" + manufacturerData.getNbOut() + "AG-" + tail;
            case CtesWFBL.MTYPE_BLNR:
                return "BLNR-" + tail;
            case CtesWFBL.MTYPE_TAGGY:
                return "Taggy-" + tail;
            case CtesWFBL.MTYPE_LRCAN_EU:
            case CtesWFBL.MTYPE_LRCAN_US:
                return "LRCAN-" + tail;
            case CtesWFBL.MTYPE_SMART_IS:
                return "SmartIS-" + tail;
            case CtesWFBL.MTYPE_WFOL:
                return "WF" + manufacturerData.getNbOut() + "OL-" + tail;
            case CtesWFBL.MTYPE_BLOL:
                return "BL" + manufacturerData.getNbOut() + "OL-" + tail;
            case CtesWFBL.MTYPE_JORO:
                return "WB-" + tail;
            case CtesWFBL.MTYPE_LROL_EU:
            case CtesWFBL.MTYPE_LROL_US:
                return "OPILOT-" + tail;
            case CtesWFBL.MTYPE_LR_POOL_EXTENDER:
            case CtesWFBL.MTYPE_LR_POOL_EXTENDER_US:
                return "LREXT-" + tail;
            // Metadata decides the prefix, with the pool power flag tested before the LR power
            // flag.
            case CtesWFBL.MTYPE_LRMS_RS485DIN_EU:
            case CtesWFBL.MTYPE_LRMS_RS485DIN_US:
                if (metadata.isPoolPower())
                    return "LRENERGY-" + tail;
                else if (metadata.isLRPower())
                    return "LRPOWER-" + tail;
                else
                    return "LRMS485-DIN-" + tail;
            case CtesWFBL.MTYPE_LRMS_RS485_EU:
            case CtesWFBL.MTYPE_LRMS_RS485_US:
                return "LRMS-RS485-" + tail;
            case CtesWFBL.MTYPE_LRLIGHT_EU:
            case CtesWFBL.MTYPE_LRLIGHT_US:
                return "LRLIGHT-" + tail;
        }

        // Unlisted types, every NX type included, get the empty string.
        return "";
    }

    /**
     * Retourne le nom du produit
     *
     * @param productType               Type du produit
     * @return                          Nom du produit
     */
    public static String getDisplayName(int productType) {
        // Display name by type. Some entries come from string resources through App, so the text
        // follows the app's locale; unlisted types return "".
        switch (productType) {
            case CtesWFBL.MTYPE_LRMB_EU:
            case CtesWFBL.MTYPE_LRMB_US:
                return "LR-MB";
            case CtesWFBL.MTYPE_LRBSTCOMPACT_EU:
                return "LR-MB-ETH";
            case CtesWFBL.MTYPE_LR_BST_REACT_US:
            case CtesWFBL.MTYPE_LR_BST_REACT_EU:
                return "LR-BST-REACT";
            case CtesWFBL.MTYPE_LR_BST_REACT_4G_EU:
            case CtesWFBL.MTYPE_LR_BST_REACT_4G_US:
            case CtesWFBL.MTYPE_LR_BST_REACT_4G_AU:
                return "LR-BST-REACT-4G";
            case CtesWFBL.MTYPE_LR_BST_AUTONOMOUS_US:
            case CtesWFBL.MTYPE_LR_BST_AUTONOMOUS_EU:
                return "LR-BST-Autonome";
            case CtesWFBL.MTYPE_LRMB_10_EU:
            case CtesWFBL.MTYPE_LRMB_10_US:
                return "LR-MB-10";
            case CtesWFBL.MTYPE_WFIS:
                return "WF-IS";
            case CtesWFBL.MTYPE_LR_BST_25_EU:
            case CtesWFBL.MTYPE_LR_BST_25_US:
                return "LR-BST";
            case CtesWFBL.MTYPE_WFMB_EU:
            case CtesWFBL.MTYPE_WFMB_US:
                return "WF-MB";
            case CtesWFBL.MTYPE_LRMB_30_EU:
            case CtesWFBL.MTYPE_LRMB_30_US:
                return "LR-MB-30";
            case CtesWFBL.MTYPE_BLPC:
                return App.getInstance().getString(R.string.poolTimer);
            case CtesWFBL.MTYPE_LRPC_EU:
                return App.getInstance().getString(R.string.poolCommand);
            case CtesWFBL.MTYPE_LRPH:
                return "BPC2";
            case CtesWFBL.MTYPE_IPX:
                return "IPX";
            case CtesWFBL.MTYPE_LRMS_EU:
            case CtesWFBL.MTYPE_LRMS_US:
                return "LR-MS";
            case CtesWFBL.MTYPE_LRFL_EU:
            case CtesWFBL.MTYPE_LRFL_US:
                return "LR-FL";
            case CtesWFBL.MTYPE_LRPG_EU:
                return App.getInstance().getString(R.string.indoorAnalyzer);
            case CtesWFBL.MTYPE_LRPG2_EU:
                return App.getInstance().getString(R.string.indoorAnalyzer);
            case CtesWFBL.MTYPE_LRPS_WAN:
                return App.getInstance().getString(R.string.poolSense) + " WAN";
            case 148:
                return App.getInstance().getString(R.string.oAssist);
            case CtesWFBL.MTYPE_LRPC_VS_EU:
                return App.getInstance().getString(R.string.poolCommand) + " VS";
            case CtesWFBL.MTYPE_LRPC_VS2_EU:
                return App.getInstance().getString(R.string.poolCommand) + " VS2";
            case CtesWFBL.MTYPE_LRPB_VS_EU:
                return App.getInstance().getString(R.string.poolBox) + " VS";
            case CtesWFBL.MTYPE_LRPB_LT_EU:
                return App.getInstance().getString(R.string.oAssistIn);
            case CtesWFBL.MTYPE_LRIS_EU:
            case CtesWFBL.MTYPE_LRIS_US:
                return "LR-IS";
            case CtesWFBL.MTYPE_BLIS:
                return "BL-IS";
            case CtesWFBL.MTYPE_LR_BST_4G_EU:
            case CtesWFBL.MTYPE_LR_BST_4G_US:
                return "LR-BST-4G";
            case CtesWFBL.MTYPE_LRIP_FL_EU:
            case CtesWFBL.MTYPE_LRIP_FL_US:
                return "LR-IP-FL";
            case CtesWFBL.MTYPE_LRNIV_EU:
            case CtesWFBL.MTYPE_LRNIV_US:
                return App.getInstance().getString(R.string.waterLevelRegulator);
            case CtesWFBL.MTYPE_LRPR_EU:
            case CtesWFBL.MTYPE_LRPR_US:
                return App.getInstance().getString(R.string.pressureAnalyzer);
            case CtesWFBL.MTYPE_LRIP_WAN:
                return "LR-IP-WAN";
            case CtesWFBL.MTYPE_LRIP_EU:
            case CtesWFBL.MTYPE_LRIP_US:
                return "LR-IP";
            case CtesWFBL.MTYPE_BLIP:
                return "BL-IP";
            case CtesWFBL.MTYPE_WFIP_EU:
            case CtesWFBL.MTYPE_WFIP_US:
                return "WF-IP";
            case CtesWFBL.MTYPE_LRNIV_DIN:
            case CtesWFBL.MTYPE_LRNIV_DIN_US:
                return App.getInstance().getString(R.string.waterLevelRegulator);
            case CtesWFBL.MTYPE_LRAG_EU:
            case CtesWFBL.MTYPE_LRAG_US:
                return "LR-AG";
            case CtesWFBL.MTYPE_BLAG:
                return "BL-AG";
            case CtesWFBL.MTYPE_TAGGY:
                return "TAGGY";
            case CtesWFBL.MTYPE_BLIP2:
                return "BL-KR V2.0";
            case CtesWFBL.MTYPE_BLNR:
                return "BL-NR";
            case CtesWFBL.MTYPE_LRCAN_EU:
            case CtesWFBL.MTYPE_LRCAN_US:
                return App.getInstance().getString(R.string.canAnalyzer);
            case CtesWFBL.MTYPE_SMART_IS:
                return "Smart-IS";
            case CtesWFBL.MTYPE_WFOL:
                return "WF-OL";
            case CtesWFBL.MTYPE_BLOL:
                return "BL-OL";
            case CtesWFBL.MTYPE_JORO:
                return "WooBee";
            case CtesWFBL.MTYPE_LROL_EU:
            case CtesWFBL.MTYPE_LROL_US:
                return App.getInstance().getString(R.string.oPilot);
            case CtesWFBL.MTYPE_LR_POOL_EXTENDER:
            case CtesWFBL.MTYPE_LR_POOL_EXTENDER_US:
                return App.getInstance().getString(R.string.expansionModule);
            case CtesWFBL.MTYPE_LRMS_RS485DIN_EU:
            case CtesWFBL.MTYPE_LRMS_RS485DIN_US:
                return App.getInstance().getString(R.string.powerAnalyzer);
            case CtesWFBL.MTYPE_LRMS_RS485_EU:
            case CtesWFBL.MTYPE_LRMS_RS485_US:
                return "LR-MS-RS485";
            case CtesWFBL.MTYPE_LRLIGHT_EU:
            case CtesWFBL.MTYPE_LRLIGHT_US:
                return "LR-LIGHT";
        }

        return "";
    }

    // ****************************************************************
    //
    // Public Methods
    //
    // ****************************************************************

    /**
     * Check that the programming has been sent and has not been modified since
     *
     * @return  True if the programming has been sent|False Otherwise
     */
    public boolean dataHasBeenSent() {
        // Equal update and send timestamps count as sent; an update later than the last send makes
        // this false.
        return generalData.hasBeenSent() && getProgrammingLastUpdatedAt() <= getProgrammingLastSentAt();
    }

    public long getProgrammingLastUpdatedAt() {
        // Both timestamps go through WFBLUtils.getDateMillis, so the comparison above is in
        // milliseconds.
        return WFBLUtils.getDateMillis(generalData.getProgrammingUpdatedAt());
    }

    public long getProgrammingLastSentAt() {
        return WFBLUtils.getDateMillis(generalData.getProgrammingSentAt());
    }

    public FrameManager getFrameManager() {
        return mFrameManager;
    }

    public A2EVoltageRegulatorFrameManager getIPXFrameManager() { return mA2EVoltageRegulatorFrameManager; }

    /**
     * Clones the product through its JSON encoding.
     *
     * @return  Cloned Product
     */
    @Override
    public Product clone() {
        // The copy is built through the local JSON shape, so only what jsonEncode writes reaches
        // DataManager.initFromJSON; transient fields such as the requester are not carried.
        JSONObject object = new JSONObject();

        jsonEncode(object);

        return DataManager.getInstance().initFromJSON(object);
    }

    // ****************************************************************
    //
    // Helper methods
    //
    // ****************************************************************

    /**
     * Passe la centrale hors ligne et notifie l'erreur
     */
    protected void notifyError() {
        // Posts ERROR_COM with a bundle on the default EventBus; the bundle carries "phase" only
        // when a requester had been stored before.
        Bundle bundle = new Bundle();

        // Offline is set before posting, so subscribers that read the product see the offline
        // state.
        communicationData.setOffLine();

        // The phase belongs to the requester stored by an earlier call; the call that failed to
        // find a channel did not replace it.
        if (getRequester() != null) {
            bundle.putInt("phase", getRequester().getPhase());
        }

        EventBus.getDefault().post(new ProductEvent(this, ProductEvent.ERROR_COM, bundle));
    }

    /**
     * @return Returns the client's requester
     */
    public Requester getRequester() {
        return requester;
    }

    /**
     * Permet de setter le requester
     *
     * @param requester Requester de la centrale
     */
    public void setRequester(Requester requester) {
        // Lets outside code install a requester directly; the next protocol call on this product
        // replaces it.
        this.requester = requester;
    }

    @Override
    public void identification() {
        // Plain delegation: the generic choice is used as returned.
        Requester requester = this.getPrefferedRequester();

        if (requester != null) {
            this.requester = requester;
            requester.identification();
        } else {
            notifyError();
        }
    }

    @Override
    public void identificationInstall() {
        // The generic choice only tells whether any channel exists; the work goes over Bluetooth,
        // with the IPX requester for the IPX type and the plain one otherwise.
        if (this.getPrefferedRequester() != null) {
            if (manufacturerData.getType() != CtesWFBL.MTYPE_IPX) {
                this.requester = new BluetoothRequester(this);
            } else {
                this.requester = new BluetoothIPXRequester(this);
            }

            this.requester.identificationInstall();
        } else {
            notifyError();
        }
    }

    @Override
    public void exitBleInstall(String wifiMacAddress, int base64Length) {
        // Plain delegation; the overload below forwards the extra flag unchanged, and the WiFi
        // install variants follow the same pattern.
        Requester requester = this.getPrefferedRequester();

        if (requester != null) {
            this.requester = requester;
            requester.exitBleInstall(wifiMacAddress, base64Length);
        } else {
            notifyError();
        }
    }

    @Override
    public void exitBleInstall(String wifiMacAddress, int base64Length, boolean isIC) {
        Requester requester = this.getPrefferedRequester();

        if (requester != null) {
            this.requester = requester;
            requester.exitBleInstall(wifiMacAddress, base64Length, isIC);
        } else {
            notifyError();
        }
    }

    @Override
    public void exitWiFiInstall() {
        Requester requester = this.getPrefferedRequester();

        if (requester != null) {
            this.requester = requester;
            requester.exitWiFiInstall();
        } else {
            notifyError();
        }
    }

    @Override
    public void exitWiFiInstall(InstalleWFEnAP params) {
        Requester requester = this.getPrefferedRequester();

        if (requester != null) {
            this.requester = requester;
            requester.exitWiFiInstall(params);
        } else {
            notifyError();
        }
    }

    @Override
    public void exitWiFiInstall(InstalleWFEnClient params) {
        Requester requester = this.getPrefferedRequester();

        if (requester != null) {
            this.requester = requester;
            requester.exitWiFiInstall(params);
        } else {
            notifyError();
        }
    }

    @Override
    public void getHotspots() {
        Requester requester = this.getPrefferedRequester();

        if (requester != null) {
            // These five relay types list hotspots over plain Bluetooth whatever channel was
            // chosen; other types use the generic choice.
            if (manufacturerData.getType() == CtesWFBL.MTYPE_LRMB_EU ||
                manufacturerData.getType() == CtesWFBL.MTYPE_LRMB_US ||
                manufacturerData.getType() == CtesWFBL.MTYPE_LRBSTCOMPACT_EU ||
                manufacturerData.getType() == CtesWFBL.MTYPE_LRMB_10_EU ||
                manufacturerData.getType() == CtesWFBL.MTYPE_LRMB_30_EU
            ) {
                requester = new BluetoothRequester(this);
            }

            this.requester = requester;
            requester.getHotspots();
        } else {
            notifyError();
        }
    }

    @Override
    public void wifiConfig(String ssid, Hotspot hotspot, String password) {
        Requester requester = this.getPrefferedRequester();

        if (requester != null) {
            // The same five relay types as in getHotspots receive their WiFi credentials over
            // Bluetooth.
            if (manufacturerData.getType() == CtesWFBL.MTYPE_LRMB_EU ||
                manufacturerData.getType() == CtesWFBL.MTYPE_LRMB_US ||
                manufacturerData.getType() == CtesWFBL.MTYPE_LRBSTCOMPACT_EU ||
                manufacturerData.getType() == CtesWFBL.MTYPE_LRMB_10_EU ||
                manufacturerData.getType() == CtesWFBL.MTYPE_LRMB_30_EU
            ) {
                requester = new BluetoothRequester(this);
            }

            this.requester = requester;
            requester.wifiConfig(ssid, hotspot, password);
        } else {
            notifyError();
        }
    }

    @Override
    public void writeName(String name) {
        Requester requester = this.getPrefferedRequester();

        if (requester != null) {
            this.requester = requester;
            requester.writeName(name);
        } else {
            notifyError();
        }
    }

    @Override
    public void writeInternetParams(GeneralData data, boolean useDHCP) {
        // Asks for a local channel: the IPX requester for IPX, then Bluetooth, then the local
        // network; if none applies, the generic choice is used.
        Requester requester = this.getPrefferedRequester(Requester.RequesterType.local);

        if (requester != null) {
            this.requester = requester;
            requester.writeInternetParams(data, useDHCP);
        } else {
            notifyError();
        }
    }

    @Override
    public void inventory() {
        Requester requester = this.getPrefferedRequester();

        if (requester != null) {
            this.requester = requester;
            requester.inventory();
        } else {
            notifyError();
        }
    }

    @Override
    public void readSecurityCode() {
        Requester requester = this.getPrefferedRequester();

        if (requester != null) {
            // Every type except IPX reads the security code over plain Bluetooth; IPX keeps its
            // generic IPX requester.
            if (manufacturerData.getType() != CtesWFBL.MTYPE_IPX) {
                requester = new BluetoothRequester(this);
            }

            this.requester = requester;
            requester.readSecurityCode();
        } else {
            notifyError();
        }
    }

    @Override
    public void writeSecurityCode(int securityCode) {
        Requester requester = this.getPrefferedRequester();

        if (requester != null) {
            // Same override as readSecurityCode.
            if (manufacturerData.getType() != CtesWFBL.MTYPE_IPX) {
                requester = new BluetoothRequester(this);
            }

            this.requester = requester;
            requester.writeSecurityCode(securityCode);
        } else {
            notifyError();
        }
    }

    @Override
    public void readConfiguration() {
        Requester requester = this.getPrefferedRequester();

        if (requester != null) {
            this.requester = requester;
            requester.readConfiguration();
        } else {
            notifyError();
        }
    }

    @Override
    public void writeConfiguration(Product product, Requester.RequesterType requesterType) {
        // The requested channel picks the requester, but the requester itself receives null as its
        // type argument.
        Requester prefferedRequester = getPrefferedRequester(requesterType);
        if (prefferedRequester != null) {
            this.requester = prefferedRequester;
            this.requester.writeConfiguration(product, null);
            return;
        }
        notifyError();
    }

    @Override
    public void readState(Requester.RequesterType requesterType) {
        // Unlike writeConfiguration, the requested type is forwarded to the requester as well.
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
        // Always asks for a local channel first.
        Requester prefferedRequester = getPrefferedRequester(Requester.RequesterType.local);
        if (prefferedRequester != null) {
            this.requester = prefferedRequester;
            this.requester.readWifiStatus();
            return;
        }
        notifyError();
    }

    public void detectionControl(Object obj) {
        // Both detection methods only mark the product offline and post the error event; no
        // requester is involved.
        notifyError();
    }

    public void detectionState() {
        notifyError();
    }

    @Override
    public void association(CommandeAssociation commandeAssociation) {
        Requester prefferedRequester = getPrefferedRequester();
        if (prefferedRequester != null) {
            // Association of any type but IPX goes over plain Bluetooth.
            if (this.manufacturerData.getType() != CtesWFBL.MTYPE_IPX) {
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
            // Relays keep the generic choice, which is HTTP unless one of its nearby-Bluetooth
            // tests matched; other non-IPX types dissociate over plain Bluetooth.
            if (isRelayProduct()) {
                this.requester = prefferedRequester;
                this.requester.dissociation(commandeAssociation);
                return;
            }
            if (this.manufacturerData.getType() != CtesWFBL.MTYPE_IPX) {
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
        // Routed like dissociation for non-relay types, and forwarded to the requester's
        // dissociation method with the same command object.
        Requester prefferedRequester = getPrefferedRequester();
        if (prefferedRequester != null) {
            if (this.manufacturerData.getType() != CtesWFBL.MTYPE_IPX) {
                prefferedRequester = new BluetoothRequester(this);
            }
            this.requester = prefferedRequester;
            this.requester.dissociation(commandeAssociation);
            return;
        }
        notifyError();
    }

    @Override
    public void testLora(String parameter) {
        // Any available channel enables the test, which then runs over plain Bluetooth, IPX
        // included.
        if (getPrefferedRequester() != null) {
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
            // Pool and level sensor types, and any model with no outputs, read over plain
            // Bluetooth; unlike readSensorsValue, this list includes the RS485 types.
            if (this.manufacturerData.getType() == 148 || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRMPC_EU || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRPC_EU || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRPG_EU || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRPR_EU || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRPR_US || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRPC_VS_EU || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRPC_VS2_EU || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRPB_LT_EU || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRPG2_EU || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRPS_WAN || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRPB_VS_EU || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRNIV_EU || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRNIV_US || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRNIV_DIN || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRNIV_DIN_US || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_RS485_EU || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_RS485_US || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRPH || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRCAN_US || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRCAN_EU || this.manufacturerData.getNbOut() == 0) {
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
            // Same rule as readSensorValue without the RS485 types, which here keep the generic
            // choice.
            if (this.manufacturerData.getType() == 148 || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRMPC_EU || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRPC_EU || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRPG_EU || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRPR_EU || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRPR_US || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRPC_VS_EU || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRPC_VS2_EU || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRPB_LT_EU || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRPG2_EU || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRPS_WAN || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRPB_VS_EU || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRNIV_EU || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRNIV_US || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRNIV_DIN || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRNIV_DIN_US || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRPH || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRCAN_EU || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRCAN_US || this.manufacturerData.getNbOut() == 0) {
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
            // A narrower list that also includes the LRAG types; the pool timer types keep the
            // generic choice.
            if (this.manufacturerData.getType() == 148 || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRPG_EU || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRPR_EU || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRPR_US || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRPB_LT_EU || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRPG2_EU || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRPS_WAN || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRPB_VS_EU || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRNIV_EU || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRNIV_US || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRNIV_DIN || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRNIV_DIN_US || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRAG_EU || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRAG_US) {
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
        // Always plain Bluetooth once any channel exists.
        if (getPrefferedRequester() != null) {
            this.requester = new BluetoothRequester(this);
            this.requester.resetSensorData(sensorIndex);
            return;
        }
        notifyError();
    }

    @Override
    public void ackOutputsAlerts() {
        // Plain delegation, as for ackInputsAlerts below.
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
        // Always plain Bluetooth once any channel exists.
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
            // Type 148, LRPG, LRPB_LT, LRPG2, LRPS_WAN and LRPB_VS calibrate over plain Bluetooth;
            // eraseSensorCalibration uses the same list.
            if (this.manufacturerData.getType() == 148 || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRPG_EU || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRPB_LT_EU || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRPG2_EU || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRPS_WAN || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRPB_VS_EU) {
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
            if (this.manufacturerData.getType() == 148 || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRPG_EU || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRPB_LT_EU || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRPG2_EU || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRPS_WAN || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRPB_VS_EU) {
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
            // Only the RS485 sensor types switch to Bluetooth.
            if (this.manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_RS485_EU || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_RS485_US) {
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
            // Only an HTTP choice is replaced by Bluetooth, so setup never goes through HTTP; a
            // Bluetooth or IPX choice is kept.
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
            // Same rule as setupRead.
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
            // The five relay types that configure their network read it over Bluetooth, as in
            // getHotspots.
            if (this.manufacturerData.getType() == CtesWFBL.MTYPE_LRMB_EU || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRMB_US || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRBSTCOMPACT_EU || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRMB_10_EU || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRMB_30_EU) {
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
            // Same five types as readNetworkConfiguration.
            if (this.manufacturerData.getType() == CtesWFBL.MTYPE_LRMB_EU || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRMB_US || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRBSTCOMPACT_EU || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRMB_10_EU || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRMB_30_EU) {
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
            // The IPX inventory calls go over plain Bluetooth for every non-IPX type, like most
            // maintenance calls below.
            if (this.manufacturerData.getType() != CtesWFBL.MTYPE_IPX) {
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
            if (this.manufacturerData.getType() != CtesWFBL.MTYPE_IPX) {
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
            if (this.manufacturerData.getType() != CtesWFBL.MTYPE_IPX) {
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
            // Cellular relays switch to Bluetooth; other types keep the generic choice.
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
            // LoRaWAN settings of non-IPX types are written over plain Bluetooth.
            if (this.manufacturerData.getType() != CtesWFBL.MTYPE_IPX) {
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
            // A factory reset of any non-IPX type goes over plain Bluetooth.
            if (this.manufacturerData.getType() != CtesWFBL.MTYPE_IPX) {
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
            // Maintenance reads and writes follow the same IPX rule as factoryReset.
            if (this.manufacturerData.getType() != CtesWFBL.MTYPE_IPX) {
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
            if (this.manufacturerData.getType() != CtesWFBL.MTYPE_IPX) {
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
        // Always plain Bluetooth once any channel exists, IPX included.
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
            // Same IPX rule as factoryReset.
            if (this.manufacturerData.getType() != CtesWFBL.MTYPE_IPX) {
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
            // Same IPX rule as factoryReset.
            if (this.manufacturerData.getType() != CtesWFBL.MTYPE_IPX) {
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
        // With a requested type, a matching channel is tried first. A local request with neither
        // Bluetooth nor network, or a remote request without the web server, falls through to the
        // generic choice.
        if (requesterType != null) {
            switch (requesterType) {
                case local:
                    if (manufacturerData.getType() == CtesWFBL.MTYPE_IPX) {
                        // An IPX product needs a non-null IPX section here; the robot sub-type
                        // gets its own requester and every other sub-type the IPX one.
                        return ipxData.getmIpxType() == CtesWFBL.MIPXTYPE_SWEELER_ROBOT ? new BluetoothSweelerRobotRequester(this) : new BluetoothIPXRequester(this);
                    }
                    // For a local request Bluetooth is preferred over the local network.
                    if (communicationData.isByBluetooth()) {
                        return new BluetoothRequester(this);
                    }
                    if (communicationData.isByNet()) {
                        return new HttpRequester(this);
                    }
                    break;
                case remote:
                    // A remote request uses HTTP only when the web server route is flagged.
                    if (communicationData.isByWebSrv()) {
                        return new HttpRequester(this);
                    }
                    break;
                default:
                    break;
            }
        }
        // The generic choice runs its checks in order and returns the first match.
        if (manufacturerData.getType() == CtesWFBL.MTYPE_IPX) {
            return ipxData.getmIpxType() == CtesWFBL.MIPXTYPE_SWEELER_ROBOT ? new BluetoothSweelerRobotRequester(this) : new BluetoothIPXRequester(this);
        } else if (App.getInstance().isConnectedGardenBased() && communicationData.isByBluetooth() && DataManager.getInstance().getNearbyBluetoothDevice(this) != null && generalData.getRssi() >= 3) {
            return new BluetoothRequester(this);
        } else {
            // In a pool-based app the same test applies only to battery types and needs a signal
            // level of at least 4.
            if (App.getInstance().isConnectedPoolBased() && isBattery() && communicationData.isByBluetooth() && DataManager.getInstance().getNearbyBluetoothDevice(this) != null && generalData.getRssi() >= 4) {
                return new BluetoothRequester(this);
            }
            // Relays get HTTP even when neither network flag is set.
            if (isRelayProduct()) {
                return new HttpRequester(this);
            }
            // Either network flag leads to HTTP, so for non-relays HTTP takes priority over
            // Bluetooth once the nearby tests have failed.
            if (communicationData.isByNet() || communicationData.isByWebSrv()) {
                return new HttpRequester(this);
            }
            if (communicationData.isByBluetooth()) {
                return new BluetoothRequester(this);
            }
            // No channel at all; the callers then call notifyError.
            return null;
        }
    }

    @Override
    public void startBusScan(JSONObject json) {
        // Always plain Bluetooth once any channel exists.
        if (getPrefferedRequester() != null) {
            this.requester = new BluetoothRequester(this);
            this.requester.startBusScan(json);
            return;
        }
        notifyError();
    }

    private Requester getPrefferedRequester() {
        // The generic choice, with no requested channel.
        return getPrefferedRequester(null);
    }

    // The level is the number of thresholds of the matching table that the voltage reaches.
    public int getBatteryLevel() {
        // A missing reading gives level 0.
        Integer batteryVoltage = this.generalData.getBatteryVoltage();
        if (batteryVoltage == null) {
            return 0;
        }
        int voltage = this.generalData.getBatteryVoltage().intValue();
        // An undefined power source is replaced by the type's default and stored, so reading the
        // level can change generalData. If the default is also undefined, the 9V table applies
        // unless a type or cellular branch matches first.
        if (this.generalData.getPowerSourceType() == GeneralData.PowerSourceType.undefined) {
            this.generalData.setPowerSourceType(defaultPowerSourceType());
        }
        // The Saft lithium source is tested before any type check, so it overrides the
        // type-specific tables below.
        if (this.generalData.getPowerSourceType() == GeneralData.PowerSourceType.lithiumSaft3V65) {
            int level = 0;
            while (true) {
                int[] levels = BATTERY_LEVELS_LITHIUM_SAFT_3V65;
                // Counting stops at the first threshold not reached or after the fifth; a reading
                // of 370 reaches 346, 359 and 366 and stops at 379, giving 3.
                if (level >= levels.length || voltage < levels[level]) {
                    return level;
                }
                level++;
            }
        } else if (this.manufacturerData.getType() == 148 || this.manufacturerData.getType() == CtesWFBL.MTYPE_LRPS_WAN) {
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
                    // This branch and the next break and return after the loop instead of
                    // returning inside it; the count is the same.
                    break;
                }
                level++;
            }
            return level;
        } else {
            // Every remaining case, including an undefined power source, uses the 9V table.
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
        // The secondary source gets the same default-filling step, then the enum computes the
        // level from the secondary voltage.
        if (this.generalData.getSecondaryPowerSourceType() == GeneralData.PowerSourceType.undefined) {
            this.generalData.setSecondaryPowerSourceType(defaultSecondaryPowerSourceType());
        }
        return this.generalData.getSecondaryPowerSourceType().getBatteryLevel(this.generalData.getSecondaryBatteryVoltage());
    }

    public int batteryLevelToBatteryVoltage(int level, boolean flag) {
        // Converts a level back to a voltage through the primary power source type; the flag is
        // passed through to the enum unchanged.
        return this.generalData.getPowerSourceType().batteryLevelToBatteryVoltage(level, flag);
    }

    public int secondaryBatteryLevelToBatteryVoltage(int level, boolean flag) {
        return this.generalData.getSecondaryPowerSourceType().batteryLevelToBatteryVoltage(level, flag);
    }

    // LoRa link quality as an icon; getLoraStatus chooses the value.
    public enum LoraStatus {
        never,
        good,
        average,
        bad;

        /**
         * Each value maps to one drawable, loaded through App on each call.
         */
        public Drawable getImage() {
            Drawable result = null;
            switch (this) {
                case never: {
                    result = ContextCompat.getDrawable(App.getInstance(), R.drawable.lora_status_none);
                    break;
                }
                case good: {
                    result = ContextCompat.getDrawable(App.getInstance(), R.drawable.lora_status_good);
                    break;
                }
                case average: {
                    result = ContextCompat.getDrawable(App.getInstance(), R.drawable.lora_status_average);
                    break;
                }
                case bad: {
                    result = ContextCompat.getDrawable(App.getInstance(), R.drawable.lora_status_bad);
                    break;
                }
            }
            return result;
        }
}

    // battery management
    public boolean isBatteryAlert() {
        // A threshold of -1 means the source has no alert, and a missing reading also gives none.
        // With a threshold of 50, a reading of 48 raises the alert and 50 does not.
        return ((generalData.getPowerSourceType().getBatteryVoltageAlertThreshold() != -1) &&
                (generalData.getBatteryVoltage() != null) &&
                (generalData.getBatteryVoltage().intValue() < generalData.getPowerSourceType().getBatteryVoltageAlertThreshold()));
    }

    public boolean isSecondaryBatteryAlert() {
        // Same rule for the secondary source, without a null check on its reading.
        return ((generalData.getSecondaryPowerSourceType().getBatteryVoltageAlertThreshold() != -1) &&
                (generalData.getSecondaryBatteryVoltage() < generalData.getSecondaryPowerSourceType().getBatteryVoltageAlertThreshold()));
    }

    public boolean hasSecondaryPowerSource() {
        // Reports a secondary source once its type is set; getSecondaryBatteryLevel fills in the
        // default when it is undefined.
        return (generalData.getSecondaryPowerSourceType() != GeneralData.PowerSourceType.undefined);
    }

    public boolean isSecondaryPowerSourceConfigurable() {
        // Only the two LRNIV types, which are also the only ones with a secondary default.
        return (manufacturerData.getType() == CtesWFBL.MTYPE_LRNIV_EU || manufacturerData.getType() == CtesWFBL.MTYPE_LRNIV_US);
    }

    // specific
    public boolean typeIsNewDFU() {
        // The listed types plus every LoRa child and instance NX type; many listed types repeat
        // entries isLoRaChild already covers.
        boolean result =    (manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_EU) ||
                            (manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_US) ||
                            (manufacturerData.getType() == CtesWFBL.MTYPE_LRIP_FL_EU) ||
                            (manufacturerData.getType() == CtesWFBL.MTYPE_LRIP_FL_US) ||
                            (manufacturerData.getType() == CtesWFBL.MTYPE_LRIS_EU) ||
                            (manufacturerData.getType() == CtesWFBL.MTYPE_LRIS_US) ||
                            (manufacturerData.getType() == CtesWFBL.MTYPE_JORO) ||
                            (manufacturerData.getType() == CtesWFBL.MTYPE_LRIP_WAN) ||
                            (manufacturerData.getType() == 148) ||
                            (manufacturerData.getType() == CtesWFBL.MTYPE_LRMPC_EU) ||
                            (manufacturerData.getType() == CtesWFBL.MTYPE_LRPC_EU) ||
                            (manufacturerData.getType() == CtesWFBL.MTYPE_LRPG_EU) ||
                            (manufacturerData.getType() == CtesWFBL.MTYPE_LRPR_EU) ||
                            (manufacturerData.getType() == CtesWFBL.MTYPE_LRPR_US) ||
                            (manufacturerData.getType() == CtesWFBL.MTYPE_LRAG_EU) ||
                            (manufacturerData.getType() == CtesWFBL.MTYPE_LRAG_US) ||
                            (manufacturerData.getType() == CtesWFBL.MTYPE_LROL_EU) ||
                            (manufacturerData.getType() == CtesWFBL.MTYPE_LROL_US) ||
                            (manufacturerData.getType() == CtesWFBL.MTYPE_LRPC_VS_EU) ||
                            (manufacturerData.getType() == CtesWFBL.MTYPE_LRPC_VS2_EU) ||
                            (manufacturerData.getType() == CtesWFBL.MTYPE_BLPC) ||
                            (manufacturerData.getType() == CtesWFBL.MTYPE_LRPB_LT_EU) ||
                            (manufacturerData.getType() == CtesWFBL.MTYPE_LRPG2_EU) ||
                            (manufacturerData.getType() == CtesWFBL.MTYPE_LRPS_WAN) ||
                            (manufacturerData.getType() == CtesWFBL.MTYPE_LRPB_VS_EU) ||
                            (manufacturerData.getType() == CtesWFBL.MTYPE_LRNIV_EU) ||
                            (manufacturerData.getType() == CtesWFBL.MTYPE_LRNIV_US) ||
                            (manufacturerData.getType() == CtesWFBL.MTYPE_LRLIGHT_EU) ||
                            (manufacturerData.getType() == CtesWFBL.MTYPE_LRLIGHT_US) ||
                            (manufacturerData.getType() == CtesWFBL.MTYPE_LR_POOL_EXTENDER) ||
                            (manufacturerData.getType() == CtesWFBL.MTYPE_LR_POOL_EXTENDER_US) ||
                            (manufacturerData.getType() == CtesWFBL.MTYPE_LRNIV_DIN) ||
                            (manufacturerData.getType() == CtesWFBL.MTYPE_LRNIV_DIN_US) ||
                            (manufacturerData.getType() == CtesWFBL.MTYPE_LRPH) ||
                            (manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_RS485DIN_EU) ||
                            (manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_RS485DIN_US) ||
                            isLoRaChild() ||
                            (isNXProduct());
        return result;
    }

    public GeneralData.PowerSourceType defaultPowerSourceType() {
        GeneralData.PowerSourceType result;
        // Default power source by type, applied by getBatteryLevel when none is set; unlisted
        // types get lithium3V6 if the instance isNXProduct accepts them and undefined otherwise.
        switch (manufacturerData.getType()) {
            case CtesWFBL.MTYPE_WFMB_EU:
            case CtesWFBL.MTYPE_LRMB_EU:
            case CtesWFBL.MTYPE_LRBSTCOMPACT_EU:
            case CtesWFBL.MTYPE_WFMB_US:
            case CtesWFBL.MTYPE_LRMB_US:
            case CtesWFBL.MTYPE_LRMB_10_EU:
            case CtesWFBL.MTYPE_LRMB_10_US:
            case CtesWFBL.MTYPE_WFIS:
            case CtesWFBL.MTYPE_LRMB_30_EU:
            case CtesWFBL.MTYPE_LRMB_30_US:
            case CtesWFBL.MTYPE_LRPG_EU:
            case CtesWFBL.MTYPE_LRPB_LT_EU:
            case CtesWFBL.MTYPE_BLIS:
            case CtesWFBL.MTYPE_LRIS_EU:
            case CtesWFBL.MTYPE_LRPB_VS_EU:
            case CtesWFBL.MTYPE_LRIS_US:
            case CtesWFBL.MTYPE_LRPG2_EU:
            case CtesWFBL.MTYPE_BLOL:
            case CtesWFBL.MTYPE_WFOL:
            case CtesWFBL.MTYPE_LROL_EU:
            case CtesWFBL.MTYPE_LRLIGHT_EU:
            case CtesWFBL.MTYPE_LRLIGHT_US:
            case CtesWFBL.MTYPE_LROL_US:
            case CtesWFBL.MTYPE_LR_POOL_EXTENDER:
            case CtesWFBL.MTYPE_LR_POOL_EXTENDER_US:
            case CtesWFBL.MTYPE_LRNIV_DIN:
            case CtesWFBL.MTYPE_LRNIV_DIN_US:
            case CtesWFBL.MTYPE_SMART_IS:
                result = GeneralData.PowerSourceType.alternativeCurrent24V;
                break;
            case CtesWFBL.MTYPE_LR_BST_25_EU:
            case CtesWFBL.MTYPE_LR_BST_25_US:
                result = GeneralData.PowerSourceType.lead4V2;
                break;
            case CtesWFBL.MTYPE_LR_BST_REACT_US:
            case CtesWFBL.MTYPE_LR_BST_REACT_EU:
            case CtesWFBL.MTYPE_LR_BST_REACT_4G_EU:
            case CtesWFBL.MTYPE_LR_BST_REACT_4G_US:
            case CtesWFBL.MTYPE_LR_BST_REACT_4G_AU:
                result = GeneralData.PowerSourceType.lithiumSaft3V65;
                break;
            case CtesWFBL.MTYPE_LR_BST_AUTONOMOUS_US:
            case CtesWFBL.MTYPE_LR_BST_AUTONOMOUS_EU:
                result = GeneralData.PowerSourceType.lithium7V2;
                break;
            case CtesWFBL.MTYPE_LRPC_EU:
            case CtesWFBL.MTYPE_BLPC:
            case CtesWFBL.MTYPE_LRPC_VS_EU:
            case CtesWFBL.MTYPE_LRPC_VS2_EU:
            case CtesWFBL.MTYPE_LRPH:
            case CtesWFBL.MTYPE_LRMS_RS485DIN_EU:
            case CtesWFBL.MTYPE_LRMS_RS485DIN_US:
            case CtesWFBL.MTYPE_IPX:
                result = GeneralData.PowerSourceType.alternativeCurrent220V;
                break;
            case CtesWFBL.MTYPE_LRIP_WAN:
            case CtesWFBL.MTYPE_LRPR_EU:
            case CtesWFBL.MTYPE_LRPR_US:
            case CtesWFBL.MTYPE_LRNIV_EU:
            case CtesWFBL.MTYPE_LRNIV_US:
            case CtesWFBL.MTYPE_LRMS_RS485_EU:
            case CtesWFBL.MTYPE_LRMS_RS485_US:
            case CtesWFBL.MTYPE_BLNR:
            case CtesWFBL.MTYPE_BLAG:
            case CtesWFBL.MTYPE_LRCAN_EU:
            case CtesWFBL.MTYPE_LRAG_EU:
            case CtesWFBL.MTYPE_LRAG_US:
            case CtesWFBL.MTYPE_LRMS_EU:
            case CtesWFBL.MTYPE_LRFL_EU:
            case CtesWFBL.MTYPE_LRMS_US:
            case CtesWFBL.MTYPE_LRFL_US:
            case CtesWFBL.MTYPE_LRIP_FL_EU:
            case CtesWFBL.MTYPE_LRIP_FL_US:
            case CtesWFBL.MTYPE_BLIP:
            case CtesWFBL.MTYPE_LRIP_EU:
            case CtesWFBL.MTYPE_LRIP_US:
            case CtesWFBL.MTYPE_WFIP_EU:
            case CtesWFBL.MTYPE_WFIP_US:
            case CtesWFBL.MTYPE_LRCAN_US:
                result = GeneralData.PowerSourceType.nineVolts;
                break;
            case CtesWFBL.MTYPE_LRPS_WAN:
            case 148:
            case CtesWFBL.MTYPE_JORO:
                result = GeneralData.PowerSourceType.tripleA;
                break;
            case CtesWFBL.MTYPE_TAGGY:
                result = GeneralData.PowerSourceType.lithium3V6;
                break;
            default: {
                if (isNXProduct()) {
                    result = GeneralData.PowerSourceType.lithium3V6;
                }
                else {
                    result = GeneralData.PowerSourceType.undefined;
                }
                break;
            }
        }
        return result;
    }

    public GeneralData.PowerSourceType defaultSecondaryPowerSourceType() {
        GeneralData.PowerSourceType result;
        // Only the LRNIV types have a secondary default, NiMH, the same value
        // setDefaultConfiguration writes for them.
        switch (manufacturerData.getType()) {
            case CtesWFBL.MTYPE_LRNIV_EU:
            case CtesWFBL.MTYPE_LRNIV_US:
                result = GeneralData.PowerSourceType.NiMH;
                break;
            default: {
                result = GeneralData.PowerSourceType.undefined;
                break;
            }
        }
        return result;
    }

    public GeneralData.PowerMode defaultSecondaryPowerSourceMode() {
        GeneralData.PowerMode result;
        // The matching secondary mode, turbine for LRNIV, which setDefaultConfiguration also
        // writes.
        switch (manufacturerData.getType()) {
            case CtesWFBL.MTYPE_LRNIV_EU:
            case CtesWFBL.MTYPE_LRNIV_US:
                result = GeneralData.PowerMode.turbine;
                break;
            default: {
                result = GeneralData.PowerMode.undefined;
                break;
            }
        }
        return result;
    }

    public boolean typeHasPhaseDetect() {
        // Only the pool extender types.
        return isLRPoolExtender();
    }

    // relay inventory
    public void handleInventoryUpdate() {
        // Pushes this relay's identity and network settings down to each associated device, then
        // for WFMB relays removes radio children that still name this relay as parent but are
        // missing from the inventory.
        if (relayInventory == null) {
            return;
        }
        for (String associatedDevice : relayInventory.associatedDevices) {
            // Each serial number in the inventory must resolve to a device through DataManager,
            // since the result is used without a null check.
            Product associatedProduct = DataManager.getInstance().getDevice(associatedDevice);
            // transmitting IDWeb
            associatedProduct.manufacturerData.setIDWeb(manufacturerData.getIDWeb());
            // Bluetooth children get a BLE address derived from their own serial number.
            if (associatedProduct.isBluetooth()) {
                associatedProduct.manufacturerData.setBleAddress(associatedProduct.manufacturerData.getBleAddressFromSN());
            }
            // transmitting general data
            associatedProduct.generalData.setWebSrv(generalData.getWebSrv());
            associatedProduct.generalData.setWebGID(generalData.getWebGID());
            associatedProduct.generalData.setWebURL(generalData.getWebURL());
            associatedProduct.generalData.setWebSite(generalData.getWebSite());
            associatedProduct.generalData.setSsidInstall(generalData.getSsidInstall());
            // The parent serial number and firmware version copied here are what hasCellularParent
            // and the WiFi HTTP and TCP tests later read for this child.
            associatedProduct.generalData.setParentSN(manufacturerData.getSN());
            associatedProduct.generalData.setParentMajorVSoft(manufacturerData.getMajorVSoft());
            // transmitting communication data
            associatedProduct.communicationData.setIPAddress(communicationData.getIPAddress());
            // The network flags are copied as well, so the child's requester choice follows the
            // relay's connectivity.
            associatedProduct.communicationData.setByNet(communicationData.isByNet());
            associatedProduct.communicationData.setByWebSrv(communicationData.isByWebSrv());
        }
        // Only WFMB relays prune their children.
        if ((manufacturerData.getType() == CtesWFBL.MTYPE_WFMB_EU) || (manufacturerData.getType() == CtesWFBL.MTYPE_WFMB_US)) {
            // The loop walks a shallow copy of the device list, so removals made through
            // DataManager during the loop do not alter the list being iterated.
            ArrayList<Product> products = (ArrayList<Product>)DataManager.getInstance().getDevicesList().clone();
            for (Product lora : products) {
                if (lora.isRadioProduct() && lora.generalData.getParentSN().equals(manufacturerData.getSN()) && !relayInventory.containsSN(lora.manufacturerData.getSN())) {
                    // A child is removed through NetworkingModule when this relay is IJC
                    // compatible and a user token exists, or dropped locally when it is not IJC
                    // compatible; an IJC compatible relay without a token leaves the child in
                    // place.
                    if (isIJCCompatible()) {
                        if (!App.getInstance().getUserToken().isEmpty()) {
                            NetworkingModule.INSTANCE.removeProduct(lora, true, null);
                        }
                    }
                    else {
                        DataManager.getInstance().dropProduct(lora);
                        DataManager.getInstance().dropCurrent(lora);
                    }
                }
            }
        }
    }

    public Product.LoraStatus getLoraStatus() {
        // Rates the radio link from the dialog interval in minutes; the result stays never unless
        // a branch below changes it.
        Product.LoraStatus result = Product.LoraStatus.never;
        // The parent's type is derived even on branches that do not use it.
        int parentType = WFBLUtils.getTypeFromSerialNumber(generalData.getParentSN());
        long delay;
        delay = communicationData.getDialogTimeIntervalInMin();
        if (this.isLoRaChild()) {
            // A child that has never exchanged a radio message stays never.
            if (WFBLUtils.getDateMillis(communicationData.getLastRadioCommunication()) > 0) {
                if (isCellular(parentType)) {
                    // 1440 minutes is one day; children behind a cellular parent get a one-day
                    // window and no average state.
                    if (delay < 1440) {
                        result = Product.LoraStatus.good;
                    }
                    else {
                        result = Product.LoraStatus.bad;
                    }
                }
                else {
                    // Other children: under 5 minutes is good, 5 to 9 average, 10 or more bad.
                    if (delay < 5) {
                        result = Product.LoraStatus.good;
                    }
                    else if (delay < 10) {
                        result = Product.LoraStatus.average;
                    }
                    else {
                        result = Product.LoraStatus.bad;
                    }
                }
            }
        }
        else if (this.isLoRaWANProduct()) {
            // LoRaWAN products skip the last-communication test, so the interval alone decides
            // between good and bad.
            if (delay < 1440) {
                result = Product.LoraStatus.good;
            }
            else {
                result = Product.LoraStatus.bad;
            }
        }
        else {
            // Products that are neither use the same 5 and 10 minute limits as children behind a
            // non-cellular parent.
            if (WFBLUtils.getDateMillis(communicationData.getLastRadioCommunication()) > 0) {
                if (delay < 5) {
                    result = Product.LoraStatus.good;
                }
                else if (delay < 10) {
                    result = Product.LoraStatus.average;
                }
                else {
                    result = Product.LoraStatus.bad;
                }
            }
        }

        return result;
    }

    public Drawable getPhoto(boolean small) {
        Drawable result;
        // Picks a photo or small picture by type; the pool extender and LRPH types ignore the size
        // flag.
        switch (manufacturerData.getType()) {
            case CtesWFBL.MTYPE_WFMB_EU:
            case CtesWFBL.MTYPE_WFMB_US:
                result = ContextCompat.getDrawable(App.getInstance(), small ? R.drawable.wf_mb_small : R.drawable.wf_mb_photo);
                break;
            case CtesWFBL.MTYPE_LRMB_EU:
            case CtesWFBL.MTYPE_LRMB_US:
            case CtesWFBL.MTYPE_LRMB_10_EU:
            case CtesWFBL.MTYPE_LRMB_10_US:
            case CtesWFBL.MTYPE_LRMB_30_EU:
            case CtesWFBL.MTYPE_LRMB_30_US:
                result = ContextCompat.getDrawable(App.getInstance(), small ? R.drawable.lr_mb_small : R.drawable.lr_mb_photo);
                break;
            case CtesWFBL.MTYPE_LR_BST_25_EU:
            case CtesWFBL.MTYPE_LR_BST_AUTONOMOUS_US:
            case CtesWFBL.MTYPE_LR_BST_AUTONOMOUS_EU:
            case CtesWFBL.MTYPE_LR_BST_25_US:
                result = ContextCompat.getDrawable(App.getInstance(), small ? R.drawable.lr_bst_25_small : R.drawable.lr_bst_25_photo);
                break;
            case CtesWFBL.MTYPE_WFIS:
                result = ContextCompat.getDrawable(App.getInstance(), small ? R.drawable.wf_is_small : R.drawable.wf_is_photo);
                break;
            case CtesWFBL.MTYPE_LRIP_WAN:
                result = ContextCompat.getDrawable(App.getInstance(), small ? R.drawable.lr_ip_wan_small : R.drawable.lr_ip_wan_photo);
                break;
            case CtesWFBL.MTYPE_BLIS:
                result = ContextCompat.getDrawable(App.getInstance(), small ? R.drawable.bl_is_small : R.drawable.bl_is_photo);
                break;
            case CtesWFBL.MTYPE_LRIS_EU:
            case CtesWFBL.MTYPE_LRIS_US:
                result = ContextCompat.getDrawable(App.getInstance(), small ? R.drawable.lr_is_small : R.drawable.lr_is_photo);
                break;
            case CtesWFBL.MTYPE_BLOL:
                result = ContextCompat.getDrawable(App.getInstance(), small ? R.drawable.bl_ol_small : R.drawable.bl_ol_photo);
                break;
            case CtesWFBL.MTYPE_WFOL:
                result = ContextCompat.getDrawable(App.getInstance(), small ? R.drawable.wf_ol_small : R.drawable.wf_ol_photo);
                break;
            case CtesWFBL.MTYPE_LROL_EU:
            case CtesWFBL.MTYPE_LRLIGHT_EU:
            case CtesWFBL.MTYPE_LRLIGHT_US:
            case CtesWFBL.MTYPE_LROL_US:
                result = ContextCompat.getDrawable(App.getInstance(), small ? R.drawable.lr_ol_small : R.drawable.lr_ol_photo);
                break;
            case CtesWFBL.MTYPE_LRMS_RS485_EU:
            case CtesWFBL.MTYPE_LRMS_RS485_US:
            case CtesWFBL.MTYPE_LRCAN_EU:
            case CtesWFBL.MTYPE_LRMS_EU:
            case CtesWFBL.MTYPE_LRMS_US:
            case CtesWFBL.MTYPE_LRCAN_US:
                result = ContextCompat.getDrawable(App.getInstance(), small ? R.drawable.lr_ms_small : R.drawable.lr_ms_photo);
                break;
            case CtesWFBL.MTYPE_BLNR:
                result = ContextCompat.getDrawable(App.getInstance(), small ? R.drawable.bl_nr_small : R.drawable.bl_nr_photo);
                break;
            case CtesWFBL.MTYPE_LR_POOL_EXTENDER:
            case CtesWFBL.MTYPE_LR_POOL_EXTENDER_US: {
                result = ContextCompat.getDrawable(App.getInstance(), R.drawable.picto_lrpcvs);
                break;
            }
            case CtesWFBL.MTYPE_BLAG:
                result = ContextCompat.getDrawable(App.getInstance(), small ? R.drawable.bl_ag_small : R.drawable.bl_ag_photo);
                break;
            case CtesWFBL.MTYPE_LRPH: {
                result = ContextCompat.getDrawable(App.getInstance(), R.drawable.picto_lrpc);
                break;
            }
            case CtesWFBL.MTYPE_LRAG_EU:
            case CtesWFBL.MTYPE_LRAG_US:
                result = ContextCompat.getDrawable(App.getInstance(), small ? R.drawable.lr_ag_small : R.drawable.lr_ag_photo);
                break;
            case CtesWFBL.MTYPE_LRFL_EU:
            case CtesWFBL.MTYPE_LRFL_US:
                result = ContextCompat.getDrawable(App.getInstance(), small ? R.drawable.lr_fl_small : R.drawable.lr_fl_photo);
                break;
            case CtesWFBL.MTYPE_SMART_IS:
                result = ContextCompat.getDrawable(App.getInstance(), small ? R.drawable.smart_is_small : R.drawable.smart_is_photo);
                break;
            case CtesWFBL.MTYPE_JORO: {
                result = ContextCompat.getDrawable(App.getInstance(), small ? R.drawable.joro_small : R.drawable.joro_photo);
                break;
            }
            case CtesWFBL.MTYPE_LRIP_FL_EU:
            case CtesWFBL.MTYPE_LRIP_FL_US:
                result = ContextCompat.getDrawable(App.getInstance(), small ? R.drawable.lr_ip_fl_small : R.drawable.lr_ip_fl_photo);
                break;
            case CtesWFBL.MTYPE_BLIP:
                result = ContextCompat.getDrawable(App.getInstance(), small ? R.drawable.bl_ip_small : R.drawable.bl_ip_photo);
                break;
            case CtesWFBL.MTYPE_LRIP_EU:
            case CtesWFBL.MTYPE_LRIP_US:
                result = ContextCompat.getDrawable(App.getInstance(), small ? R.drawable.lr_ip_small : R.drawable.lr_ip_photo);
                break;
            case CtesWFBL.MTYPE_WFIP_EU:
            case CtesWFBL.MTYPE_WFIP_US:
                result = ContextCompat.getDrawable(App.getInstance(), small ? R.drawable.wf_ip_small : R.drawable.wf_ip_photo);
                break;
            case CtesWFBL.MTYPE_TAGGY: {
                result = ContextCompat.getDrawable(App.getInstance(), small ? R.drawable.taggy_small : R.drawable.taggy_photo);
                break;
            }
            default: {
                // NX types share one picture; anything else gets null, so callers must handle a
                // missing image.
                if (isNXProduct(manufacturerData.getType())) {
                    result = ContextCompat.getDrawable(App.getInstance(), R.drawable.netx_black);
                }
                else {
                    result = null;
                }

                break;
            }
        }
        return result;
    }

    public ArrayList<Input.SensorType> getSupportedSensorTypes() {
        // Sensor kinds offered for configuration by type; unlisted types get an empty list.
        ArrayList<Input.SensorType> result = new ArrayList<>();
        if (manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_EU          ||
                manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_US          ||
                manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_WAN) {
            result.add(Input.SensorType.flowmeter);
            result.add(Input.SensorType.rainSensor);
            result.add(Input.SensorType.moistureSensor_passive);
            // The analog thermometer is offered only to models with exactly four inputs.
            if (manufacturerData.getNbIn() == 4) {
                result.add(Input.SensorType.thermometer_analog);
            }
            result.add(Input.SensorType.anemometer_pulse);
            result.add(Input.SensorType.pluviometer);
            result.add(Input.SensorType.airHumidity);

        }
        else if (manufacturerData.getType() == CtesWFBL.MTYPE_JORO) {
            result.add(Input.SensorType.flowmeter);
            result.add(Input.SensorType.rainSensor);
        }
        else if (manufacturerData.getType() == CtesWFBL.MTYPE_LRFL_EU || manufacturerData.getType() == CtesWFBL.MTYPE_LRFL_US) {
            result.add(Input.SensorType.flowmeter);
        }
        else if (manufacturerData.getType() == CtesWFBL.MTYPE_LRAG_EU    ||
                manufacturerData.getType() == CtesWFBL.MTYPE_LRAG_US ||
                manufacturerData.getType() == CtesWFBL.MTYPE_LRIP_FL_EU    ||
                manufacturerData.getType() == CtesWFBL.MTYPE_LRIP_FL_US) {
            result.add(Input.SensorType.flowmeter);
            result.add(Input.SensorType.rainSensor);
            result.add(Input.SensorType.pressureSwitchNO);
        }
        else if (manufacturerData.getType() == CtesWFBL.MTYPE_SMART_IS    ||
                manufacturerData.getType() == CtesWFBL.MTYPE_LRIS_EU ||
                manufacturerData.getType() == CtesWFBL.MTYPE_LRIS_US    ||
                manufacturerData.getType() == CtesWFBL.MTYPE_LRIP_WAN) {
            result.add(Input.SensorType.flowmeter);
            result.add(Input.SensorType.rainSensor);
        }
        else if (manufacturerData.getType() == CtesWFBL.MTYPE_LRPR_EU || manufacturerData.getType() == CtesWFBL.MTYPE_LRPR_US) {
            result.add(Input.SensorType.pressureSensor);
        }
        else if (manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_RS485_EU || manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_RS485_US) {
            result.add(Input.SensorType.modbusRTU1);
            result.add(Input.SensorType.modbusRTU2);
            result.add(Input.SensorType.modbusRTU3);
            result.add(Input.SensorType.modbusRTU4);
        }
        else if (manufacturerData.getType() == CtesWFBL.MTYPE_LRCAN_EU || manufacturerData.getType() == CtesWFBL.MTYPE_LRCAN_US) {
            result.add(Input.SensorType.genericTor_NC);
            result.add(Input.SensorType.genericTor_NO);
        }
        else if (manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_RS485DIN_EU || manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_RS485DIN_US) {
            result.add(Input.SensorType.powerConsumption);
        }
        return result;
    }

    public Integer getForcedInputMeasureInterval(Input.SensorType sensorType) {
        // LoRaWAN products force 30 for every sensor type, flowmeters on models with outputs force
        // 1, and null means no forced interval.
        Integer result = null;
        if (isLoRaWANProduct()) {
            result = 30;
        }
        else if (manufacturerData.getNbOut() > 0 && (sensorType == Input.SensorType.flowmeter)) {
            result = 1;
        }
        return result;
    }

    public void setDefaultConfiguration()
    {
        // Resets and fills the sections the type needs. Each branch dereferences what it writes
        // without null checks, so those sections must exist; the NX and IPX branches write single
        // inputs without resetting first, so other fields keep their values.
        switch (manufacturerData.getType()) {
            case CtesWFBL.MTYPE_LRPC_EU:
            case CtesWFBL.MTYPE_BLPC:
            case CtesWFBL.MTYPE_LRPH:
                // Pool timers reset both programming and inputs before program 0 is filled.
                poolProgramming.resetAll();
                inputsData.resetAll();
                PoolProgramming.PoolProgram poolProgram = poolProgramming.mPrograms[0];
                // Presets come from DataManager; only the one with a fixed id is applied, to the
                // first temperature schedule of program 0, and the loop stops at the first match.
                ArrayList<JSONObject> presets = DataManager.getInstance().getTemperatureSchedulePresets();

                // Temperature schedule preset
                if (presets.size() > 0) {
                    PoolProgramming.PoolProgram.TemperatureSchedule temperatureSchedule = new PoolProgramming.PoolProgram.TemperatureSchedule();
                    for (JSONObject temperatureSchedulePreset : presets) {
                        // opt returns null for a preset without "id" and equals is then called on
                        // that result, so each preset examined must carry an id.
                        if (temperatureSchedulePreset.opt("id").equals("5acdb2a9d52645645f3e470e"))
                        {
                            temperatureSchedule.jsonIJCDecode(temperatureSchedulePreset);
                            temperatureSchedule.copyFieldsTo(poolProgram.temperatureSchedules[0]);
                            break;
                        }
                    }
                }
                // Speed sequence
                poolProgram.speedSequence = 0x1110;

                // Program 0 also received speed sequence 0x1110 just before this break.
                break;
            case CtesWFBL.MTYPE_LRPB_LT_EU:
                // The pool box resets only programming, not inputs, and sets no speed sequence.
                poolProgramming.resetAll();
                poolProgram = poolProgramming.mPrograms[0];
                poolProgram.programType = PoolProgramming.PoolProgram.PoolProgramType.poolPump;
                presets = DataManager.getInstance().getTemperatureSchedulePresets();

                // Temperature schedule preset
                if (presets.size() > 0) {
                    PoolProgramming.PoolProgram.TemperatureSchedule temperatureSchedule = new PoolProgramming.PoolProgram.TemperatureSchedule();
                    for (JSONObject temperatureSchedulePreset : presets) {
                        if (temperatureSchedulePreset.opt("id").equals("5acdb2a9d52645645f3e470e"))
                        {
                            temperatureSchedule.jsonIJCDecode(temperatureSchedulePreset);
                            temperatureSchedule.copyFieldsTo(poolProgram.temperatureSchedules[0]);
                            break;
                        }
                    }
                }
                break;
            case CtesWFBL.MTYPE_LRPB_VS_EU:
            case CtesWFBL.MTYPE_LRPC_VS_EU:
            case CtesWFBL.MTYPE_LRPC_VS2_EU:
                // Variable speed models get one window and speed 1 for every speed setting of
                // program 0.
                poolProgramming.resetAll();
                poolProgram = poolProgramming.mPrograms[0];

                poolProgram.programType = PoolProgramming.PoolProgram.PoolProgramType.poolPump;
                poolProgram.rule = PoolProgramming.PoolProgram.PoolProgramRule.variableSpeed;
                PoolProgramming.PoolProgram.PoolWindow window = new PoolProgramming.PoolProgram.PoolWindow();
                // on is 23 * 60 * 60, which is 82800; setDays then receives 0b01111111, which is
                // 127 with the seven low bits set.
                window.start = 60;
                window.end = 0;
                window.setSpeed(1);
                window.on = 23 * 60 * 60;
                window.off = 0;
                window.setDays(0b01111111);
                poolProgram.mVariableSpeedWindows.add(window);
                poolProgram.defaultProgramSpeed = 0x01;
                poolProgram.onSpeed = 0x01;
                poolProgram.microFilteringSpeed = 0x01;
                poolProgram.frostFreeSpeed = 0x01;

                // 0x7310 is 29456, the value pumpDefaultSpeedSequence returns for LRPC_VS and
                // LRPB_VS.
                poolProgram.speedSequence = 0x7310;
                presets = DataManager.getInstance().getTemperatureSchedulePresets();

                // Temperature schedule preset
                if (presets.size() > 0) {
                    PoolProgramming.PoolProgram.TemperatureSchedule temperatureSchedule = new PoolProgramming.PoolProgram.TemperatureSchedule();
                    for (JSONObject temperatureSchedulePreset : presets) {
                        if (temperatureSchedulePreset.opt("id").equals("5acdb2a9d52645645f3e470e"))
                        {
                            temperatureSchedule.jsonIJCDecode(temperatureSchedulePreset);
                            temperatureSchedule.copyFieldsTo(poolProgram.temperatureSchedules[0]);
                            break;
                        }
                    }
                }
                break;
            case CtesWFBL.MTYPE_LRPS_WAN:
            case 148:
                // Three inputs are set up in turn; LoRaWAN models get an interval of 120 and the
                // others 30.
                inputsData.resetAll();
                int measurementsInterval = this.isLoRaWANProduct() ? 120 : 30;

                inputsData.mInputs[0].setType(Input.SensorType.thermometer_PT100);
                // The forward expression divides raw values by 100 and the reverse multiplies
                // back: a raw 2550 reads 25.5, and 25.5 converts back to 2550.
                inputsData.mInputs[0].setFunction("x/100.0");
                inputsData.mInputs[0].setReverseFunction("x*100.0");
                inputsData.mInputs[0].setUnitType(Input.SensorUnit.degreeCelsius);
                inputsData.mInputs[0].setInterval(measurementsInterval);

                //pH
                inputsData.mInputs[1].setType(Input.SensorType.pHSensor);
                inputsData.mInputs[1].setFunction("x/100.0");
                inputsData.mInputs[1].setReverseFunction("x*100.0");
                inputsData.mInputs[1].setUnitType(Input.SensorUnit.pH);
                inputsData.mInputs[1].setInterval(measurementsInterval);

                //redox
                inputsData.mInputs[2].setType(Input.SensorType.redoxSensor);
                // Redox raw values are used as they are.
                inputsData.mInputs[2].setFunction("x");
                inputsData.mInputs[2].setReverseFunction("x");
                inputsData.mInputs[2].setUnitType(Input.SensorUnit.redox);
                inputsData.mInputs[2].setInterval(measurementsInterval);
                break;
            case CtesWFBL.MTYPE_LRNIV_EU:
            case CtesWFBL.MTYPE_LRNIV_US:
                // Water level regulators reset their agricultural and input sections, then set the
                // NiMH turbine secondary power and Debug logging.
                agriculturalData.resetAll();
                inputsData.resetAll();

                generalData.setSecondaryPowerSourceType(GeneralData.PowerSourceType.NiMH);
                generalData.setSecondaryPowerSourceMode(GeneralData.PowerMode.turbine);
                generalData.setLogLevel(GeneralData.LogLevel.Debug);

                BLAGMistingStartEnd defaultMistingProgram = agriculturalData.mPrograms[0].mStartEnds[0];
                // Needs at least one connected pool; its characteristics size the default misting
                // duration.
                ConnectedPool connectedPool = DataManager.getInstance().getConnectedPoolsList().get(0);
                ConnectedPool.PoolCharacteristics poolCharacteristics = connectedPool.getPoolCharacteristics();

                // 120 is used when the pool characteristics are not valid.
                int defaultMistingDuration = 120;
                if(poolCharacteristics.isValid()){
                    if(poolCharacteristics.getShape() == ConnectedPool.PoolCharacteristics.Shape.Circular) {
                        // Circular pool: the area from the diameter times 2.5, since 10 * 5 / 20
                        // is 2.5. A diameter of 6 gives 9 * π * 2.5 ≈ 70.7, truncated to 70.
                        defaultMistingDuration = (int) ((poolCharacteristics.getDiameter() / 2.0) * (poolCharacteristics.getDiameter() / 2.0) * Math.PI * 10.0 * 5.0 / 20.0);
                    }
                    else {
                        // Rectangular pool: length times width times 2.5; 8 by 4 gives 80.
                        defaultMistingDuration = (int) (poolCharacteristics.getLength() * poolCharacteristics.getWidth() * 10.0 * 5.0 / 20.0);
                    }
                }

                // Capped at 180; a 10 by 10 pool computes 250 and is cut to 180.
                if(defaultMistingDuration > 180)
                    defaultMistingDuration = 180;

                defaultMistingProgram.setFromTime(0);
                defaultMistingProgram.setUptoTime(defaultMistingDuration);
                // mistingTime is the duration times 60, so a duration of 80 stores 4800.
                defaultMistingProgram.setMistingTime(defaultMistingDuration * 60);
                defaultMistingProgram.setIntervalTime(0);


                // Presets are filtered by probe id 23, and get(0) needs the filtered list to hold
                // at least one preset; the catch below handles only JSONException.
                ArrayList<JSONObject> sensorPresets = DataManager.getInstance().getSensorsConfigurationPresetsFilteredByProbeIds(23);

                // Sensor preset for probe id 23
                try {
                    inputsData.mInputs[0].setType(Input.SensorType.fromIntValue(sensorPresets.get(0).getInt("type")));
                    inputsData.mInputs[0].setUnitType(Input.SensorUnit.fromIntValue(sensorPresets.get(0).getInt("unit")));
                    inputsData.mInputs[0].setInterval(sensorPresets.get(0).getInt("interval"));
                    inputsData.mInputs[0].setFunction(sensorPresets.get(0).getString("expression"));
                    inputsData.mInputs[0].setReverseFunction(sensorPresets.get(0).getString("expressionInverse"));
                }
                catch (JSONException e) {}
                // Output 0 settings of input 0: a leak alert volume of 1000 raw units, settling
                // time off of 2 and alerts on; the settings object is written back explicitly.
                InputOutputSettings outputsSettings = inputsData.mInputs[0].getInputOutputsSettings(0);
                outputsSettings.setOutputLeakAlertVolumeRawValue(1000);
                outputsSettings.setOutputSettlingTimeOff(2);
                outputsSettings.alert = true;
                inputsData.mInputs[0].setInputOutputSettings(0, outputsSettings);

                // Default Tor sensor
                inputsData.mInputs[1].setType(Input.SensorType.genericTor_NO);
                // Input 1 becomes an on/off sensor: raw value 0 takes no action, raw value 1
                // triggers the stop action in output 0's settings, and alerts stay off.
                inputsData.mInputs[1].setFunction("x");
                inputsData.mInputs[1].setReverseFunction("x");
                inputsData.mInputs[1].setUnitType(Input.SensorUnit.undefined);
                inputsData.mInputs[1].setInterval(1);
                inputsData.mInputs[1].setLowThreshold(0.0);
                inputsData.mInputs[1].setHighThreshold(1.0);
                inputsData.mInputs[1].getInputOutputsSettings(0).outputLowRawValueAction = InputOutputSettings.AlertActionType.none;
                inputsData.mInputs[1].getInputOutputsSettings(0).outputHighRawValueAction = InputOutputSettings.AlertActionType.stop;
                inputsData.mInputs[1].getInputOutputsSettings(0).outputLowRawValue = 0;
                inputsData.mInputs[1].getInputOutputsSettings(0).outputHighRawValue = 1;
                inputsData.mInputs[1].getInputOutputsSettings(0).alert = false;
                break;
            case CtesWFBL.MTYPE_LRNIV_DIN:
            case CtesWFBL.MTYPE_LRNIV_DIN_US:
                // DIN regulators repeat the misting setup without the power source and log level
                // changes, and put the on/off sensor on input 0.
                agriculturalData.resetAll();
                inputsData.resetAll();

                defaultMistingProgram = agriculturalData.mPrograms[0].mStartEnds[0];
                connectedPool = DataManager.getInstance().getConnectedPoolsList().get(0);
                poolCharacteristics = connectedPool.getPoolCharacteristics();

                defaultMistingDuration = 120;
                if(poolCharacteristics.isValid()){
                    if(poolCharacteristics.getShape() == ConnectedPool.PoolCharacteristics.Shape.Circular) {
                        defaultMistingDuration = (int) ((poolCharacteristics.getDiameter() / 2.0) * (poolCharacteristics.getDiameter() / 2.0) * Math.PI * 10.0 * 5.0 / 20.0);
                    }
                    else {
                        defaultMistingDuration = (int) (poolCharacteristics.getLength() * poolCharacteristics.getWidth() * 10.0 * 5.0 / 20.0);
                    }
                }

                if(defaultMistingDuration > 180)
                    defaultMistingDuration = 180;

                defaultMistingProgram.setFromTime(0);
                defaultMistingProgram.setUptoTime(defaultMistingDuration);
                defaultMistingProgram.setMistingTime(defaultMistingDuration * 60);
                defaultMistingProgram.setIntervalTime(0);


                // Default Tor sensor
                inputsData.mInputs[0].setType(Input.SensorType.genericTor_NO);
                inputsData.mInputs[0].setFunction("x");
                inputsData.mInputs[0].setReverseFunction("x");
                inputsData.mInputs[0].setUnitType(Input.SensorUnit.undefined);
                inputsData.mInputs[0].setInterval(1);
                inputsData.mInputs[0].setLowThreshold(0.0);
                inputsData.mInputs[0].setHighThreshold(1.0);
                inputsData.mInputs[0].getInputOutputsSettings(0).outputLowRawValueAction = InputOutputSettings.AlertActionType.none;
                inputsData.mInputs[0].getInputOutputsSettings(0).outputHighRawValueAction = InputOutputSettings.AlertActionType.stop;
                inputsData.mInputs[0].getInputOutputsSettings(0).outputLowRawValue = 0;
                inputsData.mInputs[0].getInputOutputsSettings(0).outputHighRawValue = 1;
                inputsData.mInputs[0].getInputOutputsSettings(0).alert = false;
                break;
            case CtesWFBL.MTYPE_LRCAN_EU:
            case CtesWFBL.MTYPE_LRCAN_US:
                // Two on/off inputs with interval 0 and thresholds 0 and 1; no output actions are
                // configured.
                inputsData.resetAll();

                // Default Tor sensor
                inputsData.mInputs[0].setType(Input.SensorType.genericTor_NO);
                inputsData.mInputs[0].setFunction("x");
                inputsData.mInputs[0].setReverseFunction("x");
                inputsData.mInputs[0].setUnitType(Input.SensorUnit.undefined);
                inputsData.mInputs[0].setInterval(0);
                inputsData.mInputs[0].setLowThreshold(0.0);
                inputsData.mInputs[0].setHighThreshold(1.0);

                inputsData.mInputs[1].setType(Input.SensorType.genericTor_NO);
                inputsData.mInputs[1].setFunction("x");
                inputsData.mInputs[1].setReverseFunction("x");
                inputsData.mInputs[1].setUnitType(Input.SensorUnit.undefined);
                inputsData.mInputs[1].setInterval(0);
                inputsData.mInputs[1].setLowThreshold(0.0);
                inputsData.mInputs[1].setHighThreshold(1.0);
                break;
            case CtesWFBL.MTYPE_NXPULSE_EU:
            case CtesWFBL.MTYPE_NXPULSE_US:
                // NX branches set only the listed fields of their inputs, with no reset first.
                inputsData.mInputs[0].setType(Input.SensorType.flowmeter);
                inputsData.mInputs[0].setUnitType(Input.SensorUnit.liter);
                inputsData.mInputs[0].setInterval(60);
                // Raw pulses are multiplied by 10: a raw count of 5 reads as 50 liters.
                inputsData.mInputs[0].setFunction("x*10.0");
                inputsData.mInputs[0].setReverseFunction("x/10.0");
                break;
            case CtesWFBL.MTYPE_NXAIR_EU:
            case CtesWFBL.MTYPE_NXAIR_US:
                inputsData.mInputs[0].setType(Input.SensorType.airHumidity);
                inputsData.mInputs[0].setInterval(60);
                break;
            case CtesWFBL.MTYPE_NXELEV_US:
            case CtesWFBL.MTYPE_NXLEAK_EU:
            case CtesWFBL.MTYPE_NXLEAK_US:
            case CtesWFBL.MTYPE_NXLIFTPUMP_EU:
            case CtesWFBL.MTYPE_NXVIB_EU:
            case CtesWFBL.MTYPE_NXELEV_EU:
            case CtesWFBL.MTYPE_NXVIB_US:
            case CtesWFBL.MTYPE_NXLIFTPUMP_US:
                // Eight NX types share one normally-closed contact input with interval 60.
                inputsData.mInputs[0].setType(Input.SensorType.genericTor_NC);
                inputsData.mInputs[0].setUnitType(Input.SensorUnit.undefined);
                inputsData.mInputs[0].setInterval(60);
                inputsData.mInputs[0].setFunction("x");
                inputsData.mInputs[0].setReverseFunction("x");
                break;
            case CtesWFBL.MTYPE_NXDOOR_EU:
            case CtesWFBL.MTYPE_NXDOOR_US:
                inputsData.mInputs[0].setType(Input.SensorType.genericTor_NC);
                inputsData.mInputs[0].setUnitType(Input.SensorUnit.undefined);
                // Door and skydome types differ from that group by interval 0 and an equipment
                // type in the input metadata.
                inputsData.mInputs[0].setInterval(0);
                inputsData.mInputs[0].setFunction("x");
                inputsData.mInputs[0].setReverseFunction("x");
                inputsData.mInputs[0].metadata.equipmentType = InputMetaData.EquipmentType.doorSensor;
                break;
            case CtesWFBL.MTYPE_NXSKY_EU:
            case CtesWFBL.MTYPE_NXSKY_US:
                inputsData.mInputs[0].setType(Input.SensorType.genericTor_NC);
                inputsData.mInputs[0].setUnitType(Input.SensorUnit.undefined);
                inputsData.mInputs[0].setInterval(0);
                inputsData.mInputs[0].setFunction("x");
                inputsData.mInputs[0].setReverseFunction("x");
                inputsData.mInputs[0].metadata.equipmentType = InputMetaData.EquipmentType.skydomeSensor;
                break;
            case CtesWFBL.MTYPE_NXFAN_EU:
            case CtesWFBL.MTYPE_NXFAN_US:
                inputsData.mInputs[0].setType(Input.SensorType.pressureSensor2);
                inputsData.mInputs[0].setUnitType(Input.SensorUnit.bar);
                inputsData.mInputs[0].setInterval(60);
                // Only the low threshold of 50 is set; the expressions keep their previous values.
                inputsData.mInputs[0].setLowThreshold(50D);

                break;
            case CtesWFBL.MTYPE_NXIN_EU:
            case CtesWFBL.MTYPE_NXIN_US:
            case CtesWFBL.MTYPE_NXOUT_EU:
            case CtesWFBL.MTYPE_NXOUT_US:
                inputsData.mInputs[0].setType(Input.SensorType.thermometer_PT100);
                inputsData.mInputs[0].setUnitType(Input.SensorUnit.degreeCelsius);
                inputsData.mInputs[0].setInterval(60);
                inputsData.mInputs[0].setFunction("x/100.0");
                inputsData.mInputs[0].setReverseFunction("x*100.0");
                break;
            case CtesWFBL.MTYPE_NXMOIST_EU:
            case CtesWFBL.MTYPE_NXMOIST_US:
            case CtesWFBL.MTYPE_NXMOIST_WAN:
                // Moisture types get temperature on input 0 and volumetric water content on input
                // 1, both scaled by 100.
                inputsData.mInputs[0].setType(Input.SensorType.thermometer_PT100);
                inputsData.mInputs[0].setUnitType(Input.SensorUnit.degreeCelsius);
                inputsData.mInputs[0].setInterval(60);
                inputsData.mInputs[0].setFunction("x/100.0");
                inputsData.mInputs[0].setReverseFunction("x*100.0");

                inputsData.mInputs[1].setType(Input.SensorType.moistureSensor4);
                inputsData.mInputs[1].setUnitType(Input.SensorUnit.volumetricWaterContent);
                inputsData.mInputs[1].setInterval(60);
                inputsData.mInputs[1].setFunction("x/100.0");
                inputsData.mInputs[1].setReverseFunction("x*100.0");
                break;
            case CtesWFBL.MTYPE_IPX:
                // Depends on the IPX sub-type, so the IPX section must be non-null; sub-types
                // other than the two handled here leave the inputs untouched.
                if (ipxData.getmIpxType() == CtesWFBL.MIPXTYPE_2WIRE_LOWI) {
                    inputsData.mInputs[0].setType(Input.SensorType.powerExport);
                    inputsData.mInputs[0].setInterval(1);
                    inputsData.mInputs[0].setFunction("x");
                    inputsData.mInputs[0].setReverseFunction("x");
                    inputsData.mInputs[0].setUnitType(Input.SensorUnit.watt);

                    inputsData.mInputs[1].setType(Input.SensorType.powerImport);
                    inputsData.mInputs[1].setInterval(1);
                    inputsData.mInputs[1].setFunction("x");
                    inputsData.mInputs[1].setReverseFunction("x");
                    inputsData.mInputs[1].setUnitType(Input.SensorUnit.watt);
                }
                else if(ipxData.getmIpxType() == CtesWFBL.MIPXTYPE_POLYTROPIC_HEATPUMP)
                {
                    // Two temperature inputs with interval 15, tagged air and water in their
                    // metadata, plus a flow switch on input 2.
                    inputsData.mInputs[0].setType(Input.SensorType.thermometer_PT100);
                    inputsData.mInputs[0].setInterval(15);
                    inputsData.mInputs[0].setFunction("x/100.0");
                    inputsData.mInputs[0].setReverseFunction("x*100.0");
                    inputsData.mInputs[0].setUnitType(Input.SensorUnit.degreeCelsius);
                    inputsData.mInputs[0].metadata.equipmentType = InputMetaData.EquipmentType.airTemperatureSensor;

                    inputsData.mInputs[1].setType(Input.SensorType.thermometer_PT100);
                    inputsData.mInputs[1].setInterval(15);
                    inputsData.mInputs[1].setFunction("x/100.0");
                    inputsData.mInputs[1].setReverseFunction("x*100.0");
                    inputsData.mInputs[1].setUnitType(Input.SensorUnit.degreeCelsius);
                    inputsData.mInputs[1].metadata.equipmentType = InputMetaData.EquipmentType.waterTemperatureSensor;

                    inputsData.mInputs[2].setType(Input.SensorType.flowswitch_NO);
                    inputsData.mInputs[2].setInterval(1);
                    inputsData.mInputs[2].setFunction("x");
                    inputsData.mInputs[2].setReverseFunction("x");
                    inputsData.mInputs[2].setUnitType(Input.SensorUnit.undefined);
                }
                break;
            case CtesWFBL.MTYPE_LRMS_RS485DIN_EU:
            case CtesWFBL.MTYPE_LRMS_RS485DIN_US:
                ///===/ Set Default Input configuration /===/
                Input mInput = inputsData.mInputs[0];
                // Input 0 becomes a Modbus input with sub-type 11 and interval 60; its bus sensors
                // are appended below.
                mInput.setType(Input.SensorType.modbusRTU1);
                mInput.setSubType(11);
                mInput.setInterval(60);
                mInput.setFunction("x");
                mInput.setReverseFunction("x");

                ///===/ Set Default Input Sensors configuration /===/

                // Voltage
                Input sensor = new Input();
                // Four sensors are appended to input 0's existing list without clearing it, so
                // calling this twice leaves eight. Each divides raw values by 1000: a raw 230000
                // reads 230.0 volts.
                sensor.setType(Input.SensorType.voltage);
                sensor.setInterval(60);
                sensor.setFunction("x/1000.0");
                sensor.setReverseFunction("x*1000.0");
                sensor.setUnitType(Input.SensorUnit.volt);
                sensor.metadata.userRoleVisibility = InputMetaData.UserRoleVisibility.staller;
                mInput.getSensors().add(sensor);

                //Current
                sensor = new Input();
                sensor.setType(Input.SensorType.current);
                sensor.setInterval(60);
                sensor.setFunction("x/1000.0");
                sensor.setReverseFunction("x*1000.0");
                sensor.setUnitType(Input.SensorUnit.ampere);
                sensor.metadata.userRoleVisibility = InputMetaData.UserRoleVisibility.staller;
                mInput.getSensors().add(sensor);

                // Power Consumption
                sensor = new Input();
                sensor.setType(Input.SensorType.powerConsumption);
                sensor.setInterval(60);
                sensor.setFunction("x/1000.0");
                sensor.setReverseFunction("x*1000.0");
                sensor.setUnitType(Input.SensorUnit.kiloWatt);
                sensor.metadata.userRoleVisibility = InputMetaData.UserRoleVisibility.staller;
                mInput.getSensors().add(sensor);

                // Energy Meter
                sensor = new Input();
                sensor.setType(Input.SensorType.energyMeter);
                sensor.setInterval(60);
                sensor.setFunction("x/1000.0");
                sensor.setReverseFunction("x*1000.0");
                sensor.setUnitType(Input.SensorUnit.kiloWattHour);
                // The energy meter is the only sensor given the resident visibility; the other
                // three use the staller role.
                sensor.metadata.userRoleVisibility = InputMetaData.UserRoleVisibility.resident;
                mInput.getSensors().add(sensor);
                break;
            default:
                break;
        }
    }

    public void initDataForDemo(String packageName) {}

    public boolean needsToWriteDefaultConfigurationWhenPairing() {
        // Every type takes the default branch, so this returns false.
        switch (manufacturerData.getType()) {
            default:
                return false;
        }
    }

    public void copyRemoteIdentifiersTo(Product product) {
        // Copies the remote id and the ids of inputs, bus sensors and programs from this product
        // into product; sections missing on either side are skipped.
        product.manufacturerData.setIdIJC(manufacturerData.getIdIJC());
        if (inputsData != null && product.inputsData != null) {
            // Covers the shorter of the two input arrays.
            for (int i = 0; i < inputsData.mInputs.length && i < product.inputsData.mInputs.length; i++) {
                product.inputsData.mInputs[i].setId(inputsData.mInputs[i].getId());
                // The bus test is made on the target product, but the inner loop runs over this
                // product's sensors, so the target needs at least as many sensors at each input.
                if (product.usesBusConnectedSensor() && inputsData.mInputs[i].getSensors() != null && product.inputsData.mInputs[i].getSensors() != null) {
                    for (int j = 0; j < inputsData.mInputs[i].getSensors().size(); j++) {
                        product.inputsData.mInputs[i].getSensors().get(j).setId(inputsData.mInputs[i].getSensors().get(j).getId());
                    }
                }
            }
        }

        if (poolProgramming != null && product.poolProgramming != null) {
            for (int i = 0; i < poolProgramming.mPrograms.length && i < product.poolProgramming.mPrograms.length; i++) {
                product.poolProgramming.mPrograms[i].mId = poolProgramming.mPrograms[i].mId;
            }
        }
        if (irrigationData != null && product.irrigationData != null) {
            for (int i = 0; i < irrigationData.mPrograms.length && i < product.irrigationData.mPrograms.length; i++) {
                product.irrigationData.mPrograms[i].setId(irrigationData.mPrograms[i].getId());
            }
        }

        if (lightingData != null && product.lightingData != null) {
            for (int i = 0; i < lightingData.mLines.length && i < product.lightingData.mLines.length; i++) {
                product.lightingData.mLines[i].setId(lightingData.mLines[i].getId());
            }
        }

        if (agriculturalData != null && product.agriculturalData != null) {
            for (int i = 0; i < agriculturalData.mPrograms.length && i < product.agriculturalData.mPrograms.length; i++) {
                product.agriculturalData.mPrograms[i].setId(agriculturalData.mPrograms[i].getId());
            }
        }

    }

    public ArrayList<Output> outputsWithIpxDataSetted() {
        // Keeps the outputs whose IPX data type is set, in list order.
        ArrayList<Output> outputsWithIpxData = new ArrayList<>();
        for (Output o : outputs) {
            if (o.isIpxDataTypeSetted()) {
                outputsWithIpxData.add(o);
            }
        }

        return outputsWithIpxData;
    }

    public int getLoRaType() {
        // Types outside the three LoRaWAN types are returned unchanged, and so are the LoRaWAN
        // types other than LRPS_WAN.
        int result = manufacturerData.getType();
        if (isLoRaWANProduct()) {
            // LoRaWAN type 55 is reported as type 148
            if (result != CtesWFBL.MTYPE_LRPS_WAN) {
                result = manufacturerData.getType();
            } else {
                result = 148;
            }
        }
        return result;
    }

    public boolean usesBusConnectedSensor() {
        // The two RS485 and two RS485 DIN types carry nested bus sensors.
        if (manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_RS485_EU
                || manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_RS485_US
                || manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_RS485DIN_EU
                || manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_RS485DIN_US) {
            return true;
        } else {
            return false;
        }
    }

    public Input getInputFromSensor(Input aSensor) {
        // Finds the bus input whose sensor list holds a sensor with the same id, or null if none
        // does; inputsData and the sensor's id must be non-null.
        Input IS = null;
        for (Input busConnectedSensor : inputsData.mInputs) {
            // After a match the outer loop stops at its next pass.
            if (IS != null) {
                break;
            }
            for (Input aSensor_ : busConnectedSensor.getSensors()) {
                if (IS == null && aSensor.getId().equals(aSensor_.getId())) {
                    IS = busConnectedSensor;
                    break;
                }
            }
        }
        return IS;
    }

    public ArrayList<PoolProgramming.PoolProgram.PoolProgramType> getAvailablePoolAuxiliaryTypes() {
        // Pool extenders get six auxiliary kinds without the pool pump, lighting products six
        // including it, and others an empty list. The extender test comes first, so an extender
        // with a lighting section gets the extender list.
        ArrayList<PoolProgramming.PoolProgram.PoolProgramType> availablePoolAuxiliaryTypes = new ArrayList<>();
        if (isLRPoolExtender()) {
            availablePoolAuxiliaryTypes.add(PoolProgramming.PoolProgram.PoolProgramType.lighting);
            availablePoolAuxiliaryTypes.add(PoolProgramming.PoolProgram.PoolProgramType.poolTreatment);
            availablePoolAuxiliaryTypes.add(PoolProgramming.PoolProgram.PoolProgramType.poolRobot);
            availablePoolAuxiliaryTypes.add(PoolProgramming.PoolProgram.PoolProgramType.heatPump);
            availablePoolAuxiliaryTypes.add(PoolProgramming.PoolProgram.PoolProgramType.genericPoolAuxiliary);
            availablePoolAuxiliaryTypes.add(PoolProgramming.PoolProgram.PoolProgramType.undefined);
        } else if(isLightingProduct()) {
            availablePoolAuxiliaryTypes.add(PoolProgramming.PoolProgram.PoolProgramType.poolPump);
            availablePoolAuxiliaryTypes.add(PoolProgramming.PoolProgram.PoolProgramType.lighting);
            availablePoolAuxiliaryTypes.add(PoolProgramming.PoolProgram.PoolProgramType.poolTreatment);
            availablePoolAuxiliaryTypes.add(PoolProgramming.PoolProgram.PoolProgramType.heatPump);
            availablePoolAuxiliaryTypes.add(PoolProgramming.PoolProgram.PoolProgramType.genericPoolAuxiliary);
            availablePoolAuxiliaryTypes.add(PoolProgramming.PoolProgram.PoolProgramType.undefined);
        }
        return availablePoolAuxiliaryTypes;
    }

    public boolean needsToBeFixedBeforeHandlingDeviceInstall() {
        // True only for LRPH reporting zero inputs.
        if (manufacturerData.getType() == CtesWFBL.MTYPE_LRPH && manufacturerData.getNbIn() == 0) {
            return true;
        }
        return false;
    }

    public boolean networkConfigurationShouldBeUpdated() {
        // All four conditions must hold: default locale country FR or PT, a serial number in
        // DataManager's forced DNS list, no server IP in metadata, and a configured domain equal
        // to one of three fixed hosts.
        String url = WebConstants.getDomain(App.getInstance());
        return Arrays.asList("FR", "PT").contains(Locale.getDefault().getCountry()) && DataManager.getInstance().getForcedOpenDNSSerialNumbers().contains(manufacturerData.getSN()) && metadata.getServerIPAddress() == null && (url.equals("portal-one.example") || url.equals("garden.portal-one.example") || url.equals("portal-two.example"));
    }

    public boolean isMultiPointCalibrationCapable() {
        return true;
    }

    static public boolean isCanLevelIndicator(int product_type) {
        return product_type == CtesWFBL.MTYPE_LRCAN_EU || product_type == CtesWFBL.MTYPE_LRCAN_US;
    }

    // Same list as the instance isCellular.
    static public boolean isCellular(int product_type) {
        switch (product_type) {
            case CtesWFBL.MTYPE_LR_BST_25_EU:
            case CtesWFBL.MTYPE_LR_BST_REACT_US:
            case CtesWFBL.MTYPE_LR_BST_AUTONOMOUS_US:
            case CtesWFBL.MTYPE_LR_BST_AUTONOMOUS_EU:
            case CtesWFBL.MTYPE_LR_BST_REACT_EU:
            case CtesWFBL.MTYPE_LR_BST_25_US:
            case CtesWFBL.MTYPE_LR_BST_4G_EU:
            case CtesWFBL.MTYPE_LR_BST_4G_US:
            case CtesWFBL.MTYPE_LR_BST_REACT_4G_EU:
            case CtesWFBL.MTYPE_LR_BST_REACT_4G_US:
            case CtesWFBL.MTYPE_LR_BST_REACT_4G_AU:
                return true;
            default:
                return false;
        }
    }

    // Same types as the instance isNXProduct; unlike the static isNXProduct it has no RS485 DIN
    // types.
    static public boolean isCookieProduct(int product_type) {
        return product_type == CtesWFBL.MTYPE_NXAIR_EU || product_type == CtesWFBL.MTYPE_NXAIR_US || product_type == CtesWFBL.MTYPE_NXDOOR_EU || product_type == CtesWFBL.MTYPE_NXDOOR_US
                || product_type == CtesWFBL.MTYPE_NXLEAK_EU || product_type == CtesWFBL.MTYPE_NXLEAK_US || product_type == CtesWFBL.MTYPE_NXELEV_EU || product_type == CtesWFBL.MTYPE_NXELEV_US
                || product_type == CtesWFBL.MTYPE_NXFAN_EU || product_type == CtesWFBL.MTYPE_NXFAN_US || product_type == CtesWFBL.MTYPE_NXIN_EU || product_type == CtesWFBL.MTYPE_NXIN_US
                || product_type == CtesWFBL.MTYPE_NXLIFTPUMP_EU || product_type == CtesWFBL.MTYPE_NXLIFTPUMP_US || product_type == CtesWFBL.MTYPE_NXMOIST_EU || product_type == CtesWFBL.MTYPE_NXMOIST_US
                || product_type == CtesWFBL.MTYPE_NXMOIST_WAN || product_type == CtesWFBL.MTYPE_NXOUT_EU || product_type == CtesWFBL.MTYPE_NXOUT_US || product_type == CtesWFBL.MTYPE_NXPOW_EU
                || product_type == CtesWFBL.MTYPE_NXPOW_US || product_type == CtesWFBL.MTYPE_NXPULSE_EU || product_type == CtesWFBL.MTYPE_NXPULSE_US || product_type == CtesWFBL.MTYPE_NXSKY_EU
                || product_type == CtesWFBL.MTYPE_NXSKY_US || product_type == CtesWFBL.MTYPE_NXVIB_EU || product_type == CtesWFBL.MTYPE_NXVIB_US;
    }

    static public boolean isLoRaWANProduct(int product_type) {
        return product_type == CtesWFBL.MTYPE_LRIP_WAN || product_type == CtesWFBL.MTYPE_LRPS_WAN || product_type == CtesWFBL.MTYPE_NXMOIST_WAN;
    }

    // Also accepts the two RS485 DIN types, so isBluetooth(int) and isHybridProduct(int) include
    // them.
    static public boolean isNXProduct(int product_type) {
        return product_type == CtesWFBL.MTYPE_NXAIR_EU || product_type == CtesWFBL.MTYPE_NXAIR_US || product_type == CtesWFBL.MTYPE_NXDOOR_EU || product_type == CtesWFBL.MTYPE_NXDOOR_US
                || product_type == CtesWFBL.MTYPE_NXLEAK_EU || product_type == CtesWFBL.MTYPE_NXLEAK_US || product_type == CtesWFBL.MTYPE_NXELEV_EU || product_type == CtesWFBL.MTYPE_NXELEV_US
                || product_type == CtesWFBL.MTYPE_NXFAN_EU || product_type == CtesWFBL.MTYPE_NXFAN_US || product_type == CtesWFBL.MTYPE_NXIN_EU || product_type == CtesWFBL.MTYPE_NXIN_US
                || product_type == CtesWFBL.MTYPE_NXLIFTPUMP_EU || product_type == CtesWFBL.MTYPE_NXLIFTPUMP_US || product_type == CtesWFBL.MTYPE_NXMOIST_EU || product_type == CtesWFBL.MTYPE_NXMOIST_US
                || product_type == CtesWFBL.MTYPE_NXMOIST_WAN || product_type == CtesWFBL.MTYPE_NXOUT_EU || product_type == CtesWFBL.MTYPE_NXOUT_US || product_type == CtesWFBL.MTYPE_NXPOW_EU
                || product_type == CtesWFBL.MTYPE_NXPOW_US || product_type == CtesWFBL.MTYPE_NXPULSE_EU || product_type == CtesWFBL.MTYPE_NXPULSE_US || product_type == CtesWFBL.MTYPE_NXSKY_EU
                || product_type == CtesWFBL.MTYPE_NXSKY_US || product_type == CtesWFBL.MTYPE_NXVIB_EU || product_type == CtesWFBL.MTYPE_NXVIB_US || product_type == CtesWFBL.MTYPE_LRMS_RS485DIN_EU
                || product_type == CtesWFBL.MTYPE_LRMS_RS485DIN_US;
    }

    // Same list as the instance isPoolProgrammingProduct.
    static public boolean isPoolProgrammingProduct(int product_type) {
        return product_type == CtesWFBL.MTYPE_LRMPC_EU || product_type == CtesWFBL.MTYPE_LRPC_EU || product_type == CtesWFBL.MTYPE_LRPC_VS_EU || product_type == CtesWFBL.MTYPE_LRPC_VS2_EU
                || product_type == CtesWFBL.MTYPE_LRPB_LT_EU || product_type == CtesWFBL.MTYPE_LRPB_VS_EU || product_type == CtesWFBL.MTYPE_BLPC || product_type == CtesWFBL.MTYPE_LRPH;
    }

    // Has no LRPG2_EU entry, unlike the instance isPoolSensorProduct.
    static public boolean isPoolSensorProduct(int product_type) {
        return product_type == 148 || product_type == CtesWFBL.MTYPE_LRPG_EU || product_type == CtesWFBL.MTYPE_LRPB_LT_EU || product_type == CtesWFBL.MTYPE_LRPS_WAN
                || product_type == CtesWFBL.MTYPE_LRPB_VS_EU || product_type == CtesWFBL.MTYPE_LRMS_RS485_EU || product_type == CtesWFBL.MTYPE_LRMS_RS485_US;
    }

    static public boolean isPressureAnalyzer(int product_type) {
        return product_type == CtesWFBL.MTYPE_LRPR_EU || product_type == CtesWFBL.MTYPE_LRPR_US;
    }

    // Same list as the instance isRelayProduct.
    static public boolean isRelayProduct(int product_type) {
        return product_type == CtesWFBL.MTYPE_WFMB_EU || product_type == CtesWFBL.MTYPE_WFMB_US || product_type == CtesWFBL.MTYPE_LRMB_EU || product_type == CtesWFBL.MTYPE_LRMB_US || product_type == CtesWFBL.MTYPE_LR_BST_25_EU
                || product_type == CtesWFBL.MTYPE_LR_BST_25_US || product_type == CtesWFBL.MTYPE_LR_BST_AUTONOMOUS_EU || product_type == CtesWFBL.MTYPE_LR_BST_AUTONOMOUS_US || product_type == CtesWFBL.MTYPE_LRBSTCOMPACT_EU
                || product_type == CtesWFBL.MTYPE_LRMB_10_EU || product_type == CtesWFBL.MTYPE_LRMB_10_US || product_type == CtesWFBL.MTYPE_LRMB_30_EU || product_type == CtesWFBL.MTYPE_LRMB_30_US
                || product_type == CtesWFBL.MTYPE_LR_BST_4G_EU || product_type == CtesWFBL.MTYPE_LR_BST_4G_US || product_type == CtesWFBL.MTYPE_LR_BST_REACT_4G_EU || product_type == CtesWFBL.MTYPE_LR_BST_REACT_4G_US
                || product_type == CtesWFBL.MTYPE_LR_BST_REACT_4G_AU || product_type == CtesWFBL.MTYPE_LR_BST_REACT_EU || product_type == CtesWFBL.MTYPE_LR_BST_REACT_US;
    }

    static public boolean isUSProductType(int product_type) {
        switch (product_type) {
            case CtesWFBL.MTYPE_WFMB_US:
            case CtesWFBL.MTYPE_LR_BST_REACT_US:
            case CtesWFBL.MTYPE_LRMB_US:
            case CtesWFBL.MTYPE_LR_BST_AUTONOMOUS_US:
            case CtesWFBL.MTYPE_LRMB_10_US:
            case CtesWFBL.MTYPE_LRMB_30_US:
            case CtesWFBL.MTYPE_LRPR_US:
            case CtesWFBL.MTYPE_LR_BST_25_US:
            case CtesWFBL.MTYPE_LR_BST_4G_US:
            case CtesWFBL.MTYPE_LR_BST_REACT_4G_US:
            case CtesWFBL.MTYPE_LRIS_US:
            case CtesWFBL.MTYPE_LRNIV_US:
            case CtesWFBL.MTYPE_LRMS_RS485_US:
            case CtesWFBL.MTYPE_LROL_US:
            case CtesWFBL.MTYPE_LR_POOL_EXTENDER_US:
            case CtesWFBL.MTYPE_LRNIV_DIN_US:
            case CtesWFBL.MTYPE_NXIN_US:
            case CtesWFBL.MTYPE_LRAG_US:
            case CtesWFBL.MTYPE_NXMOIST_US:
            case CtesWFBL.MTYPE_NXPULSE_US:
            case CtesWFBL.MTYPE_LRMS_US:
            case CtesWFBL.MTYPE_LRFL_US:
            case CtesWFBL.MTYPE_NXDOOR_US:
            case CtesWFBL.MTYPE_NXELEV_US:
            case CtesWFBL.MTYPE_NXLEAK_US:
            case CtesWFBL.MTYPE_NXOUT_US:
            case CtesWFBL.MTYPE_NXAIR_US:
            case CtesWFBL.MTYPE_NXSKY_US:
            case CtesWFBL.MTYPE_NXFAN_US:
            case CtesWFBL.MTYPE_NXVIB_US:
            case CtesWFBL.MTYPE_LRIP_FL_US:
            case CtesWFBL.MTYPE_LRIP_US:
            case CtesWFBL.MTYPE_WFIP_US:
            case CtesWFBL.MTYPE_NXPOW_US:
            case CtesWFBL.MTYPE_NXLIFTPUMP_US:
            case CtesWFBL.MTYPE_LRCAN_US:
                return true;
            default:
                return false;
        }
    }

    static public boolean isWaterLevelRegulator(int product_type) {
        return product_type == CtesWFBL.MTYPE_LRNIV_EU || product_type == CtesWFBL.MTYPE_LRNIV_US || product_type == CtesWFBL.MTYPE_LRNIV_DIN || product_type == CtesWFBL.MTYPE_LRNIV_DIN_US;
    }

    // Used by the HTTP, TCP and HTTP V2 tests; unlike the instance isWifi it includes the
    // LR_BST_25 and autonomous types.
    static private boolean isWifi(int product_type) {
        switch (product_type) {
            case CtesWFBL.MTYPE_WFMB_EU:
            case CtesWFBL.MTYPE_LRMB_EU:
            case CtesWFBL.MTYPE_LRBSTCOMPACT_EU:
            case CtesWFBL.MTYPE_LR_BST_25_EU:
            case CtesWFBL.MTYPE_WFMB_US:
            case CtesWFBL.MTYPE_LRMB_US:
            case CtesWFBL.MTYPE_LR_BST_AUTONOMOUS_US:
            case CtesWFBL.MTYPE_LR_BST_AUTONOMOUS_EU:
            case CtesWFBL.MTYPE_LRMB_10_EU:
            case CtesWFBL.MTYPE_LRMB_10_US:
            case CtesWFBL.MTYPE_WFIS:
            case CtesWFBL.MTYPE_LRMB_30_EU:
            case CtesWFBL.MTYPE_LRMB_30_US:
            case CtesWFBL.MTYPE_LRPC_EU:
            case CtesWFBL.MTYPE_LRPG_EU:
            case CtesWFBL.MTYPE_LRPR_EU:
            case CtesWFBL.MTYPE_LRPR_US:
            case CtesWFBL.MTYPE_LRPB_LT_EU:
            case CtesWFBL.MTYPE_LR_BST_25_US:
            case CtesWFBL.MTYPE_LRIS_EU:
            case CtesWFBL.MTYPE_LRPB_VS_EU:
            case CtesWFBL.MTYPE_LRIS_US:
            case CtesWFBL.MTYPE_LRPG2_EU:
            case CtesWFBL.MTYPE_LRPC_VS_EU:
            case CtesWFBL.MTYPE_LRNIV_EU:
            case CtesWFBL.MTYPE_LRNIV_US:
            case CtesWFBL.MTYPE_WFOL:
            case CtesWFBL.MTYPE_LROL_EU:
            case CtesWFBL.MTYPE_LRPC_VS2_EU:
            case CtesWFBL.MTYPE_LRLIGHT_EU:
            case CtesWFBL.MTYPE_LRLIGHT_US:
            case CtesWFBL.MTYPE_LROL_US:
            case CtesWFBL.MTYPE_LR_POOL_EXTENDER:
            case CtesWFBL.MTYPE_LR_POOL_EXTENDER_US:
            case CtesWFBL.MTYPE_LRNIV_DIN:
            case CtesWFBL.MTYPE_LRPH:
            case CtesWFBL.MTYPE_LRAG_EU:
            case CtesWFBL.MTYPE_LRNIV_DIN_US:
            case CtesWFBL.MTYPE_LRAG_US:
            case CtesWFBL.MTYPE_LRMS_EU:
            case CtesWFBL.MTYPE_LRFL_EU:
            case CtesWFBL.MTYPE_LRMS_US:
            case CtesWFBL.MTYPE_LRFL_US:
            case 148:
            case CtesWFBL.MTYPE_LRMPC_EU:
            case CtesWFBL.MTYPE_SMART_IS:
            case CtesWFBL.MTYPE_LRIP_FL_EU:
            case CtesWFBL.MTYPE_LRIP_FL_US:
            case CtesWFBL.MTYPE_LRIP_EU:
            case CtesWFBL.MTYPE_LRIP_US:
            case CtesWFBL.MTYPE_WFIP_EU:
            case CtesWFBL.MTYPE_WFIP_US:
                return true;
            default:
                return false;
        }
    }

    // The static cellular list without the two autonomous types.
    static public boolean typeCanReceiveSMS(int product_type) {
        switch (product_type) {
            case CtesWFBL.MTYPE_LR_BST_25_EU:
            case CtesWFBL.MTYPE_LR_BST_REACT_US:
            case CtesWFBL.MTYPE_LR_BST_REACT_EU:
            case CtesWFBL.MTYPE_LR_BST_25_US:
            case CtesWFBL.MTYPE_LR_BST_4G_EU:
            case CtesWFBL.MTYPE_LR_BST_4G_US:
            case CtesWFBL.MTYPE_LR_BST_REACT_4G_EU:
            case CtesWFBL.MTYPE_LR_BST_REACT_4G_US:
            case CtesWFBL.MTYPE_LR_BST_REACT_4G_AU:
                return true;
            default:
                return false;
        }
    }

    // getTypes and getPicture switch on ordinal(), so inserting, removing or reordering constants
    // changes their results; ordinals run from wfmb at 0 to LRPower at 67.
    public enum ProductCategory {
        wfmb,
        lrmb,
        lrmb10,
        bst,
        bstAutonomous,
        wfis,
        lrmb30,
        lripwan,
        blis,
        lris,
        blol,
        lrol,
        blnr,
        blag,
        lrag,
        lrms,
        lrfl,
        smartis,
        joro,
        lripfl,
        blip,
        blipV2,
        lrip,
        wfip,
        wfol,
        taggy,
        lrmas,
        lrpc,
        lrpr,
        lrpg,
        lrpblt,
        lrpswan,
        sweelerRobot,
        lrpb,
        bstCompact,
        lrniv,
        distributionBoard,
        poolTechnoTreatementDevice,
        lrlight,
        lrpoolextender,
        poolEdge,
        emecBoard,
        lrcan,
        a2eVoltageRegulator,
        twoWirePowerMonitoringController,
        lrph,
        nxin,
        nxout,
        nxpow,
        nxpulse,
        nxmoist,
        nxmoistlorawan,
        nxfan,
        nxdoor,
        nxsky,
        nxair,
        nxelev,
        nxvib,
        nxleak,
        nxliftpump,
        lrmsrs485din,
        bstReact,
        bst4g,
        bst4gReact,
        polytropicHeatPump,
        vistaPool,
        poolPower,
        LRPower;

        /**
         * Only lrpblt has no case and returns the empty string; some names come from string
         * resources through App.
         */
        public String getDisplayName() {
            String toReturn = "";
            switch (this) {
                case wfmb:
                    toReturn = "WF-MB";
                    break;
                case lrmb:
                    toReturn = "LR-MB";
                    break;
                case lrmb10:
                    toReturn = "LR-MB-10";
                    break;
                case bst:
                    toReturn = "LR-BST";
                    break;
                case bstAutonomous:
                    toReturn = "LR-BST-Autonome";
                    break;
                case wfis:
                    toReturn = "WF-IS";
                    break;
                case lrmb30:
                    toReturn = "LR-MB-30";
                    break;
                case lripwan:
                    toReturn = "LR-IP-WAN";
                    break;
                case blis:
                    toReturn = "BL-IS";
                    break;
                case lris:
                    toReturn = "LR-IS";
                    break;
                case blol:
                    toReturn = "BL-OL";
                    break;
                case lrol:
                    toReturn = App.getInstance().getString(R.string.oPilot);
                    break;
                case blnr:
                    toReturn = "BL-NR";
                    break;
                case blag:
                    toReturn = "BL-AG";
                    break;
                case lrag:
                    toReturn = "LR-AG";
                    break;
                case lrms:
                    toReturn = "LR-MS";
                    break;
                case lrfl:
                    toReturn = "LR-FL";
                    break;
                case smartis:
                    toReturn = "Smart-IS";
                    break;
                case joro:
                    toReturn = "WooBee";
                    break;
                case lripfl:
                    toReturn = "LR-IP-FL";
                    break;
                case blip:
                    toReturn = "BL-IP";
                    break;
                case lrip:
                    toReturn = "LR-IP";
                    break;
                case wfip:
                    toReturn = "WF-IP";
                    break;
                case wfol:
                    toReturn = "WF-OL";
                    break;
                case taggy:
                    toReturn = "TAGGY";
                    break;
                case blipV2:
                    toReturn = "BL-KR V2.0";
                    break;
                case lrpc:
                    toReturn = App.getInstance().getString(R.string.connectedPoolTimer);
                    break;
                case lrmas:
                    toReturn = App.getInstance().getString(R.string.floatingAnalyzer);
                    break;
                case lrpr:
                    toReturn = App.getInstance().getString(R.string.pressureAnalyzer);
                    break;
                case lrpg:
                    toReturn = App.getInstance().getString(R.string.indoorAnalyzer);
                    break;
                case lrpb:
                    toReturn = App.getInstance().getString(R.string.poolBox);
                    break;
                case lrpswan:
                    toReturn = App.getInstance().getString(R.string.poolSense) + " WAN";
                    break;
                case sweelerRobot:
                    toReturn = App.getInstance().getString(R.string.sweelerRobot);
                    break;
                case bstCompact:
                    toReturn = "LR-MB-ETH";
                    break;
                case lrniv:
                    toReturn = App.getInstance().getString(R.string.waterLevelRegulator);
                    break;
                case distributionBoard:
                    toReturn = App.getInstance().getString(R.string.connectedControlPanel);
                    break;
                case poolTechnoTreatementDevice:
                    toReturn = App.getInstance().getString(R.string.myIpxTreatmentDevice);
                    break;
                case lrlight:
                    toReturn = "LR-LIGHT";
                    break;
                case lrpoolextender:
                    toReturn = App.getInstance().getString(R.string.expansionModule);
                    break;
                case poolEdge:
                    toReturn = App.getInstance().getString(R.string.poolEdge);
                    break;
                case emecBoard:
                    toReturn = App.getInstance().getString(R.string.emecBoard);
                    break;
                case lrcan:
                    toReturn = App.getInstance().getString(R.string.canAnalyzer);
                    break;
                case twoWirePowerMonitoringController:
                    toReturn = "LoWi";
                    break;
                case a2eVoltageRegulator:
                    toReturn = "Plug-in Eco\u2022R";
                    break;
                case lrph:
                    toReturn = "LR-PH";
                    break;
                case nxin:
                    toReturn = "NX-IN";
                    break;
                case nxout:
                    toReturn = "NX-OUT";
                    break;
                case nxpow:
                    toReturn = "NX-POW";
                    break;
                case nxpulse:
                    toReturn = "NX-PULSE";
                    break;
                case nxmoist:
                case nxmoistlorawan:
                    toReturn = "NX-MOIST";
                    break;
                case nxfan:
                    toReturn = "NX-FAN";
                    break;
                case nxdoor:
                    toReturn = "NX-DOOR";
                    break;
                case nxsky:
                    toReturn = "NX-SKY";
                    break;
                case nxair:
                    toReturn = "NX-AIR";
                    break;
                case nxelev:
                    toReturn = "NX-ELEV";
                    break;
                case nxvib:
                    toReturn = "NX-VIB";
                    break;
                case nxleak:
                    toReturn = "NX-LEAK";
                    break;
                case nxliftpump:
                    toReturn = "NX-LIFT-PUMP";
                    break;
                case lrmsrs485din:
                case poolPower:
                case LRPower:
                    toReturn = App.getInstance().getString(R.string.powerAnalyzer);
                    break;
                // The three newer BST categories show the same name as bst.
                case bstReact:
                    toReturn = "LR-BST";
                    break;
                case bst4g:
                    toReturn = "LR-BST";
                    break;
                case bst4gReact:
                    toReturn = "LR-BST";
                    break;
                case polytropicHeatPump:
                    toReturn = App.getInstance().getString(R.string.polytropicHeatPump);
                    break;
                case vistaPool:
                    toReturn = "Hayward";
                    break;
            }
            return toReturn;
        }

		// Cases are the category's ordinal.
		public ArrayList<Integer> getTypes()
		{
			// Ordinals without a case get an empty list: lrpblt (30), lrph (45) and the three
			// newer BST categories (61 to 63). bst, at ordinal 3, returns four types.
			ArrayList<Integer> types = new ArrayList<>();

			switch (ordinal())
			{
				case 0:
					types.add(CtesWFBL.MTYPE_WFMB_EU);
					types.add(CtesWFBL.MTYPE_WFMB_US);
					break;
				case 1:
					types.add(CtesWFBL.MTYPE_LRMB_EU);
					types.add(CtesWFBL.MTYPE_LRMB_US);
					break;
				case 2:
					types.add(CtesWFBL.MTYPE_LRMB_10_EU);
					types.add(CtesWFBL.MTYPE_LRMB_10_US);
					break;
				case 3:
					types.add(CtesWFBL.MTYPE_LR_BST_25_EU);
					types.add(CtesWFBL.MTYPE_LR_BST_25_US);
					// falls through: also gets the types of the next category
				case 4:
					types.add(CtesWFBL.MTYPE_LR_BST_AUTONOMOUS_EU);
					types.add(CtesWFBL.MTYPE_LR_BST_AUTONOMOUS_US);
					break;
				case 5:
					types.add(CtesWFBL.MTYPE_WFIS);
					break;
				case 6:
					types.add(CtesWFBL.MTYPE_LRMB_30_EU);
					types.add(CtesWFBL.MTYPE_LRMB_30_US);
					break;
				case 7:
					types.add(CtesWFBL.MTYPE_LRIP_WAN);
					break;
				case 8:
					types.add(CtesWFBL.MTYPE_BLIS);
					break;
				case 9:
					types.add(CtesWFBL.MTYPE_LRIS_EU);
					types.add(CtesWFBL.MTYPE_LRIS_US);
					break;
				case 10:
					types.add(CtesWFBL.MTYPE_BLOL);
					break;
				case 11:
					types.add(CtesWFBL.MTYPE_LROL_EU);
					types.add(CtesWFBL.MTYPE_LROL_US);
					break;
				case 12:
					types.add(CtesWFBL.MTYPE_BLNR);
					break;
				case 13:
					types.add(CtesWFBL.MTYPE_BLAG);
					break;
				case 14:
					types.add(CtesWFBL.MTYPE_LRAG_EU);
					types.add(CtesWFBL.MTYPE_LRAG_US);
					break;
				case 15:
					types.add(CtesWFBL.MTYPE_LRMS_EU);
					types.add(CtesWFBL.MTYPE_LRMS_US);
					break;
				case 16:
					types.add(CtesWFBL.MTYPE_LRFL_EU);
					types.add(CtesWFBL.MTYPE_LRFL_US);
					break;
				case 17:
					types.add(CtesWFBL.MTYPE_SMART_IS);
					break;
				case 18:
					types.add(CtesWFBL.MTYPE_JORO);
					break;
				case 19:
					types.add(CtesWFBL.MTYPE_LRIP_FL_EU);
					types.add(CtesWFBL.MTYPE_LRIP_FL_US);
					break;
				case 20:
					types.add(CtesWFBL.MTYPE_BLIP);
					break;
				case 22:
					types.add(CtesWFBL.MTYPE_LRIP_EU);
					types.add(CtesWFBL.MTYPE_LRIP_US);
					break;
				case 23:
					types.add(CtesWFBL.MTYPE_WFIP_EU);
					types.add(CtesWFBL.MTYPE_WFIP_US);
					break;
				case 24:
					types.add(CtesWFBL.MTYPE_WFOL);
					break;
				case 25:
					types.add(CtesWFBL.MTYPE_TAGGY);
					break;
				// Cases are not in ordinal order; 21 is blipV2.
				case 21:
					types.add(CtesWFBL.MTYPE_BLIP2);
					break;
				case 27:
					types.add(CtesWFBL.MTYPE_LRPC_EU);
					types.add(CtesWFBL.MTYPE_LRPC_VS_EU);
					types.add(CtesWFBL.MTYPE_LRPC_VS2_EU);
					types.add(CtesWFBL.MTYPE_BLPC);
					types.add(CtesWFBL.MTYPE_LRPH);
					break;
				case 26:
					types.add(148);
					break;
				case 28:
					types.add(CtesWFBL.MTYPE_LRPR_EU);
					types.add(CtesWFBL.MTYPE_LRPR_US);
					break;
				case 29:
					types.add(CtesWFBL.MTYPE_LRPG_EU);
					types.add(CtesWFBL.MTYPE_LRPG2_EU);
					break;
				case 33:
					types.add(CtesWFBL.MTYPE_LRPB_VS_EU);
					types.add(CtesWFBL.MTYPE_LRPB_LT_EU);
					break;
				case 31:
					types.add(CtesWFBL.MTYPE_LRPS_WAN);
					break;
				case 32:
				// The robot, treatment, two-wire and heat pump categories, like
				// a2eVoltageRegulator at 43, map to the single IPX type; getIPXTypes narrows two
				// of these by sub-type.
				case 37:
				case 44:
				case 64:
					types.add(CtesWFBL.MTYPE_IPX);
					break;
				case 34:
					types.add(CtesWFBL.MTYPE_LRBSTCOMPACT_EU);
					break;
				case 35:
					types.add(CtesWFBL.MTYPE_LRNIV_EU);
					types.add(CtesWFBL.MTYPE_LRNIV_US);
					types.add(CtesWFBL.MTYPE_LRNIV_DIN);
					types.add(CtesWFBL.MTYPE_LRNIV_DIN_US);
					break;
				// distributionBoard (36) lists the pool timer types of ordinal 27 without LRPH.
				case 36:
					types.add(CtesWFBL.MTYPE_LRPC_EU);
					types.add(CtesWFBL.MTYPE_LRPC_VS_EU);
					types.add(CtesWFBL.MTYPE_LRPC_VS2_EU);
					types.add(CtesWFBL.MTYPE_BLPC);
					break;
				case 38:
					types.add(CtesWFBL.MTYPE_LRLIGHT_EU);
					types.add(CtesWFBL.MTYPE_LRLIGHT_US);
					break;
				case 39:
					types.add(CtesWFBL.MTYPE_LR_POOL_EXTENDER);
					types.add(CtesWFBL.MTYPE_LR_POOL_EXTENDER_US);
					types.add(CtesWFBL.MTYPE_LROL_EU);
					types.add(CtesWFBL.MTYPE_LROL_US);
					break;
				case 40:
					types.add(CtesWFBL.MTYPE_LRMS_RS485_EU);
					types.add(CtesWFBL.MTYPE_LRMS_RS485_US);
					break;
				// emecBoard (41) adds the DIN types to the RS485 list of poolEdge (40).
				case 41:
					types.add(CtesWFBL.MTYPE_LRMS_RS485_EU);
					types.add(CtesWFBL.MTYPE_LRMS_RS485_US);
					types.add(CtesWFBL.MTYPE_LRMS_RS485DIN_EU);
					types.add(CtesWFBL.MTYPE_LRMS_RS485DIN_US);
					break;
				case 42:
					types.add(CtesWFBL.MTYPE_LRCAN_EU);
					types.add(CtesWFBL.MTYPE_LRCAN_US);
					break;
				case 43:
					types.add(CtesWFBL.MTYPE_IPX);
					break;
				case 46:
					types.add(CtesWFBL.MTYPE_NXIN_EU);
					types.add(CtesWFBL.MTYPE_NXIN_US);
					break;
				case 47:
					types.add(CtesWFBL.MTYPE_NXOUT_EU);
					types.add(CtesWFBL.MTYPE_NXOUT_US);
					break;
				case 48:
					types.add(CtesWFBL.MTYPE_NXPOW_EU);
					types.add(CtesWFBL.MTYPE_NXPOW_US);
					break;
				case 49:
					types.add(CtesWFBL.MTYPE_NXPULSE_EU);
					types.add(CtesWFBL.MTYPE_NXPULSE_US);
					break;
				case 50:
					types.add(CtesWFBL.MTYPE_NXMOIST_EU);
					types.add(CtesWFBL.MTYPE_NXMOIST_US);
					break;
				case 51:
					types.add(CtesWFBL.MTYPE_NXMOIST_WAN);
					break;
				case 52:
					types.add(CtesWFBL.MTYPE_NXFAN_EU);
					types.add(CtesWFBL.MTYPE_NXFAN_US);
					break;
				case 53:
					types.add(CtesWFBL.MTYPE_NXDOOR_EU);
					types.add(CtesWFBL.MTYPE_NXDOOR_US);
					break;
				case 54:
					types.add(CtesWFBL.MTYPE_NXSKY_EU);
					types.add(CtesWFBL.MTYPE_NXSKY_US);
					break;
				case 55:
					types.add(CtesWFBL.MTYPE_NXAIR_EU);
					types.add(CtesWFBL.MTYPE_NXAIR_US);
					break;
				case 56:
					types.add(CtesWFBL.MTYPE_NXELEV_EU);
					types.add(CtesWFBL.MTYPE_NXELEV_US);
					break;
				case 57:
					types.add(CtesWFBL.MTYPE_NXVIB_EU);
					types.add(CtesWFBL.MTYPE_NXVIB_US);
					break;
				case 58:
					types.add(CtesWFBL.MTYPE_NXLEAK_EU);
					types.add(CtesWFBL.MTYPE_NXLEAK_US);
					break;
				case 59:
					types.add(CtesWFBL.MTYPE_NXLIFTPUMP_EU);
					types.add(CtesWFBL.MTYPE_NXLIFTPUMP_US);
					break;
				// lrmsrs485din, vistaPool, poolPower and LRPower share the two RS485 DIN types.
				case 60:
				case 66:
				case 67:
				case 65:
					types.add(CtesWFBL.MTYPE_LRMS_RS485DIN_EU);
					types.add(CtesWFBL.MTYPE_LRMS_RS485DIN_US);
					break;
				default:
					break;
			}

			return types;
		}

		public ArrayList<Integer> getIPXTypes()
		{
			// Only the robot and voltage regulator categories name an IPX sub-type; every other
			// category gets an empty list.
			ArrayList<Integer> types = new ArrayList<>();
			switch (ProductCategory.this)
			{
				case sweelerRobot:
					types.add(CtesWFBL.MIPXTYPE_SWEELER_ROBOT);
					break;
				case a2eVoltageRegulator:
					types.add(CtesWFBL.MIPXTYPE_A2E_VOLTAGE_REGULATOR);
					break;
			}
			return types;
		}

		// Cases are the category's ordinal.
		public Drawable getPicture(boolean small)
		{
			// Categories sharing hardware share a picture, for example ordinals 1, 2 and 6;
			// ordinals without a case, such as 26 to 37, return null.
			switch (ordinal())
			{
				case 0:
					return ContextCompat.getDrawable(App.getInstance(), (small ? R.drawable.wf_mb_small : R.drawable.wf_mb_photo));
				case 1:
				case 2:
				case 6:
					return ContextCompat.getDrawable(App.getInstance(), (small ? R.drawable.lr_mb_small : R.drawable.lr_mb_photo));
				case 3:
				case 4:
					return ContextCompat.getDrawable(App.getInstance(), (small ? R.drawable.lr_bst_25_small : R.drawable.lr_bst_25_photo));
				case 5:
					return ContextCompat.getDrawable(App.getInstance(), (small ? R.drawable.wf_is_small : R.drawable.wf_is_photo));
				case 7:
					return ContextCompat.getDrawable(App.getInstance(), (small ? R.drawable.lr_ip_wan_small : R.drawable.lr_ip_wan_photo));
				case 8:
					return ContextCompat.getDrawable(App.getInstance(), (small ? R.drawable.bl_is_small : R.drawable.bl_is_photo));
				case 9:
					return ContextCompat.getDrawable(App.getInstance(), (small ? R.drawable.lr_is_small : R.drawable.lr_is_photo));
				case 10:
					return ContextCompat.getDrawable(App.getInstance(), (small ? R.drawable.bl_ol_small : R.drawable.bl_ol_photo));
				case 11:
				case 38:
					return ContextCompat.getDrawable(App.getInstance(), (small ? R.drawable.lr_ol_small : R.drawable.lr_ol_photo));
				case 12:
					return ContextCompat.getDrawable(App.getInstance(), (small ? R.drawable.bl_nr_small : R.drawable.bl_nr_photo));
				case 13:
					return ContextCompat.getDrawable(App.getInstance(), (small ? R.drawable.bl_ag_small : R.drawable.bl_ag_photo));
				case 14:
					return ContextCompat.getDrawable(App.getInstance(), (small ? R.drawable.lr_ag_small : R.drawable.lr_ag_photo));
				case 15:
				case 40:
					return ContextCompat.getDrawable(App.getInstance(), (small ? R.drawable.lr_ms_small : R.drawable.lr_ms_photo));
				case 16:
					return ContextCompat.getDrawable(App.getInstance(), (small ? R.drawable.lr_fl_small : R.drawable.lr_fl_photo));
				case 17:
					return ContextCompat.getDrawable(App.getInstance(), (small ? R.drawable.smart_is_small : R.drawable.smart_is_photo));
				case 18:
					return ContextCompat.getDrawable(App.getInstance(), (small ? R.drawable.joro_small : R.drawable.joro_photo));
				case 19:
					return ContextCompat.getDrawable(App.getInstance(), (small ? R.drawable.lr_ip_fl_small : R.drawable.lr_ip_fl_photo));
				case 20:
					return ContextCompat.getDrawable(App.getInstance(), (small ? R.drawable.bl_ip_small : R.drawable.bl_ip_photo));
				case 22:
					return ContextCompat.getDrawable(App.getInstance(), (small ? R.drawable.lr_ip_small : R.drawable.lr_ip_photo));
				case 23:
					return ContextCompat.getDrawable(App.getInstance(), (small ? R.drawable.wf_ip_small : R.drawable.wf_ip_photo));
				case 24:
					return ContextCompat.getDrawable(App.getInstance(), (small ? R.drawable.wf_ol_small : R.drawable.wf_ol_photo));
				case 25:
					return ContextCompat.getDrawable(App.getInstance(), (small ? R.drawable.taggy_small :R.drawable.taggy_photo));
				case 21:
					return ContextCompat.getDrawable(App.getInstance(), (small ? R.drawable.bl_ip_2_small : R.drawable.bl_ip_2_photo));
				case 39:
					return ContextCompat.getDrawable(App.getInstance(), R.drawable.picto_lrpcvs);
				case 41:
					return ContextCompat.getDrawable(App.getInstance(), R.drawable.float_picto);
				case 42:
					return ContextCompat.getDrawable(App.getInstance(), R.drawable.all_or_nothing);
				case 45:
					return ContextCompat.getDrawable(App.getInstance(), R.drawable.picto_lrpc);
				case 46:
				case 47:
				case 48:
				case 49:
				case 50:
				case 51:
				case 53:
				case 54:
				case 55:
				case 56:
				case 57:
				case 58:
				case 59:
				case 60:
					// Ordinals 46 to 60 except 52, which has its own case returning the same
					// drawable.
					return ContextCompat.getDrawable(App.getInstance(), R.drawable.netx_black);
				case 52:
					return ContextCompat.getDrawable(App.getInstance(), R.drawable.netx_black);
			}
			return null;
		}
}

	// Maps the 0 to 5 levels from getBatteryLevel to drawables.
	public enum BatteryImageProvider
	{
		emptyBattery(0),
		battery1(1),
		battery2(2),
		battery3(3),
		battery4(4),
		battery5(5);

		/**
		 * The level this value stands for, matched by fromBatteryLevel.
		 */
		int intValue;

		BatteryImageProvider(int intValue)
		{
			this.intValue = intValue;
		}

		public int getValue()
		{
			return this.intValue;
		}

		public static BatteryImageProvider fromBatteryLevel(int batteryLevel)
		{

			// Linear search over the six values; a level outside 0 to 5 returns null, so callers
			// must check before calling getDrawable.
			for (BatteryImageProvider batteryType : BatteryImageProvider.values())
			{
				if (batteryType.intValue == batteryLevel)
				{
					return batteryType;
				}
			}


			return null;
		}

		public int getDrawable()
		{
			// Each of the six values has its own drawable; none of them reaches the crossed
			// default.
			switch (BatteryImageProvider.this)
			{
				case emptyBattery:
					return R.drawable.battery0;
				case battery1:
					return R.drawable.battery1;
				case battery2:
					return R.drawable.battery2;
				case battery3:
					return R.drawable.battery3;
				case battery4:
					return R.drawable.battery4;
				case battery5:
					return R.drawable.battery5;
				default:
					return R.drawable.battery0_crossed;
			}
		}
}

}
