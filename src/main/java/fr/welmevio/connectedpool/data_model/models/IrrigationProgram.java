/*
 * Holds one program slot with fixed-size arrays: start times sized by getMaximumStartTimes and
 * station durations sized by MAX_STATIONS. Both arrays are created in the constructor, where
 * resetAll fills them with -1 and 0. Its values move three ways: local JSON (jsonEncode and
 * jsonDecode), platform JSON that nests the cycle settings under a characteristics object
 * (jsonIJCEncode and jsonIJCDecode), and an Android Parcel that carries the local JSON text.
 * IrrigationData copies, compares and shifts slots through copyFieldsToProgram and isDifferent,
 * and sets ids itself. The array getters return the live arrays, so a caller that edits them
 * changes the program.
 */
package fr.welmevio.connectedpool.data_model.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One watering program: a name, a cycle (which days it runs), start times in minutes after
 * midnight (-1 when unset), a duration in seconds per station, a water budget in percent and a
 * delay in seconds between two stations.
 */
public class IrrigationProgram implements Parcelable {

    /**
     * Cycles, by value: 0 chosen week days, 1 even days, 2 odd days, 3 odd days except the 31st,
     * 4 every periodLength days from synchroDay. The titles are string resource names.
     */
    public final static int CYCLE_WEEK_DAYS = 0;
    /**
     * The only cycle value here that uses mPeriodLength and mSynchroDay; values 1 to 3 have no
     * constant.
     */
    public final static int CYCLE_PERIOD = 4;
    /**
     * Indexed by cycle value in getCycleName, so the order must follow the cycle values listed
     * above.
     */
    private final static String[] CYCLE_TITLES = {"Jours", "joursPairs", "joursImpairs", "joursImpairs31", "Periode"};

    private final static String JSON_CTES_ID = "Id";
    private final static String JSON_CTES_NAME = "Name";
    private final static String JSON_CTES_CYCLE = "Cycle";
    private final static String JSON_CTES_WEEK_DAYS = "WeekDays";
    private final static String JSON_CTES_PERIOD_LENGTH = "PeriodLength";
    private final static String JSON_CTES_SYNCHRO_DAY = "SynchroDay";
    private final static String JSON_CTES_START_TIMES = "StartTimes";
    private final static String JSON_CTES_DUREE_STATIONS = "DureeStations";
    private final static String JSON_CTES_WATER_BUDGET = "WaterBudget";
    private final static String JSON_CTES_TIME_INTER_STATION = "TimeInterStation";
    private final static String JSON_CTES_PROGRAM_TYPE = "ProgramType";

    private final static String JSON_CTES_WEB_ID = "id";
    private final static String JSON_CTES_WEB_NAME = "name";
    private final static String JSON_CTES_WEB_ST = "startTimes";
    private final static String JSON_CTES_WEB_DS = "stationsDuration";
    private final static String JSON_CTES_WEB_CHARAC = "programCharacteristics";
    private final static String JSON_CTES_WEB_CYCLE = "cycle";
    private final static String JSON_CTES_WEB_WEEK_DAYS = "weekDays";
    private final static String JSON_CTES_WEB_PERIOD_LENGTH = "periodLength";
    private final static String JSON_CTES_WEB_SYNCHRO_DAY = "synchroDay";
    private final static String JSON_CTES_WEB_WATER_BUDGET = "waterBudget";
    private final static String JSON_CTES_WEB_TIME_INTER_STATION = "timeInterStation";
    private final static String JSON_CTES_WEB_PROGRAM_TYPE = "programType";

    /**
     * An empty id means the platform has not given one yet. resetAll keeps it, and jsonIJCEncode
     * leaves it out while it is empty.
     */
    public String id = "";
    private String mName = "";
    private int mCycle;
    private int mWeekDays;
    private int mPeriodLength;
    private int mSynchroDay;
    /**
     * Eight slots from construction. copyFieldsToProgram replaces this array with a clone of the
     * source's array.
     */
    private int[] mStartTimes;
    private int[] mDureeStations;
    private int mWaterBudget;
    private int mTimeInterStation;
    /**
     * The "programType" of the program characteristics, kept as the device or platform gave it.
     */
    protected int mProgramType;

    public IrrigationProgram() {
        // Sizes come from IrrigationData so that every slot has the same array lengths.
        mStartTimes = new int[IrrigationData.getMaximumStartTimes()];
        mDureeStations = new int[IrrigationData.MAX_STATIONS];
        resetAll();
    }

    /**
     * id and mProgramType are not touched; IrrigationData clears the id itself when it empties a
     * slot.
     */
    public void resetAll() {
        mName = "";
        mCycle = CYCLE_WEEK_DAYS;
        // 0x7F sets bits 0 to 6, so with the week-days cycle a fresh program runs every day.
        mWeekDays = 0x7F;
        mPeriodLength = 0;
        mSynchroDay = 0;
        Arrays.fill(mStartTimes, -1);
        Arrays.fill(mDureeStations, 0);
        mWaterBudget = 100;
        mTimeInterStation = 0;
    }

    /**
     * Reset means no start time and no station duration: such a program never waters.
     */
    public boolean isReset() {
        // Only the two arrays count, so a program with a name and a cycle but no times or
        // durations still reads as reset.
        for (int startTime : mStartTimes)
            if (startTime != -1)
                return false;
        for (int duree : mDureeStations)
            if (duree != 0)
                return false;
        return true;
    }

    /////////////////////////////////////////////////////////////////////////////////

    public String getId() {
        return id;
    }

    public void setId(String id) {
        // Null becomes "", so later isEmpty calls, such as the one in jsonIJCEncode, can run on
        // the id.
        this.id = id == null ? "" : id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        // Keeps the name non-null, as numberOfSettedWateringPrograms calls isEmpty on it.
        mName = name == null ? "" : name;
    }

    public int getCycle() {
        return mCycle;
    }

    public void setCycle(int cycle) {
        mCycle = cycle;
    }

    public ArrayList<String> getCycleTitles() {
        // A new list on each call, so a caller can change it without touching CYCLE_TITLES.
        return new ArrayList<>(Arrays.asList(CYCLE_TITLES));
    }

    /**
     * String resource name of the current cycle; an unknown cycle reads as the week days one.
     */
    public String getCycleName() {
        // An out-of-range cycle such as 7 gives "Jours", the week-days title.
        if (mCycle < 0 || mCycle >= CYCLE_TITLES.length)
            return CYCLE_TITLES[CYCLE_WEEK_DAYS];
        return CYCLE_TITLES[mCycle];
    }

    /**
     * Bit 0 is Monday ... bit 6 Sunday.
     */
    public int getWeekDays() {
        return mWeekDays;
    }

    public void setWeekDays(int weekDays) {
        mWeekDays = weekDays;
    }

    public int getPeriodLength() {
        return mPeriodLength;
    }

    public void setPeriodLength(int periodLength) {
        mPeriodLength = periodLength;
    }

    public int getSynchroDay() {
        return mSynchroDay;
    }

    public void setSynchroDay(int synchroDay) {
        mSynchroDay = synchroDay;
    }

    public int[] getStartTimes() {
        // The live array, not a copy.
        return mStartTimes;
    }

    /**
     * Copies as many start times as both arrays hold; the others become unset.
     */
    public void setStartTimes(int[] startTimes) {
        // Unset first, so the input replaces the old times rather than merging with them. Example:
        // {360, 720} gives 360, 720 and then six -1.
        Arrays.fill(mStartTimes, -1);
        for (int i = 0; i < startTimes.length && i < mStartTimes.length; i++)
            mStartTimes[i] = startTimes[i];
    }

    public void setStartTimeAtIndex(int index, int startTime) {
        // An out-of-range index is ignored.
        if (index >= 0 && index < mStartTimes.length)
            mStartTimes[index] = startTime;
    }

    public int[] getDureeStations() {
        return mDureeStations;
    }

    /**
     * Copies as many durations as both arrays hold; the others become 0.
     */
    public void setDureeStations(int[] dureeStations) {
        // Example: {300, 600} gives 300, 600 and then ten zeros.
        Arrays.fill(mDureeStations, 0);
        for (int i = 0; i < dureeStations.length && i < mDureeStations.length; i++)
            mDureeStations[i] = dureeStations[i];
    }

    public int getProgramType() {
        return mProgramType;
    }

    public void setDureeStation(int station, int duree) {
        // An out-of-range station is ignored; setEUProgramForStationAtIndex relies on this when it
        // loops over all programs.
        if (station >= 0 && station < mDureeStations.length)
            mDureeStations[station] = duree;
    }

    public int getWaterBudget() {
        return mWaterBudget;
    }

    public void setWaterBudget(int waterBudget) {
        mWaterBudget = waterBudget;
    }

    public int getTimeInterStation() {
        return mTimeInterStation;
    }

    public void setTimeInterStation(int timeInterStation) {
        mTimeInterStation = timeInterStation;
    }

    /////////////////////////////////////////////////////////////////////////////////

    /**
     * Copies the programming; the id of the destination is kept (callers copy it on purpose).
     */
    public void copyFieldsToProgram(IrrigationProgram dest) {
        dest.mName = mName;
        dest.mCycle = mCycle;
        dest.mWeekDays = mWeekDays;
        dest.mPeriodLength = mPeriodLength;
        dest.mSynchroDay = mSynchroDay;
        // Clones, so the two programs never share an array and later edits stay separate.
        dest.mStartTimes = mStartTimes.clone();
        dest.mDureeStations = mDureeStations.clone();
        dest.mWaterBudget = mWaterBudget;
        dest.mTimeInterStation = mTimeInterStation;
        // Copied even though isDifferent does not compare it.
        dest.mProgramType = mProgramType;
    }

    public boolean isDifferent(IrrigationProgram other) {
        // id and mProgramType are left out, so two programs that differ only there count as equal.
        return !mName.equals(other.mName)
                || mCycle != other.mCycle
                || mWeekDays != other.mWeekDays
                || mPeriodLength != other.mPeriodLength
                || mSynchroDay != other.mSynchroDay
                || !Arrays.equals(mStartTimes, other.mStartTimes)
                || !Arrays.equals(mDureeStations, other.mDureeStations)
                || mWaterBudget != other.mWaterBudget
                || mTimeInterStation != other.mTimeInterStation;
    }

    /////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////// JSON
    /////////////////////////////////////////////////////////////////////////////////

    private static JSONArray toJson(int[] values) {
        JSONArray array = new JSONArray();
        for (int value : values)
            array.put(value);
        return array;
    }

    /**
     * Writes only as many slots as both arrays hold. A non-number entry keeps the old value, and
     * slots past the input are untouched, so a full replace needs a fill first, as jsonIJCDecode
     * does.
     */
    private static void fromJson(JSONArray array, int[] values) {
        for (int i = 0; i < array.length() && i < values.length; i++)
            values[i] = array.optInt(i, values[i]);
    }

    public JSONObject jsonEncode() {
        JSONObject json = new JSONObject();
        try {
            json.put(JSON_CTES_ID, id);
            json.put(JSON_CTES_NAME, mName);
            json.put(JSON_CTES_CYCLE, mCycle);
            json.put(JSON_CTES_WEEK_DAYS, mWeekDays);
            json.put(JSON_CTES_PERIOD_LENGTH, mPeriodLength);
            json.put(JSON_CTES_SYNCHRO_DAY, mSynchroDay);
            json.put(JSON_CTES_START_TIMES, toJson(mStartTimes));
            json.put(JSON_CTES_DUREE_STATIONS, toJson(mDureeStations));
            json.put(JSON_CTES_WATER_BUDGET, mWaterBudget);
            json.put(JSON_CTES_TIME_INTER_STATION, mTimeInterStation);
            json.put(JSON_CTES_PROGRAM_TYPE, mProgramType);
        } catch (JSONException e) {
        }
        return json;
    }

    /**
     * Absent keys keep the current values.
     */
    public void jsonDecode(JSONObject json) {
        // The arrays are not cleared first. Example: current start times 60, 120 and JSON [30]
        // give 30, 120.
        id = json.optString(JSON_CTES_ID, id);
        mName = json.optString(JSON_CTES_NAME, mName);
        mCycle = json.optInt(JSON_CTES_CYCLE, mCycle);
        mWeekDays = json.optInt(JSON_CTES_WEEK_DAYS, mWeekDays);
        mPeriodLength = json.optInt(JSON_CTES_PERIOD_LENGTH, mPeriodLength);
        mSynchroDay = json.optInt(JSON_CTES_SYNCHRO_DAY, mSynchroDay);
        JSONArray startTimes = json.optJSONArray(JSON_CTES_START_TIMES);
        if (startTimes != null)
            fromJson(startTimes, mStartTimes);
        JSONArray durees = json.optJSONArray(JSON_CTES_DUREE_STATIONS);
        if (durees != null)
            fromJson(durees, mDureeStations);
        mWaterBudget = json.optInt(JSON_CTES_WATER_BUDGET, mWaterBudget);
        mTimeInterStation = json.optInt(JSON_CTES_TIME_INTER_STATION, mTimeInterStation);
        mProgramType = json.optInt(JSON_CTES_PROGRAM_TYPE, mProgramType);
    }

    /**
     * The program as the platform stores it: name, start times and station durations, the cycle
     * and budget under "programCharacteristics". The id is left out until the platform gave one.
     */
    public JSONObject jsonIJCEncode() {
        JSONObject json = new JSONObject();
        try {
            // A new program goes out with no id until the platform has given one.
            if (!id.isEmpty())
                json.put(JSON_CTES_WEB_ID, id);
            json.put(JSON_CTES_WEB_NAME, mName);
            // Both arrays go out at full length, unset -1 start times and zero durations included.
            json.put(JSON_CTES_WEB_ST, toJson(mStartTimes));
            json.put(JSON_CTES_WEB_DS, toJson(mDureeStations));
            JSONObject characteristics = new JSONObject();
            characteristics.put(JSON_CTES_WEB_CYCLE, mCycle);
            characteristics.put(JSON_CTES_WEB_WEEK_DAYS, mWeekDays);
            characteristics.put(JSON_CTES_WEB_PERIOD_LENGTH, mPeriodLength);
            characteristics.put(JSON_CTES_WEB_SYNCHRO_DAY, mSynchroDay);
            characteristics.put(JSON_CTES_WEB_WATER_BUDGET, mWaterBudget);
            characteristics.put(JSON_CTES_WEB_TIME_INTER_STATION, mTimeInterStation);
            characteristics.put(JSON_CTES_WEB_PROGRAM_TYPE, mProgramType);
            json.put(JSON_CTES_WEB_CHARAC, characteristics);
        } catch (JSONException e) {
        }
        return json;
    }

    public void jsonIJCDecode(JSONObject json) {
        // An absent or JSON null id keeps the current id.
        if (json.has(JSON_CTES_WEB_ID) && !json.isNull(JSON_CTES_WEB_ID))
            id = json.optString(JSON_CTES_WEB_ID, id);
        if (json.has(JSON_CTES_WEB_NAME) && !json.isNull(JSON_CTES_WEB_NAME))
            mName = json.optString(JSON_CTES_WEB_NAME, mName);
        JSONArray startTimes = json.optJSONArray(JSON_CTES_WEB_ST);
        if (startTimes != null) {
            // The array is filled first so the JSON replaces it. Example: [360] gives 360 and then
            // seven -1, not 360 on top of the old times.
            Arrays.fill(mStartTimes, -1);
            fromJson(startTimes, mStartTimes);
        }
        JSONArray durees = json.optJSONArray(JSON_CTES_WEB_DS);
        if (durees != null) {
            Arrays.fill(mDureeStations, 0);
            fromJson(durees, mDureeStations);
        }
        // When the characteristics object is absent, all cycle and budget fields keep their
        // values.
        JSONObject characteristics = json.optJSONObject(JSON_CTES_WEB_CHARAC);
        if (characteristics != null) {
            mCycle = characteristics.optInt(JSON_CTES_WEB_CYCLE, mCycle);
            mWeekDays = characteristics.optInt(JSON_CTES_WEB_WEEK_DAYS, mWeekDays);
            mPeriodLength = characteristics.optInt(JSON_CTES_WEB_PERIOD_LENGTH, mPeriodLength);
            mSynchroDay = characteristics.optInt(JSON_CTES_WEB_SYNCHRO_DAY, mSynchroDay);
            mWaterBudget = characteristics.optInt(JSON_CTES_WEB_WATER_BUDGET, mWaterBudget);
            mTimeInterStation = characteristics.optInt(JSON_CTES_WEB_TIME_INTER_STATION, mTimeInterStation);
            mProgramType = characteristics.optInt(JSON_CTES_WEB_PROGRAM_TYPE, mProgramType);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////// PARCELABLE
    /////////////////////////////////////////////////////////////////////////////////

    /**
     * The program travels as its jsonEncode text, so every field and the id go with it.
     */
    protected IrrigationProgram(Parcel in) {
        // this() creates the arrays and the defaults first, since jsonDecode writes only the keys
        // present in the text.
        this();
        readFromParcel(in);
    }

    protected void readFromParcel(Parcel in) {
        try {
            // A null or unparsable string leaves the program at the defaults set by this().
            jsonDecode(new JSONObject(in.readString()));
        } catch (JSONException | NullPointerException e) {
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A single string, which is all that readFromParcel reads back.
        dest.writeString(jsonEncode().toString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android builds IrrigationProgram objects from a Parcel through this field.
     */
    public static final Creator<IrrigationProgram> CREATOR = new Creator<IrrigationProgram>() {
        @Override
        public IrrigationProgram createFromParcel(Parcel in) {
            return new IrrigationProgram(in);
        }

        @Override
        public IrrigationProgram[] newArray(int size) {
            return new IrrigationProgram[size];
        }
    };
}
