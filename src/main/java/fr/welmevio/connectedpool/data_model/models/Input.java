/*
 * Models one sensor input: its configuration, its last raw value and measures, its per-output
 * settings and actions, and the sub-sensors of a bus input, each held as another Input. Values
 * travel in two directions. getCalculatedValue runs the function expression on a raw device value,
 * and calculateRawValue runs reverseFunction on a typed value. Both go through the nested
 * Expression evaluator and fall back to Integer.MAX_VALUE, the shared "unset" mark. Two JSON forms
 * exist: jsonEncode/jsonDecode with capitalised keys, which also carry the object through a
 * Parcel, and jsonIJCEncode/jsonIJCDecode with the platform's keys; both decoders merge, keeping
 * current values for absent keys. The settings and action arrays are built once in the
 * constructor, before resetAll, and are then reset, copied and decoded element by element in
 * place.
 */
package fr.welmevio.connectedpool.data_model.models;

import android.os.Parcel;
import android.os.Parcelable;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.App;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One sensor input of a device: its type and unit, the measure interval, the expression that turns
 * a raw value into the value shown (and its inverse), the thresholds, the settings and actions per
 * output, the last measures and, for bus inputs, the sensors connected to it.
 * Integer.MAX_VALUE marks an unset raw value, threshold or measure.
 */
public class Input implements Parcelable {

    /**
     * Length of inputsOutputsSettings, fixed in the constructor. Each loop over outputs stops at
     * it, and jsonDecode and jsonIJCDecode ignore any settings entries past this count.
     */
    public final static int MAX_OUTPUTS = 12;
    /**
     * Length of inputOutputsActions, fixed in the constructor. Both decoders ignore action entries
     * past this count, and both encoders write all of them.
     */
    public final static int MAX_ACTIONS = 4;
    /**
     * Standard atmospheric pressure in bar. Pressure sensors measure absolute pressure.
     */
    public final static double ATMOSPHERIC_PRESSURE = 1.01325;

    /**
     * Keys of jsonEncode and jsonDecode, which also carry an Input through a Parcel. Each field
     * must be written and read under the same key, or a parcelled Input comes back with that field
     * at its default.
     */
    private final static String JSON_CTES_ID = "Id";
    private final static String JSON_CTES_NAME = "Name";
    private final static String JSON_CTES_TYPE = "Type";
    private final static String JSON_CTES_SUBTYPE = "SubType";
    private final static String JSON_CTES_CHANNEL = "Channel";
    private final static String JSON_CTES_UNIT = "Unit";
    private final static String JSON_CTES_INTERVAL = "Interval";
    private final static String JSON_CTES_FUNCTION = "Function";
    private final static String JSON_CTES_REVERSE_FUNCTION = "ReverseFunction";
    private final static String JSON_CTES_LOW_THRESHOLD = "LowThreshold";
    private final static String JSON_CTES_HIGH_THRESHOLD = "HighThreshold";
    private final static String JSON_CTES_PUSH_ALERT = "PushAlert";
    private final static String JSON_CTES_CURRENT_RAW_VALUE = "CurrentRawValue";
    private final static String JSON_CTES_LAST_MEASURE_DATE = "LastMeasureDate";
    private final static String JSON_CTES_LAST_CALIBRATED_AT = "LastCalibratedAt";
    private final static String JSON_CTES_POOL_PRESSURE_ALERTS_VARIABLES = "PoolPressureAlertsVariables";
    private final static String JSON_CTES_OUTPUT_SETTINGS = "OutputSettings";
    private final static String JSON_CTES_ACTIONS = "Actions";
    private final static String JSON_CTES_SENSORS = "Sensors";
    private final static String JSON_CTES_METADATA = "Metadata";
    private final static String JSON_CTES_LAST_COMPUTED_MEASURE = "LastComputedMeasure";

    //IJC
    public final static String JSON_CTES_WEB_ID = "id";
    /**
     * Keys of the platform form used by jsonIJCEncode and jsonIJCDecode. They are public, unlike
     * the keys above.
     */
    public final static String JSON_CTES_WEB_NAME = "name";
    public final static String JSON_CTES_WEB_TYPE = "type";
    public final static String JSON_CTES_WEB_SUBTYPE = "subType";
    public final static String JSON_CTES_WEB_CHANNEL = "channel";
    public final static String JSON_CTES_WEB_UNIT = "unit";
    public final static String JSON_CTES_WEB_INTERVAL = "interval";
    public final static String JSON_CTES_WEB_EXPRESSION = "expression";
    public final static String JSON_CTES_WEB_EXPRESSION_INVERSE = "expressionInverse";
    public final static String JSON_CTES_WEB_LOW_THRESHOLD = "lowThreshold";
    public final static String JSON_CTES_WEB_HIGH_THRESHOLD = "highThreshold";
    public final static String JSON_CTES_WEB_PUSH_ALERT = "pushAlert";
    public final static String JSON_CTES_WEB_CURRENT_RAW_VALUE = "currentRawValue";
    public final static String JSON_CTES_WEB_LAST_MEASURE_DATE = "lastMeasureDate";
    public final static String JSON_CTES_WEB_LAST_COMPUTED_MEASURE = "lastComputedMeasure";
    public final static String JSON_CTES_WEB_LAST_CALIBRATED_AT = "lastCalibratedAt";
    public final static String JSON_CTES_WEB_POOL_PRESSURE_ALERTS_VARIABLES = "poolPressureAlertsVariables";
    public final static String JSON_CTES_WEB_OUTPUT_SETTINGS = "outputSettings";
    public final static String JSON_CTES_WEB_ACTIONS = "actions";
    public final static String JSON_CTES_WEB_SENSORS = "sensors";

    /////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////  ENUMS
    /////////////////////////////////////////////////////////////////////////////////

    public enum ChartType {
        /**
         * Chosen per sensor type by getChartType. lineChart also decides usesClassicThresholds,
         * and torChart makes getMinValue and getMaxValue return null.
         */
        lineChart,
        barChart,
        torChart
    }

    /**
     * The integer codes are the "type" values of the platform, the device frames and the sensor
     * configuration presets.
     */
    public enum SensorType {
        /**
         * Codes run from 0 to 41 and each is used once, so fromIntValue finds at most one match. A
         * code read from JSON that is not listed decodes as undefined, which isReset treats as an
         * unconfigured input.
         */
        undefined(0),
        thermometer_PT100(1),
        pHSensor(2),
        redoxSensor(3),
        flowmeter(4),
        pressureSensor(5),
        rainSensor(6),
        moistureSensor_passive(7),
        moistureSensor_active(8),
        thermometer_analog(9),
        anemometer_pulse(10),
        pluviometer(11),
        airHumidity(12),
        genericTor_NO(13),
        genericTor_NC(14),
        flowswitch_NO(15),
        flowswitch_NC(16),
        shutter_NO(17),
        shutter_NC(18),
        thermometer_PT100_external(19),
        chlorine(20),
        conductivitySensor(21),
        turbine_flowmeter(22),
        energyMeter(23),
        energyMeterExport(24),
        powerImport(25),
        powerExport(26),
        powerConsumption(27),
        current(28),
        voltage(29),
        switch_NO(30),
        pressureSwitchNO(31),
        pressureSwitchNC(32),
        pressureSensor2(33),
        soilSensor(34),
        moistureSensor4(35),
        anemometer_threshold(36),
        emec(37),
        modbusRTU1(38),
        modbusRTU2(39),
        modbusRTU3(40),
        modbusRTU4(41);

        /**
         * Written as the "type" number by both JSON encoders and matched back by fromIntValue.
         */
        private final int intValue;

        SensorType(int value) {
            intValue = value;
        }

        public int getIntValue() {
            return intValue;
        }

        /**
         * An unknown code gives undefined.
         */
        public static SensorType fromIntValue(int value) {
            // Linear scan over the constants in declaration order; the first equal code wins, so a
            // repeated code would make any later constant unreachable.
            for (SensorType type : values())
                if (type.intValue == value)
                    return type;
            return undefined;
        }

        /**
         * On/off sensors are drawn as states, the cumulative ones as bars, the others as lines.
         */
        public ChartType getChartType() {
            // The on/off types are listed explicitly. Every other type falls to the default, where
            // isCumulative separates bars from lines: flowmeter gives barChart, pHSensor gives
            // lineChart.
            switch (this) {
                case rainSensor:
                case genericTor_NO:
                case genericTor_NC:
                case flowswitch_NO:
                case flowswitch_NC:
                case shutter_NO:
                case shutter_NC:
                case switch_NO:
                case pressureSwitchNO:
                case pressureSwitchNC:
                case anemometer_threshold:
                    return ChartType.torChart;
                default:
                    return isCumulative(this) ? ChartType.barChart : ChartType.lineChart;
            }
        }

        /**
         * Low and high thresholds apply to the measuring sensors; flow and on/off sensors use the
         * per-output settings instead.
         */
        public boolean usesClassicThresholds() {
            // True only for types that are neither on/off nor cumulative. For example, pluviometer
            // (cumulative, barChart) gives false and redoxSensor gives true.
            return getChartType() == ChartType.lineChart;
        }

        /**
         * The sensors of the pool water; the others belong to the consumption (eco mode) side.
         */
        public boolean isWaterQuality() {
            // The eleven listed types return true; every other type, undefined included, returns
            // false.
            switch (this) {
                case thermometer_PT100:
                case thermometer_PT100_external:
                case thermometer_analog:
                case pHSensor:
                case redoxSensor:
                case chlorine:
                case conductivitySensor:
                case pressureSensor:
                case pressureSensor2:
                case shutter_NO:
                case shutter_NC:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Lower bound of the gauge of the measuring sensors; null for on/off sensors, which show a
         * word instead.
         */
        public Double getMinValue() {
            // Boxed so that null can mark the on/off types; callers must check for null before
            // unboxing.
            return getChartType() == ChartType.torChart ? null : 0.0;
        }

        /**
         * Upper bound of the gauge, in the unit of the sensor (a day's total for cumulative ones);
         * null for on/off sensors.
         */
        public Double getMaxValue() {
            // Types not listed here fall to the default case. For example, airHumidity or
            // modbusRTU1 (line charts) get 100, and pluviometer, cumulative but not listed, also
            // gets 100. setupRandomDataCollection uses this value as the upper fallback when no
            // high threshold is set.
            switch (this) {
                case thermometer_PT100:
                case thermometer_PT100_external:
                case thermometer_analog:
                    return 40.0;
                case pHSensor:
                    return 14.0;
                case redoxSensor:
                    return 1000.0;
                case chlorine:
                    return 5.0;
                case conductivitySensor:
                    return 10000.0;
                case pressureSensor:
                case pressureSensor2:
                    return 3.0;
                case flowmeter:
                case turbine_flowmeter:
                    return 10000.0;
                case energyMeter:
                case energyMeterExport:
                    return 100.0;
                case powerImport:
                case powerExport:
                case powerConsumption:
                    return 10000.0;
                case current:
                    return 32.0;
                case voltage:
                    return 250.0;
                default:
                    // Only torChart types reach null here; every listed case returns a number.
                    return getChartType() == ChartType.torChart ? null : 100.0;
            }
        }

        /**
         * Name of the measured quantity (string resource).
         */
        public int getChartLabel() {
            // The default covers airHumidity and the four modbusRTU types, which show the generic
            // sensor label.
            switch (this) {
                case thermometer_PT100:
                case thermometer_PT100_external:
                case thermometer_analog:
                    return R.string.temperature;
                case pHSensor:
                    return R.string.ph;
                case redoxSensor:
                    return R.string.orp;
                case chlorine:
                    return R.string.chlorine;
                case conductivitySensor:
                    return R.string.conductivity;
                case flowmeter:
                    return R.string.flowMeter;
                case turbine_flowmeter:
                    return R.string.turbine;
                case pressureSensor:
                case pressureSensor2:
                    return R.string.pressure;
                case rainSensor:
                case pluviometer:
                    return R.string.rain;
                case moistureSensor_passive:
                case moistureSensor_active:
                case moistureSensor4:
                    return R.string.moistureSensor;
                case soilSensor:
                    return R.string.soilSensor;
                case flowswitch_NO:
                case flowswitch_NC:
                    return R.string.flowSwitch;
                case shutter_NO:
                case shutter_NC:
                    return R.string.shutter;
                case switch_NO:
                case genericTor_NO:
                case genericTor_NC:
                    return R.string.electricalSwitch;
                case pressureSwitchNO:
                case pressureSwitchNC:
                    return R.string.pressureSensor;
                case energyMeter:
                    return R.string.energyMeter;
                case energyMeterExport:
                    return R.string.exportedEnergyMeter;
                case powerExport:
                    return R.string.powerExport;
                case powerImport:
                case powerConsumption:
                case current:
                case voltage:
                    return R.string.electricity;
                case anemometer_pulse:
                case anemometer_threshold:
                    return R.string.pulses;
                case emec:
                    return R.string.emecBoard;
                case undefined:
                    return R.string.undefined;
                default:
                    return R.string.sensor;
            }
        }

        /**
         * Name of the sensor type (string resource).
         */
        public int getLabel() {
            // Same resource as getChartLabel, so changing a chart label also renames the type
            // wherever getLabel is shown.
            return getChartLabel();
        }

        public int getTypePicto() {
            // The default picture covers undefined, both anemometers, the generic and flow
            // switches, switch_NO, emec and the modbusRTU types.
            switch (this) {
                case thermometer_PT100:
                case thermometer_PT100_external:
                case thermometer_analog:
                    return R.drawable.dashboard_wave;
                case pHSensor:
                    return R.drawable.mano_small_ph;
                case redoxSensor:
                    return R.drawable.dashboard_redox;
                case chlorine:
                    return R.drawable.mano_small_chlorine;
                case conductivitySensor:
                    return R.drawable.conductivity_sensor_picto;
                case pressureSensor:
                case pressureSensor2:
                case pressureSwitchNO:
                case pressureSwitchNC:
                    return R.drawable.pressure_sensor_picto;
                case flowmeter:
                case turbine_flowmeter:
                    return R.drawable.lrpg_in1_flow_sensor;
                case shutter_NO:
                case shutter_NC:
                    return R.drawable.shutter_picto;
                case rainSensor:
                case pluviometer:
                case moistureSensor_passive:
                case moistureSensor_active:
                case moistureSensor4:
                case soilSensor:
                case airHumidity:
                    return R.drawable.ic_drop_circle;
                case energyMeter:
                case energyMeterExport:
                case powerImport:
                case powerExport:
                case powerConsumption:
                case current:
                case voltage:
                    return R.drawable.picto_distribution_board;
                default:
                    return R.drawable.all_or_nothing;
            }
        }

        /**
         * Same drawable as getTypePicto for every type.
         */
        public int getTypeDashboardPicto() {
            return getTypePicto();
        }

        @Override
        public String toString() {
            // Resolves the string resource through App.getInstance(), so the text comes from the
            // app's resources rather than the constant name.
            return App.getInstance().getString(getChartLabel());
        }

        /**
         * The types a product of manufacturerType accepts on the input at inputIndex. The analog
         * thermometer is only accepted on the fourth input of the multi-sensor modules.
         */
        public static ArrayList<SensorType> getSupportedSensorTypes(int manufacturerType, int inputIndex) {
            // An unknown manufacturerType matches no case and returns an empty list. The list
            // keeps the order in which the types are added below.
            ArrayList<SensorType> result = new ArrayList<>();
            switch (manufacturerType) {
                case CtesWFBL.MTYPE_LRMS_EU:
                case CtesWFBL.MTYPE_LRMS_US:
                case CtesWFBL.MTYPE_LRMS_WAN:
                    result.add(flowmeter);
                    result.add(rainSensor);
                    result.add(moistureSensor_passive);
                    if (inputIndex == 3)
                        result.add(thermometer_analog);
                    result.add(anemometer_pulse);
                    result.add(pluviometer);
                    result.add(airHumidity);
                    break;
                case CtesWFBL.MTYPE_JORO:
                case CtesWFBL.MTYPE_SMART_IS:
                case CtesWFBL.MTYPE_LRIS_EU:
                case CtesWFBL.MTYPE_LRIS_US:
                case CtesWFBL.MTYPE_LRIP_WAN:
                    result.add(flowmeter);
                    result.add(rainSensor);
                    break;
                case CtesWFBL.MTYPE_LRFL_EU:
                case CtesWFBL.MTYPE_LRFL_US:
                    result.add(flowmeter);
                    break;
                case CtesWFBL.MTYPE_LRAG_EU:
                case CtesWFBL.MTYPE_LRAG_US:
                case CtesWFBL.MTYPE_LRIP_FL_EU:
                case CtesWFBL.MTYPE_LRIP_FL_US:
                    result.add(flowmeter);
                    result.add(rainSensor);
                    result.add(pressureSwitchNO);
                    break;
                case CtesWFBL.MTYPE_LRPR_EU:
                case CtesWFBL.MTYPE_LRPR_US:
                    result.add(pressureSensor);
                    break;
                case CtesWFBL.MTYPE_LRMS_RS485_EU:
                case CtesWFBL.MTYPE_LRMS_RS485_US:
                    result.add(modbusRTU1);
                    result.add(modbusRTU2);
                    result.add(modbusRTU3);
                    result.add(modbusRTU4);
                    break;
                case CtesWFBL.MTYPE_LRCAN_EU:
                case CtesWFBL.MTYPE_LRCAN_US:
                    result.add(genericTor_NC);
                    result.add(genericTor_NO);
                    break;
                case CtesWFBL.MTYPE_LRMS_RS485DIN_EU:
                case CtesWFBL.MTYPE_LRMS_RS485DIN_US:
                    result.add(powerConsumption);
                    break;
            }
            return result;
        }
    }

    /**
     * The integer codes are the "unit" values of the platform, the device frames and the sensor
     * configuration presets.
     */
    public enum SensorUnit {
        /**
         * Each constant is built from its code, its symbol and the number of decimals for display;
         * for example, bar shows two decimals and redox none.
         */
        undefined(0, "", 0),
        degreeCelsius(1, "°C", 1),
        pH(2, "pH", 1),
        redox(3, "mV", 0),
        liter(4, "L", 0),
        bar(5, "bar", 2),
        cubicMeter(6, "m³", 2),
        volumetricWaterContent(7, "%", 0),
        milligramPerLiter(8, "mg/L", 2),
        watt(9, "W", 0),
        kiloWatt(10, "kW", 2),
        kiloWattHour(11, "kWh", 2),
        volt(12, "V", 1),
        ampere(13, "A", 2);

        private final int intValue;
        private final String symbol;
        private final int numberOfDecimals;

        SensorUnit(int value, String symbol, int numberOfDecimals) {
            this.intValue = value;
            this.symbol = symbol;
            this.numberOfDecimals = numberOfDecimals;
        }

        public int getIntValue() {
            return intValue;
        }

        /**
         * Same scan as SensorType.fromIntValue: codes 0 to 13 are unique, and any other code gives
         * undefined.
         */
        public static SensorUnit fromIntValue(int value) {
            for (SensorUnit unit : values())
                if (unit.intValue == value)
                    return unit;
            return undefined;
        }

        public int getNumberOfDecimals() {
            return numberOfDecimals;
        }

        /**
         * The axis label of the charts: the unit symbol, empty when the unit is undefined.
         */
        public String getChartLabel() {
            return symbol;
        }

        /**
         * Values are stored in the metric units above, which are also the units shown: the app
         * has no other unit system, so nothing needs converting.
         */
        public double applyUnitSystemConversionIfNeeded(double value) {
            return value;
        }

        /**
         * Inverse of applyUnitSystemConversionIfNeeded.
         */
        public double revertUnitSystemConversionIfNeeded(double value) {
            return value;
        }

        @Override
        public String toString() {
            return symbol;
        }
    }

    /**
     * A raw value read from one sensor of a bus input.
     */
    public static class SensorData implements Parcelable {
        /**
         * Plain value holder. The three ints are written and read in this same order by the Parcel
         * methods below.
         */
        private final int inputIndex;
        private final int sensorIndex;
        private final int value;

        public SensorData(int inputIndex, int sensorIndex, int value) {
            this.inputIndex = inputIndex;
            this.sensorIndex = sensorIndex;
            this.value = value;
        }

        /**
         * Reads in the exact order writeToParcel writes; reordering either side would swap fields
         * on the receiving end.
         */
        protected SensorData(Parcel in) {
            inputIndex = in.readInt();
            sensorIndex = in.readInt();
            value = in.readInt();
        }

        public int getInputIndex() {
            return inputIndex;
        }

        public int getSensorIndex() {
            return sensorIndex;
        }

        public int getValue() {
            return value;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(inputIndex);
            dest.writeInt(sensorIndex);
            dest.writeInt(value);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Required by Parcelable to rebuild SensorData objects and arrays from a Parcel.
         */
        public static final Creator<SensorData> CREATOR = new Creator<SensorData>() {
            @Override
            public SensorData createFromParcel(Parcel in) {
                return new SensorData(in);
            }

            @Override
            public SensorData[] newArray(int size) {
                return new SensorData[size];
            }
        };
    }

    /////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////  STATIC RULES
    /////////////////////////////////////////////////////////////////////////////////

    /**
     * Cumulative sensors count volumes or energy: their values add up over a period.
     */
    public static boolean isCumulative(SensorType type) {
        // Used by getChartType to pick bars, by isThresholdEvaluatedDaily, and by
        // getBarNumberForTab to pick the period tabs.
        switch (type) {
            case flowmeter:
            case turbine_flowmeter:
            case pluviometer:
            case energyMeter:
            case energyMeterExport:
                return true;
            default:
                return false;
        }
    }

    /**
     * The thresholds of cumulative sensors apply to the total of the day.
     */
    public static boolean isThresholdEvaluatedDaily(SensorType type) {
        // Same set as isCumulative; kept as its own rule so callers can ask about thresholds
        // directly.
        return isCumulative(type);
    }

    /**
     * Sensors powered by the input they are plugged into.
     */
    public static boolean isAlimentedType(SensorType type) {
        // Returns true for the six listed types only.
        switch (type) {
            case moistureSensor_active:
            case moistureSensor4:
            case pressureSensor:
            case pressureSensor2:
            case airHumidity:
            case soilSensor:
                return true;
            default:
                return false;
        }
    }

    /////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////  MEMBERS
    /////////////////////////////////////////////////////////////////////////////////

    private String id = "";
    /**
     * Setters and resetAll keep the strings non-null, so isConfigurationDifferent can call equals
     * on them and jsonIJCEncode can call isEmpty on id without a null check.
     */
    private String name = "";
    private SensorType type = SensorType.undefined;
    private int subType = 0;
    private int channel = 0;
    private SensorUnit unitType = SensorUnit.undefined;
    private int interval = 0;
    /**
     * "x" is the identity expression: a raw value evaluates to itself, and parseFactorFromFunction
     * reads it as a factor of 1.
     */
    private String function = "x";
    private String reverseFunction = "x";
    /**
     * Both thresholds use Integer.MAX_VALUE as "unset". A double holds that value exactly, so the
     * != comparisons in jsonIJCEncode and setupRandomDataCollection match it.
     */
    private double lowThreshold = Integer.MAX_VALUE;
    private double highThreshold = Integer.MAX_VALUE;
    private boolean pushNotificationAlert = false;
    /**
     * Unset raw value. getCalculatedValue and calculateRawValue pass this mark through instead of
     * converting it.
     */
    private int currentRawValue = Integer.MAX_VALUE;
    private String lastMeasureDate = "";
    private String lastCalibratedAt = "";
    /**
     * Null until a measure is decoded; jsonEncode leaves the key out while it is null.
     */
    private InputMeasure lastComputedMeasure = null;
    /**
     * Read by nominalPressure and staticPressure under the keys "nominalPressure" and
     * "staticPressure". The setter turns null into an empty object so those reads never see null.
     */
    private JSONObject poolPressureAlertsVariablesJson = new JSONObject();
    /**
     * History shown in the charts. jsonEncode does not write it, so it is lost when the Input goes
     * through a Parcel.
     */
    private ArrayList<InputMeasure> dataCollection = new ArrayList<>();
    /**
     * Sub-sensors of a bus input, each a full Input with its own settings and actions; the
     * encoders and decoders recurse into them.
     */
    private ArrayList<Input> sensors = new ArrayList<>();
    /**
     * Always MAX_OUTPUTS non-null entries after construction. The single-value helpers below read
     * entry 0 and write every entry.
     */
    private InputOutputSettings[] inputsOutputsSettings;

    /**
     * Public and allocated with MAX_ACTIONS entries in the constructor; resetAll and the encoders
     * call methods on every entry, so none may be null.
     */
    public InputOutputsAction[] inputOutputsActions;
    public InputMetaData metadata = new InputMetaData();

    /**
     * Both arrays must be filled before resetAll runs, because resetAll calls resetAll on every
     * element and an empty slot would throw a NullPointerException.
     */
    public Input() {
        inputsOutputsSettings = new InputOutputSettings[MAX_OUTPUTS];
        for (int i = 0; i < MAX_OUTPUTS; i++)
            inputsOutputsSettings[i] = new InputOutputSettings();
        inputOutputsActions = new InputOutputsAction[MAX_ACTIONS];
        for (int i = 0; i < MAX_ACTIONS; i++)
            inputOutputsActions[i] = new InputOutputsAction();
        resetAll();
    }

    /////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////  GETTERS / SETTERS
    /////////////////////////////////////////////////////////////////////////////////

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id == null ? "" : id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public SensorType getType() {
        return type;
    }

    public void setType(SensorType type) {
        // Null becomes undefined, which isReset then reports as a reset input.
        this.type = type == null ? SensorType.undefined : type;
    }

    public int getSubType() {
        return subType;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public SensorUnit getUnitType() {
        return unitType;
    }

    public void setUnitType(SensorUnit unitType) {
        this.unitType = unitType == null ? SensorUnit.undefined : unitType;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        // Null becomes the identity expression, so getCalculatedValue always has an expression to
        // evaluate.
        this.function = function == null ? "x" : function;
    }

    public String getReverseFunction() {
        return reverseFunction;
    }

    public void setReverseFunction(String reverseFunction) {
        this.reverseFunction = reverseFunction == null ? "x" : reverseFunction;
    }

    public double getLowThreshold() {
        return lowThreshold;
    }

    public void setLowThreshold(double lowThreshold) {
        // No check is made here; pass Integer.MAX_VALUE to mark the threshold unset, as
        // jsonIJCEncode then sends it as null.
        this.lowThreshold = lowThreshold;
    }

    public double getHighThreshold() {
        return highThreshold;
    }

    public void setHighThreshold(double highThreshold) {
        this.highThreshold = highThreshold;
    }

    public boolean getPushNotificationAlert() {
        return pushNotificationAlert;
    }

    public void setPushNotification(boolean pushNotificationAlert) {
        // Sets the flag returned by getPushNotificationAlert and sent under the push alert key.
        this.pushNotificationAlert = pushNotificationAlert;
    }

    public int getCurrentRawValue() {
        return currentRawValue;
    }

    public void setCurrentRawValue(int currentRawValue) {
        // Integer.MAX_VALUE marks the value as unset; getCalculatedCurrentValue then returns
        // Integer.MAX_VALUE as well.
        this.currentRawValue = currentRawValue;
    }

    public String getLastMeasureDate() {
        return lastMeasureDate;
    }

    public void setLastMeasureDate(String lastMeasureDate) {
        this.lastMeasureDate = lastMeasureDate == null ? "" : lastMeasureDate;
    }

    public String getLastCalibratedAt() {
        return lastCalibratedAt;
    }

    public void setLastCalibratedAt(String lastCalibratedAt) {
        this.lastCalibratedAt = lastCalibratedAt == null ? "" : lastCalibratedAt;
    }

    public InputMeasure getLastComputedMeasure() {
        return lastComputedMeasure;
    }

    public void setLastComputedMeasure(InputMeasure lastComputedMeasure) {
        this.lastComputedMeasure = lastComputedMeasure;
    }

    public JSONObject getPoolPressureAlertsVariablesJson() {
        return poolPressureAlertsVariablesJson;
    }

    public void setPoolPressureAlertsVariablesJson(JSONObject poolPressureAlertsVariablesJson) {
        // An empty object stands in for null, so the optDouble reads in the pressure helpers fall
        // back to ATMOSPHERIC_PRESSURE.
        this.poolPressureAlertsVariablesJson = poolPressureAlertsVariablesJson == null ? new JSONObject() : poolPressureAlertsVariablesJson;
    }

    public ArrayList<InputMeasure> getDataCollection() {
        // Returns the live list, not a copy; resetAll, jsonDecode of sensors and
        // setupRandomDataCollection replace it, so a list obtained earlier stops reflecting this
        // Input afterwards.
        return dataCollection;
    }

    public void setDataCollection(ArrayList<InputMeasure> dataCollection) {
        this.dataCollection = dataCollection == null ? new ArrayList<InputMeasure>() : dataCollection;
    }

    public ArrayList<Input> getSensors() {
        return sensors;
    }

    public void setSensors(ArrayList<Input> sensors) {
        this.sensors = sensors == null ? new ArrayList<Input>() : sensors;
    }

    public InputOutputSettings[] getInputsOutputsSettings() {
        return inputsOutputsSettings;
    }

    public InputOutputSettings getInputOutputsSettings(int outputIndex) {
        // outputIndex must be from 0 to MAX_OUTPUTS - 1, or the array access throws
        // ArrayIndexOutOfBoundsException.
        return inputsOutputsSettings[outputIndex];
    }

    public void setInputOutputSettings(int outputIndex, InputOutputSettings settings) {
        // Stores the given object itself, so later changes made through the caller's reference
        // show here. It must not be null, since resetAll, hasAlerts, ackAlerts and the encoders
        // call methods on every entry.
        inputsOutputsSettings[outputIndex] = settings;
    }

    /////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////  STATE
    /////////////////////////////////////////////////////////////////////////////////

    /**
     * Clears the configuration and the measures; the id the platform gave the input stays.
     */
    public void resetAll() {
        // Scalars go back to the same defaults as the field initialisers. The lists and metadata
        // are replaced by new objects, while the settings and actions are reset in place because
        // the arrays must keep their fixed length.
        name = "";
        type = SensorType.undefined;
        subType = 0;
        channel = 0;
        unitType = SensorUnit.undefined;
        interval = 0;
        function = "x";
        reverseFunction = "x";
        lowThreshold = Integer.MAX_VALUE;
        highThreshold = Integer.MAX_VALUE;
        pushNotificationAlert = false;
        currentRawValue = Integer.MAX_VALUE;
        lastMeasureDate = "";
        lastCalibratedAt = "";
        lastComputedMeasure = null;
        poolPressureAlertsVariablesJson = new JSONObject();
        dataCollection = new ArrayList<>();
        sensors = new ArrayList<>();
        metadata = new InputMetaData();
        for (InputOutputSettings settings : inputsOutputsSettings)
            settings.resetAll();
        for (InputOutputsAction action : inputOutputsActions)
            action.resetAll();
    }

    /**
     * An input is reset while no sensor type is set on it.
     */
    public boolean isReset() {
        // Only the type is checked; a name or thresholds left on an undefined input still count as
        // reset.
        return type == SensorType.undefined;
    }

    /**
     * Copies the configuration: identity, type, unit, interval, expressions, thresholds, alerts
     * variables and the sensors of a bus input. Measures, output settings and actions are not
     * copied (InputsData copies the last two itself).
     */
    public void copyConfigurationTo(Input dest) {
        // Strings and enums are shared, which is harmless because they are immutable.
        dest.id = id;
        dest.name = name;
        dest.type = type;
        dest.subType = subType;
        dest.channel = channel;
        dest.unitType = unitType;
        dest.interval = interval;
        dest.function = function;
        dest.reverseFunction = reverseFunction;
        dest.lowThreshold = lowThreshold;
        dest.highThreshold = highThreshold;
        dest.pushNotificationAlert = pushNotificationAlert;
        dest.lastCalibratedAt = lastCalibratedAt;
        // Copied through copyJson so that later edits to dest's variables cannot change this
        // input's object.
        dest.poolPressureAlertsVariablesJson = copyJson(poolPressureAlertsVariablesJson);
        // Copies into dest's existing metadata object instead of sharing this one.
        metadata.copyFieldsTo(dest.metadata);
        ArrayList<Input> destSensors = new ArrayList<>();
        // Each sub-sensor is rebuilt with copyFieldsTo, so sub-sensors also take their measures
        // and status with them, unlike this input itself.
        for (Input sensor : sensors) {
            Input destSensor = new Input();
            sensor.copyFieldsTo(destSensor);
            destSensors.add(destSensor);
        }
        dest.sensors = destSensors;
    }

    /**
     * Configuration, output settings and actions, without the measures.
     */
    public void copyConfigurationFieldsTo(Input dest) {
        copyConfigurationTo(dest);
        // Bounded by both lengths; both equal MAX_OUTPUTS after construction, but the bound keeps
        // a shorter array from throwing.
        for (int i = 0; i < inputsOutputsSettings.length && i < dest.inputsOutputsSettings.length; i++)
            inputsOutputsSettings[i].copyFieldsTo(dest.inputsOutputsSettings[i]);
        for (int i = 0; i < inputOutputsActions.length && i < dest.inputOutputsActions.length; i++)
            inputOutputsActions[i].copyFieldsTo(dest.inputOutputsActions[i]);
    }

    /**
     * The measures and alert flags only.
     */
    public void copyStatusTo(Input dest) {
        // Copies the raw value, its date and the same lastComputedMeasure object (shared, not
        // duplicated), then the per-output alert status.
        dest.currentRawValue = currentRawValue;
        dest.lastMeasureDate = lastMeasureDate;
        dest.lastComputedMeasure = lastComputedMeasure;
        for (int i = 0; i < inputsOutputsSettings.length && i < dest.inputsOutputsSettings.length; i++)
            inputsOutputsSettings[i].copyStatusTo(dest.inputsOutputsSettings[i]);
    }

    /**
     * Full copy: configuration, settings, actions, status, and a new list holding the same
     * InputMeasure objects as dataCollection.
     */
    public void copyFieldsTo(Input dest) {
        copyConfigurationFieldsTo(dest);
        copyStatusTo(dest);
        dest.dataCollection = new ArrayList<>(dataCollection);
    }

    public boolean isConfigurationDifferent(Input other) {
        // Compares eleven fields only. id, lastCalibratedAt, the pressure variables, sub-sensors,
        // metadata, settings, actions and measures are ignored. A NaN threshold compares unequal
        // to itself and so always counts as a difference.
        return !name.equals(other.name)
                || type != other.type
                || subType != other.subType
                || channel != other.channel
                || unitType != other.unitType
                || interval != other.interval
                || !function.equals(other.function)
                || !reverseFunction.equals(other.reverseFunction)
                || lowThreshold != other.lowThreshold
                || highThreshold != other.highThreshold
                || pushNotificationAlert != other.pushNotificationAlert;
    }

    public boolean hasAlerts() {
        // Stops at the first output that reports an alert; false only when none of the MAX_OUTPUTS
        // settings does.
        for (InputOutputSettings settings : inputsOutputsSettings)
            if (settings.hasAlerts())
                return true;
        return false;
    }

    public void ackAlerts() {
        // Acknowledges the alerts of every output, not only those sent to the platform.
        for (InputOutputSettings settings : inputsOutputsSettings)
            settings.ackAlerts();
    }

    /**
     * Round-trips through text to get an independent object. The catch returns an empty object if
     * the text cannot be parsed back, which the pressure helpers then read as atmospheric
     * defaults.
     */
    private static JSONObject copyJson(JSONObject source) {
        try {
            return new JSONObject(source.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////  VALUES
    /////////////////////////////////////////////////////////////////////////////////

    /**
     * The raw value through the expression: with "x/100" a raw 2500 gives 25. An unset raw value,
     * or an expression that can't be evaluated, gives Integer.MAX_VALUE.
     */
    public double getCalculatedValue(int rawValue) {
        // Checked before evaluating because the mark would otherwise convert like a real value;
        // with "x/100", 2147483647 would give 21474836.47 and show as a measure.
        if (rawValue == Integer.MAX_VALUE)
            return Integer.MAX_VALUE;
        try {
            // Division by zero raises no exception here: with "x/0", raw 5 gives Infinity and raw
            // 0 gives NaN, and both are returned as they are.
            return Expression.evaluate(function, rawValue);
        } catch (IllegalArgumentException e) {
            return Integer.MAX_VALUE;
        }
    }

    public double getCalculatedCurrentValue() {
        return getCalculatedValue(currentRawValue);
    }

    /**
     * The value through the inverse expression, rounded to the nearest raw value: with "x*100" a
     * value of 25 gives 2500. Integer.MAX_VALUE stays Integer.MAX_VALUE.
     */
    public int calculateRawValue(double value) {
        // NaN is stopped here because Math.round(NaN) is 0 and would silently store a raw 0.
        if (value == Integer.MAX_VALUE || Double.isNaN(value))
            return Integer.MAX_VALUE;
        try {
            // Math.round picks the nearest raw value: with "x*100", 25.004 gives 2500.4 and then
            // 2500.
            return (int) Math.round(Expression.evaluate(reverseFunction, value));
        } catch (IllegalArgumentException e) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Group 1 is the operator and group 2 the number, which may carry an exponent; spaces are
     * allowed around each part. "x / 1e3" matches with 1000, while "(x)/10" or "x/10+1" do not.
     */
    private static final Pattern FACTOR_PATTERN = Pattern.compile("^\\s*x\\s*([*/])\\s*([0-9]*\\.?[0-9]+(?:[eE][-+]?[0-9]+)?)\\s*$");

    /**
     * The divisor of a "x/f" expression: "x/10.0" gives 10 and "x*10.0" gives 0.1. Any other
     * expression, "x" included, counts as a factor of 1.
     */
    public double parseFactorFromFunction() {
        // matches() requires the whole expression to fit the pattern, so any extra term falls back
        // to 1.
        Matcher matcher = FACTOR_PATTERN.matcher(function);
        if (!matcher.matches())
            return 1.0;
        double number = Double.parseDouble(matcher.group(2));
        // A zero number would give 0 as divisor for "x/0" or 1/0 for "x*0", so it falls back to 1
        // as well.
        if (number == 0.0)
            return 1.0;
        // For "x/f" the factor is f; for "x*f" it is 1/f. For example, "x*4" gives 0.25.
        return matcher.group(1).equals("/") ? number : 1.0 / number;
    }

    public int getNominalRawValueForOutput(int outputIndex) {
        // The nominal raw value of one output; outputIndex must be below MAX_OUTPUTS.
        return inputsOutputsSettings[outputIndex].outputNominalRawValue;
    }

    public void setNominalRawValueForOutput(int outputIndex, int rawValue) {
        inputsOutputsSettings[outputIndex].outputNominalRawValue = rawValue;
    }

    public double getNominalCalculatedValueForOutput(int outputIndex) {
        // Converted with the function expression; an unset nominal value (Integer.MAX_VALUE) comes
        // back unchanged.
        return getCalculatedValue(inputsOutputsSettings[outputIndex].outputNominalRawValue);
    }

    public void setNominalCalculatedValueForOutput(int outputIndex, double value) {
        // A value that cannot be converted stores Integer.MAX_VALUE, which leaves the nominal
        // value unset.
        inputsOutputsSettings[outputIndex].outputNominalRawValue = calculateRawValue(value);
    }

    /**
     * The input's own settings are those of its first output; setters write every output.
     */
    public int getLeakAlertVolumeRawValue() {
        return inputsOutputsSettings[0].outputLeakAlertVolumeRawValue;
    }

    public void setLeakAlertVolumeRawValue(int rawValue) {
        // Writing every output keeps entry 0, which the getter reads, equal to all the others.
        for (InputOutputSettings settings : inputsOutputsSettings)
            settings.outputLeakAlertVolumeRawValue = rawValue;
    }

    public double getLeakAlertVolumeCalculatedValue() {
        // Converted like a measure: with "x/10", a raw 1500 gives 150.
        return getCalculatedValue(getLeakAlertVolumeRawValue());
    }

    public void setLeakAlertVolumeCalculatedValue(double value) {
        // Converted back with reverseFunction; a failure stores the unset mark on every output.
        setLeakAlertVolumeRawValue(calculateRawValue(value));
    }

    public int calculateLowDebitPercentage() {
        // Reads only output 0 and relies on the setter below having written every output alike.
        return inputsOutputsSettings[0].getLowDebitPercentage();
    }

    public void setLowDebitPercentage(int percentage) {
        // Applied to all MAX_OUTPUTS outputs, not only to those sent to the platform.
        for (InputOutputSettings settings : inputsOutputsSettings)
            settings.setLowDebitPercentage(percentage);
    }

    public int calculateHighDebitPercentage() {
        return inputsOutputsSettings[0].getHighDebitPercentage();
    }

    public void setHighDebitPercentage(int percentage) {
        for (InputOutputSettings settings : inputsOutputsSettings)
            settings.setHighDebitPercentage(percentage);
    }

    public InputOutputSettings.AlertActionType parseLowDebitAction() {
        // Same rule as the percentages: output 0 stands for the whole input.
        return inputsOutputsSettings[0].getLowDebitAction();
    }

    public InputOutputSettings.AlertActionType parseHighDebitAction() {
        return inputsOutputsSettings[0].getHighDebitAction();
    }

    public void setLowDebitAction(InputOutputSettings.AlertActionType actionType) {
        for (InputOutputSettings settings : inputsOutputsSettings)
            settings.setLowDebitAction(actionType);
    }

    public void setHighDebitAction(InputOutputSettings.AlertActionType actionType) {
        for (InputOutputSettings settings : inputsOutputsSettings)
            settings.setHighDebitAction(actionType);
    }

    public int getSettlingTimeOn() {
        return inputsOutputsSettings[0].outputSettlingTimeOn;
    }

    public void setSettlingTimeOn(int settlingTime) {
        // Written to every output; getSettlingTimeOn reads it back from output 0.
        for (InputOutputSettings settings : inputsOutputsSettings)
            settings.outputSettlingTimeOn = settlingTime;
    }

    public int getSettlingTimeOff() {
        return inputsOutputsSettings[0].outputSettlingTimeOff;
    }

    public void setSettlingTimeOff(int settlingTime) {
        for (InputOutputSettings settings : inputsOutputsSettings)
            settings.outputSettlingTimeOff = settlingTime;
    }

    /**
     * What the current soil moisture (in %) means for watering (string resource).
     */
    public int getValueInterpretation() {
        // The sensor type is not checked, so any input yields one of these words from its current
        // value.
        double value = getCalculatedCurrentValue();
        // An unset raw value converts to Integer.MAX_VALUE and is reported as undefined rather
        // than as wet soil.
        if (value == Integer.MAX_VALUE)
            return R.string.undefined;
        // 19.9 gives dry soil, while exactly 20 and 35.2 give moist soil, and exactly 40 gives wet
        // soil; a value of 40 or more, Infinity included, gives wet soil.
        if (value < 20)
            return R.string.drySoil;
        if (value < 40)
            return R.string.moistSoil;
        return R.string.wetSoil;
    }

    /////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////  POOL PRESSURE
    /////////////////////////////////////////////////////////////////////////////////

    /**
     * An absolute pressure (bar) as shown on a manometer: 1.51325 gives 0.5.
     */
    public double calculatedPressureRelativeToAtmospheric(double absolutePressure) {
        return absolutePressure - ATMOSPHERIC_PRESSURE;
    }

    private double nominalPressure() {
        // The optDouble fallback makes a missing or non-numeric entry equal to the atmosphere, so
        // the nominal pressure then reads as 0 on a manometer.
        return poolPressureAlertsVariablesJson.optDouble("nominalPressure", ATMOSPHERIC_PRESSURE);
    }

    private double staticPressure() {
        return poolPressureAlertsVariablesJson.optDouble("staticPressure", ATMOSPHERIC_PRESSURE);
    }

    /**
     * A margin over the nominal (filtering) pressure, as a manometer pressure.
     */
    public double nominalPressureRelativeToAtmospheric(double margin) {
        // With a nominal 2.01325 and a margin of 0.2, the absolute 2.21325 gives 1.2 on a
        // manometer.
        return calculatedPressureRelativeToAtmospheric(nominalPressure() + margin);
    }

    /**
     * Inverse of nominalPressureRelativeToAtmospheric: the margin over the nominal pressure.
     */
    public double reverseComputedThreshold(double relativePressure) {
        // Undoes the call above: 1.2 + 1.01325 - 2.01325 gives back the margin of 0.2.
        return relativePressure + ATMOSPHERIC_PRESSURE - nominalPressure();
    }

    /**
     * The manometer pressure at percentage (0..1) of the static pressure of the pool.
     */
    public double lowWaterLevelPressureThreshold(double percentage) {
        // With a static 1.31325 the manometer value is 0.3, so a percentage of 0.5 gives 0.15.
        // Without a static value the result is 0 for any percentage.
        return calculatedPressureRelativeToAtmospheric(staticPressure()) * percentage;
    }

    /**
     * Inverse of lowWaterLevelPressureThreshold; 0 when the static pressure is not above the
     * atmosphere.
     */
    public double lowWaterLevelPercentageThreshold(double relativePressure) {
        // With a static 1.31325, a manometer pressure of 0.15 gives 0.15 / 0.3 = 0.5. The guard
        // below avoids dividing by zero when the static value is missing and defaults to the
        // atmosphere.
        double relativeStaticPressure = calculatedPressureRelativeToAtmospheric(staticPressure());
        if (relativeStaticPressure <= 0)
            return 0;
        return relativePressure / relativeStaticPressure;
    }

    /////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////  HISTORY
    /////////////////////////////////////////////////////////////////////////////////

    /**
     * Number of bars of the history tabs. Measures: one per interval over 24 hours, then hourly
     * over 7 and 28 days. Cumulative: 24 hours, 7 days, 4 weeks, 12 months, 3 years.
     */
    public int getBarNumberForTab(int tab) {
        // Non-cumulative inputs have three tabs; any tab other than 0 or 1, negative ones
        // included, uses the 28-day count.
        if (!isCumulative(type)) {
            switch (tab) {
                case 0:
                    // 1440 minutes per day divided by the interval, with integer division: 15
                    // gives 96 and 7 gives 205. An interval of 0 or less counts as 1 and gives
                    // 1440, and an interval above 1440 gives 0 bars.
                    return 1440 / (interval <= 0 ? 1 : interval);
                case 1:
                    // 24 hours times 7 days; the next case is 24 times 28.
                    return 168;
                default:
                    return 672;
            }
        }
        // Tab 4 and any tab outside 0 to 3, negative ones included, give 3.
        switch (tab) {
            case 0:
                return 24;
            case 1:
                return 7;
            case 2:
                return 4;
            case 3:
                return 12;
            default:
                return 3;
        }
    }

    /**
     * Demonstration history: getBarNumberForTab(tab) measures spread from start to end (ms),
     * drawn at random around the middle of the thresholds (0/1 for on/off sensors).
     */
    public void setupRandomDataCollection(long start, long end, int tab) {
        int barNumber = getBarNumberForTab(tab);
        Random random = new Random();
        // An unset low threshold counts as 0; an unset high threshold falls back to the type's
        // maximum, and then to 100 for on/off types.
        double low = lowThreshold != Integer.MAX_VALUE ? lowThreshold : 0;
        double high = highThreshold != Integer.MAX_VALUE ? highThreshold : (type.getMaxValue() != null ? type.getMaxValue() : 100);
        // Integer division spreads the bars over the range; with 0 bars the step is 0 and the loop
        // below adds nothing.
        long step = barNumber > 0 ? (end - start) / barNumber : 0;
        ArrayList<InputMeasure> measures = new ArrayList<>();
        for (int i = 0; i < barNumber; i++) {
            float value;
            if (type.getChartType() == ChartType.torChart)
                value = random.nextBoolean() ? 1 : 0;
            else
                value = (float) (low + (high - low) * (0.25 + 0.5 * random.nextDouble()));
            // The measure index is the bar number, starting at 0.
            measures.add(new InputMeasure(i, value, WFBLUtils.getTimeRepresentation(start + step * i)));
        }
        // Replaces the list, so lists obtained earlier from getDataCollection are left unchanged.
        dataCollection = measures;
    }

    /////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////// JSON
    /////////////////////////////////////////////////////////////////////////////////

    public JSONObject jsonEncode() {
        // Writes every field except dataCollection. Unset thresholds and raw values stay as the
        // number 2147483647 rather than null, which jsonDecode reads back as the same mark.
        JSONObject json = new JSONObject();
        try {
            json.put(JSON_CTES_ID, id);
            json.put(JSON_CTES_NAME, name);
            json.put(JSON_CTES_TYPE, type.getIntValue());
            json.put(JSON_CTES_SUBTYPE, subType);
            json.put(JSON_CTES_CHANNEL, channel);
            json.put(JSON_CTES_UNIT, unitType.getIntValue());
            json.put(JSON_CTES_INTERVAL, interval);
            json.put(JSON_CTES_FUNCTION, function);
            json.put(JSON_CTES_REVERSE_FUNCTION, reverseFunction);
            // org.json rejects NaN and infinite doubles, so such a threshold makes put throw and
            // this method raise a RuntimeException.
            json.put(JSON_CTES_LOW_THRESHOLD, lowThreshold);
            json.put(JSON_CTES_HIGH_THRESHOLD, highThreshold);
            json.put(JSON_CTES_PUSH_ALERT, pushNotificationAlert);
            json.put(JSON_CTES_CURRENT_RAW_VALUE, currentRawValue);
            json.put(JSON_CTES_LAST_MEASURE_DATE, lastMeasureDate);
            json.put(JSON_CTES_LAST_CALIBRATED_AT, lastCalibratedAt);
            // The stored object is the field itself, not a copy.
            json.put(JSON_CTES_POOL_PRESSURE_ALERTS_VARIABLES, poolPressureAlertsVariablesJson);
            if (lastComputedMeasure != null)
                json.put(JSON_CTES_LAST_COMPUTED_MEASURE, lastComputedMeasure.jsonEncode());

            // One entry per output, MAX_OUTPUTS in all, in output order; jsonDecode relies on that
            // position to find each output.
            JSONArray jsonSettings = new JSONArray();
            for (InputOutputSettings settings : inputsOutputsSettings)
                jsonSettings.put(settings.jsonEncode());
            json.put(JSON_CTES_OUTPUT_SETTINGS, jsonSettings);

            JSONArray jsonActions = new JSONArray();
            for (InputOutputsAction action : inputOutputsActions)
                jsonActions.put(action.jsonEncode());
            json.put(JSON_CTES_ACTIONS, jsonActions);

            // Each sub-sensor is encoded in full, with its own settings, actions and sub-sensors.
            JSONArray jsonSensors = new JSONArray();
            for (Input sensor : sensors)
                jsonSensors.put(sensor.jsonEncode());
            json.put(JSON_CTES_SENSORS, jsonSensors);

            JSONObject jsonMetadata = new JSONObject();
            metadata.jsonEncode(jsonMetadata);
            json.put(JSON_CTES_METADATA, jsonMetadata);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return json;
    }

    /**
     * Absent keys keep the current values.
     */
    public void jsonDecode(JSONObject json) {
        // Each read falls back to the current value, so decoding a partial object only changes the
        // keys it holds.
        id = json.optString(JSON_CTES_ID, id);
        name = json.optString(JSON_CTES_NAME, name);
        // An unknown type code gives undefined rather than keeping the current type.
        type = SensorType.fromIntValue(json.optInt(JSON_CTES_TYPE, type.getIntValue()));
        subType = json.optInt(JSON_CTES_SUBTYPE, subType);
        channel = json.optInt(JSON_CTES_CHANNEL, channel);
        unitType = SensorUnit.fromIntValue(json.optInt(JSON_CTES_UNIT, unitType.getIntValue()));
        interval = json.optInt(JSON_CTES_INTERVAL, interval);
        function = json.optString(JSON_CTES_FUNCTION, function);
        reverseFunction = json.optString(JSON_CTES_REVERSE_FUNCTION, reverseFunction);
        lowThreshold = json.optDouble(JSON_CTES_LOW_THRESHOLD, lowThreshold);
        highThreshold = json.optDouble(JSON_CTES_HIGH_THRESHOLD, highThreshold);
        pushNotificationAlert = json.optBoolean(JSON_CTES_PUSH_ALERT, pushNotificationAlert);
        currentRawValue = json.optInt(JSON_CTES_CURRENT_RAW_VALUE, currentRawValue);
        lastMeasureDate = json.optString(JSON_CTES_LAST_MEASURE_DATE, lastMeasureDate);
        lastCalibratedAt = json.optString(JSON_CTES_LAST_CALIBRATED_AT, lastCalibratedAt);
        // Taken by reference from the given JSON; a missing key or a value that is not an object
        // keeps the current variables.
        JSONObject variables = json.optJSONObject(JSON_CTES_POOL_PRESSURE_ALERTS_VARIABLES);
        if (variables != null)
            poolPressureAlertsVariablesJson = variables;
        JSONObject measure = json.optJSONObject(JSON_CTES_LAST_COMPUTED_MEASURE);
        if (measure != null) {
            // A fresh measure is built each time, so objects shared earlier through copyStatusTo
            // are not changed.
            lastComputedMeasure = new InputMeasure();
            lastComputedMeasure.jsonDecode(measure);
        }

        JSONArray jsonSettings = json.optJSONArray(JSON_CTES_OUTPUT_SETTINGS);
        if (jsonSettings != null)
            for (int i = 0; i < jsonSettings.length() && i < inputsOutputsSettings.length; i++) {
                JSONObject jsonObject = jsonSettings.optJSONObject(i);
                if (jsonObject != null)
                    inputsOutputsSettings[i].jsonDecode(jsonObject);
            }

        JSONArray jsonActions = json.optJSONArray(JSON_CTES_ACTIONS);
        if (jsonActions != null)
            for (int i = 0; i < jsonActions.length() && i < inputOutputsActions.length; i++) {
                JSONObject jsonObject = jsonActions.optJSONObject(i);
                if (jsonObject != null)
                    inputOutputsActions[i].jsonDecode(jsonObject);
            }

        JSONArray jsonSensors = json.optJSONArray(JSON_CTES_SENSORS);
        // When the key is present, the list is replaced as a whole, so an empty array removes
        // every sub-sensor. Entries that are not objects are dropped, which shifts the later ones
        // down.
        if (jsonSensors != null) {
            ArrayList<Input> decodedSensors = new ArrayList<>();
            for (int i = 0; i < jsonSensors.length(); i++) {
                JSONObject jsonObject = jsonSensors.optJSONObject(i);
                if (jsonObject != null) {
                    Input sensor = new Input();
                    sensor.jsonDecode(jsonObject);
                    decodedSensors.add(sensor);
                }
            }
            sensors = decodedSensors;
        }

        JSONObject jsonMetadata = json.optJSONObject(JSON_CTES_METADATA);
        // Decoded into the existing metadata object; a missing key leaves it as it is.
        if (jsonMetadata != null)
            metadata.jsonDecode(jsonMetadata);
    }

    /**
     * The input as the platform takes it, with the settings of the first nbOut outputs. Unset
     * thresholds are sent as null. The caller adds the "index".
     */
    public JSONObject jsonIJCEncode(int nbOut) {
        JSONObject json = new JSONObject();
        try {
            // An input the platform has not numbered yet is sent without an id key.
            if (!id.isEmpty())
                json.put(JSON_CTES_WEB_ID, id);
            json.put(JSON_CTES_WEB_NAME, name);
            json.put(JSON_CTES_WEB_TYPE, type.getIntValue());
            json.put(JSON_CTES_WEB_SUBTYPE, subType);
            json.put(JSON_CTES_WEB_CHANNEL, channel);
            json.put(JSON_CTES_WEB_UNIT, unitType.getIntValue());
            json.put(JSON_CTES_WEB_INTERVAL, interval);
            json.put(JSON_CTES_WEB_EXPRESSION, function);
            json.put(JSON_CTES_WEB_EXPRESSION_INVERSE, reverseFunction);
            // The unset mark goes out as JSON null rather than as 2147483647; jsonIJCDecode turns
            // null back into the mark.
            json.put(JSON_CTES_WEB_LOW_THRESHOLD, lowThreshold != Integer.MAX_VALUE ? lowThreshold : JSONObject.NULL);
            json.put(JSON_CTES_WEB_HIGH_THRESHOLD, highThreshold != Integer.MAX_VALUE ? highThreshold : JSONObject.NULL);
            json.put(JSON_CTES_WEB_PUSH_ALERT, pushNotificationAlert);
            // An empty variables object is left out of the output entirely.
            if (poolPressureAlertsVariablesJson.length() > 0)
                json.put(JSON_CTES_WEB_POOL_PRESSURE_ALERTS_VARIABLES, poolPressureAlertsVariablesJson);

            JSONArray jsonSettings = new JSONArray();
            // Only the first nbOut outputs are sent, capped at MAX_OUTPUTS: nbOut 4 gives four
            // entries, and nbOut 0 gives an empty array.
            for (int i = 0; i < nbOut && i < inputsOutputsSettings.length; i++)
                jsonSettings.put(inputsOutputsSettings[i].jsonIJCEncode());
            json.put(JSON_CTES_WEB_OUTPUT_SETTINGS, jsonSettings);

            // Actions are sent only when the input has outputs. Sub-sensors are encoded with nbOut
            // 0, so they carry an empty settings array and no actions.
            if (nbOut > 0) {
                JSONArray jsonActions = new JSONArray();
                for (InputOutputsAction action : inputOutputsActions)
                    jsonActions.put(action.jsonIJCEncode());
                json.put(JSON_CTES_WEB_ACTIONS, jsonActions);
            }

            if (!sensors.isEmpty()) {
                JSONArray jsonSensors = new JSONArray();
                for (int i = 0; i < sensors.size(); i++) {
                    JSONObject jsonSensor = sensors.get(i).jsonIJCEncode(0);
                    // Sub-sensor indexes start at 1: the first sensor gets 1, the second 2.
                    jsonSensor.put("index", i + 1);
                    jsonSensors.put(jsonSensor);
                }
                json.put(JSON_CTES_WEB_SENSORS, jsonSensors);
            }

            JSONObject jsonMetadata = new JSONObject();
            // The metadata object is always sent, even when InputMetaData writes nothing into it.
            metadata.jsonIJCEncode(jsonMetadata);
            json.put(InputMetaData.JSON_CTES_WEB_METADATA, jsonMetadata);
        } catch (JSONException e) {
        }
        return json;
    }

    /**
     * Reads an input of the platform. Absent keys keep the current values; a null threshold is
     * unset (Integer.MAX_VALUE).
     */
    public void jsonIJCDecode(JSONObject json) {
        // A present but null id or name keeps the current value instead of becoming text.
        if (json.has(JSON_CTES_WEB_ID) && !json.isNull(JSON_CTES_WEB_ID))
            id = json.optString(JSON_CTES_WEB_ID, id);
        if (json.has(JSON_CTES_WEB_NAME) && !json.isNull(JSON_CTES_WEB_NAME))
            name = json.optString(JSON_CTES_WEB_NAME, name);
        // A null type value makes optInt fall back to the current type, so it is kept.
        if (json.has(JSON_CTES_WEB_TYPE))
            type = SensorType.fromIntValue(json.optInt(JSON_CTES_WEB_TYPE, type.getIntValue()));
        // No has() check is needed here: optInt already keeps the current value for a missing or
        // non-numeric key.
        subType = json.optInt(JSON_CTES_WEB_SUBTYPE, subType);
        channel = json.optInt(JSON_CTES_WEB_CHANNEL, channel);
        if (json.has(JSON_CTES_WEB_UNIT))
            unitType = SensorUnit.fromIntValue(json.optInt(JSON_CTES_WEB_UNIT, unitType.getIntValue()));
        interval = json.optInt(JSON_CTES_WEB_INTERVAL, interval);
        if (json.has(JSON_CTES_WEB_EXPRESSION) && !json.isNull(JSON_CTES_WEB_EXPRESSION))
            function = json.optString(JSON_CTES_WEB_EXPRESSION, function);
        if (json.has(JSON_CTES_WEB_EXPRESSION_INVERSE) && !json.isNull(JSON_CTES_WEB_EXPRESSION_INVERSE))
            reverseFunction = json.optString(JSON_CTES_WEB_EXPRESSION_INVERSE, reverseFunction);
        // Null means unset; a value that cannot be read as a number also ends up unset through the
        // optDouble fallback.
        if (json.has(JSON_CTES_WEB_LOW_THRESHOLD))
            lowThreshold = json.isNull(JSON_CTES_WEB_LOW_THRESHOLD) ? Integer.MAX_VALUE : json.optDouble(JSON_CTES_WEB_LOW_THRESHOLD, Integer.MAX_VALUE);
        if (json.has(JSON_CTES_WEB_HIGH_THRESHOLD))
            highThreshold = json.isNull(JSON_CTES_WEB_HIGH_THRESHOLD) ? Integer.MAX_VALUE : json.optDouble(JSON_CTES_WEB_HIGH_THRESHOLD, Integer.MAX_VALUE);
        pushNotificationAlert = json.optBoolean(JSON_CTES_WEB_PUSH_ALERT, pushNotificationAlert);
        // Null clears the raw value to the unset mark, unlike the strings above, where null keeps
        // the old value.
        if (json.has(JSON_CTES_WEB_CURRENT_RAW_VALUE))
            currentRawValue = json.isNull(JSON_CTES_WEB_CURRENT_RAW_VALUE) ? Integer.MAX_VALUE : json.optInt(JSON_CTES_WEB_CURRENT_RAW_VALUE, Integer.MAX_VALUE);
        if (json.has(JSON_CTES_WEB_LAST_MEASURE_DATE) && !json.isNull(JSON_CTES_WEB_LAST_MEASURE_DATE))
            lastMeasureDate = json.optString(JSON_CTES_WEB_LAST_MEASURE_DATE, lastMeasureDate);
        if (json.has(JSON_CTES_WEB_LAST_CALIBRATED_AT) && !json.isNull(JSON_CTES_WEB_LAST_CALIBRATED_AT))
            lastCalibratedAt = json.optString(JSON_CTES_WEB_LAST_CALIBRATED_AT, lastCalibratedAt);
        // the last measure is either {"value", "date"} or a bare value dated by "lastMeasureDate"
        Object measure = json.opt(JSON_CTES_WEB_LAST_COMPUTED_MEASURE);
        // Channel and lastMeasureDate are read before this step, so the index takes the new
        // channel and a bare number takes the new date.
        if (measure instanceof JSONObject) {
            lastComputedMeasure = new InputMeasure();
            lastComputedMeasure.setIndex(channel);
            lastComputedMeasure.jsonIJCDecode((JSONObject) measure);
        } else if (measure instanceof Number) {
            // A bare number is stored as a float with the channel as its index.
            lastComputedMeasure = new InputMeasure(channel, ((Number) measure).floatValue(), lastMeasureDate);
        }
        JSONObject variables = json.optJSONObject(JSON_CTES_WEB_POOL_PRESSURE_ALERTS_VARIABLES);
        // Same rule as jsonDecode: the object is kept by reference, and absence keeps the current
        // variables.
        if (variables != null)
            poolPressureAlertsVariablesJson = variables;

        JSONArray jsonSettings = json.optJSONArray(JSON_CTES_WEB_OUTPUT_SETTINGS);
        if (jsonSettings != null)
            for (int i = 0; i < jsonSettings.length() && i < inputsOutputsSettings.length; i++) {
                JSONObject jsonObject = jsonSettings.optJSONObject(i);
                if (jsonObject != null)
                    inputsOutputsSettings[i].jsonIJCDecode(jsonObject);
            }

        JSONArray jsonActions = json.optJSONArray(JSON_CTES_WEB_ACTIONS);
        if (jsonActions != null)
            for (int i = 0; i < jsonActions.length() && i < inputOutputsActions.length; i++) {
                JSONObject jsonObject = jsonActions.optJSONObject(i);
                if (jsonObject != null)
                    inputOutputsActions[i].jsonIJCDecode(jsonObject);
            }

        JSONArray jsonSensors = json.optJSONArray(JSON_CTES_WEB_SENSORS);
        // Present sensors replace the list entirely; each is decoded recursively from a fresh
        // Input, so nothing carries over from the previous sub-sensors.
        if (jsonSensors != null) {
            ArrayList<Input> decodedSensors = new ArrayList<>();
            for (int i = 0; i < jsonSensors.length(); i++) {
                JSONObject jsonObject = jsonSensors.optJSONObject(i);
                if (jsonObject != null) {
                    Input sensor = new Input();
                    sensor.jsonIJCDecode(jsonObject);
                    decodedSensors.add(sensor);
                }
            }
            sensors = decodedSensors;
        }

        JSONObject jsonMetadata = json.optJSONObject(InputMetaData.JSON_CTES_WEB_METADATA);
        // Decoded into the existing metadata; a missing key keeps it.
        if (jsonMetadata != null)
            metadata.jsonIJCDecode(jsonMetadata);
    }

    /////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////// PARCELABLE
    /////////////////////////////////////////////////////////////////////////////////

    protected Input(Parcel in) {
        // this() must run first so the arrays exist before jsonDecode fills them. Text that is
        // missing or cannot be parsed yields an empty object and so a reset Input.
        this();
        jsonDecode(parseJson(in.readString()));
    }

    private static JSONObject parseJson(String text) {
        // The multi-catch covers a null string as well as bad JSON.
        try {
            return new JSONObject(text);
        } catch (JSONException | NullPointerException e) {
            return new JSONObject();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole Input travels as one string; the history in dataCollection is not included.
        dest.writeString(jsonEncode().toString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by Parcelable; each Input is rebuilt through the constructor above.
     */
    public static final Creator<Input> CREATOR = new Creator<Input>() {
        @Override
        public Input createFromParcel(Parcel in) {
            return new Input(in);
        }

        @Override
        public Input[] newArray(int size) {
            return new Input[size];
        }
    };

    /////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////// EXPRESSIONS
    /////////////////////////////////////////////////////////////////////////////////

    /**
     * Evaluates the conversion expressions of the inputs: arithmetic on x ("(1.5*x-500.0)/1000.0"),
     * or, after "javascript:", statements made of "var name=expr", "if(cond){...}else if(...){...}
     * else{...}" and expressions, whose value is the last expression evaluated. Comparisons,
     * && || !, and Math.abs/sqrt/pow/min/max/round/floor/ceil/log/exp are known.
     * Throws IllegalArgumentException on anything else.
     */
    static final class Expression {

        /**
         * The parser keeps a cursor into text. variables starts with x and gains each "var" that
         * runs, and lastValue holds the value of the last expression statement executed.
         */
        private final String text;
        private int pos = 0;
        private final Map<String, Double> variables = new HashMap<>();
        private Double lastValue = null;

        /**
         * Private: each evaluation gets a new parser through evaluate, so variables never leak
         * from one expression to the next.
         */
        private Expression(String text, double x) {
            this.text = text;
            variables.put("x", x);
        }

        static double evaluate(String expression, double x) {
            // The prefix test is case-sensitive, and the same grammar serves both forms, so
            // "x/100" and "javascript:x/100" give the same result.
            String text = expression.trim();
            if (text.startsWith("javascript:"))
                text = text.substring("javascript:".length());
            Expression parser = new Expression(text, x);
            // Parsing stops at the end of the text or at a '}'. A stray '}' at top level leaves
            // text behind, which the check below rejects.
            parser.statements(true);
            parser.skipSpaces();
            if (parser.pos < parser.text.length())
                throw new IllegalArgumentException("Unexpected '" + parser.text.charAt(parser.pos) + "' in " + expression);
            // For example, "var y=x" alone assigns a variable but produces no value, and is
            // rejected.
            if (parser.lastValue == null)
                throw new IllegalArgumentException("No value in " + expression);
            return parser.lastValue;
        }

        private void skipSpaces() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
                pos++;
        }

        /**
         * Matches a prefix only, so peek("<") is also true on "<="; comparison therefore tests the
         * two-character operators first.
         */
        private boolean peek(String token) {
            skipSpaces();
            return text.startsWith(token, pos);
        }

        private boolean accept(String token) {
            if (peek(token)) {
                pos += token.length();
                return true;
            }
            return false;
        }

        private void expect(String token) {
            if (!accept(token))
                throw new IllegalArgumentException("'" + token + "' expected at " + pos + " in " + text);
        }

        /**
         * The character after the keyword must not continue a name, so "variable" or "iffy" are
         * read as identifiers and not as "var" or "if".
         */
        private boolean acceptKeyword(String keyword) {
            skipSpaces();
            int end = pos + keyword.length();
            if (text.startsWith(keyword, pos) && (end >= text.length() || !Character.isLetterOrDigit(text.charAt(end)) && text.charAt(end) != '_')) {
                pos = end;
                return true;
            }
            return false;
        }

        /**
         * Semicolons are optional separators; the next statement starts wherever the previous one
         * ended, so "1 2" yields 2.
         */
        private void statements(boolean run) {
            while (true) {
                skipSpaces();
                if (pos >= text.length() || peek("}"))
                    return;
                if (accept(";"))
                    continue;
                statement(run);
            }
        }

        /**
         * With run false the statement is only parsed: the cursor moves past it and its syntax is
         * checked, but no variable or value is set.
         */
        private void statement(boolean run) {
            if (acceptKeyword("var")) {
                String name = identifier();
                expect("=");
                double value = expression(run);
                if (run)
                    variables.put(name, value);
            } else if (acceptKeyword("if")) {
                expect("(");
                boolean condition = expression(run) != 0;
                expect(")");
                // For "if(x>10){1}else{2}" with x = 5, the condition is 0, so the first block is
                // parsed without running and the else block runs, giving 2.
                block(run && condition);
                // done records whether a branch has already run. Later conditions are evaluated
                // with run false, so unknown names in them do not throw.
                boolean done = condition;
                while (acceptKeyword("else")) {
                    if (acceptKeyword("if")) {
                        expect("(");
                        boolean elseCondition = expression(run && !done) != 0;
                        expect(")");
                        block(run && !done && elseCondition);
                        done = done || elseCondition;
                    } else {
                        block(run && !done);
                        break;
                    }
                }
            } else {
                double value = expression(run);
                if (run)
                    lastValue = value;
            }
        }

        private void block(boolean run) {
            // Braces are required: an if without a block throws at this expect.
            expect("{");
            statements(run);
            expect("}");
        }

        private String identifier() {
            skipSpaces();
            int start = pos;
            // Dots are part of a name, so "Math.abs" is read as one identifier; names may also
            // hold digits and underscores.
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_' || text.charAt(pos) == '.'))
                pos++;
            if (start == pos)
                throw new IllegalArgumentException("Name expected at " + pos + " in " + text);
            return text.substring(start, pos);
        }

        /**
         * Precedence from loosest to tightest: ||, &&, comparisons, + and -, then * / % and unary
         * operators. Both sides are always evaluated, and results are 1 or 0.
         */
        private double expression(boolean run) {
            double value = and(run);
            while (accept("||")) {
                double right = and(run);
                value = (value != 0 || right != 0) ? 1 : 0;
            }
            return value;
        }

        private double and(boolean run) {
            double value = comparison(run);
            while (accept("&&")) {
                double right = comparison(run);
                value = (value != 0 && right != 0) ? 1 : 0;
            }
            return value;
        }

        /**
         * Comparisons chain from left to right: "1<2<3" becomes (1<2)=1, then 1<3, giving 1. "=="
         * compares doubles exactly.
         */
        private double comparison(boolean run) {
            double value = sum(run);
            while (true) {
                if (accept("<=")) value = value <= sum(run) ? 1 : 0;
                else if (accept(">=")) value = value >= sum(run) ? 1 : 0;
                else if (accept("==")) value = value == sum(run) ? 1 : 0;
                else if (accept("!=")) value = value != sum(run) ? 1 : 0;
                else if (accept("<")) value = value < sum(run) ? 1 : 0;
                else if (accept(">")) value = value > sum(run) ? 1 : 0;
                else return value;
            }
        }

        /**
         * Left-associative: "10-2-3" gives 5, not 11.
         */
        private double sum(boolean run) {
            double value = product(run);
            while (true) {
                if (accept("+")) value += product(run);
                else if (accept("-")) value -= product(run);
                else return value;
            }
        }

        /**
         * Division by zero yields Infinity or NaN rather than an exception. % follows Java, taking
         * the sign of the dividend: -7 % 3 gives -1.
         */
        private double product(boolean run) {
            double value = unary(run);
            while (true) {
                if (accept("*")) value *= unary(run);
                else if (accept("/")) value /= unary(run);
                else if (accept("%")) value %= unary(run);
                else return value;
            }
        }

        /**
         * Applied recursively: "--x" gives x, and "!" gives 1 for 0 and 0 for any other value.
         */
        private double unary(boolean run) {
            if (accept("-"))
                return -unary(run);
            if (accept("+"))
                return unary(run);
            if (accept("!"))
                return unary(run) == 0 ? 1 : 0;
            return primary(run);
        }

        private double primary(boolean run) {
            skipSpaces();
            if (accept("(")) {
                double value = expression(run);
                expect(")");
                return value;
            }
            // A leading dot starts a number, so ".5" is read as 0.5.
            if (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'))
                return number();
            String name = identifier();
            if (accept("(")) {
                ArrayList<Double> arguments = new ArrayList<>();
                if (!accept(")")) {
                    do {
                        arguments.add(expression(run));
                    } while (accept(","));
                    expect(")");
                }
                // The function is looked up and called even when run is false, so an unknown
                // function name throws inside a skipped branch, unlike an unknown variable.
                return function(name, arguments);
            }
            Double value = variables.get(name);
            // Inside a skipped branch an unknown name stands for 0, so a variable declared in a
            // branch that did not run only fails when it is read by code that runs.
            if (value == null) {
                if (run)
                    throw new IllegalArgumentException("Unknown name " + name + " in " + text);
                return 0;
            }
            return value;
        }

        private double number() {
            int start = pos;
            // Digits and dots are taken greedily, so "1.2.3" is collected whole and then rejected
            // by parseDouble.
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'))
                pos++;
            // An exponent may follow: "1e3" gives 1000, while "1e" with no digits fails in
            // parseDouble and becomes an IllegalArgumentException.
            if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
                pos++;
                if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-'))
                    pos++;
                while (pos < text.length() && Character.isDigit(text.charAt(pos)))
                    pos++;
            }
            try {
                return Double.parseDouble(text.substring(start, pos));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Bad number at " + start + " in " + text);
            }
        }

        private double function(String name, ArrayList<Double> arguments) {
            // The "Math." prefix is optional and the name is compared in lower case with
            // Locale.ROOT, so "Math.ABS" and "abs" match the same case regardless of the device
            // language.
            String function = name.startsWith("Math.") ? name.substring(5) : name;
            switch (function.toLowerCase(Locale.ROOT)) {
                case "abs": return Math.abs(argument(arguments, 0));
                case "sqrt": return Math.sqrt(argument(arguments, 0));
                case "pow": return Math.pow(argument(arguments, 0), argument(arguments, 1));
                case "min": return Math.min(argument(arguments, 0), argument(arguments, 1));
                case "max": return Math.max(argument(arguments, 0), argument(arguments, 1));
                // Math.round returns a long, widened back to double: 2.5 gives 3 and -2.5 gives
                // -2. log is the natural logarithm. Arguments beyond those used are ignored, so
                // min(1,2,3) gives 1.
                case "round": return Math.round(argument(arguments, 0));
                case "floor": return Math.floor(argument(arguments, 0));
                case "ceil": return Math.ceil(argument(arguments, 0));
                case "log": return Math.log(argument(arguments, 0));
                case "exp": return Math.exp(argument(arguments, 0));
                default: throw new IllegalArgumentException("Unknown function " + name + " in " + text);
            }
        }

        private static double argument(ArrayList<Double> arguments, int index) {
            // A missing argument, as in "pow(x)", throws IllegalArgumentException, which
            // getCalculatedValue and calculateRawValue turn into Integer.MAX_VALUE.
            if (index >= arguments.size())
                throw new IllegalArgumentException("Missing argument");
            return arguments.get(index);
        }
    }
}
