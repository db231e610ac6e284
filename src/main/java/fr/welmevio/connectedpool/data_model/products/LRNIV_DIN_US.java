/*
 * Models a product holding InputsData together with agricultural settings and agricultural status,
 * the latter two created with the argument 12. Each constructor runs the base first.
 * DansConstructeur then builds those objects and sets the type, one output, the power source and a
 * level-5 battery voltage. Copy, JSON and IJC methods call the base and then agricultural data
 * before inputs, sharing one target object. The IJC encoder assembles the "inputs" array itself.
 * Status copying adds only the agricultural status.
 */
package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.data_model.models.AgriculturalData;
import fr.welmevio.connectedpool.data_model.models.AgriculturalStatusData;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.InputsData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LRNIV_DIN_US extends Product {


    public LRNIV_DIN_US(){
        super();
        DansConstructeur();
    }
    public LRNIV_DIN_US(boolean isDemo){
        super(isDemo);
        DansConstructeur();
    }
    public void DansConstructeur() {
        this.inputsData = new InputsData();
        this.agriculturalData = new AgriculturalData(12);
        this.agriculturalStatusData = new AgriculturalStatusData(12);
        this.manufacturerData.setType(CtesWFBL.MTYPE_LRNIV_DIN_US);
        this.manufacturerData.setNbOut(1);
        this.generalData.setPowerSourceType(defaultPowerSourceType());
        this.generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(5, false));
    }
    /**
     * The demo overrides the construction values with four outputs, one input and a battery
     * voltage for level 3 instead of 5.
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
    public boolean copyFieldsTo(Product product){
        super.copyFieldsTo(product);
        this.agriculturalData.copyFieldsTo(product.agriculturalData);
        this.agriculturalStatusData.copyFieldsTo(product.agriculturalStatusData);
        this.inputsData.copyFieldsTo(product.inputsData);
        return true;
    }
    public void jsonEncode(JSONObject result){
        super.jsonEncode(result);
        this.agriculturalData.jsonEncode(result);
        this.inputsData.jsonEncode(result);
    }
    public void jsonIJCEncode(JSONObject result){
        super.jsonIJCEncode(result);
        this.agriculturalData.jsonIJCEncode(result);
        try {
            final JSONArray inputsArray = new JSONArray();
            // Relies on mInputs having at least getNbIn entries; with the demo input count of 1
            // the array holds one entry whose index is 1.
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
        // Copies the status object only; the agricultural settings stay as they are on the target.
        this.agriculturalStatusData.copyFieldsTo(product.agriculturalStatusData);
    }
    public void jsonDecode(JSONObject source){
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
