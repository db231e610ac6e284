/*
 * Holds the settings of one numbered output of a product: a display name, master-valve and sensor
 * flags, an identifier, an activation-time counter and two raw IPX JSON objects, one applied and
 * one pending. The object converts to and from two JSON shapes: a capitalized-key form through
 * jsonEncode and jsonDecode, and a lowercase-key web form through jsonIJCEncode and jsonIJCDecode.
 * It also travels between Android components as a Parcelable. Default names are built from the
 * station string resource and the zero-based index. getName rewrites a name that begins with one
 * of a fixed set of words into the current station string.
 */
package fr.welmevio.connectedpool.data_model.models;

import android.os.Parcel;
import android.os.Parcelable;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Output implements Parcelable {

    private String mName;
    private boolean mUseMasterValve;
    private boolean mUseSensor;
    private String mId;
    private int index;
    private JSONObject ipxDataJson;
    private JSONObject pendingIpxDataJson;//To have the waiting ipx data config modification

    private int mtotalActivationTime;
    public static final String JSON_CTES_IPXDATA = "IpxData";
    public static final String JSON_CTES_PENDING_IPXDATA = "PendingIpxData";
    public static final String JSON_CTES_INDEX = "Index";
    //IJC
    public static final String JSON_CTES_WEB_IPXDATA = "ipxData";
    public static final String JSON_CTES_WEB_PENDING_IPXDATA = "pendingIpxData";
    public static final String JSON_CTES_WEB_INDEX = "index";

    private static final String JSON_CTES_NAME = "Name";
    private static final String JSON_CTES_USEMASTERVALVE = "UseMasterValve";
    private static final String JSON_CTES_USESENSOR = "UseSensor";
    private static final String JSON_CTES_ID = "Id";
    private static final String JSON_CTES_ACTIVATION_TIME = "totalActivationTime";

    private static final String JSON_CTES_WEB_NAME = "name";
    private static final String JSON_CTES_WEB_USEMASTERVALVE = "useMasterValve";
    private static final String JSON_CTES_WEB_USESENSOR = "useSensor";
    private static final String JSON_CTES_WEB_ID = "id";
    private static final String JSON_CTES_WEB_ACTIVATION_TIME = "totalActivationTime";

    /**
     * Words accepted as the leading word of a stored name; checkTrads only matches one when a
     * space follows it.
     */
    private static String[] trads = {"Station", "Stanica", "Sekce", "Station", "Station", "Στάση",
                                    "Kör", "Stazione", "Sekcja", "Estação", "Zona", "Estación", "İstasyon"};
    /**
     * Replaces the first listed word found at the start of mName with the station resource string
     * and stops at that match, so "Sekce 3" becomes "<station> 3". It overwrites mName itself, so
     * the rewrite persists after the call.
     */
    private void checkTrads() {
        for (String t : trads) {
            if (mName.startsWith(t + " ")) {
                mName = mName.replaceFirst(t, App.getInstance().getString(R.string.station));
                break;
            }
        }
    }

    /**
     * Normalizes the stored name before returning it; copyFieldsTo and jsonEncode read mName
     * directly and can see the form from before normalization.
     */
    public String getName() {
        checkTrads();
        return mName;
    }

    public boolean getUseMasterValve() {
        return mUseMasterValve;
    }

    public boolean getUseSensor() {
        return mUseSensor;
    }

    public int getIndex() {
        return index;
    }

    public JSONObject getIpxDataJSON() {
        return ipxDataJson;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public void setUseMasterValve(boolean mUseMasterValve) {
        this.mUseMasterValve = mUseMasterValve;
    }

    public void setUseSensor(boolean mUseSensor) {
        this.mUseSensor = mUseSensor;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setIpxDataJSON(JSONObject ipxData) {
        this.ipxDataJson = ipxData;
    }

    public void setPendingIpxDataJson(JSONObject pendingIpxDataJson) {
        this.pendingIpxDataJson = pendingIpxDataJson;
    }

    public void setmId(String mId) {
        this.mId = mId;
    }

    public String getmId() {
        return mId;
    }

    public JSONObject getPendingIpxDataJson() {
        return pendingIpxDataJson;
    }

    public void setTotalActivationTime(int totalActivationTime) {
        this.mtotalActivationTime = totalActivationTime;
    }

    public int getTotalActivationTime() {
        return mtotalActivationTime;
    }

    /**
     * Starts from defaults: both flags true and a name built from index, so index has to be
     * assigned before resetAll runs.
     */
    public Output(int index) {
        this.index = index;
        resetAll();
    }

    public void resetAll() {
        resetName();
        mUseMasterValve = true;
        mUseSensor = true;
    }

    /**
     * Produces "<station> N" with N one-based, so index 2 gives "<station> 3"; the locale only
     * governs how the %d digits render.
     */
    public void resetName() {
        setName(String.format(Locale.FRANCE, "%s %d",App.getInstance().getString(R.string.station), index + 1));
    }

    /**
     * Only the two flags are checked; the name and IPX data do not affect the result.
     */
    public boolean isReset() {
        return mUseMasterValve && mUseSensor;
    }

    /**
     * Assigns mName directly, skipping normalization, and passes along the same JSONObject
     * references, so later edits to those objects are seen by both outputs.
     */
    public void copyFieldsTo(Output dest) {
        dest.mName = this.mName;
        dest.setUseMasterValve( this.mUseMasterValve);
        dest.setUseSensor( this.mUseSensor);
        dest.setIndex(this.index);
        dest.setIpxDataJSON(this.ipxDataJson);
        dest.setPendingIpxDataJson(this.pendingIpxDataJson);
        dest.setmId(this.mId);

    }

    /**
     * Compares names through getName, so both sides are normalized first; a null output throws.
     */
    public boolean isDifferent(Output output) {
        return !output.getName().equals(this.getName())
                || output.mUseMasterValve != this.mUseMasterValve
                || output.mUseSensor != this.mUseSensor;
    }

    /**
     * Each group sits in its own try, so a failure in one does not skip the next. With org.json,
     * putting a null value removes the key, so a null mId or ipxDataJson leaves that key out.
     */
    public JSONObject jsonEncode() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(JSON_CTES_NAME, mName);
            jsonObject.put(JSON_CTES_INDEX, index);
            jsonObject.put(JSON_CTES_USEMASTERVALVE, mUseMasterValve);
            jsonObject.put(JSON_CTES_USESENSOR, mUseSensor);
            jsonObject.put(JSON_CTES_ID, mId);

        } catch (JSONException e) {
        }
        try {
            jsonObject.put(JSON_CTES_ACTIVATION_TIME, mtotalActivationTime);

        } catch (JSONException e) {
        }
        try {
            jsonObject.put(JSON_CTES_IPXDATA, ipxDataJson);

        } catch (JSONException e) {
        }
        return jsonObject;
    }

    /**
     * Builds the lowercase web form. The name is sent only for watering products. The IPX object
     * is sent only when the manufacturer type is IPX and the IPX subtype is one of the four
     * listed. Index, flags and id follow in every case.
     */
    public JSONObject jsonIJCEncode(Product product) {
        JSONObject jsonObject = new JSONObject();

        try {
            if (product.isWateringProduct()) {
                jsonObject.put(JSON_CTES_WEB_NAME, mName);
            }

            if (product.manufacturerData.getType() == CtesWFBL.MTYPE_IPX) {
                if ((product.ipxData.getmIpxType() == CtesWFBL.MIPXTYPE_SWEELER_ROBOT)
                    || (product.ipxData.getmIpxType() == CtesWFBL.MIPXTYPE_A2E_VOLTAGE_REGULATOR)
                        || (product.ipxData.getmIpxType() == CtesWFBL.MIPXTYPE_2WIRE_LOWI)
                        || (product.ipxData.getmIpxType() == CtesWFBL.MIPXTYPE_POLYTROPIC_HEATPUMP)) {
                        jsonObject.put(JSON_CTES_WEB_IPXDATA, ipxDataJson);
                }
            }
            jsonObject.put(JSON_CTES_WEB_INDEX, index);
            jsonObject.put(JSON_CTES_WEB_USEMASTERVALVE, mUseMasterValve);
            jsonObject.put(JSON_CTES_WEB_USESENSOR, mUseSensor);
            jsonObject.put(JSON_CTES_WEB_ID, mId);

        } catch (JSONException e) {
        }
        return jsonObject;
    }

    /**
     * The five core fields share one try. A missing or mistyped key stops that block, so fields
     * read before it take the new values and later ones keep their old values. Activation time and
     * both IPX objects are read separately and keep their prior values when absent.
     */
    public void jsonDecode(JSONObject jsonObject) {

        try {
            mName = jsonObject.getString(JSON_CTES_NAME);
            index = jsonObject.getInt(JSON_CTES_INDEX);
            mUseMasterValve = jsonObject.getBoolean(JSON_CTES_USEMASTERVALVE);
            mUseSensor = jsonObject.getBoolean(JSON_CTES_USESENSOR);
            mId = jsonObject.getString(JSON_CTES_ID);

        } catch (JSONException ee) {
        }

        try {
            mtotalActivationTime = jsonObject.getInt(JSON_CTES_ACTIVATION_TIME);

        } catch (JSONException e) {
        }
        try {
            ipxDataJson = jsonObject.getJSONObject(JSON_CTES_IPXDATA);

        } catch (JSONException e) {
        }
        try {
            pendingIpxDataJson = jsonObject.getJSONObject(JSON_CTES_PENDING_IPXDATA);

        } catch (JSONException e) {
        }
    }

    /**
     * Every key is read in its own try, so a partial object updates only the fields it carries.
     * The name is read only when webNameMandatory is true. An empty name is replaced by the
     * default, built from the index held before this call, because index is read later.
     */
    public void jsonIJCDecode(JSONObject jsonObject, boolean webNameMandatory) {

        try {
            if (webNameMandatory) {
                mName = jsonObject.getString(JSON_CTES_WEB_NAME);
                if (mName.isEmpty()){
                    resetName();
                }
            }

        } catch (JSONException e) {
        }

        try {
            mId = jsonObject.getString(JSON_CTES_WEB_ID);

        } catch (JSONException e) {
        }

        try {
            index = jsonObject.getInt(JSON_CTES_WEB_INDEX);

        } catch (JSONException ee) {
        }

        try {
            ipxDataJson =
                    jsonObject.getJSONObject(JSON_CTES_WEB_IPXDATA);

        } catch (JSONException ee) {
        }
        try {
            pendingIpxDataJson =
                    jsonObject.getJSONObject(JSON_CTES_WEB_PENDING_IPXDATA);

        } catch (JSONException ee) {
        }

        try {
            mUseMasterValve = jsonObject.getBoolean(JSON_CTES_WEB_USEMASTERVALVE);

        } catch (JSONException ee) {
        }

        try {
            mUseSensor = jsonObject.getBoolean(JSON_CTES_WEB_USESENSOR);

        } catch (JSONException ee) {
        }

        try {
            mtotalActivationTime = jsonObject.getInt(JSON_CTES_WEB_ACTIVATION_TIME);

        } catch (JSONException ee) {
        }

    }

    /**
     * True when ipxDataJson has an integer "type" that maps to a defined value in any of the three
     * output type enums; a null object, a missing key or a non-integer type gives false.
     */
    public boolean isIpxDataTypeSetted() {
        try {
            if ((ipxDataJson != null) && ipxDataJson.has("type")) {
                int ipxDataType = ipxDataJson.getInt("type");
                return ((PoolTech.IpxOutputType.Companion.fromIntValue(ipxDataType) !=
                        PoolTech.IpxOutputType.UNDEFINED) ||
                        (SterilorEvo.IpxOutputType.Companion.fromIntValue(ipxDataType) !=
                                SterilorEvo.IpxOutputType.UNDEFINED) ||
                        (A2EVoltageRegulatorData.Output.FunctionalType.Companion.fromInt(ipxDataType) !=
                                A2EVoltageRegulatorData.Output.FunctionalType.undefined));

            }
        } catch (JSONException e) {
        }
        return false;
    }

    // PARCELABLE
    protected Output(Parcel in) {
        // Reads the fields in exactly the order writeToParcel writes them; any mismatch shifts
        // every later value. If a stored IPX string fails to parse, the fields after it stay at
        // their defaults.
        try {
            mId = in.readString();
            mName = in.readString();
            String ipx = in.readString();
            ipxDataJson = ipx == null ? null : new JSONObject(ipx);
            String pendingIpx = in.readString();
            pendingIpxDataJson = pendingIpx == null ? null : new JSONObject(pendingIpx);
            index = in.readInt();
            boolean[] booleans = new boolean[2];
            in.readBooleanArray(booleans);
            mUseMasterValve = booleans[0];
            mUseSensor = booleans[1];
            mtotalActivationTime = in.readInt();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the Parcel constructor's read order.
        dest.writeString(mId);
        dest.writeString(mName);
        // A null IPX object is written as a null string and read back as null.
        dest.writeString(ipxDataJson == null ? null : ipxDataJson.toString());
        dest.writeString(pendingIpxDataJson == null ? null : pendingIpxDataJson.toString());
        dest.writeInt(index);
        // Both flags travel as one two-element array, read back into a fixed array of size 2.
        dest.writeBooleanArray(new boolean[]{mUseMasterValve, mUseSensor});
        dest.writeInt(mtotalActivationTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Output> CREATOR = new Creator<Output>() {
        @Override
        public Output createFromParcel(Parcel in) {
            return new Output(in);
        }

        @Override
        public Output[] newArray(int size) {
            return new Output[size];
        }
    };
}
