/*
 * Represents one product kind as a Product with a set of inputs on top of the base data. After the
 * base constructor, the constructors call DansConstructeur, which sets the type, five inputs and
 * no outputs. The copy and JSON methods chain to the base first and then to inputsData.
 */
package fr.welmevio.connectedpool.data_model.products

import fr.welmevio.connectedpool.data_model.models.CtesWFBL
import fr.welmevio.connectedpool.data_model.models.InputsData
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Describes the product of type NXDOOR_EU.
 */

class NXDOOR_EU : Product {
    constructor() : super() {
        DansConstructeur()
    }

    constructor(demo: Boolean) : super(demo) {
        DansConstructeur()
    }

    /**
     * Demo setup. nbIn drops to 1, so jsonIJCEncode encodes only the first input.
     * setDefaultConfiguration runs after all the fields are filled.
     */
    override fun initDataForDemo(packageName: String) {
        manufacturerData.SN = "7F0004ABCDEF0000"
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
     * A new InputsData replaces the one held before, so each instance starts with its own inputs.
     */
    fun DansConstructeur() {
        inputsData = InputsData()
        manufacturerData.type = CtesWFBL.MTYPE_NXDOOR_EU
        manufacturerData.nbOut = 0
        manufacturerData.nbIn = 5
        manufacturerData.VSoft = "6.0.0"
        generalData.powerSourceType = defaultPowerSourceType()
    }

    /**
     * The target's inputsData receives this product's inputs after the base fields are copied.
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
                // The loop bound comes from nbIn, not from mInputs, which must be at least that
                // long. With i = 0 the entry gets index 1.
                val size = manufacturerData.nbIn
                while (i < size) {
                    inputsData.mInputs[i].jsonIJCEncode(manufacturerData.nbOut).apply { put("index", i + 1) }.let { inputs.put(it) }
                    i++
                }
            }
            jo.put("inputs", inputs)
        } catch (e: JSONException) {
            // The "inputs" array is put only after the loop completes, so a failure leaves it out.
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
