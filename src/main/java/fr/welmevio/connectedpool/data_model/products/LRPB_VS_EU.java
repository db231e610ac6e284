/*
 * Models the LRPB_VS_EU pool product on top of Product, carrying sensor inputs, pool programming
 * and indicators alongside the base data. DansConstructeur, called after the base constructor in
 * both constructors, builds the three sub-objects and sets the type, three outputs, five inputs
 * and a version. Every copy and JSON method first delegates to Product and then treats
 * programming, inputs and indicators in that order, with two exceptions. copyStatusTo handles only
 * programming, and the detailed encoding writes indicators before its own inputs array.
 */
package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.IndicatorsData;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputsData;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LRPB_VS_EU extends Product {
    //-----------------------------------------
    // @region Interface
    //-----------------------------------------
    public LRPB_VS_EU() {
        super();
        DansConstructeur();
    }

    public LRPB_VS_EU(boolean isDemo) {
        super(isDemo);
        DansConstructeur();
    }

    public void DansConstructeur() {
        inputsData = new InputsData();
        poolProgramming = new PoolProgramming();
        // Indicators are copied and encoded with the other data but are not part of copyStatusTo.
        indicatorsData = new IndicatorsData();

        manufacturerData.setType(CtesWFBL.MTYPE_LRPB_VS_EU);
        manufacturerData.setNbOut(3);

        manufacturerData.setNbIn(5);

        manufacturerData.setVSoft("6.0.0");

        generalData.setPowerSourceType(defaultPowerSourceType());
    }

    @Override
    public void initDataForDemo(String packageName) {
        manufacturerData.setSN("210001ABCDEF0000");
        manufacturerData.setWifiAddress("58B961ABCDEF");
        manufacturerData.setIHard("0");
        // Demo counts replace the defaults of 3 outputs and 5 inputs; NbIn 4 matches the four
        // inputs filled below, indexes 0 to 3.
        manufacturerData.setNbOut(1);
        manufacturerData.setNbIn(4);
        manufacturerData.setVSoft("6.00");

        communicationData.setAddress("58B961ABCDEF");
        generalData.setSsidInstall("Wifi");
        generalData.setName(getDefaultName());
        generalData.setRssi(3);

        inputsData.mInputs[0].setType(Input.SensorType.thermometer_PT100);
        inputsData.mInputs[0].setUnitType(Input.SensorUnit.degreeCelsius);
        inputsData.mInputs[0].setCurrentRawValue(28);
        inputsData.mInputs[1].setType(Input.SensorType.pHSensor);
        inputsData.mInputs[1].setUnitType(Input.SensorUnit.pH);
        inputsData.mInputs[1].setCurrentRawValue(7);
        inputsData.mInputs[2].setType(Input.SensorType.redoxSensor);
        inputsData.mInputs[2].setUnitType(Input.SensorUnit.redox);
        inputsData.mInputs[2].setCurrentRawValue(750);
        inputsData.mInputs[3].setType(Input.SensorType.flowswitch_NO);
        inputsData.mInputs[3].setCurrentRawValue(1);

        // Note: let's leave the poolProgramming values by default for the demo
    }

    /**
     * Copies programming, inputs and indicators into the existing sub-objects of dest after the
     * base fields; true is returned in every case.
     */
    @Override
    public boolean copyFieldsTo(Product dest) {
        super.copyFieldsTo(dest);

        this.poolProgramming.copyFieldsTo(dest.poolProgramming);
        this.inputsData.copyFieldsTo(dest.inputsData);
        this.indicatorsData.copyFieldsTo(dest.indicatorsData);

        return true;
    }

    // @region Json
    @Override
    public void jsonEncode(JSONObject jsonObject) {
        super.jsonEncode(jsonObject);

        poolProgramming.jsonEncode(jsonObject);
        inputsData.jsonEncode(jsonObject);
        indicatorsData.jsonEncode(jsonObject);
    }

    @Override
    public void jsonIJCEncode(JSONObject jsonObject) {
        super.jsonIJCEncode(jsonObject);
        // The programming encoding receives the output count, so with demo data it works with 1
        // output.
        poolProgramming.jsonIJCEncode(jsonObject, manufacturerData.getNbOut());
        indicatorsData.jsonIJCEncode(jsonObject);

        // Each of the first getNbIn() inputs gets a 1-based "index" key, so demo data yields four
        // entries indexed 1 to 4. A JSONException skips the "inputs" key but keeps the programming
        // and indicators already written.
        try {
            JSONArray jsonInputs = new JSONArray();
            for (int i = 0; i < manufacturerData.getNbIn(); i++) {
                JSONObject jsonInput = inputsData.mInputs[i].jsonIJCEncode(manufacturerData.getNbOut());
                jsonInput.put("index", i + 1);
                jsonInputs.put(jsonInput);
            }
            jsonObject.put("inputs", jsonInputs);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void jsonDecode(JSONObject jsonObject) {
        super.jsonDecode(jsonObject);

        poolProgramming.jsonDecode(jsonObject);
        inputsData.jsonDecode(jsonObject);
        indicatorsData.jsonDecode(jsonObject);
    }

    @Override
    public void jsonIJCDecode(JSONObject jsonObject) {
        super.jsonIJCDecode(jsonObject);

        poolProgramming.jsonIJCDecode(jsonObject);
        inputsData.jsonIJCDecode(jsonObject);
        indicatorsData.jsonIJCDecode(jsonObject);
    }

    /**
     * Status copying covers the base status and programming only.
     */
    @Override
    public void copyStatusTo(Product dest) {
        super.copyStatusTo(dest);

        poolProgramming.copyStatusTo(dest.poolProgramming);
    }
}
