/*
 * Same shape as the other relay product but tagged with the US type code: no outputs, relay scan
 * status plus a relay inventory bound to this product, and JSON and copying done base first.
 */
package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.RelayInventory;
import fr.welmevio.connectedpool.data_model.models.RelayScanStatusData;

import org.json.JSONObject;

public class WFMB_US extends Product {
    public WFMB_US() {
        DansConstructeur();
    }

    public WFMB_US(boolean isDemo) {
        super(isDemo);
        DansConstructeur();
    }

    @Override
    public void jsonEncode(JSONObject json) {
        super.jsonEncode(json);
        relayInventory.jsonEncode(json);
    }

    @Override
    public void jsonDecode(JSONObject json) {
        super.jsonDecode(json);
        relayInventory.jsonDecode(json);
    }

    public void DansConstructeur() {
        manufacturerData.setType(CtesWFBL.MTYPE_WFMB_US);
        manufacturerData.setNbOut(0);
        generalData.setPowerSourceType(defaultPowerSourceType());

        relayScanStatusData = new RelayScanStatusData();
        relayInventory = new RelayInventory(this);
    }

    @Override
    public boolean copyFieldsTo(Product p) {
        super.copyFieldsTo(p);

        // Copies into p's existing relay objects, so p needs them created, as this class's setup
        // does; true is returned whatever the base copy reports.
        relayScanStatusData.copyFieldsTo(p.relayScanStatusData);
        relayInventory.copyFieldsTo(p.relayInventory);

        return true;
    }
}
