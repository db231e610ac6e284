/*
 * Models a product kind with no outputs whose extra state is a relay scan status plus a relay
 * inventory, created in DansConstructeur after the type, version, power source and a starting
 * battery voltage are set. This class adds only the relay inventory to JSON encode and decode, in
 * each case after the Product data. copyFieldsTo copies both blocks.
 */
package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.RelayInventory;
import fr.welmevio.connectedpool.data_model.models.RelayScanStatusData;

import org.json.JSONObject;

public class LR_BST_REACT_4G_EU extends Product
{
    public LR_BST_REACT_4G_EU()
    {
        DansConstructeur();
    }
    public LR_BST_REACT_4G_EU( boolean isDemo )
    {
        super( isDemo );
        DansConstructeur();
    }

    @Override
    public void jsonEncode( JSONObject json )
    {
        super.jsonEncode( json );
        relayInventory.jsonEncode( json );
    }

    @Override
    public void jsonDecode( JSONObject json )
    {
        super.jsonDecode( json );
        relayInventory.jsonDecode( json );
    }
    public void DansConstructeur()
    {
        manufacturerData.setType( CtesWFBL.MTYPE_LR_BST_REACT_4G_EU );
        manufacturerData.setNbOut( 0 );
        manufacturerData.setVSoft( "6.0.0" );

        generalData.setPowerSourceType( defaultPowerSourceType() );
        // The starting voltage is derived from battery level 5 through the Product helper.
        generalData.setBatteryVoltage( batteryLevelToBatteryVoltage(5, false) );

        relayScanStatusData     = new RelayScanStatusData();
        // The inventory receives this product, already carrying its type, power source and battery
        // voltage.
        relayInventory          = new RelayInventory( this );
    }

    @Override
    public boolean copyFieldsTo( Product copy )
    {
        // The result of super is ignored, and true is returned in every case.
        super.copyFieldsTo( copy );
        relayScanStatusData.copyFieldsTo( copy.relayScanStatusData );
        relayInventory.copyFieldsTo(copy.relayInventory);

        return true;
    }
}
