/*
 * Defines the US variant of the input-only device, with the same flow as the EU one and only its
 * type constant differing. Both constructors reset the inputs store and set zero outputs and five
 * inputs. Copying, plain JSON and IJC JSON each run the base Product step first and then handle
 * the inputs. In the IJC form the inputs become a 1-based "inputs" array.
 */
package fr.welmevio.connectedpool.data_model.products

import fr.welmevio.connectedpool.data_model.models.CtesWFBL
import fr.welmevio.connectedpool.data_model.models.InputsData
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class LRMS_RS485DIN_US : Product {
    constructor() {
        DansConstructeur()
    }

    constructor(demo: Boolean) : super(demo) {
        DansConstructeur()
    }

    /**
     * Sets demo identity and signal values; nbIn becomes 1, which limits the IJC "inputs" array to
     * one entry. setDefaultConfiguration runs last, after these values are set.
     */
    override fun initDataForDemo(packageName: String) {
        manufacturerData.SN = "690004ABCDEF0000"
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
     * Called at the end of both constructors, after the base constructor has run.
     */
    fun DansConstructeur() {
        inputsData = InputsData()
        manufacturerData.type = CtesWFBL.MTYPE_LRMS_RS485DIN_US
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
     * Walks nbIn inputs and passes nbOut, here 0, to each input's encoder. A JSONException leaves
     * jo without "inputs" and is only printed.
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
