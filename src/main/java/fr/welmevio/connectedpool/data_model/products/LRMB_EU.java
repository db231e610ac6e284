/*
 * Models a relay product with no outputs whose own data is a relay inventory plus a relay scan
 * status, on top of the shared Product data. DansConstructeur runs after super() and creates both
 * parts. The JSON methods cover just the inventory, and copyFieldsTo covers both.
 */
package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.RelayInventory;
import fr.welmevio.connectedpool.data_model.models.RelayScanStatusData;

import org.json.JSONObject;

public class LRMB_EU extends Product{

     ///////////////////////////////
    /// CONSTRUCTORS SECTION
    //
    public LRMB_EU() {
        super();
        DansConstructeur();
    }

    public LRMB_EU(boolean isDemo) {
        super(isDemo);
        DansConstructeur();
    }


    //////////////////////////////////////////////////////////
    //
    // Specifics Management
    //
    //////////////////////////////////////////////////////////
    // LRMB_EU
    @Override
    public void jsonEncode(JSONObject JSONObj){
        super.jsonEncode(JSONObj);
        // The scan status is left out; only the inventory follows the superclass fields.
        relayInventory.jsonEncode(JSONObj);
    }

    // LRMB_EU
    @Override
    public void jsonDecode(JSONObject JSONObj){
        super.jsonDecode(JSONObj);
        // Same order as encoding: common fields first, then the inventory.
        relayInventory.jsonDecode(JSONObj);
    }

    // LRMB_EU
    public void DansConstructeur() {
        manufacturerData.setType(CtesWFBL.MTYPE_LRMB_EU);
        manufacturerData.setNbOut(0);
        manufacturerData.setVSoft("6.0.0");
        generalData.setPowerSourceType(defaultPowerSourceType());
        relayScanStatusData = new RelayScanStatusData();
        // The inventory is given this product at construction.
        relayInventory = new RelayInventory(this);
    }


    // LRMB_EU specifics
    @Override
    public boolean copyFieldsTo(Product destination) {

        // Do it for the superclass
        super.copyFieldsTo(destination);

        // Copies go into the destination's existing parts, which must exist, and are not
        // replacements. Whatever the superclass returns, true is returned.
        relayScanStatusData.copyFieldsTo(destination.relayScanStatusData);
        relayInventory.copyFieldsTo(destination.relayInventory);

        return true;
    }
} // End class
