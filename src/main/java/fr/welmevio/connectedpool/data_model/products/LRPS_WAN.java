/*
 * Models a product kind that carries, beyond the base Product data, an InputsData block of sensor
 * inputs and a LoRaWANData block. Both constructors call DansConstructeur to create those two
 * blocks and set the type, zero outputs, five inputs, software version and power source. Copying,
 * plain JSON and IJC JSON each handle the Product part first, then the inputs, then LoRaWAN, and
 * both decode methods read in that same order. initDataForDemo fills in sample identity, signal,
 * battery and sensor values.
 */
package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputsData;
import fr.welmevio.connectedpool.data_model.models.LoRaWANData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LRPS_WAN extends Product
{
    public LRPS_WAN()
    {
        DansConstructeur();
    }

    public LRPS_WAN( boolean isDemo )
    {
        super( isDemo );
        DansConstructeur();
    }


    /**
     * This takes effect only after DansConstructeur, since that method replaces inputsData and
     * resets nbIn to 5. With nbIn at 4, IJC export emits indices 1 to 4. The fourth entry is
     * mInputs[3], which this method leaves untouched.
     */
    @Override
    public void initDataForDemo( String packageName )
    {
        manufacturerData.setSN(                 "310001ABCDEF0000"  );
        manufacturerData.setWifiAddress( "58B961ABCDEF" );
        manufacturerData.setIHard( "0" );
        manufacturerData.setNbOut(                                  0 );
        manufacturerData.setNbIn( 4 );
        manufacturerData.setVSoft( "6.00");
        communicationData.setAddress(           "58B961ABCDEF"      );
        generalData.setSsidInstall( "Wifi" );
        generalData.setName( getDefaultName() );
        // The voltage is derived from battery level 3 through the Product helper rather than given
        // as a literal.
        generalData.setBatteryVoltage( batteryLevelToBatteryVoltage(3, false)  );
        generalData.setRssi( 3 );
        inputsData.mInputs[0].setType( Input.SensorType.thermometer_PT100 );
        inputsData.mInputs[0].setUnitType( Input.SensorUnit.degreeCelsius );
        inputsData.mInputs[0].setCurrentRawValue( 28 );
        inputsData.mInputs[1].setType( Input.SensorType.pHSensor );
        inputsData.mInputs[1].setUnitType( Input.SensorUnit.pH );
        inputsData.mInputs[1].setCurrentRawValue( 7 );
        inputsData.mInputs[2].setType( Input.SensorType.redoxSensor );
        inputsData.mInputs[2].setUnitType( Input.SensorUnit.redox );
        inputsData.mInputs[2].setCurrentRawValue( 750 );
    }

    public void DansConstructeur()
    {
        inputsData              = new InputsData();
        loRaWANData             = new LoRaWANData();
        manufacturerData.setType( CtesWFBL.MTYPE_LRPS_WAN );
        manufacturerData.setNbOut( 0 );
        manufacturerData.setNbIn( 5 );
        manufacturerData.setVSoft( "6.0.0" );
        generalData.setPowerSourceType( defaultPowerSourceType() );
    }

    @Override
    public boolean copyFieldsTo( Product copy )
    {
        super.copyFieldsTo( copy );

        inputsData.copyFieldsTo(copy.inputsData);
        // The copy's inputsData and loRaWANData receive the values. The result of super is
        // ignored, and true is returned in every case.
        loRaWANData.copyFieldsTo(copy.loRaWANData);

        return true;
    }

    @Override
    public void jsonEncode( JSONObject json )
    {
        super.jsonEncode( json );
        inputsData.jsonEncode(json);
        loRaWANData.jsonEncode(json);
    }

    @Override
    public void jsonIJCEncode( JSONObject json )
    {
        super.jsonIJCEncode( json );
        try{
        JSONArray inputsArray   = new JSONArray();
        // The loop bound comes from nbIn. If mInputs is shorter than that,
        // ArrayIndexOutOfBoundsException is thrown, and the catch below does not handle it.
        for( int i = 0; i < manufacturerData.getNbIn(); i++ )
        {
            // The current output count, 0 after DansConstructeur and after the demo setup, is
            // passed to each input encoder, instead of LRPR_US's fixed 4.
            JSONObject inputJsonObject = inputsData.mInputs[i].jsonIJCEncode(  manufacturerData.getNbOut() );
            inputJsonObject.put("index", i+1);
            inputsArray.put( inputJsonObject );
        }
            // Reached only if every input encoded without a JSONException; otherwise "inputs" is
            // absent from json.
            json.put("inputs", inputsArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This sits outside the try, so the LoRaWAN fields are still written when encoding the
        // inputs fails with a JSONException.
        loRaWANData.jsonIJCEncode(json);
    }

    @Override
    public void jsonDecode( JSONObject json )
    {
        super.jsonDecode( json );
        inputsData.jsonDecode(json);
        loRaWANData.jsonDecode(json);
    }
    @Override
    public void jsonIJCDecode( JSONObject json )
    {
        super.jsonIJCDecode( json );
        inputsData.jsonIJCDecode(json);
        loRaWANData.jsonIJCDecode(json);
    }

    @Override
    public void copyStatusTo( Product product )
    {
        super.copyStatusTo( product );
    }
}
