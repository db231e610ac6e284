/*
 * Holds a watering controller's programming as a fixed array of twelve IrrigationProgram slots
 * plus settings shared by all of them. It moves that state between three forms: copies into
 * another instance, a local JSON form, and the platform JSON form. The local form uses capitalised
 * keys and carries the justCreated flag; the platform form uses lower-case keys and writes the day
 * off as text. The code treats named programs as packed at the front: deleteProgram shifts the
 * later slots down, and numberOfSettedWateringPrograms counts only up to the first unnamed slot.
 * Copy methods write into an existing destination, and the decoders overwrite only what the JSON
 * holds.
 */
package fr.welmevio.connectedpool.data_model.models;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Programming of a watering controller: its programs and the settings shared by all of them
 * (water budget per month, master valve delay, one day off in the calendar).
 * With mProgrammationType 1 (EU programming) each station belongs to one program only: its
 * duration is set in that program and is 0 in the others.
 */
public class IrrigationData {

    /**
     * Sizes each program's station duration array; it is public because IrrigationProgram reads it
     * in its constructor.
     */
    public final static int MAX_STATIONS = 12;
    private final static int MAX_PROGRAMS = 12;
    private final static int MAX_START_TIMES = 8;
    /**
     * Lower bound on how many programs jsonIJCEncode sends, even when fewer slots have a name.
     */
    private final static int MIN_PROGRAMS_TO_INIT = 3;
    /**
     * Reachable only through getMaximumDurationInHours; no method in this class checks a duration
     * against it.
     */
    private final static int MAX_DURATION_IN_HOURS = 12;

    /**
     * Written only by the local form, never by the platform form. jsonDecode reads it with
     * optBoolean and no default, so an absent key gives false.
     */
    public final static String JSON_CTES_JUSTCREATED = "irrigationProgramsJustCreated";
    private final static String JSON_CTES_PROGRAMS = "Programs";
    private final static String JSON_CTES_PROGRAMMATION_TYPE = "ProgrammationType";
    private final static String JSON_CTES_TEMPO_MASTER_VALVE = "TempoMasterValve";
    private final static String JSON_CTES_CALENDAR_DAY_OFF_DAY = "CalendarDayOffDay";
    private final static String JSON_CTES_CALENDAR_DAY_OFF_MONTH = "CalendarDayOffMonth";
    private final static String JSON_CTES_MONTH_WB = "MonthWB";

    /**
     * Keys of the platform form, used by jsonIJCEncode and jsonIJCDecode.
     */
    private final static String JSON_CTES_WEB_PROGRAMS = "programs";
    private final static String JSON_CTES_WEB_PROGRAMMATION_TYPE = "programmationType";
    private final static String JSON_CTES_WEB_MASTER_VALVE_DELAY = "masterValveDelay";
    private final static String JSON_CTES_WEB_CALENDAR_DAY_OFF = "calendarDayOff";
    private final static String JSON_CTES_WEB_MONTHLY_WATER_BUDGET = "monthlyWaterBudget";

    /**
     * The constructor fills all twelve slots. The methods here change the slot objects in place
     * and never replace them, so a reference to a slot stays valid.
     */
    public IrrigationProgram[] mPrograms;
    /**
     * Value 1 selects the EU rule from the class comment. Other values are stored and passed
     * through unchanged.
     */
    public int mProgrammationType = 0;
    public int mTempoMasterValve = 0;
    /**
     * -1 when no day off is set.
     */
    public int mCalendarDayOffDay = -1;
    /**
     * Month of the day off, -1 when unset. jsonIJCEncode sends a date only when both day and month
     * are set.
     */
    public int mCalendarDayOffMonth = -1;
    /**
     * Water budget in percent for each month, January first.
     */
    public int[] mMonthWB = new int[12];
    /**
     * Copied by copyFieldsTo but not by copyProgrammingFieldsTo, and ignored by every compare
     * method.
     */
    private boolean justCreated = false;

    public IrrigationData() {
        mPrograms = new IrrigationProgram[MAX_PROGRAMS];
        for (int i = 0; i < mPrograms.length; i++)
            mPrograms[i] = new IrrigationProgram();
        // Default state: empty programs, no day off, every month budget at 100. mProgrammationType
        // keeps its initial 0.
        resetAll();
    }

    public static int getMaximumPrograms() {
        return MAX_PROGRAMS;
    }

    public static int getMinimumProgramsToInit() {
        return MIN_PROGRAMS_TO_INIT;
    }

    public static int getMaximumStartTimes() {
        return MAX_START_TIMES;
    }

    public static int getMaximumDurationInHours() {
        return MAX_DURATION_IN_HOURS;
    }

    public boolean isJustCreated() {
        return justCreated;
    }

    public void setJustCreated(boolean justCreated) {
        this.justCreated = justCreated;
    }

    /**
     * The programming type is kept: it belongs to the product, not to the programs.
     */
    public void resetAll() {
        for (IrrigationProgram program : mPrograms) {
            program.resetAll();
            // IrrigationProgram.resetAll keeps the id, so it is cleared here; otherwise
            // jsonIJCEncode would still send the old id for an emptied slot.
            program.setId("");
        }
        mTempoMasterValve = 0;
        mCalendarDayOffDay = -1;
        mCalendarDayOffMonth = -1;
        Arrays.fill(mMonthWB, 100);
    }

    /////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////// EU programming
    /////////////////////////////////////////////////////////////////////////////////

    /**
     * Gives station to programIndex with duration (seconds); the other programs lose it.
     */
    public void setEUProgramForStationAtIndex(int station, int duration, int programIndex) {
        // Every program is visited, so the station ends up in programIndex alone. Example: station
        // 2, duration 300, programIndex 1 gives program 1 a duration of 300 and programs 0 and 2
        // to 11 a duration of 0. An out-of-range programIndex or a duration of 0 removes the
        // station from all programs. An out-of-range station changes nothing, because
        // setDureeStation ignores it.
        for (int i = 0; i < mPrograms.length; i++)
            mPrograms[i].setDureeStation(station, i == programIndex ? duration : 0);
    }

    /**
     * The first program that waters station, 0 when none does.
     */
    public int getEUProgramIndexForStationAtIndex(int station) {
        // Returns the first program with a positive duration for the station.
        for (int i = 0; i < mPrograms.length; i++)
            if (station < mPrograms[i].getDureeStations().length && mPrograms[i].getDureeStations()[station] > 0)
                return i;
        // An unwatered station reads as program 0 too, so only a zero duration from
        // getEUWateringDurationForStationAtIndex tells it apart from program 0.
        return 0;
    }

    public int getEUWateringDurationForStationAtIndex(int station) {
        // For a station no program waters, program 0 is read, and its duration there is not
        // positive.
        int[] durees = mPrograms[getEUProgramIndexForStationAtIndex(station)].getDureeStations();
        return station < durees.length ? durees[station] : 0;
    }

    /////////////////////////////////////////////////////////////////////////////////

    /**
     * Programs with a name, counted from the first one up to the first unnamed.
     */
    public int numberOfSettedWateringPrograms() {
        // Counting stops at the first empty name. Example: names "A", "B", "", "D" give 2, not 3.
        int count = 0;
        for (IrrigationProgram program : mPrograms) {
            if (program.getName().isEmpty())
                break;
            count++;
        }
        return count;
    }

    /**
     * Removes the program at index: the following programs move down one place and the last one
     * is reset.
     */
    public void deleteProgram(int index) {
        // An out-of-range index does nothing.
        if (index < 0 || index >= mPrograms.length)
            return;
        // Each slot takes the content and the id of the next one, since copyFieldsToProgram leaves
        // the destination id alone. Example: deleting index 1 from A, B, C puts C in slot 1, slot
        // 3 in slot 2, and so on up to slot 10.
        for (int i = index; i < mPrograms.length - 1; i++) {
            mPrograms[i + 1].copyFieldsToProgram(mPrograms[i]);
            mPrograms[i].setId(mPrograms[i + 1].getId());
        }
        // The last slot's content now also sits in slot 10, so the last slot is cleared, id
        // included, to avoid a duplicate id.
        mPrograms[mPrograms.length - 1].resetAll();
        mPrograms[mPrograms.length - 1].setId("");
    }

    /**
     * Ids and program types are not compared, because IrrigationProgram.isDifferent leaves them
     * out.
     */
    public boolean isProgramDifferent(IrrigationData other) {
        if (mPrograms.length != other.mPrograms.length)
            return true;
        for (int i = 0; i < mPrograms.length; i++)
            if (mPrograms[i].isDifferent(other.mPrograms[i]))
                return true;
        return false;
    }

    /**
     * Compares the shared settings only; justCreated is not part of it.
     */
    public boolean areCharacteristicsDifferent(IrrigationData other) {
        return mProgrammationType != other.mProgrammationType
                || mTempoMasterValve != other.mTempoMasterValve
                || mCalendarDayOffDay != other.mCalendarDayOffDay
                || mCalendarDayOffMonth != other.mCalendarDayOffMonth
                || !Arrays.equals(mMonthWB, other.mMonthWB);
    }

    public boolean isProgrammingDifferent(IrrigationData other) {
        return isProgramDifferent(other) || areCharacteristicsDifferent(other);
    }

    /**
     * Programs (with their ids) and shared settings.
     */
    public void copyProgrammingFieldsTo(IrrigationData dest) {
        // Bounded by both lengths, so extra slots in dest stay untouched.
        for (int i = 0; i < mPrograms.length && i < dest.mPrograms.length; i++) {
            mPrograms[i].copyFieldsToProgram(dest.mPrograms[i]);
            dest.mPrograms[i].setId(mPrograms[i].getId());
        }
        dest.mProgrammationType = mProgrammationType;
        dest.mTempoMasterValve = mTempoMasterValve;
        dest.mCalendarDayOffDay = mCalendarDayOffDay;
        dest.mCalendarDayOffMonth = mCalendarDayOffMonth;
        // Cloned so that later edits to either instance's budget array don't show in the other.
        dest.mMonthWB = mMonthWB.clone();
    }

    public void copyFieldsTo(IrrigationData dest) {
        copyProgrammingFieldsTo(dest);
        // The only thing copyFieldsTo adds to copyProgrammingFieldsTo.
        dest.justCreated = justCreated;
    }

    /////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////// JSON
    /////////////////////////////////////////////////////////////////////////////////

    public void jsonEncode(JSONObject json) {
        // A JSONException is swallowed here, which can leave json only partly filled.
        try {
            JSONArray programs = new JSONArray();
            // All twelve slots are written, empty ones included, unlike the platform form.
            for (IrrigationProgram program : mPrograms)
                programs.put(program.jsonEncode());
            json.put(JSON_CTES_PROGRAMS, programs);
            json.put(JSON_CTES_PROGRAMMATION_TYPE, mProgrammationType);
            json.put(JSON_CTES_TEMPO_MASTER_VALVE, mTempoMasterValve);
            json.put(JSON_CTES_CALENDAR_DAY_OFF_DAY, mCalendarDayOffDay);
            json.put(JSON_CTES_CALENDAR_DAY_OFF_MONTH, mCalendarDayOffMonth);
            JSONArray monthWB = new JSONArray();
            for (int wb : mMonthWB)
                monthWB.put(wb);
            json.put(JSON_CTES_MONTH_WB, monthWB);
            json.put(JSON_CTES_JUSTCREATED, justCreated);
        } catch (JSONException e) {
        }
    }

    public void jsonDecode(JSONObject json) {
        // Programs are matched by position; a non-object entry leaves its slot as it was.
        JSONArray programs = json.optJSONArray(JSON_CTES_PROGRAMS);
        if (programs != null)
            for (int i = 0; i < programs.length() && i < mPrograms.length; i++) {
                JSONObject program = programs.optJSONObject(i);
                if (program != null)
                    mPrograms[i].jsonDecode(program);
            }
        mProgrammationType = json.optInt(JSON_CTES_PROGRAMMATION_TYPE, mProgrammationType);
        mTempoMasterValve = json.optInt(JSON_CTES_TEMPO_MASTER_VALVE, mTempoMasterValve);
        mCalendarDayOffDay = json.optInt(JSON_CTES_CALENDAR_DAY_OFF_DAY, mCalendarDayOffDay);
        mCalendarDayOffMonth = json.optInt(JSON_CTES_CALENDAR_DAY_OFF_MONTH, mCalendarDayOffMonth);
        JSONArray monthWB = json.optJSONArray(JSON_CTES_MONTH_WB);
        if (monthWB != null)
            for (int i = 0; i < monthWB.length() && i < mMonthWB.length; i++)
                mMonthWB[i] = monthWB.optInt(i, mMonthWB[i]);
        // No default is passed, so a missing flag makes the instance count as not just created.
        justCreated = json.optBoolean(JSON_CTES_JUSTCREATED);
    }

    /**
     * The programs as the platform stores them: the named ones, in order, and at least the
     * getMinimumProgramsToInit() first ones; then the shared settings, the day off as "DD-MM" or
     * null.
     */
    public void jsonIJCEncode(JSONObject json) {
        try {
            JSONArray programs = new JSONArray();
            // Example: one named program gives 3 entries, slot 0 and the empty slots 1 and 2; five
            // named programs give 5.
            int count = Math.max(numberOfSettedWateringPrograms(), MIN_PROGRAMS_TO_INIT);
            for (int i = 0; i < count && i < mPrograms.length; i++)
                programs.put(mPrograms[i].jsonIJCEncode());
            json.put(JSON_CTES_WEB_PROGRAMS, programs);
            json.put(JSON_CTES_WEB_PROGRAMMATION_TYPE, mProgrammationType);
            json.put(JSON_CTES_WEB_MASTER_VALVE_DELAY, mTempoMasterValve);
            if (mCalendarDayOffDay != -1 && mCalendarDayOffMonth != -1)
                json.put(JSON_CTES_WEB_CALENDAR_DAY_OFF, String.format(Locale.FRANCE, "%02d-%02d", mCalendarDayOffDay, mCalendarDayOffMonth));
            else
                json.put(JSON_CTES_WEB_CALENDAR_DAY_OFF, JSONObject.NULL);
            JSONArray monthWB = new JSONArray();
            for (int wb : mMonthWB)
                monthWB.put(wb);
            json.put(JSON_CTES_WEB_MONTHLY_WATER_BUDGET, monthWB);
        } catch (JSONException e) {
        }
    }

    /**
     * Programs are placed by position; slots past the array keep their values (the caller resets
     * them). Absent keys keep the current values.
     */
    public void jsonIJCDecode(JSONObject json) {
        JSONArray programs = json.optJSONArray(JSON_CTES_WEB_PROGRAMS);
        if (programs != null)
            for (int i = 0; i < programs.length() && i < mPrograms.length; i++) {
                JSONObject program = programs.optJSONObject(i);
                if (program != null)
                    mPrograms[i].jsonIJCDecode(program);
            }
        mProgrammationType = json.optInt(JSON_CTES_WEB_PROGRAMMATION_TYPE, mProgrammationType);
        mTempoMasterValve = json.optInt(JSON_CTES_WEB_MASTER_VALVE_DELAY, mTempoMasterValve);
        // The day off changes only when the key is present. A null or an unparsable value sets
        // both fields to -1. Example: "05-07" gives day 5 and month 7. "" splits into one empty
        // string, so parseInt throws and both become -1. "12" sets the day, then reading values[1]
        // throws and both become -1.
        if (json.has(JSON_CTES_WEB_CALENDAR_DAY_OFF)) {
            String dayOff = json.isNull(JSON_CTES_WEB_CALENDAR_DAY_OFF) ? "" : json.optString(JSON_CTES_WEB_CALENDAR_DAY_OFF, "");
            String[] values = dayOff.split("-");
            try {
                mCalendarDayOffDay = Integer.parseInt(values[0]);
                mCalendarDayOffMonth = Integer.parseInt(values[1]);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                mCalendarDayOffDay = -1;
                mCalendarDayOffMonth = -1;
            }
        }
        // Entries that are not numbers keep the current month value through optInt's default.
        JSONArray monthWB = json.optJSONArray(JSON_CTES_WEB_MONTHLY_WATER_BUDGET);
        if (monthWB != null)
            for (int i = 0; i < monthWB.length() && i < mMonthWB.length; i++)
                mMonthWB[i] = monthWB.optInt(i, mMonthWB[i]);
    }
}
