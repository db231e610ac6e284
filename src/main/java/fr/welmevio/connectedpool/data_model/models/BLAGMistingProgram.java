/*
 * Adds four misting windows, four plot measurements and an optional metadata object to the base
 * irrigation program, and layers each onto the base class's copying, comparison and both JSON
 * mappings by calling the superclass first. The capitalised keys serve the stored form and the
 * lowercase keys the web form; both carry the same fields. Both decoders keep the current value
 * for any absent key, so a partial object updates only what it carries. The parcel constructor
 * builds a default program before reading the inherited parcel state.
 */
package fr.welmevio.connectedpool.data_model.models;

import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Program of an agricultural (misting) controller: the cycle, name and water budget of a watering
 * program, four misting windows, and the plot it waters (surface in m², plant and row spacing in
 * cm, flow of the misters in L/h) used to compute the pluviometry.
 */
public class BLAGMistingProgram extends IrrigationProgram {

    /**
     * Decoded window arrays longer than this are cut to this count.
     */
    public final static int MAX_WINDOWS = 4;

    private final static String JSON_CTES_WINDOWS = "Windows";
    private final static String JSON_CTES_SURFACE_PARCELLE = "SurfaceParcelle";
    private final static String JSON_CTES_ECART_PLANTE = "EcartPlante";
    private final static String JSON_CTES_ECART_RANG = "EcartRang";
    private final static String JSON_CTES_DEBIT = "Debit";
    private final static String JSON_CTES_METADATA = "Metadata";

    private final static String JSON_CTES_WEB_WINDOWS = "windows";
    private final static String JSON_CTES_WEB_SURFACE_PARCELLE = "surfaceParcelle";
    private final static String JSON_CTES_WEB_ECART_PLANTE = "ecartPlante";
    private final static String JSON_CTES_WEB_ECART_RANG = "ecartRang";
    private final static String JSON_CTES_WEB_DEBIT = "debit";
    private final static String JSON_CTES_WEB_METADATA = "metadata";

    /**
     * Always holds MAX_WINDOWS entries, all created in the constructor.
     */
    public BLAGMistingStartEnd[] mStartEnds;
    /**
     * Free settings of the program kept by the platform (e.g. "bypassFillingTimeRangeLimit"),
     * null when it has none.
     */
    public JSONObject metadata = null;
    private double mSurfaceParcelle;
    private double mEcartPlante;
    private double mEcartRang;
    private double mDebit;

    public BLAGMistingProgram() {
        super();
        // mStartEnds is still null while super() runs, which is why the resetAll override checks
        // it for null.
        mStartEnds = new BLAGMistingStartEnd[MAX_WINDOWS];
        for (int i = 0; i < mStartEnds.length; i++)
            mStartEnds[i] = new BLAGMistingStartEnd();
        // Runs after the windows exist, so they and the plot are reset along with the base fields.
        resetAll();
    }

    @Override
    public void resetAll() {
        super.resetAll();
        if (mStartEnds != null)
            for (BLAGMistingStartEnd startEnd : mStartEnds)
                startEnd.doReset();
        mSurfaceParcelle = 0;
        mEcartPlante = 0;
        mEcartRang = 0;
        mDebit = 0;
        // Metadata is dropped on reset.
        metadata = null;
    }

    /**
     * Reset while no window is set.
     */
    @Override
    public boolean isReset() {
        // Only windows count: a program with a name and plot but no set window is reset, and
        // AgriculturalData leaves it out of the web array.
        for (BLAGMistingStartEnd startEnd : mStartEnds)
            if (!startEnd.isReset())
                return false;
        return true;
    }

    public double getSurfaceParcelle() {
        return mSurfaceParcelle;
    }

    public void setSurfaceParcelle(double surfaceParcelle) {
        mSurfaceParcelle = surfaceParcelle;
    }

    public double getEcartPlante() {
        return mEcartPlante;
    }

    public void setEcartPlante(double ecartPlante) {
        mEcartPlante = ecartPlante;
    }

    public double getEcartRang() {
        return mEcartRang;
    }

    public void setEcartRang(double ecartRang) {
        mEcartRang = ecartRang;
    }

    public double getDebit() {
        return mDebit;
    }

    public void setDebit(double debit) {
        mDebit = debit;
    }

    public JSONObject getMetadata() {
        return metadata;
    }

    public void setMetadata(JSONObject metadata) {
        this.metadata = metadata;
    }

    /**
     * What the device runs: cycle, name, budget and windows. The plot, the type and the metadata
     * of the destination stay.
     */
    public void copyProgrammingFieldsToProgram(BLAGMistingProgram dest) {
        super.copyFieldsToProgram(dest);
        for (int i = 0; i < mStartEnds.length && i < dest.mStartEnds.length; i++)
            mStartEnds[i].copyFieldsToStartEnd(dest.mStartEnds[i]);
    }

    /**
     * After this, both programs refer to the same metadata JSONObject, so a change to it in one
     * shows in the other.
     */
    public void copyFieldsToProgram(BLAGMistingProgram dest) {
        copyProgrammingFieldsToProgram(dest);
        dest.mSurfaceParcelle = mSurfaceParcelle;
        dest.mEcartPlante = mEcartPlante;
        dest.mEcartRang = mEcartRang;
        dest.mDebit = mDebit;
        dest.metadata = metadata;
    }

    public boolean isDifferent(BLAGMistingProgram other) {
        // Metadata is not compared, so a metadata-only change is not reported. Plot values are
        // compared as exact doubles.
        if (super.isDifferent(other)
                || mSurfaceParcelle != other.mSurfaceParcelle
                || mEcartPlante != other.mEcartPlante
                || mEcartRang != other.mEcartRang
                || mDebit != other.mDebit)
            return true;
        for (int i = 0; i < mStartEnds.length && i < other.mStartEnds.length; i++)
            if (mStartEnds[i].isDifferent(other.mStartEnds[i]))
                return true;
        return false;
    }

    /////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////// JSON
    /////////////////////////////////////////////////////////////////////////////////

    @Override
    public JSONObject jsonEncode() {
        // Extends the object built by the base class rather than creating a new one.
        JSONObject json = super.jsonEncode();
        try {
            JSONArray windows = new JSONArray();
            for (BLAGMistingStartEnd startEnd : mStartEnds)
                windows.put(startEnd.jsonEncode());
            json.put(JSON_CTES_WINDOWS, windows);
            json.put(JSON_CTES_SURFACE_PARCELLE, mSurfaceParcelle);
            json.put(JSON_CTES_ECART_PLANTE, mEcartPlante);
            json.put(JSON_CTES_ECART_RANG, mEcartRang);
            json.put(JSON_CTES_DEBIT, mDebit);
            // The key is left out while there is no metadata.
            if (metadata != null)
                json.put(JSON_CTES_METADATA, metadata);
        } catch (JSONException e) {
        }
        return json;
    }

    @Override
    public void jsonDecode(JSONObject json) {
        // The base fields are decoded first, then the fields this class adds.
        super.jsonDecode(json);
        JSONArray windows = json.optJSONArray(JSON_CTES_WINDOWS);
        // A non-object entry leaves its window unchanged, and windows past the array's end keep
        // their values.
        if (windows != null)
            for (int i = 0; i < windows.length() && i < mStartEnds.length; i++) {
                JSONObject window = windows.optJSONObject(i);
                if (window != null)
                    mStartEnds[i].jsonDecode(window);
            }
        // optDouble falls back to the current value when the key is absent or not a number.
        mSurfaceParcelle = json.optDouble(JSON_CTES_SURFACE_PARCELLE, mSurfaceParcelle);
        mEcartPlante = json.optDouble(JSON_CTES_ECART_PLANTE, mEcartPlante);
        mEcartRang = json.optDouble(JSON_CTES_ECART_RANG, mEcartRang);
        mDebit = json.optDouble(JSON_CTES_DEBIT, mDebit);
        JSONObject jsonMetadata = json.optJSONObject(JSON_CTES_METADATA);
        // An absent metadata key keeps the current object, so decoding never clears it to null.
        if (jsonMetadata != null)
            metadata = jsonMetadata;
    }

    @Override
    public JSONObject jsonIJCEncode() {
        // Same structure as jsonEncode with the lowercase keys.
        JSONObject json = super.jsonIJCEncode();
        try {
            JSONArray windows = new JSONArray();
            for (BLAGMistingStartEnd startEnd : mStartEnds)
                windows.put(startEnd.jsonIJCEncode());
            json.put(JSON_CTES_WEB_WINDOWS, windows);
            json.put(JSON_CTES_WEB_SURFACE_PARCELLE, mSurfaceParcelle);
            json.put(JSON_CTES_WEB_ECART_PLANTE, mEcartPlante);
            json.put(JSON_CTES_WEB_ECART_RANG, mEcartRang);
            json.put(JSON_CTES_WEB_DEBIT, mDebit);
            if (metadata != null)
                json.put(JSON_CTES_WEB_METADATA, metadata);
        } catch (JSONException e) {
        }
        return json;
    }

    @Override
    public void jsonIJCDecode(JSONObject json) {
        super.jsonIJCDecode(json);
        // Same rules as jsonDecode: decoding by position, with untouched windows past the end.
        JSONArray windows = json.optJSONArray(JSON_CTES_WEB_WINDOWS);
        if (windows != null)
            for (int i = 0; i < windows.length() && i < mStartEnds.length; i++) {
                JSONObject window = windows.optJSONObject(i);
                if (window != null)
                    mStartEnds[i].jsonIJCDecode(window);
            }
        // Absent keys keep the current plot values.
        mSurfaceParcelle = json.optDouble(JSON_CTES_WEB_SURFACE_PARCELLE, mSurfaceParcelle);
        mEcartPlante = json.optDouble(JSON_CTES_WEB_ECART_PLANTE, mEcartPlante);
        mEcartRang = json.optDouble(JSON_CTES_WEB_ECART_RANG, mEcartRang);
        mDebit = json.optDouble(JSON_CTES_WEB_DEBIT, mDebit);
        JSONObject jsonMetadata = json.optJSONObject(JSON_CTES_WEB_METADATA);
        // As in jsonDecode, missing metadata leaves the current object in place.
        if (jsonMetadata != null)
            metadata = jsonMetadata;
    }

    /////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////// PARCELABLE
    /////////////////////////////////////////////////////////////////////////////////

    protected BLAGMistingProgram(Parcel in) {
        // Builds the four reset windows and default plot first, so anything the parcel does not
        // carry keeps its reset value.
        this();
        readFromParcel(in);
    }

    /**
     * Rebuilds programs through the parcel constructor.
     */
    public static final Creator<BLAGMistingProgram> CREATOR = new Creator<BLAGMistingProgram>() {
        @Override
        public BLAGMistingProgram createFromParcel(Parcel in) {
            return new BLAGMistingProgram(in);
        }

        @Override
        public BLAGMistingProgram[] newArray(int size) {
            return new BLAGMistingProgram[size];
        }
    };
}
