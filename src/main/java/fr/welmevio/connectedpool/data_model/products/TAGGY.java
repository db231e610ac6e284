/*
 * Models a product with no outputs, no inputs and no containers of its own. Construction sets the
 * type, zero counts and the power source. The demo sets only a serial number, and each copy and
 * JSON override only calls the Product version.
 */
package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import org.json.JSONObject;

public class TAGGY extends Product {
    //
    // CONSTRUCTEURS
    //
    public TAGGY() {
        super();
        DansConstructeur();
    }

    public TAGGY(boolean isDemo) {
        super(isDemo);
        DansConstructeur();
    }

    @Override
    public void initDataForDemo(String packageName) {
        manufacturerData.setSN("FE0000123456780001");
    }

    public void DansConstructeur() {
        manufacturerData.setType(CtesWFBL.MTYPE_TAGGY);
        manufacturerData.setNbOut(0);
        manufacturerData.setNbIn(0);
        generalData.setPowerSourceType(defaultPowerSourceType());
    }

    //
    // JSON
    //
    @Override
    public boolean copyFieldsTo(Product dstProd) {
        // Nothing to copy beyond the base fields; the result is always true.
        super.copyFieldsTo(dstProd);

        return true;
    }

    @Override
    public void jsonEncode(JSONObject json) {
        super.jsonEncode(json);
    }

    @Override
    public void jsonIJCEncode(JSONObject json) {
        super.jsonIJCEncode(json);
    }

    @Override
    public void jsonDecode(JSONObject json) {
        super.jsonDecode(json);
    }

    @Override
    public void jsonIJCDecode(JSONObject json) {
        super.jsonIJCDecode(json);
    }

    /**
     * Left empty, since this product keeps no state of its own to reset.
     */
    public void resetAll() {
    }
}
