/*
 * Models a single-input flowmeter product with no outputs by adding input settings and remote
 * configuration to the shared Product data. Constructors run the parent constructor first and then
 * DansConstructeur, which replaces inputsData with one flowmeter input that uses identity
 * expressions. The encode paths and jsonDecode rewrite every input's type to flowmeter, so the
 * object itself keeps that type, not only its JSON. Remote configuration works through three
 * methods. isRemoteConfigurationDifferent detects a change, setRemoteConfiguration copies one from
 * another Product, and jsonIJCRemoteConfigurationEncode writes the input settings as JSON. All
 * three are bounded by getNbIn().
 */
package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputsData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LRFL_EU extends Product {

    public LRFL_EU() { super(); DansConstructeur(); }

    public LRFL_EU(boolean isDemo) {
        super(isDemo);
        DansConstructeur();
    }

    @Override
    public void initDataForDemo(String packageName) {
        manufacturerData.setSN("740001ABCDEF0000");
        manufacturerData.setWifiAddress("58B961ABCDEF");
        manufacturerData.setIHard("0");
        manufacturerData.setNbOut(0);
        manufacturerData.setNbIn(1);
        manufacturerData.setVSoft("6.00");

        communicationData.setIPAddress("58B961ABCDEF");

        generalData.setSsidInstall("Wifi");
        generalData.setName(getDefaultName());
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(3, false));
        generalData.setRssi(3);

        // The demo input replaces the constructor's identity expressions with a pair that undo
        // each other when read as arithmetic on x: 1500 becomes 15 through x/100 and returns to
        // 1500 through x*100.
        inputsData.mInputs[0].setType(Input.SensorType.flowmeter);
        inputsData.mInputs[0].setUnitType(Input.SensorUnit.liter);
        inputsData.mInputs[0].setInterval(15);
        inputsData.mInputs[0].setFunction("x/100");
        inputsData.mInputs[0].setReverseFunction("x*100");
        inputsData.mInputs[0].setHighThreshold(80);
        inputsData.mInputs[0].setLowThreshold(10);


    }

    public void DansConstructeur() {
        // Replacing inputsData discards inputs created earlier. The flowmeter type, liter unit and
        // interval 15 set here match the demo values, while both expressions stay "x" until they
        // are configured.
        inputsData = new InputsData();
        inputsData.mInputs[0].setType(Input.SensorType.flowmeter);
        inputsData.mInputs[0].setUnitType(Input.SensorUnit.liter);
        inputsData.mInputs[0].setInterval(15);
        inputsData.mInputs[0].setFunction("x");
        inputsData.mInputs[0].setReverseFunction("x");
        manufacturerData.setType(CtesWFBL.MTYPE_LRFL_EU);
        manufacturerData.setNbOut(0);
        // Declares 1 input, as the demo data does. getNbIn() bounds the
        // remote-configuration loops and the encoded "inputs" array.
        manufacturerData.setNbIn(1);
        manufacturerData.setVSoft("6.0.0");
        generalData.setPowerSourceType(defaultPowerSourceType());
    }


    @Override
    public boolean copyFieldsTo(Product destination) {
        // The parent's result is ignored, so this reports true whenever the input copy completes
        // without throwing.
        super.copyFieldsTo(destination);
        inputsData.copyFieldsTo(destination.inputsData);
        return true;
    }

    @Override
    public void jsonEncode(JSONObject obj) {
        // Parent data is written first. Types are forced before inputsData.jsonEncode so that the
        // encoded inputs carry flowmeter.
        super.jsonEncode(obj);

        // The type of every input is forced to flowmeter
        for (int i=0; i<inputsData.mInputs.length; i++) {
            inputsData.mInputs[i].setType(Input.SensorType.flowmeter);
        }

        inputsData.jsonEncode(obj);
    }

    @Override
    public void jsonIJCEncode(JSONObject mainJsonObj) {
        // The type of every input is forced to flowmeter
        for (int i=0; i<inputsData.mInputs.length; i++) {
            inputsData.mInputs[i].setType(Input.SensorType.flowmeter);
        }

        // Types are forced before the parent call so that anything it reads from inputsData
        // already holds flowmeter. This override adds no input encoding of its own.
        super.jsonIJCEncode(mainJsonObj);

    }

    @Override
    public void jsonDecode(JSONObject obj) {
        super.jsonDecode(obj);
        // Forcing runs after decoding, so any type read from obj is overwritten.
        inputsData.jsonDecode(obj);

        // The type of every input is forced to flowmeter
        for (int i=0; i<inputsData.mInputs.length; i++) {
            inputsData.mInputs[i].setType(Input.SensorType.flowmeter);
        }
    }

    @Override
    public void jsonIJCDecode(JSONObject mainJsonObj) {
        super.jsonIJCDecode(mainJsonObj);
        // Unlike jsonDecode, no type is forced after this decode, so a type read from mainJsonObj
        // is kept as decoded.
        inputsData.jsonIJCDecode(mainJsonObj);
    }

    @Override
    public boolean isRemoteConfigurationDifferent(Product source) {
        // Returns true at the first input whose settings differ. The loop stops at the smallest of
        // both array lengths and getNbIn(), so with nbIn 1 only input 0 is compared. Strings are
        // compared with equals, and enums and ints with !=. Owner and the pool pressure alert JSON
        // are not compared, so a change to only those returns false. A null inputsData or nbIn 0
        // also returns false.
        if (inputsData != null) {
            for (int i = 0; i < inputsData.mInputs.length &&
                    i < source.inputsData.mInputs.length &&
                    i < manufacturerData.getNbIn(); i++) {
                if ((source.inputsData.mInputs[i].getType() != inputsData.mInputs[i].getType()) ||
                        (source.inputsData.mInputs[i].getUnitType() != inputsData.mInputs[i].getUnitType()) ||
                        (source.inputsData.mInputs[i].getInterval() != inputsData.mInputs[i].getInterval()) ||
                        (!source.inputsData.mInputs[i].getName().equals(inputsData.mInputs[i].getName())) ||
                        (!source.inputsData.mInputs[i].getFunction().equals(inputsData.mInputs[i].getFunction())) ||
                        (!source.inputsData.mInputs[i].getReverseFunction().equals(inputsData.mInputs[i].getReverseFunction())) ||
                        (source.inputsData.mInputs[i].getLowThreshold() != inputsData.mInputs[i].getLowThreshold()) ||
                        (source.inputsData.mInputs[i].getHighThreshold() != inputsData.mInputs[i].getHighThreshold())) {
                    return true;
                }

            }
        }
        return false;
    }

    @Override
    public void setRemoteConfiguration(Product source) {
        // The owner is copied even when inputsData is null and no input is copied.
        manufacturerData.setOwner(source.manufacturerData.getOwner());

        if (inputsData != null) {
            // Uses the same bounds as isRemoteConfigurationDifferent, so it copies exactly the
            // inputs that method compares, plus the alert JSON, which that method does not check.
            for (int i = 0; i < inputsData.mInputs.length &&
                    i < source.inputsData.mInputs.length &&
                    i < manufacturerData.getNbIn(); i++) {
                inputsData.mInputs[i].setType(source.inputsData.mInputs[i].getType());
                inputsData.mInputs[i].setUnitType(source.inputsData.mInputs[i].getUnitType());
                inputsData.mInputs[i].setInterval(source.inputsData.mInputs[i].getInterval());
                inputsData.mInputs[i].setName(source.inputsData.mInputs[i].getName());
                inputsData.mInputs[i].setFunction(source.inputsData.mInputs[i].getFunction());
                inputsData.mInputs[i].setReverseFunction(source.inputsData.mInputs[i].getReverseFunction());
                inputsData.mInputs[i].setLowThreshold(source.inputsData.mInputs[i].getLowThreshold());
                inputsData.mInputs[i].setHighThreshold(source.inputsData.mInputs[i].getHighThreshold());
                inputsData.mInputs[i].setPoolPressureAlertsVariablesJson(source.inputsData.mInputs[i].getPoolPressureAlertsVariablesJson());

            }
        }
    }



    @Override
    public void jsonIJCRemoteConfigurationEncode(JSONObject mainJsonObj) {
        // The parent encoder is not called, so the output holds only the "inputs" array.
        try {
            if (inputsData != null ) {
                JSONArray iTabs = new JSONArray();
                // Bounded only by getNbIn(), so mInputs must hold at least that many entries.
                for (int i=0 ; i<manufacturerData.getNbIn() ; i++) {
                    JSONObject inputObj = new JSONObject();
                    inputObj.put("id", inputsData.mInputs[i].getId());
                    inputObj.put("type", inputsData.mInputs[i].getType().getIntValue());
                    inputObj.put("unit", inputsData.mInputs[i].getUnitType().getIntValue());
                    inputObj.put("interval", inputsData.mInputs[i].getInterval());
                    inputObj.put("name", inputsData.mInputs[i].getName());
                    inputObj.put("expression", inputsData.mInputs[i].getFunction());
                    inputObj.put("expressionInverse", inputsData.mInputs[i].getReverseFunction());
                    // Integer.MAX_VALUE is sent as JSON null rather than as a number. Any other
                    // value, such as the demo's 10 or 80, is sent unchanged.
                    inputObj.put("lowThreshold", inputsData.mInputs[i].getLowThreshold() != Integer.MAX_VALUE ? inputsData.mInputs[i].getLowThreshold() : JSONObject.NULL);
                    inputObj.put("highThreshold", inputsData.mInputs[i].getHighThreshold() != Integer.MAX_VALUE ? inputsData.mInputs[i].getHighThreshold() : JSONObject.NULL);
                    // The index is 1-based, so input 0 is sent with index 1.
                    inputObj.put("index", i+1);
                    iTabs.put(inputObj);
                }
                mainJsonObj.put("inputs", iTabs);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
