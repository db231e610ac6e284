/*
 * Describes a four-output lighting product with sensor inputs. Each constructor runs the Product
 * setup and then DansConstructeur, which replaces the lighting schedule, lighting status and input
 * containers and sets the type constant. initDataForDemo fills those containers with example data.
 * The copy and JSON overrides each do the Product step first and then handle schedules and inputs.
 * Lighting status moves only through copyFieldsTo and copyStatusTo and never through JSON.
 */
package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputsData;
import fr.welmevio.connectedpool.data_model.models.LightingData;
import fr.welmevio.connectedpool.data_model.models.LightingStatusData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LR_POOL_EXTENDER_US extends Product
{
    //
    // CONSTRUCTEURS
    //
    public LR_POOL_EXTENDER_US()
    {
        super();
        // Must come after super, because it swaps in new containers that overwrite any the base
        // constructor made; the software version "6.0.0" set there becomes "6.0" once demo data is
        // loaded.
        DansConstructeur();
    }

    public LR_POOL_EXTENDER_US(boolean isDemo)
    {
        super(isDemo);
        DansConstructeur();
    }

    public void DansConstructeur()
    {
        lightingData = new LightingData();
        inputsData = new InputsData();
        manufacturerData.setType(CtesWFBL.MTYPE_LR_POOL_EXTENDER_US);
        manufacturerData.setNbOut(4);
        lightingStatusData = new LightingStatusData();

        manufacturerData.setVSoft("6.0.0");
        generalData.setPowerSourceType(defaultPowerSourceType());
    }
    
    //
    // METHODES
    //

    @Override
    public void initDataForDemo(String packageName)
    {
        manufacturerData.setSN("4A04ABCDEF0000");
        manufacturerData.setBleAddress("C8B961ABCDEF");
        manufacturerData.setIHard("0");
        manufacturerData.setNbOut(4);
        manufacturerData.setVSoft("6.0");

        communicationData.setIPAddress("C8B961ABCDEF");
        
        generalData.setSsidInstall("Wifi");
        generalData.setName(getDefaultName());
        generalData.setRssi(3);

        // Lignes
        lightingData.mLines[0].mSlots[0].setTime(720, 840);
        // Slot 0 runs from 720 to 840, that is 12*60 to 14*60, written in the hours*60 form used
        // by slot 1 just below.
        lightingData.mLines[0].mSlots[0].setDays(31);

        lightingData.mLines[0].mSlots[1].setTime(20*60, 21*60);
        lightingData.mLines[0].mSlots[1].setDays(96);

        lightingData.mLines[1].setRandom(true);
        lightingData.mLines[1].mSlots[0].setTime(480, 1200);
        lightingData.mLines[1].mSlots[0].setDays(96);

        // Status
        lightingStatusData.setState(0, 2, 1, 0);
        lightingStatusData.setState(1, 2, 1, 233);
        lightingStatusData.setONTime(2, 54);
        lightingStatusData.setState(2, 1, 0, 54);
        lightingStatusData.setState(3, 0, 1, 0);

        inputsData.mInputs[1].setType(Input.SensorType.genericTor_NO);
        inputsData.mInputs[1].setInterval(1);
        inputsData.mInputs[1].setFunction("x");
        inputsData.mInputs[1].setReverseFunction("x");

        inputsData.mInputs[1].setCurrentRawValue(1);
    }
    //
    // JSON
    //
    @Override
    public boolean copyFieldsTo(Product dstProd)
    {
        // The base copy runs first, then schedules, status and inputs go into containers dstProd
        // must already have; true is returned unconditionally.
        super.copyFieldsTo(dstProd);

        lightingData.copyFieldsTo(dstProd.lightingData);
        lightingStatusData.copyFieldsTo(dstProd.lightingStatusData);
        inputsData.copyFieldsTo(dstProd.inputsData);

        return true;
    }
    
    @Override
    public void jsonEncode(JSONObject json)
    {
        super.jsonEncode(json);
        lightingData.jsonEncode(json);
        inputsData.jsonEncode(json);
    }

    @Override
    public void jsonIJCEncode(JSONObject json)
    {
        super.jsonIJCEncode(json);

        lightingData.jsonIJCEncode(json);

        try
        {
            JSONArray array = new JSONArray();

            // Loops over getNbIn() inputs only, so mInputs needs at least that many entries; each
            // is encoded with getNbOut() and gets "index" set to i+1, so the first input is index
            // 1.
            for (int i = 0; i < manufacturerData.getNbIn(); i++)
            {
                JSONObject in = inputsData.mInputs[i].jsonIJCEncode(manufacturerData.getNbOut());
                in.put("index", i+1);
                array.put(in);
            }

            json.put("inputs", array);
            
        } catch (JSONException e) {
            // A JSONException is printed and swallowed; the keys from the base and lighting
            // encoders stay in json, but "inputs" may be missing.
            e.printStackTrace();
        }
    }

    @Override
    public void copyStatusTo(Product dstProd)
    {
        // Copies state, origin and remaining time line by line up to lightingData.mLines.length;
        // there is no super.copyStatusTo call, so nothing beyond these per-line values is
        // transferred.
        for (int i = 0; i < lightingData.mLines.length; i++) {
            dstProd.lightingStatusData.setState(i, lightingStatusData.getState(i), lightingStatusData.getOrigin(i), lightingStatusData.getTimeLeft(i));
        }
    }

    @Override
    public void jsonDecode(JSONObject json)
    {
        super.jsonDecode(json);
        lightingData.jsonDecode(json);
        inputsData.jsonDecode(json);
    }

    @Override
    public void jsonIJCDecode(JSONObject json)
    {
        super.jsonIJCDecode(json);
        lightingData.jsonIJCDecode(json);
        inputsData.jsonIJCDecode(json);
    }
}
