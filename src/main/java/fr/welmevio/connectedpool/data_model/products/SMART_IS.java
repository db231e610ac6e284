/*
 * Models a twelve-output irrigation product with sensor inputs. Each constructor runs the Product
 * setup, then DansConstructeur puts in fresh input, irrigation program and irrigation status
 * containers. initDataForDemo fills in two sample programs, a running status and one flowmeter
 * input. Every copy and JSON override calls the Product version first and then the irrigation and
 * input parts. Irrigation status travels through copyFieldsTo and copyStatusTo but not through
 * JSON.
 */
package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputsData;
import fr.welmevio.connectedpool.data_model.models.IrrigationData;
import fr.welmevio.connectedpool.data_model.models.IrrigationStatusData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SMART_IS extends Product
{
    //
    // CONSTRUCTEURS
    //
    public SMART_IS()
    {
        super();
        DansConstructeur();
    }

    public SMART_IS(boolean isDemo)
    {
        super(isDemo);
        // DansConstructeur runs after super so its containers and type replace the base ones.
        DansConstructeur();
    }

    // Init pour contructeur
    public void DansConstructeur()
    {
        inputsData = new InputsData();

        // The status is sized for 12, matching setNbOut(12) below; the demo later reports 6
        // outputs without resizing it.
        irrigationStatusData = new IrrigationStatusData(12);
        irrigationData = new IrrigationData();

        irrigationData.mProgrammationType = 1;
        manufacturerData.setType(CtesWFBL.MTYPE_SMART_IS);
        manufacturerData.setNbOut(12);

        manufacturerData.setVSoft("6.0.0");
        generalData.setPowerSourceType(defaultPowerSourceType());
    }

    @Override
    public void initDataForDemo(String packageName)
    {
        manufacturerData.setSN("A20601ABCDEF0000");
        manufacturerData.setWifiAddress("58B961ABCDEF");
        manufacturerData.setIHard("0");
        manufacturerData.setNbOut(6);
        // With nbIn at 1, jsonIJCEncode sends exactly one input, mInputs[0], tagged as index 1.
        manufacturerData.setNbIn(1);
        manufacturerData.setVSoft("6.0");

        communicationData.setIPAddress("58B961ABCDEF");

        generalData.setSsidInstall("Wifi");
        generalData.setName(getDefaultName());
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(3, false));
        generalData.setRssi(3);

        // Programmes
        irrigationData.mPrograms[0].setCycle(2);
        irrigationData.mPrograms[0].setWaterBudget(80);
        // Start times 12*60 and 19*60 come to 720 and 1140, filling start slots 0 and 1 of program
        // 0.
        irrigationData.mPrograms[0].setStartTimeAtIndex(0, 12 * 60);
        irrigationData.mPrograms[0].setStartTimeAtIndex(1, 19 * 60);
        // Stations 0 and 1 get 7200 (2*60*60) with last argument 0, and station 2 gets 18000
        // (5*60*60) with last argument 1.
        irrigationData.setEUProgramForStationAtIndex(0, 2 * 60 * 60, 0);
        irrigationData.setEUProgramForStationAtIndex(1, 2 * 60 * 60, 0);
        irrigationData.mPrograms[1].setCycle(4);
        irrigationData.mPrograms[1].setWaterBudget(110);
        irrigationData.mPrograms[1].setStartTimeAtIndex(0, 15 * 60);
        irrigationData.setEUProgramForStationAtIndex(2, 5 * 60 * 60, 1);

        // IrrigationStatus
        irrigationStatusData.setEncoursPgm(0);
        irrigationStatusData.setDureeRestante(12);
        irrigationStatusData.setSensorAlert(true);

        // Inputs
        inputsData.mInputs[0].setType(Input.SensorType.flowmeter);
        inputsData.mInputs[0].setUnitType(Input.SensorUnit.liter);
        inputsData.mInputs[0].setInterval(15);
        // The two expressions undo each other: a raw 500 gives 5 through x/100, and 5 goes back to
        // 500 through x*100.
        inputsData.mInputs[0].setFunction("x/100");
        inputsData.mInputs[0].setReverseFunction("x*100");
        inputsData.mInputs[0].setHighThreshold(80.0);
        inputsData.mInputs[0].setLowThreshold(10.0);
    }

    //
    // JSON
    //
    @Override
    public boolean copyFieldsTo(Product dstProd) {
        // Base fields are copied first; dstProd must already hold the three containers, and the
        // return value is always true.
        super.copyFieldsTo(dstProd);

        irrigationData.copyFieldsTo(dstProd.irrigationData);
        irrigationStatusData.copyFieldsTo(dstProd.irrigationStatusData);
        inputsData.copyFieldsTo(dstProd.inputsData);

        return true;
    }

    @Override
    public void jsonEncode(JSONObject json) {
        super.jsonEncode(json);

        irrigationData.jsonEncode(json);
        inputsData.jsonEncode(json);
    }

    @Override
    public void jsonIJCEncode(JSONObject json) {
        super.jsonIJCEncode(json);

        irrigationData.jsonIJCEncode(json);

        try {
            JSONArray array = new JSONArray();

            // getNbIn() sets how many inputs are sent, so mInputs must be at least that long; each
            // is encoded with getNbOut() and numbered from 1.
            for (int i = 0; i < manufacturerData.getNbIn(); i++) {
                JSONObject in = inputsData.mInputs[i].jsonIJCEncode(manufacturerData.getNbOut());
                in.put("index", i + 1);
                array.put(in);
            }

            json.put("inputs", array);

        } catch (JSONException e) {
            // Printed and swallowed, which leaves json with the earlier keys but possibly no
            // "inputs".
            e.printStackTrace();
        }
    }

    @Override
    public void jsonDecode(JSONObject json) {
        super.jsonDecode(json);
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
    public void copyStatusTo(Product dstProd) {
        // The base status is copied first, then all irrigation status fields.
        super.copyStatusTo(dstProd);
        irrigationStatusData.copyFieldsTo(dstProd.irrigationStatusData);
    }
}
