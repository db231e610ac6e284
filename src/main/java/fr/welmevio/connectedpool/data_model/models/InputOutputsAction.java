/*
 * Holds one output command: a CommandType and five integers for outputs, schedule, on, off and
 * duration, with copying, comparison, JSON and Parcel conversion. Both JSON forms use a single key
 * set covering all six fields. Decoding maps a missing key or unknown type code to 0 or none, so
 * an empty object decodes to the same state as resetAll. The Parcel constructor reads the six ints
 * in the order writeToParcel writes them.
 */
package fr.welmevio.connectedpool.data_model.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class InputOutputsAction implements Parcelable {

    private final static String JSON_CTES_INPUT_OUTPUT_ACTION = "inputOutputAction";
    private final static String JSON_CTES_TYPE = "type";
    private final static String JSON_CTES_OUTPUTS = "outputs";
    private final static String JSON_CTES_SCHEDULE = "schedule";
    private final static String JSON_CTES_ON = "on";
    private final static String JSON_CTES_OFF = "off";
    private final static String JSON_CTES_DURATION = "duration";

    /**
     * Command kinds with codes 0 to 3. fromIntValue maps any other code to none, so type is never
     * null after decoding or unparcelling.
     */
    public enum CommandType {
        none(0),
        standard(1),
        toggle(2),
        stop(3);

        private final int intValue;
        CommandType(int i) {
            intValue = i;
        }
        public int getIntValue() {
            return intValue;
        }
        public static CommandType fromIntValue(int i) {
            for (CommandType type : CommandType.values()) {
                if (type.intValue == i) {
                    return type;
                }
            }
            return none;
        }
    }

    public CommandType type;
    public int outputs;
    public int schedule;
    public int on;
    public int off;
    public int duration;

    /**
     * Starts with type none and every integer at 0, the same state an empty JSON object decodes
     * to.
     */
    public InputOutputsAction() {
        resetAll();
    }

    public void resetAll() {
        type = CommandType.none;
        outputs = 0;
        schedule = 0;
        on = 0;
        off = 0;
        duration = 0;
    }

    /**
     * Copies all six fields, so isDifferent against the target returns false afterwards.
     */
    public void copyFieldsTo(InputOutputsAction inputOutputsAction) {
        inputOutputsAction.type = type;
        inputOutputsAction.outputs = outputs;
        inputOutputsAction.schedule = schedule;
        inputOutputsAction.on = on;
        inputOutputsAction.off = off;
        inputOutputsAction.duration = duration;
    }

    /**
     * Compares all six fields; a null argument throws NullPointerException.
     */
    public boolean isDifferent(InputOutputsAction inputOutputsAction) {
        if (inputOutputsAction.type != type) return true;
        if (inputOutputsAction.outputs != outputs) return true;
        if (inputOutputsAction.schedule != schedule) return true;
        if (inputOutputsAction.on != on) return true;
        if (inputOutputsAction.off != off) return true;
        if (inputOutputsAction.duration != duration) return true;

        return false;
    }

    /**
     * Writes the type as its integer code. A JSONException is swallowed, leaving an object with
     * only the keys put before it.
     */
    public JSONObject jsonEncode() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(JSON_CTES_TYPE, type.getIntValue());
            jsonObject.put(JSON_CTES_OUTPUTS, outputs);
            jsonObject.put(JSON_CTES_SCHEDULE, schedule);
            jsonObject.put(JSON_CTES_ON, on);
            jsonObject.put(JSON_CTES_OFF, off);
            jsonObject.put(JSON_CTES_DURATION, duration);

        } catch (JSONException ignored) {}

        return jsonObject;
    }

    /**
     * Produces the same keys and values as jsonEncode.
     */
    public JSONObject jsonIJCEncode() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(JSON_CTES_TYPE, type.getIntValue());
            jsonObject.put(JSON_CTES_OUTPUTS, outputs);
            jsonObject.put(JSON_CTES_SCHEDULE, schedule);
            jsonObject.put(JSON_CTES_ON, on);
            jsonObject.put(JSON_CTES_OFF, off);
            jsonObject.put(JSON_CTES_DURATION, duration);

        } catch (JSONException ignored) {}

        return jsonObject;
    }

    /**
     * Uses the same keys and defaults as jsonDecode, so both decoders give identical results for
     * any input.
     */
    public void jsonIJCDecode(JSONObject jsonObject) {
        type = CommandType.fromIntValue(jsonObject.optInt(JSON_CTES_TYPE, 0));

        outputs = jsonObject.optInt(JSON_CTES_OUTPUTS, 0);
        schedule = jsonObject.optInt(JSON_CTES_SCHEDULE, 0);
        on = jsonObject.optInt(JSON_CTES_ON, 0);
        off = jsonObject.optInt(JSON_CTES_OFF, 0);
        duration = jsonObject.optInt(JSON_CTES_DURATION, 0);
    }

    public void jsonDecode(JSONObject jsonObject) {
        type = CommandType.fromIntValue(jsonObject.optInt(JSON_CTES_TYPE, 0));

        outputs = jsonObject.optInt(JSON_CTES_OUTPUTS, 0);
        schedule = jsonObject.optInt(JSON_CTES_SCHEDULE, 0);
        on = jsonObject.optInt(JSON_CTES_ON, 0);
        off = jsonObject.optInt(JSON_CTES_OFF, 0);
        duration = jsonObject.optInt(JSON_CTES_DURATION, 0);
    }

    // Parcelable overrides start
    public final static Parcelable.Creator<InputOutputsAction> CREATOR = new Parcelable.Creator<InputOutputsAction>() {
        @Override
        public InputOutputsAction createFromParcel(Parcel source) {
            return new InputOutputsAction(source);
        }

        @Override
        public InputOutputsAction[] newArray(int size) {
            return new InputOutputsAction[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes six ints in a fixed order that the protected constructor reads back in the same
        // order.
        dest.writeInt(type.getIntValue());
        dest.writeInt(outputs);
        dest.writeInt(schedule);
        dest.writeInt(on);
        dest.writeInt(off);
        dest.writeInt(duration);
    }

    /**
     * Reads the six ints in writeToParcel's order; an unknown type code becomes none.
     */
    protected InputOutputsAction(Parcel in) {
        type = CommandType.fromIntValue(in.readInt());
        outputs = in.readInt();
        schedule = in.readInt();
        on = in.readInt();
        off = in.readInt();
        duration = in.readInt();
    }
    // Parcelable overrides end
}
