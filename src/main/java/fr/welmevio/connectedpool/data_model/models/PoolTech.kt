package fr.welmevio.connectedpool.data_model.models

import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.data_model.App
import org.json.JSONObject

/**
 * Groups the IPX output model. Each mode enum maps a mode, and for AUTO the input's sensor type,
 * to a label, an input pattern, a JSON setpoint key and numeric bounds.
 */
class PoolTech {
    companion object {
        // Parses the ConfigurationCodeB from an IPX device
        fun parseConfigurationCodeBValue(ipxDataJson: JSONObject): String {
            if(ipxDataJson.has("configurationCode")) {
                val configurationCode = ipxDataJson.optString("configurationCode")
                if(configurationCode.isNotEmpty())
                    // Takes the single character at index 1. For "ABCDEFGH" this gives "B". A
                    // non-empty code shorter than 2 characters makes substring throw
                    // StringIndexOutOfBoundsException.
                    return configurationCode.substring(1, 2)
            }
            // An absent or empty code yields "" rather than null, so callers compare strings
            // without a null check.
            return ""
        }

        // Parses the ConfigurationCodeBC from an IPX device
        fun parseConfigurationCodeBCValue(ipxDataJson: JSONObject): String {
            if(ipxDataJson.has("configurationCode")) {
                val configurationCode = ipxDataJson.optString("configurationCode")
                if(configurationCode.isNotEmpty())
                    // Takes indices 1 and 2, so "ABCDEFGH" gives "BC". The code must have at least
                    // 3 characters or substring throws.
                    return configurationCode.substring(1, 3)
            }
            return ""
        }

        // Parses the ConfigurationCodeGH from an IPX device
        fun parseConfigurationCodeGHValue(ipxDataJson: JSONObject): String {
            if(ipxDataJson.has("configurationCode")) {
                val configurationCode = ipxDataJson.optString("configurationCode")
                if(configurationCode.isNotEmpty())
                    // Takes indices 6 and 7, so "ABCDEFGH" gives "GH". The code must have at least
                    // 8 characters or substring throws.
                    return configurationCode.substring(6, 8)
            }
            return ""
        }
    }

    // Enum for the different modes a chlorine dosing pump, or controller uses
    enum class DispenserMode(val mode: Int) {
        OFF(0),
        MANUAL(1),
        AUTO(2);

        // String containing information about this mode. eg. "AUTO (ORP)". Nullable because it's based on the input's sensor type.
        fun displayName(input: Input?): String? {
            return when (this) {
                OFF -> "OFF"
                MANUAL -> "MANU"
                AUTO -> {
                    // The inner return exits the function directly. AUTO with no input, or with a
                    // sensor other than chlorine or redox, yields null.
                    return when (input?.type) {
                        Input.SensorType.chlorine -> "AUTO (CL)"
                        Input.SensorType.redoxSensor -> "AUTO (ORP)"
                        else -> null
                    }
                }
            }
        }

        fun getRegularExpression(input: Input?): String? {
            return when (this) {
                // Accepts only digits ending in 0, so "650" matches and "655" does not. This keeps
                // manual dosage in steps of 10, within getMin..getMax (10 to 990).
                MANUAL -> "^[0-9]*0$"
                AUTO -> {
                    return when (input?.type) {
                        // Exactly one digit, a dot and one digit: "1.5" matches, "1" and "10.0" do
                        // not. This fits the 0.1 to 5.0 chlorine range.
                        Input.SensorType.chlorine -> "^[0-9][.][0-9]$"
                        Input.SensorType.redoxSensor -> "^[0-9]*0$"
                        else -> null
                    }
                }
                else -> null
            }
        }

        fun getSetpointKey(input: Input?): String? {
            return when (this) {
                MANUAL -> "dosageSetpoint"
                AUTO -> {
                    return when (input?.type) {
                        Input.SensorType.chlorine -> "chlorineSetpoint"
                        Input.SensorType.redoxSensor -> "orpSetpoint"
                        else -> null
                    }
                }
                else -> null
            }
        }

        // Minimum value associated to this mode and this input sensor. Nullable because it's based on the input's sensor type.
        fun getMin(input: Input?): Double? {
            return when (this) {
                MANUAL -> 10.0
                AUTO -> {
                    return when (input?.type) {
                        Input.SensorType.chlorine -> 0.1
                        Input.SensorType.redoxSensor -> 200.0
                        else -> null
                    }
                }
                else -> null
            }
        }

        // Maximum value associated to this mode and this input sensor. Nullable because it's based on the input's sensor type.
        fun getMax(input: Input?): Double? {
            return when (this) {
                MANUAL -> 990.0
                AUTO -> {
                    return when (input?.type) {
                        Input.SensorType.chlorine -> 5.0
                        Input.SensorType.redoxSensor -> 900.0
                        else -> null
                    }
                }
                else -> null
            }
        }

        companion object {
            // The DispenserMode of the given value or throws an exception
            fun fromIntValue(value: Int): DispenserMode = values().first { it.mode == value }
        }
    }

    // Enum for the different modes an electrolyzers uses
    enum class ElectrolyzerMode(val mode: Int) {
        OFF(0),
        PERCENTAGE(1),
        AUTO(2);

        // String containing information about this mode. eg. "AUTO (ORP)". Nullable because it's based on the input's sensor type.
        fun displayName(input: Input?): String? {
            return when (this) {
                OFF -> "OFF"
                PERCENTAGE -> "%"
                AUTO -> {
                    return when (input?.type) {
                        Input.SensorType.chlorine -> "AUTO (CL)"
                        Input.SensorType.redoxSensor -> "AUTO (ORP)"
                        else -> null
                    }
                }
            }
        }

        fun getRegularExpression(input: Input?): String? {
            return when (this) {
                // Whole numbers only, with no decimal point, matching the Int percentageSetpoint
                // bounded 0 to 100.
                PERCENTAGE -> "^[0-9]*$"
                AUTO -> {
                    return when (input?.type) {
                        Input.SensorType.chlorine -> "^[0-9][.][0-9]$"
                        Input.SensorType.redoxSensor -> "^[0-9]*0$"
                        else -> null
                    }
                }
                else -> null
            }
        }

        /**
         * Each non-null key is a field name that Output.parseFromJson reads back.
         */
        fun getSetpointKey(input: Input?): String? {
            return when (this) {
                PERCENTAGE -> "percentageSetpoint"
                AUTO -> {
                    return when (input?.type) {
                        Input.SensorType.chlorine -> "chlorineSetpoint"
                        Input.SensorType.redoxSensor -> "orpSetpoint"
                        else -> null
                    }
                }
                else -> null
            }
        }

        // Minimum value associated to this mode and this input sensor. Nullable because it's based on the input's sensor type.
        fun getMin(input: Input?): Double? {
            return when (this) {
                PERCENTAGE -> 0.0
                AUTO -> {
                    return when (input?.type) {
                        Input.SensorType.chlorine -> 0.1
                        // ORP bounds differ from the dispenser and controller (600 to 960 here,
                        // 200 to 900 there), so keep each enum's table separate when editing.
                        Input.SensorType.redoxSensor -> 600.0
                        else -> null
                    }
                }
                else -> null
            }
        }

        // Maximum value associated to this mode and this input sensor. Nullable because it's based on the input's sensor type.
        fun getMax(input: Input?): Double? {
            return when (this) {
                PERCENTAGE -> 100.0
                AUTO -> {
                    return when (input?.type) {
                        Input.SensorType.chlorine -> 5.0
                        Input.SensorType.redoxSensor -> 960.0
                        else -> null
                    }
                }
                else -> null
            }
        }

        companion object {
            // The ElectrolyzerMode of the given value or throws an exception
            fun fromIntValue(value: Int): ElectrolyzerMode = values().first { it.mode == value }
        }
    }

    // Enum for the different modes a controller uses
    enum class ControllerMode(val mode: Int) {
        OFF(0),
        ON(1),
        AUTO(2);

        // String containing information about this mode. eg. "AUTO (ORP)". Nullable because it's based on the input's sensor type.
        fun displayName(input: Input?): String? {
            return when (this) {
                OFF -> "OFF"
                ON -> "ON"
                AUTO -> {
                    return when (input?.type) {
                        Input.SensorType.chlorine -> "AUTO (CL)"
                        Input.SensorType.redoxSensor -> "AUTO (ORP)"
                        else -> null
                    }
                }
            }
        }

        /**
         * Only AUTO takes a setpoint. OFF and ON have no value to edit, so every accessor returns
         * null for them.
         */
        fun getRegularExpression(input: Input?): String? {
            return when (this) {
                AUTO -> {
                    return when (input?.type) {
                        Input.SensorType.chlorine -> "^[0-9][.][0-9]$"
                        Input.SensorType.redoxSensor -> "^[0-9]*0$"
                        else -> null
                    }
                }
                else -> null
            }
        }

        fun getSetpointKey(input: Input?): String? {
            return when (this) {
                AUTO -> {
                    return when (input?.type) {
                        Input.SensorType.chlorine -> "chlorineSetpoint"
                        Input.SensorType.redoxSensor -> "orpSetpoint"
                        else -> null
                    }
                }
                else -> null
            }
        }

        // Minimum value associated to this mode and this input sensor. Nullable because it's based on the input's sensor type.
        fun getMin(input: Input?): Double? {
            return when (this) {
                AUTO -> {
                    return when (input?.type) {
                        Input.SensorType.chlorine -> 0.1
                        Input.SensorType.redoxSensor -> 200.0
                        else -> null
                    }
                }
                else -> null
            }
        }

        // Maximum value associated to this mode and this input sensor. Nullable because it's based on the input's sensor type.
        fun getMax(input: Input?): Double? {
            return when (this) {
                AUTO -> {
                    return when (input?.type) {
                        Input.SensorType.chlorine -> 5.0
                        Input.SensorType.redoxSensor -> 900.0
                        else -> null
                    }
                }
                else -> null
            }
        }

        companion object {
            // The ControllerMode of the given value or throws an exception
            fun fromIntValue(value: Int): ControllerMode = values().first { it.mode == value }
        }
    }

    // Enum for the different modes a phRegulator uses
    enum class PHMode(val mode: Int) {
        OFF(0),
        ON(1);

        // String naming this mode, eg. "ON"
        fun displayName(): String {
            return when (this) {
                OFF -> "OFF"
                ON -> "ON"
            }
        }

        /**
         * pH takes one decimal, for example "7.2". It is bounded by getMin and getMax to 6.8 to
         * 7.8.
         */
        fun getRegularExpression(): String? {
            return when (this) {
                ON -> "^[0-9][.][0-9]$"
                else -> null
            }
        }

        fun getSetpointKey(): String? {
            return when (this) {
                ON -> "pHSetpoint"
                else -> null
            }
        }

        // Minimum value associated to this mode. Null when the mode has no setpoint.
        fun getMin(): Double? {
            return when (this) {
                ON -> 6.8
                else -> null
            }
        }

        // Maximum value associated to this mode. Null when the mode has no setpoint.
        fun getMax(): Double? {
            return when (this) {
                ON -> 7.8
                else -> null
            }
        }

        companion object {
            // The PHMode of the given value or throws an exception
            fun fromIntValue(value: Int): PHMode = values().first { it.mode == value }
        }
    }

    // Enum for the different output types an IPX device can handle
    enum class IpxOutputType(val type: Int) {
        UNDEFINED(0),
        PHREGULATOR(1),
        CONTROLLER(2),
        CHLORINEDISPENSER(3),
        ELECTROLYZER(4);

        // String describing this IPX output type. Null for UNDEFINED.
        fun displayName() : String? {
            return when(this) {
                PHREGULATOR -> App.getInstance().getString(R.string.phRegulation)
                CONTROLLER -> App.getInstance().getString(R.string.electrolysisController)
                CHLORINEDISPENSER -> App.getInstance().getString(R.string.chlorineDosing)
                ELECTROLYZER -> App.getInstance().getString(R.string.saltChlorinator)
                else -> null
            }
        }

        // icon resource id describing this IPX output type. Null for UNDEFINED.
        fun icon() : Int? {
            return when(this) {
                PHREGULATOR -> R.drawable.ph_regulation
                CONTROLLER -> R.drawable.controller_electrolysis
                CHLORINEDISPENSER -> R.drawable.doser
                ELECTROLYZER -> R.drawable.picto_electrolyseur
                else -> null
            }
        }

        companion object {
            // The IpxOutputType of the given value or throws an exception
            fun fromIntValue(value: Int): IpxOutputType = values().first { it.type == value }
        }
    }

    // The Output class stores data that was fetched from an IPX device
    class Output {
        // Fields common to all different IPX output types
        var type: IpxOutputType? = null
        var stateAlarms: ArrayList<String>? = null

        // Fields for boost
        var boostCommand: BoostCommand? = null
        var boostRemainingTime: Int? = null
        var boostEnabled: Boolean? = null

        // Salt value
        var saltValue: Double? = null

        // Fields for controller
        var controllerMode: ControllerMode? = null

        // Fields for saltchlorinator
        var electrolyzerMode: ElectrolyzerMode? = null
        var percentageSetpoint: Int? = null

        // Fields for phRegulator
        var pHMode: PHMode? = null
        var pHSetpoint: Double? = null

        // Fields for dispenser
        var dispenserMode: DispenserMode? = null

        // Fields for different modes
        var chlorineSetpoint: Double? = null
        var dosageSetpoint: Int? = null
        var orpSetpoint: Int? = null

        // winter mode
        var isWintered: Boolean? = null

        // UV ratio for controller
        var uvRatioPercentageSetpoint: Int? = null
        // Electrolysis ratio for controller
        var electrolysisRatioPercentageSetpoint: Int? = null

        companion object {
            // parseFromJson tries to build an instance of Output from the given data
            fun parseFromJson(json: JSONObject): Output {
                val output = Output()
                // The has/isNull guard keeps JSON null from turning into optInt's 0 default. A
                // numeric string such as "2" is still coerced by org.json.
                if (json.has("type") && !json.isNull("type")) output.type = IpxOutputType.fromIntValue(json.optInt("type"))
                // Mode fields go through fromIntValue, so an unrecognised mode number throws and
                // aborts the whole parse.
                if (json.has("electrolyzerMode") && !json.isNull("electrolyzerMode")) output.electrolyzerMode = ElectrolyzerMode.fromIntValue(json.optInt("electrolyzerMode"))
                if (json.has("percentageSetpoint") && !json.isNull("percentageSetpoint")) output.percentageSetpoint = json.optInt("percentageSetpoint")
                if (json.has("orpSetpoint") && !json.isNull("orpSetpoint")) output.orpSetpoint = json.optInt("orpSetpoint")
                if (json.has("isWintered") && !json.isNull("isWintered")) output.isWintered = json.optBoolean("isWintered")
                // Alarms are copied one by one with optString, and each entry is stored as a
                // String whatever its JSON type.
                if (json.has("stateAlarms") && !json.isNull("stateAlarms")) {
                    val stateAlarmsJson = json.optJSONArray("stateAlarms")
                    output.stateAlarms = ArrayList()
                    for(i in 0 until stateAlarmsJson.length()) {
                        output.stateAlarms?.add(stateAlarmsJson.optString(i))
                    }
                }
                // Unlike the mode fields, an unknown boost number does not throw. It falls back to
                // UNDEFINED.
                if (json.has("boostCommand") && !json.isNull("boostCommand")) output.boostCommand = BoostCommand.fromIntValue(json.optInt("boostCommand"))
                if (json.has("boostRemainingTime") && !json.isNull("boostRemainingTime")) output.boostRemainingTime = json.optInt("boostRemainingTime")
                if (json.has("boostEnabled") && !json.isNull("boostEnabled")) output.boostEnabled = json.optBoolean("boostEnabled")
                // optDouble yields NaN when the value cannot be read as a number, so saltValue may
                // be NaN rather than null.
                if (json.has("saltValue") && !json.isNull("saltValue")) output.saltValue = json.optDouble("saltValue")
                if (json.has("controllerMode") && !json.isNull("controllerMode")) output.controllerMode = ControllerMode.fromIntValue(json.optInt("controllerMode"))
                if (json.has("dispenserMode") && !json.isNull("dispenserMode")) output.dispenserMode = DispenserMode.fromIntValue(json.optInt("dispenserMode"))
                if (json.has("chlorineSetpoint") && !json.isNull("chlorineSetpoint")) output.chlorineSetpoint = json.optDouble("chlorineSetpoint")
                if (json.has("dosageSetpoint") && !json.isNull("dosageSetpoint")) output.dosageSetpoint = json.optInt("dosageSetpoint")
                if (json.has("pHMode") && !json.isNull("pHMode")) output.pHMode = PHMode.fromIntValue(json.optInt("pHMode"))
                if (json.has("pHSetpoint") && !json.isNull("pHSetpoint")) output.pHSetpoint = json.optDouble("pHSetpoint")
                if (json.has("uvRatioPercentageSetpoint") && !json.isNull("uvRatioPercentageSetpoint")) output.uvRatioPercentageSetpoint = json.optInt("uvRatioPercentageSetpoint")
                if (json.has("electrolysisRatioPercentageSetpoint") && !json.isNull("electrolysisRatioPercentageSetpoint")) output.electrolysisRatioPercentageSetpoint = json.optInt("electrolysisRatioPercentageSetpoint")
                return output
            }
        }
    }

    // Enum specifying the different boost commands
    enum class BoostCommand(var intValue: Int) {
        /**
         * -1 is never a boost duration. It marks a value that matched no known command.
         */
        UNDEFINED(-1),
        CANCELCURRENTBOOST(0),
        /**
         * The int value is the boost length in hours, and 0 cancels a running boost.
         */
        BOOST12H(12),
        BOOST24H(24);

        // String containing information about this boost command
        fun displayName(): String {
            return when (this) {
                CANCELCURRENTBOOST -> App.getInstance().getString(R.string.Arret)
                // Built from the boost label, the hour count and the compact hour unit, all taken
                // from resources except the number.
                BOOST12H -> App.getInstance().getString(R.string.boost) + " 12" +  App.getInstance().getString(R.string.compactHour)
                BOOST24H -> App.getInstance().getString(R.string.boost) + " 24" +  App.getInstance().getString(R.string.compactHour)
                else -> "unknown"
            }
        }

        companion object {
            // The BoostCommand for the given int value, or UNDEFINED if unknown
            fun fromIntValue(value: Int): BoostCommand = values().firstOrNull { it.intValue == value } ?: UNDEFINED
        }
    }
}
