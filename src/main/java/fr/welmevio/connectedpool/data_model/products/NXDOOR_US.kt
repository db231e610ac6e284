/*
 * Gives one product kind its own Product subclass, carrying inputs alongside the base data. After
 * the base constructor, DansConstructeur sets the type constant, the input and output counts, the
 * software version and the power source. In every copy and JSON override the base method runs
 * first, then inputsData works on the same target.
 */
package fr.welmevio.connectedpool.data_model.products

import fr.welmevio.connectedpool.data_model.models.CtesWFBL
import fr.welmevio.connectedpool.data_model.models.InputsData
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Describes the product of type NXDOOR_US.
 */

class NXDOOR_US : Product {
    constructor() : super() {
        DansConstructeur()
    }

    constructor(demo: Boolean) : super(demo) {
        DansConstructeur()
    }

    /**
     * Fixed demo values. nbIn of 1 here limits jsonIJCEncode to a single entry.
     */
    override fun initDataForDemo(packageName: String) {
        manufacturerData.SN = "810004ABCDEF0000"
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
     * Runs after the base constructor, so these settings replace the base's own. inputsData is
     * rebuilt here.
     */
    fun DansConstructeur() {
        inputsData = InputsData()
        manufacturerData.type = CtesWFBL.MTYPE_NXDOOR_US
        manufacturerData.nbOut = 0
        manufacturerData.nbIn = 5
        manufacturerData.VSoft = "6.0.0"
        generalData.powerSourceType = defaultPowerSourceType()
    }

    /**
     * Base fields are copied first, then the inputs.
     */
    override fun copyFieldsTo(to: Product): Boolean {
        super.copyFieldsTo(to)
        inputsData.copyFieldsTo(to.inputsData)

        // Returns true regardless of the base copy's result.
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
                // With nbIn 5, this encodes mInputs[0] to mInputs[4] with indexes 1 to 5, and
                // nbOut is passed to each.
                val size = manufacturerData.nbIn
                while (i < size) {
                    inputsData.mInputs[i].jsonIJCEncode(manufacturerData.nbOut).apply { put("index", i + 1) }.let { inputs.put(it) }
                    i++
                }
            }
            jo.put("inputs", inputs)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    override fun jsonDecode(jo: JSONObject) {
        super.jsonDecode(jo)
        inputsData.jsonDecode(jo)
    }

    /**
     * Base fields are decoded before the inputs.
     */
    override fun jsonIJCDecode(jo: JSONObject) {
        super.jsonIJCDecode(jo)
        inputsData.jsonIJCDecode(jo)
    }

}
