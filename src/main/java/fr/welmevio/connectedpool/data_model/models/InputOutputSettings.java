/*
 * Holds the alert settings of one output: low, nominal and high raw thresholds, settling times, a
 * leak volume, an action for each threshold, an alert switch, and three alert status flags.
 * Integer.MAX_VALUE (RAW_VALUE_DEFAULT) marks a raw value as unset, and the percentage and action
 * helpers return that marker or AlertActionType.none when a value they depend on is unset.
 * Settings move through two JSON key sets and a Parcel. Only copyFieldsTo, copyStatusTo and the
 * Parcel carry the three status flags. A threshold should be set before its action, because the
 * action setters drop the action while the threshold is unset.
 */
package fr.welmevio.connectedpool.data_model.models;

import android.os.Parcel;
import android.os.Parcelable;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.App;

import org.json.JSONException;
import org.json.JSONObject;

public class InputOutputSettings implements Parcelable {

    private final static String JSON_CTES_OUTPUT_SETTINGS = "outputSettings";
    private final static String JSON_CTES_OUTPUT_LOW_RAW_VALUE = "outputLowRawValue";
    private final static String JSON_CTES_OUTPUT_LOW_RAW_VALUE_ACTION = "outputLowRawValueAction";
    private final static String JSON_CTES_OUTPUT_NOMINAL_RAW_VALUE = "outputNominalRawValue";
    private final static String JSON_CTES_OUTPUT_SETTLING_TIME_ON = "settlingTimeOn";
    private final static String JSON_CTES_OUTPUT_SETTLING_TIME_OFF = "settlingTimeOff";
    private final static String JSON_CTES_OUTPUT_LEAK_ALERT_VOLUME = "leakAlertVolumeRawValue";
    private final static String JSON_CTES_OUTPUT_HIGH_RAW_VALUE = "outputHighRawValue";
    private final static String JSON_CTES_OUTPUT_HIGH_RAW_VALUE_ACTION = "outputHighRawValueAction";
    private final static String JSON_CTES_OUTPUT_ALERT = "alert";

    /**
     * Key set of the second JSON format, used by jsonIJCEncode and jsonIJCDecode. It names the
     * same fields with debit wording and shares the settling time and alert keys with the first
     * set.
     */
    private final static String JSON_CTES_WEB_OUTPUT_LOW_DEBIT_THRESHOLD = "lowDebitThreshold";
    private final static String JSON_CTES_WEB_OUTPUT_LOW_DEBIT_THRESHOLD_ACTION = "lowDebitThresholdAction";
    private final static String JSON_CTES_WEB_OUTPUT_NOMINAL_DEBIT = "nominalDebit";
    private final static String JSON_CTES_WEB_OUTPUT_SETTLING_TIME_ON = "settlingTimeOn";
    private final static String JSON_CTES_WEB_OUTPUT_SETTLING_TIME_OFF = "settlingTimeOff";
    private final static String JSON_CTES_WEB_OUTPUT_LEAK_ALERT_VOLUME = "leakAlertVolume";
    private final static String JSON_CTES_WEB_OUTPUT_HIGH_DEBIT_THRESHOLD = "highDebitThreshold";
    private final static String JSON_CTES_WEB_OUTPUT_HIGH_DEBIT_THRESHOLD_ACTION = "highDebitThresholdAction";
    private final static String JSON_CTES_WEB_OUTPUT_ALERT = "alert";

    /**
     * Sentinel for an unset raw value. The constructor, resetAll and both decoders (on a missing
     * key) store it, it is written unchanged into JSON and the Parcel, and the percentage helpers
     * return it when no valid percentage can be derived.
     */
    public final static int RAW_VALUE_DEFAULT = Integer.MAX_VALUE;
    /**
     * Status categories with codes -1, 0, 1 and 3. Code 2 has no constant, so fromIntValue(2)
     * yields undefined like any other unknown code.
     */
    public enum AlertType {
        undefined(-1),
        outputLowRawValueAlert(0),
        outputHighRawValueAlert(1),
        outputLeakAlertVolumeRawValueAlert(3);

        private int intValue;
        private AlertType(int value) {
            intValue = value;
        }
        public int getIntValue() {
            return intValue;
        }

        /**
         * Scans the constants in order, and an unknown code maps to undefined rather than
         * throwing.
         */
        public static AlertType fromIntValue(int value) {
            for (AlertType type : AlertType.values()) {
                if (type.intValue == value) {
                    return type;
                }
            }
            return undefined;
        }
    }
    /**
     * Action codes 0 to 9 stored for each threshold; they are serialized with getIntValue and
     * restored with fromIntValue.
     */
    public enum AlertActionType {
        none(0),
        suspendWatering(1),
        permanentOff(2),
        stop(3),
        inhibitTheOutput(4),
        allManualCommands(5),
        manualCommand0(6),
        manualCommand1(7),
        desinhibitTheOutputWithoutAlert(8),
        inhibitTheOutputWithoutAlert(9);

        private int intValue;
        private AlertActionType(int value) {
            intValue = value;
        }
        public int getIntValue() {
            return intValue;
        }

        @Override
        public String toString() {
            switch (this) {
                case inhibitTheOutput: return App.getInstance().getString(R.string.inhibitTheOutput);
                case stop: return App.getInstance().getString(R.string.Arret);
                case permanentOff: return App.getInstance().getString(R.string.off) + " " + App.getInstance().getString(R.string.permanent);
                case suspendWatering: return App.getInstance().getString(R.string.suspendWatering);
                case none: return App.getInstance().getString(R.string.noAction);
                default: return "";
            }
        }

        /**
         * Unknown codes fall back to none, so an action that is decoded or unparcelled is never
         * null.
         */
        public static AlertActionType fromIntValue(int value) {
            for (AlertActionType type : AlertActionType.values()) {
                if (type.intValue == value) {
                    return type;
                }
            }
            return none;
        }
    }

    /**
     * Thresholds in raw units; each may hold RAW_VALUE_DEFAULT to mean unset. The low and high
     * values relate to outputNominalRawValue through the percentage helpers.
     */
    public int outputLowRawValue;
    public AlertActionType outputLowRawValueAction;
    public int outputNominalRawValue;
    public int outputSettlingTimeOn;
    public int outputSettlingTimeOff;
    public int outputLeakAlertVolumeRawValue;
    public int outputHighRawValue;
    public AlertActionType outputHighRawValueAction;

    /**
     * Status flags for raised alerts. Neither JSON format nor isDifferent includes them, resetAll
     * leaves them as they are, and only ackAlerts clears them.
     */
    public boolean outputLowRawValueAlert;
    public boolean outputHighRawValueAlert;
    public boolean outputLeakAlertVolumeRawValueAlert;

    /**
     * Alert switch. It is true after construction and resetAll, but the decoders set it to false
     * when its key is missing.
     */
    public boolean alert = true;

    /**
     * Starts in the reset state: raw values unset, actions none, settling times 0 and alert on;
     * the status flags are false by field default.
     */
    public InputOutputSettings() {
        resetAll();
    }

    public int getOutputLowRawValue() {
        return outputLowRawValue;
    }
    public void setOutputLowRawValue(int outputLowRawValue) {
        this.outputLowRawValue = outputLowRawValue;
    }

    public AlertActionType getOutputLowRawValueAction() {
        return outputLowRawValueAction;
    }
    public void setOutputLowRawValueAction(AlertActionType outputLowRawValueAction) {
        this.outputLowRawValueAction = outputLowRawValueAction;
    }

    public int getOutputNominalRawValue() {
        return outputNominalRawValue;
    }
    public void setOutputNominalRawValue(int outputNominalRawValue) {
        this.outputNominalRawValue = outputNominalRawValue;
    }

    /**
     * Reads and writes the alert switch, not any of the three status flags.
     */
    public boolean getAlertRawValue() {
        return alert;
    }
    public void setAlertRawValue(boolean alert) {
        this.alert = alert;
    }

    public int getOutputSettlingTimeOn() {
        return outputSettlingTimeOn;
    }
    public void setOutputSettlingTimeOn(int outputSettlingTimeOn) {
        this.outputSettlingTimeOn = outputSettlingTimeOn;
    }

    public int getOutputSettlingTimeOff() {
        return outputSettlingTimeOff;
    }
    public void setOutputSettlingTimeOff(int outputSettlingTimeOff) {
        this.outputSettlingTimeOff = outputSettlingTimeOff;
    }

    public int getOutputLeakAlertVolumeRawValue() {
        return outputLeakAlertVolumeRawValue;
    }
    public void setOutputLeakAlertVolumeRawValue(int outputLeakAlertVolumeRawValue) {
        this.outputLeakAlertVolumeRawValue = outputLeakAlertVolumeRawValue;
    }

    public int getOutputHighRawValue() {
        return outputHighRawValue;
    }
    public void setOutputHighRawValue(int outputHighRawValue) {
        this.outputHighRawValue = outputHighRawValue;
    }

    public AlertActionType getOutputHighRawValueAction() {
        return outputHighRawValueAction;
    }
    public void setOutputHighRawValueAction(AlertActionType outputHighRawValueAction) {
        this.outputHighRawValueAction = outputHighRawValueAction;
    }

    /**
     * Returns the settings to their unset state and leaves the three status flags unchanged.
     */
    public void resetAll() {
        outputLowRawValue = RAW_VALUE_DEFAULT;
        outputLowRawValueAction = AlertActionType.none;
        outputNominalRawValue = RAW_VALUE_DEFAULT;
        outputSettlingTimeOn = 0;
        outputSettlingTimeOff = 0;
        outputLeakAlertVolumeRawValue = RAW_VALUE_DEFAULT;
        outputHighRawValue = RAW_VALUE_DEFAULT;
        outputHighRawValueAction = AlertActionType.none;
        alert = true;
    }

    /**
     * Copies every field into the target, both the settings and the status flags. The action
     * values are shared enum constants, so assigning them is enough.
     */
    public void copyFieldsTo(InputOutputSettings inputOutputSettings) {
        inputOutputSettings.outputLowRawValue = outputLowRawValue;
        inputOutputSettings.outputLowRawValueAction = outputLowRawValueAction;
        inputOutputSettings.outputNominalRawValue = outputNominalRawValue;
        inputOutputSettings.outputSettlingTimeOn = outputSettlingTimeOn;
        inputOutputSettings.outputSettlingTimeOff = outputSettlingTimeOff;
        inputOutputSettings.outputLeakAlertVolumeRawValue = outputLeakAlertVolumeRawValue;
        inputOutputSettings.outputHighRawValue = outputHighRawValue;
        inputOutputSettings.outputHighRawValueAction = outputHighRawValueAction;

        inputOutputSettings.outputLowRawValueAlert = outputLowRawValueAlert;
        inputOutputSettings.outputHighRawValueAlert = outputHighRawValueAlert;
        inputOutputSettings.outputLeakAlertVolumeRawValueAlert = outputLeakAlertVolumeRawValueAlert;

        inputOutputSettings.alert = alert;
    }

    /**
     * Copies only the status flags, so the target's alert state is refreshed while its settings
     * stay as they are.
     */
    public void copyStatusTo(InputOutputSettings inputOutputSettings) {
        inputOutputSettings.outputLowRawValueAlert = outputLowRawValueAlert;
        inputOutputSettings.outputHighRawValueAlert = outputHighRawValueAlert;
        inputOutputSettings.outputLeakAlertVolumeRawValueAlert = outputLeakAlertVolumeRawValueAlert;
    }

    /**
     * Compares only the settings that the JSON formats carry, so two objects that differ only in
     * status flags count as equal. A null argument throws NullPointerException.
     */
    public boolean isDifferent(InputOutputSettings inputOutputSettings) {
        if (inputOutputSettings.outputLowRawValue != outputLowRawValue) return true;
        if (inputOutputSettings.outputLowRawValueAction != outputLowRawValueAction) return true;
        if (inputOutputSettings.outputNominalRawValue != outputNominalRawValue) return true;
        if (inputOutputSettings.outputSettlingTimeOn != outputSettlingTimeOn) return true;
        if (inputOutputSettings.outputSettlingTimeOff != outputSettlingTimeOff) return true;
        if (inputOutputSettings.outputLeakAlertVolumeRawValue != outputLeakAlertVolumeRawValue) return true;
        if (inputOutputSettings.outputHighRawValue != outputHighRawValue) return true;
        if (inputOutputSettings.outputHighRawValueAction != outputHighRawValueAction) return true;

        if (inputOutputSettings.alert != alert) return true;

        return false;
    }

    /**
     * Builds the first JSON form, writing actions as integer codes and unset values as
     * Integer.MAX_VALUE. A JSONException is swallowed, leaving only the keys put before it. A null
     * action field throws NullPointerException.
     */
    public JSONObject jsonEncode() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(JSON_CTES_OUTPUT_LOW_RAW_VALUE, outputLowRawValue);
            jsonObject.put(JSON_CTES_OUTPUT_LOW_RAW_VALUE_ACTION, outputLowRawValueAction.getIntValue());
            jsonObject.put(JSON_CTES_OUTPUT_NOMINAL_RAW_VALUE, outputNominalRawValue);
            jsonObject.put(JSON_CTES_OUTPUT_SETTLING_TIME_ON, outputSettlingTimeOn);
            jsonObject.put(JSON_CTES_OUTPUT_SETTLING_TIME_OFF, outputSettlingTimeOff);
            jsonObject.put(JSON_CTES_OUTPUT_LEAK_ALERT_VOLUME, outputLeakAlertVolumeRawValue);
            jsonObject.put(JSON_CTES_OUTPUT_HIGH_RAW_VALUE, outputHighRawValue);
            jsonObject.put(JSON_CTES_OUTPUT_HIGH_RAW_VALUE_ACTION, outputHighRawValueAction.getIntValue());

            jsonObject.put(JSON_CTES_OUTPUT_ALERT, alert);

        } catch (JSONException ignored) {}

        return jsonObject;
    }

    /**
     * Writes the same values as jsonEncode under the second key set, so one state can be sent in
     * either format.
     */
    public JSONObject jsonIJCEncode() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(JSON_CTES_WEB_OUTPUT_LOW_DEBIT_THRESHOLD, outputLowRawValue);
            jsonObject.put(JSON_CTES_WEB_OUTPUT_LOW_DEBIT_THRESHOLD_ACTION, outputLowRawValueAction.getIntValue());
            jsonObject.put(JSON_CTES_WEB_OUTPUT_NOMINAL_DEBIT, outputNominalRawValue);
            jsonObject.put(JSON_CTES_WEB_OUTPUT_SETTLING_TIME_ON, outputSettlingTimeOn);
            jsonObject.put(JSON_CTES_WEB_OUTPUT_SETTLING_TIME_OFF, outputSettlingTimeOff);
            jsonObject.put(JSON_CTES_WEB_OUTPUT_LEAK_ALERT_VOLUME, outputLeakAlertVolumeRawValue);
            jsonObject.put(JSON_CTES_WEB_OUTPUT_HIGH_DEBIT_THRESHOLD, outputHighRawValue);
            jsonObject.put(JSON_CTES_WEB_OUTPUT_HIGH_DEBIT_THRESHOLD_ACTION, outputHighRawValueAction.getIntValue());

            jsonObject.put(JSON_CTES_WEB_OUTPUT_ALERT, alert);

        } catch (JSONException ignored) {}

        return jsonObject;
    }

    /**
     * Fills every setting from the second key set. A missing key gives the unset value, none or 0,
     * except alert, which becomes false. For example, an empty object leaves all raw values at
     * RAW_VALUE_DEFAULT, both actions none, settling times 0 and alert false. Status flags are not
     * touched.
     */
    public void jsonIJCDecode(JSONObject jsonObject) {
        outputLowRawValue = jsonObject.optInt(JSON_CTES_WEB_OUTPUT_LOW_DEBIT_THRESHOLD, RAW_VALUE_DEFAULT);
        outputLowRawValueAction = AlertActionType.fromIntValue(jsonObject.optInt(JSON_CTES_WEB_OUTPUT_LOW_DEBIT_THRESHOLD_ACTION, AlertActionType.none.getIntValue()));

        outputNominalRawValue = jsonObject.optInt(JSON_CTES_WEB_OUTPUT_NOMINAL_DEBIT, RAW_VALUE_DEFAULT);

        outputSettlingTimeOn = jsonObject.optInt(JSON_CTES_WEB_OUTPUT_SETTLING_TIME_ON, 0);
        outputSettlingTimeOff = jsonObject.optInt(JSON_CTES_WEB_OUTPUT_SETTLING_TIME_OFF, 0);

        outputLeakAlertVolumeRawValue = jsonObject.optInt(JSON_CTES_WEB_OUTPUT_LEAK_ALERT_VOLUME, RAW_VALUE_DEFAULT);

        outputHighRawValue = jsonObject.optInt(JSON_CTES_WEB_OUTPUT_HIGH_DEBIT_THRESHOLD, RAW_VALUE_DEFAULT);
        outputHighRawValueAction = AlertActionType.fromIntValue(jsonObject.optInt(JSON_CTES_WEB_OUTPUT_HIGH_DEBIT_THRESHOLD_ACTION, AlertActionType.none.getIntValue()));

        alert = jsonObject.optBoolean(JSON_CTES_WEB_OUTPUT_ALERT, false);
    }

    /**
     * Mirrors jsonIJCDecode for the keys that jsonEncode writes, with the same defaults, including
     * alert false when its key is missing.
     */
    public void jsonDecode(JSONObject jsonObject) {
        outputLowRawValue = jsonObject.optInt(JSON_CTES_OUTPUT_LOW_RAW_VALUE, RAW_VALUE_DEFAULT);
        outputLowRawValueAction = AlertActionType.fromIntValue(jsonObject.optInt(JSON_CTES_OUTPUT_LOW_RAW_VALUE_ACTION, AlertActionType.none.getIntValue()));

        outputNominalRawValue = jsonObject.optInt(JSON_CTES_OUTPUT_NOMINAL_RAW_VALUE, RAW_VALUE_DEFAULT);

        outputSettlingTimeOn = jsonObject.optInt(JSON_CTES_OUTPUT_SETTLING_TIME_ON, 0);
        outputSettlingTimeOff = jsonObject.optInt(JSON_CTES_OUTPUT_SETTLING_TIME_OFF, 0);

        outputLeakAlertVolumeRawValue = jsonObject.optInt(JSON_CTES_OUTPUT_LEAK_ALERT_VOLUME, RAW_VALUE_DEFAULT);

        outputHighRawValue = jsonObject.optInt(JSON_CTES_OUTPUT_HIGH_RAW_VALUE, RAW_VALUE_DEFAULT);
        outputHighRawValueAction = AlertActionType.fromIntValue(jsonObject.optInt(JSON_CTES_OUTPUT_HIGH_RAW_VALUE_ACTION, AlertActionType.none.getIntValue()));

        alert = jsonObject.optBoolean(JSON_CTES_OUTPUT_ALERT, false);
    }

    // Parcelable overrides start
    public final static Parcelable.Creator<InputOutputSettings> CREATOR = new Parcelable.Creator<InputOutputSettings>() {
        // Delegates to the private Parcel constructor, which must consume values exactly as
        // writeToParcel produced them.
        @Override
        public InputOutputSettings createFromParcel(Parcel source) {
            return new InputOutputSettings(source);
        }

        @Override
        public InputOutputSettings[] newArray(int size) {
            return new InputOutputSettings[size];
        }
    };

    /**
     * Reads must follow the exact order of writeToParcel: eight ints, then the boolean array,
     * then alert as an int.
     */
    private InputOutputSettings(Parcel in) {
        outputLowRawValue = in.readInt();
        outputLowRawValueAction = AlertActionType.fromIntValue(in.readInt());
        outputNominalRawValue = in.readInt();
        outputSettlingTimeOn = in.readInt();
        outputSettlingTimeOff = in.readInt();
        outputLeakAlertVolumeRawValue = in.readInt();
        outputHighRawValue = in.readInt();
        outputHighRawValueAction = AlertActionType.fromIntValue(in.readInt());

        // The array needs three slots to match the length written by writeToParcel. Its starting
        // values are only the fields' defaults, and the read overwrites them.
        boolean[] array = new boolean[] {
                outputLowRawValueAlert,
                outputHighRawValueAlert,
                outputLeakAlertVolumeRawValueAlert

        };
        in.readBooleanArray(array);
        outputLowRawValueAlert = array[0];
        outputHighRawValueAlert = array[1];
        outputLeakAlertVolumeRawValueAlert = array[2];
        // Any non-zero int reads as true.
        alert = in.readInt() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Unlike the JSON forms, the Parcel also carries the three status flags. A new field has
        // to be added here and in the private constructor at the same position.
        dest.writeInt(outputLowRawValue);
        dest.writeInt(outputLowRawValueAction.getIntValue());
        dest.writeInt(outputNominalRawValue);
        dest.writeInt(outputSettlingTimeOn);
        dest.writeInt(outputSettlingTimeOff);
        dest.writeInt(outputLeakAlertVolumeRawValue);
        dest.writeInt(outputHighRawValue);
        dest.writeInt(outputHighRawValueAction.getIntValue());

        boolean[] array = new boolean[] {
                outputLowRawValueAlert,
                outputHighRawValueAlert,
                outputLeakAlertVolumeRawValueAlert
        };
        dest.writeBooleanArray(array);
        dest.writeInt(alert ? 1 : 0);
    }
    // Parcelable overrides end

    public int getLowDebitPercentage() {

        // Expresses the low threshold as a percentage of nominal, rounded to the nearest multiple
        // of 5. An unset value, or a zero nominal that would divide by zero, returns
        // RAW_VALUE_DEFAULT.
        if (outputNominalRawValue == RAW_VALUE_DEFAULT || outputLowRawValue == RAW_VALUE_DEFAULT || outputNominalRawValue == 0) {
            return RAW_VALUE_DEFAULT;
        }

        // Example: nominal 200 and low 133 give 13300 / 200 = 66.5, then / 5 = 13.3, rounded to
        // 13, times 5 = 65.
        int percentage = (Math.round((float) (outputLowRawValue * 100) / (float) outputNominalRawValue / (float) 5) * 5);
        // A result outside 0 to 100 is not accepted as a low percentage and comes back as unset.
        if (percentage < 0 || percentage > 100) {
            return RAW_VALUE_DEFAULT;
        }
        return percentage;
    }

    public void setLowDebitPercentage(int percentage) {
        // An unset nominal or percentage clears the low threshold and, through setLowDebitAction,
        // its action. There is no range check on the percentage here.
        if (outputNominalRawValue == RAW_VALUE_DEFAULT || percentage == RAW_VALUE_DEFAULT)  {
            outputLowRawValue = RAW_VALUE_DEFAULT;
            setLowDebitAction(InputOutputSettings.AlertActionType.none);
            return;
        }

        float rawValueFloat = ((float) (outputNominalRawValue * percentage) / (float)100);
        // Example: nominal 200 at 65 percent gives 130.0, times 5 is 650, and 650 / 5 = 130. With
        // nominal 7 at 50 percent, 3.5 times 5 is 17.5, which rounds to 18, and integer division
        // 18 / 5 truncates to 3.
        outputLowRawValue = Math.round( rawValueFloat * (float)5) / 5;
    }

    public int getHighDebitPercentage() {

        // Uses the same rounding as getLowDebitPercentage but accepts only 100 to 200. For
        // example, nominal 200 and high 250 give 125.
        if (outputNominalRawValue == RAW_VALUE_DEFAULT || outputHighRawValue == RAW_VALUE_DEFAULT || outputNominalRawValue == 0) {
            return RAW_VALUE_DEFAULT;
        }

        int percentage = (Math.round((float) (outputHighRawValue * 100) / (float) outputNominalRawValue / (float) 5) * 5);
        if (percentage < 100 || percentage > 200) {
            return RAW_VALUE_DEFAULT;
        }
        return percentage;
    }

    public void setHighDebitPercentage(int percentage) {
        // Mirrors setLowDebitPercentage for the high threshold and its action.
        if (outputNominalRawValue == RAW_VALUE_DEFAULT || percentage == RAW_VALUE_DEFAULT)  {
            outputHighRawValue = RAW_VALUE_DEFAULT;
            setHighDebitAction(InputOutputSettings.AlertActionType.none);
            return;
        }

        float rawValueFloat = ((float) (outputNominalRawValue * percentage) / (float)100);
        outputHighRawValue = Math.round( rawValueFloat * (float)5) / 5;
    }

    public InputOutputSettings.AlertActionType getLowDebitAction() {
        // Reports none while the threshold or nominal is unset, whatever action is stored.
        if (outputNominalRawValue == RAW_VALUE_DEFAULT || outputLowRawValue == RAW_VALUE_DEFAULT) {
            return InputOutputSettings.AlertActionType.none;
        }
        return outputLowRawValueAction;
    }

    public void setLowDebitAction(InputOutputSettings.AlertActionType actionType) {
        // Drops the requested action while the threshold or nominal is unset. An action set before
        // its percentage is therefore lost.
        if (outputNominalRawValue == RAW_VALUE_DEFAULT || outputLowRawValue == RAW_VALUE_DEFAULT) {
            outputLowRawValueAction = InputOutputSettings.AlertActionType.none;
        } else {
            outputLowRawValueAction = actionType;
        }
    }

    public InputOutputSettings.AlertActionType getHighDebitAction() {
        if (outputNominalRawValue == RAW_VALUE_DEFAULT || outputHighRawValue == RAW_VALUE_DEFAULT) {
            return InputOutputSettings.AlertActionType.none;
        }
        return outputHighRawValueAction;
    }

    /**
     * Follows the same rule as setLowDebitAction: the high threshold must be set before its action
     * will stick.
     */
    public void setHighDebitAction(InputOutputSettings.AlertActionType actionType) {
        if (outputNominalRawValue == RAW_VALUE_DEFAULT || outputHighRawValue == RAW_VALUE_DEFAULT) {
            outputHighRawValueAction = InputOutputSettings.AlertActionType.none;
        } else {
            outputHighRawValueAction = actionType;
        }
    }

    public boolean hasAlerts() {
        // True while any status flag is raised; the alert switch plays no part.
        return ((outputLowRawValueAlert || outputHighRawValueAlert || outputLeakAlertVolumeRawValueAlert));
    }

    public void ackAlerts() {
        // Clears the status flags only; the settings and the alert switch are unchanged.
        outputLowRawValueAlert = false;
        outputHighRawValueAlert = false;
        outputLeakAlertVolumeRawValueAlert = false;
    }
}
