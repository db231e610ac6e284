/*
 * Models a relay product with no outputs that adds a relay inventory and a relay scan status to
 * the shared Product data. After super(), DansConstructeur sets the type, output count and version
 * and creates both parts. JSON handles the inventory alone, while copyFieldsTo transfers both
 * parts.
 */
package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.RelayInventory;
import fr.welmevio.connectedpool.data_model.models.RelayScanStatusData;

import org.json.JSONObject;

public class LRMB_30_US extends Product {

     ///////////////////////////////
    /// CONSTRUCTORS SECTION
    //
    public LRMB_30_US() {
        super();
        DansConstructeur();
    }

    public LRMB_30_US(boolean isDemo) {
        super(isDemo);
        DansConstructeur();
    }

    //////////////////////////////////////////////////////////
    //
    // Specifics Management
    //
    //////////////////////////////////////////////////////////
    // LRMB_30_US
    @Override
    public void jsonEncode(JSONObject JSONObj){
        super.jsonEncode(JSONObj);
        // Only the inventory joins the common fields; the scan status is not serialized.
        relayInventory.jsonEncode(JSONObj);
    }

    // LRMB_30_US
    @Override
    public void jsonDecode(JSONObject JSONObj){
        super.jsonDecode(JSONObj);
        // The inventory is read back after the superclass, matching the encode order.
        relayInventory.jsonDecode(JSONObj);
    }

    // LRMB_30_US
    public void DansConstructeur() {
        manufacturerData.setType(CtesWFBL.MTYPE_LRMB_30_US);
        manufacturerData.setNbOut(0);
        manufacturerData.setVSoft("6.0.0");
        generalData.setPowerSourceType(defaultPowerSourceType());
        relayScanStatusData = new RelayScanStatusData();
        // This product is passed to the inventory as it is created.
        relayInventory = new RelayInventory(this);
    }

    @Override
    public boolean copyFieldsTo(Product destination){

        // Do it for the superclass
        super.copyFieldsTo(destination);

        // Targets the destination's existing scan status and inventory objects, which must be
        // present. The superclass result is ignored and true is returned.
        relayScanStatusData.copyFieldsTo(destination.relayScanStatusData);
        relayInventory.copyFieldsTo(destination.relayInventory);

        return true;
    }

} // End class
