/*
 * Models one pump output as mutable state that is read from and written to JSON. Device data
 * enters through Output.decode, which merges pending edits over the device values and fills a
 * fresh Output whose Programming and TemporaryMode are never null. In decode, a missing or JSON
 * null key keeps the field's initial value, and an unknown enum number falls back to a fixed
 * value. jsonEncode and jsonDecode write and read the same keys to store a whole Output, while
 * isDifferent and copyFieldsTo compare and duplicate instances and recurse into the nested
 * objects. Speeds use a scale where 3000 is 100 percent, and getTitle texts are read through
 * App.getInstance().
 */
package fr.welmevio.connectedpool.data_model.models

import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.data_model.App
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.roundToInt

/**
 * Holds no state of its own and only encloses Output and its nested types.
 */
class A2EVoltageRegulatorData {

    /**
     * A plain mutable holder with no synchronization. decode builds one, isDifferent compares two,
     * and copyFieldsTo duplicates one into another.
     */
    class Output {
        var type: FunctionalType = FunctionalType.undefined
        /**
         * Null until decode or jsonDecode sets it. decode always creates both nested objects,
         * while jsonDecode leaves them null when the key is absent.
         */
        var programming: Programming? = null
        var temporaryMode: TemporaryMode? = null
        var mode: Mode? = Mode.work
        /**
         * Bit mask of Default flags, each a distinct power of two. A value of 0 means no default
         * is active.
         */
        var defaults: Int? = 0
        var frequency: Frequency? = Frequency.fiftyHz
        /**
         * Device-supplied reference values used by isDefaultPumpSpeed, isDefaultOptimumDuration
         * and the two reset methods. When one is null, those members use the Programming constants
         * instead.
         */
        var defaultPumpSpeed: Int? = Programming.DEFAULT_PUMP_SPEED
        var defaultOptimumDuration: Int? = Programming.DEFAULT_OPTIMUM_DURATION

        // Decodes the bit mask held in `defaults` into the list of active defaults
        val defaultsArrayList: ArrayList<Default>
            get() {
                val result: ArrayList<Default> = ArrayList()
                defaults?.let { defaultsArray ->
                    Default.values().forEach {
                        // Each flag is a single bit, so for defaults = 5 the test matches brkin
                        // (1) and startup_hi (4) and skips the rest. The list follows enum order.
                        if (defaultsArray.and(it.intValue) != 0) {
                            result.add(it)
                        }
                    }
                }
                return result
            }

        companion object {
            fun decode(ipxData: JSONObject, pendingIpxData: JSONObject?): Output {
                // Builds a new object, so neither input is modified. A null pendingIpxData decodes
                // the device data alone.
                val data = JSONObject()
                ipxData.keys().forEach { key ->
                    data.put(key, ipxData.get(key))
                }
                // Pending values override the ones already on the device
                pendingIpxData?.keys()?.forEach { key ->
                    data.put(key, pendingIpxData.get(key))
                }
                return decode(data)
            }

            /**
             * Each key is read only when it is present and not JSON null; otherwise the field
             * keeps the initial value set on the fresh Output or its nested objects.
             */
            fun decode(json: JSONObject): Output {
                val output = Output()
                output.programming = Programming()
                output.temporaryMode = TemporaryMode()

                if (json.has("type") && !json.isNull("type")) {
                    // optInt returns 0 for a value that is not a number, and fromInt gives
                    // undefined for 0. An unlisted number such as 7 gives null, which also ends as
                    // undefined.
                    val typeInt = json.optInt("type")
                    val type = FunctionalType.fromInt(typeInt)
                    output.type = type ?: FunctionalType.undefined
                }
                if (json.has("mode") && !json.isNull("mode")) {
                    val modeInt = json.optInt("mode")
                    // Mode has no value 0, so a non-numeric or unknown number makes fromInt return
                    // null, and the field ends as work.
                    val mode = Mode.fromInt(modeInt)
                    output.mode = mode ?: Mode.work
                }
                if (json.has("defaults") && !json.isNull("defaults")) {
                    // Absence and null are already excluded, so the fallback 0 applies only to a
                    // value that is not numeric.
                    output.defaults = json.optInt("defaults", 0)
                }
                if (json.has("frequency") && !json.isNull("frequency")) {
                    val freqInt = json.optInt("frequency")
                    val freq = Frequency.fromInt(freqInt)
                    // As with mode, 0 or any number other than 1 and 2 ends as fiftyHz.
                    output.frequency = freq ?: Frequency.fiftyHz
                }

                if (json.has("temporaryMode") && !json.isNull("temporaryMode")) {
                    // optJSONObject returns null when the value is not an object, so a number or
                    // string under temporaryMode leaves type none and duration 0.
                    json.optJSONObject("temporaryMode")?.let { temporaryModeObj ->
                        if (temporaryModeObj.has("type") && !temporaryModeObj.isNull("type")) {
                            val typeInt = temporaryModeObj.optInt("type")
                            output.temporaryMode?.let { it.type = TemporaryMode.Mode.fromInt(typeInt) ?: TemporaryMode.Mode.none }
                        }
                        if (temporaryModeObj.has("duration") && !temporaryModeObj.isNull("duration")) {
                            output.temporaryMode?.let { it.duration = temporaryModeObj.optInt("duration", 0) }
                        }
                    }
                }

                if (json.has("programming") && !json.isNull("programming")) {
                    json.optJSONObject("programming")?.let { programmingObj ->
                        if (programmingObj.has("startDuration") && !programmingObj.isNull("startDuration")) {
                            // The optInt fallbacks in this block repeat the Programming initial
                            // values: 2, 2100, 3000, 10 and 1. They take effect only for a value
                            // that is not numeric.
                            output.programming?.let { it.startDuration = programmingObj.optInt("startDuration", 2) }
                        }
                        if (programmingObj.has("pumpSpeed") && !programmingObj.isNull("pumpSpeed")) {
                            output.programming?.let { it.pumpSpeed = programmingObj.optInt("pumpSpeed", Programming.DEFAULT_PUMP_SPEED) }
                        }
                        if (programmingObj.has("optimumPumpSpeed") && !programmingObj.isNull("optimumPumpSpeed")) {
                            output.programming?.let { it.optimumPumpSpeed = programmingObj.optInt("optimumPumpSpeed", 3000) }
                        }
                        if (programmingObj.has("optimumDuration") && !programmingObj.isNull("optimumDuration")) {
                            output.programming?.let { it.optimumDuration = programmingObj.optInt("optimumDuration", 10) }
                        }
                        if (programmingObj.has("timeBetweenOptimums") && !programmingObj.isNull("timeBetweenOptimums")) {
                            output.programming?.let { it.timeBetweenOptimums = programmingObj.optInt("timeBetweenOptimums", 1) }
                        }
                    }
                }

                // Like the keys above, a JSON null keeps the default. A non-numeric value makes
                // getInt throw JSONException.
                if (json.has("defaultPumpSpeed") && !json.isNull("defaultPumpSpeed")) {
                    output.defaultPumpSpeed = json.getInt("defaultPumpSpeed")
                }

                if (json.has("defaultOptimumDuration") && !json.isNull("defaultOptimumDuration")) {
                    output.defaultOptimumDuration = json.getInt("defaultOptimumDuration")
                }

                return output
            }
        }

        /**
         * Returns true when any compared field differs. A nested Programming or TemporaryMode is
         * compared only when both sides hold one; if either is null, that clause counts as no
         * difference. defaultPumpSpeed and defaultOptimumDuration are not part of the comparison.
         */
        fun isDifferent(other: Output): Boolean {
            return other.run {
                type != this@Output.type        ||
                        this@Output.programming?.let { programming?.isDifferent(it) } ?: false    ||
                        this@Output.temporaryMode?.let { temporaryMode?.isDifferent(it) } ?: false ||
                        mode != this@Output.mode         ||
                        defaults != this@Output.defaults  ||
                        frequency != this@Output.frequency
            }
        }

        /**
         * Nested objects are copied into new instances, so later edits to the target do not reach
         * this Output. When programming is null, the target's programming is left as it was.
         */
        fun copyFieldsTo(other: Output) {
            other.type = type
            other.frequency = frequency
            // For a non-null temporaryMode, this shared reference is replaced by a copy further
            // down. A null temporaryMode stays null on the target.
            other.temporaryMode = temporaryMode
            other.mode = mode
            other.defaults = defaults

            if (programming != null) {
                val newPrg = Programming()
                programming!!.copyFieldsTo(newPrg)
                other.programming = newPrg
            }

            if (temporaryMode != null) {
                val newTMode = TemporaryMode()
                temporaryMode!!.copyFieldsTo(newTMode)
                other.temporaryMode = newTMode
            }

            other.defaultPumpSpeed = defaultPumpSpeed
            other.defaultOptimumDuration = defaultOptimumDuration
        }

        /**
         * Writes into the caller's object and overwrites same-named keys. Each put is wrapped, so
         * one failing key does not stop the rest. With org.json, putting a null defaults or
         * frequency removes that key instead of storing null. Null nested objects and null default
         * values are not written at all.
         */
        fun jsonEncode(json: JSONObject) {
            try { json.put("type", type.intValue) } catch (e: JSONException) {}
            mode?.let { try { json.put("mode", mode!!.intValue) } catch (e: JSONException) {} }
            try { json.put("defaults", defaults) } catch (e: JSONException) {}
            try { json.put("frequency", frequency?.intValue) } catch (e: JSONException) {}
            try {
                if (programming != null) {
                    val prog = JSONObject()
                    programming?.jsonEncode(prog)
                    json.put("programming", prog)
                }
            } catch (e: JSONException) {}
            try {
                if (temporaryMode != null) {
                    val tmpMode = JSONObject()
                    temporaryMode?.jsonEncode(tmpMode)
                    json.put("temporaryMode", tmpMode)
                }
            } catch (e: JSONException) {}

            defaultPumpSpeed?.let { try { json.put("defaultPumpSpeed", it) } catch (e: JSONException) {} }
            defaultOptimumDuration?.let { try { json.put("defaultOptimumDuration", it) } catch (e: JSONException) {} }
        }

        /**
         * Unlike decode, this reads the top-level enum and defaults keys without a presence check.
         * A missing type, mode or frequency resets to undefined, work or fiftyHz, and a missing
         * defaults resets to 0. An absent programming or temporaryMode object sets that field to
         * null. It reads the keys jsonEncode writes.
         */
        fun jsonDecode(json: JSONObject) {
            val typeInt = json.optInt("type")
            val type = FunctionalType.fromInt(typeInt)
            this.type = type ?: FunctionalType.undefined

            val modeInt = json.optInt("mode")
            val mode = Mode.fromInt(modeInt)
            this.mode = mode ?: Mode.work

            val freqInt = json.optInt("frequency")
            val freq = Frequency.fromInt(freqInt)
            this.frequency = freq ?: Frequency.fiftyHz

            this.defaults = json.optInt("defaults")

            this.programming = json.optJSONObject("programming")?.let {
                val programming = Programming()
                programming.jsonDecode(it)
                programming
            }

            this.temporaryMode = json.optJSONObject("temporaryMode")?.let {
                val temporaryMode = TemporaryMode()
                temporaryMode.jsonDecode(it)
                temporaryMode
            }

            if (json.has("defaultPumpSpeed") && !json.isNull("defaultPumpSpeed")) {
                // An absent or null key keeps the value this Output already had. A value that is
                // not numeric throws JSONException out of jsonDecode.
                defaultPumpSpeed = json.getInt("defaultPumpSpeed")
            }

            if (json.has("defaultOptimumDuration") && !json.isNull("defaultOptimumDuration")) {
                defaultOptimumDuration = json.getInt("defaultOptimumDuration")
            }
        }

        val defaultPumpSpeedPercent: Int get() {
            // The multiplication and division are Int arithmetic, so the percentage is truncated
            // before roundToInt runs. For example, 2100 gives 210000 / 3000 = 70, and 2150 gives
            // 71 rather than 71.67 rounded up to 72.
            return (((defaultPumpSpeed ?: Programming.DEFAULT_PUMP_SPEED) * 100 / 3000 / 1.0).roundToInt() * 1.0).toInt()
        }

        val isDefaultPumpSpeed: Boolean get() {
            // The elvis operator binds tighter than ==, so pumpSpeed is compared with
            // defaultPumpSpeed, or with 2100 when that is null. A null programming makes the
            // result false.
            return programming?.pumpSpeed == defaultPumpSpeed ?: Programming.DEFAULT_PUMP_SPEED
        }

        val isDefaultOptimumDuration: Boolean get() {
            // Same comparison for the duration, with 10 as the fallback.
            return programming?.optimumDuration == defaultOptimumDuration ?: Programming.DEFAULT_OPTIMUM_DURATION
        }

        fun resetOptimumDuration() {
            // Does nothing when programming is null; the same holds for resetPumpSpeed.
            programming?.optimumDuration = defaultOptimumDuration ?: Programming.DEFAULT_OPTIMUM_DURATION
        }

        fun resetPumpSpeed() {
            programming?.pumpSpeed = defaultPumpSpeed ?: Programming.DEFAULT_PUMP_SPEED
        }

        /**
         * Speed fields use a scale where 3000 is 100 percent. The initial values are 2100, 2,
         * 3000, 10 and 1.
         */
        class Programming {
            var pumpSpeed: Int = DEFAULT_PUMP_SPEED
            var startDuration: Int = 2
            var optimumPumpSpeed: Int = 3000
            var optimumDuration: Int = DEFAULT_OPTIMUM_DURATION
            var timeBetweenOptimums: Int = 1

            var pumpSpeedStringRepresentation: String get() {
                // Uses integer division, so the percentage is truncated: 2100 gives "70".
                return (((pumpSpeed * 100 / 3000 / 1.0).roundToInt() * 1.0).toInt()).toString()
            }

            set(text) {
                // Converts a percentage back to a speed and snaps it to the nearest multiple of
                // 50. For "71", 71 * 3000 / 100 = 2130, and 2130 / 50.0 = 42.6 rounds to 43,
                // giving 2150. toInt throws NumberFormatException for text that is not an integer.
                pumpSpeed = (((text.toInt() * 3000 / 100 / 50.0).roundToInt() * 50.0).toInt())
            }

            fun getPumpOptimSpeedStringRepresentation() : String {
                // Rounds the truncated percentage to the nearest 10. For 2500 the percentage is
                // 83, 8.3 rounds to 8, and the result is "80"; 3000 gives "100".
                return (((optimumPumpSpeed * 100 / 3000 / 10.0).roundToInt() * 10.0).toInt()).toString()
            }

            /**
             * Compares all five fields.
             */
            fun isDifferent(other: Programming): Boolean {
                return other.run {
                    pumpSpeed != this@Programming.pumpSpeed        ||
                            startDuration != this@Programming.startDuration    ||
                            optimumPumpSpeed != this@Programming.optimumPumpSpeed ||
                            optimumDuration != this@Programming.optimumDuration  ||
                            timeBetweenOptimums != this@Programming.timeBetweenOptimums
                }
            }

            fun copyFieldsTo(other: Programming) {
                other.pumpSpeed = pumpSpeed
                other.startDuration = startDuration
                other.optimumPumpSpeed = optimumPumpSpeed
                other.optimumDuration = optimumDuration
                other.timeBetweenOptimums = timeBetweenOptimums
            }

            /**
             * Writes the same five keys as toJson, but into an object the caller supplies.
             */
            fun jsonEncode(json: JSONObject) {
                try { json.put("pumpSpeed", pumpSpeed) } catch (e: JSONException) {}
                try { json.put("startDuration", startDuration) } catch (e: JSONException) {}
                try { json.put("optimumPumpSpeed", optimumPumpSpeed) } catch (e: JSONException) {}
                try { json.put("optimumDuration", optimumDuration) } catch (e: JSONException) {}
                try { json.put("timeBetweenOptimums", timeBetweenOptimums) } catch (e: JSONException) {}
            }

            /**
             * A missing or non-numeric key becomes 0 here, unlike Output.decode, which keeps the
             * initial values.
             */
            fun jsonDecode(json: JSONObject) {
                pumpSpeed = json.optInt("pumpSpeed")
                startDuration = json.optInt("startDuration")
                optimumPumpSpeed = json.optInt("optimumPumpSpeed")
                optimumDuration = json.optInt("optimumDuration")
                timeBetweenOptimums = json.optInt("timeBetweenOptimums")
            }

            /**
             * Writes the same keys as jsonEncode, into a new object.
             */
            fun toJson(): JSONObject {
                val obj = JSONObject()
                try { obj.put("pumpSpeed", pumpSpeed) } catch (e: JSONException) {}
                try { obj.put("startDuration", startDuration) } catch (e: JSONException) {}
                try { obj.put("optimumPumpSpeed", optimumPumpSpeed) } catch (e: JSONException) {}
                try { obj.put("optimumDuration", optimumDuration) } catch (e: JSONException) {}
                try { obj.put("timeBetweenOptimums", timeBetweenOptimums) } catch (e: JSONException) {}
                return obj
            }

            companion object {
                val DEFAULT_PUMP_SPEED: Int = 2100
                val DEFAULT_OPTIMUM_DURATION: Int = 10
            }
        }

        /**
         * A temporary override made of a Mode and a duration. The pair none and 0 is the state
         * that isDefault reports.
         */
        class TemporaryMode {

            enum class Mode(var intValue: Int) {
                none(0),
                boost(1);

                fun getTitle(): String {
                    return when (this) {
                        // Reads localized text through App.getInstance(), so it needs the
                        // application instance at call time.
                        none  -> App.getInstance().getString(R.string.none)
                        boost   -> App.getInstance().getString(R.string.boost)
                    }
                }

                companion object {
                    fun fromInt(value: Int): Mode? {
                        // Returns null for any number other than 0 and 1, and callers map that
                        // null to none.
                        return values().firstOrNull { it.intValue == value }
                    }
                }
            }

            var duration: Int = 0
            var type: Mode = Mode.none

            val isDefault: Boolean
                get() = (type == Mode.none && duration == 0)

            fun jsonEncode(json: JSONObject) {
                try { json.put("type", type.intValue) } catch (e: JSONException) {}
                try { json.put("duration", duration) } catch (e: JSONException) {}
            }

            /**
             * A missing or unknown value resets duration to 0 and type to none.
             */
            fun jsonDecode(json: JSONObject) {
                duration = json.optInt("duration")
                val typeInt = json.optInt("type")
                val type = Mode.fromInt(typeInt)
                this.type = type ?: Mode.none
            }

            fun isDifferent(other: TemporaryMode): Boolean {
                return other.run { type != this@TemporaryMode.type || duration != this@TemporaryMode.duration }
            }

            fun copyFieldsTo(other: TemporaryMode) {
                other.type = type
                other.duration = duration
            }

            /**
             * Writes the same keys and values as jsonEncode.
             */
            fun toJson(): JSONObject {
                val obj = JSONObject()
                try { obj.put("duration", duration) } catch (e: JSONException) {}
                try { obj.put("type", type.intValue) } catch (e: JSONException) {}
                return obj
            }
        }

        /**
         * Each value is a distinct power of two from 1 to 1024, so several can be packed into
         * Output.defaults and separated again by defaultsArrayList.
         */
        enum class Default(val intValue: Int) {
            brkin(1),
            tpm(2),
            startup_hi(4),
            overload(8),
            start_volt(16),
            dc_under_volt(32),
            dc_over_volt(64),
            ac_under_volt(128),
            ac_over_volt(256),
            no_motor(512),
            amb_temp(1024);

            /**
             * Like getStringDescription, this covers every value in a when without an else, so
             * adding an enum value requires a new branch in both.
             */
            fun getTitle(): String {
                return when (this) {
                    brkin  ->      App.getInstance().getString(R.string.waterair_brkin_default_title)
                    tpm    ->      App.getInstance().getString(R.string.waterair_tpm_default_title)
                    startup_hi    ->      App.getInstance().getString(R.string.waterair_startup_hi_default_title)
                    overload   ->      App.getInstance().getString(R.string.waterair_overload_default_title)
                    start_volt   ->      App.getInstance().getString(R.string.waterair_start_volt_default_title)
                    dc_under_volt   ->      App.getInstance().getString(R.string.waterair_dc_under_volt_default_title)
                    dc_over_volt   ->      App.getInstance().getString(R.string.waterair_dc_over_volt_default_title)
                    ac_under_volt   ->      App.getInstance().getString(R.string.waterair_ac_under_volt_default_title)
                    ac_over_volt   ->      App.getInstance().getString(R.string.waterair_ac_over_volt_default_title)
                    no_motor   ->      App.getInstance().getString(R.string.waterair_no_motor_default_title)
                    amb_temp   ->      App.getInstance().getString(R.string.waterair_amb_temp_default_title)
                }
            }

            fun getStringDescription(): String {
                return when (this) {
                    brkin  ->      App.getInstance().getString(R.string.waterair_brkin_default_description)
                    tpm    ->      App.getInstance().getString(R.string.waterair_tpm_default_description)
                    startup_hi    ->      App.getInstance().getString(R.string.waterair_startup_hi_default_description)
                    overload   ->      App.getInstance().getString(R.string.waterair_overload_default_description)
                    start_volt   ->      App.getInstance().getString(R.string.waterair_start_volt_default_description)
                    dc_under_volt   ->      App.getInstance().getString(R.string.waterair_dc_under_volt_default_description)
                    dc_over_volt   ->      App.getInstance().getString(R.string.waterair_dc_over_volt_default_description)
                    ac_under_volt   ->      App.getInstance().getString(R.string.waterair_ac_under_volt_default_description)
                    ac_over_volt   ->      App.getInstance().getString(R.string.waterair_ac_over_volt_default_description)
                    no_motor   ->      App.getInstance().getString(R.string.waterair_no_motor_default_description)
                    amb_temp   ->      App.getInstance().getString(R.string.waterair_amb_temp_default_description)
                }
            }

            companion object {
                /**
                 * Matches one flag exactly, so a combined mask such as 5 returns null. Masks have
                 * to go through defaultsArrayList.
                 */
                fun fromInt(value: Int): Default? {
                    return values().firstOrNull { it.intValue == value }
                }
            }
        }

        /**
         * Only 0 and 1 are known. decode and jsonDecode map any other number to undefined.
         */
        enum class FunctionalType(val intValue: Int) {
            undefined(0),
            voltageRegulator(1);

            companion object {
                fun fromInt(value: Int): FunctionalType? {
                    return values().firstOrNull { it.intValue == value}
                }
            }
        }

        /**
         * Has no value for 0, which optInt returns for a missing or non-numeric mode, so those
         * cases reach the work fallback.
         */
        enum class Mode(val intValue: Int) {
            work(1),
            low(2);

            fun getTitle(): String {
                return when (this) {
                    work  -> App.getInstance().getString(R.string.performance)
                    low   -> App.getInstance().getString(R.string.wintering)
                }
            }

            companion object {
                fun fromInt(value: Int): Mode? {
                    return values().firstOrNull { it.intValue == value}
                }
            }
        }

        /**
         * The numbers 1 and 2 are codes, not hertz. getStringRepresentation gives the hertz text.
         */
        enum class Frequency(val intValue: Int) {
            fiftyHz(1),
            sixtyHz(2);

            fun getStringRepresentation(): String {
                return when (this) {
                    fiftyHz -> "50 Hz"
                    sixtyHz -> "60 Hz"
                }
            }

            companion object {
                fun fromInt(value: Int): Frequency? {
                    return values().firstOrNull { it.intValue == value}
                }
            }
        }
    }
}
