/*
 * Models a product with no outputs whose own state is a relay inventory and a relay scan status.
 * DansConstructeur runs after the Product constructor and creates both, passing this product to
 * the inventory. Only the inventory is added to JSON, while copyFieldsTo copies both.
 */
package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.RelayInventory;
import fr.welmevio.connectedpool.data_model.models.RelayScanStatusData;

import org.json.JSONObject;

public class LRBSTCOMPACT_EU extends Product {


    // constructeurs / initialisations:
    public LRBSTCOMPACT_EU() {
        super();
        DansConstructeur();
    }

    public LRBSTCOMPACT_EU(boolean isDemoProduct) {
        super(isDemoProduct);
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
        manufacturerData.setType(CtesWFBL.MTYPE_LRBSTCOMPACT_EU);
        manufacturerData.setNbOut(0);
        manufacturerData.setVSoft("6.0.0");
        generalData.setPowerSourceType(defaultPowerSourceType());
        this.relayScanStatusData = new RelayScanStatusData();
        // Created last, after the type and counts are set, and given a reference to this product.
        this.relayInventory = new RelayInventory(this);
    }

    // outils globaux

    @Override
    public boolean copyFieldsTo(Product otherProduct) {
        // commun
        super.copyFieldsTo(otherProduct);
        // spécifique
        this.relayScanStatusData.copyFieldsTo(otherProduct.relayScanStatusData);
        // The scan status is copied here, although jsonEncode writes only the inventory.
        this.relayInventory.copyFieldsTo(otherProduct.relayInventory);
        // et tout s'est bien passé:
        return true;
    }
}
