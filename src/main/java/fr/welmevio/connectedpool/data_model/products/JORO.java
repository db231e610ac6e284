/*
 * Models an irrigation product on top of Product by adding inputs, a block of programs and station
 * durations, and a status block. Both constructors run the Product constructor and then
 * DansConstructeur, which creates those blocks and writes the default type, output count and
 * version. The programs and inputs are serialised to JSON. The status block moves only through
 * copyFieldsTo and copyStatusTo.
 */
package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.InputsData;
import fr.welmevio.connectedpool.data_model.models.IrrigationData;
import fr.welmevio.connectedpool.data_model.models.IrrigationStatusData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JORO extends Product {


    // constructeurs / initialisations:
    public JORO() {
        super();
        DansConstructeur();
    }

    public JORO(boolean isDemoProduct) {
        super(isDemoProduct);
        DansConstructeur();

    }


    @Override
    public void initDataForDemo(String packageName) {
        // These demo values override the constructor defaults, bringing the output count down from
        // 12 to 6 and adding one input.
        manufacturerData.setSN("B20601ABCDEF0000");
        manufacturerData.setWifiAddress("58B961ABCDEF");
        manufacturerData.setIHard("0");
        manufacturerData.setNbOut(6);
        manufacturerData.setNbIn(1);
        manufacturerData.setVSoft("6.0");
        communicationData.setIPAddress("58B961ABCDEF");
        generalData.setSsidInstall("Wifi");
        generalData.setName(getDefaultName());
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(3, false));
        generalData.setRssi(3);
        // program 0
        irrigationData.mPrograms[0].setCycle(2);
        irrigationData.mPrograms[0].setWaterBudget(80);
        // Start times are minutes from midnight: 12 * 60 = 720 and 19 * 60 = 1140 fill slots 0 and
        // 1 of program 0.
        irrigationData.mPrograms[0].setStartTimeAtIndex(0, 12 * 60);  // à 12H
        irrigationData.mPrograms[0].setStartTimeAtIndex(1, 19 * 60);  // à 19H
        // Durations are in seconds, so 120 * 60 = 7200 is two hours. The third argument is the
        // program index: stations 0 and 1 run under program 0, and station 2 runs under program 1
        // for 300 * 60 = 18000.
        irrigationData.setEUProgramForStationAtIndex(0, 120 * 60, 0);  // pendant 2H
        irrigationData.setEUProgramForStationAtIndex(1, 120 * 60, 0);  // pendant 2H
        // program 1
        irrigationData.mPrograms[1].setCycle(4);
        irrigationData.mPrograms[1].setWaterBudget(110);
        irrigationData.mPrograms[1].setStartTimeAtIndex(0, 15 * 60);  // à 15H
        irrigationData.setEUProgramForStationAtIndex(2, 300 * 60, 1);  // pendant 5H
        irrigationStatusData.setEncoursPgm(0);    //  programme en cours 0 => programme 1,  1 => programme 2
        irrigationStatusData.setDureeRestante(12);
        irrigationStatusData.setSensorAlert(true);
    }

    public void DansConstructeur() {
        this.inputsData = new InputsData();
        // The status block is sized for 12, which matches the default output count set below.
        this.irrigationStatusData = new IrrigationStatusData(12);
        this.irrigationData = new IrrigationData();
        this.irrigationData.mProgrammationType = 1;  // EU
        manufacturerData.setType(CtesWFBL.MTYPE_JORO);
        manufacturerData.setNbOut(12);
        manufacturerData.setVSoft("6.0.0");
        generalData.setPowerSourceType(defaultPowerSourceType());
    }

    // outils globaux

    @Override
    public boolean copyFieldsTo(Product otherProduct) {
        // commun
        super.copyFieldsTo(otherProduct);
        // spécifique
        this.irrigationData.copyFieldsTo(otherProduct.irrigationData);
        // Unlike jsonEncode, copying includes the status block, so the copied product also gets
        // the current run state.
        this.irrigationStatusData.copyFieldsTo(otherProduct.irrigationStatusData);
        this.inputsData.copyFieldsTo(otherProduct.inputsData);
        // et tout s'est bien passé:
        return true;
    }

    @Override
    public void jsonEncode(JSONObject json) {
        super.jsonEncode(json);
        // Only the programs and inputs are written. irrigationStatusData has no JSON path in this
        // class.
        irrigationData.jsonEncode(json);

        inputsData.jsonEncode(json);
    }

    @Override
    public void jsonIJCEncode(JSONObject json) {
        super.jsonIJCEncode(json);

        // The irrigation block is encoded before the inputs array and outside the try, so it is
        // written even if building the inputs fails.
        irrigationData.jsonIJCEncode(json);

        try {
            JSONArray jsonInputs = new JSONArray();
            // Writes one entry per declared input with a 1-based index. With the demo's getNbIn()
            // of 1, that is mInputs[0] tagged index 1.
            for (int i = 0; i < manufacturerData.getNbIn(); i++) {
                JSONObject jsonInput = inputsData.mInputs[i].jsonIJCEncode(manufacturerData.getNbOut());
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
        // Follows the order of jsonEncode. Decoding leaves the status block untouched.
        irrigationData.jsonDecode(json);
        inputsData.jsonDecode(json);
    }

    @Override
    public void jsonIJCDecode(JSONObject json) {
        super.jsonIJCDecode(json);

        irrigationData.jsonIJCDecode(json);

        inputsData.jsonIJCDecode(json);
    }

    @Override
    public void copyStatusTo(Product dstProduct) {
        super.copyStatusTo(dstProduct);
        // Adds only the status block to Product's status copy. The programs and inputs of
        // dstProduct stay as they were.
        this.irrigationStatusData.copyFieldsTo(dstProduct.irrigationStatusData);
    }
}
