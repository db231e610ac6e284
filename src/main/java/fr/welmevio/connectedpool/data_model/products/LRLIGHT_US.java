/*
 * Models a lighting product with 4 outputs, laid out the same way as its sibling and differing
 * only in the type constant and sample serial. The superclass builds the shared data first.
 * DansConstructeur then creates the lighting, status and input objects. Encoding and decoding run
 * the superclass, then lighting, then inputs, against one JSON object. The IJC encoder builds the
 * input array itself, and status copying goes line by line without calling the superclass.
 */
package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputsData;
import fr.welmevio.connectedpool.data_model.models.LightingData;
import fr.welmevio.connectedpool.data_model.models.LightingStatusData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LRLIGHT_US extends Product {

     ///////////////////////////////
    /// CONSTRUCTORS SECTION
    //
    public LRLIGHT_US() {
        super();
        DansConstructeur();
    }


    public LRLIGHT_US(boolean isDemo) {
        super(isDemo);
        DansConstructeur();
    }

    /**
     * Writes a fixed sample into the objects DansConstructeur made: two configured lines, four
     * status entries and a switch input at index 1. It relies on those objects existing already.
     */
    @Override
    public void initDataForDemo(String packageName) {
        // Manufacturer Data
        manufacturerData.setSN("4B04ABCDEF0000");
        manufacturerData.setBleAddress("C8B961ABCDEF");
        manufacturerData.setIHard("0");
        manufacturerData.setNbOut(4);
        manufacturerData.setVSoft("6.0");

        // Communication Data
        communicationData.setIPAddress("C8B961ABCDEF");

        // General Data
        generalData.setSsidInstall("Wifi");
        generalData.setName(getDefaultName());
        generalData.setRssi(3);

        // Lighting Data
        //Line0
        lightingData.mLines[0].mSlots[0].setTime(12*60, 14*60);
        lightingData.mLines[0].mSlots[0].setDays(31);
        lightingData.mLines[0].mSlots[1].setTime(20*60, 21*60);
        lightingData.mLines[0].mSlots[1].setDays(96);

        // Line 1
        lightingData.mLines[1].setRandom(true);
        lightingData.mLines[1].mSlots[0].setTime(8*60, 20*60);
        lightingData.mLines[1].mSlots[0].setDays(96);

        // Lighting Status Data
        lightingStatusData.setState(0 , 2 , 1 , 0);
        lightingStatusData.setState(1 , 2 , 1 , 233);
        lightingStatusData.setONTime(2 , 54);
        lightingStatusData.setState(2 , 1 , 0 , 54);
        lightingStatusData.setState(3 , 0 , 1 , 0);

        // Inputs data
        inputsData.mInputs[1].setType(Input.SensorType.switch_NO);
        inputsData.mInputs[1].setInterval(1);          // read interval
        inputsData.mInputs[1].setFunction("x");
        inputsData.mInputs[1].setReverseFunction("x");
        inputsData.mInputs[1].setCurrentRawValue(1);
    } // end initDatofDemo

    //////////////////////////////////////////////////////////
    //
    // Specifics Management
    //
    //////////////////////////////////////////////////////////

    public void DansConstructeur() {
        // Called after super() so these new objects are the ones the product keeps; the input
        // count is left as the superclass set it.
        lightingData = new LightingData();
        inputsData = new InputsData();
        manufacturerData.setType(CtesWFBL.MTYPE_LRLIGHT_US);
        manufacturerData.setNbOut(4);
        lightingStatusData = new LightingStatusData();
        manufacturerData.setVSoft("6.0.0");
        generalData.setPowerSourceType(defaultPowerSourceType());
    }

    @Override
    public boolean copyFieldsTo(Product destination) {
        // Do it for the superclass
        super.copyFieldsTo(destination);
        // The superclass result is ignored and true is returned. The destination's own lighting,
        // status and input objects receive the copies, so they must exist.
        lightingData.copyFieldsTo(destination.lightingData);
        lightingStatusData.copyFieldsTo(destination.lightingStatusData);
        inputsData.copyFieldsTo(destination.inputsData);
        return true;
    }

    @Override
    public void copyStatusTo(Product dest){
        // Loops over this product's line count, not dest's, copying state, origin and time left;
        // ON time is not included.
        for (int i=0; i<lightingData.mLines.length; i++){

            dest.lightingStatusData.setState(i, lightingStatusData.getState(i),
                    lightingStatusData.getOrigin(i), lightingStatusData.getTimeLeft(i));
        }
    }

    @Override
    public void jsonEncode(JSONObject jsonObj){
        super.jsonEncode(jsonObj);
        lightingData.jsonEncode(jsonObj);
        inputsData.jsonEncode(jsonObj);
    }

    @Override
    public void jsonIJCEncode(JSONObject jsonObj){
        // Common fields, then lighting; the inputs follow as an array built in this method.
        super.jsonIJCEncode(jsonObj);
        lightingData.jsonIJCEncode(jsonObj);

        try{
            JSONObject tempJSON;

            JSONArray inputs = new JSONArray();
            int nbInputs;

            nbInputs = manufacturerData.getNbIn();
            for (int i=0; i<nbInputs; i++){
                // Each input is encoded with the output count, then given index i+1, so indices
                // start at 1.
                tempJSON = inputsData.mInputs[i].jsonIJCEncode(manufacturerData.getNbOut());
                tempJSON.put("index", (i+1));

                inputs.put(tempJSON);
            }
            // A JSONException is printed and swallowed, so jsonObj may lack "inputs".
            jsonObj.put("inputs", inputs);
        }catch (JSONException e) {e.printStackTrace();}
    }

    @Override
    public void jsonDecode(JSONObject jsonObj){
        super.jsonDecode(jsonObj);
        lightingData.jsonDecode(jsonObj);
        inputsData.jsonDecode(jsonObj);
    }

    @Override
    public void jsonIJCDecode(JSONObject jsonObj){
        super.jsonIJCDecode(jsonObj);
        // Inputs are decoded by inputsData, in contrast to the hand-built IJC encoding.
        lightingData.jsonIJCDecode(jsonObj);
        inputsData.jsonIJCDecode(jsonObj);
    }
}
