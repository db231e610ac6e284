/*
 * Models a relay product with no outputs that adds a relay inventory and a relay scan status to
 * the shared Product data. DansConstructeur, called after super(), sets identity values and builds
 * both parts. Encoding and decoding cover only the inventory, while copying transfers both.
 */
package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.RelayInventory;
import fr.welmevio.connectedpool.data_model.models.RelayScanStatusData;

import org.json.JSONObject;

public class LRMB_US extends Product {

     ///////////////////////////////
    /// CONSTRUCTORS SECTION
    //
    public LRMB_US() {
        super();
        DansConstructeur();
    }

    public LRMB_US(boolean isDemo) {
        super(isDemo);
        DansConstructeur();
    }

    //////////////////////////////////////////////////////////
    //
    // Specifics Management
    //
    //////////////////////////////////////////////////////////
    // LRMB_US
    @Override
    public void jsonEncode(JSONObject JSONObj){
        super.jsonEncode(JSONObj);
        // After the common fields only the inventory is written; the scan status has no JSON form
        // here.
        relayInventory.jsonEncode(JSONObj);
    }

    // LRMB_US
    @Override
    public void jsonDecode(JSONObject JSONObj){
        super.jsonDecode(JSONObj);
        // Reads in the encode order and does not touch the scan status.
        relayInventory.jsonDecode(JSONObj);
    }

    // LRMB_US
    public void DansConstructeur() {
        manufacturerData.setType(CtesWFBL.MTYPE_LRMB_US);
        manufacturerData.setNbOut(0);
        manufacturerData.setVSoft("6.0.0");
        generalData.setPowerSourceType(defaultPowerSourceType());
        relayScanStatusData = new RelayScanStatusData();
        // This product is handed to the inventory when it is built.
        relayInventory = new RelayInventory(this);
    }

    // LRMB_US specifics
    @Override
    public boolean copyFieldsTo(Product destination) {

        // Do it for the superclass
        super.copyFieldsTo(destination);

        // Both parts copy into the destination's own objects, so the destination needs them. The
        // superclass result is dropped and true is returned.
        relayScanStatusData.copyFieldsTo(destination.relayScanStatusData);
        relayInventory.copyFieldsTo(destination.relayInventory);

        return true;
    }
} // End class
