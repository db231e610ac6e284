/*
 * Defines an MTYPE_NXLIFTPUMP_US device whose data is the base Product state plus an InputsData,
 * declared with five inputs and zero outputs. Both constructors defer to the base class and then
 * to DansConstructeur. Every override calls its base version before acting on inputsData, and only
 * jsonIJCEncode walks the inputs itself to build an indexed list.
 */
package fr.welmevio.connectedpool.data_model.products

import fr.welmevio.connectedpool.data_model.models.CtesWFBL
import fr.welmevio.connectedpool.data_model.models.InputsData
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class NXLIFTPUMP_US : Product {
    constructor() : super() { DansConstructeur() }
    constructor(demo: Boolean) : super(demo) { DansConstructeur() }

    override fun initDataForDemo(packageName: String) {
        manufacturerData.sn = "670004ABCDEF0000"
        manufacturerData.wifiAddress = "58B961ABCDEF"
        manufacturerData.iHard = "0"
        manufacturerData.nbOut = 0
        manufacturerData.nbIn = 1
        manufacturerData.vSoft = "6.00"

        communicationData.ipAddress = "58B961ABCDEF"
        generalData.ssidInstall = "Wifi"

        generalData.name = defaultName
        // The battery voltage is derived from level 3 by the base helper.
        generalData.batteryVoltage = batteryLevelToBatteryVoltage(3, false)
        generalData.rssi = 3
        setDefaultConfiguration()
    }

    fun DansConstructeur() {
        inputsData = InputsData()

        manufacturerData.type = CtesWFBL.MTYPE_NXLIFTPUMP_US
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

    override fun jsonIJCEncode(jo: JSONObject) {
        super.jsonIJCEncode(jo)

        try {
            val arr = JSONArray()
            // Iterates nbIn times: 5 entries after construction, or 1 after initDataForDemo.
            for (i in 0 until manufacturerData.nbIn) {
                val jo_input = inputsData.mInputs[i].jsonIJCEncode(manufacturerData.nbOut)
                jo_input.put("index", i + 1)
                arr.put(jo_input)
            }
            // The array replaces any inputs value already in jo.
            jo.put("inputs", arr)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    override fun jsonDecode(jo: JSONObject) {
        super.jsonDecode(jo)

        inputsData.jsonDecode(jo)
    }

    /**
     * The IJC decode leaves input parsing to inputsData, after the base fields are read.
     */
    override fun jsonIJCDecode(jo: JSONObject) {
        super.jsonIJCDecode(jo)

        inputsData.jsonIJCDecode(jo)
    }
}
