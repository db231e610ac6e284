/*
 * Models a relay product with no outputs whose added state is a relay inventory and a relay scan
 * status. DansConstructeur runs after super() to set type, output count and version and to create
 * both parts. JSON encode and decode carry only the inventory; copying carries both.
 */
package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.RelayInventory;
import fr.welmevio.connectedpool.data_model.models.RelayScanStatusData;

import org.json.JSONObject;

public class LRMB_30_EU extends Product {
     ///////////////////////////////
    /// CONSTRUCTORS SECTION
    //
    public LRMB_30_EU() {
        super();
        DansConstructeur();
    }

    public LRMB_30_EU(boolean isDemo) {
        super(isDemo);
        DansConstructeur();
    }

    //////////////////////////////////////////////////////////
    //
    // Specifics Management
    //
    //////////////////////////////////////////////////////////
    // LRMB_30_EU

    @Override
    public void jsonEncode(JSONObject JSONObj){
        super.jsonEncode(JSONObj);
        // The inventory is written after the common fields; the scan status is never encoded here.
        relayInventory.jsonEncode(JSONObj);
    }

    // LRMB_30_EU
    @Override
    public void jsonDecode(JSONObject JSONObj){
        super.jsonDecode(JSONObj);
        // Decoding mirrors the encode order and leaves the scan status untouched.
        relayInventory.jsonDecode(JSONObj);
    }

    // LRMB_30_EU
    public void DansConstructeur() {
        manufacturerData.setType(CtesWFBL.MTYPE_LRMB_30_EU);
        manufacturerData.setNbOut(0);
        manufacturerData.setVSoft("6.0.0");
        generalData.setPowerSourceType(defaultPowerSourceType());
        relayScanStatusData = new RelayScanStatusData();
        // The inventory is created with this product passed in.
        relayInventory = new RelayInventory(this);
    }


    // LRMB_30_EU specifics
    @Override
    public boolean copyFieldsTo(Product destination) {

        // Do it for the superclass
        super.copyFieldsTo(destination);

        // Fills the destination's existing parts instead of replacing them, so the destination
        // needs both. The superclass result is discarded and true is returned.
        relayScanStatusData.copyFieldsTo(destination.relayScanStatusData);
        relayInventory.copyFieldsTo(destination.relayInventory);

        return true;
    }
} // End class
