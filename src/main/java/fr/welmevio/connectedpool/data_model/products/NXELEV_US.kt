/*
 * Provides a Product subclass for one product kind whose extra state is a set of inputs. Each
 * constructor runs the base constructor, then DansConstructeur assigns the type, five inputs, no
 * outputs, the version and the power source. The copy, encode and decode methods handle base data
 * before passing the same object to inputsData.
 */
package fr.welmevio.connectedpool.data_model.products

import fr.welmevio.connectedpool.data_model.models.CtesWFBL
import fr.welmevio.connectedpool.data_model.models.InputsData
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Describes the product of type NXELEV_US.
 */

class NXELEV_US : Product {
    constructor() : super() {
        DansConstructeur()
    }

    constructor(demo: Boolean) : super(demo) {
        DansConstructeur()
    }

    /**
     * Demo values. Setting nbIn to 1 means jsonIJCEncode later writes one input.
     * setDefaultConfiguration runs last.
     */
    override fun initDataForDemo(packageName: String) {
        manufacturerData.SN = "870004ABCDEF0000"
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
     * Its values override the base constructor's because it runs afterwards. inputsData starts
     * fresh for each instance.
     */
    fun DansConstructeur() {
        inputsData = InputsData()
        manufacturerData.type = CtesWFBL.MTYPE_NXELEV_US
        manufacturerData.nbOut = 0
        manufacturerData.nbIn = 5
        manufacturerData.VSoft = "6.0.0"
        generalData.powerSourceType = defaultPowerSourceType()
    }

    /**
     * The base result is dropped, and the method always returns true.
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
                // mInputs must have at least nbIn entries. Entries are numbered i + 1, for example
                // 1 to 5 when nbIn is 5.
                val size = manufacturerData.nbIn
                while (i < size) {
                    inputsData.mInputs[i].jsonIJCEncode(manufacturerData.nbOut).apply { put("index", i + 1) }.let { inputs.put(it) }
                    i++
                }
            }
            jo.put("inputs", inputs)
        } catch (e: JSONException) {
            // Only a JSONException lands here. "inputs" is then never put into jo.
            e.printStackTrace()
        }
    }

    override fun jsonDecode(jo: JSONObject) {
        super.jsonDecode(jo)
        inputsData.jsonDecode(jo)
    }

    /**
     * Base fields are decoded first, then the inputs.
     */
    override fun jsonIJCDecode(jo: JSONObject) {
        super.jsonIJCDecode(jo)
        inputsData.jsonIJCDecode(jo)
    }

}
