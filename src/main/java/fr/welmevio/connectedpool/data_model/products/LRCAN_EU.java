/*
 * Models a product with two inputs and no outputs on top of Product. Both constructors run the
 * Product constructor, and then DansConstructeur creates the inputs block and sets the type,
 * counts, version and power source. The copy and JSON methods add that inputs block after
 * Product's own fields. The IJC encoding also writes an "inputs" array with a 1-based index.
 */
package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputMetaData;
import fr.welmevio.connectedpool.data_model.models.InputsData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LRCAN_EU extends Product {

    // constructeurs / initialisations:
    public LRCAN_EU() {
        super();
        DansConstructeur();
    }

    public LRCAN_EU(boolean isDemoProduct) {
        super(isDemoProduct);
        DansConstructeur();
    }

    @Override
    public void initDataForDemo(String packageName) {
        // The counts stay as set by DansConstructeur, so the two inputs filled below match
        // getNbIn() = 2.
        manufacturerData.setSN("740002ABCDEF0000");
        manufacturerData.setWifiAddress("58B961ABCDEF");
        manufacturerData.setIHard("0");
        manufacturerData.setVSoft("6.3.0");
        communicationData.setIPAddress("58B961ABCDEF");
        generalData.setSsidInstall("Wifi");
        generalData.setName(getDefaultName());
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(3, false));
        generalData.setRssi(3);
        // Both inputs share the type, function strings and undefined unit. They differ only in raw
        // value, 0 and 1, and in the equipment type stored in their metadata.
        inputsData.mInputs[0].setType(Input.SensorType.genericTor_NO);
        inputsData.mInputs[0].setFunction("x");
        inputsData.mInputs[0].setReverseFunction("x");
        inputsData.mInputs[0].setUnitType(Input.SensorUnit.undefined);
        inputsData.mInputs[0].setCurrentRawValue(0);
        inputsData.mInputs[0].metadata.equipmentType =  InputMetaData.EquipmentType.pHCan;
        inputsData.mInputs[1].setType(Input.SensorType.genericTor_NO);
        inputsData.mInputs[1].setFunction("x");
        inputsData.mInputs[1].setReverseFunction("x");
        inputsData.mInputs[1].setUnitType(Input.SensorUnit.undefined);
        inputsData.mInputs[1].setCurrentRawValue(1);
        inputsData.mInputs[1].metadata.equipmentType =  InputMetaData.EquipmentType.chlorineCan;
    }

    public void DansConstructeur() {
        this.inputsData = new InputsData();
        manufacturerData.setType(CtesWFBL.MTYPE_LRCAN_EU);
        manufacturerData.setNbOut(0);
        // Two input slots, and jsonIJCEncode reads exactly that many entries from mInputs.
        manufacturerData.setNbIn(2);
        manufacturerData.setVSoft("6.3.0");
        generalData.setPowerSourceType(defaultPowerSourceType());
    }

    // outils globaux

    @Override
    public boolean copyFieldsTo(Product otherProduct) {
        // commun
        super.copyFieldsTo(otherProduct);
        // spécifique
        this.inputsData.copyFieldsTo(otherProduct.inputsData);
        // et tout s'est bien passé:
        return true;
    }

    @Override
    public void jsonEncode(JSONObject json) {
        super.jsonEncode(json);

        // Only Product's fields and the inputs block are written.
        inputsData.jsonEncode(json);
    }

    @Override
    public void jsonIJCEncode(  JSONObject json) {
        super.jsonIJCEncode(json);
        try {
            JSONArray jsonInputs = new JSONArray();
            // With getNbIn() = 2 the loop encodes mInputs[0] and mInputs[1] with index 1 and 2.
            for (int i = 0; i < this.manufacturerData.getNbIn(); i++) {
                // getNbOut() is 0 here unless the count has been changed, so each input is encoded
                // with an output count of zero.
                JSONObject jsonInput = inputsData.mInputs[i].jsonIJCEncode(this.manufacturerData.getNbOut());
                jsonInput.put("index", i + 1);
                jsonInputs.put(jsonInput);
            }
            json.put("inputs", jsonInputs);

        } catch (JSONException e) {
            // On a JSONException the stack trace is printed and no "inputs" key is stored.
            e.printStackTrace();
        }

    }

    @Override
    public void jsonDecode(JSONObject json) {
        super.jsonDecode(json);
        // Reads back what jsonEncode wrote, in the same order.
        inputsData.jsonDecode(json);
    }

    @Override
    public void jsonIJCDecode(JSONObject json) {
        super.jsonIJCDecode(json);
        inputsData.jsonIJCDecode(json);
    }
}
