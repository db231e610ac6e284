/*
 * Models one product kind whose state is the base Product data plus an InputsData block of sensor
 * inputs. Both constructors go through DansConstructeur, which builds a fresh InputsData and sets
 * the type, output and input counts, software version and power source. initDataForDemo then
 * overwrites some of these with sample values. Copying, plain JSON and IJC JSON all run the
 * Product step first and then the inputs step, so the inputs are layered on whatever the
 * superclass wrote or read.
 */
package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputsData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LRPR_US extends Product
{

    public LRPR_US()
    {
        // The implicit super() has already run, so the inherited data objects exist before
        // DansConstructeur writes into them.
        DansConstructeur();
    }

    public LRPR_US( boolean isDemo )
    {
        super( isDemo );
        DansConstructeur();
    }

    /**
     * These values last only if this runs after DansConstructeur, because that method replaces
     * inputsData and resets nbIn to 5 and the version to "6.0.0". With nbIn at 1, jsonIJCEncode
     * exports only input 0, as index 1.
     */
    @Override
    public void initDataForDemo( String packageName )
    {
        manufacturerData.setSN("1E0001ABCDEF0000");
        manufacturerData.setIHard( "0" );
        manufacturerData.setNbOut( 0 );
        manufacturerData.setNbIn( 1 );
        manufacturerData.setVSoft( "6.00");
        communicationData.setAddress( "58B961ABCDEF" );
        generalData.setSsidInstall( "Wifi" );
        generalData.setName( getDefaultName() );
        generalData.setRssi( 3 );
        inputsData.mInputs[0].setType( Input.SensorType.pressureSensor );
        inputsData.mInputs[0].setUnitType( Input.SensorUnit.bar );
        inputsData .mInputs[0].setInterval( 15 );
        inputsData.mInputs[0].setFunction( "x" );
        inputsData.mInputs[0].setReverseFunction( "x" );
        inputsData.mInputs[0].setCurrentRawValue( 2 );
    }

    public void DansConstructeur()
    {
        inputsData              = new InputsData();
        manufacturerData.setType( CtesWFBL.MTYPE_LRPR_US );
        manufacturerData.setNbOut( 0 );
        // Five inputs by default, so jsonIJCEncode emits five entries with indices 1 to 5.
        manufacturerData.setNbIn( 5 );
        manufacturerData.setVSoft( "6.0.0" );
        generalData.setPowerSourceType( defaultPowerSourceType() );
    }

    @Override
    public boolean copyFieldsTo( Product copy )
    {
        // The boolean from super is ignored; this override returns true whatever the base copy
        // reported.
        super.copyFieldsTo( copy );

        inputsData.copyFieldsTo(copy.inputsData);

        return true;
    }

    @Override
    public void jsonEncode( JSONObject json )
    {
        super.jsonEncode( json );
        inputsData.jsonEncode(json);
    }
    @Override
    public void jsonIJCEncode(JSONObject json) {
        super.jsonIJCEncode(json);
        try{
            JSONArray inputsArray   = new JSONArray();
            // The loop bound is nbIn, not the array length: if mInputs is shorter,
            // ArrayIndexOutOfBoundsException escapes, since the catch covers only JSONException.
            for( int i = 0; i < manufacturerData.getNbIn(); i++ )
            {
                // A fixed 4 is passed here, whereas LRPS_WAN passes its output count.
                JSONObject jsonObject = inputsData.mInputs[i].jsonIJCEncode( 4 );
                jsonObject.put("index", i+1);
                inputsArray.put( jsonObject );
            }
            // If a JSONException is thrown earlier, "inputs" is never put, and json keeps only
            // what super wrote.
            json.put("inputs", inputsArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void jsonDecode(JSONObject json)
    {
        super.jsonDecode( json );
        inputsData.jsonDecode(json);
    }
    @Override
    public void jsonIJCDecode(JSONObject json) {
        super.jsonIJCDecode(json);
        inputsData.jsonIJCDecode(json);
    }

    /**
     * Adds nothing beyond the Product behaviour.
     */
    @Override
    public void copyStatusTo( Product product )
    {
        super.copyStatusTo( product );
    }
}
