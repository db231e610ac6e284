/*
 * Holds one configurable indicator slot (a name, a numeric type code, an interval and an id) and
 * moves it between JSON, Android parcels and other instances. IndicatorType maps the integer codes
 * 25 and 26 to its two can kinds, and falls back to undefined for any other code; it also supplies
 * the label resource and chart style for each kind. A slot counts as empty while its type is
 * undefined, which resetAll restores without clearing the id. The copy and compare methods cover
 * name, type and interval only, so ids stay with the instance that owns them.
 */
package fr.welmevio.connectedpool.data_model.models;

import android.os.Parcel;
import android.os.Parcelable;

import fr.welmevio.connectedpool.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Indicator implements Parcelable {

    public static final int RAW_VALUE_DEFAULT = Integer.MAX_VALUE;

    //------------------------------------------------------------------------
    //region Members
    //------------------------------------------------------------------------
    private String mName;

    /**
     * Never null after construction or decoding, because every path that sets it goes through
     * fromIntValue or resetAll.
     */
    private IndicatorType mType;

    private  int mInterval;

    /**
     * Kept apart from the other fields: resetAll, the copy methods and the compare methods leave
     * it untouched, so it only changes through setId, decoding or unparcelling.
     */
    private String mId;

    //endregion Members

    //------------------------------------------------------------------------
    //region IndicatorType
    //------------------------------------------------------------------------
    public enum IndicatorType {
        /**
         * The integer beside each constant is the code written to JSON and parcels, not the
         * ordinal, so reordering the constants does not change stored data.
         */
        undefined(0),
        canNO(25),
        canNC(26);

        private int intValue;

        IndicatorType(int pIntValue) {
            intValue = pIntValue;
        }

        public int getIntValue() {
            return intValue;
        }

        public int getLabel() {
            switch (this) {
                case canNO:
                case canNC:
                    return R.string.canSensor;

                default:
                    return R.string.undefined;
            }
        }

        /**
         * Linear scan over all constants; an unknown code such as 7 yields undefined instead of
         * throwing, while 25 yields canNO.
         */
        public static IndicatorType fromIntValue(int pIntValue) {
            IndicatorType result = IndicatorType.undefined;
            for(IndicatorType inputMeasureType : IndicatorType.values()) {
                if (inputMeasureType.intValue == pIntValue) {
                    return inputMeasureType;
                }
            }
            return result;
        }

        public Input.ChartType getChartType() {
            switch (this) {
                case canNO:
                case canNC:
                    return Input.ChartType.torChart;

                default:
                    return Input.ChartType.lineChart;
            }
        }

        /**
         * Returns a fresh list on each call, and it is empty for every bridge type other than the
         * one constant checked here.
         */
        public static ArrayList<IndicatorType> getSupportedIndicatorTypes(int bridgeType) {
            ArrayList<IndicatorType> result = new ArrayList<>();

           if (bridgeType == CtesWFBL.MTYPE_LRPB_VS_EU ) {
               result.add(IndicatorType.canNO);
               result.add(IndicatorType.canNC);
            }

            return result;
        }

    }
    //endregion IndicatorType

    //------------------------------------------------------------------------
    //region get / set members
    //------------------------------------------------------------------------
    public String getId() {
        return this.mId;
    }

    public void setId(String pId) {
        this.mId = pId;
    }

    public IndicatorType getType() {
        return mType;
    }

    public void setType(IndicatorType pValue) {
        mType = pValue;
    }

    public int getInterval() {
        return mInterval;
    }

    public void setInterval(int pValue) {
        mInterval = pValue;
    }

    //endregion get / set members

    //------------------------------------------------------------------------
    //region Constructors
    //------------------------------------------------------------------------

    public Indicator() {
        super();
        // Set here because resetAll does not touch the id, and without this line a new instance
        // would start with a null id.
        mId = "";
        resetAll();
    }

    /**
     * Clears name, type and interval but keeps the id, so a cleared slot still refers to the same
     * remote record.
     */
    public void resetAll() {
        mName = "";
        mType = IndicatorType.undefined;
        mInterval = 0;

    }

    /**
     * Only the type decides emptiness: a slot with a name but an undefined type still counts as
     * reset.
     */
    public boolean isReset() {
        return (mType == IndicatorType.undefined);
    }

    //endregion Constructors

    //------------------------------------------------------------------------
    //region Get / Set
    //------------------------------------------------------------------------
    public String getName() {
        return mName;
    }

    public void setName(String pValue) {
        this.mName = pValue;
    }

    //endregion Get / Set

    //------------------------------------------------------------------------
    //region Compare
    //------------------------------------------------------------------------
    public void copyFieldsTo(Indicator dest) {
        // The id is not copied, so the destination keeps its own identity.
        dest.mName = mName;
        dest.mType = mType;
        dest.mInterval = mInterval;

    }

    /**
     * Copies the same three fields as copyFieldsTo, again leaving the destination id unchanged.
     */
    public void copyConfigurationFieldsTo(Indicator dest) {
        dest.mName = mName;
        dest.mType = mType;
        dest.mInterval = mInterval;

    }
    /**
     * Ignores the id, so two slots with different ids but equal settings compare as equal.
     */
    public boolean isDifferent(Indicator other) {
        return (other.mType != this.mType)
                ||(other.mInterval != this.mInterval)
                || !other.mName.equals(this.mName);
    }

    public boolean isConfigurationDifferent(Indicator other) {
        return (other.mType != this.mType)
                ||(other.mInterval != this.mInterval)
                || !other.mName.equals(this.mName);
    }
    /**
     * Same effect as copyConfigurationFieldsTo; it writes into the given instance's fields
     * directly.
     */
    public void copyConfigurationTo(Indicator mainConfig) {
        mainConfig.mName = mName;
        mainConfig.mType= mType;
        mainConfig.mInterval = mInterval;
    }

    //endregion Compare

    //------------------------------------------------------------------------
    //region JSON
    //------------------------------------------------------------------------
    public static final String JSON_CTES_INPUT_NAME = "name";
    /**
     * The plain and WEB key sets hold identical strings, so both encoders and both decoders read
     * and write the same JSON keys.
     */
    public static final String JSON_CTES_INPUT_TYPE = "type";
    public static final String JSON_CTES_INPUT_INTERVAL = "interval";
    public static final String JSON_CTES_WEB_ID = "id";

    public static final String JSON_CTES_WEB_INPUT_NAME = "name";
    public static final String JSON_CTES_WEB_INPUT_TYPE = "type";
    public static final String JSON_CTES_WEB_INPUT_INTERVAL = "interval";
    /**
     * Always writes all four keys, including an empty id; the type goes out as its integer code,
     * for example 25 for canNO.
     */
    public JSONObject jsonEncode()
    {
        JSONObject dest = new JSONObject();
        try {
            dest.put(JSON_CTES_WEB_INPUT_NAME, mName);
            dest.put(JSON_CTES_WEB_INPUT_TYPE, mType.getIntValue());
            dest.put(JSON_CTES_WEB_INPUT_INTERVAL, mInterval);
            dest.put(JSON_CTES_WEB_ID, mId);

        } catch(JSONException ignored) {
        }
        return dest;
    }

    public JSONObject jsonIJCEncode()
    {
        JSONObject dest = new JSONObject();
        try {
            // An empty id is left out entirely instead of being sent as "", so the receiver can
            // treat the item as new.
            if(!mId.isEmpty()) {
                dest.put(JSON_CTES_WEB_ID, mId);
            }
            dest.put(JSON_CTES_WEB_INPUT_NAME, mName);
            dest.put(JSON_CTES_WEB_INPUT_TYPE, mType.getIntValue());
            dest.put(JSON_CTES_WEB_INPUT_INTERVAL, mInterval);
        } catch(JSONException ignored) {
        }
        return dest;
    }

    /**
     * Each field has its own try block, so a missing or mistyped key leaves that field at its
     * previous value while the others still update.
     */
    public void jsonIJCDecode(JSONObject pJson) {
        try {
            mName = pJson.getString(JSON_CTES_WEB_INPUT_NAME);
        } catch (JSONException ignored) {
        }
        try {
            mType = IndicatorType.fromIntValue(pJson.getInt(JSON_CTES_WEB_INPUT_TYPE));
        } catch (JSONException ignored) {
        }
        try {
            mInterval = pJson.getInt(JSON_CTES_WEB_INPUT_INTERVAL);
        } catch (JSONException ignored) {
        }
        try {
            mId = pJson.getString(JSON_CTES_WEB_ID);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Reads the same keys as jsonIJCDecode, field by field; a payload with no id key keeps the
     * current id.
     */
    public void jsonDecode(JSONObject pJson) {
        try {
            mName = pJson.getString(JSON_CTES_INPUT_NAME);
        } catch (JSONException ignored) {
        }
        try {
            mType = IndicatorType.fromIntValue(pJson.getInt(JSON_CTES_INPUT_TYPE));
        } catch (JSONException ignored) {
        }
        try {
            mInterval = pJson.getInt(JSON_CTES_INPUT_INTERVAL);
        } catch (JSONException ignored) {
        }
        try {
            mId = pJson.getString(JSON_CTES_WEB_ID);
        } catch (JSONException ignored) {
        }
    }
    //endregion JSON
    // Parcelable

    public static final Creator<Indicator> CREATOR = new Creator<Indicator>() {
        @Override
        public Indicator createFromParcel(Parcel source) {
            // Delegates to the private constructor, which reads fields in the order writeToParcel
            // wrote them.
            return new Indicator(source);
        }

        @Override
        public Indicator[] newArray(int size) {
            return new Indicator[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The read side depends on this order (name, type code, interval, id), so any change here
        // must be mirrored in the private constructor.
        dest.writeString(mName);
        dest.writeInt(mType.getIntValue());
        dest.writeInt(mInterval);
        dest.writeString(mId);
    }
    /**
     * The type is restored through fromIntValue, so a code that no longer matches any constant
     * becomes undefined.
     */
    private Indicator(Parcel source) {
        mName = source.readString();
        mType = IndicatorType.fromIntValue(source.readInt());
        mInterval = source.readInt();
        mId = source.readString();
    }

}
