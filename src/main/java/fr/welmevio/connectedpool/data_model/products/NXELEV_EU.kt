/*
 * Builds the Product subclass for one product kind, adding a set of inputs to the base data. Both
 * constructors let the base constructor run, then DansConstructeur fixes the type, the counts and
 * the power source. The copy and JSON overrides call the base first, then inputsData, on the same
 * target.
 */
package fr.welmevio.connectedpool.data_model.products

import fr.welmevio.connectedpool.data_model.models.CtesWFBL
import fr.welmevio.connectedpool.data_model.models.InputsData
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Describes the product of type NXELEV_EU.
 */

class NXELEV_EU : Product {
    constructor() : super() {
        DansConstructeur()
    }

    constructor(demo: Boolean) : super(demo) {
        DansConstructeur()
    }

    /**
     * Demo data. nbIn is 1 here, unlike the 5 from DansConstructeur, so jsonIJCEncode emits one
     * entry.
     */
    override fun initDataForDemo(packageName: String) {
        manufacturerData.SN = "9F0004ABCDEF0000"
        manufacturerData.wifiAddress = "58B961ABCDEF"
        manufacturerData.IHard = "0"
        manufacturerData.nbOut = 0
        manufacturerData.nbIn = 1
        manufacturerData.VSoft = "6.00"
        communicationData.ipAddress = "58B961ABCDEF"
        generalData.ssidInstall = "Wifi"
        generalData.name = defaultName
        generalData.batteryVoltage = batteryLevelToBatteryVoltage(3, false)
        generalData.rssi = 3
        setDefaultConfiguration()
    }

    /**
     * Called after super, so its assignments take precedence. It gives each instance a new
     * InputsData.
     */
    fun DansConstructeur() {
        inputsData = InputsData()
        manufacturerData.type = CtesWFBL.MTYPE_NXELEV_EU
        manufacturerData.nbOut = 0
        manufacturerData.nbIn = 5
        manufacturerData.VSoft = "6.0.0"
        generalData.powerSourceType = defaultPowerSourceType()
    }

    /**
     * Ignores the base copy's result and always returns true.
     */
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
            val inputs = JSONArray()
            run {
                var i = 0
                // Taken from nbIn, so mInputs must hold at least that many items.
                val size = manufacturerData.nbIn
                while (i < size) {
                    // The index put on each entry is i + 1, so the entries are numbered from 1.
                    inputsData.mInputs[i].jsonIJCEncode(manufacturerData.nbOut).apply { put("index", i + 1) }.let { inputs.put(it) }
                    i++
                }
            }
            jo.put("inputs", inputs)
        } catch (e: JSONException) {
            // The catch covers only JSONException. Since the put follows the loop, a failure
            // leaves "inputs" absent.
            e.printStackTrace()
        }
    }

    /**
     * Base first, then inputs, the same order jsonEncode uses.
     */
    override fun jsonDecode(jo: JSONObject) {
        super.jsonDecode(jo)
        inputsData.jsonDecode(jo)
    }

    override fun jsonIJCDecode(jo: JSONObject) {
        super.jsonIJCDecode(jo)
        inputsData.jsonIJCDecode(jo)
    }

}
