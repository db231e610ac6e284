/*
 * Models a product type with no outputs that adds relay scan status and a relay inventory bound to
 * this product. JSON and copy operations handle the base product first, then the relay parts.
 */
package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.RelayInventory;
import fr.welmevio.connectedpool.data_model.models.RelayScanStatusData;

import org.json.JSONObject;

public class WFMB_EU extends Product {
    public WFMB_EU() {
        DansConstructeur();
    }

    public WFMB_EU(boolean isDemo) {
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
        manufacturerData.setType(CtesWFBL.MTYPE_WFMB_EU);
        manufacturerData.setNbOut(0);
        generalData.setPowerSourceType(defaultPowerSourceType());

        relayScanStatusData = new RelayScanStatusData();
        relayInventory = new RelayInventory(this);
    }

    @Override
    public boolean copyFieldsTo(Product p) {
        super.copyFieldsTo(p);

        // Writes into the relay objects p already holds, so p must have created its own; the base
        // result is ignored and true is always returned.
        relayScanStatusData.copyFieldsTo(p.relayScanStatusData);
        relayInventory.copyFieldsTo(p.relayInventory);

        return true;
    }
}
