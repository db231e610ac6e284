/*
 * Models a product with twelve output channels on top of Product by adding inputs, a program block
 * and a status block, both sized for 12 channels. Each constructor runs the Product constructor,
 * and then DansConstructeur creates those blocks and sets the type, output count, power source and
 * a battery voltage derived from level 5. JSON encoding and decoding cover the programs and
 * inputs. The status block travels only through copyFieldsTo and copyStatusTo.
 */
package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.data_model.models.AgriculturalData;
import fr.welmevio.connectedpool.data_model.models.AgriculturalStatusData;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.InputsData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LRAG_EU extends Product {

    // constructeurs / initialisations:

    public LRAG_EU() {
        super();
        DansConstructeur();
    }

    public LRAG_EU(boolean isDemoProduct) {
        super(isDemoProduct);
        DansConstructeur();
    }

    public void DansConstructeur() {
        this.inputsData = new InputsData();
        // Both blocks are created with 12, the same count written by setNbOut below.
        this.agriculturalData   = new AgriculturalData(12);
        this.agriculturalStatusData = new AgriculturalStatusData(12);
        manufacturerData.setType(CtesWFBL.MTYPE_LRAG_EU);
        manufacturerData.setNbOut(12);
        generalData.setPowerSourceType(defaultPowerSourceType());
        // The battery voltage comes from Product's level-to-voltage conversion with level 5. The
        // demo replaces it with level 3.
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(5, false));
    }


    @Override
    public void initDataForDemo(String packageName) {
        manufacturerData.setSN("660401ABCDEF0000");
        manufacturerData.setBleAddress("C8B961ABCDEF");
        manufacturerData.setIHard("0");
        manufacturerData.setNbIn(1);
        // The demo reports 4 outputs, while the blocks keep their 12 slots. Only indices 0 to 2
        // are filled below.
        manufacturerData.setNbOut(4);
        manufacturerData.setVSoft("6.0");
        communicationData.setIPAddress("C8B961ABCDEF");
        generalData.setSsidInstall("Wifi");
        generalData.setName(getDefaultName());
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(3, false));
        generalData.setRssi(3);
        // Sets the first start/end slot of program 0 from 12*60 = 720 to 14*60 = 840 minutes after
        // midnight. Misting is 2*60 = 120 and the interval is 10*60 = 600.
        agriculturalData.mPrograms[0].mStartEnds[0].setTime(12*60, 14*60);     // de 12 H à 14H
        agriculturalData.mPrograms[0].mStartEnds[0].setMistingTime(2*60);
        agriculturalData.mPrograms[0].mStartEnds[0].setIntervalTime(10*60);
        // The first argument is the channel index. Channel 0 gets 2*60*60 = 7200 remaining,
        // channel 1 gets off state 3, and channel 2 gets origin 1 and 10*60 = 600 remaining.
        agriculturalStatusData.setDureeRestante(0, 2*60*60);     // temps restant
        agriculturalStatusData.setOffState(1, 3);
        agriculturalStatusData.setOrigin(2, 1);
        agriculturalStatusData.setDureeRestante(2, 10*60);
    }

    // outils globaux


    @Override
    public boolean copyFieldsTo(Product otherProduct) {
        // commun
        super.copyFieldsTo(otherProduct);
        // spécifique
        this.agriculturalData.copyFieldsTo(otherProduct.agriculturalData);
        // The status is copied along with the programs and inputs, after Product's shared fields.
        this.agriculturalStatusData.copyFieldsTo(otherProduct.agriculturalStatusData);
        this.inputsData.copyFieldsTo(otherProduct.inputsData);
        // et tout s'est bien passé:
        return true;
    }

    @Override
    public void jsonEncode(JSONObject json) {
        super.jsonEncode(json);
        // Writes the programs and then the inputs. The status block is not part of the JSON.
        agriculturalData.jsonEncode(json);

        inputsData.jsonEncode(json);
    }

    @Override
    public void jsonIJCEncode(JSONObject json) {
        super.jsonIJCEncode(json);

        // Encoded before the try and outside it, so the programs are written even if building the
        // inputs array fails.
        agriculturalData.jsonIJCEncode(json);

        try {
            JSONArray jsonInputs = new JSONArray();
            // With the demo's single input this yields one entry, mInputs[0], tagged index 1.
            // mInputs must have at least getNbIn() slots.
            for (int i = 0; i < manufacturerData.getNbIn(); i++) {
                JSONObject jsonInput = inputsData.mInputs[i].jsonIJCEncode(manufacturerData.getNbOut());
                jsonInput.put("index", i + 1);
                jsonInputs.put(jsonInput);
            }
            json.put("inputs", jsonInputs);

        } catch (JSONException e) {
            // On failure the stack trace is printed and the "inputs" key is not stored.
            e.printStackTrace();
        }
    }

    @Override
    public void copyStatusTo(Product dstProduct) {
        super.copyStatusTo(dstProduct);
        // Adds only the status block to Product's status copy.
        this.agriculturalStatusData.copyFieldsTo(dstProduct.agriculturalStatusData);
    }

    @Override
    public void jsonDecode(JSONObject json) {
        super.jsonDecode(json);
        // Decodes in the same order as encoding and leaves the status block unchanged.
        agriculturalData.jsonDecode(json);
        inputsData.jsonDecode(json);
    }

    @Override
    public void jsonIJCDecode(JSONObject json) {
        super.jsonIJCDecode(json);

        agriculturalData.jsonIJCDecode(json);

        inputsData.jsonIJCDecode(json);
    }


}
