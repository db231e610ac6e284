/*
 * Models a product kind with no outputs whose extra state is a relay scan status plus a relay
 * inventory, both created in DansConstructeur after the type, version and power source are set.
 * This class adds only the relay inventory to JSON encode and decode, in each case after the
 * Product data. copyFieldsTo copies both blocks.
 */
package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.RelayInventory;
import fr.welmevio.connectedpool.data_model.models.RelayScanStatusData;

import org.json.JSONObject;

public class LR_BST_25_US extends Product
{
    public LR_BST_25_US()
    {
        DansConstructeur();
    }
    public LR_BST_25_US( boolean isDemo )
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
        manufacturerData.setType( CtesWFBL.MTYPE_LR_BST_25_US );
        manufacturerData.setNbOut( 0 );
        manufacturerData.setVSoft( "6.0.0" );

        generalData.setPowerSourceType( defaultPowerSourceType() );

        relayScanStatusData     = new RelayScanStatusData();
        // The inventory receives this product, which already carries its type and power source at
        // this point.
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
