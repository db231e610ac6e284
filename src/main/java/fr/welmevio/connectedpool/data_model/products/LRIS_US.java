/*
 * Models a product with 12 outputs that adds irrigation programs, irrigation status and sensor
 * inputs to the shared Product data. Each constructor lets the superclass build the common data
 * first. DansConstructeur then installs new irrigation, status and input objects and sets the
 * type, output count and software version. Encoding, decoding and copying each run the superclass
 * step first, then pass the same JSON object or destination to the irrigation and input parts in a
 * fixed order. The IJC encoder builds the input list itself from the manufacturer input count.
 */
package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputsData;
import fr.welmevio.connectedpool.data_model.models.IrrigationData;
import fr.welmevio.connectedpool.data_model.models.IrrigationStatusData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LRIS_US extends Product {

     ///////////////////////////////
    /// CONSTRUCTORS SECTION
    //
    public LRIS_US() {
        super();
        // Runs after super(), so the objects and values it sets are the ones left in place once
        // construction ends.
        DansConstructeur();
    }

    public LRIS_US(boolean isDemo) {
        super(isDemo);
        DansConstructeur();
    }

    /**
     * Fills this instance with a fixed sample: a manufacturer identity with 6 outputs and 1 input,
     * two irrigation programs and one flow-meter input. It writes into the objects
     * DansConstructeur created, so those must already exist. When this runs after
     * DansConstructeur, the output count and the "6.0" version set here replace 12 and "6.0.0".
     */
    @Override
    public void initDataForDemo(String packageName) {
        // Manufacturer Data
        manufacturerData.setSN("2E0601ABCDEF0000");
        manufacturerData.setWifiAddress("58B961ABCDEF");
        manufacturerData.setIHard("0");
        manufacturerData.setNbOut(6);
        manufacturerData.setNbIn(1);
        manufacturerData.setVSoft("6.0");

        // Communication Data
        communicationData.setIPAddress("58B961ABCDEF");

        // General Data
        generalData.setSsidInstall("Wifi");
        generalData.setName(getDefaultName());
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(3, false));
        generalData.setRssi(3);

        // Irrigation Data
        // Program 0
        irrigationData.mPrograms[0].setCycle(2);
        irrigationData.mPrograms[0].setWaterBudget(80);
        // Program 0 gets two start slots, indices 0 and 1, with values 12*60 = 720 and 19*60 =
        // 1140; program 1 below fills only slot 0.
        irrigationData.mPrograms[0].setStartTimeAtIndex(0, 12*60);
        irrigationData.mPrograms[0].setStartTimeAtIndex(1, 19*60);
        // Stations 0 and 1 sit under the Program 0 heading with a last argument of 0. Station 2
        // sits under Program 1 with a last argument of 1 and a value of 18000.
        irrigationData.setEUProgramForStationAtIndex(0, 7200, 0);
        irrigationData.setEUProgramForStationAtIndex(1, 7200, 0);
        // Program 1
        irrigationData.mPrograms[1].setCycle(4);
        irrigationData.mPrograms[1].setWaterBudget(110);
        irrigationData.mPrograms[1].setStartTimeAtIndex(0, 15*60);
        irrigationData.setEUProgramForStationAtIndex(2, 18000, 1);

        // Inputs data
        inputsData.mInputs[0].setType(Input.SensorType.flowmeter);
        inputsData.mInputs[0].setUnitType(Input.SensorUnit.liter);
        inputsData.mInputs[0].setInterval(15);
        // The two expressions undo each other: a raw 5000 gives 5000/100 = 50, and 50*100 gives
        // 5000 back.
        inputsData.mInputs[0].setFunction("x/100");
        inputsData.mInputs[0].setReverseFunction("x*100");
        inputsData.mInputs[0].setHighThreshold(80.0);
        inputsData.mInputs[0].setLowThreshold(10.0);
    } // end initDataForDemo

    //////////////////////////////////////////////////////////
    //
    // Specifics Management
    //
    //////////////////////////////////////////////////////////
    // LRIS_US/IS_US specifics
    public void DansConstructeur() {
        inputsData = new InputsData();
        // The status object is built with 12, the same count passed to setNbOut below.
        irrigationStatusData = new IrrigationStatusData(12);
        irrigationData = new IrrigationData();
        irrigationData.mProgrammationType = 1;

        manufacturerData.setType(CtesWFBL.MTYPE_LRIS_US);
        manufacturerData.setNbOut(12);
        manufacturerData.setVSoft("6.0.0");
        generalData.setPowerSourceType(defaultPowerSourceType());
    }

    // LRIS_US/IS_US specifics
    @Override
    public boolean copyFieldsTo(Product destination) {

        // Do it for the superclass
        super.copyFieldsTo(destination);
        // The superclass result is ignored and true is always returned. Each part copies into the
        // destination's own objects, so the destination must already hold irrigation, status and
        // input objects, as one built by this class does.
        irrigationData.copyFieldsTo(destination.irrigationData);
        irrigationStatusData.copyFieldsTo(destination.irrigationStatusData);
        inputsData.copyFieldsTo(destination.inputsData);

        return true;
    }

    /**
     * Writes the common fields, then irrigation, then inputs, into one jsonObj; jsonDecode reads
     * them back in the same order.
     */
    @Override
    public void jsonEncode(JSONObject jsonObj){
        super.jsonEncode(jsonObj);
        irrigationData.jsonEncode(jsonObj);
        inputsData.jsonEncode(jsonObj);
    }

    /**
     * Irrigation is encoded by its own object, but the input array is built here. It gets one
     * entry per input count, each encoded with the output count and given a 1-based index. With
     * the demo's single input the array holds one entry with index 1. A JSONException is printed
     * and not rethrown, which can leave jsonObj without an "inputs" key.
     */
    @Override
    public void jsonIJCEncode(JSONObject jsonObj){
        super.jsonIJCEncode(jsonObj);
        irrigationData.jsonIJCEncode(jsonObj);
        try{
            JSONObject tempJSON;

            JSONArray inputs = new JSONArray();
            int nbInputs;

            // The loop bound comes from getNbIn, not from the length of mInputs, so the input
            // count must not exceed that array.
            nbInputs = manufacturerData.getNbIn();
            for (int i=0; i<nbInputs; i++){
                tempJSON = inputsData.mInputs[i].jsonIJCEncode(manufacturerData.getNbOut());
                tempJSON.put("index", (i+1));

                inputs.put(tempJSON);
            }
            jsonObj.put("inputs", inputs);
        }catch (JSONException e) {e.printStackTrace();}
    }

    @Override
    public void jsonDecode(JSONObject jsonObj){
        super.jsonDecode(jsonObj);
        irrigationData.jsonDecode(jsonObj);
        inputsData.jsonDecode(jsonObj);
    }

    @Override
    public void jsonIJCDecode(JSONObject jsonObj){
        super.jsonIJCDecode(jsonObj);
        irrigationData.jsonIJCDecode(jsonObj);
        // Unlike the encoder, input decoding is left entirely to inputsData.
        inputsData.jsonIJCDecode(jsonObj);
    }

    @Override
    public void copyStatusTo(Product dest) {
        super.copyStatusTo(dest);
        // Covers the superclass status and the irrigation status only; programs and inputs are not
        // part of a status copy.
        irrigationStatusData.copyFieldsTo(dest.irrigationStatusData);
    }

} // End class
