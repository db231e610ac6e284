/*
 * Holds a misting schedule (an on/off flag, a state, span, interval, a running-days value, eight
 * start/end slots and two timestamp strings) and moves it through Android parcels and JSON. The
 * constructor builds the slots before resetting, because resetting walks every slot. sortStartEnds
 * puts programmed slots first, ordered by start time. checkConsistency returns the concatenated
 * resource messages explaining why state 3 cannot start, or an empty string if it can. Parcel
 * reads must follow the write order, and JSON decoding expects the keys written by jsonEncode.
 */
package fr.welmevio.connectedpool.data_model.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.App;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MistingData implements Parcelable {

    private static final String JSON_CTES_MISTING = "Misting";
    private static final String JSON_CTES_MISTINGSTATE = "MistingState";
    private static final String JSON_CTES_SPAN = "Span";
    private static final String JSON_CTES_INTERVAL = "Interval";
    private static final String JSON_CTES_RUNNINGDAYS = "RunningDays";
    private static final String JSON_CTES_STARTENDS = "StartEnds";
    private static final String JSON_CTES_UPDATED_AT = "realyUpdatedAt";
    private static final String JSON_CTES_SENT_AT = "sentAt";

    private boolean mMisting;
    private int mMistingState;

    private int mSpan;
    private int mInterval;
    private int mRunningDays;

    /**
     * Eight slots, allocated by both constructors. copyFieldsToMisting, isDifferent and jsonDecode
     * index the other array using this array's length.
     */
    public IrrigationStartEnd[] mStartEnds;


    private String updatedAt;
    private String sentAt;


    /**
     * The slots must exist before doReset, because resetAll loops over mStartEnds.
     */
    public MistingData() {
        mStartEnds = new IrrigationStartEnd[8];
        for (int i = 0; i < mStartEnds.length; ++i) {
            mStartEnds[i] = new IrrigationStartEnd();
        }

        doReset();

    }

    public void doReset() {
        mMisting = false;
        resetAll();
    }

    /**
     * Restores span 5, interval 30, running days 127 and state 2, resets every slot and empties
     * both timestamps. Unlike doReset, it leaves the misting flag as it is.
     */
    public void resetAll() {
        mSpan = 5;
        mInterval = 30;
        mRunningDays = 127;
        mMistingState = 2;


        for (IrrigationStartEnd irrigationStartEnd : mStartEnds) {
            irrigationStartEnd.doReset();
        }

        updatedAt = "";
        sentAt = "";
    }

    public void setMisting(boolean misting) {
        mMisting = misting;
    }

    public boolean isMisting() {
        return mMisting;
    }


    /**
     * Values outside 1 to 3 are ignored, so for example 0 or 4 leaves the current state unchanged.
     */
    public void setMistingState(int mistingState) {
        if (1 <= mistingState && mistingState <= 3) {
            mMistingState = mistingState;
        }

    }

    public int getMistingState() {
        return mMistingState;

    }

    public int getSpan() {
        return mSpan;

    }

    public void setSpan(int span) {
        mSpan = span;
    }

    public int getInterval() {
        return mInterval;

    }

    public void setInterval(int interval) {
        mInterval = interval;
    }

    public int getRunningDays() {
        return mRunningDays;

    }


    public void setRunningDays(int runningDays) {
        mRunningDays = runningDays;
    }


    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getSentAt() {
        return sentAt;
    }

    public void setSentAt(String sentAt) {
        this.sentAt = sentAt;
    }

    /**
     * Copies span, interval, running days, each slot and both timestamps onto other. The misting
     * flag and state are not part of the copy.
     */
    public void copyFieldsToMisting(MistingData other) {
        other.setSpan(mSpan);
        other.setInterval(mInterval);
        other.setRunningDays(mRunningDays);

        for (int i = 0; i < mStartEnds.length; ++i) {
            mStartEnds[i].copyFieldsToStartEnd(other.mStartEnds[i]);
        }

        other.updatedAt = updatedAt;
        other.sentAt = sentAt;
    }


    /**
     * Returns true at the first difference in span, interval, running days or any slot. The flag,
     * state and timestamps are not compared.
     */
    public boolean isDifferent(MistingData other) {
        if (mSpan == other.getSpan() && mInterval == other.getInterval() && mRunningDays == other.getRunningDays()) {

            for (int i = 0; i < mStartEnds.length; ++i) {
                if (mStartEnds[i].isDifferent(other.mStartEnds[i])) return true;

            }
            return false;

        } else return true;
    }

    /**
     * Sorts a list copy and writes it back, so the array keeps its eight entries in the new order.
     * Collections.sort is stable, so slots the comparator calls equal keep their relative order.
     */
    public void sortStartEnds() {
        ArrayList<IrrigationStartEnd> lamap = new ArrayList<IrrigationStartEnd>();
        for (int i = 0; i < mStartEnds.length; i++) {
            lamap.add(mStartEnds[i]);
        }

        Collections.sort(lamap, new Comparator<Object>() {

            @Override
            public int compare(Object lhs, Object rhs) {
                // One-element arrays act as out-parameters that getTime fills with each slot's
                // from and upto times.
                int lhsFrom[] = new int[1];
                int lhsUpto[] = new int[1];
                int rhsFrom[] = new int[1];
                int rhsUpto[] = new int[1];
                ((IrrigationStartEnd) lhs).getTime(lhsFrom, lhsUpto);
                ((IrrigationStartEnd) rhs).getTime(rhsFrom, rhsUpto);
                // A slot with both times at -1 counts as empty and goes after every slot with
                // either time set, and the rest order by from time. For example, from times 600,
                // empty and 300 sort to 300, 600, empty. A slot with only upto set has from -1, so
                // it sorts ahead of the other programmed slots.
                if (lhsFrom[0] == -1 && lhsUpto[0] == -1
                        && rhsFrom[0] == -1 && rhsUpto[0] == -1)
                    return 0;
                if ((lhsFrom[0] != -1 || lhsUpto[0] != -1)
                        && (rhsFrom[0] == -1 && rhsUpto[0] == -1))
                    return -1;
                if ((lhsFrom[0] == -1 && lhsUpto[0] == -1)
                        && (rhsFrom[0] != -1 || rhsUpto[0] != -1))
                    return 1;
                if (lhsFrom[0] < rhsFrom[0])
                    return -1;
                if (lhsFrom[0] == rhsFrom[0])
                    return 0;
                return 1;
            }
        });

        for (int i = 0; i < mStartEnds.length; i++) {
            mStartEnds[i] = lamap.get(i);
        }

    }

    /**
     * Only state 3 is checked. It needs at least one slot with both times set and a nonzero
     * running-days value. Each failure appends its message, so when both checks fail the result is
     * the two strings joined.
     */
    public String checkConsistency(Context context, int mistingState) {
        String errorMsg = "";

        if (mistingState == 3) //check that misting can be started
        {
            boolean foundProgrammedSlot = false;
            for (int i = 0; i < mStartEnds.length && !foundProgrammedSlot; i++) {
                if (mStartEnds[i].getFromTime() != -1
                        && mStartEnds[i].getUptoTime() != -1) {
                    foundProgrammedSlot = true;
                }

            }
            if (!foundProgrammedSlot) {
                errorMsg += App.getInstance().getString(R.string.sansdemarrage);
            }

            if (mRunningDays == 0) {
                errorMsg += App.getInstance().getString(R.string.aucunjour);
            }

        }

        return errorMsg;


    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The private constructor must read in exactly this order. The timestamps are not written, so
     * a copy rebuilt from a parcel has null updatedAt and sentAt.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(mMisting ? 1 : 0);
        parcel.writeInt(mSpan);
        parcel.writeInt(mInterval);
        parcel.writeInt(mRunningDays);
        parcel.writeInt(mMistingState);
        parcel.writeTypedArray(mStartEnds, i);

    }

    public static final Parcelable.Creator<MistingData> CREATOR = new Parcelable.Creator<MistingData>() {
        @Override
        public MistingData createFromParcel(Parcel parcel) {
            return new MistingData(parcel);
        }

        @Override
        public MistingData[] newArray(int i) {
            return new MistingData[i];
        }
    };

    private MistingData(Parcel parcel) {
        mMisting = parcel.readInt() == 1;
        mSpan = parcel.readInt();
        mInterval = parcel.readInt();
        mRunningDays = parcel.readInt();
        mMistingState = parcel.readInt();
        // readTypedArray fills an existing array whose length must match what was written, which
        // is why it is allocated at eight again.
        mStartEnds = new IrrigationStartEnd[8];
        parcel.readTypedArray(mStartEnds, IrrigationStartEnd.CREATOR);
    }

    /**
     * Writes into the caller's object and returns it. The flag is stored as 1 or 0 and the slots
     * as an array in index order. A JSONException is rethrown as an unchecked RuntimeException.
     */
    public JSONObject jsonEncode(JSONObject jsonObject) {
        JSONArray jSONArray;

        try {
            jsonObject.put(JSON_CTES_MISTING, mMisting ? 1 : 0);
            jsonObject.put(JSON_CTES_SPAN, mSpan);
            jsonObject.put(JSON_CTES_INTERVAL, mInterval);
            jsonObject.put(JSON_CTES_RUNNINGDAYS, mRunningDays);
            jsonObject.put(JSON_CTES_MISTINGSTATE, mMistingState);

            jSONArray = new JSONArray();
            for (int i = 0; i < mStartEnds.length; ++i) {
                jSONArray.put(mStartEnds[i].jsonEncode());
            }
            jsonObject.put(JSON_CTES_STARTENDS, jSONArray);

            jsonObject.put(JSON_CTES_UPDATED_AT, updatedAt);
            jsonObject.put(JSON_CTES_SENT_AT, sentAt);

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return jsonObject;

    }

    public JSONObject jsonIJCEncode(JSONObject jsonObject) {
        return jsonObject;
    }

    /**
     * Everything runs in one try, so the first missing or mistyped key stops decoding. Fields read
     * before that key take the new values and the later ones keep their old values. For example,
     * with no Span key only the misting flag changes. The state is taken as-is, without the 1 to 3
     * filter of setMistingState.
     */
    public void jsonDecode(JSONObject jsonObject) {
        JSONArray jSONArray;

        try {
            mMisting = jsonObject.getInt(JSON_CTES_MISTING) == 0 ? false : true;
            mSpan = jsonObject.getInt(JSON_CTES_SPAN);
            mInterval = jsonObject.getInt(JSON_CTES_INTERVAL);
            mRunningDays = jsonObject.getInt(JSON_CTES_RUNNINGDAYS);
            mMistingState = jsonObject.getInt(JSON_CTES_MISTINGSTATE);

            jSONArray = jsonObject.getJSONArray(JSON_CTES_STARTENDS);
            for (int i = 0; i < mStartEnds.length; ++i) {
                // get throws JSONException when the array has fewer than eight entries, which ends
                // decoding there with the earlier slots already updated.
                mStartEnds[i].jsonDecode((JSONObject) jSONArray.get(i));
            }

            updatedAt = jsonObject.getString(JSON_CTES_UPDATED_AT);
            // optString yields the empty string when sentAt is absent, whereas a missing
            // realyUpdatedAt aborts decoding through getString.
            sentAt = jsonObject.optString(JSON_CTES_SENT_AT);

        } catch (JSONException e) {
        }

    }

    public void jsonIJCDecode(JSONObject jsonObject) {
    }

}
