/*
 * Extends Product for a device type with five inputs and no outputs. Each constructor runs
 * DansConstructeur after the base constructor. DansConstructeur attaches a fresh InputsData and
 * sets the type, counts, software version and power source. Copy and JSON methods run the base
 * step first and then the inputs step on the same target.
 */
package fr.welmevio.connectedpool.data_model.products

import fr.welmevio.connectedpool.data_model.models.CtesWFBL
import fr.welmevio.connectedpool.data_model.models.InputsData
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class NXPULSE_US : Product {
    public constructor() : super() {
        DansConstructeur()
    }

    public constructor(demo: Boolean) : super(demo) {
        DansConstructeur()
    }

    override fun initDataForDemo(packageName: String) {
        manufacturerData.sn = "790004ABCDEF0000"
        manufacturerData.wifiAddress = "58B961ABCDEF"
        manufacturerData.iHard = "0"
        manufacturerData.nbOut = 0
        // The demo reports one input, not the five set in DansConstructeur, so a later
        // jsonIJCEncode writes a single entry with index 1.
        manufacturerData.nbIn = 1
        manufacturerData.vSoft = "6.00"
        communicationData.ipAddress = "58B961ABCDEF"
        generalData.ssidInstall = "Wifi"
        generalData.name = this.defaultName
        generalData.batteryVoltage = batteryLevelToBatteryVoltage(3, false)
        generalData.rssi = 3
        super.setDefaultConfiguration()
    }

    fun DansConstructeur() {
        inputsData = InputsData()
        manufacturerData.type = CtesWFBL.MTYPE_NXPULSE_US
        manufacturerData.nbOut = 0
        manufacturerData.nbIn = 5
        manufacturerData.vSoft = "6.0.0"
        generalData.powerSourceType = defaultPowerSourceType()
    }

    override fun copyFieldsTo(to: Product): Boolean {
        // The base result is ignored, and this override always returns true.
        super.copyFieldsTo(to)
        inputsData.copyFieldsTo(to.inputsData)
        return true
    }

    override fun jsonEncode(jo: JSONObject) {
        super.jsonEncode(jo)
        inputsData.jsonEncode(jo)
    }

    override fun jsonIJCEncode(jo: JSONObject) {
        super.jsonIJCEncode(jo)
        try {
            val inputArray = JSONArray()
            val nbIn: Int = manufacturerData.nbIn

            // Entries are numbered from 1, so nbIn 5 gives indexes 1 to 5. mInputs must be
            // non-null and hold at least nbIn items, because the !! and the indexing throw errors
            // this catch does not handle.
            for (i in 0 until nbIn) {
                val input = inputsData.mInputs!![i].jsonIJCEncode(manufacturerData.nbOut)
                input.put("index", (i + 1))
                inputArray.put(input)
            }
            jo.put("inputs", inputArray)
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
