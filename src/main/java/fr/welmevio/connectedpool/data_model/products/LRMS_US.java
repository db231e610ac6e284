/*
 * Models a sensor-input product with no outputs, carrying an InputsData for per-input sensor
 * settings on top of the shared Product data. Each constructor runs the base first, then
 * DansConstructeur creates the InputsData and sets the type, zero outputs, five inputs and the
 * power source. The copy and plain JSON steps forward to inputsData after the base. The IJC
 * encoder writes an "inputs" array whose length follows the manufacturer input count. The demo
 * setup lowers that count to 4 and configures exactly those four slots.
 */
package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputsData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LRMS_US extends Product {

    public LRMS_US(){
        super();
        DansConstructeur();
    }
    public LRMS_US(boolean isDemo){
        super(isDemo);
        DansConstructeur();
    }
    public void initDataForDemo(String packageName){
        this.manufacturerData.setSN("7C0004ABCDEF0000");
        this.manufacturerData.setWifiAddress("58B961ABCDEF");
        this.manufacturerData.setIHard("0");
        this.manufacturerData.setNbOut(0);
        this.manufacturerData.setNbIn(4);
        this.manufacturerData.setVSoft("6.00");

        this.communicationData.setIPAddress("58B961ABCDEF");
        this.generalData.setSsidInstall("Wifi");
        this.generalData.setName(this.getDefaultName());
        this.generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(3, false));
        this.generalData.setRssi(3);

        // Each function has a matching reverse: x/100 turns raw 1 into 0.01 and x*100 turns it
        // back into 1.
        this.inputsData.mInputs[0].setType(Input.SensorType.flowmeter);
        this.inputsData.mInputs[0].setUnitType(Input.SensorUnit.liter);
        this.inputsData.mInputs[0].setInterval(15);
        this.inputsData.mInputs[0].setFunction("x/100");
        this.inputsData.mInputs[0].setReverseFunction("x*100");
        this.inputsData.mInputs[0].setHighThreshold(80);
        this.inputsData.mInputs[0].setLowThreshold(10);
        this.inputsData.mInputs[0].setCurrentRawValue(1);

        this.inputsData.mInputs[1].setType(Input.SensorType.rainSensor);
        this.inputsData.mInputs[1].setInterval(15);
        this.inputsData.mInputs[1].setFunction("x");
        this.inputsData.mInputs[1].setReverseFunction("x");
        this.inputsData.mInputs[1].setCurrentRawValue(1);

        this.inputsData.mInputs[2].setType(Input.SensorType.moistureSensor_active);
        this.inputsData.mInputs[2].setUnitType(Input.SensorUnit.volumetricWaterContent);
        this.inputsData.mInputs[2].setInterval(15);
        // Splits v = x/1000 into linear pieces; the demo raw value 1 gives v = 0.001, which takes
        // the first branch and yields 10*0.001-1 = -0.99.
        this.inputsData.mInputs[2].setFunction("javascript:var v=x/1000;if(v<=1.1){10*v-1}else if(v>1.1&&v<=1.3){25*v-17.5}else if(v>1.3&&v<=1.82){48.08*v-47.5}else if(v>1.82&&v<=2.2){26.32*v-7.89}else if(v>2.2){62.5*v-87.5}");
        // Inverts the same pieces on the converted value: -0.99 satisfies x<=10 and gives
        // ((-0.99+1)*1000)/10 = 1, the starting raw value.
        this.inputsData.mInputs[2].setReverseFunction("javascript:if(x<=10){((x+1)*1000)/10}else if(x>10&&x<=15){((x+17.5)*1000)/25}else if(x>15&&x<=40.0056){((x+47.5)*1000)/48.08}else if(x>40.0056&&x<=50.014){((x+7.89)*1000)/26.32}else if(x>50.014){((x+87.5)*1000)/62.5}");
        this.inputsData.mInputs[2].setCurrentRawValue(1);

        this.inputsData.mInputs[3].setType(Input.SensorType.thermometer_PT100);
        this.inputsData.mInputs[3].setUnitType(Input.SensorUnit.degreeCelsius);
        this.inputsData.mInputs[3].setInterval(15);
        this.inputsData.mInputs[3].setFunction("x/100");
        this.inputsData.mInputs[3].setReverseFunction("x*100");
        this.inputsData.mInputs[3].setCurrentRawValue(28);
    }

    /**
     * Runs after the base constructor, so manufacturerData and generalData must already exist when
     * these setters are called.
     */
    public void DansConstructeur() {
        this.inputsData = new InputsData();

        this.manufacturerData.setType(CtesWFBL.MTYPE_LRMS_US);
        this.manufacturerData.setNbOut(0);
        this.manufacturerData.setNbIn(5);
        this.manufacturerData.setVSoft("6.0.0");
        this.generalData.setPowerSourceType(defaultPowerSourceType());
    }
    /**
     * Always reports true, independent of the base copy result; the target must already hold an
     * inputsData.
     */
    public boolean copyFieldsTo(Product product){
        super.copyFieldsTo(product);
        this.inputsData.copyFieldsTo(product.inputsData);
        return true;
    }
    public void jsonEncode(JSONObject result){
        super.jsonEncode(result);
        this.inputsData.jsonEncode(result);
    }
    public void jsonIJCEncode(JSONObject result){
        super.jsonIJCEncode(result);
        try {
            final JSONArray inputsArray = new JSONArray();
            // Iterates up to getNbIn, so mInputs must be at least that long or an index exception
            // is thrown; the demo count of 4 encodes slots 0 through 3.
            for (int idx=0; idx < this.manufacturerData.getNbIn(); idx++) {
                final JSONObject input = this.inputsData.mInputs[idx].jsonIJCEncode(this.manufacturerData.getNbOut());
                // The index written is one-based, so slot 2 appears as index 3.
                input.put("index", idx + 1);
                inputsArray.put(input);
            }
            result.put("inputs", inputsArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void jsonDecode(JSONObject source){
        super.jsonDecode(source);
        this.inputsData.jsonDecode(source);
    }
    public void jsonIJCDecode(JSONObject source){
        super.jsonIJCDecode(source);
        this.inputsData.jsonIJCDecode(source);
    }
}
