/*
 * Describes an input-only device whose demo setup also configures four sensors. Each sensor gets a
 * type, a unit, a 15 interval and a pair of functions: function maps a raw reading to a displayed
 * value, and reverseFunction maps it back. Constructors reset the inputs store and set five inputs
 * and no outputs. Copy, plain JSON and IJC JSON run the base Product step first and then the
 * inputs step.
 */
package fr.welmevio.connectedpool.data_model.products

import fr.welmevio.connectedpool.data_model.models.CtesWFBL
import fr.welmevio.connectedpool.data_model.models.Input
import fr.welmevio.connectedpool.data_model.models.InputsData
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class LRMS_RS485_EU : Product {
    constructor() {
        DansConstructeur()
    }

    constructor(demo: Boolean) : super(demo) {
        DansConstructeur()
    }

    /**
     * nbIn is set to 4, matching the four inputs configured below, so the IJC encoder emits index
     * 1 to 4.
     */
    override fun initDataForDemo(packageName: String) {
        manufacturerData.SN = "740004ABCDEF0000"
        manufacturerData.wifiAddress = "58B961ABCDEF"
        manufacturerData.iHard = "0"
        manufacturerData.nbOut = 0
        manufacturerData.nbIn = 4
        manufacturerData.vSoft = "6.00"
        communicationData.ipAddress = "58B961ABCDEF"
        generalData.ssidInstall = "Wifi"
        generalData.name = defaultName
        generalData.batteryVoltage = batteryLevelToBatteryVoltage(3, false)
        generalData.rssi = 3
        // Flowmeter input: under "x/100" the raw value 1 gives 0.01 liter, and "x*100" turns it
        // back into 1. The thresholds are 80.0 and 10.0.
        inputsData.mInputs[0].type = Input.SensorType.flowmeter
        inputsData.mInputs[0].unitType = Input.SensorUnit.liter
        inputsData.mInputs[0].interval=15
        inputsData.mInputs[0].function="x/100"
        inputsData.mInputs[0].reverseFunction="x*100"
        inputsData.mInputs[0].highThreshold=80.0
        inputsData.mInputs[0].lowThreshold=10.0
        inputsData.mInputs[0].currentRawValue=1

        // With identity functions the rain sensor shows its raw value unchanged, so raw 1 gives 1.
        inputsData.mInputs[1].type = Input.SensorType.rainSensor
        inputsData.mInputs[1].interval=15
        inputsData.mInputs[1].function="x"
        inputsData.mInputs[1].reverseFunction="x"
        inputsData.mInputs[1].currentRawValue=1

        inputsData.mInputs[2].type = Input.SensorType.moistureSensor_active
        inputsData.mInputs[2].unitType = Input.SensorUnit.volumetricWaterContent
        inputsData.mInputs[2].interval=15
        // The function is piecewise linear in v = x/1000. For example, raw 1500 gives v 1.5, which
        // falls in the 1.3 to 1.82 branch: 48.08*1.5-47.5 = 24.62.
        inputsData.mInputs[2].function="javascript:var v=x/1000;if(v<=1.1){10*v-1}else if(v>1.1&&v<=1.3){25*v-17.5}else if(v>1.3&&v<=1.82){48.08*v-47.5}else if(v>1.82&&v<=2.2){26.32*v-7.89}else if(v>2.2){62.5*v-87.5}"
        // The reverse breakpoints 10, 15, 40.0056 and 50.014 are the forward outputs at v = 1.1,
        // 1.3, 1.82 and 2.2. So 24.62 lands in the third branch: (24.62+47.5)*1000/48.08 = 1500.
        inputsData.mInputs[2].reverseFunction="javascript:if(x<=10){((x+1)*1000)/10}else if(x>10&&x<=15){((x+17.5)*1000)/25}else if(x>15&&x<=40.0056){((x+47.5)*1000)/48.08}else if(x>40.0056&&x<=50.014){((x+7.89)*1000)/26.32}else if(x>50.014){((x+87.5)*1000)/62.5}"
        inputsData.mInputs[2].currentRawValue=1

        // Under "x/100" the raw value 28 is displayed as 0.28 degrees Celsius.
        inputsData.mInputs[3].type = Input.SensorType.thermometer_PT100
        inputsData.mInputs[3].unitType = Input.SensorUnit.degreeCelsius
        inputsData.mInputs[3].interval=15
        inputsData.mInputs[3].function="x/100"
        inputsData.mInputs[3].reverseFunction="x*100"
        inputsData.mInputs[3].currentRawValue=28
    }

    /**
     * Runs after the base constructor. It replaces inputsData, so any demo settings must come
     * later, in initDataForDemo.
     */
    fun DansConstructeur() {
        inputsData = InputsData()
        manufacturerData.type = CtesWFBL.MTYPE_LRMS_RS485_EU
        manufacturerData.nbOut = 0
        manufacturerData.nbIn = 5
        manufacturerData.vSoft = "6.0.0"
        generalData.powerSourceType = defaultPowerSourceType()
    }

    override fun copyFieldsTo(to: Product): Boolean {
        super.copyFieldsTo(to)
        inputsData.copyFieldsTo(to.inputsData)
        return true
    }

    override fun jsonEncode(jo: JSONObject) {
        super.jsonEncode(jo)
        inputsData.jsonEncode(jo)
    }

    /**
     * Encodes each input with its position plus one as "index". It needs mInputs to hold nbIn
     * entries, and it leaves out "inputs" if JSON building fails.
     */
    override fun jsonIJCEncode(jo: JSONObject) {
        super.jsonIJCEncode(jo)
        try {
            val a = JSONArray()
            val nbIn = manufacturerData.nbIn
            var idx = 0
        // Inputs are indexed from 1 in the encoded array
        while (idx < nbIn) {
            val json = inputsData.mInputs[idx].jsonIJCEncode(manufacturerData.nbOut)
            json.put("index", ++idx)
            a.put(json)
        }
        jo.put("inputs", a)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    override fun jsonDecode(jo: JSONObject) {
        super.jsonDecode(jo)
        inputsData.jsonDecode(jo)
    }

    override fun jsonIJCDecode(jo: JSONObject) {
        super.jsonIJCDecode(jo)
        inputsData.jsonIJCDecode(jo)
    }
}
