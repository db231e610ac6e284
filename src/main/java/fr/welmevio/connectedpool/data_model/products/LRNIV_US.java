/*
 * Builds the LRNIV_US product on top of Product by adding agricultural settings, agricultural
 * status and sensor inputs to the base manufacturer, general and communication data. Both
 * constructors run the base constructor and then DansConstructeur. DansConstructeur creates these
 * sub-objects and sets the type, output count and power defaults, so every later method relies on
 * them existing. The copy, status-copy and JSON methods each run the Product version first and
 * then pass the same target on to the added sub-objects.
 */
package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.data_model.models.AgriculturalData;
import fr.welmevio.connectedpool.data_model.models.AgriculturalStatusData;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.models.InputsData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LRNIV_US extends Product {

    //-----------------------------------------
    // @region Interface
    //-----------------------------------------
    public LRNIV_US() {
        super();
        // Called after super() because it writes into manufacturerData and generalData, which it
        // uses without creating.
        DansConstructeur();
    }

    public LRNIV_US(boolean isDemo) {
        super(isDemo);
        DansConstructeur();
    }

    public void DansConstructeur() {
        inputsData = new InputsData();
        agriculturalData = new AgriculturalData(12);
        agriculturalStatusData = new AgriculturalStatusData(12);

        manufacturerData.setType(CtesWFBL.MTYPE_LRNIV_US);
        manufacturerData.setNbOut(1);

        generalData.setPowerSourceType(defaultPowerSourceType());
        // The voltage comes from level 5 through the base-class conversion helper; the demo data
        // replaces it with the value for level 3.
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(5, false));

        generalData.setSecondaryPowerSourceType(defaultSecondaryPowerSourceType());
        generalData.setSecondaryPowerSourceMode(defaultSecondaryPowerSourceMode());
        generalData.setSecondaryPowerState(GeneralData.PowerState.undefined);
        generalData.setSecondaryBatteryVoltage(secondaryBatteryLevelToBatteryVoltage(5, false));
    }

    /**
     * Overwrites the constructor defaults with fixed demo values: NbOut goes from 1 to 4 and NbIn
     * becomes 1, so jsonIJCEncode then emits a single input. packageName is not read here.
     */
    @Override
    public void initDataForDemo(String packageName) {
        manufacturerData.setSN("3B0101ABCDEF0000");
        manufacturerData.setBleAddress("C8B961ABCDEF");
        manufacturerData.setIHard("0");
        manufacturerData.setNbIn(1);
        manufacturerData.setNbOut(4);
        manufacturerData.setVSoft("6.0");

        communicationData.setIPAddress("C8B961ABCDEF");
        generalData.setSsidInstall("Wifi");
        generalData.setName(getDefaultName());
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(3, false));
        generalData.setSecondaryBatteryVoltage(secondaryBatteryLevelToBatteryVoltage(3, false));
        generalData.setSecondaryPowerSourceType(defaultSecondaryPowerSourceType());
        generalData.setSecondaryPowerSourceMode(defaultSecondaryPowerSourceMode());

        generalData.setRssi(3);
    }

    /**
     * Copies the base fields, then settings, status and inputs into the matching sub-objects of
     * dest, which are not created here; true is returned whatever the base copy reports.
     */
    @Override
    public boolean copyFieldsTo(Product dest) {
        super.copyFieldsTo(dest);

        this.agriculturalData.copyFieldsTo(dest.agriculturalData);
        this.agriculturalStatusData.copyFieldsTo(dest.agriculturalStatusData);
        this.inputsData.copyFieldsTo(dest.inputsData);

        return true;
    }

    // @region Json
    @Override
    public void jsonEncode(JSONObject jsonObject) {
        // Agricultural status is left out of both JSON encodings and travels between products only
        // through copyStatusTo.
        super.jsonEncode(jsonObject);
        agriculturalData.jsonEncode(jsonObject);
        inputsData.jsonEncode(jsonObject);
    }

    @Override
    public void jsonIJCEncode(JSONObject jsonObject) {
        super.jsonIJCEncode(jsonObject);
        agriculturalData.jsonIJCEncode(jsonObject);

        // Only the first getNbIn() inputs are written, each given a 1-based "index", so with the
        // demo NbIn of 1 the array holds one object with index 1. A JSONException ends the loop
        // before "inputs" is put, while keys written earlier remain.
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
        agriculturalData.jsonDecode(jsonObject);
        inputsData.jsonDecode(jsonObject);
    }

    @Override
    public void jsonIJCDecode(JSONObject jsonObject) {
        super.jsonIJCDecode(jsonObject);
        agriculturalData.jsonIJCDecode(jsonObject);
        inputsData.jsonIJCDecode(jsonObject);
    }

    @Override
    public void copyStatusTo(Product dest) {
        super.copyStatusTo(dest);
        agriculturalStatusData.copyFieldsTo(dest.agriculturalStatusData);
    }
}
