/*
 * Holds one timestamped reading for an input index and converts it to and from JSON and Android
 * parcels. jsonEncode and jsonDecode use a tick-style key set that carries the index, while
 * jsonIJCDecode reads a separate value and date pair and leaves the index alone. The value is
 * stored as a double, but the float setter, the float constructor and jsonDecode first round it to
 * float precision.
 */
package fr.welmevio.connectedpool.data_model.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class InputMeasure implements Parcelable {

    //------------------------------------------------------------------------
    //region Members
    //------------------------------------------------------------------------
    private int     mIndex;
    private double  mValue;
    /**
     * Starts as "" rather than null, which isDifferent relies on when it calls equals on the other
     * instance's timestamp.
     */
    private String  mTimestamp;

    //endregion Members

    //------------------------------------------------------------------------
    //region get / set members
    //------------------------------------------------------------------------
    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int pInputIndex) {
        mIndex = pInputIndex;
    }

    public double getValue() {
        return mValue;
    }

    /**
     * Takes a float, so the stored double carries only float precision; 0.1f is stored as about
     * 0.10000000149.
     */
    public void setValue(float pValue) {
        mValue = pValue;
    }

    public String getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(String pValue) {
        mTimestamp = pValue;
    }

    //endregion get / set members

    //------------------------------------------------------------------------
    //region Constructors
    //------------------------------------------------------------------------

    public InputMeasure() {
        super();
        resetAll();
    }

    /**
     * Index 0 doubles as the default, so a reset measure cannot be told apart from a real reading
     * on input 0 by index alone.
     */
    public void resetAll() {
        mIndex = 0;
        mValue = 0.0;
        mTimestamp = "";
    }

    public InputMeasure(int pInput, float pValue, String pTimestamp)
    {
        super();
        mIndex = pInput;
        mValue = pValue;
        mTimestamp = pTimestamp;
    }

    //endregion Constructors

    //------------------------------------------------------------------------
    //region Compare
    //------------------------------------------------------------------------
    public void copyFieldsTo(InputMeasure dest) {
        dest.mIndex = mIndex;
        dest.mValue = mValue;
        dest.mTimestamp = mTimestamp;
    }

    public boolean isDifferent(InputMeasure other) {
        // Values are compared with exact double inequality, so a value that went through float
        // parsing can differ from the same reading parsed as a double.
        return (other.mIndex != this.mIndex)
         ||(other.mValue != this.mValue)
         || !other.mTimestamp.equals(this.mTimestamp);
    }

    //endregion Compare

    //------------------------------------------------------
    //region JSON Encoding/Decoding
    //-----------------------------------------------------

    private static final String JSON_CTES_WEB_VALUE = "value";
    private static final String JSON_CTES_WEB_DATE = "date";
    private static final String JSON_CTES_INPUT_TICK_VALUE = "InputTickValue";
    private static final String JSON_CTES_INPUT_TICK_INDEX = "InputTickIndex";
    private static final String JSON_CTES_INPUT_TICK_TIMESTAMP = "InputTickTimestamp";
    /**
     * The value is written as a JSON number, and jsonDecode reads it back through getString, which
     * accepts a number as well as a string.
     */
    public JSONObject jsonEncode()
    {
        JSONObject dest = new JSONObject();
        try {
            dest.put(JSON_CTES_INPUT_TICK_INDEX, mIndex);
            dest.put(JSON_CTES_INPUT_TICK_VALUE, mValue);
            dest.put(JSON_CTES_INPUT_TICK_TIMESTAMP, mTimestamp);
        } catch(JSONException ignored) {
        }
        return dest;
    }

    /**
     * Each key is read in its own try block, so a missing key leaves that field as it was.
     */
    public void jsonDecode(JSONObject pJson) {
        try {
            mIndex = pJson.getInt(JSON_CTES_INPUT_TICK_INDEX);
        } catch (JSONException ignored) {
        }
        try {
            // Parsing through Float narrows the value to float precision before it is widened back
            // to the double field.
            mValue = Float.parseFloat(pJson.getString(JSON_CTES_INPUT_TICK_VALUE));
        } catch (JSONException ignored) {
        }
        try {
            mTimestamp = pJson.getString(JSON_CTES_INPUT_TICK_TIMESTAMP);
        } catch (JSONException ignored) {
        }
    }

    /**
     * One try covers both reads: if value is missing, date is not read; if only date is missing,
     * the new value is kept.
     */
    public void jsonIJCDecode(JSONObject pJson) {
        try {
            mValue = pJson.getDouble(JSON_CTES_WEB_VALUE);
            mTimestamp = pJson.getString(JSON_CTES_WEB_DATE);
        } catch (JSONException ignored) {
        }
    }
    //endregion JSON Encoding/Decoding

    // Parcelable
    public static final Creator<InputMeasure> CREATOR = new Creator<InputMeasure>() {
        @Override
        public InputMeasure createFromParcel(Parcel source) {
            return new InputMeasure(source);
        }

        @Override
        public InputMeasure[] newArray(int size) {
            return new InputMeasure[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here (index, value, timestamp) must match the private constructor below.
        dest.writeInt(mIndex);
        dest.writeDouble(mValue);
        dest.writeString(mTimestamp);
    }
    private InputMeasure(Parcel source) {
        mIndex = source.readInt();
        mValue = source.readDouble();
        mTimestamp = source.readString();
    }

}
