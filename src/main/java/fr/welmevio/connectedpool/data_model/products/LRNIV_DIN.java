/*
 * Models a product that combines InputsData with agricultural settings and agricultural status,
 * the latter two built with the argument 12. After the base constructor, DansConstructeur creates
 * these three objects and sets the type, one output, the power source and a battery voltage
 * derived from level 5. The copy, JSON and IJC steps run the base first, then agricultural data,
 * then inputs, all into the same target. The IJC encoder builds the "inputs" array itself.
 * copyStatusTo carries only the agricultural status beyond the base status.
 */
package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.data_model.models.AgriculturalData;
import fr.welmevio.connectedpool.data_model.models.AgriculturalStatusData;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.InputsData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LRNIV_DIN extends Product {


    public LRNIV_DIN(){ super(); DansConstructeur(); }
    public LRNIV_DIN(boolean isDemo){ super(isDemo); DansConstructeur(); }

    public void DansConstructeur() {
        this.inputsData = new InputsData();
        this.agriculturalData = new AgriculturalData(12);
        this.agriculturalStatusData = new AgriculturalStatusData(12);
        this.manufacturerData.setType(CtesWFBL.MTYPE_LRNIV_DIN);
        this.manufacturerData.setNbOut(1);
        this.generalData.setPowerSourceType(defaultPowerSourceType());
        this.generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(5, false));
    }

    /**
     * Demo values replace the construction values: the output count becomes 4, the input count 1,
     * and the battery voltage drops to the level-3 value.
     */
    public void initDataForDemo(String packageName){
        this.manufacturerData.setSN("3A0101ABCDEF0000");
        this.manufacturerData.setBleAddress("C8B961ABCDEF");
        this.manufacturerData.setIHard("0");
        this.manufacturerData.setNbIn(1);
        this.manufacturerData.setNbOut(4);
        this.manufacturerData.setVSoft("6.0");

        this.communicationData.setIPAddress("C8B961ABCDEF");
        this.generalData.setSsidInstall("Wifi");
        this.generalData.setName(this.getDefaultName());
        this.generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(3, false));
        this.generalData.setRssi(3);
    }

    public boolean copyFieldsTo(Product product) {
        super.copyFieldsTo(product);
        this.agriculturalData.copyFieldsTo(product.agriculturalData);
        this.agriculturalStatusData.copyFieldsTo(product.agriculturalStatusData);
        this.inputsData.copyFieldsTo(product.inputsData);
        return true;
    }
    public void jsonEncode(JSONObject result) {
        super.jsonEncode(result);
        this.agriculturalData.jsonEncode(result);
        this.inputsData.jsonEncode(result);
    }
    public void jsonIJCEncode(JSONObject result) {
        super.jsonIJCEncode(result);
        this.agriculturalData.jsonIJCEncode(result);
        try {
            final JSONArray inputsArray = new JSONArray();
            // Encodes getNbIn slots, so mInputs must be at least that long; the demo count of 1
            // yields a single entry with index 1.
            for (int idx=0; idx < this.manufacturerData.getNbIn(); idx++) {
                final JSONObject input = this.inputsData.mInputs[idx].jsonIJCEncode(this.manufacturerData.getNbOut());
                input.put("index", idx + 1);
                inputsArray.put(input);
            }
            result.put("inputs", inputsArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void copyStatusTo(Product product) {
        super.copyStatusTo(product);
        // Only the status object is copied here; the agricultural settings are left untouched.
        this.agriculturalStatusData.copyFieldsTo(product.agriculturalStatusData);
    }
    public void jsonDecode(JSONObject source) {
        super.jsonDecode(source);
        this.agriculturalData.jsonDecode(source);
        this.inputsData.jsonDecode(source);
    }
    public void jsonIJCDecode(JSONObject source){
        super.jsonIJCDecode(source);
        this.agriculturalData.jsonIJCDecode(source);
        this.inputsData.jsonIJCDecode(source);
    }
}
