/*
 * Models a product with two inputs and no outputs by adding input settings to the shared Product
 * data. Both constructors run the parent constructor first and then DansConstructeur, which
 * replaces inputsData and sets the type, input and output counts, version and power source, so
 * these values override anything set earlier. The copy and JSON methods each run the parent step
 * first and then handle inputsData. jsonIJCEncode builds the "inputs" array itself, sized by
 * getNbIn(). initDataForDemo writes fixed sample values over the constructed state.
 */
package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputsData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LRCAN_US extends Product {

    public LRCAN_US() { super(); DansConstructeur(); }

    public LRCAN_US(boolean isDemo) {
        super(isDemo);
        DansConstructeur();
    }

    @Override
    public void initDataForDemo(String packageName) {
        manufacturerData.setSN("7C0002ABCDEF0000");
        manufacturerData.setWifiAddress("58B961ABCDEF");
        manufacturerData.setIHard("0");
        manufacturerData.setNbOut(0);
        manufacturerData.setNbIn(2);
        manufacturerData.setVSoft("6.3.0");

        communicationData.setIPAddress("58B961ABCDEF");

        generalData.setSsidInstall("Wifi");
        generalData.setName(getDefaultName());
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(3, false));
        generalData.setRssi(3);

        // Both demo inputs get the same settings and differ only in raw value, 0 for the first and
        // 1 for the second, so the sample covers each end of the 0..1 threshold range.
        inputsData.mInputs[0].setType(Input.SensorType.genericTor_NO);
        inputsData.mInputs[0].setFunction("x");
        inputsData.mInputs[0].setReverseFunction("x");
        inputsData.mInputs[0].setUnitType(Input.SensorUnit.undefined);
        inputsData.mInputs[0].setInterval(1);
        inputsData.mInputs[0].setLowThreshold(0);
        inputsData.mInputs[0].setHighThreshold(1);
        inputsData.mInputs[0].setCurrentRawValue(0);

        inputsData.mInputs[1].setType(Input.SensorType.genericTor_NO);
        inputsData.mInputs[1].setFunction("x");
        inputsData.mInputs[1].setReverseFunction("x");
        inputsData.mInputs[1].setUnitType(Input.SensorUnit.undefined);
        inputsData.mInputs[1].setInterval(1);
        inputsData.mInputs[1].setLowThreshold(0);
        inputsData.mInputs[1].setHighThreshold(1);
        inputsData.mInputs[1].setCurrentRawValue(1);

    }

    public void DansConstructeur() {
        // A fresh InputsData replaces any inputs built by the parent constructor. mInputs must
        // hold at least getNbIn() entries (2 here), because jsonIJCEncode indexes it up to that
        // count.
        inputsData = new InputsData();
        manufacturerData.setType(CtesWFBL.MTYPE_LRCAN_US);
        manufacturerData.setNbOut(0);
        manufacturerData.setNbIn(2);
        manufacturerData.setVSoft("6.3.0");
        generalData.setPowerSourceType(defaultPowerSourceType());
    }


    @Override
    public boolean copyFieldsTo(Product destination) {
        // The parent's boolean result is ignored, and true is returned once inputsData has been
        // copied into the destination.
        super.copyFieldsTo(destination);
        inputsData.copyFieldsTo(destination.inputsData);
        return true;
    }

    @Override
    public void jsonEncode(JSONObject obj) {
        super.jsonEncode(obj);
        inputsData.jsonEncode(obj);
    }

    @Override
    public void jsonIJCEncode(JSONObject mainJsonObj) {
        super.jsonIJCEncode(mainJsonObj);
        try {
            JSONArray iTabs = new JSONArray();
            // The loop is bounded by getNbIn() rather than the array length, so only the declared
            // inputs are sent, each with a 1-based index (1 and 2 here). The array is put into
            // mainJsonObj only after it is fully built, so a JSONException leaves mainJsonObj
            // without the new array.
            for (int i=0 ; i<manufacturerData.getNbIn() ; i++) {
                JSONObject iCurrentJson = inputsData.mInputs[i].jsonIJCEncode(manufacturerData.getNbOut());
                iCurrentJson.put("index", i+1);
                iTabs.put(iCurrentJson);
            }
            mainJsonObj.put("inputs", iTabs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void jsonDecode(JSONObject obj) {
        super.jsonDecode(obj);
        inputsData.jsonDecode(obj);
    }

    @Override
    public void jsonIJCDecode(JSONObject mainJsonObj) {
        super.jsonIJCDecode(mainJsonObj);
        inputsData.jsonIJCDecode(mainJsonObj);
    }
}
