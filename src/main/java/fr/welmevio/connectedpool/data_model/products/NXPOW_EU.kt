/*
 * Models a product with no outputs and five inputs, adding InputsData to the shared Product state.
 * Both constructors run the base and then DansConstructeur. Copy, encode and decode each handle
 * the base fields first and the inputs second.
 */
package fr.welmevio.connectedpool.data_model.products

import fr.welmevio.connectedpool.data_model.models.CtesWFBL
import fr.welmevio.connectedpool.data_model.models.InputsData
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class NXPOW_EU : Product
{
    constructor() : super()
    {
        DansConstructeur()
    }

    constructor(demo: Boolean) : super(demo)
    {
		DansConstructeur()
	}


    // Runs after super, so a new InputsData replaces any the base created. nbIn is fixed at 5
    // here.
    fun DansConstructeur()
    {
        inputsData = InputsData()
        manufacturerData.type   = CtesWFBL.MTYPE_NXPOW_EU
        manufacturerData.nbOut  = 0
        manufacturerData.nbIn   = 5

        manufacturerData.vSoft  = "6.0.0"

        //init
        generalData.powerSourceType = defaultPowerSourceType()
    }

    override fun copyFieldsTo(to: Product): Boolean
    {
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
            // Builds one entry per input with a 1-based index, so nbIn 5 gives indices 1 to 5.
            // mInputs must hold at least nbIn entries.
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
            // On error the trace is printed and "inputs" may be absent.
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

    // Left empty, so demo products keep the constructor defaults, including nbIn 5, and
    // setDefaultConfiguration is not called here.
    override fun initDataForDemo(packageName: String)
    {

    }
}
