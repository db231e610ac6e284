/*
 * Keeps the serial numbers of products paired with one owning product, each serial at most once
 * through add. It stores them in JSON under "wfxpx" as a list of {"msn": serial} objects. The
 * number of entries loaded from JSON is capped by a limit taken from the owning product's
 * manufacturer type.
 */
package fr.welmevio.connectedpool.data_model.models;

import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RelayInventory {
    private Product product;

    public ArrayList<String> associatedDevices;
    private static final String JSON_CTES_WFXPX = "wfxpx";
    private static final String JSON_CTES_MSN = "msn";


    public RelayInventory(Product product) {
        this.product = product;
        associatedDevices= new ArrayList<>();
        doReset();

    }

    /**
     * Adds the paired product's serial only when it is not already listed; null is ignored, and
     * the pairing limit is not checked here.
     */
    public void add(Product pairedProduct) {
        if (pairedProduct != null) {
            if (!associatedDevices.contains(pairedProduct.manufacturerData.getSN()))  {
                associatedDevices.add(pairedProduct.manufacturerData.getSN());
            }
        }
    }
    public void remove(Product pairedProduct) {
        if (pairedProduct != null) {
            if (associatedDevices.contains(pairedProduct.manufacturerData.getSN())) {
                associatedDevices.remove(pairedProduct.manufacturerData.getSN());
            }
        }
    }

    public boolean containsSN(String msn){
        for (String sn : associatedDevices) {
            if (sn.equals(msn)) return true;
        }
        return false;
    }

    public void doReset() {
        associatedDevices.clear();
    }

    public void copyFieldsTo(RelayInventory dest) {
        dest.associatedDevices.clear();
        dest.associatedDevices.addAll(this.associatedDevices);
    }

    /**
     * Writes into the caller's object, replacing any earlier value under that key: serials A and B
     * give "wfxpx": [{"msn":"A"},{"msn":"B"}].
     */
    public void jsonEncode(JSONObject jsonRelay) {
        try {
            JSONArray jsonDevices= new JSONArray();

            for (String sn : associatedDevices) {
                JSONObject objDev= new JSONObject();
                objDev.put(JSON_CTES_MSN, sn);
                jsonDevices.put(objDev);
            }


            jsonRelay.put(JSON_CTES_WFXPX, jsonDevices);


        } catch (JSONException e) {
        }
    }

    /**
     * Clears the list first, then loads serials from only the first getMaxRadioProducts array
     * positions. Empty serials are skipped but still use up a position: with a limit of 8 and one
     * empty entry among the first eight, at most 7 serials load.
     */
    public void jsonDecode(JSONObject jsonRelay) {
        doReset();
        try {
            JSONArray jsonDevices = jsonRelay.optJSONArray(JSON_CTES_WFXPX);
            if (jsonDevices !=null) {
                for (int i = 0; i < jsonDevices.length(); i++) {
                    JSONObject jsonObj = (JSONObject) jsonDevices.get(i);
                    if (i < getMaxRadioProducts()) {
                        String msn = jsonObj.optString(JSON_CTES_MSN);
                        if (msn != null && !msn.isEmpty()) {
                            associatedDevices.add(msn);
                        }
                    }
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Types not listed fall back to 25.
     */
    public int getMaxRadioProducts() {
        switch (product.manufacturerData.getType()) {
            case CtesWFBL.MTYPE_WFMB_EU:
            case CtesWFBL.MTYPE_WFMB_US:
                return 8;
            case CtesWFBL.MTYPE_LRMB_10_EU:
            case CtesWFBL.MTYPE_LRMB_10_US:
                return 10;
            case CtesWFBL.MTYPE_LRMB_30_EU:
            case CtesWFBL.MTYPE_LRMB_30_US:
                return 30;
            default:
                return 25;
        }
    }

    /**
     * Can be negative, since add does not stop at the limit.
     */
    public int getAvailablePairingNumber() {
        return getMaxRadioProducts() - associatedDevices.size();
    }
}
