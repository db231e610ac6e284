/*
 * Models the LRPC_EU pool controller on top of Product with pool programming, sensor inputs, an
 * IpxData object and metadata. DansConstructeur, run after the base constructor, creates all four
 * and sets the type, three outputs and a version, but leaves the input count to the base data. The
 * four sub-objects are not treated alike. ipxData appears only in jsonEncode and jsonDecode,
 * metadata is also copied and sent in the detailed format, and only programming status moves
 * through copyStatusTo beside the base status.
 */
package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputsData;
import fr.welmevio.connectedpool.data_model.models.IpxData;
import fr.welmevio.connectedpool.data_model.models.MetaData;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LRPC_EU extends Product {

    //-----------------------------------------
    // @region Interface
    //-----------------------------------------
    public LRPC_EU() {
        super();
        DansConstructeur();
    }

    public LRPC_EU(boolean isDemo) {
        super(isDemo);
        DansConstructeur();
    }

    public void DansConstructeur() {
        poolProgramming = new PoolProgramming();
        inputsData = new InputsData();
        ipxData = new IpxData();
        metadata = new MetaData();

        manufacturerData.setType(CtesWFBL.MTYPE_LRPC_EU);
        manufacturerData.setNbOut(3);

        manufacturerData.setVSoft("6.0.0");

        generalData.setPowerSourceType(defaultPowerSourceType());
    }

    @Override
    public void initDataForDemo(String packageName) {
        manufacturerData.setSN("150300ABCDEF0000");
        manufacturerData.setIHard("0");
        manufacturerData.setNbOut(3);
        // With NbIn 0 the input loop in jsonIJCEncode runs zero times, so "inputs" is written as
        // an empty array even though input 0 is filled below.
        manufacturerData.setNbIn(0);

        manufacturerData.setVSoft("6.00");
        generalData.setSsidInstall("Wifi");
        generalData.setName(getDefaultName());
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(3, false));
        generalData.setRssi(3);

        inputsData.mInputs[0].setType(Input.SensorType.thermometer_PT100);
        inputsData.mInputs[0].setUnitType(Input.SensorUnit.degreeCelsius);
        inputsData.mInputs[0].setCurrentRawValue(28);

        // Programs 0 to 2 become, in turn, a pool pump in auto mode, an active treatment in auto
        // mode, and an active heat pump set to on; program 0 keeps its default state.
        poolProgramming.mPrograms[0].programType = PoolProgramming.PoolProgram.PoolProgramType.poolPump;
        poolProgramming.mPrograms[0].mode = PoolProgramming.PoolProgram.PoolProgramMode.auto;
        poolProgramming.mPrograms[1].programType = PoolProgramming.PoolProgram.PoolProgramType.poolTreatment;
        poolProgramming.mPrograms[1].state = PoolProgramming.PoolProgram.PoolProgramState.active;
        poolProgramming.mPrograms[1].mode = PoolProgramming.PoolProgram.PoolProgramMode.auto;
        poolProgramming.mPrograms[2].programType = PoolProgramming.PoolProgram.PoolProgramType.heatPump;
        poolProgramming.mPrograms[2].state = PoolProgramming.PoolProgram.PoolProgramState.active;
        poolProgramming.mPrograms[2].mode = PoolProgramming.PoolProgram.PoolProgramMode.on;
    }

    /**
     * Copies programming, inputs and metadata after the base fields; ipxData is not copied, and
     * true is returned in every case.
     */
    @Override
    public boolean copyFieldsTo(Product dest) {
        super.copyFieldsTo(dest);

        this.poolProgramming.copyFieldsTo(dest.poolProgramming);
        this.inputsData.copyFieldsTo(dest.inputsData);
        this.metadata.copyFieldsTo(dest.metadata);

        return true;
    }

    // @region Json
    @Override
    public void jsonEncode(JSONObject jsonObject) {
        super.jsonEncode(jsonObject);

        poolProgramming.jsonEncode(jsonObject);
        ipxData.jsonEncode(jsonObject);
        inputsData.jsonEncode(jsonObject);
        metadata.jsonEncode(jsonObject);
    }

    @Override
    public void jsonIJCEncode(JSONObject jsonObject) {
        super.jsonIJCEncode(jsonObject);
        // Programming and metadata are encoded before the inputs array; ipxData is not part of
        // this format.
        poolProgramming.jsonIJCEncode(jsonObject, manufacturerData.getNbOut());
        metadata.jsonIJCEncode(jsonObject);

        // Writes the first getNbIn() inputs, each with a 1-based "index". A JSONException leaves
        // "inputs" unwritten but keeps what was put before.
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
        ipxData.jsonDecode(jsonObject);
        inputsData.jsonDecode(jsonObject);
        metadata.jsonDecode(jsonObject);
    }

    @Override
    public void jsonIJCDecode(JSONObject jsonObject) {
        super.jsonIJCDecode(jsonObject);
        // Metadata is decoded before programming here, an order that differs from jsonIJCEncode,
        // where programming is written first.
        metadata.jsonIJCDecode(jsonObject);
        poolProgramming.jsonIJCDecode(jsonObject);
        inputsData.jsonIJCDecode(jsonObject);
    }

    // copy status fields
    @Override
    public void copyStatusTo(Product dest) {
        // Beyond the base status only programming status is passed on; inputs, metadata and
        // ipxData are not.
        super.copyStatusTo(dest);

        poolProgramming.copyStatusTo(dest.poolProgramming);
    }
}
