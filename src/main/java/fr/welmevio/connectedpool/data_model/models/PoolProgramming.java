/*
 * Models the programming of four pool equipment slots and converts it to and from two JSON
 * layouts: a local one (jsonEncode/jsonDecode) and a web one (jsonIJCEncode/jsonIJCDecode) that
 * tags each program with its slot index and nests its settings. Each PoolProgram keeps a type,
 * mode and rule plus three schedule forms, and the rule picks which one applies: fixed
 * PoolWindows, variable-speed PoolWindows, or TemperatureSchedules whose TimeRanges are chosen by
 * index. matrixify flattens the chosen form into a weekly table of hour bits. Copy, compare and
 * reset work slot by slot, and the counting methods sort the window and schedule arrays in place
 * before callers index them.
 */
package fr.welmevio.connectedpool.data_model.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;

import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PoolProgramming {
    /**
     * Both layouts store the program list under the same "programs" key, so the local and web
     * constants produce identical output.
     */
    public static final String JSON_CTES_PROGRAMS = "programs";
    public static final String JSON_CTES_WEB_PROGRAMS = "programs";

    public static final String JSON_CTES_WEB_INDEX = "index";

    /**
     * resetAll sets it to Integer.MAX_VALUE.
     */
    public double maxDailyTemperature; // temperature maximale rencontrée sur les 24h. (propriete transitoire non sauvegardée)
    /**
     * Ascending values two apart; getTemperatureThresholdIndexFrom and
     * getTemperatureThresholdFromIndex both rely on this order, and the 11 entries give bucket
     * indices 0 to 11.
     */
    public int[] temperatureThresholds = {10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30};

    /**
     * Fixed at four slots. Every slot-by-slot method below reads other.mPrograms[i] for the same
     * i, which works because every PoolProgramming has this same length.
     */
    public PoolProgram[] mPrograms = new PoolProgram[4];
    /**
     * Each slot gets its position as index, which PoolProgram.doReset uses to make slot 0 a pool
     * pump; resetAll then resets every slot again and sets maxDailyTemperature.
     */
    public PoolProgramming() {
        
        for (int i = 0; i < mPrograms.length; i++)
            mPrograms[i] = new PoolProgram(i);
        
        resetAll();
    }

    /**
     * Counts slots whose program is not reset. Set slots need not be contiguous, so this count is
     * not the index of the next free slot; getFirstNonSettedProgram gives that.
     */
    public int numberOfSettedPrograms() {
        int result = 0;

        for(PoolProgram p: mPrograms) {
            if (!p.isReset())
                result ++;
        }

        return result;
    }

    /**
     * Returns the index of the first reset slot, or mPrograms.length (4) when no slot is reset;
     * with slots 0 and 1 set and slot 2 reset it returns 2.
     */
    public int getFirstNonSettedProgram() {
        int result = 0;

        for(PoolProgram p: mPrograms) {
            if (p.isReset())
                return result;

            result ++;
        }

        return result;
    }

    /**
     * Counts thresholds at or below value, which for the ascending table is the bucket index: 15.3
     * gives 3 (10, 12 and 14 pass), 9 gives 0, and 30 or more gives 11.
     */
    public int getTemperatureThresholdIndexFrom(double value) {
        int result = 0;

        for (int i = 0; i < temperatureThresholds.length; i++) {
            if (value >= temperatureThresholds[i])
                result ++;
        }

        return result;
    }

    /**
     * Inverse of getTemperatureThresholdIndexFrom: index 3 gives 16 - 0.01 = 15.99, which maps
     * back to bucket 3; index 0 gives 9.99; any index past the table gives the top value 30.0,
     * which maps back to 11; a negative index gives null.
     */
    public Double getTemperatureThresholdFromIndex(int index) {
        Double result = null;
        if (index < 0) {

        } else if (index > temperatureThresholds.length - 1) {
            result = temperatureThresholds[temperatureThresholds.length - 1] + 0.0;
        } else {
            // Subtracting 0.01 keeps the result just under threshold[index], so feeding it back to
            // getTemperatureThresholdIndexFrom lands in bucket index rather than index + 1.
            result = temperatureThresholds[index] - 0.01;
        }

        return result;
    }

    /**
     * True only when some program that is not inactive forces filtering (by its override or its
     * type) and some pool-pump program is in the active state.
     */
    public boolean isForceFiltering() {
        return (getForceFilteringAuxiliaryProgram() != null) && (isFilteringActive());
    }

    public boolean isFilteringActive() {
        boolean result = false;

        for (PoolProgramming.PoolProgram program: mPrograms) {
            if ((program.programType == PoolProgramming.PoolProgram.PoolProgramType.poolPump) && (program.state == PoolProgramming.PoolProgram.PoolProgramState.active)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Scans slots in order and returns the first whose state is anything but inactive (manual,
     * active, boost or frostFree) and that forces filtering; null when none qualifies.
     */
    public PoolProgram getForceFilteringAuxiliaryProgram() {
        PoolProgram result = null;

        for (PoolProgramming.PoolProgram program: mPrograms) {
            if ((program.state != PoolProgramming.PoolProgram.PoolProgramState.inactive) && (program.forcesFiltering())) {
                result = program;
                break;
            }
        }

        return result;
    }

    /**
     * Each program falls back to its slot default through doReset, so slot 0 comes out as a pool
     * pump and the others as undefined.
     */
    public void resetAll() {
        maxDailyTemperature = Integer.MAX_VALUE;

        for (PoolProgram p: mPrograms) {
            p.doReset();
        }
    }

    public boolean isReset() {
        for (PoolProgram p : mPrograms) {
            if (!p.isReset())
                return false;
        }

        return true;
    }

    /**
     * Copies configuration slot by slot into other's existing PoolProgram objects; run state and
     * remaining time are not part of it, copyStatusTo carries those.
     */
    public void copyFieldsTo(PoolProgramming other) {
        for (int i = 0; i < mPrograms.length; i++)
            mPrograms[i].copyFieldsTo(other.mPrograms[i]);
    }

    /**
     * Counterpart of copyFieldsTo: only state and remainingDuration move, so calling both makes
     * other match this object for everything those copies cover.
     */
    public void copyStatusTo(PoolProgramming other) {
        for (int i = 0; i < mPrograms.length; i ++) {
            other.mPrograms[i].state = mPrograms[i].state;
            other.mPrograms[i].remainingDuration = mPrograms[i].remainingDuration;
        }
    }

    /**
     * Stops at the first slot that differs; manualDuration is part of this comparison but not of
     * isProgrammingDifferent.
     */
    public boolean isDifferent(PoolProgramming other) {
        for (int i = 0; i < mPrograms.length; i ++)
            if (mPrograms[i].isDifferent(other.mPrograms[i]))
                return true;

        return false;
    }

    /**
     * Same slot-by-slot scan as isDifferent but through PoolProgram.isProgrammingDifferent, which
     * leaves manualDuration out.
     */
    public boolean isProgrammingDifferent(PoolProgramming other) {
        for (int i = 0; i < mPrograms.length; i++)
            if (mPrograms[i].isProgrammingDifferent(other.mPrograms[i]))
                return true;

        return false;
    }

    /**
     * Writes all four slots, reset ones included, as an ordered array so jsonDecode can restore
     * them by position; a JSONException is rethrown as a RuntimeException.
     */
    public void jsonEncode(JSONObject json) {
        try {
            JSONArray jpa = new JSONArray();
            for (int i = 0; i < mPrograms.length; i++) {
                JSONObject jp = new JSONObject();
                mPrograms[i].jsonEncode(jp);
                jpa.put(jp);
            }

            json.put(JSON_CTES_PROGRAMS, jpa);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes at most maxPrograms slots, each tagged with its slot number under "index" so the
     * reader can place it regardless of array order; with maxPrograms 2 only slots 0 and 1 are
     * sent. A JSONException is swallowed, and json may then lack the array.
     */
    public void jsonIJCEncode(JSONObject json, int maxPrograms) {
        try {
            JSONArray jpa = new JSONArray();
            for (int i = 0; i < mPrograms.length && i < maxPrograms; i++) {
                JSONObject jp = new JSONObject();
                mPrograms[i].jsonIJCEncode(jp);
                jp.put(JSON_CTES_WEB_INDEX, i);
                jpa.put(jp);
            }

            json.put(JSON_CTES_WEB_PROGRAMS, jpa);
        } catch (JSONException je) {

        }
    }

    /**
     * Decodes entries by array position into the first four slots; extra entries are ignored and
     * slots without an entry keep their current values. A missing array leaves every slot
     * untouched, and a JSONException stops at that entry with earlier slots already decoded.
     */
    public void jsonDecode(JSONObject json) {
        try {
            JSONArray jpa = json.getJSONArray(JSON_CTES_PROGRAMS);
            for (int i = 0; i < jpa.length() && i < mPrograms.length; i++) {
                JSONObject jp = jpa.getJSONObject(i);
                mPrograms[i].jsonDecode(jp);
            }
        } catch (JSONException je) {

        }
    }

    /**
     * Places each entry by its own "index" field rather than its array position. Only the first
     * four entries are read, entries whose index falls outside 0–3 are skipped, and slots named by
     * no entry keep their values.
     */
    public void jsonIJCDecode(JSONObject webDgp) {
        try {
            JSONArray webDPga = webDgp.getJSONArray(JSON_CTES_WEB_PROGRAMS);

            for (int i = 0; i < webDPga.length() && i < mPrograms.length; i++) {
                JSONObject webDPg = webDPga.getJSONObject(i);

                // An entry without "index" is placed in slot 1.
                int programIndex = webDPg.optInt(JSON_CTES_WEB_INDEX, 1);

                if ((programIndex >= 0) && (programIndex < mPrograms.length)) {
                    mPrograms[programIndex].jsonIJCDecode(webDPg);
                }
            }
        } catch (JSONException je) {

        }
    }

    /**
     * Clears run status only and leaves configuration intact, the same two fields copyStatusTo
     * copies.
     */
    public void resetStatus() {
        for (int i = 0; i < mPrograms.length; i++) {
            mPrograms[i].state = PoolProgramming.PoolProgram.PoolProgramState.inactive;
            mPrograms[i].remainingDuration = 0;
        }
    }

    /**
     * Finds the first pool-pump and first heat-pump program among the leading slots (as many as
     * numberOfSettedPrograms counts) and writes the pump's micro-filtering period, temperature and
     * duration from one of three fixed profiles. Without a pump nothing changes; micro-filtering
     * speed is never touched here.
     */
    public void setupMicroFilteringValues() {
        PoolProgram pump = null;
        PoolProgram heatPump = null;

        for (int i = 0; i < this.numberOfSettedPrograms(); i ++) {
            if (this.mPrograms[i].programType == PoolProgramming.PoolProgram.PoolProgramType.poolPump) {
                pump = this.mPrograms[i];
                break;
            }
        }

        for (int i = 0; i < this.numberOfSettedPrograms(); i ++) {
            if (this.mPrograms[i].programType == PoolProgramming.PoolProgram.PoolProgramType.heatPump) {
                heatPump = this.mPrograms[i];
                break;
            }
        }

        if (pump == null)
            return;

        // A heat pump in auto mode with its inactive threshold set (not Integer.MAX_VALUE) takes
        // priority over the pump's own mode and rule.
        if ((heatPump != null) && (heatPump.mode == PoolProgramming.PoolProgram.PoolProgramMode.auto) && (heatPump.temperatureThresholdInactive != Integer.MAX_VALUE)) {
            pump.microFilteringPeriod = 120;
            pump.microFilteringTemperature = 127;
            pump.microFilteringDuration = 10;

        } else if ((pump.mode == PoolProgramming.PoolProgram.PoolProgramMode.auto) && (pump.rule == PoolProgramming.PoolProgram.PoolProgramRule.temperature)) {
            // Reached when the heat-pump case does not apply and the pump itself runs in auto mode
            // under the temperature rule.
            pump.microFilteringPeriod = 480;
            pump.microFilteringTemperature = 5;
            pump.microFilteringDuration = 10;

        } else {
            // Every other combination, such as a pump in off or on mode or under the time or
            // variable-speed rule, gets zero period and duration.
            pump.microFilteringPeriod = 0;
            pump.microFilteringTemperature = 127;
            pump.microFilteringDuration = 0;
        }
    }

    /**
     * One slot's configuration and status. The rule chooses the schedule form: mWindows for time,
     * mVariableSpeedWindows for variableSpeed and temperatureSchedules for temperature. Integer
     * fields set to -1 or Integer.MAX_VALUE mean unset, and jsonIJCEncode sends them as JSON null.
     */
    public static class PoolProgram {
        /**
         * Size of mWindows; unused entries stay reset and sortWindows moves them to the end.
         */
        public static final int MAX_WINDOWS = 8;
        /**
         * Size of temperatureSchedules; unused entries are moved to the end by
         * sortTemperatureSchedules.
         */
        public static final int MAX_TEMPERATURE_SCHEDULES = 7;

        public enum PoolProgramType {
            /**
             * Codes are not contiguous (1 and 3 are absent); fromIntValue maps any code not listed
             * here to undefined.
             */
            undefined(0), lighting(2), poolPump(4), poolTreatment(5), poolRobot(6), heatPump(7), genericPoolAuxiliary(8), backwash(9);

            private int intValue;

            PoolProgramType(int Type) {
                intValue = Type;
            }

            public static PoolProgramType fromIntValue(int Type) {
                PoolProgramType result = undefined;

                for (PoolProgramType s : values()) {
                    if (s.intValue == Type) {
                        result = s;
                        break;
                    }
                }

                return result;
            }

            public int getIntValue() {
                return intValue;
            }

            /**
             * Labels come from App.getInstance(), so the application instance must exist;
             * undefined uses the undefined label.
             */
            public String getDefaultName() {
                String result;

                switch (this) {
                    case lighting:
                        result = App.getInstance().getString(R.string.lighting);
                        break;
                    case poolPump:
                        result = App.getInstance().getString(R.string.filtering);
                        break;
                    case poolTreatment:
                        result = App.getInstance().getString(R.string.treatment);
                        break;
                    case poolRobot:
                        result = App.getInstance().getString(R.string.roboticPoolCleaner);
                        break;
                    case heatPump:
                        result = App.getInstance().getString(R.string.heatPump);
                        break;
                    case genericPoolAuxiliary:
                        result = App.getInstance().getString(R.string.other);
                        break;
                    case backwash:
                        result = App.getInstance().getString(R.string.backwash);
                        break;
                    default:
                        result = App.getInstance().getString(R.string.undefined);
                        break;
                }

                return result;
            }

            /**
             * Types whose running depends on filtering; poolTreatment depends on it without
             * forcing it, unlike the three types listed in forcesFiltering.
             */
            public boolean isFilteringDependant() {
                boolean result = false;

                switch (this) {
                    case poolTreatment:
                    case poolRobot:
                    case heatPump:
                    case backwash:
                        result = true;
                        break;
                    default:
                        break;
                }

                return result;
            }

            /**
             * Type default used by PoolProgram.forcesFiltering() when the program has no explicit
             * forcesFiltering value.
             */
            public boolean forcesFiltering() {
                boolean result = false;

                switch (this) {
                    case poolRobot:
                    case heatPump:
                    case backwash:
                        result = true;
                        break;
                    default:
                        break;
                }

                return result;
            }

            /**
             * backwash, genericPoolAuxiliary and undefined all fall to the generic equipment
             * picture.
             */
            public int getPicto() {
                int result = 0;

                switch (this) {
                    case lighting:
                        result = R.drawable.picto_projecteur;
                        break;
                    case poolPump:
                        result = R.drawable.picto_filtration;
                        break;
                    case poolTreatment:
                        result = R.drawable.picto_electrolyseur;
                        break;
                    case poolRobot:
                        result = R.drawable.picto_robot;
                        break;
                    case heatPump:
                        result = R.drawable.picto_pac;
                        break;
                    default:
                        result = R.drawable.picto_equipement;
                        break;
                }

                return result;
            }
        }

        public enum TreatmentType {
            /**
             * stringValue is the stored code, compared against metadata "treatmentType" elsewhere
             * in this class, while toString gives the localized label.
             */
            undefined(""), pH("pH"), chlorine("chlorine");

            private String stringValue;

            TreatmentType(String stringType) {
                stringValue = stringType;
            }

            public String getStringValue() {
                return stringValue;
            }

            @Override
            public String toString() {
                // undefined has no case and keeps this initial value.
                String result = "";

                switch (this) {
                    case pH:
                        result = App.getInstance().getString(R.string.pH);
                        break;
                    case chlorine:
                        result = App.getInstance().getString(R.string.chlorine);
                        break;
                }

                return result;
            }

            /**
             * Matches against the localized label from toString, so it only recognizes text
             * produced in the current language; no match yields undefined.
             */
            public static TreatmentType fromStringRepresentation(String stringValue) {
                TreatmentType result = TreatmentType.undefined;

                for (TreatmentType s : values()) {
                    if (s.toString().equals(stringValue)) {
                        result = s;
                        break;
                    }
                }

                return result;
            }

            /**
             * Matches against the stored code rather than the label; no match yields undefined.
             */
            public static TreatmentType fromStringValue(String stringValue) {
                TreatmentType result = TreatmentType.undefined;

                for (TreatmentType s : values()) {
                    if (s.stringValue.equals(stringValue)) {
                        result = s;
                        break;
                    }
                }

                return result;
            }
        }

        /**
         * A temperature level with a duration and a period. A value of Integer.MAX_VALUE marks an
         * unused entry, and value alone decides isReset.
         */
        public static class TemperatureThreshold implements Parcelable {
            private static final String JSON_CTES_VALUE = "value";
            private static final String JSON_CTES_DURATION = "duration";
            private static final String JSON_CTES_PERIOD = "period";

            public int value;
            public int duration;
            public int period;

            public TemperatureThreshold() {
                doReset();
            }

            /**
             * duration 60 and period 0 are the fresh defaults; only the value sentinel marks the
             * entry unused.
             */
            public void doReset() {
                value = Integer.MAX_VALUE;
                duration = 60;
                period = 0;
            }

            public boolean isReset() {
                boolean result = false;

                if (value == Integer.MAX_VALUE)
                    result = true;

                return result;
            }

            public void copyFieldsTo(TemperatureThreshold other) {
                other.value = value;
                other.duration = duration;
                other.period = period;
            }

            public boolean isDifferent(TemperatureThreshold other) {
                return (value != other.value) || (duration != other.duration) || (period != other.period);
            }

            public void jsonEncode(JSONObject json) {
                try {
                    json.put(JSON_CTES_VALUE, value);
                    json.put(JSON_CTES_DURATION, duration);
                    json.put(JSON_CTES_PERIOD, period);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }

            /**
             * All three keys are required: a missing or non-integer one throws a RuntimeException,
             * with any field read before it already overwritten.
             */
            public void jsonDecode(JSONObject json) {
                try {
                    value = json.getInt(JSON_CTES_VALUE);
                    duration = json.getInt(JSON_CTES_DURATION);
                    period = json.getInt(JSON_CTES_PERIOD);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel parcel, int i) {
                parcel.writeInt(value);
                parcel.writeInt(duration);
                parcel.writeInt(period);
            }

            public static final Creator<TemperatureThreshold> CREATOR = new Creator<TemperatureThreshold>() {
                @Override
                public TemperatureThreshold createFromParcel(Parcel in) {
                    return new TemperatureThreshold(in);
                }

                @Override
                public TemperatureThreshold[] newArray(int size) {
                    return new TemperatureThreshold[size];
                }
            };

            /**
             * Reads in the order writeToParcel wrote.
             */
            private TemperatureThreshold(Parcel in) {
                value = in.readInt();
                duration = in.readInt();
                period = in.readInt();
            }
        }

        /**
         * A start/end pair in minutes of the day (a full day is 1440) that may wrap past midnight;
         * -1 in either bound means unset.
         */
        public static class TimeRange implements Parcelable {
            private static final String JSON_CTES_START = "start";
            private static final String JSON_CTES_END = "end";

            public int start;
            public int end;

            public TimeRange() {
                doReset();
            }

            public void doReset() {
                start = -1;
                end = -1;
            }

            /**
             * A range whose end is not after its start wraps through midnight: start 1320, end 120
             * gives 1440 - 1200 = 240; start equal to end gives a full 1440; an unset start gives
             * 0.
             */
            public int getDuration() {
                int result = 0;

                if (start >= 0) {
                    if (start < end)
                        result = end - start;
                    else
                        result = 1440 - (start - end);
                }

                return result;
            }

            /**
             * Unlike PoolWindow.isReset, one unset bound is enough to count as reset.
             */
            public boolean isReset() {
                return ((start == -1) || (end == -1));
            }

            public void copyFieldsTo(TimeRange other) {
                other.start = start;
                other.end = end;
            }

            public boolean isDifferent(TimeRange other) {
                return (start != other.start) || (end != other.end);
            }

            public void jsonEncode(JSONObject json) {
                try {
                    json.put(JSON_CTES_START, start);
                    json.put(JSON_CTES_END, end);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }

            /**
             * Same keys and values as jsonEncode; the local and web layouts agree for ranges.
             */
            public void jsonIJCEncode(JSONObject json) {
                try {
                    json.put(JSON_CTES_START, start);
                    json.put(JSON_CTES_END, end);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }

            /**
             * Missing keys decode to -1, so an absent range comes back reset instead of throwing.
             */
            public void jsonDecode(JSONObject json) {
                start = json.optInt(JSON_CTES_START, -1);
                end = json.optInt(JSON_CTES_END, -1);
            }

            public void jsonIJCDecode(JSONObject json) {
                start = json.optInt(JSON_CTES_START, -1);
                end = json.optInt(JSON_CTES_END, -1);
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel parcel, int i) {
                parcel.writeInt(start);
                parcel.writeInt(end);
            }

            public static final Creator<TimeRange> CREATOR = new Creator<TimeRange>() {
                @Override
                public TimeRange createFromParcel(Parcel in) {
                    return new TimeRange(in);
                }

                @Override
                public TimeRange[] newArray(int size) {
                    return new TimeRange[size];
                }
            };

            private TimeRange(Parcel in) {
                start = in.readInt();
                end = in.readInt();
            }
        }

        /**
         * A set of days (bit mask, bit 0 = Monday, as in the other day masks here) with a list of
         * threshold positions in indexes and, per threshold index, a list of time ranges in
         * thresholds; matrixify turns position i's index into the ranges that run.
         */
        public static class TemperatureSchedule implements Parcelable {
            public static final int ALL_DAYS = 0x7F;

            private static final String JSON_CTES_ID = "id";
            private static final String JSON_CTES_NAME = "name";
            private static final String JSON_CTES_DAYS = "days";
            private static final String JSON_CTES_INDEXES = "indexes";
            private static final String JSON_CTES_THRESHOLDS = "thresholds";

            public String id;
            public String name;
            public int days;
            public ArrayList<Integer> indexes;
            public ArrayList<ArrayList<TimeRange>> thresholds;

            public TemperatureSchedule() {
                indexes = new ArrayList<>();
                thresholds = new ArrayList<>();

                doReset();
            }

            public void doReset() {
                id = "";
                name = "";
                days = 0;
                indexes.clear();
                thresholds.clear();
            }

            public boolean isReset() {
                return id.isEmpty() && name.isEmpty() && (days == 0) && (indexes.size() == 0) && (thresholds.size() == 0);
            }

            /**
             * indexes gets its own copy of the values, but the inner TimeRange lists of thresholds
             * are added by reference, so both schedules then share those lists and changing a
             * range through one changes the other.
             */
            public void copyFieldsTo(TemperatureSchedule to) {
                to.id = id;
                to.name = name;
                to.days = days;
                to.indexes.clear();
                to.indexes.addAll(indexes);
                to.thresholds.clear();
                to.thresholds.addAll(thresholds);
            }

            /**
             * Returns true at the first difference: header fields or list sizes, then each index
             * value, then each threshold's list size and each range's start and end.
             */
            public boolean isDifferent(TemperatureSchedule to) {
                boolean result = false;

                if (id.equals(to.id) && name.equals(to.name) && days == to.days && indexes.size() == to.indexes.size() && thresholds.size() == to.thresholds.size()) {
                    for (int i = 0; i < indexes.size(); i++) {
                        if (!indexes.get(i).equals(to.indexes.get(i))) {
                            result = true;
                            break;
                        }
                    }
                } else {
                    return true;
                }

                if (!result) {
                    for (int i = 0; i < thresholds.size(); i++) {
                        ArrayList<TimeRange> t1 = thresholds.get(i);
                        ArrayList<TimeRange> t2 = to.thresholds.get(i);
                        if (t1.size() == t2.size()) {
                            for (int j = 0; j < t1.size(); j++) {
                                TimeRange r1 = t1.get(j);
                                TimeRange r2 = t2.get(j);
                                if (r1.start != r2.start || r1.end != r2.end) {
                                    return true;
                                }
                            }
                        } else {
                            return true;
                        }
                    }
                } else {
                    return true;
                }

                return result;
            }

            /**
             * thresholds becomes an array of arrays of {start, end} objects, mirroring the nested
             * lists so jsonDecode can rebuild them.
             */
            public void jsonEncode(JSONObject json) {
                try {
                    json.put(JSON_CTES_ID, id);
                    json.put(JSON_CTES_NAME, name);
                    json.put(JSON_CTES_DAYS, days);

                    JSONArray indexesArray = new JSONArray();
                    for (Integer e : indexes) {
                        indexesArray.put(e.intValue());
                    }

                    json.put(JSON_CTES_INDEXES, indexesArray);

                    JSONArray thresholdsArray = new JSONArray();
                    for (ArrayList<TimeRange> e1 : thresholds) {
                        JSONArray e1Array = new JSONArray();
                        for (TimeRange e2 : e1) {
                            JSONObject e2Obj = new JSONObject();
                            e2.jsonEncode(e2Obj);
                            e1Array.put(e2Obj);
                        }
                        thresholdsArray.put(e1Array);
                    }

                    json.put(JSON_CTES_THRESHOLDS, thresholdsArray);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }

            /**
             * Same shape as jsonEncode; ranges go through TimeRange.jsonIJCEncode, which writes
             * the same keys.
             */
            public void jsonIJCEncode(JSONObject json) {
                try {
                    json.put(JSON_CTES_ID, id);
                    json.put(JSON_CTES_NAME, name);
                    json.put(JSON_CTES_DAYS, days);

                    JSONArray indexesArray = new JSONArray();
                    for (Integer e : indexes) {
                        indexesArray.put(e.intValue());
                    }

                    json.put(JSON_CTES_INDEXES, indexesArray);

                    JSONArray thresholdsArray = new JSONArray();
                    for (ArrayList<TimeRange> e1 : thresholds) {
                        JSONArray e1Array = new JSONArray();
                        for (TimeRange e2 : e1) {
                            JSONObject e2Obj = new JSONObject();
                            e2.jsonIJCEncode(e2Obj);
                            e1Array.put(e2Obj);
                        }
                        thresholdsArray.put(e1Array);
                    }

                    json.put(JSON_CTES_THRESHOLDS, thresholdsArray);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }

            /**
             * Header fields fall back to empty text or zero when absent. Both lists are cleared
             * first, so a missing array leaves them empty, and a malformed entry stops that list
             * partway with earlier entries kept.
             */
            public void jsonDecode(JSONObject json) {
                id = json.optString(JSON_CTES_ID);
                name = json.optString(JSON_CTES_NAME);
                days = json.optInt(JSON_CTES_DAYS);

                indexes.clear();
                try {
                    JSONArray indexesArray = json.getJSONArray(JSON_CTES_INDEXES);
                    for (int i = 0; i < indexesArray.length(); ++i) {
                        indexes.add(indexesArray.getInt(i));
                    }
                } catch (JSONException e) {
                }

                thresholds.clear();
                try {
                    JSONArray thresholdsArray = json.getJSONArray(JSON_CTES_THRESHOLDS);
                    for (int i = 0; i < thresholdsArray.length(); ++i) {
                        JSONArray e1Array = thresholdsArray.getJSONArray(i);
                        ArrayList<TimeRange> e1 = new ArrayList<>();
                        for (int j = 0; j < e1Array.length(); ++j) {
                            JSONObject e2Obj = e1Array.getJSONObject(j);
                            TimeRange tr = new TimeRange();
                            tr.jsonDecode(e2Obj);
                            e1.add(tr);
                        }
                        thresholds.add(e1);
                    }
                } catch (JSONException e) {
                }
            }

            public void jsonIJCDecode(JSONObject json) {
                id = json.optString(JSON_CTES_ID);
                name = json.optString(JSON_CTES_NAME);
                days = json.optInt(JSON_CTES_DAYS);

                indexes.clear();
                try {
                    JSONArray indexesArray = json.getJSONArray(JSON_CTES_INDEXES);
                    for (int i = 0; i < indexesArray.length(); ++i) {
                        indexes.add(indexesArray.getInt(i));
                    }
                } catch (JSONException e) {
                }

                thresholds.clear();
                try {
                    JSONArray thresholdsArray = json.getJSONArray(JSON_CTES_THRESHOLDS);
                    for (int i = 0; i < thresholdsArray.length(); ++i) {
                        JSONArray e1Array = thresholdsArray.getJSONArray(i);
                        ArrayList<TimeRange> e1 = new ArrayList<>();
                        for (int j = 0; j < e1Array.length(); ++j) {
                            JSONObject e2Obj = e1Array.getJSONObject(j);
                            TimeRange tr = new TimeRange();
                            tr.jsonIJCDecode(e2Obj);
                            e1.add(tr);
                        }
                        thresholds.add(e1);
                    }
                } catch (JSONException e) {
                }
            }

            /**
             * Sums getDuration over the ranges, so wrapping ranges count their minutes across
             * midnight; an empty list gives 0.
             */
            static public int getTotalTime(ArrayList<TimeRange> thresholds) {
                int result = 0;

                for (TimeRange tr : thresholds) {
                    result += tr.getDuration();
                }

                return result;
            }

            /**
             * Clamps the position into range: -3 reads position 0, and 20 on a 12-entry list reads
             * position 11. indexes must not be empty, since the clamp then yields -1 and get
             * throws.
             */
            public int getIndexAtPosition(int position) {
                if (position < 0) {
                    position = 0;
                } else if (position >= indexes.size()) {
                    position = indexes.size() - 1;
                }

                return indexes.get(position).intValue();
            }

            /**
             * Clamps like getIndexAtPosition and returns the stored list itself, not a copy, so
             * edits reach the schedule; thresholds must not be empty.
             */
            public ArrayList<TimeRange> getThresholdAtIndex(int index) {
                if (index < 0) {
                    index = 0;
                } else if (index >= thresholds.size()) {
                    index = thresholds.size() - 1;
                }
                return thresholds.get(index);
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel parcel, int i) {
                // Serializes through the local JSON layout as one string; the Parcel constructor
                // parses it back with jsonDecode, so both sides must stay on that layout.
                JSONObject json = new JSONObject();
                jsonEncode(json);
                parcel.writeString(json.toString());
            }

            public static final Creator<TemperatureSchedule> CREATOR = new Creator<TemperatureSchedule>() {
                @Override
                public TemperatureSchedule createFromParcel(Parcel in) {
                    return new TemperatureSchedule(in);
                }

                @Override
                public TemperatureSchedule[] newArray(int size) {
                    return new TemperatureSchedule[size];
                }
            };

            /**
             * Both lists are allocated here because this constructor does not go through the
             * public one; if the string cannot be parsed the lists stay empty.
             */
            private TemperatureSchedule(Parcel in) {
                indexes = new ArrayList<>();
                thresholds = new ArrayList<>();
                try {
                    JSONObject json = new JSONObject(in.readString());
                    jsonDecode(json);
                } catch (JSONException e) {
                }
            }

            /**
             * Walks the week in the device calendar's order: the bit read is (firstDayOfWeek - 2 +
             * i) mod 7, so with Monday first (2) i = 0 reads bit 0, and with Sunday first (1) i =
             * 0 reads bit 6. Each set bit appends that weekday formatted with pattern "c",
             * separated by spaces.
             */
            public String getDaysStringRepresentation(Context context) {
                String result = "";

                Calendar calendar = Calendar.getInstance();

                for (int i = 0; i < 7; i++) {
                    // Java's % keeps the sign of the dividend, so a Sunday-first calendar gives -1
                    // here and the next line wraps it to 6.
                    int index = (calendar.getFirstDayOfWeek() - 2 + i) % 7;
                    if (index < 0)
                        index += 7;

                    if (0 != (days & (1 << index))) {
                        if (!result.isEmpty())
                            result += " ";

                        calendar.set(Calendar.DAY_OF_WEEK, (calendar.getFirstDayOfWeek() + i) % 7);
                        result += DateFormat.format("c", calendar.getTime()).toString();
                    }
                }

                return result;
            }
        }

        /**
         * Brand choices stored by plain code; getPicto returns 0 rather than a drawable id for
         * other.
         */
        public enum SpotlightType {
            CCEI("CCEI"), Seamaid("Seamaid"), other("other");

            private final String stringValue;

            SpotlightType(String stringType) {
                stringValue = stringType;
            }

            public String getStringValue() {
                return stringValue;
            }

            /**
             * Brand names are returned as they are; only other is localized.
             */
            @Override
            public String toString() {
                switch (this) {
                    case CCEI:
                        return "CCEI";
                    case Seamaid:
                        return "Seamaid";
                    default:
                        return App.getInstance().getString(R.string.other);
                }
            }

            public static int getPicto(SpotlightType type) {
                switch (type) {
                    case CCEI:
                        return R.drawable.picto_ccei;
                    case Seamaid:
                        return R.drawable.picto_seamaid;
                    default:
                        return 0;
                }
            }
        }

        /**
         * One time window with a day mask, a speed and an on/off cycle. start and end are minutes
         * of the day; on and off are seconds, since isWindowActiveAtTime divides them by 60.
         * Speed, on and off use -1 for unset. The same class serves fixed windows and
         * variable-speed windows.
         */
        public static class PoolWindow implements Parcelable {
            // android stocke les jours sur 7 bits, maximum syncro jour 0 - 127
            public static final int ALL_DAYS = 0x7F;
            public static final int minutesGranularity = 5;
            public static final int waterairMinutesGranularity = 15;
            public static final int variableSpeedPoolWindowsMinutesGranularity = 10;

            private static final String JSON_CTES_FROMTIME = "FromTime";
            private static final String JSON_CTES_UPTOTIME = "UptoTime";
            private static final String JSON_CTES_RUNNINGDAYS = "RunningDays";
            private static final String JSON_CTES_SPEED = "Speed";
            private static final String JSON_CTES_ONTIME = "OnTime";
            private static final String JSON_CTES_OFFTIME = "OffTime";
            private static final String JSON_CTES_WEB_START = "start";
            private static final String JSON_CTES_WEB_END = "end";
            private static final String JSON_CTES_WEB_RUNNINGDAYS = "runningDays";
            private static final String JSON_CTES_WEB_SPEED = "speed";
            private static final String JSON_CTES_WEB_ONTIME = "on";
            private static final String JSON_CTES_WEB_OFFTIME = "off";

            public int start; // temps de debut en minutes depuis 00h00
            public int end; // temps de fin en minutes depuis 00h00
            public int mDays; // masque de jours de semaine de lancement (android)
            /**
             * -1 when unset; matrixify gives meaning to speeds 1, 2 and 3 only.
             */
            public int mSpeed;
            /**
             * Cycle on-time in seconds; -1 when unset.
             */
            public int on;
            /**
             * Cycle off-time in seconds; -1 turns cycling off in isWindowActiveAtTime.
             */
            public int off;

            public PoolWindow() {
                super();
                doReset();
            }

            public void doReset() {
                start = -1;
                end = -1;
                mDays = 0;
                mSpeed = -1;
                on = -1;
                off = -1;
            }

            /**
             * Reset only when both times are -1 and no day is ticked, so a window with days but no
             * times is not reset; getNumberOfSettedWindows also stops at start == -1 to cover that
             * case.
             */
            public boolean isReset() {
                return ((start == -1) && (end == -1) && (mDays == 0));
            }

            /**
             * Either bound outside 0–1439 clears both, so this setter never leaves one valid and
             * one invalid bound: setTime(600, 1440) leaves start and end at -1.
             */
            public void setTime(int startTime, int endTime) {
                if ((startTime < 0) || (startTime >= 1440) || (endTime < 0) || (endTime >= 1440)) {
                    start = -1;
                    end = -1;
                    return;
                }

                this.start = startTime;
                this.end = endTime;
            }

            /**
             * Out-parameters: each array needs at least one element, and element 0 receives the
             * value.
             */
            public void getTime(int[] startTime, int[] endTime) {
                startTime[0] = this.start;
                endTime[0] = this.end;
            }

            /**
             * The 24-hour choice follows the device setting. In 12-hour mode hour 0 shows as 12 AM
             * and hour 12 stays 12 PM: start 0 gives 12:00 AM, 750 gives 12:30 PM and 810 gives
             * 01:30 PM.
             */
            public String getTimeStringRepresentation(Context context) {
                int startHour = start / 60;
                int startMin = start % 60;

                int endHour = end / 60;
                int endMin = end % 60;

                if (android.text.format.DateFormat.is24HourFormat(context))
                    return String.format("%02d:%02d / %02d:%02d", startHour, startMin, endHour, endMin);
                else {
                    String r;

                    if (startHour < 12)
                        r = String.format("%02d:%02d AM", (startHour == 0) ? (12) : (startHour), startMin);
                    else
                        r = String.format("%02d:%02d PM", (startHour > 12) ? (startHour - 12) : (startHour), startMin);

                    if (endHour < 12)
                        r += String.format(" / %02d:%02d AM", (endHour == 0) ? (12) : (endHour), endMin);
                    else
                        r += String.format(" / %02d:%02d PM", (endHour > 12) ? (endHour - 12) : (endHour), endMin);

                    return r;
                }
            }

            /**
             * The argument is a position in the calendar's display week, as passed by
             * getDaysStringRepresentation: with Monday first (2), 0 gives (0 + 2) % 7 = 2, Monday,
             * and 6 gives (6 + 2) % 7 = 1, Sunday. The name is then passed through
             * Utilitaires.getSentenceCasedText.
             */
            public static String getWeekdayName(int mLundi) {
                String result;
                Calendar calendar = Calendar.getInstance();

                calendar.set(Calendar.DAY_OF_WEEK, (mLundi + calendar.getFirstDayOfWeek()) % 7);
                result = Utilitaires.getSentenceCasedText(DateFormat.format("c", calendar.getTime()).toString());

                return result;
            }

            /**
             * Same week walk and bit formula as TemperatureSchedule.getDaysStringRepresentation;
             * each label comes from getWeekdayName(i) with the display position i.
             */
            public String getDaysStringRepresentation(Context context) {
                String result = "";

                Calendar calendar = Calendar.getInstance();

                for (int i = 0; i < 7; i++) {
                    int index = (calendar.getFirstDayOfWeek() - 2 + i) % 7;
                    if (index < 0)
                        index += 7;

                    if (0 != (mDays & (1 << index))) {
                        if (!result.isEmpty())
                            result += " ";

                        calendar.set(Calendar.DAY_OF_WEEK, (calendar.getFirstDayOfWeek() + i) % 7);
                        Utilitaires.getSentenceCasedText(DateFormat.format("c", calendar.getTime()).toString());

                        result += getWeekdayName(i);
                    }
                }
                return result;
            }

            /**
             * Same rule as TimeRange.getDuration: 480–600 gives 120, 1320–120 wraps to 240, equal
             * bounds give 1440, and an unset start gives 0.
             */
            public int getDuration() {
                int result = 0;

                if (start >= 0) {
                    if (start < end)
                        result = end - start;
                    else
                        result = 1440 - (start - end);
                }

                return result;
            }

            /**
             * Finds the first day both masks share and compares times only there, which is enough
             * because a window's times are the same on every ticked day; with no shared day the
             * result is false. An end of 0 counts as 1440.
             */
            public boolean overlaps(PoolWindow other) {
                boolean result = false;

                for (int i = 0; i < 7; i++) {
                    if ((0 != (getDays() & (1 << i))) && (0 != (other.getDays() & (1 << i)))) {
                        int start1 = start;
                        int end1 = (end == 0) ? (1440) : (end);
                        int start2 = other.start;
                        int end2 = (other.end == 0) ? (1440) : (other.end);

                        // Three cases: this starts inside other, this ends inside other, or this
                        // encloses other. For 480–600 against 540–720, end1 600 lies in (540,
                        // 720], so the windows overlap.
                        if (((start1 >= start2) && (start1 < end2)) || ((end1 > start2) && (end1 <= end2)) || ((start1 < start2) && (end1 > end2))) {
                            result = true;
                        }

                        break;
                    }
                }

                return result;
            }

            public int getDays() {
                return mDays;
            }

            /**
             * A mask above ALL_DAYS (0x7F) is ignored and the previous value stays.
             */
            public void setDays(int mDays) {
                if (mDays <= ALL_DAYS)
                    this.mDays = mDays;
            }

            public int getSpeed() {
                return mSpeed;
            }

            public void setSpeed(int mSpeed) {
                this.mSpeed = mSpeed;
            }

            public int getOn() {
                return on;
            }

            public void setOn(int on) {
                this.on = on;
            }

            public int getOff() {
                return off;
            }

            public void setOff(int off) {
                this.off = off;
            }

            /**
             * Goes through the setters, so other gets -1 times when the source times are outside
             * 0–1439 and keeps its own day mask when the source mask exceeds ALL_DAYS.
             */
            public void copyFieldsTo(PoolWindow other) {
                other.setTime(start, end);
                other.setDays(mDays);
                other.setSpeed(mSpeed);
                other.setOff(off);
                other.setOn(on);
            }

            public boolean isDifferent(PoolWindow other) {
                boolean result = false;

                int otherStart[] = new int[1];
                int otherEnd[] = new int[1];

                other.getTime(otherStart, otherEnd);

                result = (otherStart[0] != start) || (otherEnd[0] != end) || (other.getDays() != mDays) || (other.getSpeed() != mSpeed) || (other.getOn() != on) || (other.getOff() != off);

                return result;
            }

            /**
             * Local layout with capitalized keys; -1 values are written as they are and a
             * JSONException is swallowed.
             */
            public void jsonEncode(JSONObject json) {
                try {
                    json.put(JSON_CTES_FROMTIME, start);
                    json.put(JSON_CTES_UPTOTIME, end);
                    json.put(JSON_CTES_RUNNINGDAYS, mDays);
                    json.put(JSON_CTES_SPEED, mSpeed);
                    json.put(JSON_CTES_ONTIME, on);
                    json.put(JSON_CTES_OFFTIME, off);
                } catch (JSONException e) {

                }
            }

            /**
             * Web layout with lowercase keys; unset speed, on and off (-1) go out as JSON null,
             * which optInt reads back as -1 in jsonIJCDecode.
             */
            public void jsonIJCEncode(JSONObject json) {
                try {
                    json.put(JSON_CTES_WEB_START, start);
                    json.put(JSON_CTES_WEB_END, end);
                    json.put(JSON_CTES_WEB_RUNNINGDAYS, mDays);
                    json.put(JSON_CTES_WEB_SPEED, mSpeed != -1 ? mSpeed : JSONObject.NULL);
                    json.put(JSON_CTES_WEB_ONTIME, on != -1 ? on : JSONObject.NULL);
                    json.put(JSON_CTES_WEB_OFFTIME, off != -1 ? off : JSONObject.NULL);
                } catch (JSONException e) {

                }
            }

            /**
             * FromTime, UptoTime and RunningDays are required: if one is missing the method stops
             * there, with fields read before it overwritten and the rest unchanged. Without OnTime
             * a set window runs its whole span: 480–600 gives on = 120 * 60 = 7200 and off = 0; a
             * window with a negative bound gets -1 for both.
             */
            public void jsonDecode(JSONObject json) {
                try {
                    start = json.getInt(JSON_CTES_FROMTIME);
                    end = json.getInt(JSON_CTES_UPTOTIME);
                    mDays = json.getInt(JSON_CTES_RUNNINGDAYS);
                    mSpeed = json.optInt(JSON_CTES_SPEED, -1);
                    // getDuration reads the start and end assigned just above, so this line must
                    // stay after them.
                    on = json.optInt(JSON_CTES_ONTIME, ((start >= 0) && (end >= 0)) ? (getDuration() * 60) : (-1));
                    off = json.optInt(JSON_CTES_OFFTIME, ((start >= 0) && (end >= 0)) ? (0) : (-1));
                } catch (JSONException e) {

                }
            }

            /**
             * Same rules as jsonDecode, read from the web keys.
             */
            public void jsonIJCDecode(JSONObject json) {
                try {
                    start = json.getInt(JSON_CTES_WEB_START);
                    end = json.getInt(JSON_CTES_WEB_END);
                    mDays = json.getInt(JSON_CTES_WEB_RUNNINGDAYS);
                    mSpeed = json.optInt(JSON_CTES_WEB_SPEED, -1);
                    on = json.optInt(JSON_CTES_WEB_ONTIME, ((start >= 0) && (end >= 0)) ? (getDuration() * 60) : (-1));
                    off = json.optInt(JSON_CTES_WEB_OFFTIME, ((start >= 0) && (end >= 0)) ? (0) : (-1));
                } catch (JSONException e) {

                }
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel parcel, int i) {
                parcel.writeInt(start);
                parcel.writeInt(end);
                parcel.writeInt(mDays);
                parcel.writeInt(mSpeed);
                parcel.writeInt(on);
                parcel.writeInt(off);
            }

            public static final Creator<PoolWindow> CREATOR = new Creator<PoolWindow>() {
                @Override
                public PoolWindow createFromParcel(Parcel in) {
                    return new PoolWindow(in);
                }

                @Override
                public PoolWindow[] newArray(int size) {
                    return new PoolWindow[size];
                }
            };

            private PoolWindow(Parcel in) {
                start = in.readInt();
                end = in.readInt();
                mDays = in.readInt();
                mSpeed = in.readInt();
                on = in.readInt();
                off = in.readInt();
            }
        }

        /**
         * Codes 4 and 5 are not used; fromIntValue maps any unlisted code to inactive.
         */
        public enum PoolProgramState {
            inactive(0),
            manual(1),
            active(2),
            boost(3),
            frostFree(6);

            private int intValue;

            PoolProgramState(int State) {
                intValue = State;
            }

            public static PoolProgramState fromIntValue(int State) {
                PoolProgramState result = inactive;

                for (PoolProgramState s : values()) {
                    if (s.intValue == State) {
                        result = s;
                        break;
                    }
                }

                return result;
            }

            public int getIntValue() {
                return intValue;
            }
        }



        /**
         * Selects the schedule form that matrixify, getNumberOfSettedWindows and
         * getTotalWindowsDurationFor use; unknown codes decode to time.
         */
        public enum PoolProgramRule {
            time(0),
            temperature(1),
            variableSpeed(2);

            private int intValue;

            PoolProgramRule(int Rule) {
                intValue = Rule;
            }

            public static PoolProgramRule fromIntValue(int Rule) {
                PoolProgramRule result = time;

                for (PoolProgramRule s : values()) {
                    if (s.intValue == Rule) {
                        result = s;
                        break;
                    }
                }

                return result;
            }

            public int getIntValue() {
                return intValue;
            }

            /**
             * Labels come from App.getInstance(), so the application instance must exist.
             */
            public String toString() {
                switch (this) {
                    case time:
                        return App.getInstance().getString(R.string.time);
                    case temperature:
                        return App.getInstance().getString(R.string.thermoAdaptive);
                    case variableSpeed:
                        return App.getInstance().getString(R.string.variableSpeedPump);
                }
                return "unknown";
            }


        }

        /**
         * Unknown codes decode to off.
         */
        public enum PoolProgramMode {
            off(0), on(1), auto(2);

            private int intValue;

            PoolProgramMode(int Mode) {
                intValue = Mode;
            }

            public static PoolProgramMode fromIntValue(int Mode) {
                PoolProgramMode result = off;

                for (PoolProgramMode s : values()) {
                    if (s.intValue == Mode) {
                        result = s;
                        break;
                    }
                }

                return result;
            }

            public int getIntValue() {
                return intValue;
            }
        }

        /**
         * Local layout keys. The windows and temperatureSchedules arrays are written under these
         * local constants by both encoders, and several web keys below share the same strings.
         */
        private static final String JSON_CTES_NAME = "name";
        private static final String JSON_CTES_WINDOWS = "windows";
        private static final String JSON_CTES_VARIABLE_SPEED_WINDOWS = "variableSpeedWindows";
        private static final String JSON_CTES_MANUAL_DURATION = "manualDuration";
        private static final String JSON_CTES_STATE = "state";
        private static final String JSON_CTES_REMAINING_DURATION = "remainingDuration";
        private static final String JSON_CTES_PAUSE_DAYS = "pauseDays";
        private static final String JSON_CTES_PROGRAM_TYPE = "programType";
        private static final String JSON_CTES_FILTERING_DURATION = "filteringDuration";
        private static final String JSON_CTES_MODE = "mode";
        private static final String JSON_CTES_RULE = "rule";
        private static final String JSON_CTES_SENT_AT = "sentAt";
        private static final String JSON_CTES_UPDATED_AT = "realyUpdatedAt";
        private static final String JSON_CTES_ADAPT_OFFSET = "adaptOffset";
        private static final String JSON_CTES_TEMPERATURE_SCHEDULES = "temperatureSchedules";
        private static final String JSON_CTES_TEMPERATURE_THRESHOLD_INACTIVE = "temperatureThresholdInactive";
        private static final String JSON_CTES_TEMPERATURE_THRESHOLD_ACTIVE = "temperatureThresholdActive";
        private static final String JSON_CTES_TEMPERATURE_HYSTERESIS = "temperatureHysteresis";
        private static final String JSON_CTES_LOW_TEMPERATURE_THRESHOLDS = "lowTemperatureThresholds";
        private static final String JSON_CTES_HIGH_TEMPERATURE_THRESHOLDS = "highTemperatureThresholds";
        private static final String JSON_CTES_IS_SHUTTER_DEPENDANT = "isShutterDependant";
        private static final String JSON_CTES_AUXILIARY_CYCLIC_DURATION = "auxiliaryCyclicDuration";
        private static final String JSON_CTES_AUXILIARY_SPEED = "auxiliarySpeed";
        private static final String JSON_CTES_ON_SPEED = "onSpeed";
        private static final String JSON_CTES_DEFAULT_PROGRAM_SPEED = "defaultProgramSpeed";
        private static final String JSON_CTES_FROST_FREE_SPEED = "frostFreeSpeed";
        private static final String JSON_CTES_SPEED_SEQUENCE = "speedSequence";
        private static final String JSON_CTES_MICRO_FILTERING_SPEED = "microFilteringSpeed";
        private static final String JSON_CTES_MICRO_FILTERING_PERIOD = "microFilteringPeriod";
        private static final String JSON_CTES_MICRO_FILTERING_DURATION = "microFilteringDuration";
        private static final String JSON_CTES_MICRO_FILTERING_TEMPERATURE = "microFilteringTemperature";
        private static final String JSON_CTES_FORCES_FILTERING = "forcesFiltering";
        public static final String JSON_CTES_METADATA = "metadata";

        /**
         * Web layout keys. Type, mode, rule, speeds and micro-filtering values live inside the
         * nested "programCharacteristics" object, while name, lists, metadata, thresholds and id
         * sit at the top level.
         */
        public static final String JSON_CTES_WEB_METADATA = "metadata";
        private static final String JSON_CTES_WEB_NAME = "name";
        private static final String JSON_CTES_WEB_TYPE = "programType";
        private static final String JSON_CTES_WEB_MODE = "mode";
        private static final String JSON_CTES_WEB_RULE = "rule";
        private static final String JSON_CTES_WEB_CHARAC = "programCharacteristics";
        private static final String JSON_CTES_WEB_STATE = "state";
        private static final String JSON_CTES_WEB_REMAINING_DURATION = "remainingDuration";
        private static final String JSON_CTES_WEB_PAUSE_DAYS = "pauseDays";
        private static final String JSON_CTES_WEB_ID = "id";
        private static final String JSON_CTES_WEB_AUTO_TEMPERATURE_DURATION_OFFSET = "automaticWithTemperatureDurationOffset";
        private static final String JSON_CTES_WEB_ADAPT_OFFSET = "adaptOffset";
        private static final String JSON_CTES_WEB_AUTO_TEMPERATURE = "automaticWithTemperature";
        private static final String JSON_CTES_WEB_MANUAL_DURATION = "manualDuration";
        private static final String JSON_CTES_WEB_TEMPERATURE_THRESHOLD_INACTIVE = "temperatureThresholdInactive";
        private static final String JSON_CTES_WEB_TEMPERATURE_THRESHOLD_ACTIVE = "temperatureThresholdActive";
        private static final String JSON_CTES_WEB_TEMPERATURE_HYSTERESIS = "temperatureHysteresis";
        private static final String JSON_CTES_WEB_VARIABLE_SPEED_WINDOWS = "variableSpeedWindows";
        private static final String JSON_CTES_WEB_IS_SHUTTER_DEPENDANT = "isShutterDependant";
        private static final String JSON_CTES_WEB_AUXILIARY_CYCLIC_DURATION = "auxiliaryCyclicDuration";
        private static final String JSON_CTES_WEB_AUXILIARY_SPEED = "auxiliarySpeed";
        private static final String JSON_CTES_WEB_DEFAULT_PROGRAM_SPEED = "defaultProgramSpeed";
        private static final String JSON_CTES_WEB_ON_SPEED = "onSpeed";
        private static final String JSON_CTES_WEB_FROST_FREE_SPEED = "frostFreeSpeed";
        private static final String JSON_CTES_WEB_SPEED_SEQUENCE = "speedSequence";
        private static final String JSON_CTES_WEB_MICRO_FILTERING_SPEED = "microFilteringSpeed";
        private static final String JSON_CTES_WEB_MICRO_FILTERING_PERIOD = "microFilteringPeriod";
        private static final String JSON_CTES_WEB_MICRO_FILTERING_DURATION = "microFilteringDuration";
        private static final String JSON_CTES_WEB_MICRO_FILTERING_TEMPERATURE = "microFilteringTemperature";
        private static final String JSON_CTES_WEB_FORCES_FILTERING = "forcesFiltering";

        /**
         * Slot position in PoolProgramming.mPrograms; it decides the type doReset restores and the
         * types getAvailableProgramTypes offers, and no copy or decode method changes it.
         */
        public int index;
        public String mName;
        public PoolWindow[] mWindows;
        public ArrayList<PoolWindow> mVariableSpeedWindows;
        public int manualDuration;  // durée config en minutes
        /**
         * Run status, set by decoding, resetStatus and PoolProgramming.copyStatusTo rather than by
         * copyFieldsTo.
         */
        public PoolProgramState state;
        public int remainingDuration; // durée lecture en minutes

        public int pauseDays;
        public int filteringDuration;   // durée config en minutes reelle.
        public PoolProgramMode mode;
        public PoolProgramRule rule;
        public int adaptOffset;  // offset de changement de plage en mode thermiquement adaptatif
        public boolean frostFree;

        public String sentAt;
        public String updatedAt;
        /**
         * Fixed array of MAX_TEMPERATURE_SCHEDULES entries; used entries are moved to the front by
         * sortTemperatureSchedules.
         */
        public TemperatureSchedule[] temperatureSchedules;

        /**
         * Integer.MAX_VALUE means unset for the three threshold fields; the web layout sends unset
         * ones as null.
         */
        public int temperatureThresholdInactive;
        public int temperatureThresholdActive;
        public int temperatureHysteresis;
        /**
         * Not assigned by the constructor, doReset, the copy methods or the JSON methods here;
         * only the two sort methods below read them.
         */
        public ArrayList<TemperatureThreshold> lowTemperatureThresholds;
        public ArrayList<TemperatureThreshold> highTemperatureThresholds;

        public int auxiliaryCyclicDuration;

        public PoolProgramType programType;
        /**
         * Tri-state override: null means the PoolProgramType default applies, while true or false
         * answers both forcesFiltering() and isFilteringDependant().
         */
        public Boolean forcesFiltering;
        /**
         * Free-form object; this class reads only its "treatmentType" entry. Copying shares the
         * same object, and comparisons treat two programs as equal here only when both hold the
         * same object or both hold null.
         */
        public JSONObject metadata;

        public boolean isShutterDependant;
        /**
         * Speed fields use -1 for unset.
         */
        public int auxiliarySpeed;
        public int defaultProgramSpeed;
        public int onSpeed;
        public int frostFreeSpeed;
        public int speedSequence;
        public int microFilteringSpeed;
        public int microFilteringPeriod;
        public int microFilteringTemperature;
        public int microFilteringDuration;
        /**
         * Server-side id; empty until decoded, and jsonIJCEncode sends it only when non-empty.
         */
        public String mId;

        /**
         * An explicit forcesFiltering value answers this too, so setting it to true also marks the
         * program as filtering-dependant even when its type is not.
         */
        public boolean isFilteringDependant() {
            if (forcesFiltering != null) {
                return forcesFiltering.booleanValue();
            }
            return programType.isFilteringDependant();
        }

        public boolean forcesFiltering() {
            if (forcesFiltering != null) {
                return forcesFiltering.booleanValue();
            }
            return programType.forcesFiltering();
        }

        /**
         * index is stored and the arrays are allocated before doReset runs, because doReset reads
         * index to pick the type and iterates the arrays; doReset then overwrites most of the
         * values set above.
         */
        public PoolProgram(int index) {
            manualDuration = 0; // durée config en minutes
            state = PoolProgramState.inactive;
            remainingDuration = 0; // durée lecture en minutes
            pauseDays = 0;
            filteringDuration = 0;  // durée config en minutes reelle.
            mode = PoolProgramMode.off;
            programType = PoolProgramType.undefined;
            rule = PoolProgramRule.time;
            adaptOffset = 0;  // offset de changement de plage en mode thermiquement adaptatif
            frostFree = false;
            temperatureThresholdInactive = Integer.MAX_VALUE;
            temperatureThresholdActive = Integer.MAX_VALUE;
            temperatureHysteresis = Integer.MAX_VALUE;
            auxiliarySpeed = -1;
            defaultProgramSpeed = -1;
            onSpeed = -1;
            frostFreeSpeed = -1;
            speedSequence = -1;
            microFilteringSpeed = -1;
            microFilteringPeriod = -1;
            microFilteringTemperature = -1;
            microFilteringDuration = -1;
            metadata = null;
            this.index = index;
            mId = "";

            mWindows = new PoolWindow[MAX_WINDOWS];
            for (int i = 0; i < mWindows.length; ++i) {
                mWindows[i] = new PoolWindow();
            }

            mVariableSpeedWindows = new ArrayList<>();

            temperatureSchedules = new TemperatureSchedule[MAX_TEMPERATURE_SCHEDULES];
            for (int i = 0; i < temperatureSchedules.length; ++i) {
                temperatureSchedules[i] = new TemperatureSchedule();
            }

            doReset();
        }

        /**
         * Slot 0 always becomes a pool pump and every other slot undefined, so after this call
         * slot 0 does not pass isReset, whose first check is an undefined type.
         */
        public void doReset() {

            if (index != 0) {
                programType = PoolProgramType.undefined;
            } else {
                programType = PoolProgramType.poolPump;
            }

            for (PoolWindow w : mWindows)
                w.doReset();

            mVariableSpeedWindows.clear();

            for (TemperatureSchedule t : temperatureSchedules)
                t.doReset();

            mName = "";
            manualDuration = 0; // durée config en minutes
            state = PoolProgramState.inactive;
            remainingDuration = 0; // durée lecture en minutes
            filteringDuration = 0;  // durée config en minutes reelle.
            mode = PoolProgramMode.off;
            rule = PoolProgramRule.time;
            pauseDays = 0;
            isShutterDependant = false;
            auxiliaryCyclicDuration = 0;
            temperatureHysteresis = Integer.MAX_VALUE;
            temperatureThresholdInactive = Integer.MAX_VALUE;
            temperatureThresholdActive = Integer.MAX_VALUE;
            auxiliarySpeed = -1;
            defaultProgramSpeed = -1;
            onSpeed = -1;
            frostFreeSpeed = -1;
            speedSequence = -1;
            microFilteringSpeed = -1;
            microFilteringPeriod = -1;
            microFilteringTemperature = -1;
            microFilteringDuration = -1;
            forcesFiltering = null;
            metadata = null;
        }

        /**
         * A treatment program whose metadata treatmentType equals the pH code gets the pH
         * regulation label; every other program uses its type's default name.
         */
        public String getDefaultName() {
            if((programType == PoolProgramType.poolTreatment) && (metadata != null) && (metadata.optString("treatmentType").equals(TreatmentType.pH.getStringValue())))
                return App.getInstance().getString(R.string.phRegulation);

            return programType.getDefaultName();
        }

        /**
         * Slot 0 may only hold a pool pump, slots 1 and 2 any auxiliary type or undefined, and
         * slot 3 gets an empty list.
         */
        public ArrayList<PoolProgramType> getAvailableProgramTypes() {
            ArrayList<PoolProgramType> result = new ArrayList<>();

            switch (index) {
                case 0:
                    result.add(PoolProgramType.poolPump);
                    break;
                case 1:
                case 2:
                    result.add(PoolProgramType.lighting);
                    result.add(PoolProgramType.poolTreatment);
                    result.add(PoolProgramType.poolRobot);
                    result.add(PoolProgramType.heatPump);
                    result.add(PoolProgramType.backwash);
                    result.add(PoolProgramType.genericPoolAuxiliary);
                    result.add(PoolProgramType.undefined);
                    break;
                default:
                    break;
            }

            return result;
        }

        /**
         * For rules other than variableSpeed this sorts mWindows in place, which pushes windows
         * with both times at -1 to the end, then counts leading windows until the first reset one
         * or the first without a start. Variable-speed programs return the list size instead.
         */
        public int getNumberOfSettedWindows() {
            int result = 0;

            if (rule != PoolProgramRule.variableSpeed) {
                // Indices into mWindows change here, so callers must read mWindows by index only
                // after this call, as jsonEncode and matrixify do through their loop conditions.
                sortWindows();

                for (int i = 0; i < mWindows.length; ++i) {
                    if (mWindows[i].isReset())
                        break;

                    if (mWindows[i].start == -1)
                        break;

                    ++result;
                }
            } else {
                result = mVariableSpeedWindows.size();
            }

            return result;
        }

        /**
         * Sorts temperatureSchedules so used entries come first, then counts until the first reset
         * one; like getNumberOfSettedWindows it reorders the array it reports on.
         */
        public int getNumberOfSettedSchedules() {
            int result = 0;

            sortTemperatureSchedules();

            for (int i = 0; i < temperatureSchedules.length; ++i) {
                if (temperatureSchedules[i].isReset())
                    break;

                ++result;
            }

            return result;
        }

        /**
         * Builds a status picture for one program. When CommunicationData.isCommunicating(product)
         * is false, an active auto program gets the automatic badge and a manual or boost program
         * the manual badge, and the product picture then switches to its _option variant. The
         * layers are flattened to a bitmap and tinted with a blue gradient for a running program
         * or plain grey otherwise.
         */
        public static Bitmap getStatusDrawable(Product product, PoolProgram program) {
            int productPictoId = 0;
            int statusPictoId = 0;
            Drawable productPicto = null;
            Drawable statusPicto = null;

            if(product!=null) {
                PoolProgram[] mPrograms = product.poolProgramming.mPrograms;
                int nbMaxPrograms = mPrograms.length;


                for (int i = 0; i < nbMaxPrograms; i ++) {
                    if (mPrograms[i].programType == PoolProgramming.PoolProgram.PoolProgramType.poolPump) {
                        break;
                    }
                }
            }

            boolean isCommunicating = CommunicationData.isCommunicating(product);

            if (!isCommunicating) {
                // frostFree and inactive programs get no badge; an active program gets one only in
                // auto mode.
                switch (program.state) {
                    case active:
                        if (program.mode == PoolProgramMode.auto) {
                            statusPictoId = R.drawable.picto_automatic_small;
                        }
                        break;
                    case manual:
                    case boost:
                        statusPictoId = R.drawable.picto_manual_small;
                        break;
                    case inactive:
                        break;
                }
            }

            switch (program.programType) {
                case undefined:
                    productPictoId = (statusPictoId != 0) ? R.drawable.picto_equipement_option : R.drawable.picto_equipement;
                    break;
                case lighting:
                    productPictoId = (statusPictoId != 0) ? R.drawable.picto_projecteur_option : R.drawable.picto_projecteur;
                    break;
                case genericPoolAuxiliary:
                    productPictoId = (statusPictoId != 0) ? R.drawable.picto_equipement_option : R.drawable.picto_equipement;
                    break;
                case poolRobot:
                    productPictoId = (statusPictoId != 0) ? R.drawable.picto_robot_option : R.drawable.picto_robot;
                    break;
                case heatPump:
                    productPictoId = (statusPictoId != 0) ? R.drawable.picto_pac_option : R.drawable.picto_pac;
                    break;
                case poolTreatment:
                    productPictoId = (statusPictoId != 0) ? R.drawable.picto_electrolyseur_option : R.drawable.picto_electrolyseur;

                    // A pH treatment takes the pH pump picture whether or not a badge was chosen.
                    if((program.metadata != null) && (program.metadata.optString("treatmentType").equals(TreatmentType.pH.getStringValue())))
                        productPictoId = R.drawable.ph_pump;

                    break;
                case poolPump:
                    productPictoId = (statusPictoId != 0) ? R.drawable.picto_filtration_option : R.drawable.picto_filtration;
                    break;
                // Backwash never shows a badge, even when one was chosen above.
                case backwash:
                    productPictoId = R.drawable.picto_backwash;
                    statusPictoId = 0;
                    break;
            }

            if (statusPictoId != 0) {
                statusPicto = ContextCompat.getDrawable(App.getInstance(), statusPictoId);
            }
            productPicto = ContextCompat.getDrawable(App.getInstance(), productPictoId);

            LayerDrawable ld;
            if (statusPicto != null) {
                // LayerDrawable draws its layers in array order, so the badge lies beneath the
                // product picture.
                ld = new LayerDrawable(new Drawable[]{statusPicto, productPicto});
            } else {
                ld = new LayerDrawable(new Drawable[]{productPicto});
            }

            Bitmap result;
            // Blue only when the program is not inactive and isCommunicating is false; every other
            // case is grey.
            if ((program.state != PoolProgramState.inactive) && (!isCommunicating)) {
                result = Utilitaires.addGradient(Utilitaires.drawableToBitmap(ld), ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_light), ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_dark));
            } else {
                result = Utilitaires.addGradient(Utilitaires.drawableToBitmap(ld), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray), ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray));
            }

            return result;
        }

        /**
         * Ascending speed; Collections.sort is stable, so windows with the same speed keep their
         * list order.
         */
        public ArrayList<PoolWindow> sortVariableSpeedWindows() {   // on duplique le tableau pour garder mVariableSpeedWindows intact
            ArrayList<PoolWindow> result = new ArrayList<>();

            for (int i = 0; i < mVariableSpeedWindows.size(); i++) {
                result.add(mVariableSpeedWindows.get(i));
            }

            Collections.sort(result, new Comparator<Object>() {
                @Override
                public int compare(Object o, Object o1) {
                    int thisSpeed = ((PoolWindow) o).getSpeed();
                    int otherSpeed = ((PoolWindow) o1).getSpeed();
                    return Integer.compare(thisSpeed, otherSpeed);
                }
            });

            return result;
        }

        /**
         * Windows are copied slot by slot into other's existing PoolWindow objects, variable-speed
         * windows into new objects, schedules through TemperatureSchedule.copyFieldsTo, and
         * metadata by reference; state, remainingDuration and index are not copied.
         */
        public void copyFieldsTo(PoolProgram other) {
            other.mName = mName;
            other.programType = programType;
            other.mode = mode;
            other.rule = rule;
            other.adaptOffset = adaptOffset;
            other.filteringDuration = filteringDuration;
            other.manualDuration = manualDuration;

            for (int i = 0; i < mWindows.length; i++)
                mWindows[i].copyFieldsTo(other.mWindows[i]);

            other.mVariableSpeedWindows.clear();
            for (PoolWindow pw: mVariableSpeedWindows) {
                PoolWindow npw = new PoolWindow();
                pw.copyFieldsTo(npw);

                other.mVariableSpeedWindows.add(npw);
            }

            for (int i = 0; i < temperatureSchedules.length; i++)
                temperatureSchedules[i].copyFieldsTo(other.temperatureSchedules[i]);

            other.isShutterDependant = isShutterDependant;
            other.auxiliaryCyclicDuration = auxiliaryCyclicDuration;
            other.temperatureThresholdInactive = temperatureThresholdInactive;
            other.temperatureThresholdActive = temperatureThresholdActive;
            other.temperatureHysteresis = temperatureHysteresis;
            other.auxiliarySpeed = auxiliarySpeed;
            other.defaultProgramSpeed = defaultProgramSpeed;
            other.onSpeed = onSpeed;
            other.frostFreeSpeed = frostFreeSpeed;
            other.speedSequence = speedSequence;
            other.microFilteringSpeed = microFilteringSpeed;
            other.microFilteringPeriod = microFilteringPeriod;
            other.microFilteringDuration = microFilteringDuration;
            other.microFilteringTemperature = microFilteringTemperature;
            other.forcesFiltering = forcesFiltering;
            other.metadata = metadata;
        }

        /**
         * Fields first, then windows by slot, variable-speed windows by list position and
         * schedules by slot, so the same content in a different order counts as different; the
         * count methods sort in place and settle the order.
         */
        public boolean isDifferent(PoolProgram p) {

            if (!p.mName.equals(this.mName) || p.programType != this.programType || p.mode != this.mode || p.rule != this.rule || p.adaptOffset != this.adaptOffset || p.filteringDuration != this.filteringDuration || p.manualDuration != this.manualDuration|| p.isShutterDependant != this.isShutterDependant|| p.auxiliaryCyclicDuration != this.auxiliaryCyclicDuration|| (p.temperatureThresholdInactive != this.temperatureThresholdInactive)
                    || (p.temperatureThresholdActive != this.temperatureThresholdActive) || (p.temperatureHysteresis != this.temperatureHysteresis) || (p.defaultProgramSpeed != this.defaultProgramSpeed) || (p.onSpeed != this.onSpeed) || (p.frostFreeSpeed != this.frostFreeSpeed) || (p.microFilteringSpeed != this.microFilteringSpeed) || (p.speedSequence != this.speedSequence) || (p.auxiliarySpeed != this.auxiliarySpeed)
                    || (p.microFilteringDuration != this.microFilteringDuration) || (p.microFilteringPeriod != this.microFilteringPeriod) || (p.microFilteringTemperature != this.microFilteringTemperature) || (p.forcesFiltering != this.forcesFiltering) || (p.metadata != this.metadata))
                return true;

            for (int i = 0; i < mWindows.length; i++)
                if (mWindows[i].isDifferent(p.mWindows[i]))
                    return true;

            if (p.mVariableSpeedWindows.size() != mVariableSpeedWindows.size())
                return true;
            for (int i = 0; i < mVariableSpeedWindows.size(); i++)
                if (mVariableSpeedWindows.get(i).isDifferent(p.mVariableSpeedWindows.get(i)))
                    return true;

            for (int i = 0; i < temperatureSchedules.length; i++)
                if (temperatureSchedules[i].isDifferent(p.temperatureSchedules[i]))
                    return true;

            return false;
        }

        /**
         * Same checks as isDifferent except that manualDuration is left out.
         */
        public boolean isProgrammingDifferent(PoolProgram p) {

            if (!p.mName.equals(this.mName) || p.programType != this.programType || p.mode != this.mode || p.rule != this.rule || p.adaptOffset != this.adaptOffset || p.filteringDuration != this.filteringDuration
                    || p.isShutterDependant != this.isShutterDependant|| p.auxiliaryCyclicDuration != this.auxiliaryCyclicDuration|| (p.temperatureThresholdInactive != this.temperatureThresholdInactive)
                    || (p.temperatureThresholdActive != this.temperatureThresholdActive) || (p.temperatureHysteresis != this.temperatureHysteresis) || (p.defaultProgramSpeed != this.defaultProgramSpeed) || (p.onSpeed != this.onSpeed)
                    || (p.frostFreeSpeed != this.frostFreeSpeed) || (p.microFilteringSpeed != this.microFilteringSpeed) || (p.speedSequence != this.speedSequence) || (p.auxiliarySpeed != this.auxiliarySpeed)
                    || (p.microFilteringDuration != this.microFilteringDuration) || (p.microFilteringPeriod != this.microFilteringPeriod) || (p.microFilteringTemperature != this.microFilteringTemperature) || (p.forcesFiltering != this.forcesFiltering) || (p.metadata != this.metadata))
                return true;

            for (int i = 0; i < mWindows.length; i++)
                if (mWindows[i].isDifferent(p.mWindows[i]))
                    return true;

            if (p.mVariableSpeedWindows.size() != mVariableSpeedWindows.size())
                return true;
            for (int i = 0; i < mVariableSpeedWindows.size(); i++)
                if (mVariableSpeedWindows.get(i).isDifferent(p.mVariableSpeedWindows.get(i)))
                    return true;

            for (int i = 0; i < temperatureSchedules.length; i++)
                if (temperatureSchedules[i].isDifferent(p.temperatureSchedules[i]))
                    return true;

            return false;
        }

        /**
         * Reset needs an undefined type, zero offset and durations, mode off, no shutter
         * dependency, every window and schedule reset, no variable-speed windows, and -1 in each
         * speed and micro-filtering field tested below.
         */
        public boolean isReset() {

            if (programType != PoolProgramType.undefined)
                return false;
            else if ((adaptOffset != 0) || (manualDuration != 0) || (mode != PoolProgramMode.off) ||  (auxiliaryCyclicDuration != 0) || isShutterDependant)
                return false;

            for (int i = 0; i < mWindows.length; i++)
                if (!mWindows[i].isReset())
                    return false;

            if (mVariableSpeedWindows.size() != 0)
                return false;

            for (int i = 0; i < temperatureSchedules.length; i++)
                if (!temperatureSchedules[i].isReset())
                    return false;

            if ( ((onSpeed != -1)
                            || (frostFreeSpeed != -1)
                            || (microFilteringSpeed != -1)
                            || (speedSequence != -1)
                            || (auxiliarySpeed != -1))
                    || (microFilteringPeriod != -1)
                    || (microFilteringTemperature != -1)
                    || (microFilteringDuration != -1) )
                return false;

            return true;
        }

        /**
         * Orders windows by start minute and puts those whose start and end are both -1 last; the
         * stable sort keeps ties in place, and the result is written back into mWindows.
         */
        public void sortWindows() {
            ArrayList<PoolWindow> sortedWindows = new ArrayList<>();
            for (int i = 0; i < mWindows.length; ++i) {
                sortedWindows.add(mWindows[i]);
            }

            Collections.sort(sortedWindows, new Comparator<Object>() {
                @Override
                public int compare(Object o, Object o1) {
                    int result;

                    int[] thisStart = new int[1];
                    int[] thisEnd = new int[1];
                    int[] otherStart = new int[1];
                    int[] otherEnd = new int[1];

                    ((PoolWindow) o).getTime(thisStart, thisEnd);
                    ((PoolWindow) o1).getTime(otherStart, otherEnd);

                    if ((thisStart[0] == -1) && (thisEnd[0] == -1) && (otherStart[0] == -1) && (otherEnd[0] == -1))
                        result = 0;
                    else if ((thisStart[0] == -1) && (thisEnd[0] == -1))
                        result = 1;
                    else if ((otherStart[0] == -1) && (otherEnd[0] == -1))
                        result = -1;
                    else if (thisStart[0] < otherStart[0])
                        result = -1;
                    else
                        result = (thisStart[0] == otherStart[0]) ? (0) : (1);

                    return result;
                }
            });

            for (int i = 0; i < mWindows.length; ++i) {
                mWindows[i] = sortedWindows.get(i);
            }
        }

        /**
         * Takes a Calendar day (Sunday = 1) and returns minutes of running on that day. For the
         * time and temperature rules, windows 480–600 and 1320–120 ticked on Wednesday (Calendar
         * 4, bit 2) give 120 + 240 = 360.
         */
        public int getTotalWindowsDurationFor(int day) {
            int result = 0;

            // conversion du jour Calendar (dimanche = 1) vers l'index du masque de jours (lundi = 0)
            day += -2;
            // Sunday (1) becomes -1 and wraps to 6; Monday (2) becomes 0.
            if (day < 0)
                day += 7;

            if (rule == PoolProgramRule.variableSpeed) {
                // Variable-speed time comes from the weekly matrix, which counts each 10-minute
                // slot once however many windows cover it.
                int[][] matrix = matrixify();
                result = getWindowsDayDurationFromMatrix(day, matrix);
            } else {
                int dayMask = 1 << day;
                // Other rules sum getDuration over the set windows whose mask has the day's bit;
                // the loop condition re-sorts mWindows before each read.
                for (int i = 0; i < getNumberOfSettedWindows(); i++) {
                    if (0 != (mWindows[i].getDays() & dayMask)) {
                        result += mWindows[i].getDuration();
                    }
                }
            }
            return result;
        }

        /**
         * Highest value first.
         */
        public void sortLowTemperatureThresholds() {

            Collections.sort(lowTemperatureThresholds, new Comparator<Object>() {
                @Override
                public int compare(Object o, Object o1) {
                    return (((TemperatureThreshold) o).value > ((TemperatureThreshold) o1).value) ? (-1) : ((((TemperatureThreshold) o).value == ((TemperatureThreshold) o1).value) ? (0) : (1));
                }
            });
        }

        /**
         * Lowest value first.
         */
        public void sortHighTemperatureThresholds() {
            Collections.sort(highTemperatureThresholds, new Comparator<Object>() {
                @Override
                public int compare(Object o, Object o1) {
                    return (((TemperatureThreshold) o).value < ((TemperatureThreshold) o1).value) ? (-1) : ((((TemperatureThreshold) o).value == ((TemperatureThreshold) o1).value) ? (0) : (1));
                }
            });
        }

        /**
         * Only separates used schedules from reset ones; the stable sort keeps the relative order
         * inside each group.
         */
        public void sortTemperatureSchedules() {
            ArrayList<TemperatureSchedule> sortedSchedules = new ArrayList<>();
            for (int i = 0; i < temperatureSchedules.length; ++i) {
                sortedSchedules.add(temperatureSchedules[i]);
            }

            Collections.sort(sortedSchedules, new Comparator<Object>() {
                @Override
                public int compare(Object o, Object o1) {
                    int result = 0;

                    TemperatureSchedule thisSlot = ((TemperatureSchedule) o);
                    TemperatureSchedule otherSlot = ((TemperatureSchedule) o1);

                    if (thisSlot.isReset() && !otherSlot.isReset())
                        result = 1;
                    else if (!thisSlot.isReset() && otherSlot.isReset())
                        result = -1;

                    return result;
                }
            });

            for (int i = 0; i < temperatureSchedules.length; ++i) {
                temperatureSchedules[i] = sortedSchedules.get(i);
            }
        }

        /**
         * Removes the days of the schedule at forIndex from every other schedule, so no other
         * schedule keeps one of its days: a reference mask 0b0000011 turns another schedule's
         * 0b0000110 into 0b0000100.
         */
        public void uncheckDaysIfNeeded(int forIndex) {
            TemperatureSchedule referenceSlot = temperatureSchedules[forIndex];

            for (int i = 0; i < temperatureSchedules.length; ++i) {
                if (i != forIndex) {
                    TemperatureSchedule tempSlot = temperatureSchedules[i];
                    tempSlot.days &= ~referenceSlot.days;
                }
            }
        }

        public JSONObject getMetadata() {
            return metadata;
        }

        public void setMetadata(JSONObject metadata) {
            this.metadata = metadata;
        }

        /**
         * Converts a Calendar day as getTotalWindowsDurationFor does and returns the first
         * schedule in array order whose mask has that bit, or null when none does.
         */
        public TemperatureSchedule getFilteringScheduleFor(int day) {
            TemperatureSchedule result = null;

            day += -2;
            if (day < 0)
                day += 7;

            int dayMask = 1 << day;

            for (int i = 0; i < temperatureSchedules.length; i++) {
                if (0 != (temperatureSchedules[i].days & dayMask)) {
                    result = temperatureSchedules[i];
                    break;
                }
            }

            return result;
        }

        /**
         * Tells whether a window runs at refTime, in minutes of the day; the end bound is
         * exclusive, and a window with a negative start never runs.
         */
        public boolean isWindowActiveAtTime(PoolWindow win, int refTime) {

            int start = win.start;
            int end = win.end;

            // An end of 0 means midnight at the end of the day, so 1320–0 behaves as 1320–1440.
            end = (end==0)?(1440):(end);

            if (start < 0)
                return false;

            // With an off time set, the window repeats on/60 minutes running and off/60 minutes
            // stopped from its start: on 1800 and off 1800 give a 60-minute cycle, so 500 (20
            // minutes in) is running and 520 (40 minutes in) is not. Windows that wrap midnight
            // skip the cycle.
            if ((start < end) && win.getOff() != -1)
                return ((refTime >= start) && (refTime < end) && ((refTime - start)%((win.getOn()/60) + (win.getOff()/60)) < win.getOn()/60));// end exclut
            else if (start < end)
                return ((refTime >= start) && (refTime < end));
            else
                return ((refTime >= start) || (refTime < end)); // end exclut
        }

        /**
         * Builds a 7 x 12 table of hour masks, one row per day (row 0 = Monday), where bit h of a
         * cell stands for hour h. Column meaning depends on rule: the temperature rule uses it as
         * a position in a schedule's index list, variable speed uses columns 0–5 and 6–11 as two
         * bit planes for 10-minute slots, and the time rule uses it as the 5-minute slot within
         * the hour.
         */
        public int[][] matrixify() {

            int daysInWeek = 7;
            //Init matrix
            int[][] matrix = new int[daysInWeek][12];

            if (rule == PoolProgramRule.temperature) {
                for (int day = 0; day < daysInWeek; day++) {
                    for (TemperatureSchedule schedule : temperatureSchedules) {
                        // Only the first schedule in array order that covers the day is used; the
                        // break below skips the others.
                        if (0 != (schedule.days & (1 << day))) {
                            for (int roundedPos = 0; roundedPos < 12 && roundedPos < schedule.indexes.size(); roundedPos++) {

                                // adaptOffset / 60 shifts the threshold index: 120 adds 2, 90 adds
                                // 1 (integer division) and -60 subtracts 1, and the result is
                                // clamped to the thresholds list.
                                int currentIndex = schedule.getIndexAtPosition(roundedPos) + adaptOffset / 60;
                                if (currentIndex < 0) {
                                    currentIndex = 0;
                                } else if (currentIndex >= schedule.thresholds.size()) {
                                    currentIndex = schedule.thresholds.size() - 1;
                                }

                                ArrayList<TimeRange> ranges = schedule.getThresholdAtIndex(currentIndex);
                                for (TimeRange range : ranges) {
                                    for (int h = 0; h < 24; h++) {
                                        // Only the first minute of each hour is tested, so a range
                                        // covers hour h when h * 60 lies inside it: 450–600 sets
                                        // hours 8 and 9 but not 7.
                                        if (isTimeInside(h * 60, range.start, range.end)) {
                                            matrix[day][roundedPos] |= (1 << h);
                                        }
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
            } else if (rule == PoolProgramRule.variableSpeed) {
                ArrayList<PoolWindow> sortedWindows = new ArrayList<>(mVariableSpeedWindows);

                // Ascending speed order applies higher speeds last, so where windows overlap the
                // higher speed's bits win.
                Collections.sort(sortedWindows, (o1, o2) -> Integer.compare(o1.getSpeed(), o2.getSpeed()));

                for (PoolWindow window : sortedWindows) {
                    for (int day = 0; day < daysInWeek; day++) {
                        if (0 != (window.getDays() & (1 << day))) {
                            for (int h = 0; h < 24; ++h) {
                                for (int m = 0; m < 60; m += 10) {
                                    if (isWindowActiveAtTime(window, h * 60 + m)) {
                                        // Two bits per 10-minute slot encode the speed: low plane
                                        // only = 1, high plane only = 2, both = 3. A Monday
                                        // 08:00–09:00 speed-2 window clears bit 8 in columns 0–5
                                        // and sets it in columns 6–11 of row 0. Any other speed
                                        // adds nothing.
                                        switch (window.getSpeed()) {
                                            case 1:
                                                matrix[day][m / 10] |= (1 << h);
                                                break;
                                            case 2:
                                                matrix[day][m / 10] &= ~(1 << h);
                                                matrix[day][m / 10 + 6] |= (1 << h);
                                                break;
                                            case 3:
                                                matrix[day][m / 10] |= (1 << h);
                                                matrix[day][m / 10 + 6] |= (1 << h);
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Time rule: each set window marks 5-minute slots, so 08:00–08:30 (480–510) sets
                // bit 8 in columns 0–5 of every ticked day.
                for (int i = 0; i < getNumberOfSettedWindows(); ++i) {
                    PoolWindow window = mWindows[i];
                    for (int day = 0; day < daysInWeek; day++) {
                        if (0 != (window.getDays() & (1 << day))) {
                            for (int h = 0; h < 24; ++h) {
                                for (int m = 0; m < 60; m += 5) {
                                    if (isWindowActiveAtTime(window, h * 60 + m)) {
                                        matrix[day][m / 5] |= (1 << h);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return matrix;
        }

        /**
         * Counts 10-minute slots where either bit plane is set, matching the variable-speed
         * layout, and adds 10 minutes for each: the Monday 08:00–09:00 speed-2 window fills 6
         * slots and gives 60.
         */
        public int getWindowsDayDurationFromMatrix(int day, int[][] matrix) {
            int[] matrixDay = matrix[day];
            int result = 0;

            for (int hour = 0; hour < 24; ++hour) {
                for (int min = 0; min < 60; min += 10) {
                    if ((0 != (matrixDay[min / 10] & (1 << hour))) || (0 != (matrixDay[min / 10 + 6] & (1 << hour))))
                        result += 10;
                }
            }

            return result;
        }

        /**
         * Produces text like [[a, b, ...],\n[c, d, ...]], one bracketed line of decimal cells per
         * day.
         */
        static public String convertMatrixToStringRepresentation(int[][] matrix) {
            String result = "";

            for (int i = 0; i < matrix.length; ++i) {
                if (!result.isEmpty())
                    result += ",\n";

                result += "[";

                String daysLine = "";

                for (int j = 0; j < matrix[i].length; ++j) {
                    if (!daysLine.isEmpty())
                        daysLine += ", ";

                    daysLine += String.valueOf(matrix[i][j]);
                }

                result += daysLine;

                result += "]";
            }

            return "[" + result + "]";
        }

        /**
         * Same table as nested JSON arrays, one inner array per day.
         */
        static public JSONArray convertMatrixToJSONRepresentation(int[][] matrix) {
            JSONArray result = new JSONArray();

            for (int i = 0; i < matrix.length; ++i) {
                JSONArray matrixLine = new JSONArray();

                for (int j = 0; j < matrix[i].length; ++j) {
                    matrixLine.put(matrix[i][j]);
                }

                result.put(matrixLine);
            }

            return result;
        }

        /**
         * Writes only the set windows and schedules, adaptOffset only for a pool pump,
         * forcesFiltering only for a heat pump with an explicit value, and metadata only when
         * present. A null updatedAt or sentAt leaves its key out, since JSONObject.put with a null
         * value removes the mapping. A JSONException is rethrown as a RuntimeException.
         */
        public void jsonEncode(JSONObject json) {
            try {
                json.put(JSON_CTES_NAME, mName);

                JSONArray jwa = new JSONArray();
                // The loop condition calls getNumberOfSettedWindows, and so sorts, before each
                // pass; the sort is stable, so the order stays the same between passes.
                for (int i = 0; i < getNumberOfSettedWindows(); i++) {
                    JSONObject jw = new JSONObject();
                    mWindows[i].jsonEncode(jw);
                    jwa.put(jw);
                }

                json.put(JSON_CTES_WINDOWS, jwa);

                JSONArray vswa = new JSONArray();
                for (PoolWindow pw: mVariableSpeedWindows) {
                    JSONObject vsw = new JSONObject();
                    pw.jsonEncode(vsw);
                    vswa.put(vsw);
                }

                json.put(JSON_CTES_VARIABLE_SPEED_WINDOWS, vswa);
                json.put(JSON_CTES_MANUAL_DURATION, manualDuration);
                json.put(JSON_CTES_STATE, state.getIntValue());
                json.put(JSON_CTES_REMAINING_DURATION, remainingDuration);
                json.put(JSON_CTES_PAUSE_DAYS, pauseDays);
                json.put(JSON_CTES_PROGRAM_TYPE, programType.getIntValue());
                json.put(JSON_CTES_FILTERING_DURATION, filteringDuration);
                json.put(JSON_CTES_MODE, mode.getIntValue());
                json.put(JSON_CTES_RULE, rule.getIntValue());
                json.put(JSON_CTES_IS_SHUTTER_DEPENDANT, isShutterDependant);
                json.put(JSON_CTES_AUXILIARY_CYCLIC_DURATION, auxiliaryCyclicDuration);

                if (programType == PoolProgramType.poolPump)
                    json.put(JSON_CTES_ADAPT_OFFSET, adaptOffset);

                json.put(JSON_CTES_TEMPERATURE_THRESHOLD_INACTIVE, temperatureThresholdInactive);
                json.put(JSON_CTES_TEMPERATURE_THRESHOLD_ACTIVE, temperatureThresholdActive);
                json.put(JSON_CTES_TEMPERATURE_HYSTERESIS, temperatureHysteresis);
                json.put(JSON_CTES_DEFAULT_PROGRAM_SPEED, defaultProgramSpeed);
                json.put(JSON_CTES_ON_SPEED, onSpeed);
                json.put(JSON_CTES_FROST_FREE_SPEED, frostFreeSpeed);
                json.put(JSON_CTES_AUXILIARY_SPEED, auxiliarySpeed);
                json.put(JSON_CTES_SPEED_SEQUENCE, speedSequence);
                json.put(JSON_CTES_MICRO_FILTERING_SPEED, microFilteringSpeed);
                json.put(JSON_CTES_MICRO_FILTERING_DURATION, microFilteringDuration);
                json.put(JSON_CTES_MICRO_FILTERING_PERIOD, microFilteringPeriod);
                json.put(JSON_CTES_MICRO_FILTERING_TEMPERATURE, microFilteringTemperature);

                if (programType == PoolProgramType.heatPump && forcesFiltering != null)
                    json.put(JSON_CTES_FORCES_FILTERING, forcesFiltering);

                if (metadata != null) {
                    json.put(JSON_CTES_METADATA, metadata);
                }

                JSONArray jtsa = new JSONArray();
                for (int i = 0; i < getNumberOfSettedSchedules(); i++) {
                    JSONObject jts = new JSONObject();
                    temperatureSchedules[i].jsonEncode(jts);
                    jtsa.put(jts);
                }

                json.put(JSON_CTES_TEMPERATURE_SCHEDULES, jtsa);

                // The local layout stores mId under the web "id" key.
                json.put(JSON_CTES_WEB_ID, mId);
                json.put(JSON_CTES_UPDATED_AT, updatedAt);
                json.put(JSON_CTES_SENT_AT, sentAt);

            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Writes the web layout: lists and name at the top level, settings nested under
         * programCharacteristics, unset values as null, and the id only when known. State,
         * remaining time and pause days are not part of it, and a JSONException is swallowed.
         */
        public void jsonIJCEncode(JSONObject json) {
            try {
                json.put(JSON_CTES_WEB_NAME, mName);

                JSONArray jwa = new JSONArray();
                // Variable-speed programs send an empty windows array; their windows travel in
                // variableSpeedWindows.
                if (rule != PoolProgramRule.variableSpeed) {
                    for (int i = 0; i < getNumberOfSettedWindows(); i++) {
                        JSONObject jw = new JSONObject();
                        mWindows[i].jsonIJCEncode(jw);
                        jwa.put(jw);
                    }
                }

                json.put(JSON_CTES_WINDOWS, jwa);

                JSONArray vswa = new JSONArray();
                for (PoolWindow pw: mVariableSpeedWindows) {
                    JSONObject vsw = new JSONObject();
                    pw.jsonIJCEncode(vsw);
                    vswa.put(vsw);
                }

                json.put(JSON_CTES_WEB_VARIABLE_SPEED_WINDOWS, vswa);

                JSONArray jtsa = new JSONArray();
                for (int i = 0; i < getNumberOfSettedSchedules(); i++) {
                    JSONObject jts = new JSONObject();
                    temperatureSchedules[i].jsonIJCEncode(jts);
                    jtsa.put(jts);
                }

                json.put(JSON_CTES_TEMPERATURE_SCHEDULES, jtsa);

                // Type, mode, rule and speed settings are nested under programCharacteristics,
                // with unset speeds (-1) sent as null.
                JSONObject webDPgc = new JSONObject();
                webDPgc.put(JSON_CTES_WEB_TYPE, programType.getIntValue());
                webDPgc.put(JSON_CTES_WEB_MODE, mode.getIntValue());
                webDPgc.put(JSON_CTES_WEB_RULE, rule.getIntValue());
                webDPgc.put(JSON_CTES_WEB_IS_SHUTTER_DEPENDANT, isShutterDependant);
                webDPgc.put(JSON_CTES_WEB_AUXILIARY_CYCLIC_DURATION, auxiliaryCyclicDuration);
                webDPgc.put(JSON_CTES_WEB_DEFAULT_PROGRAM_SPEED, (defaultProgramSpeed != -1) ? (defaultProgramSpeed) : (JSONObject.NULL));
                webDPgc.put(JSON_CTES_WEB_ON_SPEED, (onSpeed != -1) ? (onSpeed) : (JSONObject.NULL));
                webDPgc.put(JSON_CTES_WEB_FROST_FREE_SPEED, (frostFreeSpeed != -1) ? (frostFreeSpeed) : (JSONObject.NULL));
                webDPgc.put(JSON_CTES_WEB_AUXILIARY_SPEED, (auxiliarySpeed != -1) ? (auxiliarySpeed) : (JSONObject.NULL));
                webDPgc.put(JSON_CTES_WEB_SPEED_SEQUENCE, (speedSequence != -1) ? (speedSequence) : (JSONObject.NULL));
                webDPgc.put(JSON_CTES_WEB_MICRO_FILTERING_SPEED, (microFilteringSpeed != -1) ? (microFilteringSpeed) : (JSONObject.NULL));
                webDPgc.put(JSON_CTES_WEB_MICRO_FILTERING_DURATION, (microFilteringDuration != -1) ? (microFilteringDuration) : (JSONObject.NULL));
                webDPgc.put(JSON_CTES_WEB_MICRO_FILTERING_PERIOD, (microFilteringPeriod != -1) ? (microFilteringPeriod) : (JSONObject.NULL));
                webDPgc.put(JSON_CTES_WEB_MICRO_FILTERING_TEMPERATURE, (microFilteringTemperature != -1) ? (microFilteringTemperature) : (JSONObject.NULL));

                if (programType == PoolProgramType.poolPump)
                    webDPgc.put(JSON_CTES_WEB_ADAPT_OFFSET, adaptOffset);

                if (programType == PoolProgramType.heatPump && forcesFiltering != null)
                    webDPgc.put(JSON_CTES_WEB_FORCES_FILTERING, forcesFiltering);

                json.put(JSON_CTES_WEB_CHARAC, webDPgc);

                if (metadata != null) {
                    json.put(JSON_CTES_WEB_METADATA, metadata);
                }

                // Integer.MAX_VALUE thresholds go out as null and come back as Integer.MAX_VALUE
                // through optInt in jsonIJCDecode.
                json.put(JSON_CTES_WEB_TEMPERATURE_THRESHOLD_INACTIVE, (temperatureThresholdInactive != Integer.MAX_VALUE) ? (temperatureThresholdInactive) : (JSONObject.NULL));
                json.put(JSON_CTES_WEB_TEMPERATURE_THRESHOLD_ACTIVE, (temperatureThresholdActive != Integer.MAX_VALUE) ? (temperatureThresholdActive) : (JSONObject.NULL));
                json.put(JSON_CTES_WEB_TEMPERATURE_HYSTERESIS, (temperatureHysteresis != Integer.MAX_VALUE) ? (temperatureHysteresis) : (JSONObject.NULL));

                if (!mId.isEmpty()) {
                    json.put(JSON_CTES_WEB_ID, mId);
                }
            } catch (JSONException je) {

            }
        }

        /**
         * Reads the local layout section by section, each guarded on its own, so a missing or
         * malformed section keeps or defaults only its own fields.
         */
        public void jsonDecode(JSONObject json)
                throws JSONException {

            try {
                mName = json.getString(JSON_CTES_NAME);
            } catch (JSONException je) {

            }

            try {
                JSONArray jwa = json.getJSONArray(JSON_CTES_WINDOWS);
                for (int i = 0; i < mWindows.length; i++) {
                    PoolWindow w = mWindows[i];

                    // Windows beyond the array length are reset, so the stored list replaces the
                    // old one; a missing array keeps the old windows.
                    if (i < jwa.length())
                        w.jsonDecode((JSONObject) jwa.get(i));
                    else
                        w.doReset();
                }
            } catch (JSONException je) {

            }

            try {
                JSONArray vswa = json.getJSONArray(JSON_CTES_VARIABLE_SPEED_WINDOWS);
                // Cleared only after the key is found, so a missing key keeps the current list.
                mVariableSpeedWindows.clear();
                for (int i = 0; i < vswa.length(); i++) {
                    PoolWindow v = new PoolWindow();
                    v.jsonDecode(vswa.getJSONObject(i));
                    mVariableSpeedWindows.add(v);
                }
            } catch (JSONException e) {

            }

            manualDuration = json.optInt(JSON_CTES_MANUAL_DURATION, 0);
            state = PoolProgramState.fromIntValue(json.optInt(JSON_CTES_STATE, 0));
            remainingDuration = json.optInt(JSON_CTES_REMAINING_DURATION, 0); // durée lecture en minutes
            pauseDays = json.optInt(JSON_CTES_PAUSE_DAYS, 0);
            // No default is given, so a missing type reads as 0 and decodes to undefined.
            programType = PoolProgramType.fromIntValue(json.optInt(JSON_CTES_PROGRAM_TYPE));
            filteringDuration = json.optInt(JSON_CTES_FILTERING_DURATION, 0);  // durée config en minutes reelle.
            mode = PoolProgramMode.fromIntValue(json.optInt(JSON_CTES_MODE, 0));
            rule = PoolProgramRule.fromIntValue(json.optInt(JSON_CTES_RULE, 0));
            adaptOffset = json.optInt(JSON_CTES_ADAPT_OFFSET, 0);
            isShutterDependant = json.optBoolean(JSON_CTES_IS_SHUTTER_DEPENDANT, false);
            auxiliaryCyclicDuration = json.optInt(JSON_CTES_AUXILIARY_CYCLIC_DURATION, 0);
            temperatureThresholdActive = json.optInt(JSON_CTES_TEMPERATURE_THRESHOLD_ACTIVE, Integer.MAX_VALUE);
            temperatureThresholdInactive = json.optInt(JSON_CTES_TEMPERATURE_THRESHOLD_INACTIVE, Integer.MAX_VALUE);
            temperatureHysteresis = json.optInt(JSON_CTES_TEMPERATURE_HYSTERESIS, Integer.MAX_VALUE);
            defaultProgramSpeed = json.optInt(JSON_CTES_DEFAULT_PROGRAM_SPEED, -1);
            onSpeed = json.optInt(JSON_CTES_ON_SPEED, -1);
            frostFreeSpeed = json.optInt(JSON_CTES_FROST_FREE_SPEED, -1);
            auxiliarySpeed = json.optInt(JSON_CTES_AUXILIARY_SPEED, -1);
            speedSequence = json.optInt(JSON_CTES_SPEED_SEQUENCE, -1);
            microFilteringTemperature = json.optInt(JSON_CTES_MICRO_FILTERING_TEMPERATURE, -1);
            microFilteringDuration = json.optInt(JSON_CTES_MICRO_FILTERING_DURATION, -1);
            microFilteringPeriod = json.optInt(JSON_CTES_MICRO_FILTERING_PERIOD, -1);

            // forcesFiltering here and microFilteringSpeed below are assigned only when present
            // and non-null; otherwise they keep their previous values.
            if (json.has(JSON_CTES_FORCES_FILTERING) && !json.isNull(JSON_CTES_FORCES_FILTERING))
                forcesFiltering = json.optBoolean(JSON_CTES_FORCES_FILTERING, false);

            // Unlike forcesFiltering, metadata becomes null when absent.
            metadata = json.optJSONObject(JSON_CTES_METADATA);

            if (json.has(JSON_CTES_MICRO_FILTERING_SPEED) && !json.isNull(JSON_CTES_MICRO_FILTERING_SPEED))
                microFilteringSpeed = json.optInt(JSON_CTES_MICRO_FILTERING_SPEED, 1);

            try {
                JSONArray jtsa = json.getJSONArray(JSON_CTES_TEMPERATURE_SCHEDULES);
                for (int i = 0; i < temperatureSchedules.length; i++) {
                    TemperatureSchedule ts = temperatureSchedules[i];

                    if (i < jtsa.length())
                        ts.jsonDecode((JSONObject) jtsa.get(i));
                    else
                        ts.doReset();
                }

            } catch (JSONException e) {

            }

            // mId, updatedAt and sentAt keep their previous values when the key is missing.
            try {
                mId = json.getString(JSON_CTES_WEB_ID);
            } catch (JSONException e) {
            }

            try {
                updatedAt = json.getString(JSON_CTES_UPDATED_AT);
            } catch (JSONException e) {
            }

            try {
                sentAt = json.getString(JSON_CTES_SENT_AT);
            } catch (JSONException e) {
            }
        }

        /**
         * Reads the web layout. Name, windows, variable-speed windows, schedules, characteristics,
         * metadata and ids are each guarded separately, so one missing part keeps the old values
         * of only that part.
         */
        public void jsonIJCDecode(JSONObject webDPg) {

            try {
                // A JSON null name becomes empty; a missing key makes get throw and keeps the old
                // name.
                if (webDPg.get(JSON_CTES_WEB_NAME).equals(JSONObject.NULL))
                    mName = "";
                else
                    mName = webDPg.getString(JSON_CTES_WEB_NAME);
            } catch (JSONException je) {

            }

            try {
                JSONArray jwa = webDPg.getJSONArray(JSON_CTES_WINDOWS);
                for (int i = 0; i < mWindows.length; i++) {
                    PoolWindow w = mWindows[i];

                    if (i < jwa.length())
                        w.jsonIJCDecode((JSONObject) jwa.get(i));
                    else
                        w.doReset();
                }
            } catch (JSONException je) {

            }

            try {
                JSONArray vswa = webDPg.getJSONArray(JSON_CTES_WEB_VARIABLE_SPEED_WINDOWS);
                mVariableSpeedWindows.clear();
                for (int i = 0; i < vswa.length(); i++) {
                    PoolWindow v = new PoolWindow();
                    v.jsonIJCDecode(vswa.getJSONObject(i));
                    mVariableSpeedWindows.add(v);
                }
            } catch (JSONException e) {

            }

            try {
                JSONArray webDTsa = webDPg.getJSONArray(JSON_CTES_TEMPERATURE_SCHEDULES);
                for (int i = 0; i < temperatureSchedules.length; ++i) {
                    TemperatureSchedule ts = temperatureSchedules[i];

                    if (i < webDTsa.length())
                        ts.jsonIJCDecode((JSONObject) webDTsa.get(i));
                    else
                        ts.doReset();
                }

            } catch (JSONException e) {

            }

            // Without programCharacteristics nothing inside is read; a value of the wrong type
            // stops the block there, with earlier fields already set.
            try {
                JSONObject webDPgc = webDPg.getJSONObject(JSON_CTES_WEB_CHARAC);

                programType = PoolProgramType.fromIntValue(webDPgc.optInt(JSON_CTES_WEB_TYPE));
                mode = PoolProgramMode.fromIntValue(webDPgc.optInt(JSON_CTES_WEB_MODE));
                rule = PoolProgramRule.fromIntValue(webDPgc.optInt(JSON_CTES_WEB_RULE));
                adaptOffset = webDPgc.optInt(JSON_CTES_WEB_ADAPT_OFFSET, 0);
                filteringDuration = webDPgc.optInt(JSON_CTES_WEB_AUTO_TEMPERATURE_DURATION_OFFSET, 0);
                manualDuration = webDPgc.optInt(JSON_CTES_WEB_MANUAL_DURATION, 0);
                isShutterDependant = webDPgc.optBoolean(JSON_CTES_WEB_IS_SHUTTER_DEPENDANT, false);
                auxiliaryCyclicDuration = webDPgc.optInt(JSON_CTES_WEB_AUXILIARY_CYCLIC_DURATION, 0);

                // Speed and micro-filtering fields change only when present and non-null, so a
                // null received for one of them leaves the current value in place instead of
                // setting -1.
                if (webDPgc.has(JSON_CTES_WEB_DEFAULT_PROGRAM_SPEED) && !webDPgc.isNull(JSON_CTES_WEB_DEFAULT_PROGRAM_SPEED))
                    defaultProgramSpeed = webDPgc.optInt(JSON_CTES_WEB_DEFAULT_PROGRAM_SPEED, 1);

                if (webDPgc.has(JSON_CTES_WEB_ON_SPEED) && !webDPgc.isNull(JSON_CTES_WEB_ON_SPEED))
                    onSpeed = webDPgc.getInt(JSON_CTES_WEB_ON_SPEED);

                if (webDPgc.has(JSON_CTES_WEB_FROST_FREE_SPEED) && !webDPgc.isNull(JSON_CTES_WEB_FROST_FREE_SPEED))
                    frostFreeSpeed = webDPgc.getInt(JSON_CTES_WEB_FROST_FREE_SPEED);

                if (webDPgc.has(JSON_CTES_WEB_AUXILIARY_SPEED) && !webDPgc.isNull(JSON_CTES_WEB_AUXILIARY_SPEED))
                    auxiliarySpeed = webDPgc.getInt(JSON_CTES_WEB_AUXILIARY_SPEED);

                if (webDPgc.has(JSON_CTES_WEB_SPEED_SEQUENCE) && !webDPgc.isNull(JSON_CTES_WEB_SPEED_SEQUENCE))
                    speedSequence = webDPgc.getInt(JSON_CTES_WEB_SPEED_SEQUENCE);

                if (webDPgc.has(JSON_CTES_WEB_MICRO_FILTERING_TEMPERATURE) && !webDPgc.isNull(JSON_CTES_WEB_MICRO_FILTERING_TEMPERATURE))
                    microFilteringTemperature = webDPgc.getInt(JSON_CTES_WEB_MICRO_FILTERING_TEMPERATURE);

                if (webDPgc.has(JSON_CTES_WEB_MICRO_FILTERING_DURATION) && !webDPgc.isNull(JSON_CTES_WEB_MICRO_FILTERING_DURATION))
                    microFilteringDuration = webDPgc.getInt(JSON_CTES_WEB_MICRO_FILTERING_DURATION);

                if (webDPgc.has(JSON_CTES_WEB_MICRO_FILTERING_PERIOD) && !webDPgc.isNull(JSON_CTES_WEB_MICRO_FILTERING_PERIOD))
                    microFilteringPeriod = webDPgc.getInt(JSON_CTES_WEB_MICRO_FILTERING_PERIOD);

                if (webDPgc.has(JSON_CTES_WEB_MICRO_FILTERING_SPEED) && !webDPgc.isNull(JSON_CTES_WEB_MICRO_FILTERING_SPEED))
                    microFilteringSpeed = webDPgc.getInt(JSON_CTES_WEB_MICRO_FILTERING_SPEED);

                if (webDPgc.has(JSON_CTES_WEB_FORCES_FILTERING) && !webDPgc.isNull(JSON_CTES_WEB_FORCES_FILTERING))
                    forcesFiltering = webDPgc.getBoolean(JSON_CTES_WEB_FORCES_FILTERING);
            } catch (JSONException je) {

            }

            try {
                // Throws when the key is missing or not an object, keeping the previous metadata,
                // whereas jsonDecode sets it to null in that case.
                metadata = webDPg.getJSONObject(JSON_CTES_WEB_METADATA);
            } catch (JSONException e) {

            }

            try {
                mId = webDPg.getString(JSON_CTES_WEB_ID);
            } catch (JSONException e) {
            }

            try {
                updatedAt = webDPg.getString(JSON_CTES_UPDATED_AT);
            } catch (JSONException e) {
            }

            try {
                sentAt = webDPg.getString(JSON_CTES_SENT_AT);
            } catch (JSONException e) {
            }

            // The three thresholds always get a value: absent or null reads as Integer.MAX_VALUE.
            temperatureThresholdActive = webDPg.optInt(JSON_CTES_WEB_TEMPERATURE_THRESHOLD_ACTIVE, Integer.MAX_VALUE);
            temperatureThresholdInactive = webDPg.optInt(JSON_CTES_WEB_TEMPERATURE_THRESHOLD_INACTIVE, Integer.MAX_VALUE);
            temperatureHysteresis = webDPg.optInt(JSON_CTES_WEB_TEMPERATURE_HYSTERESIS, Integer.MAX_VALUE);
        }

        /**
         * Half-open test on minutes of the day: 1320–120 wraps, so 60 is inside and 600 is not;
         * equal bounds take the wrapping branch and match every value; a negative start matches
         * nothing.
         */
        public boolean isTimeInside(int main, int start, int end) {
            boolean result = false;

            if (start < 0) {
                result = false;
            } else if (start < end) {
                result = (main >= start && main < end);
            } else { // start >= end
                result = (main >= start || main < end);
            }

            return result;
        }
    }
}
