/*
 * Models one output of a pool treatment device, read from JSON, and describes how each of its
 * modes may be edited. Output.parseFromJson fills each field only when its key is present and not
 * null, and turns integer codes into the nested enums through their fromIntValue lookups. For a
 * given attached Input, the mode enums give a label, min and max bounds, a validation pattern and
 * the JSON key that holds the setpoint, or null when a mode has no setpoint. Unknown codes fall
 * back to UNDEFINED for IpxOutputType and BoostCommand, but throw for ElectrolyzerMode, PHMode and
 * DispenserMode. The companion helpers cut fixed character ranges out of a configurationCode
 * string.
 */
package fr.welmevio.connectedpool.data_model.models

import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.models.Input.SensorType
import org.json.JSONObject

/**
 * Serves only as a namespace: it has no instance state, and everything is nested or in the
 * companion object.
 */
class SterilorEvo {

    /**
     * Each field stays null unless parseFromJson found a non-null value for its key, so null means
     * absent or JSON null, not zero or false.
     */
    class Output {
        var type: IpxOutputType? = null
        var electrolyzerMode: ElectrolyzerMode? = null
        var percentageSetpoint: Int? = null
        var orpSetpoint: Int? = null
        var isWintered: Boolean? = null
        var stateAlarms: ArrayList<String>? = null
        var boostCommand: BoostCommand? = null
        var boostRemainingTime: Int? = null
        var boostEnabled: Boolean? = null

        var dispenserMode: DispenserMode? = null
        var chlorineSetpoint: Double? = null
        var dosageSetpoint: Int? = null
        var pHMode: PHMode? = null
        var pHSetpoint: Double? = null
        var uvRatioPercentageSetpoint: Int? = null
        var electrolysisRatioPercentageSetpoint: Int? = null

        var redoxServoing: Boolean? = null

        /**
         * Kept as the raw JSONObject, with no further parsing of its contents.
         */
        var modeSetpoints: JSONObject? = null

        companion object {
            /**
             * Every key is checked with has and isNull first, so a missing key and an explicit
             * null both leave the field null. org.json's optInt and optBoolean return 0 or false
             * for values they cannot convert, and optDouble returns NaN. Example:
             * {"type":4,"pHMode":null} yields type ELECTROLYZER and leaves pHMode null.
             */
            fun parseFromJson(json: JSONObject): Output {
                val output = Output()
                if (json.has("type") && !json.isNull("type")) {
                    output.type = IpxOutputType.fromIntValue(json.optInt("type"))
                }
                // ElectrolyzerMode.fromIntValue throws NoSuchElementException for a code outside
                // 0..4, and the exception leaves parseFromJson. The dispenserMode and pHMode
                // lookups below behave the same way.
                if (json.has("electrolyzerMode") && !json.isNull("electrolyzerMode")) {
                    output.electrolyzerMode = ElectrolyzerMode.fromIntValue(json.optInt("electrolyzerMode"))
                }
                if (json.has("percentageSetpoint") && !json.isNull("percentageSetpoint")) {
                    output.percentageSetpoint = json.optInt("percentageSetpoint")
                }
                if (json.has("orpSetpoint") && !json.isNull("orpSetpoint")) {
                    output.orpSetpoint = json.optInt("orpSetpoint")
                }
                if (json.has("isWintered") && !json.isNull("isWintered")) {
                    output.isWintered = json.optBoolean("isWintered")
                }
                if (json.has("stateAlarms") && !json.isNull("stateAlarms")) {
                    // Copies the array in index order, and each element is read with optString.
                    json.optJSONArray("stateAlarms").let {
                        output.stateAlarms = ArrayList(
                            (0 until it.length()).map { i -> it.optString(i) }
                        )
                    }
                }
                if (json.has("boostCommand") && !json.isNull("boostCommand")) {
                    // Unlike the mode lookups, an unmatched code here becomes
                    // BoostCommand.UNDEFINED rather than throwing.
                    output.boostCommand = BoostCommand.fromIntValue(json.optInt("boostCommand"))
                }
                if (json.has("boostRemainingTime") && !json.isNull("boostRemainingTime")) {
                    output.boostRemainingTime = json.optInt("boostRemainingTime")
                }
                if (json.has("boostEnabled") && !json.isNull("boostEnabled")) {
                    output.boostEnabled = json.optBoolean("boostEnabled")
                }
                if (json.has("dispenserMode") && !json.isNull("dispenserMode")) {
                    output.dispenserMode = DispenserMode.fromIntValue(json.optInt("dispenserMode"))
                }
                if (json.has("chlorineSetpoint") && !json.isNull("chlorineSetpoint")) {
                    output.chlorineSetpoint = json.optDouble("chlorineSetpoint")
                }
                if (json.has("dosageSetpoint") && !json.isNull("dosageSetpoint")) {
                    output.dosageSetpoint = json.optInt("dosageSetpoint")
                }
                if (json.has("pHMode") && !json.isNull("pHMode")) {
                    output.pHMode = PHMode.fromIntValue(json.optInt("pHMode"))
                }
                if (json.has("pHSetpoint") && !json.isNull("pHSetpoint")) {
                    output.pHSetpoint = json.optDouble("pHSetpoint")
                }
                if (json.has("uvRatioPercentageSetpoint") && !json.isNull("uvRatioPercentageSetpoint")) {
                    output.uvRatioPercentageSetpoint = json.optInt("uvRatioPercentageSetpoint")
                }
                if (json.has("electrolysisRatioPercentageSetpoint") && !json.isNull("electrolysisRatioPercentageSetpoint")) {
                    output.electrolysisRatioPercentageSetpoint =
                        json.optInt("electrolysisRatioPercentageSetpoint")
                }

                if (json.has("redoxServoing") && !json.isNull("redoxServoing")) {
                    output.redoxServoing = json.optBoolean("redoxServoing")
                }

                if (json.has("modeSetpoints") && !json.isNull("modeSetpoints")) {
                    output.modeSetpoints = json.optJSONObject("modeSetpoints")
                }

                return output
            }
        }

    }

    /**
     * The codes are not contiguous. Any code not listed, including 2, resolves to UNDEFINED
     * through fromIntValue.
     */
    enum class IpxOutputType(val type: Int ) {
        UNDEFINED(0),
        PHREGULATOR(1),
        CHLORINEDISPENSER(3),
        ELECTROLYZER(4)
        ;

        /**
         * Looks up a string resource through App.getInstance(). UNDEFINED has no label and returns
         * null.
         */
        fun displayName(): String? {
            return when(this) {
                PHREGULATOR -> App.getInstance().getString(R.string.phRegulation)
                CHLORINEDISPENSER -> App.getInstance().getString(R.string.chlorineDosing)
                ELECTROLYZER -> App.getInstance().getString(R.string.saltChlorinator)
                else -> null
            }
        }

        /**
         * Returns a drawable resource id, or null for UNDEFINED.
         */
        fun icon(): Int? {
            return when(this)  {
                PHREGULATOR -> R.drawable.ph_regulation
                CHLORINEDISPENSER -> R.drawable.doser
                ELECTROLYZER -> R. drawable.picto_electrolyseur
                else -> null
            }
        }

        companion object {
            /**
             * Scans values() in declaration order, returns the first entry whose code matches, and
             * falls back to UNDEFINED.
             */
            fun fromIntValue( value: Int) : IpxOutputType {
                for (i in values()) {
                    if (i.type == value){
                        return i
                    }
                }
                return UNDEFINED
            }
        }
    }

    /**
     * Each helper branches on the type of the given Input. A null input or any type not matched
     * explicitly takes the else branch.
     */
    enum class ElectrolyzerMode(val intValue: Int) {
        OFF(0),
        AUTO(1),
        BOOST(2),
        TIMER(3),
        MODE24_24(4) ;

        /**
         * A redox sensor adds the "(ORP)" suffix to AUTO. A chlorine sensor gets plain "AUTO",
         * unlike DispenserMode.
         */
        fun displayName(input: Input?): String {
            return when(this) {
                OFF  -> "OFF"
                AUTO -> {
                    when(input?.type) {
                        SensorType.redoxSensor  -> "AUTO (ORP)"
                        else                    -> "AUTO"
                    }
                }
                BOOST -> App.getInstance().getString(R.string.boost24h)
                TIMER -> "TIMER"
                MODE24_24 -> "24/24"
            }
        }

        /**
         * Only AUTO, TIMER and MODE24_24 take a setpoint. OFF and BOOST return null. With getMax,
         * the bounds are 200..900 for a redox sensor, 0.1..5.0 for a chlorine sensor, and 15..100
         * otherwise.
         */
        fun getMin(input: Input?) : Double? {
            return when(this) {
                AUTO, TIMER, MODE24_24 -> {
                    when(input?.type) {
                        SensorType.redoxSensor  -> 200.0
                        SensorType.chlorine     -> 0.1
                        else                    -> 15.0
                    }
                }
                else -> null
            }
        }

        /**
         * Ignores the input. Paired with getMaxDuration, the allowed duration is 1..20 for TIMER
         * and MODE24_24, and null for the other modes.
         */
        fun getMinDuration(input: Input?) : Int? {
            return when(this) {
                 TIMER, MODE24_24 -> 1
                else -> null
            }
        }

        fun getMax(input: Input?) : Double? {
            return when(this) {
                AUTO, TIMER, MODE24_24 -> {
                    when(input?.type) {
                        SensorType.redoxSensor  -> 900.0
                        SensorType.chlorine     -> 5.0
                        else                    -> 100.0
                    }
                }
                else -> null
            }
        }

        fun getMaxDuration(input: Input?) : Int? {
            return when(this) {
                TIMER, MODE24_24 -> 20
                else -> null
            }
        }


        /**
         * The patterns check format only, so range checks still need getMin and getMax. The redox
         * pattern accepts digit strings ending in 0, such as "650" but not "655". The chlorine
         * pattern needs exactly one digit, a dot and one digit: "1.5" passes, while "1.50" and
         * "10.0" fail. The other branch accepts any run of digits.
         */
        fun getRegularExpression(input: Input?): String? {
            return when(this) {
                AUTO, TIMER, MODE24_24 -> {
                    when(input?.type) {
                        SensorType.redoxSensor  -> "^[0-9]*0$"
                        SensorType.chlorine     -> "^[0-9][.][0-9]$"
                        else                    -> "^[0-9]*$"
                    }
                }
                else                  -> null
            }
        }

        /**
         * Like getMinDuration, this depends only on the mode: TIMER and MODE24_24 get a
         * digits-only pattern.
         */
        fun getDurationRegularExpression(input: Input?): String? {
            return when(this) {
                TIMER, MODE24_24 -> "^[0-9]*$"
                else                  -> null
            }
        }


        /**
         * The redox and chlorine branches return "orpSetpoint" and "chlorineSetpoint", the same
         * key names parseFromJson reads. OFF and BOOST return null.
         */
        fun getSetpointKey(input: Input?): String? {
            return when(this) {
                AUTO, TIMER, MODE24_24 -> {
                    when(input?.type) {
                        SensorType.redoxSensor  -> "orpSetpoint"
                        SensorType.chlorine     -> "chlorineSetpoint"
                        else                   -> "percentage"
                    }
                }
                else                  -> null
            }
        }

        companion object {
            /**
             * Unlike IpxOutputType, an unmatched code throws NoSuchElementException instead of
             * returning a default entry.
             */
            fun fromIntValue( value: Int) : ElectrolyzerMode {
                for (i in values()) {
                    if (i.intValue == value){
                        return i
                    }
                }
                throw NoSuchElementException("Array contains no element matching the predicate.")
            }
        }
    }

    /**
     * Only ON carries a setpoint. It is bounded to 6.8..7.8 and must look like one digit, a dot
     * and one digit, so "7.2" passes and "7" fails. OFF returns null from every helper except
     * displayName.
     */
    enum class PHMode (val mode: Int) {
        OFF(0),
        ON(1)
        ;

        fun displayName(): String {
            return when(this) {
                OFF -> "OFF"
                ON -> "ON"
            }
        }

        fun getMin(): Double? {
            return when(this) {
                ON  -> 6.8
                else -> null
            }
        }

        fun getMax(): Double? {
            return when(this) {
                ON  -> 7.8
                else -> null
            }
        }


        fun getRegularExpression(): String? {
            return when(this) {
                ON  -> "^[0-9][.][0-9]$"
                else                       -> null
            }
        }


        fun getSetpointKey(): String? {
            return when(this) {
                ON  -> "pHSetpoint"
                else                  -> null
            }
        }

        companion object {
            fun fromIntValue( value: Int) : PHMode {
                for (i in values()) {
                    if (i.mode == value){
                        return i
                    }
                }
                throw NoSuchElementException("Array contains no element matching the predicate.")
            }
        }
    }

    /**
     * AUTO depends on the input's sensor type. With neither a redox nor a chlorine sensor, every
     * helper here returns null for AUTO, including displayName. MANUAL ignores the input.
     */
    enum class DispenserMode (val mode: Int) {
        OFF(0),
        MANUAL(1),
        AUTO(2)
        ;

        fun displayName(input: Input?): String? {
            return when(this) {
                OFF     -> "OFF"
                MANUAL  -> "MANU"
                AUTO    -> {
                    when(input?.type) {
                        SensorType.redoxSensor  -> "AUTO (ORP)"
                        SensorType.chlorine     -> "AUTO (CL)"
                        else                    -> null
                    }
                }
            }
        }

        /**
         * MANUAL is bounded to 10..990 and, through its pattern, to values ending in 0, such as
         * "250" but not "255". AUTO uses the same 200..900 and 0.1..5.0 ranges as
         * ElectrolyzerMode.
         */
        fun getMin(input: Input?): Double? {
            return when(this) {
                MANUAL  -> 10.0
                AUTO    -> {
                    when(input?.type) {
                        SensorType.redoxSensor  -> 200.0
                        SensorType.chlorine     -> 0.1
                        else                    -> null
                    }
                }
                else -> null
            }
        }

        fun getMax(input: Input?): Double? {
            return when(this) {
                MANUAL  -> 990.0
                AUTO    -> {
                    when(input?.type) {
                        SensorType.redoxSensor  -> 900.0
                        SensorType.chlorine     -> 5.0
                        else                    -> null
                    }
                }
                else -> null
            }
        }


        fun getRegularExpression(input: Input?): String? {
            return when(this) {
                MANUAL  -> "^[0-9]*0$"
                AUTO    -> {
                    when(input?.type) {
                        SensorType.redoxSensor  -> "^[0-9]*0$"
                        SensorType.chlorine     -> "^[0-9][.][0-9]$"
                        else                    -> null
                    }
                }

                else                  -> null
            }
        }


        /**
         * MANUAL keeps its setpoint under "dosageSetpoint". AUTO uses the same sensor-dependent
         * keys as ElectrolyzerMode.
         */
        fun getSetpointKey(input: Input?): String? {
            return when(this) {
                MANUAL  -> "dosageSetpoint"
                AUTO    -> {
                    when(input?.type) {
                        SensorType.redoxSensor  -> "orpSetpoint"
                        SensorType.chlorine     -> "chlorineSetpoint"
                        else                    -> null
                    }
                }

                else                  -> null
            }
        }

        companion object {
            fun fromIntValue( value: Int) : DispenserMode {
                for (i in values()) {
                    if (i.mode == value){
                        return i
                    }
                }
                throw NoSuchElementException("Array contains no element matching the predicate.")
            }
        }
    }

    /**
     * For BOOST12H and BOOST24H, the code equals the hour count shown in displayName. UNDEFINED
     * uses -1 so that it does not clash with CANCELCURRENTBOOST at 0.
     */
    enum class BoostCommand(var intValue: Int) {
        UNDEFINED(-1),
        CANCELCURRENTBOOST(0),
        BOOST12H(12),
        BOOST24H(24)
        ;

        /**
         * Builds labels by joining two string resources, for example the boost text, then " 12",
         * then the compact hour text. UNDEFINED returns a literal text instead of a resource.
         */
        fun displayName(): String {
            return when(this) {
                CANCELCURRENTBOOST ->
                    App.getInstance().getString(R.string.Arret)
                BOOST12H ->
                    App.getInstance().getString(R.string.boost) + " 12" + App.getInstance().getString(R.string.compactHour)
                BOOST24H ->
                    App.getInstance().getString(R.string.boost) + " 24" + App.getInstance().getString(R.string.compactHour)
                UNDEFINED   -> "unknown"
            }
        }


        companion object {
            /**
             * Returns UNDEFINED for any code that matches no entry, as well as for -1 itself.
             */
            fun fromIntValue( value: Int) : BoostCommand {
                for (i in values()) {
                    if (i.intValue == value){
                        return i
                    }
                }
                return UNDEFINED
            }
        }
    }

    /**
     * Each helper returns an empty string when configurationCode is missing or empty. Otherwise it
     * returns a fixed slice, and String.substring throws when the code is shorter than the slice's
     * end index. Example: for "0123456789", GH gives "67", C gives "2", B gives "1" and BC gives
     * "12".
     */
    companion object {

        /**
         * Takes the characters at indices 6 and 7, so the code needs at least 8 characters.
         */
        fun parseConfigurationCodeGHValue(ipxDataJson: JSONObject): String {
            val configurationCode = if (ipxDataJson.has("configurationCode")) {
                ipxDataJson.optString("configurationCode").let { if (it.isNotEmpty()) it.substring(6,8) else "" }
            } else {
                ""
            }
            return configurationCode
        }

        /**
         * Takes only the character at index 2, so the code needs at least 3 characters.
         */
        fun parseConfigurationCodeCValue(ipxDataJson: JSONObject): String {
            val configurationCode = if (ipxDataJson.has("configurationCode")) {
                ipxDataJson.optString("configurationCode").let { if (it.isNotEmpty()) it.substring(2,3) else "" }
            } else {
                ""
            }
            return configurationCode
        }

        /**
         * Takes only the character at index 1, so the code needs at least 2 characters.
         */
        fun parseConfigurationCodeBValue(ipxDataJson: JSONObject): String {
            val configurationCode = if (ipxDataJson.has("configurationCode")) {
                ipxDataJson.optString("configurationCode").let { if (it.isNotEmpty()) it.substring(1,2) else "" }
            } else {
                ""
            }
            return configurationCode
        }

        /**
         * Covers indices 1 and 2, the same characters that the B and C helpers return, joined in
         * that order.
         */
        fun parseConfigurationCodeBCValue(ipxDataJson: JSONObject): String {
            val configurationCode = if (ipxDataJson.has("configurationCode")) {
                ipxDataJson.optString("configurationCode").let { if (it.isNotEmpty()) it.substring(1,3) else "" }
            } else {
                ""
            }
            return configurationCode
        }
    }

}
