/*
 * Describes a product with no outputs and five inputs, adding an InputsData block to the shared
 * Product state. The constructors run the base first and then set the product fields. Every copy,
 * encode and decode step handles the base data first and the inputs second, sharing the same
 * target object.
 */
package fr.welmevio.connectedpool.data_model.products

import fr.welmevio.connectedpool.data_model.models.CtesWFBL
import fr.welmevio.connectedpool.data_model.models.InputsData
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class NXMOIST_WAN : Product
{
    constructor() : super()
    {
        DansConstructeur()
    }

    constructor(demo: Boolean) : super(demo)
    {
		DansConstructeur()
	}

    // Replaces the constructor defaults with demo values. nbIn becomes 2 and vSoft becomes "6.00".
    // setDefaultConfiguration then runs as the last step.
    public override fun initDataForDemo(packageName: String)
    {
        manufacturerData.sn = "990004ABCDEF0000"
        manufacturerData.wifiAddress = "58B961ABCDEF"
        manufacturerData.iHard = "0"
        manufacturerData.nbOut = 0
        manufacturerData.nbIn = 2
        manufacturerData.vSoft = "6.00"
        communicationData.ipAddress = "58B961ABCDEF"
        generalData.ssidInstall = "Wifi"
        generalData.name = getDefaultName()
        generalData.batteryVoltage = batteryLevelToBatteryVoltage(3, false)
        generalData.rssi    = 3
        setDefaultConfiguration()
    }

    // Both constructors run this after super, so inputsData is always a new InputsData here. nbIn
    // starts at 5 and vSoft at "6.0.0".
    fun DansConstructeur()
    {
        inputsData = InputsData()
        manufacturerData.type   = CtesWFBL.MTYPE_NXMOIST_WAN
        manufacturerData.nbOut  = 0
        manufacturerData.nbIn   = 5

        manufacturerData.vSoft  = "6.0.0"

        //init
        generalData.powerSourceType = defaultPowerSourceType()
    }

    override fun copyFieldsTo(to: Product): Boolean
    {
        // The base copy runs first. Then the inputs are copied into the target's own inputsData,
        // and true is returned in every case.
        super.copyFieldsTo(to)
        inputsData.copyFieldsTo(to.inputsData)
        return true
    }

    override fun jsonEncode(jo: JSONObject)
    {
        super.jsonEncode(jo)
        inputsData.jsonEncode(jo)
    }

    override fun jsonIJCEncode(jo: JSONObject)
    {
        super.jsonIJCEncode(jo)

        try
        {
            val jaInputs = JSONArray()
            // Builds one JSON entry per input, from 0 to nbIn - 1, and stores index + 1. For
            // example, input 0 is written with index 1. The inputs are encoded with nbOut, which
            // is 0 here.
            for (iInput in 0 until manufacturerData.nbIn)
            {
                val joInput = inputsData.mInputs[iInput].jsonIJCEncode(manufacturerData.nbOut)
                joInput.put("index", iInput + 1)
                jaInputs.put(joInput)
            }
            jo.put("inputs", jaInputs)
        }
        catch (e: JSONException)
        {
            // The error is printed and not rethrown, so the caller gets jo with the base fields
            // and possibly no "inputs".
            e.printStackTrace()
        }
    }

    override fun jsonDecode(jo: JSONObject)
    {
        super.jsonDecode(jo)
        inputsData.jsonDecode(jo)
    }

    override fun jsonIJCDecode(jo: JSONObject)
    {
        super.jsonIJCDecode(jo)
        inputsData.jsonIJCDecode(jo)
    }
}
