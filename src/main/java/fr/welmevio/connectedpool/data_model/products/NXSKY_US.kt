/*
 * Adapts Product to a device type with five inputs and no outputs. After the base constructor,
 * both constructors call DansConstructeur. It installs a new InputsData and sets the type
 * constant, input and output counts, version string and default power source. Copying and every
 * JSON method handle the base fields first and the inputs second, sharing one target object.
 */
package fr.welmevio.connectedpool.data_model.products

import fr.welmevio.connectedpool.data_model.models.CtesWFBL
import fr.welmevio.connectedpool.data_model.models.InputsData
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class NXSKY_US : Product {
    public constructor() : super() {
        DansConstructeur()
    }

    public constructor(demo: Boolean) : super(demo) {
        DansConstructeur()
    }

    override fun initDataForDemo(packageName: String) {
        manufacturerData.sn = "A10004ABCDEF0000"
        manufacturerData.wifiAddress = "58B961ABCDEF"
        manufacturerData.iHard = "0"
        manufacturerData.nbOut = 0
        // Demo state has one input rather than five, so jsonIJCEncode then writes one element,
        // with index 1.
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
        manufacturerData.type = CtesWFBL.MTYPE_NXSKY_US
        manufacturerData.nbOut = 0
        manufacturerData.nbIn = 5
        manufacturerData.vSoft = "6.0.0"
        generalData.powerSourceType = defaultPowerSourceType()
    }

    override fun copyFieldsTo(to: Product): Boolean {
        super.copyFieldsTo(to)
        // Runs after the base copy, so the target's inputsData receives this object's inputs. The
        // base return value is discarded, and true is always returned.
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

            // Each of the first nbIn entries of mInputs is encoded with the output count and
            // numbered from 1. mInputs must be non-null with at least nbIn items, or the !! or the
            // indexing throws outside this catch.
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
        inputsData.jsonIJCDecode(jo)
    }
}
