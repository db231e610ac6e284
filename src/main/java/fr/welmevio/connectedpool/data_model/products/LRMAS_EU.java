/*
 * Models a sensor-only product with no outputs whose specific data is a set of inputs on top of
 * the shared Product fields. Constructors let the superclass run, then DansConstructeur creates
 * the input object and sets a numeric type code, zero outputs, five inputs and the software
 * version. Encoding, decoding and copying all run the superclass step first and then the inputs.
 * The IJC encoder builds the input array from the input count.
 */
package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputsData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LRMAS_EU extends Product{
    ///////////////////////////////
    /// CONSTRUCTORS SECTION
    //
    public LRMAS_EU() {
        super();
        DansConstructeur();
    }

    public LRMAS_EU(boolean isDemo) {
        super(isDemo);
        DansConstructeur();
    }

    /**
     * Sample with three inputs holding raw values: temperature 28, pH 7 and redox 750. It sets the
     * input count to 4, replacing the 5 from DansConstructeur when it runs afterwards, and stores
     * the address through setAddress rather than setIPAddress.
     */
    @Override
    public void initDataForDemo(String packageName) {
        // Manufacturer Data
        manufacturerData.setSN("940001ABCDEF0000");
        manufacturerData.setWifiAddress("58B961ABCDEF");
        manufacturerData.setIHard("0");
        manufacturerData.setNbOut(0);
        manufacturerData.setNbIn(4);
        manufacturerData.setVSoft("6.00");

        // Communication Data
        communicationData.setAddress("58B961ABCDEF");

        // General Data
        generalData.setSsidInstall("Wifi");
        generalData.setName(getDefaultName());
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(3, false));
        generalData.setRssi(3);

        // Inputs
        inputsData.mInputs[0].setType(Input.SensorType.thermometer_PT100);
        inputsData.mInputs[0].setUnitType(Input.SensorUnit.degreeCelsius);
        inputsData.mInputs[0].setCurrentRawValue(28);

        inputsData.mInputs[1].setType(Input.SensorType.pHSensor);
        inputsData.mInputs[1].setUnitType(Input.SensorUnit.pH);
        inputsData.mInputs[1].setCurrentRawValue(7);

        inputsData.mInputs[2].setType(Input.SensorType.redoxSensor);
        inputsData.mInputs[2].setUnitType(Input.SensorUnit.redox);
        inputsData.mInputs[2].setCurrentRawValue(750);
    } // end initDatofDemo

    //////////////////////////////////////////////////////////
    //
    // Specifics Management
    //
    //////////////////////////////////////////////////////////

    public void DansConstructeur() {
        // Only the input object is created here; no irrigation or lighting parts belong to this
        // product.
        inputsData = new InputsData();
        // The type is the literal 148 here, where the other products pass a named constant.
        manufacturerData.setType(148);
        manufacturerData.setNbOut(0);
        // Five inputs become the loop bound for the IJC input array unless changed later.
        manufacturerData.setNbIn(5);
        manufacturerData.setVSoft("6.0.0");
        generalData.setPowerSourceType(defaultPowerSourceType());
    }

    @Override
    public boolean copyFieldsTo(Product destination) {

        // Do it for the superclass
        super.copyFieldsTo(destination);

        // The superclass result is ignored and true is returned; the destination must already hold
        // an input object to receive the copy.
        inputsData.copyFieldsTo(destination.inputsData);

        return true;
    }

    @Override
    public void jsonEncode(JSONObject jsonObj){
        super.jsonEncode(jsonObj);
        inputsData.jsonEncode(jsonObj);
    }

    @Override
    public void jsonIJCEncode(JSONObject jsonObj){
        // Only common fields come from the superclass; the input array is built below.
        super.jsonIJCEncode(jsonObj);

        try{
            JSONObject tempJSON;

            JSONArray inputs = new JSONArray();
            int nbInputs;

            nbInputs = manufacturerData.getNbIn();
            for (int i=0; i<nbInputs; i++){
                // The output count is 0 after construction, so each input is encoded with 0.
                // Indices run 1 to nbIn, e.g. 1 to 5 by default.
                tempJSON = inputsData.mInputs[i].jsonIJCEncode(manufacturerData.getNbOut());
                tempJSON.put("index", (i+1));

                inputs.put(tempJSON);
            }
            // On a JSONException the trace is printed and "inputs" may be absent.
            jsonObj.put("inputs", inputs);
        }catch (JSONException e) {e.printStackTrace();}
    }

    @Override
    public void jsonDecode(JSONObject jsonObj){
        super.jsonDecode(jsonObj);
        inputsData.jsonDecode(jsonObj);

    }

    @Override
    public void jsonIJCDecode(JSONObject jsonObj){
        super.jsonIJCDecode(jsonObj);
        inputsData.jsonIJCDecode(jsonObj);
    }


    @Override
    public void copyStatusTo(Product dest) {
        // Adds nothing to the superclass status copy; inputs are not part of it.
        super.copyStatusTo(dest);
    }

} // End class
