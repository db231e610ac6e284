/*
 * Models one timed window of a relay line: start and end as minutes from midnight, plus a
 * seven-bit weekday mask. Both ends at 1440 with an empty mask mark an unset slot. setTime
 * enforces the 0 to 1439 range, while jsonDecode, the parcel constructor and the public fields
 * accept raw values. Other methods derive the day and time display text, a duration that may wrap
 * past midnight and an overlap test against another slot.
 */
package fr.welmevio.connectedpool.data_model.models;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;

import fr.welmevio.connectedpool.data_model.Utilitaires;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class RelaySlot implements Parcelable {

    /**
     * Minutes after midnight; an mTo below mFrom means the window ends on the next day.
     */
    public int mFrom;
    public int mTo;
    /**
     * Bit 0 is Monday through bit 6 Sunday, as getDaysStringRepresentation maps them.
     */
    public int mDays;

    /**
     * All seven weekday bits set, which is 127.
     */
    public static final int ALL_DAYS = 0b1111111;

    public RelaySlot() {
        doReset();
    }

    public void doReset() {
        mFrom = 1440;
        mTo = 1440;
        mDays = 0;
    }

    public boolean isReset() {
        return mFrom == 1440 && mTo == 1440 && mDays == 0;
    }
    
    /**
     * Any end outside 0 to 1439 clears both ends to 1440, so setTime(600, 1500) stores 1440 and
     * 1440. The day mask is left untouched.
     */
    public void setTime(int from, int to) {
        if (from < 0 || from >= 1440 || to < 0 || to >= 1440) {
            from = 1440;
            to = 1440;
        }
        mFrom = from;
        mTo = to;
    }

    /**
     * Returns both ends through single-element arrays supplied by the caller.
     */
    public void getTime(int [] from, int [] to) {
        from[0] = mFrom;
        to[0] = mTo;
    }

    /**
     * A window ending at or before its start wraps past midnight: 1320 to 120 gives 1440 - (1320 -
     * 120) = 240, and equal ends give a full 1440. A negative start gives 0.
     */
    public int getDuration() {
        if (mFrom >= 0) {
            if (mFrom < mTo) {
                return mTo - mFrom;
            }
            else {
                return 1440 - (mFrom - mTo);
            }
        }
        else {
            return 0;
        }
    }

    public int getDays() {
        return mDays;
    }

    /**
     * Masks of 128 or more are ignored and the previous days are kept.
     */
    public void setDays(int days) {
        if (days < 128) {
            mDays = days;
        }
    }

    /**
     * day counts from the locale's first weekday. With Monday first, 0 sets DAY_OF_WEEK 2 (Monday)
     * and 6 wraps to 8 % 7 = 1 (Sunday).
     */
    public static String getWeekdayName(int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_WEEK, (day + calendar.getFirstDayOfWeek()) % 7);
        return Utilitaires.getSentenceCasedText(
                DateFormat.format("c", calendar.getTime()).toString()
        );
    }

    public Spannable getDaysStringRepresentation() {
        Calendar calendar = Calendar.getInstance();

        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        for (int i = 0; i < 7; ++i) {
            // Converts display position i to a mask bit with bit 0 as Monday. With Sunday first, i
            // = 0 gives -1, which is corrected to 6, and i = 1 gives bit 0.
            int bit = (i + calendar.getFirstDayOfWeek() - 2) % 7;
            if (bit < 0) bit += 7;
            calendar.set(Calendar.DAY_OF_WEEK, (i + calendar.getFirstDayOfWeek())%7);
            String dayName = Utilitaires.getSentenceCasedText(DateFormat.format("ccccc", calendar.getTime()).toString());
            if (stringBuilder.length() > 0) {
                dayName = " " + dayName;
            }
            Spannable span = new SpannableString( dayName );
            // Selected days are green and the others light gray, so all seven names always appear.
            if (((1 << bit ) & mDays) != 0) {
                span.setSpan(new ForegroundColorSpan(Color.argb(255, 0, 204, 77)), 0, dayName.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            else {
                span.setSpan(new ForegroundColorSpan(Color.LTGRAY), 0, dayName.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            stringBuilder.append(span);
        }
        return stringBuilder;
    }

    public String getDaysStringMediumRepresentation(Context context) {
        Calendar calendar = Calendar.getInstance();

        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < 7; ++i) {
            int bit = (i + calendar.getFirstDayOfWeek() - 2) % 7;
            if (bit < 0) bit += 7;
            // Only selected days are listed, separated by spaces and in the locale's week order.
            if (((1 << bit ) & mDays) != 0) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(" ");
                }
                calendar.set(Calendar.DAY_OF_WEEK, (i + calendar.getFirstDayOfWeek())%7);
                String dayName = Utilitaires.getSentenceCasedText(DateFormat.format("c", calendar.getTime()).toString());
                dayName = getWeekdayName(i);
                stringBuilder.append(dayName);
            }
        }
        return stringBuilder.toString();
    }


    /**
     * Splits minutes into hour and minute. In 12-hour mode, hour 0 shows as 12 and hours 13 to 23
     * drop 12, so 750 and 1320 read 12:30 PM / 10:00 PM.
     */
    public String getTimeStringRepresentation(Context context) {
        int fromHour = mFrom / 60;
        int fromMinute = mFrom % 60;
        int toHour = mTo / 60;
        int toMinute = mTo % 60;

        if (DateFormat.is24HourFormat(context)) {
            return String.format("%02d:%02d / %02d:%02d", fromHour, fromMinute, toHour, toMinute);
        }
        else {
            String fromTimeText;
            if (fromHour < 12) {
                fromTimeText = String.format("%02d:%02d AM", fromHour == 0?12:fromHour, fromMinute);
            }
            else {
                fromTimeText = String.format("%02d:%02d PM", fromHour > 12?fromHour - 12:fromHour, fromMinute);
            }
            if (toHour < 12) {
                return fromTimeText + String.format(" / %02d:%02d AM", toHour==0?12:toHour, toMinute);
            }
            else {
                return fromTimeText + String.format(" / %02d:%02d PM", toHour>12?toHour - 12:toHour, toMinute);
            }
        }
    }


    /// Compares the time ranges on the first running day shared by both slots; returns true if they overlap
    public boolean overlaps(RelaySlot slot) {
        // Only the first weekday that both masks share is examined. Since the times do not depend
        // on the day, that one comparison decides, and masks with no shared day give false.
        for (int i = 0; i < 7; ++i) {
            int weekDayMask = 1 << i;
            if ((getDays() & weekDayMask) == 0 || (weekDayMask & slot.getDays()) == 0) {
                continue;
            }
            else {
                int f0 = mFrom;
                int t0 = mTo;
                // An end of 0 is read as midnight at the end of the day, 1440.
                if (t0 == 0) {
                    t0 = 1440;
                }
                int f1 = slot.mFrom;
                int t1 = slot.mTo;
                if (t1 == 0) {
                    t1 = 1440;
                }
                // A window that wraps past midnight ends on the next day, so its end is moved past
                // 1440; each window is also compared with the other shifted by one day.
                if (t0 < f0) {
                    t0 += 1440;
                }
                if (t1 < f1) {
                    t1 += 1440;
                }
                // Bounds are strict, so windows that only touch do not overlap. Example: 1320 to
                // 120 becomes 1320 to 1560, and against 60 to 180 the third test holds because
                // 1500 < 1560 and 1320 < 1620.
                return  (f0 < t1 && f1 < t0) ||
                        (f0 + 1440 < t1 && f1 < t0 + 1440) ||
                        (f1 + 1440 < t0 && f0 < t1 + 1440);
            }
        }

        return false;
    }

    /**
     * Goes through the setters, so an out-of-range time reaches the target as 1440, and a mask of
     * 128 or more leaves the target's days unchanged.
     */
    public void copyFieldsTo(RelaySlot to) {
        to.setTime(mFrom, mTo);
        to.setDays(mDays);
    }

    /**
     * Compares raw field values, so two unset slots are equal.
     */
    public boolean isDifferent(RelaySlot slot) {
        int [] from = new int[1];
        int [] to = new int[1];
        slot.getTime(from, to);
        
        return from[0] != mFrom || to[0] != mTo || slot.getDays() != mDays;
    }

    private static final String JSON_CTES_FROMTIME = "FromTime";
    private static final String JSON_CTES_UPTOTIME = "UptoTime";
    private static final String JSON_CTES_RUNNINGDAYS = "RunningDays";

    public void jsonEncode(JSONObject jsonObject) {
        try {
            jsonObject.put(JSON_CTES_FROMTIME, mFrom);
            jsonObject.put(JSON_CTES_UPTOTIME, mTo);
            jsonObject.put(JSON_CTES_RUNNINGDAYS, mDays);
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Stores values without range checks. A missing key throws RuntimeException after any earlier
     * fields have already been assigned.
     */
    public void jsonDecode(JSONObject jsonObject) {
        try {
            mFrom = jsonObject.getInt(JSON_CTES_FROMTIME);
            mTo = jsonObject.getInt(JSON_CTES_UPTOTIME);
            mDays = jsonObject.getInt(JSON_CTES_RUNNINGDAYS);
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
    }

    // Parcelable part

    public static final Parcelable.Creator<RelaySlot> CREATOR = new Parcelable.Creator<RelaySlot>() {
        public RelaySlot createFromParcel(Parcel in) {
            return new RelaySlot(in);
        }

        public RelaySlot [] newArray(int size) {
            return new RelaySlot[size];
        }
    };


    public int describeContents() {
        return 0;
    }


    /**
     * Field order must match the reads in RelaySlot(Parcel).
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mFrom);
        dest.writeInt(mTo);
        dest.writeInt(mDays);
    }


    private RelaySlot(Parcel in) {
        mFrom = in.readInt();
        mTo = in.readInt();
        mDays = in.readInt();
    }
}
