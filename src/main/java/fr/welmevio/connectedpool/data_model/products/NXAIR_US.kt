/*
 * Defines a Product subclass for one product kind whose only added data is a set of inputs. Each
 * constructor lets the base build first, then DansConstructeur sets the type and the counts. Every
 * copy, encode and decode call goes to the base class first and to inputsData second, on the same
 * object.
 */
package fr.welmevio.connectedpool.data_model.products

import fr.welmevio.connectedpool.data_model.models.CtesWFBL
import fr.welmevio.connectedpool.data_model.models.InputsData
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Describes the product of type NXAIR_US.
 */

class NXAIR_US : Product {
    constructor() : super() {
        DansConstructeur()
    }

    constructor(demo: Boolean) : super(demo) {
        DansConstructeur()
    }

    /**
     * Fixed demo identity. nbIn is set to 1 here, replacing the 5 from DansConstructeur.
     */
    override fun initDataForDemo(packageName: String) {
        manufacturerData.SN = "9D0004ABCDEF0000"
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
     * Called after super, so its values win. The nbOut of 0 is later passed to each input's
     * encoder.
     */
    fun DansConstructeur() {
        inputsData = InputsData()
        manufacturerData.type = CtesWFBL.MTYPE_NXAIR_US
        manufacturerData.nbOut = 0
        manufacturerData.nbIn = 5
        manufacturerData.VSoft = "6.0.0"
        generalData.powerSourceType = defaultPowerSourceType()
    }

    /**
     * Returns true whatever the base copy returned.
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
                // Read once before the loop. Each entry is tagged with index i + 1, so the first
                // input is 1.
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

    /**
     * Decodes in the same order that jsonEncode writes: base fields, then inputs.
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
