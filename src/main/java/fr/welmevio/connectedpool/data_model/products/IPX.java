/*
 * Models one product type on top of Product by adding an inputs block and an IPX data block. Each
 * constructor runs the Product constructor first and then DansConstructeur, which creates those
 * two blocks and writes the default type, channel counts and version. initDataForDemo uses
 * Product's variant checks to choose one of several device setups and fills in the serial number,
 * counts, sensors and, for one variant, outputs configured through JSON. Every copy and JSON
 * method lets Product handle the shared fields first and then hands the same target to ipxData and
 * inputsData.
 */
package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputsData;
import fr.welmevio.connectedpool.data_model.models.IpxData;
import fr.welmevio.connectedpool.data_model.models.Output;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IPX extends Product {

    // constructeurs / initialisations:

    public IPX() {
        super();
        // Runs after super(), so its values overwrite anything the Product constructor set for the
        // same fields.
        DansConstructeur();
    }

    public IPX(boolean isDemoProduct) {
        super(isDemoProduct);
        DansConstructeur();
    }


    @Override
    public void initDataForDemo(String packageName) {
        // The branches are tested in order and only the first match runs. A variant that matches
        // none keeps the constructor defaults of 5 inputs, 3 outputs and version 0.0.0.
        if (isSweelerRobotController()) {
            manufacturerData.setSN("FD00020100086BD72C7B010001");
            manufacturerData.setNbOut(1);
            manufacturerData.setNbIn(0);
            manufacturerData.setVSoft("2.0.0");

        } else if (isPoolTechIPXTreatmentDevice()) {
            manufacturerData.setSN("FD00010202086BD72C7B010001");
            manufacturerData.setNbOut(2);
            manufacturerData.setNbIn(2);
            // Fills the first two input slots, which matches the input count of 2 set just above.
            // The raw values are 7 for pH and 750 for redox.
            inputsData.mInputs[0].setType(Input.SensorType.pHSensor);
            inputsData.mInputs[0].setUnitType(Input.SensorUnit.pH);
            inputsData.mInputs[0].setCurrentRawValue(7);
            inputsData.mInputs[1].setType(Input.SensorType.redoxSensor);
            inputsData.mInputs[1].setUnitType(Input.SensorUnit.redox);
            inputsData.mInputs[1].setCurrentRawValue(750);
            // Any JSONException skips the rest of this block. Outputs already appended stay in the
            // list.
            try {
                // Device-level configuration goes to ipxData. The pH settings and the electrolyzer
                // settings are each attached to their own Output, numbered 1 and 4, and appended
                // to outputs in that order.
                JSONObject jsonIpxData = new JSONObject();
                jsonIpxData.put("configurationCode", "34310263");
                JSONObject jsonPhData = new JSONObject();
                jsonPhData.put("type", 1);
                jsonPhData.put("pHSetpoint", 7.2d);
                jsonPhData.put("pHMode", 1);
                jsonPhData.put("isWintered", false);
                JSONObject jsonElectroData = new JSONObject();
                jsonElectroData.put("type", 4);
                jsonElectroData.put("saltValue", 4.7d);
                jsonElectroData.put("percentageSetpoint", 50);
                jsonElectroData.put("orpSetpoint", 670);
                jsonElectroData.put("electrolyzerMode", 2);
                jsonElectroData.put("boostRemainingTime", 0);
                jsonElectroData.put("isWintered", false);
                jsonElectroData.put("boostEnabled", false);
                ipxData.setIpxDataJson(jsonIpxData);
                Output out = new Output(1);
                out.setIpxDataJSON(jsonPhData);
                outputs.add(out);
                out = new Output(4);
                out.setIpxDataJSON(jsonElectroData);
                outputs.add(out);
            } catch (JSONException e) {
            }
        } else if (isTwoWirePowerMonitoringController()) {
            manufacturerData.setSN("FD00060105086BD72C7B010001");
            manufacturerData.setNbOut(1);
            manufacturerData.setNbIn(2);
            inputsData.mInputs[0].setType(Input.SensorType.powerExport);
            inputsData.mInputs[0].setUnitType(Input.SensorUnit.watt);
            inputsData.mInputs[0].setCurrentRawValue(7);
            inputsData.mInputs[1].setType(Input.SensorType.powerImport);
            inputsData.mInputs[1].setUnitType(Input.SensorUnit.watt);
            inputsData.mInputs[1].setCurrentRawValue(9);
        } else if (isPolytropicController()) {
            // pas de données de démo
        } else if (isSterilorEvoIPXTreatmentDevice()) {
            manufacturerData.setSN("FD00080202086BD72C7B010001");
            manufacturerData.setNbOut(2);
            manufacturerData.setNbIn(2);
            inputsData.mInputs[0].setType(Input.SensorType.pHSensor);
            inputsData.mInputs[0].setUnitType(Input.SensorUnit.pH);
            inputsData.mInputs[0].setCurrentRawValue(7);
            inputsData.mInputs[1].setType(Input.SensorType.redoxSensor);
            inputsData.mInputs[1].setUnitType(Input.SensorUnit.redox);
            inputsData.mInputs[1].setCurrentRawValue(750);
        }
    }

    /**
     * Replaces inputsData and ipxData with new objects, so any data held before the call is
     * dropped. The counts 5 and 3 are defaults that initDataForDemo overwrites for the variants it
     * handles.
     */
    public void DansConstructeur() {
        this.inputsData = new InputsData();
        this.ipxData = new IpxData();
        manufacturerData.setType(CtesWFBL.MTYPE_IPX);
        manufacturerData.setNbIn(5);
        manufacturerData.setNbOut(3);
        manufacturerData.setVSoft("0.0.0");
        generalData.setPowerSourceType(defaultPowerSourceType());
    }

    // outils globaux

    @Override
    public boolean copyFieldsTo(Product otherProduct) {
        // commun
        super.copyFieldsTo(otherProduct);
        // spécifique
        this.inputsData.copyFieldsTo(otherProduct.inputsData);
        // The IPX block is copied after the inputs. The method returns true whatever these
        // sub-copies do.
        this.ipxData.copyFieldsTo(otherProduct.ipxData);
        // et tout s'est bien passé:
        return true;
    }

    @Override
    public void jsonEncode(JSONObject json) {
        // Product writes its shared keys first, then the IPX block and the inputs block add their
        // own keys to the same JSON object.
        super.jsonEncode(json);
        ipxData.jsonEncode(json);

        inputsData.jsonEncode(json);
    }

    @Override
    public void jsonIJCEncode(JSONObject json) {
        super.jsonIJCEncode(json);
        try {
            // Builds one entry per declared input. With getNbIn() = 2 the loop encodes mInputs[0]
            // and mInputs[1] and tags them with index 1 and 2, so mInputs must hold at least
            // getNbIn() slots.
            JSONArray jsonInputs = new JSONArray();

            for (int index = 0; index < this.manufacturerData.getNbIn(); index++) {
                // Each input receives the output count from getNbOut() for its own encoding.
                JSONObject jsonInput = inputsData.mInputs[index].jsonIJCEncode(this.manufacturerData.getNbOut());
                jsonInput.put("index", index + 1);
                jsonInputs.put(jsonInput);
            }
            json.put("inputs", jsonInputs);
        } catch (JSONException e) {
            // On failure the stack trace is printed and the inputs array is not stored.
            e.printStackTrace();
        }
        // Runs after the try block and outside it, so the IPX block is encoded whether or not the
        // inputs step failed.
        this.ipxData.jsonIJCEncode(json);
    }

    @Override
    public void jsonDecode(JSONObject json) {
        // Decodes in the same order as jsonEncode: Product fields, then the IPX block, then the
        // inputs.
        super.jsonDecode(json);
        ipxData.jsonDecode(json);
        inputsData.jsonDecode(json);
    }

    @Override
    public void jsonIJCDecode(JSONObject json) {
        super.jsonIJCDecode(json);
        ipxData.jsonIJCDecode(json);
        inputsData.jsonIJCDecode(json);
    }

    @Override
    public void copyStatusTo(Product dstProduct) {
        super.copyStatusTo(dstProduct);
        // Both sides are checked for null before copying. A product whose poolProgramming is null
        // is skipped here instead of throwing.
        if (poolProgramming != null && dstProduct != null && dstProduct.poolProgramming != null) {
            poolProgramming.copyStatusTo(dstProduct.poolProgramming);
        }
    }
}
