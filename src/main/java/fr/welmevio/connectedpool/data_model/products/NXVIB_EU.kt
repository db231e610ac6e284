/*
 * Builds on Product for a device type with five inputs and zero outputs. Each constructor runs
 * DansConstructeur after the base constructor. That call sets up a new InputsData together with
 * the type constant, counts, version string and default power source. Copy and JSON methods always
 * call the base class first, then handle the inputs in the same object.
 */
package fr.welmevio.connectedpool.data_model.products

import fr.welmevio.connectedpool.data_model.models.CtesWFBL
import fr.welmevio.connectedpool.data_model.models.InputsData
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class NXVIB_EU : Product {
    public constructor() : super() {
        DansConstructeur()
    }

    public constructor(demo: Boolean) : super(demo) {
        DansConstructeur()
    }

    override fun initDataForDemo(packageName: String) {
        manufacturerData.sn = "9E0004ABCDEF0000"
        manufacturerData.wifiAddress = "58B961ABCDEF"
        manufacturerData.iHard = "0"
        manufacturerData.nbOut = 0
        // The demo lowers the input count from five to one, so jsonIJCEncode outputs a single
        // element.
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
        manufacturerData.type = CtesWFBL.MTYPE_NXVIB_EU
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
            val inputArray = JSONArray()

            // Builds one element per input with a 1-based "index", so five inputs give indexes 1
            // to 5. mInputs must be non-null and hold at least nbIn items, since those errors
            // escape this catch.
            for (i in 0 until manufacturerData.nbIn) {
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
        // Unlike jsonIJCEncode, which builds the "inputs" array here, decoding leaves all input
        // parsing to InputsData.
        inputsData.jsonIJCDecode(jo)
    }
}
