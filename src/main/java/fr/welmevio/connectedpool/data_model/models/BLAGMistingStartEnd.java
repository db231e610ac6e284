/*
 * Stores a window's two times and two cycle lengths as plain ints and derives its wrapped length,
 * its budget-scaled on time and end time, and a display string. No setter checks ranges. Two JSON
 * mappings carry the same four ints under different keys, and both decoders keep the current value
 * for any missing key. Copying and comparison cover all four fields.
 */
package fr.welmevio.connectedpool.data_model.models;

import android.content.Context;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One misting window of an agricultural program: from and up to a time in minutes since midnight
 * (-1 when unset), and inside it cycles of mistingTime seconds of misting followed by
 * intervalTime seconds of pause.
 */
public class BLAGMistingStartEnd {

    private static final String JSON_CTES_FROMTIME = "FromTime";
    private static final String JSON_CTES_UPTOTIME = "UptoTime";
    private static final String JSON_CTES_MISTINGTIME = "MistingTime";
    private static final String JSON_CTES_INTERVALTIME = "IntervalTime";

    private static final String JSON_CTES_WEB_START = "start";
    private static final String JSON_CTES_WEB_END = "end";
    private static final String JSON_CTES_WEB_ON = "on";
    private static final String JSON_CTES_WEB_OFF = "off";

    private int mFromTime;
    private int mUptoTime;
    private int mMistingTime;
    private int mIntervalTime;

    public BLAGMistingStartEnd() {
        doReset();
    }

    public void doReset() {
        // -1 marks an unset time; getDuration, getEndTimeWithWaterBudget and formatTime all test
        // for it.
        mFromTime = -1;
        mUptoTime = -1;
        mMistingTime = 0;
        mIntervalTime = 0;
    }

    public boolean isReset() {
        // Only the times decide: a window with a misting time but no times is reset, while one
        // with a single time set is not.
        return mFromTime == -1 && mUptoTime == -1;
    }

    public void setTime(int fromTime, int uptoTime) {
        mFromTime = fromTime;
        mUptoTime = uptoTime;
    }

    /**
     * Each array must hold at least one element; the value goes in index 0.
     */
    public void getTime(int[] refFromTime, int[] refUptoTime) {
        refFromTime[0] = mFromTime;
        refUptoTime[0] = mUptoTime;
    }

    public int getFromTime() {
        return mFromTime;
    }

    public void setFromTime(int fromTime) {
        mFromTime = fromTime;
    }

    public int getUptoTime() {
        return mUptoTime;
    }

    public void setUptoTime(int uptoTime) {
        mUptoTime = uptoTime;
    }

    public int getMistingTime() {
        return mMistingTime;
    }

    public void setMistingTime(int mistingTime) {
        mMistingTime = mistingTime;
    }

    public int getIntervalTime() {
        return mIntervalTime;
    }

    public void setIntervalTime(int intervalTime) {
        mIntervalTime = intervalTime;
    }

    /**
     * Length of the window in minutes; a window ending past midnight wraps (22:00 to 02:00 is 240).
     * 0 while unset.
     */
    public int getDuration() {
        if (mFromTime == -1 || mUptoTime == -1)
            return 0;
        // Equal start and end give 0, not a full day.
        int duration = mUptoTime - mFromTime;
        if (duration < 0)
            duration += 24 * 60;
        return duration;
    }

    /**
     * The misting time scaled by the water budget (percent): 120 s at 50 % gives 60 s.
     */
    public int getOnTimeWithWaterBudget(int waterBudget) {
        // The product is an int before the float division: 45 s at 75 % is 3375 / 100 = 33.75,
        // which rounds to 34.
        return Math.round(mMistingTime * waterBudget / 100f);
    }

    /**
     * The end of the window once its length is scaled by the water budget (percent), wrapping past
     * midnight; -1 while unset.
     */
    public int getEndTimeWithWaterBudget(int waterBudget) {
        if (mFromTime == -1 || mUptoTime == -1)
            return -1;
        // Example: 22:00 (1320) to 02:00 (120) lasts 240 minutes; at 50 % that is 120, and (1320 +
        // 120) % 1440 = 0, so the window ends at 00:00.
        int duration = Math.round(getDuration() * waterBudget / 100f);
        // A budget of 0 returns the start time.
        return (mFromTime + duration) % (24 * 60);
    }

    /**
     * "12:00 - 14:00"; "--:--" for an unset time.
     */
    public String getStringRepresentation(Context context) {
        return formatTime(mFromTime) + " - " + formatTime(mUptoTime);
    }

    private static String formatTime(int minutes) {
        // Any negative value shows as unset, not just -1.
        if (minutes < 0)
            return "--:--";
        // 605 gives "10:05"; values of 1440 or more are not wrapped and show hours of 24 or above.
        return String.format(Locale.getDefault(), "%02d:%02d", minutes / 60, minutes % 60);
    }

    public void copyFieldsToStartEnd(BLAGMistingStartEnd dest) {
        dest.mFromTime = mFromTime;
        dest.mUptoTime = mUptoTime;
        dest.mMistingTime = mMistingTime;
        dest.mIntervalTime = mIntervalTime;
    }

    public boolean isDifferent(BLAGMistingStartEnd other) {
        return mFromTime != other.mFromTime
                || mUptoTime != other.mUptoTime
                || mMistingTime != other.mMistingTime
                || mIntervalTime != other.mIntervalTime;
    }

    public JSONObject jsonEncode() {
        JSONObject json = new JSONObject();
        try {
            json.put(JSON_CTES_FROMTIME, mFromTime);
            json.put(JSON_CTES_UPTOTIME, mUptoTime);
            json.put(JSON_CTES_MISTINGTIME, mMistingTime);
            json.put(JSON_CTES_INTERVALTIME, mIntervalTime);
        } catch (JSONException e) {
        }
        return json;
    }

    public void jsonDecode(JSONObject json) {
        // optInt keeps the current value when a key is absent or not a number.
        mFromTime = json.optInt(JSON_CTES_FROMTIME, mFromTime);
        mUptoTime = json.optInt(JSON_CTES_UPTOTIME, mUptoTime);
        mMistingTime = json.optInt(JSON_CTES_MISTINGTIME, mMistingTime);
        mIntervalTime = json.optInt(JSON_CTES_INTERVALTIME, mIntervalTime);
    }

    /**
     * The keys of the device's windows: start, end, on, off.
     */
    public JSONObject jsonIJCEncode() {
        JSONObject json = new JSONObject();
        try {
            // Keys start/end/on/off map to from time, upto time, misting time and interval time.
            json.put(JSON_CTES_WEB_START, mFromTime);
            json.put(JSON_CTES_WEB_END, mUptoTime);
            json.put(JSON_CTES_WEB_ON, mMistingTime);
            json.put(JSON_CTES_WEB_OFF, mIntervalTime);
        } catch (JSONException e) {
        }
        return json;
    }

    public void jsonIJCDecode(JSONObject json) {
        // Missing keys leave the matching field as it was.
        mFromTime = json.optInt(JSON_CTES_WEB_START, mFromTime);
        mUptoTime = json.optInt(JSON_CTES_WEB_END, mUptoTime);
        mMistingTime = json.optInt(JSON_CTES_WEB_ON, mMistingTime);
        mIntervalTime = json.optInt(JSON_CTES_WEB_OFF, mIntervalTime);
    }
}
