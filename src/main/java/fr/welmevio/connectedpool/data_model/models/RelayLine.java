/*
 * Models one relay line's programming: a lighting mode, a random flag, a name, an id, two
 * timestamp strings, a program type code, an auxiliary type and eight RelaySlot time windows. The
 * line converts in three ways: jsonEncode and jsonDecode use a nested Slots array, jsonIJCEncode
 * and jsonIJCDecode use parallel per-slot arrays plus a characteristics object, and the Parcelable
 * methods write the fields in a fixed order. The reset, copy and comparison methods work on the
 * same fields, but each one covers a different subset, so check which fields a caller relies on
 * before reusing one. Calling getName or sortSlots changes stored state.
 */
package fr.welmevio.connectedpool.data_model.models;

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

public class RelayLine implements Parcelable {

    private LightingMode mode;

    private boolean mRandom;

    private String mName;

    private String mId;
    private String updatedAt;
    private String sentAt;

    /**
     * Only the web characteristics object and the parcel carry this value out; no setter or JSON
     * decoder changes it.
     */
    private int programType;

    /**
     * Both constructors fill this with eight slots. The copy, encode and decode loops index 0 to 7
     * directly and assume that length on both lines.
     */
    public RelaySlot [] mSlots;

    public PoolProgramming.PoolProgram.PoolProgramType poolAuxiliaryType;

    public RelayLine() {
        mName = "";
        mRandom = false;
        mode = LightingMode.off;
        mSlots = new RelaySlot[8];
        for (int i = 0; i < 8; ++i) {
            mSlots[i] = new RelaySlot();
        }
        mId = "";
        updatedAt = "";
        sentAt = "";
        // This is the only assignment to programType in the public constructor. The Parcel
        // constructor reads it from the parcel.
        programType = 2;
        poolAuxiliaryType = PoolProgramming.PoolProgram.PoolProgramType.undefined;
    }

    /**
     * Clears the programming but keeps mId, updatedAt, sentAt and programType, so a reset line
     * keeps its identity and timestamps.
     */
    public void doReset() {
        mRandom = false;
        mName = "";
        mode = LightingMode.off;
        poolAuxiliaryType = PoolProgramming.PoolProgram.PoolProgramType.undefined;
        for (RelaySlot slot : mSlots) {
            slot.doReset();
        }
    }

    /**
     * mName is not checked, so a named line with default mode, flag, slots and auxiliary type
     * still counts as reset.
     */
    public boolean isReset() {
        if (mode != LightingMode.off) return false;
        if (mRandom) return false;
        for (RelaySlot slot : mSlots) {
            if (!slot.isReset()) {
                return false;
            }
        }
        if (poolAuxiliaryType != PoolProgramming.PoolProgram.PoolProgramType.undefined) return false;

        return true;
    }

    /**
     * Prefixes that getName swaps for the localized R.string.ligne text when a stored name begins
     * with one of them followed by a space.
     */
    private static String [] trads = new String [] {"Line", "Linija", "Linka", "Ligne", "Verbindung", "Γραμμή", "Sor", "Linea", "Linia", "Linha", "Linie", "Línea", "Hat"};

    private void checkTrads() {
        for (String trad : trads) {
            if (mName.startsWith(trad + " ")) {
                // Only the first occurrence of the word is replaced, and the loop stops at the
                // first matching prefix. For example, "Ligne 3" becomes the localized word
                // followed by " 3".
                mName = mName.replaceFirst(trad, App.getInstance().getString(R.string.ligne));
                break;
            }
        }
    }

    /**
     * Rewrites mName in place before returning it, so after any call the stored name carries the
     * localized prefix, and so does anything later encoded, copied or parcelled.
     */
    public String getName() {
        checkTrads();
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public boolean isRandom() {
        return mRandom;
    }

    public void setRandom(boolean random) {
        mRandom = random;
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

    public int getProgramType() {
        return programType;
    }

    /**
     * These integer codes are what jsonEncode, the characteristics object and the parcel store for
     * the mode.
     */
    public enum LightingMode {
        off(0),
        auto(1),
        on(2);

        private int intValue;

        private LightingMode(int intValue) {
            this.intValue = intValue;
        }

        public int getIntValue() {
            return intValue;
        }

        /**
         * Unknown codes fall back to off, so 5 decodes as off and a decoded mode is never null.
         */
        public static LightingMode fromIntValue(int intValue) {
            for (LightingMode lightingMode : LightingMode.values()) {
                if (lightingMode.intValue == intValue) {
                    return lightingMode;
                }
            }
            return off;
        }
    }

    public LightingMode getMode() {
        return mode;
    }

    public void setMode(LightingMode mode) {
        this.mode = mode;
    }

    public PoolProgramming.PoolProgram.PoolProgramType getPoolAuxiliaryType() {
        return poolAuxiliaryType;
    }

    public void setPoolAuxiliaryType(PoolProgramming.PoolProgram.PoolProgramType poolAuxiliaryType) {
        this.poolAuxiliaryType = poolAuxiliaryType;
    }

    /**
     * Copies everything except mId and programType. The name comes from the raw field without the
     * getName rewrite, and each slot goes through RelaySlot.copyFieldsTo, whose setters can
     * normalize out-of-range values instead of copying them verbatim.
     */
    public void copyFieldsTo(RelayLine to) {
        to.setMode(mode);
        to.setRandom(mRandom);
        to.setName(mName);
        for (int i = 0; i < 8; ++i) {
            mSlots[i].copyFieldsTo(to.mSlots[i]);
        }
        to.updatedAt = updatedAt;
        to.sentAt = sentAt;
        to.poolAuxiliaryType = poolAuxiliaryType;
    }


    /**
     * Copies only mode, flag, name and the eight slots; the target's timestamps, id, programType
     * and auxiliary type stay as they were.
     */
    public void copyProgramingFieldsTo(RelayLine to) {
        to.setMode(mode);
        to.setRandom(mRandom);
        to.setName(mName);
        for (int i = 0; i < 8; ++i) {
            mSlots[i].copyFieldsTo(to.mSlots[i]);
        }
    }

    public boolean isDifferent(RelayLine line) {
        if (mode != line.mode || mRandom != line.isRandom() || !getName().equals(line.getName())
        || poolAuxiliaryType != line.poolAuxiliaryType) {
            return true;
        }
        for (int i = 0; i < mSlots.length; ++i) {
            if (mSlots[i].isDifferent(line.mSlots[i])) {
                return true;
            }
        }
        return false;
    }

    public boolean isNameDifferent(RelayLine line) {
        return !getName().equals(line.getName());
    }

    /**
     * Uses the same index-by-index slot check as the end of isDifferent and ignores every other
     * field.
     */
    public boolean areSlotsDifferent(RelayLine line) {
        for (int i = 0; i < mSlots.length; ++i) {
            if (mSlots[i].isDifferent(line.mSlots[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reorders mSlots in place by start minute, so slot indices change for later isDifferent or
     * areSlotsDifferent calls. Collections.sort is stable, so slots with equal starts keep their
     * relative order.
     */
    public void sortSlots() {
        ArrayList<RelaySlot> sortedSlots = new ArrayList<>();
        for (int i = 0; i < mSlots.length; ++i) {
            sortedSlots.add(mSlots[i]);
        }
        Collections.sort(sortedSlots, new Comparator<RelaySlot>() {
            @Override
            public int compare(RelaySlot lhs, RelaySlot rhs) {

                int [] lfrom = new int[1];
                int [] lto = new int[1];
                int [] rfrom = new int[1];
                int [] rto = new int[1];

                lhs.getTime(lfrom, lto);
                rhs.getTime(rfrom, rto);

                // A start and end of -1 mark an empty slot here, and such a slot sorts last. Reset
                // slots hold 1440 instead, but they still end up last because 1440 is above every
                // valid start: starts 600, 1440 and 300 sort to 300, 600, 1440.
                if (lfrom[0] == -1 && lto[0] == -1 && rfrom[0] == -1 && rto[0] == -1) return 0;
                if (lfrom[0] == -1 && lto[0] == -1) return 1;
                if (rfrom[0] == -1 && rto[0] == -1) return -1;

                // Only start minutes are compared; end times never break a tie.
                if (lfrom[0] < rfrom[0]) return -1;
                if (lfrom[0] != rfrom[0]) return 1;

                return 0;
            }
        });
        for (int i = 0; i < mSlots.length; ++i) {
            mSlots[i] = sortedSlots.get(i);
        }
    }

    /**
     * Sorts the line itself first, then returns the non-reset slots in start order. The list holds
     * this line's own RelaySlot objects, so editing them changes the line.
     */
    public ArrayList<RelaySlot> getSetSlots() {
        sortSlots();
        ArrayList<RelaySlot> setSlots = new ArrayList<>();
        for (RelaySlot slot : mSlots) {
            if (!slot.isReset()) {
                setSlots.add(slot);
            }
        }
        return setSlots;
    }

    /**
     * Keys with WEB in their name serve the jsonIJC methods, except the id key, which both formats
     * share. The other keys serve jsonEncode and jsonDecode, though the jsonIJC methods also reuse
     * the mode and timestamp keys.
     */
    private static final String JSON_CTES_RANDOM = "Random";
    private static final String JSON_CTES_WEB_RANDOM = "isRandom";
    private static final String JSON_CTES_NAME = "Name";
    private static final String JSON_CTES_WEB_NAME = "name";
    private static final String JSON_CTES_SLOTS = "Slots";
    private static final String JSON_CTES_WEB_ST = "startTimes";
    private static final String JSON_CTES_WEB_DS = "stationsDuration";
    private static final String JSON_CTES_WEB_STC = "startTimesCycles";
    private static final String JSON_CTES_WEB_CHARAC = "programCharacteristics";
    private static final String JSON_CTES_WEB_TYPE = "programType";
    private static final String JSON_CTES_WEB_ID = "id";
    private static final String JSON_CTES_UPDATED_AT = "realyUpdatedAt";
    private static final String JSON_CTES_SENT_AT = "sentAt";
    private static final String JSON_CTES_MODE = "mode";
    private static final String JSON_CTES_POOL_AUXILIARY_TYPE = "poolAuxiliaryType";
    private static final String JSON_CTES_WEB_POOL_AUXILIARY_TYPE = "poolAuxiliaryType";

    /**
     * Writes the raw name, the flag as 1 or 0, and the mode and auxiliary type as integer codes.
     * All eight slots are written, reset ones included, and any JSONException is rethrown
     * unchecked.
     */
    public void jsonEncode(JSONObject jsonObject) {
        try {
            jsonObject.put(JSON_CTES_RANDOM, mRandom?1:0);
            jsonObject.put(JSON_CTES_NAME, mName);

            JSONArray slots = new JSONArray();
            for (int i = 0; i < 8; ++i) {
                JSONObject slot = new JSONObject();
                mSlots[i].jsonEncode(slot);
                slots.put(slot);
            }
            jsonObject.put(JSON_CTES_SLOTS, slots);
            jsonObject.put(JSON_CTES_WEB_ID, mId);
            jsonObject.put(JSON_CTES_UPDATED_AT, updatedAt);
            jsonObject.put(JSON_CTES_SENT_AT, sentAt);
            jsonObject.put(JSON_CTES_MODE, mode.getIntValue());
            jsonObject.put(JSON_CTES_POOL_AUXILIARY_TYPE, poolAuxiliaryType.getIntValue());
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Writes the slots column-wise: index i of startTimes, stationsDuration and startTimesCycles
     * all describe mSlots[i]. The second array holds each slot's mTo from getTime and the third
     * its day mask. Timestamps are not written, and a swallowed JSONException can leave jsonObject
     * partly filled.
     */
    public void jsonIJCEncode(JSONObject jsonObject) {
        try {
            jsonObject.put(JSON_CTES_WEB_NAME, mName);
            int [] from = new int[1];
            int [] to = new int[1];
            JSONArray startTimes = new JSONArray();
            JSONArray stationsDurations = new JSONArray();
            JSONArray cycles = new JSONArray();

            for (int i = 0; i < 8; ++i) {
                mSlots[i].getTime(from, to);

                // The 1440 marker in either end becomes -1 for both, so a reset slot is sent as -1
                // and -1; jsonIJCDecode maps this back to 1440.
                if (from[0] == 1440 || to[0] == 1440) {
                    from[0] = -1;
                    to[0] = -1;
                }
                startTimes.put(from[0]);
                stationsDurations.put(to[0]);

                cycles.put(mSlots[i].getDays());
            }
            jsonObject.put(JSON_CTES_WEB_ST, startTimes);
            jsonObject.put(JSON_CTES_WEB_DS, stationsDurations);
            jsonObject.put(JSON_CTES_WEB_STC, cycles);

            JSONObject characteristics = new JSONObject();
            characteristics.put(JSON_CTES_WEB_TYPE, programType);
            characteristics.put(JSON_CTES_WEB_RANDOM, isRandom());
            characteristics.put(JSON_CTES_MODE, mode.getIntValue());
            characteristics.put(JSON_CTES_WEB_POOL_AUXILIARY_TYPE, poolAuxiliaryType.getIntValue());
            jsonObject.put(JSON_CTES_WEB_CHARAC, characteristics);

            // An empty id is left out instead of being sent.
            if (!mId.isEmpty()) {
                jsonObject.put(JSON_CTES_WEB_ID, mId);
            }
        } catch (JSONException e) {
            // Should not happen
        }
    }

    /**
     * Each field has its own try, so a missing or mistyped key leaves that field at its current
     * value and the other fields are still read.
     */
    public void jsonDecode(JSONObject jsonObject) {
        try {
            mRandom = 0 != jsonObject.getInt(JSON_CTES_RANDOM);
        } catch (JSONException e) {
        }
        try {
            mName = jsonObject.getString(JSON_CTES_NAME);
        } catch (JSONException e) {
        }

        try {
            JSONArray slots = jsonObject.getJSONArray(JSON_CTES_SLOTS);
            // If the array has fewer than eight entries, slots.get throws at the first missing
            // index: earlier slots stay decoded and later ones keep their old values. A slot
            // object with a missing key makes RelaySlot.jsonDecode throw RuntimeException, which
            // this catch does not stop.
            for (int i = 0; i < 8; ++i) {
                mSlots[i].jsonDecode((JSONObject) slots.get(i));
            }
        } catch (JSONException e) {
        }
        try {
            mId = jsonObject.getString(JSON_CTES_WEB_ID);
        } catch (JSONException e) {}
        try {
            updatedAt = jsonObject.getString(JSON_CTES_UPDATED_AT);
        } catch (JSONException e) {}
        try {
            sentAt = jsonObject.getString(JSON_CTES_SENT_AT);
        } catch (JSONException e) {}
        try {
            mode = LightingMode.fromIntValue(jsonObject.getInt(JSON_CTES_MODE));
        } catch (JSONException e) {}
        try {
            poolAuxiliaryType = PoolProgramming.PoolProgram.PoolProgramType.fromIntValue(jsonObject.getInt(JSON_CTES_POOL_AUXILIARY_TYPE));
        } catch (JSONException e) {}
    }

    /**
     * Reads the parallel-array format written by jsonIJCEncode. programType is never read back, so
     * it keeps its current value.
     */
    public void jsonIJCDecode(JSONObject jsonObject) {
        try {
            mName = jsonObject.getString(JSON_CTES_WEB_NAME);
        } catch (JSONException e) {}

        try {
            JSONArray startTimes = jsonObject.getJSONArray(JSON_CTES_WEB_ST);
            JSONArray stationsDuration = jsonObject.getJSONArray(JSON_CTES_WEB_DS);
            JSONArray startTimesCycles = jsonObject.getJSONArray(JSON_CTES_WEB_STC);

            for (int i = 0; i < 8; ++i) {

                int f = startTimes.getInt(i);
                int t = stationsDuration.getInt(i);

                // A -1 in either array sets both ends to the 1440 marker. setTime also turns any
                // other value outside 0 to 1439 into 1440, and setDays ignores masks of 128 or
                // more. A short or missing array ends the loop at that index and leaves later
                // slots unchanged.
                if (f == -1 || t == -1) {
                    f = 1440;
                    t = 1440;
                }
                mSlots[i].setTime(f, t);
                mSlots[i].setDays(startTimesCycles.getInt(i));
            }
        } catch (JSONException e) {}


        // The characteristics object is optional; without it, the flag, mode and auxiliary type
        // keep their current values.
        JSONObject characteristics = null;
        try {
            characteristics = jsonObject.getJSONObject(JSON_CTES_WEB_CHARAC);
        } catch (JSONException ignored) {
        }

        if (characteristics != null) {
            try {
                mRandom = characteristics.getBoolean(JSON_CTES_WEB_RANDOM);
            } catch (JSONException e) {}

            try {
                mode = LightingMode.fromIntValue(characteristics.getInt(JSON_CTES_MODE));
            } catch (JSONException e) {}

            try {
                poolAuxiliaryType = PoolProgramming.PoolProgram.PoolProgramType.fromIntValue(characteristics.getInt(JSON_CTES_WEB_POOL_AUXILIARY_TYPE));
            } catch (JSONException e) {}
        }

        try {
            mId = jsonObject.getString(JSON_CTES_WEB_ID);
        } catch (JSONException e) {}
        try {
            updatedAt = jsonObject.getString(JSON_CTES_UPDATED_AT);
        } catch (JSONException e) {}
        try {
            sentAt = jsonObject.getString(JSON_CTES_SENT_AT);
        } catch (JSONException e) {}
    }



    // Parcelable part

    public static final Parcelable.Creator<RelayLine> CREATOR = new Parcelable.Creator<RelayLine>() {
        public RelayLine createFromParcel(Parcel in) {
            return new RelayLine(in);
        }

        public RelayLine [] newArray(int size) {
            return new RelayLine[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the reads in RelayLine(Parcel).
        dest.writeInt(mode.getIntValue());
        dest.writeInt(mRandom?1:0);
        dest.writeString(mName);
        dest.writeTypedArray(mSlots, flags);
        dest.writeString(updatedAt);
        dest.writeString(sentAt);
        dest.writeInt(poolAuxiliaryType.getIntValue());
        dest.writeString(mId);
        dest.writeInt(programType);
    }

    /**
     * Pre-fills eight slots because readTypedArray fills an existing array, whose length must
     * match the count written by writeTypedArray.
     */
    private RelayLine(Parcel in) {
        mode = LightingMode.fromIntValue(in.readInt());
        mRandom = in.readInt() == 1;
        mName = in.readString();
        mSlots = new RelaySlot[8];
        for (int i = 0; i < 8; ++i) {
            mSlots[i] = new RelaySlot();
        }
        in.readTypedArray(mSlots, RelaySlot.CREATOR);
        updatedAt = in.readString();
        sentAt = in.readString();
        poolAuxiliaryType = PoolProgramming.PoolProgram.PoolProgramType.fromIntValue(in.readInt());
        mId = in.readString();
        programType = in.readInt();
    }

}
