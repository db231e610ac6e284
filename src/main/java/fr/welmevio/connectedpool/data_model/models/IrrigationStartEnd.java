/*
 * Holds one irrigation time window as a start and end minute of the day, with -1 marking an empty
 * slot. setTime is the validating entry point: it stores the pair only when both values lie in
 * 0..1439 and otherwise clears both. copyFieldsToStartEnd goes through setTime, whereas the
 * single-field setters, the Parcel constructor and jsonDecode store values unchecked. getDuration
 * derives the window length and wraps past midnight when the end is not after the start. The pair
 * travels as a Parcel of two ints, start first, and is saved as a JSON object under the FromTime
 * and UptoTime keys.
 */
package fr.welmevio.connectedpool.data_model.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class IrrigationStartEnd implements Parcelable {

    public static final int MAXSTARTEND = 8;

    private static final String JSON_CTES_FROMTIME = "FromTime";
    private static final String JSON_CTES_UPTOTIME = "UptoTime";

    private int mFromTime;
    private int mUptoTime;

    //------------------------------------------------------------------------------------------------------------------------------------
    public IrrigationStartEnd() {
        // A new object starts as an empty slot, so isReset stays true until setTime is given a
        // valid pair.
        doReset();
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    public void doReset() {
        mFromTime = -1;
        mUptoTime = -1;
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    public boolean isReset() {
        // Either field at -1 counts as empty, which also covers a half-set window left by
        // setFromTime or setUptoTime.
        return mFromTime == -1 || mUptoTime == -1;
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    public void setTime(int fromTime, int uptoTime) {
        // Both bounds are checked together: if either value is outside 0..1439, for example
        // setTime(600, 1440), the whole window is cleared to -1/-1 rather than keeping the valid
        // half.
        if (fromTime >= 0 && fromTime < (24 * 60) && uptoTime >= 0 && uptoTime < (24 * 60)) {
            mFromTime = fromTime;
            mUptoTime = uptoTime;
        } else {
            mFromTime = -1;
            mUptoTime = -1;
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    public void getTime(int[]refFromTime, int[]refUptoTime) {
        // Out-parameters: callers pass arrays of at least one element and read index 0;
        // isDifferent uses this to read the other instance.
        refFromTime[0] = mFromTime;
        refUptoTime[0] = mUptoTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    public int getFromTime() {
        return mFromTime;
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    public int getUptoTime() {
        return mUptoTime;
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    public void setFromTime(int fromTime) {
        mFromTime = fromTime;
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    public void setUptoTime(int uptoTime) {
        mUptoTime = uptoTime;
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    public int getDuration() {
        int duration;

        // Only the start is tested, so a start of -1 gives zero whatever the end holds.
        if(mFromTime < 0) {
            duration = 0;
        } else {
            // A plain window inside one day: start 60 and end 90 give 30.
            if (mFromTime < mUptoTime) {
                duration = mUptoTime - mFromTime;
            } else {
                // Wraps across midnight: start 1320 and end 120 give 1440 - 1200 = 240, and equal
                // start and end give a full 1440.
                duration = (24 * 60) - (mFromTime - mUptoTime);
            }
        }

        return duration;
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    public void copyFieldsToStartEnd(IrrigationStartEnd dest) {
        // Copying through setTime means an out-of-range source value clears both fields in dest
        // instead of being copied as is.
        dest.setTime(mFromTime, mUptoTime);
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    public boolean isDifferent(IrrigationStartEnd dest)
    {
        int[]refFromTime = new int[1];
        int[]refUptoTime = new int[1];

        // Fields are compared one by one, so two windows that both report isReset still count as
        // different if their other field differs.
        dest.getTime(refFromTime, refUptoTime);

        if (refFromTime[0] != mFromTime) {
            return true;
        }

        if (refUptoTime[0] != mUptoTime) {
            return true;
        }

        return false;
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    // IMPLEMENTATION DE Parcelable
    //------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in the private Parcel constructor: start,
        // then end.
        out.writeInt(mFromTime);
        out.writeInt(mUptoTime);
    }

    public static final Parcelable.Creator<IrrigationStartEnd> CREATOR
            = new Parcelable.Creator<IrrigationStartEnd>() {
        public IrrigationStartEnd createFromParcel(Parcel in) {
            return new IrrigationStartEnd(in);
        }

        public IrrigationStartEnd[] newArray(int size) {
            return new IrrigationStartEnd[size];
        }
    };

    private IrrigationStartEnd(Parcel in) {
        // Reads in the order writeToParcel wrote, with no range check applied.
        mFromTime = in.readInt();
        mUptoTime = in.readInt();
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    // SERIALISATION
    //------------------------------------------------------------------------------------------------------------------------------------
    public JSONObject jsonEncode()
    {
        JSONObject jsonStartEnd = new JSONObject();

        try {
            // A JSONException is wrapped in an unchecked RuntimeException, so callers handle no
            // checked exception.
            jsonStartEnd.put(JSON_CTES_FROMTIME, mFromTime);
            jsonStartEnd.put(JSON_CTES_UPTOTIME, mUptoTime);
        } catch (JSONException e) {
            throw new RuntimeException(e);  // TODO: Que faire de l'exception ?
        }

        return jsonStartEnd;
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    public void jsonDecode(JSONObject jsonStartEnd)
    {
        try {
            // getInt throws when a key is missing or not numeric; mFromTime is assigned before
            // UptoTime is read, so a failure on the second key leaves the new start beside the old
            // end, and neither value goes through the setTime range check.
            mFromTime = jsonStartEnd.getInt(JSON_CTES_FROMTIME);
            mUptoTime = jsonStartEnd.getInt(JSON_CTES_UPTOTIME);
        } catch (JSONException e) {
            throw new RuntimeException(e);  // TODO: Que faire de l'exception ?
        }
    }
}
