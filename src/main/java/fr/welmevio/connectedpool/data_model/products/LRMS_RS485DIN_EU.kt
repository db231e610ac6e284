/*
 * Models an input-only device type. Both constructors end by resetting the inputs store and fixing
 * the type and the input and output counts. Demo setup fills in sample identity and signal values.
 * Copying and both JSON formats run the base Product handling first and then add the inputs data;
 * the IJC encoder writes one entry per declared input into an "inputs" array.
 */
package fr.welmevio.connectedpool.data_model.products

import fr.welmevio.connectedpool.data_model.models.CtesWFBL
import fr.welmevio.connectedpool.data_model.models.InputsData
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Product class for the LRMS RS485 DIN (EU) equipment, which only has inputs.
 */

class LRMS_RS485DIN_EU : Product {
    constructor() {
        DansConstructeur()
    }

    constructor(demo: Boolean) : super(demo) {
        DansConstructeur()
    }

    /**
     * Lowers nbIn from 5 to 1, so jsonIJCEncode then emits only one input entry for a demo device.
     */
    override fun initDataForDemo(packageName: String) {
        manufacturerData.SN = "670004ABCDEF0000"
        manufacturerData.wifiAddress = "58B961ABCDEF"
        manufacturerData.iHard = "0"
        manufacturerData.nbOut = 0
        manufacturerData.nbIn = 1
        manufacturerData.vSoft = "6.00"
        communicationData.ipAddress = "58B961ABCDEF"
        generalData.ssidInstall = "Wifi"
        generalData.name = defaultName
        generalData.batteryVoltage = batteryLevelToBatteryVoltage(3, false)
        generalData.rssi = 3
        setDefaultConfiguration()
    }

    /**
     * Runs after the base constructor, so its fresh InputsData and the counts of 0 outputs and 5
     * inputs replace any base defaults.
     */
    fun DansConstructeur() {
        inputsData = InputsData()
        manufacturerData.type = CtesWFBL.MTYPE_LRMS_RS485DIN_EU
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
     * Reads mInputs[0] to mInputs[nbIn-1], so the store must hold at least nbIn entries; with nbIn
     * 5 the array carries index 1 to 5. If a JSONException is thrown, "inputs" is not added and
     * the error is only printed.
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
