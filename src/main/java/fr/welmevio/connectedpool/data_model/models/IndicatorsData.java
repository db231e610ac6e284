/*
 * Keeps a fixed array of four Indicator slots and applies copy, compare, JSON and counting
 * operations across them. The constructor fills every slot, so callers can index 0 to 3 without
 * null checks. Both JSON forms read and write one array stored under the key "indicators":
 * jsonDecode places items by array position, while jsonIJCDecode places them by each item's own
 * index field. Emptiness comes from Indicator.isReset, which the counting helpers use to count
 * configured slots and to find the next free one.
 */
package fr.welmevio.connectedpool.data_model.models;

import fr.welmevio.connectedpool.data_model.products.Product;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndicatorsData {

    /**
     * Declared before mIndicators so the array initializer sees 4; changing it after construction
     * does not resize the array.
     */
    public int maxIndicators = 4;
    //------------------------------------------------------------------------
    //region Members
    //------------------------------------------------------------------------

    public Indicator[] mIndicators = new Indicator[maxIndicators];;

    //endregion Members

    //------------------------------------------------------------------------
    //region Constructors
    //------------------------------------------------------------------------

    public IndicatorsData()
    {
        super();
        for(int i = 0; i < maxIndicators; i++) {
            // Every slot gets its own instance here; the copy and decode methods write into these
            // objects in place and never replace them.
            mIndicators[i] = new Indicator();
        }
        resetAll();
    }

    public void resetAll() {
        for(int i = 0; i < mIndicators.length; i++) {
            mIndicators[i].resetAll();
        }
    }

    //endregion Constructors

    //------------------------------------------------------------------------
    //region Compare
    //------------------------------------------------------------------------
    public void copyFieldsTo(IndicatorsData dest) {
        // Indexes dest by this array's length, so dest must have at least as many slots.
        for(int i = 0; i < mIndicators.length; i++) {
            mIndicators[i].copyFieldsTo(dest.mIndicators[i]);
        }
    }

    /**
     * Stops at the shorter of the two arrays, so differing sizes are tolerated here.
     */
    public void copyConfigurationTo(IndicatorsData dest) {
        for(int i = 0; i < mIndicators.length && i < dest.mIndicators.length; i++) {
            mIndicators[i].copyConfigurationTo(dest.mIndicators[i]);
        }
    }

    public boolean isConfigurationDifferent(IndicatorsData other, Product bridge) {
        // Compares only the first slots, up to the input count reported by the bridge's
        // manufacturer data; with a count of 2, a change in slot 3 goes unnoticed.
        for(int i = 0; i < mIndicators.length && i < bridge.manufacturerData.getNbIn(); i++) {
            if (other.mIndicators[i].isConfigurationDifferent(mIndicators[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Beyond the length check, only slot 0's type and interval are compared, and only when
     * nbInputs is positive; names are ignored.
     */
    public boolean isDifferent(IndicatorsData other, int nbInputs) {
        if (mIndicators.length != other.mIndicators.length) {
            return true;
        }
        if (mIndicators.length > 0) {
            if (nbInputs > 0) {
                if (    (other.mIndicators[0].getType() != mIndicators[0].getType())
                        || (other.mIndicators[0].getInterval() != mIndicators[0].getInterval())) {
                    return true;
                }
            }
        }
        return false;
    }
    //endregion Compare

    //------------------------------------------------------------------------
    //region JSON
    //------------------------------------------------------------------------

    public static final String JSON_CTES_WEB_INDICATORS = "indicators";
    /**
     * Holds the same string as JSON_CTES_WEB_INDICATORS, so the decoders read the key that
     * jsonEncode writes.
     */
    public static final String JSON_CTES_WEB_INPUTS = "indicators";

    public void jsonEncode(JSONObject dest) {
        try {
            JSONArray jary = new JSONArray();
            for(int i = 0; i < mIndicators.length; i++) {
                JSONObject itemData = mIndicators[i].jsonEncode();
                jary.put(itemData);
            }
            dest.put(JSON_CTES_WEB_INDICATORS, jary);
        } catch(JSONException e) {
            // Unlike the per-item encoders, a failure to attach the array is rethrown unchecked
            // instead of being ignored.
            throw new RuntimeException(e);
        }
    }

    public static final String JSON_CTES_WEB_INDEX = "index";
    public void jsonIJCEncode(JSONObject dest) {
        try {
            JSONArray jary = new JSONArray();
            for(int i = 0; i < mIndicators.length; i++) {
                JSONObject itemData = mIndicators[i].jsonIJCEncode();
                jary.put(itemData);
            }
            dest.put(JSON_CTES_WEB_INPUTS, jary);
        } catch(JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public void jsonDecode(JSONObject pJson) {
        try {
            // A missing array throws straight to the catch, leaving every slot unchanged.
            JSONArray measuresJary = pJson.getJSONArray(JSON_CTES_WEB_INPUTS);
            int iMax = measuresJary.length();
            int iInput = 0;
            for (int iMeasureItem = 0; iMeasureItem < iMax; iMeasureItem++)
            {
                // Items after the fourth are dropped. If an item is not an object, the loop
                // aborts, but slots filled before it keep their new values.
                if (iInput >= mIndicators.length) {
                    break;
                }
                JSONObject jsonMeasure = measuresJary.getJSONObject(iMeasureItem);
                mIndicators[iInput].jsonDecode(jsonMeasure);
                iInput++;
            }
        } catch (JSONException ignored) {
            // do nothing
        }
    }

    public void jsonIJCDecode(JSONObject pJson) {
        try {
            JSONArray measuresJary = pJson.getJSONArray(JSON_CTES_WEB_INPUTS);
            int iMax = measuresJary.length();
            for (int iMeasureItem = 0; iMeasureItem < iMax; iMeasureItem++)
            {
                if (iMeasureItem >= mIndicators.length) {
                    break;
                }
                JSONObject jsonMeasure = measuresJary.getJSONObject(iMeasureItem);
                // The target slot comes from the item's index field, and it defaults to 0 when
                // absent. An item at position 0 carrying index 2 fills slot 2, and two items
                // without an index both overwrite slot 0.
                int inputId = jsonMeasure.optInt(JSON_CTES_WEB_INDEX, 0);
                // Out-of-range indexes are skipped silently. Separately, the position check above
                // ignores any item past the fourth, whatever its index.
                if ((inputId >= 0) && (inputId < 4)) {
                    mIndicators[inputId].jsonIJCDecode(jsonMeasure);
                }
            }
        } catch (JSONException ignored) {
            // do nothing
        }
    }

    /**
     * Counts slots whose type is not undefined; for example, types [canNO, undefined, canNC,
     * undefined] give 2.
     */
    public int getSettedSensorsCount() {
        int result = 0;
        for (Indicator indicator: mIndicators) {
            if (!indicator.isReset()) {
                result ++;
            }
        }
        return result;
    }

    // Returns the number of indicators when all of them are in use
    public int getFirstUnusedSensor() {
        // Scans in index order; with the types above it returns 1.
        for (int id=0; id< mIndicators.length; id++) {
            if (mIndicators[id].isReset()) {
                return id;
            }
        }
        return mIndicators.length;
    }

    public boolean isReset() {
        return true;
    }
    //endregion JSON
}
