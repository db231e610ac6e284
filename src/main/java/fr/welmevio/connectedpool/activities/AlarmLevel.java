/*
 * Ranks alarm severity on a scale from 0 to 4. A static table, built once when the class loads,
 * maps a numeric code back to its level, and each level can produce a display label and a tinted
 * notification icon.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;

import java.util.HashMap;
import java.util.Map;

public enum AlarmLevel {
    DEBUG(0),
    INFO(1),
    WARNING(2),
    ERROR(3),
    CRITICAL(4);

    /**
     * The static block below fills this from values(), so each of the five codes from 0 to 4 maps
     * to exactly one constant.
     */
    private static Map<Integer, AlarmLevel> map = new HashMap<>();
    static {
        for (AlarmLevel alarmLevel : AlarmLevel.values()) {
            map.put(alarmLevel.getValue(), alarmLevel);
        }
    }

    private int value;

    AlarmLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The switch covers all five constants, so the empty-string default is never reached as the
     * enum stands.
     */
    public String getStringRepresentation() {
        String levelAlarm;
        switch (this) {
            case CRITICAL:
                levelAlarm = "Critical";
                break;
            case DEBUG:
                levelAlarm = "Debug";
                break;
            case ERROR:
                levelAlarm = "Error";
                break;
            case INFO:
                levelAlarm =  "Info";
                break;
            case WARNING:
                levelAlarm = "Warning";
                break;
            default:
                levelAlarm = "";
        }
        return levelAlarm;
    }


    public Drawable getIcon(Context context) {
        Drawable icon = ContextCompat.getDrawable(context, R.drawable.notifications_none);
        // Mutating gives this drawable its own state, so the tint below does not leak into other
        // drawables loaded from the same resource.
        icon.mutate();
        // DEBUG and INFO share light grey. SRC_ATOP tints only the opaque pixels of the bell
        // shape.
        switch (this) {
            case CRITICAL:
                icon.setColorFilter(Color.RED,PorterDuff.Mode.SRC_ATOP);
                break;
            case DEBUG:
            case INFO:
                icon.setColorFilter(Color.LTGRAY,PorterDuff.Mode.SRC_ATOP);
                break;
            case ERROR:
                icon.setColorFilter(Color.parseColor("#FFA500"),PorterDuff.Mode.SRC_ATOP);
                break;
            case WARNING:
                icon.setColorFilter(Color.YELLOW,PorterDuff.Mode.SRC_ATOP);
                break;
            default:
                break;
        }
        return icon;
    }


    /**
     * Returns null for any code outside 0 to 4. For example, fromValue(3) gives ERROR and
     * fromValue(5) gives null.
     */
    public static AlarmLevel fromValue(int value) {
        return map.get(value);
    }
}
