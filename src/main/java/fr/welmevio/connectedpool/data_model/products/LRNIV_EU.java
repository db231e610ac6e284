/*
 * Models a product with InputsData, agricultural settings and agricultural status, the latter two
 * built with the argument 12, plus a secondary power source. After the base constructor,
 * DansConstructeur creates those objects and sets the type, one output and the primary power
 * source with a level-5 battery voltage. It also sets the secondary power source type, mode, an
 * undefined state and a level-5 secondary voltage. Copy, JSON and IJC steps run the base first,
 * then agricultural data, then inputs, into the same target. Status copying adds only the
 * agricultural status.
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

public class LRNIV_EU extends Product {


    public LRNIV_EU(){ super(); DansConstructeur(); }
    public LRNIV_EU(boolean isDemo){ super(isDemo); DansConstructeur(); }

    public void DansConstructeur() {
        this.inputsData = new InputsData();
        this.agriculturalData = new AgriculturalData(12);
        this.agriculturalStatusData = new AgriculturalStatusData(12);
        this.manufacturerData.setType(CtesWFBL.MTYPE_LRNIV_EU);
        this.manufacturerData.setNbOut(1);
        this.generalData.setPowerSourceType(defaultPowerSourceType());
        this.generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(5, false));
        this.generalData.setSecondaryPowerSourceType(defaultSecondaryPowerSourceType());
        this.generalData.setSecondaryPowerSourceMode(defaultSecondaryPowerSourceMode());
        // The secondary state starts undefined; the demo setup resets the secondary type and mode
        // but leaves this state as set here.
        this.generalData.setSecondaryPowerState(GeneralData.PowerState.undefined);
        this.generalData.setSecondaryBatteryVoltage(secondaryBatteryLevelToBatteryVoltage(5, false));
    }
    /**
     * The demo lowers both battery voltages to their level-3 values and sets one input and four
     * outputs, replacing the construction output count of 1.
     */
    public void initDataForDemo(String packageName)	{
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
        this.generalData.setSecondaryBatteryVoltage(secondaryBatteryLevelToBatteryVoltage(3, false));
        this.generalData.setSecondaryPowerSourceType(defaultSecondaryPowerSourceType());
        this.generalData.setSecondaryPowerSourceMode(defaultSecondaryPowerSourceMode());
        this.generalData.setRssi(3);
    }
    public boolean copyFieldsTo(Product product) {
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
            // mInputs must have at least getNbIn slots or indexing throws; the demo count of 1
            // produces one entry with index 1.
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
        // Only agricultural status is copied beyond the base status, not the agricultural
        // settings.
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
