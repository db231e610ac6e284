/*
 * Models one connected pool as a DeviceGroup: its installation settings, dimensions,
 * water-chemistry readings, documents and contacts, and lookups over its attached products. Each
 * settings enum pairs a stringValue for JSON with a localized toString, and fromStringValue maps
 * unknown text to a fallback. Two serialization pairs, jsonEncode/jsonDecode and
 * jsonIJCEncode/jsonIJCDecode, run the DeviceGroup version first and then handle the keys named in
 * the companion. Device queries scan the inherited products list, and membership changes go
 * through productsSerialNumbers. Volume comes from PoolCharacteristics when its dimensions are
 * complete, otherwise from the stored value, and Int.MAX_VALUE marks an absent reading throughout.
 */
package fr.welmevio.connectedpool.data_model.models

import androidx.core.content.ContextCompat
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.products.Product
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ConnectedPool: DeviceGroup() {

    /**
     * stringValue is what gets stored in JSON, while toString returns a label read from the app's
     * resources through App.getInstance(), so the label depends on the device language and must
     * never be written out or parsed back.
     */
    enum class InstallationType(val stringValue: String) {
        Undefined("undefined"),
        Indoor("indoor"),
        Outdoor("outdoor");

        override fun toString(): String = when(this) {
            Undefined -> App.getInstance().getString(R.string.undefined)
            Indoor -> App.getInstance().getString(R.string.indoor)
            Outdoor -> App.getInstance().getString(R.string.outdoor)
        }

        companion object {
            /**
             * Linear scan over values() with an exact, case-sensitive match on stringValue; any
             * other text, for example "Indoor" or an empty string from optString, yields Undefined
             * rather than an exception.
             */
            fun fromStringValue(value: String): InstallationType {
                for (installation in values()) {
                    if (installation.stringValue == value) {
                        return installation
                    }
                }
                return Undefined
            }
        }
    }

    /**
     * RollingCover is stored as "rollingShutter", so the constant name and the stored text differ;
     * conversions must go through stringValue and fromStringValue, never through name or valueOf.
     */
    enum class CoverType(val stringValue: String) {
        Undefined("undefined"),
        None("none"),
        BubbleCover("bubbleCover"),
        NetCover("netCover"),
        BarCover("barCover"),
        Shed("shed"),
        RollingCover("rollingShutter"),
        SafetyNet("safetyNet");

        /**
         * The when expression covers every constant, so the compiler rejects a new CoverType until
         * it is given a label here.
         */
        override fun toString(): String = when(this) {
            Undefined -> App.getInstance().getString(R.string.undefined)
            None -> App.getInstance().getString(R.string.none)
            BubbleCover -> App.getInstance().getString(R.string.bubbleCover)
            NetCover -> App.getInstance().getString(R.string.netCover)
            BarCover -> App.getInstance().getString(R.string.barCover)
            Shed -> App.getInstance().getString(R.string.shed)
            RollingCover -> App.getInstance().getString(R.string.rollingCover)
            SafetyNet -> App.getInstance().getString(R.string.safetyNet)
        }

        companion object {
            /**
             * Same exact-match lookup as the other enums: unknown or empty text gives Undefined.
             */
            fun fromStringValue(value: String): CoverType {
                for (cover in values()) {
                    if (cover.stringValue == value) {
                        return cover
                    }
                }
                return Undefined
            }
        }
    }

    /**
     * WaterTreatmentType is written under the waterTreatmentType key by both encoders and read
     * back by both decoders through fromStringValue.
     */
    enum class WaterTreatmentType(val stringValue: String) {
        Undefined("undefined"),
        Manual("manual"),
        AutomaticDosing("automaticDosing"),
        Electrolysis("electrolysis"),
        Chlorine("chlorine"),
        ChlorineStabilizedTablet("chlorineStabilizedTablet"),
        ChlorineUnstabilizedTablet("chlorineUnstabilizedTablet"),
        ChlorineStabilizedLiquid("chlorineStabilizedLiquid"),
        ChlorineUnstabilizedLiquid("chlorineUnstabilizedLiquid"),
        Brome("brome"),
        Ultraviolet("ultraviolet"),
        ChlorineEasyPool2("chlorineEasyPool2"),
        ChlorineEasyQuattro("chlorineEasyQuattro"),
        Salt("salt"),
        Other("other");

        /**
         * Electrolysis, ChlorineStabilizedTablet, ChlorineUnstabilizedTablet and Brome return
         * fixed French text instead of a resource, so only those labels stay the same whatever the
         * device language.
         */
        override fun toString(): String = when(this) {
            Undefined -> App.getInstance().getString(R.string.undefined)
            Manual -> App.getInstance().getString(R.string.manual)
            AutomaticDosing -> App.getInstance().getString(R.string.automaticDosing)
            Electrolysis -> "Electrolyseur de sel"
            Chlorine -> App.getInstance().getString(R.string.chlorine)
            ChlorineStabilizedTablet -> "Chlore stabilisé (Galet 250g)"
            ChlorineUnstabilizedTablet -> "Chlore non stabilisé (Stick PCH 300g / Chloroliquide)"
            ChlorineStabilizedLiquid -> App.getInstance().getString(R.string.stabilizedLiquidChlorine)
            ChlorineUnstabilizedLiquid -> App.getInstance().getString(R.string.unstabilizedLiquidChlorine)
            Brome -> "Brome Pastille"
            Ultraviolet -> App.getInstance().getString(R.string.ultraviolet)
            ChlorineEasyPool2 -> App.getInstance().getString(R.string.easyPool2)
            ChlorineEasyQuattro -> App.getInstance().getString(R.string.easyQuattro)
            Salt -> App.getInstance().getString(R.string.salt)
            Other -> App.getInstance().getString(R.string.other)
        }

        companion object {
            /**
             * Unknown treatment names decode to Undefined, so data holding a treatment not listed
             * above comes back as Undefined and is re-encoded as "undefined".
             */
            fun fromStringValue(value: String): WaterTreatmentType {
                for (treatment in values()) {
                    if (treatment.stringValue == value) {
                        return treatment
                    }
                }
                return Undefined
            }
        }
    }

    /**
     * The phPlus and phMinus constants have lower-case names and equal their stored strings; their
     * labels are the fixed texts "pH+" and "pH-".
     */
    enum class PhRegulationType(val stringValue: String) {
        Undefined("undefined"),
        phPlus("phPlus"),
        phMinus("phMinus");

        override fun toString(): String = when(this) {
            Undefined -> App.getInstance().getString(R.string.undefined)
            phPlus -> "pH+"
            phMinus -> "pH-"
        }
        companion object {
            fun fromStringValue(value: String): PhRegulationType {
                for (regulationType in values()) {
                    if (regulationType.stringValue == value) {
                        return regulationType
                    }
                }
                return Undefined
            }
        }
    }

    /**
     * PHRegulationMode and ChlorineRegulationMode share the same three stored strings, so one
     * string such as "manual" maps to a constant in each enum independently.
     */
    enum class PHRegulationMode(val stringValue: String) {
        Undefined("undefined"),
        Manual("manual"),
        Automatic("automatic");

        override fun toString(): String = when(this) {
            Undefined -> App.getInstance().getString(R.string.undefined)
            Manual -> App.getInstance().getString(R.string.manual)
            Automatic -> App.getInstance().getString(R.string.automatic)
        }

        companion object {
            fun fromStringValue(value: String): PHRegulationMode {
                for (mode in values()) {
                    if (mode.stringValue == value) {
                        return mode
                    }
                }
                return Undefined
            }
        }
    }

    /**
     * The chlorineRegulationMode field starts at Manual rather than Undefined, so a pool decoded
     * without this key keeps Manual.
     */
    enum class ChlorineRegulationMode(val stringValue: String) {
        Undefined("undefined"),
        Manual("manual"),
        Automatic("automatic");

        override fun toString(): String = when(this) {
            Undefined -> App.getInstance().getString(R.string.undefined)
            Manual -> App.getInstance().getString(R.string.manual)
            Automatic -> App.getInstance().getString(R.string.automatic)
        }
        companion object {
            fun fromStringValue(value: String): ChlorineRegulationMode {
                for (mode in values()) {
                    if (mode.stringValue == value) {
                        return mode
                    }
                }
                return Undefined
            }
        }
    }

    /**
     * Heat_Pump is stored as "heatPump"; Shed also exists in CoverType with the same stored text
     * "shed", but each enum's lookup only searches its own constants.
     */
    enum class HeatingSystemType(val stringValue: String) {
        Undefined("undefined"),
        None("none"),
        Heat_Pump("heatPump"),
        Heater("heater"),
        Solae("solae"),
        Shed("shed"),
        Other("other");

        override fun toString(): String = when(this) {
            Undefined -> App.getInstance().getString(R.string.undefined)
            None -> App.getInstance().getString(R.string.none)
            Heat_Pump -> App.getInstance().getString(R.string.heatPump)
            Heater -> App.getInstance().getString(R.string.heater)
            Solae -> App.getInstance().getString(R.string.solae)
            Shed -> App.getInstance().getString(R.string.shed)
            Other -> App.getInstance().getString(R.string.other)
        }
        companion object {
            fun fromStringValue(value: String): HeatingSystemType {
                for (type in values()) {
                    if (type.stringValue == value) {
                        return type
                    }
                }
                return Undefined
            }
        }
    }

    /**
     * Labels are fixed power ranges; a stored value outside the four strings decodes to Undefined,
     * whose label comes from resources.
     */
    enum class HeatPumpCategory(val stringValue: String) {
        Undefined("undefined"),
        under14kW("under14kW"),
        between14And21kW("between14And21kW"),
        upper21kW("upper21kW");

        override fun toString(): String = when(this) {
            Undefined -> App.getInstance().getString(R.string.undefined)
            under14kW -> "< 14 kW"
            between14And21kW -> "14 - 21 kW"
            upper21kW -> "> 21 kW"
        }
        companion object {
            fun fromStringValue(value: String): HeatPumpCategory {
                for (category in values()) {
                    if (category.stringValue == value) {
                        return category
                    }
                }
                return Undefined
            }
        }
    }

    /**
     * Pump models stored by stringValue; note the two StaRite strings keep their capital letters,
     * so matching is exact on that spelling.
     */
    enum class PumpModel(val stringValue: String) {
        Undefined("undefined"),
        WaterairP33("waterairP33"),
        WaterairP50("waterairP50"),
        WaterairP75("waterairP75"),
        StaRite5P2RC("StaRite5P2RC"),
        StaRite5P2RD("StaRite5P2RD"),
        Other("other");

        override fun toString(): String = when(this) {
            Undefined -> App.getInstance().getString(R.string.undefined)
            WaterairP33 -> "Waterair P33"
            WaterairP50 -> "Waterair P50"
            WaterairP75 -> "Waterair P75"
            StaRite5P2RC -> "Sta Rite 5P2RC"
            StaRite5P2RD -> "Sta Rite 5P2RD"
            Other -> App.getInstance().getString(R.string.other)
        }

        /**
         * Returns a fixed flow value per model and null only for Undefined, so callers must handle
         * null; Other returns 12.0, equal to DEFAULT_PUMP_DEBIT in the companion.
         */
        fun debit(): Double? = when(this) {
            Undefined -> null
            WaterairP33 -> 8.8
            WaterairP50 -> 12.3
            WaterairP75 -> 14.1
            StaRite5P2RC -> 10.0
            StaRite5P2RD -> 15.0
            Other -> 12.0
        }

        companion object {
            fun fromStringValue(value: String): PumpModel {
                for (model in values()) {
                    if (model.stringValue == value) {
                        return model
                    }
                }
                return Undefined
            }
        }
    }

    enum class ElectrolyserModel(val stringValue: String) {
        Undefined("undefined"),
        Gold50("gold50"),
        Gold70("gold70"),
        Gold90("gold90"),
        Silver30("silver30"),
        Silver50("silver50"),
        Silver70("silver70"),
        Other("other");

        override fun toString(): String = when(this) {
            Undefined -> App.getInstance().getString(R.string.undefined)
            Gold50 -> "Gold 50"
            Gold70 -> "Gold 70"
            Gold90 -> "Gold 90"
            Silver30 -> "Silver 30"
            Silver50 -> "Silver 50"
            Silver70 -> "Silver 70"
            Other -> App.getInstance().getString(R.string.other)
        }

        /**
         * Named models return a fixed figure and ignore poolVolume; only Other scales with it,
         * e.g. a 50.0 volume gives 50.0 × 0.2 = 10.0, and a null volume gives null, as does
         * Undefined. Gold50 and Silver50 both give 10.0, and Gold70 and Silver70 both 14.0.
         */
        fun maximalProduction(poolVolume: Double?): Double? = when(this) {
            Undefined -> null
            Gold50 -> 10.0
            Gold70 -> 14.0
            Gold90 -> 18.0
            Silver30 -> 6.0
            Silver50 -> 10.0
            Silver70 -> 14.0
            Other -> poolVolume?.times(0.2)
        }

        companion object {
            fun fromStringValue(value: String): ElectrolyserModel {
                for (model in values()) {
                    if (model.stringValue == value) {
                        return model
                    }
                }
                return Undefined
            }
        }
    }

    /**
     * FilteringType constants fall into two groups used by cleaningName and cleaningFilterTitle:
     * the media filters (Sand, FilterGlass, Zeolite, Diatom) and everything else, which includes
     * every cartridge variant and Undefined.
     */
    enum class FilteringType(val stringValue: String) {
        Undefined("undefined"),
        Cartridge("cartridge"),
        Sand("sand"),
        FilterGlass("filterGlass"),
        Zeolite("zeolite"),
        Diatom("diatom"),
        Other("other"),
        CartridgeFcs("cartridgeFcs"),
        CartridgeFcsEcoR("cartridgeFcsEcoR"),
        CartridgeEscawat("cartridgeEscawat"),
        CartridgeEscatop("cartridgeEscatop"),
        CartridgeEscaform("cartridgeEscaform"),
        CartridgeOther("cartridgeOther");

        /**
         * CartridgeOther shares the generic cartridge label with Cartridge, so two different
         * stored values show the same text.
         */
        override fun toString(): String = when(this) {
            Undefined -> App.getInstance().getString(R.string.undefined)
            Cartridge -> App.getInstance().getString(R.string.cartridge)
            Sand -> App.getInstance().getString(R.string.sand)
            FilterGlass -> App.getInstance().getString(R.string.filterGlass)
            Zeolite -> App.getInstance().getString(R.string.zeolite)
            Diatom -> App.getInstance().getString(R.string.diatom)
            Other -> App.getInstance().getString(R.string.other)
            CartridgeFcs -> "Filwat"
            CartridgeFcsEcoR -> "Filwat Eco•R"
            CartridgeEscawat -> "Escawat"
            CartridgeEscatop -> "Escatop"
            CartridgeEscaform -> "Escaform"
            CartridgeOther -> App.getInstance().getString(R.string.cartridge)
        }

        /**
         * Media filters get the backwash label, every other type (Undefined included) the cleaning
         * label; with lowercase = true the resource text goes through Kotlin's lowercase(), which
         * uses invariant-locale rules.
         */
        fun cleaningName(lowercase: Boolean = false): String = when(this) {
            Undefined,
            Cartridge,
            Other,
            CartridgeFcs,
            CartridgeFcsEcoR,
            CartridgeEscawat,
            CartridgeEscatop,
            CartridgeEscaform,
            CartridgeOther ->  if (lowercase) App.getInstance().getString(R.string.cleaning).lowercase() else App.getInstance().getString(R.string.cleaning)
            // Both when branches together must list every constant; adding a FilteringType without
            // placing it here stops compilation.
            Sand,
            FilterGlass,
            Zeolite,
            Diatom ->  if (lowercase) App.getInstance().getString(R.string.backwash).lowercase() else App.getInstance().getString(R.string.backwash)
        }

        /**
         * Same grouping as cleaningName, but the non-media group uses the cleaningFilter resource
         * while media filters reuse the plain backwash label, with no lowercase option.
         */
        fun cleaningFilterTitle(): String = when(this) {
            Undefined,
            Cartridge,
            Other,
            CartridgeFcs,
            CartridgeFcsEcoR,
            CartridgeEscawat,
            CartridgeEscatop,
            CartridgeEscaform,
            CartridgeOther -> App.getInstance().getString(R.string.cleaningFilter)
            Sand,
            FilterGlass,
            Zeolite,
            Diatom -> App.getInstance().getString(R.string.backwash)
        }

        companion object {
            /**
             * Lookup shared by both decoders; an unknown filter string becomes Undefined, which
             * then counts as the cleaning group above.
             */
            fun fromStringValue(value: String): FilteringType {
                for (type in values()) {
                    if (type.stringValue == value) {
                        return type
                    }
                }
                return Undefined
            }
        }
    }


    /*
     * Class attributes
     */
    private val calculatedVolume: Double?
        get() {
            // Only runs when isValid holds, which guarantees the fields the !! below need:
            // diameter for Circular, length and width otherwise, and averageDepth always. Circular
            // with diameter 4 and depth 1.5 gives 2 × 2 × π × 1.5 ≈ 18.85; Oval 8 × 4 × 1.5 gives
            // 48 × 0.89 = 42.72.
            if (poolCharacteristics.isValid) {
                when {
                    poolCharacteristics.shape == PoolCharacteristics.Shape.Circular -> return (poolCharacteristics.diameter!!/2) * (poolCharacteristics.diameter!!/2) * Math.PI * poolCharacteristics.averageDepth!!
                    // Rectangular and Other both fall to the else branch, so Other is computed as
                    // a plain box: 8 × 4 × 1.5 = 48.0.
                    poolCharacteristics.shape == PoolCharacteristics.Shape.Oval -> return poolCharacteristics.length!! * poolCharacteristics.width!! * poolCharacteristics.averageDepth!! * 0.89
                    else -> return poolCharacteristics.length!! * poolCharacteristics.width!! * poolCharacteristics.averageDepth!!
                }
            }
            // Returning null makes getVolume fall back to the stored _volume.
            return null
        }

    val controlDevices: ArrayList<Product>
        get() {
            val controlsDevices = arrayListOf<Product>()
            // Keeps products with a non-zero nbOut that are not IPX products; map is used only for
            // its side effect of adding to the list, and a new list is built on each access.
            products.filter {it.manufacturerData.nbOut != 0 && !it.isIpxProduct()}.map {
                controlsDevices.add(it)
            }
            return controlsDevices
        }

    val surface: Double?
        get() {
            // Unlike calculatedVolume, Other returns null here, so a valid Other pool has a volume
            // but no surface. Rectangular 8 × 4 gives 32.0, Circular with diameter 4 gives 2² × π
            // ≈ 12.57, Oval 8 × 4 gives 28.48.
            if (poolCharacteristics.isValid) {
                return when {
                    poolCharacteristics.shape == PoolCharacteristics.Shape.Rectangular -> {
                        poolCharacteristics.length!! * poolCharacteristics.width!!
                    }
                    poolCharacteristics.shape == PoolCharacteristics.Shape.Circular -> Math.pow(poolCharacteristics.diameter!!/2.0, 2.0) * Math.PI
                    poolCharacteristics.shape == PoolCharacteristics.Shape.Oval -> {
                        poolCharacteristics.length!! * poolCharacteristics.width!! * 0.89
                    }
                    else -> null
                }
            }
            return null
        }

    /**
     * Only initDataForDemo sets this to true; neither decoder nor copyFieldsTo writes it.
     */
    var isDemo: Boolean = false
        private set

    var installationType: InstallationType = InstallationType.Undefined
    /**
     * Starts at UNDEFINED_CYANURIC_ACID_RATE (-1) as a float; jsonIJCEncode turns exactly that
     * value into JSON null, while jsonEncode writes -1.0 as a number.
     */
    var cyanuricAcidRate: Float = UNDEFINED_CYANURIC_ACID_RATE.toFloat()
    var poolModel: String = ""
    var filteringType: FilteringType = FilteringType.Undefined
    var coverType: CoverType = CoverType.Undefined
    var waterTreatmentType: WaterTreatmentType = WaterTreatmentType.Undefined
    var pHRegulationMode: PHRegulationMode = PHRegulationMode.Undefined
    /**
     * The only enum setting whose default is not Undefined.
     */
    var chlorineRegulationMode: ChlorineRegulationMode = ChlorineRegulationMode.Manual
    var heatingSystemType: HeatingSystemType = HeatingSystemType.Undefined

    /**
     * Consulted only for being non-null in showCorrectionProtocolAction, alongside waterState
     * below.
     */
    var waterChemistryCorrectionProtocol: JSONObject? = null
    /**
     * Both decoders read these flat or nested chlorine keys; the Int.MAX_VALUE default keeps
     * isDataAvailable false and leaves the color and status text at grey and empty.
     */
    var chlorineRate: Float = Int.MAX_VALUE.toFloat()
    var chlorineRateHighThreshold: Float = Int.MAX_VALUE.toFloat()
    var chlorineRateLowThreshold: Float = Int.MAX_VALUE.toFloat()

    var waterState: JSONObject? = null
    /**
     * Any non-empty value makes showCorrectionProtocolAction return true, once the wintering and
     * data checks have passed.
     */
    var protocolDelayDate: String = ""
    /**
     * Source of notificationCards; set only by jsonIJCDecode and shared by reference in
     * copyFieldsTo.
     */
    var notifications: JSONObject? = null
    var customPhotoUrl: String? = null

    var chlorineRegularTreatmentAssistantJson: JSONObject? = null
    @JvmField
    var maxDailyTemperature: Double = Int.MAX_VALUE.toDouble()
    var poolDocuments: JSONObject? = null
    var message: String? = null
    var messageCreatedAt: String? = null
    /**
     * Alias with no storage of its own: reads and writes go straight to messageCreatedAt.
     */
    var messageCreatedDate: String?
        get() {
            return messageCreatedAt
        }
        set(value) {
            messageCreatedAt = value
        }
    /**
     * Alias for poolDocuments, so writing documents changes what catalogDocuments, offersDocuments
     * and the other document getters return.
     */
    var documents: JSONObject?
        get() {
            return poolDocuments
        }
        set(value) {
            poolDocuments = value
        }
    var professionalJSON: JSONObject? = null
    var agencyJSON: JSONObject? = null

    /**
     * Mutated in place by both decoders; copyFieldsTo assigns the same instance to the copy, so
     * changing one pool's dimensions after copying also changes the other's.
     */
    var poolCharacteristics: PoolCharacteristics = PoolCharacteristics()
    /**
     * Only the decoders assign it, through the private setter.
     */
    var waterFillingState: Int? = null
        private set
    /**
     * Declared nullable, but both decoders use optDouble with an Int.MAX_VALUE fallback, so after
     * decoding it holds that marker rather than null when the key is absent.
     */
    var thresholdPH: Float? = null
    var pHRegulationType: PhRegulationType = PhRegulationType.Undefined
    var pHPumpFlow: Double? = null
    var liquidPHConcentration: Double? = null
    var pHCanVolume: Double? = null
    var pHCanRemainingPercentage: Int? = null
    var handlePHRegulation: Boolean? = null

    var pumpModel: PumpModel = PumpModel.Undefined
    var pumpDebit: Double? = null
    var electrolyserModel: ElectrolyserModel = ElectrolyserModel.Undefined
    var electrolyserMaximalProduction: Double? = null
    var preferences: Preferences? = null
    var heatPumpCategory: HeatPumpCategory = HeatPumpCategory.Undefined
    var metadata: JSONObject? = null
    /**
     * Default reminder with frequency 0, no last date and automatic backwash off; initDataForDemo
     * resets to the same values.
     */
    var backwashReminder: BackwashReminder = BackwashReminder(0, null, false)

    var balneo: Boolean? = null

    /**
     * Stored volume used when the dimensions are incomplete; -1 marks unset. activeWintering and
     * the consumption methods read it directly rather than through getVolume.
     */
    private var _volume: Float = UNDEFINED_VOLUME.toFloat()

    val notificationCards: ArrayList<NotificationCard>
        get() {
            // Builds cards from each key of the notifications object; every value must be a JSON
            // object, since getJSONObject throws JSONException otherwise and nothing here catches
            // it. A null notifications object gives an empty list.
            notifications?.let { notifications ->
                return notifications.keys().asSequence().toList().mapNotNull {
                    val notification = notifications.getJSONObject(it)
                    val notificationCard = NotificationCard(it, notification)
                    // Cards whose action text did not match a known type come back as Unknown and
                    // are dropped, so only recognised notifications reach the list.
                    if (notificationCard.type != NotificationCard.NotificationCardType.Unknown) {
                        return@mapNotNull notificationCard
                    }
                    return@mapNotNull null
                } as ArrayList<NotificationCard>
            }
            return arrayListOf()
        }

    val professional: Map<String, Any?>?
        get() {
            // Copies every key of professionalJSON into a read-only map, rebuilding the map with
            // += for each key; values pass through optString, so each is stored in its string
            // form.
            professionalJSON?.let { professional ->
                var professionalDictionary: Map<String, Any?> = mapOf()
                professional.keys().asSequence().toList().mapNotNull {
                    professionalDictionary += Pair(it, professional.optString(it) ?: professional.optJSONObject(it))
                }
                return professionalDictionary
            }
            return null
        }
    val agency: Map<String, Any?>?
        get() {
            // Same key-by-key copy as professional, applied to agencyJSON; null when no agency
            // object was decoded.
            agencyJSON?.let { agencyJSON ->
                var agencyDictionary: Map<String, Any?> = mapOf()
                agencyJSON.keys().asSequence().toList().mapNotNull {
                    agencyDictionary += Pair(it, agencyJSON.optString(it) ?: agencyJSON.optJSONObject(it))
                }
                return agencyDictionary
            }
            return null
        }
    /**
     * Each document getter returns null when poolDocuments is null or when its key is absent or
     * not an array.
     */
    val catalogDocuments: JSONArray?
        get() = poolDocuments?.optJSONArray(JSON_CTES_CATALOGS)
    val offersDocuments: JSONArray?
        get() = poolDocuments?.optJSONArray(JSON_CTES_OFFERS)
    val maintenanceDocuments: JSONArray?
        get() = poolDocuments?.optJSONArray(JSON_CTES_MAINTENANCE)
    val newsDocuments: JSONArray?
        get() = poolDocuments?.optJSONArray(JSON_CTES_NEWS)


    /*
     * Class public methods
     */

    override fun clone(): ConnectedPool {
        // The clone is built by encoding to a fresh JSONObject and handing it to DataManager, so
        // it carries only what jsonEncode writes; a new field reaches clones only once jsonEncode
        // writes it and the decoding reads it back.
        val json = JSONObject()
        jsonEncode(json)
        return DataManager.getInstance().initConnectedPoolFromJSON(json)
    }

    // The calculated volume from the pool dimensions takes precedence over the stored volume
    fun getVolume(): Double {
        // With complete dimensions of 8 × 4 × 1.5 this returns 48.0 whatever _volume holds;
        // otherwise it returns _volume, which is -1.0 if never set.
        return calculatedVolume ?: _volume.toDouble()
    }

    /**
     * Sets only the stored value; if the dimensions are complete getVolume keeps returning the
     * calculated one.
     */
    fun setVolume(newVolume: Float) {
        _volume = newVolume
    }

    /**
     * Picks a factor from the stored volume band and returns 2 × factor × 215: 40 gives 322.5, 80
     * gives 537.5, 150 gives 860.0. The unset value -1 falls in the first band.
     */
    fun activeWintering(): Double {
        return 2 * when {
            _volume <= 50 -> 0.75
            _volume <= 100 -> 1.25
            else -> 2.0
        } * 215
    }

    /**
     * Banded on the stored volume, with the same limits of 50 and 100 as activeWintering; an unset
     * volume of -1 gives 1575.0.
     */
    fun maxPumpElectricalConsumption(): Double = when {
        _volume <= 50 -> 1575.0
        _volume <= 100 -> 2625.0
        else -> 4200.0
    }

    /**
     * One third of the banded maximum: 1575 gives 525.0, 2625 gives 875.0, 4200 gives 1400.0.
     */
    fun optimalPumpElectricalConsumption(): Double = maxPumpElectricalConsumption()/3

    /**
     * Shallow copy after the DeviceGroup fields: JSONObject fields, preferences, backwashReminder
     * and poolCharacteristics are shared by reference, so later mutation of one pool's objects
     * shows in the other.
     */
    fun copyFieldsTo(copy: ConnectedPool) {
        super.copyFieldsTo(copy)

        copy.installationType = installationType
        copy._volume = _volume
        copy.cyanuricAcidRate = cyanuricAcidRate
        copy.poolModel = poolModel
        copy.filteringType = filteringType
        copy.coverType = coverType
        copy.waterTreatmentType = waterTreatmentType
        copy.chlorineRegulationMode = chlorineRegulationMode
        copy.heatingSystemType = heatingSystemType
        copy.waterChemistryCorrectionProtocol = waterChemistryCorrectionProtocol
        copy.chlorineRate = chlorineRate
        copy.chlorineRateHighThreshold = chlorineRateHighThreshold
        copy.chlorineRateLowThreshold = chlorineRateLowThreshold
        copy.waterState = waterState
        copy.notifications = notifications
        copy.customPhotoUrl = customPhotoUrl
        copy.chlorineRegularTreatmentAssistantJson = chlorineRegularTreatmentAssistantJson
        copy.poolDocuments = poolDocuments
        copy.professionalJSON = professionalJSON
        copy.agencyJSON = agencyJSON
        copy.poolCharacteristics = poolCharacteristics
        copy.waterFillingState = waterFillingState
        copy.pumpModel = pumpModel
        copy.pumpDebit = pumpDebit
        copy.balneo = balneo
        copy.electrolyserModel = electrolyserModel
        copy.electrolyserMaximalProduction = electrolyserMaximalProduction
        copy.preferences = preferences
        copy.heatPumpCategory = heatPumpCategory
        copy.metadata = metadata
        copy.thresholdPH = thresholdPH
        copy.pHRegulationType = pHRegulationType
        copy.pHPumpFlow = pHPumpFlow
        copy.liquidPHConcentration = liquidPHConcentration
        copy.pHCanVolume = pHCanVolume
        copy.handlePHRegulation = handlePHRegulation
        copy.pHCanRemainingPercentage = pHCanRemainingPercentage
        copy.pHRegulationMode = pHRegulationMode
        copy.backwashReminder = backwashReminder
    }

    /**
     * Needs a non-empty remoteIdentifier plus a gateway, pool sensor, controller and pressure
     * analyzer; each of those getters rescans the product list on every call.
     */
    fun isFullyConfigured(): Boolean = remoteIdentifier.isNotEmpty() && gateway != null && poolSensor != null && poolController != null && pressureAnalyzer != null
    /**
     * Returns the first product for which isRelayProduct() holds, in product list order, or null.
     */
    val gateway: Product? get() {
        for (product in products) {
            if( product.isRelayProduct()){
                return product
            }
        }
        return null
    }
    val poolSensor: Product? get() {
        for (product in products) {
            if (product.isPoolSensorProduct()){
                return product
            }
        }
        return null
    }
    /**
     * Removes from productsSerialNumbers the serial of each product for which
     * isPoolSensorProduct() holds.
     */
    fun setPoolSensor(mas: Product?) {
        for (product in products){
            if (product.isPoolSensorProduct()){
                productsSerialNumbers.remove(product.manufacturerData.sn)
            }
        }
    }
    /**
     * Collects every product whose mType appears in Product.getLightingTypes(); returns an empty
     * list when none match.
     */
    fun getLightingProducts():ArrayList<Product> {
        val lightingProducts = arrayListOf<Product>()
        for (product in products){
            if(Product.getLightingTypes().contains(product.manufacturerData.mType)){
                lightingProducts.add(product)
            }
        }
        return lightingProducts
    }
    fun getPoolExtender(): Product? {
        for (product in products){
            if (product.isLRPoolExtender()){
                return product
            }
        }
        return null
    }
    /**
     * Removes from productsSerialNumbers the serial of each product for which isLRPoolExtender()
     * holds.
     */
    fun setPoolExtender(mas: Product?) {
        for (product in products){
            if( product.isLRPoolExtender()){
                productsSerialNumbers.remove(product.manufacturerData.sn)
            }
        }
    }
    /**
     * Matches the two LROL type codes directly on manufacturerData.type; canAddDeviceOfType uses
     * the same two codes and allows one only when there is no lighting product.
     */
    fun getOPilot(): Product? {
        for (product in products){
            if (product.manufacturerData.type == CtesWFBL.MTYPE_LROL_EU || product.manufacturerData.type == CtesWFBL.MTYPE_LROL_US){
                return product
            }
        }
        return null
    }
    // A controller of one of the preferred types is returned at once, otherwise the last pool programming product
    val poolController: Product? get() {
        // With products [A, B, C] all pool programming products, where only C has one of the
        // listed types, C is returned at once; with no listed type present, B would lose to C, the
        // last match.
        var poolControllerProduct: Product? = null
        for ( product in products ) {
            if( product.isPoolProgrammingProduct() ){
                if (product.manufacturerData.type == CtesWFBL.MTYPE_LRPC_EU ||
                    product.manufacturerData.type == CtesWFBL.MTYPE_LRPC_VS_EU ||
                    product.manufacturerData.type == CtesWFBL.MTYPE_LRMPC_EU ||
                    product.manufacturerData.type == CtesWFBL.MTYPE_LRPC_VS2_EU ||
                    product.manufacturerData.type == CtesWFBL.MTYPE_BLPC ||
                    product.manufacturerData.type == CtesWFBL.MTYPE_LRPH) {
                    return product
                } else {
                    poolControllerProduct = product
                }
            }
        }

        return poolControllerProduct
    }
    /**
     * The first match wins here as in the other single-product getters; pressureAnalyzer is one of
     * the five conditions of isFullyConfigured.
     */
    val pressureAnalyzer: Product? get() {
        for (product in products){
            if (product.isPressureAnalyzer()){
                return product
            }
        }
        return null
    }
    val poolTechnologiesTreatmentController: Product? get() {
        for (product in products) {
            if (product.isPoolTechIPXTreatmentDevice()) {
                return product
            }
        }
        return null
    }
    val sterilorEvoTreatmentController: Product? get() {
        for (product in products) {
            if (product.isSterilorEvoIPXTreatmentDevice()) {
                return product
            }
        }
        return null
    }
    fun getSweelerRobotController(): Product? {
        for (product in products) {
            if (product.isSweelerRobotController()) {
                return product
            }
        }
        return null
    }
    /**
     * Used by canAddDeviceOfType: a water level device can only be added while this is null.
     */
    val waterLevelRegulator: Product? get() {
        for (product in products){
            if (product.isWaterLevelRegulator()){
                return product
            }
        }
        return null
    }
    /**
     * Used by canAddDeviceOfType: a can level device can only be added while this is null and a
     * gateway exists.
     */
    val canLevelIndicator: Product? get() {
        for (product in products){
            if (product.isCanLevelIndicator()){
                return product
            }
        }
        return null
    }
    /**
     * Returns every product for which usesBusConnectedSensor() holds, in product list order.
     */
    fun getBusConnectedSensors(): ArrayList<Product> {
        val busConnectedSensors: ArrayList<Product> = arrayListOf()
        for (product: Product in products){
            if (product.usesBusConnectedSensor()){
                busConnectedSensors.add(product)
            }
        }
        return busConnectedSensors
    }
    /**
     * Matches on the product's metadata flag isPoolEdge rather than a type code.
     */
    fun getPoolEdge(): Product? {
        for (product in products) {
            if( product.metadata.isPoolEdge){
                return product
            }
        }
        return null
    }
    val emecBoard: Product? get() {
        for (product in products){
            if (product.metadata.isEmecBoard){
                return product
            }
        }
        return null
    }
    val twoWirePowerMonitoringController: Product? get() {
        for (product in products){
            if (product.isTwoWirePowerMonitoringController()){
                return product
            }
        }
        return null
    }
    fun getA2eVoltageRegulator(): Product? {
        for (product in products){
            if( product.isA2EVoltageRegulatorController()){
                return product
            }
        }
        return null
    }
    /**
     * Matches on metadata.isPoolPower; canAddDeviceOfType refuses the RS485 DIN codes once this
     * returns a product.
     */
    val powerMonitoringController: Product? get() {
        for( product in products){
            if(product.metadata.isPoolPower){
                return product
            }
        }
        return null
    }
    fun getPolytropicHeatPumpController(): Product? {
        for (product in products) {
            if (product.isPolytropicController()) {
                return product
            }
        }
        return null
    }
    fun addDevice(product: Product?) {
        // A null product is ignored. The serial is added only when present and not already listed,
        // so no duplicates arise, but DataManager.addProductToDevicesList runs even when the
        // serial was already there or is null.
        product?.let {
            if( it.manufacturerData.sn != null && !productsSerialNumbers.contains(it.manufacturerData.sn)) {
                productsSerialNumbers.add(it.manufacturerData.sn!!)
            }
            DataManager.getInstance().addProductToDevicesList(it)
        }
    }
    fun removeDevice(product: Product?) {
        // Only the serial number entry is removed; the DataManager device list is not touched.
        if( product != null && product.manufacturerData.sn != null && productsSerialNumbers.contains(product.manufacturerData.sn) ){
            productsSerialNumbers.remove(product.manufacturerData.sn)
        }
    }

    fun isDataAvailable(): Boolean {
        // Requires a pool sensor whose first two inputs both hold a reading, plus a received
        // chlorineRate; mInputs must have at least two entries. A sensor with both readings but
        // chlorineRate never set still gives false.
        poolSensor?.let {
            return it.inputsData.mInputs[0].calculatedCurrentValue != Int.MAX_VALUE.toDouble() &&
                    it.inputsData.mInputs[1].calculatedCurrentValue != Int.MAX_VALUE.toDouble() &&
                    chlorineRate != Int.MAX_VALUE.toFloat()
        } ?: kotlin.run {
            return false
        }
    }

    // The type is the raw manufacturer type code of the product
    fun canAddDeviceOfType(type: Int): Boolean {
        // Pool controller types are allowed when no controller exists or the current one is a
        // programming product outside the six listed types; once a controller of one of those six
        // types is present, all of them are refused.
        return when (type) {
            CtesWFBL.MTYPE_LRPC_EU, CtesWFBL.MTYPE_BLPC, CtesWFBL.MTYPE_LRPC_VS_EU, CtesWFBL.MTYPE_LRPC_VS2_EU, CtesWFBL.MTYPE_LRPH, CtesWFBL.MTYPE_LRMPC_EU -> {
                poolController?.let {
                    it.manufacturerData.type != CtesWFBL.MTYPE_LRPC_EU &&
                            it.manufacturerData.type != CtesWFBL.MTYPE_LRMPC_EU &&
                            it.manufacturerData.type != CtesWFBL.MTYPE_LRPC_VS_EU &&
                            it.manufacturerData.type != CtesWFBL.MTYPE_LRPC_VS2_EU &&
                            it.manufacturerData.type != CtesWFBL.MTYPE_BLPC &&
                            it.manufacturerData.type != CtesWFBL.MTYPE_LRPH
                } ?: kotlin.run {
                    true
                }
            }
            // The raw code 148 is grouped with the named constants; all of these need a gateway
            // and no pool sensor yet.
            CtesWFBL.MTYPE_LRPG_EU, CtesWFBL.MTYPE_LRPB_LT_EU, CtesWFBL.MTYPE_LRPB_VS_EU, CtesWFBL.MTYPE_LRPG2_EU, 148 -> {
                gateway != null && poolSensor == null
            }
            CtesWFBL.MTYPE_LRPR_EU, CtesWFBL.MTYPE_LRPR_US -> {
                gateway != null && pressureAnalyzer == null
            }
            // Unlike the other sensor codes, this one needs no gateway, only the absence of a pool
            // sensor.
            CtesWFBL.MTYPE_LRPS_WAN -> {
                poolSensor == null
            }
            CtesWFBL.MTYPE_LRNIV_EU, CtesWFBL.MTYPE_LRNIV_US, CtesWFBL.MTYPE_LRNIV_DIN, CtesWFBL.MTYPE_LRNIV_DIN_US -> {
                gateway != null && waterLevelRegulator == null
            }
            CtesWFBL.MTYPE_LROL_EU, CtesWFBL.MTYPE_LROL_US -> {
                // Any existing lighting product blocks it, even one of a different lighting type.
                gateway != null && getLightingProducts().size == 0
            }
            CtesWFBL.MTYPE_LRMS_RS485_EU, CtesWFBL.MTYPE_LRMS_RS485_US, CtesWFBL.MTYPE_IPX -> {
                // Always allowed, however many of these are already attached.
                true
            }
            CtesWFBL.MTYPE_LR_POOL_EXTENDER, CtesWFBL.MTYPE_LR_POOL_EXTENDER_US -> {
                // Pool extenders are never offered through this check.
                false
            }
            CtesWFBL.MTYPE_LRCAN_EU, CtesWFBL.MTYPE_LRCAN_US -> {
                canLevelIndicator == null && gateway != null
            }
            CtesWFBL.MTYPE_LRMS_RS485DIN_EU, CtesWFBL.MTYPE_LRMS_RS485DIN_US -> {
                gateway != null && powerMonitoringController == null
            }
            else -> {
                // Any type code not listed above is refused.
                false
            }
        }
    }

    fun canAddDeviceOfTypes(availableControllerTypes: ArrayList<Int>): Boolean {
        // True as soon as one type passes canAddDeviceOfType; an empty list gives false.
        for(availableController in availableControllerTypes) {
            if (canAddDeviceOfType(availableController)){
                return true
            }
        }
        return false
    }


    /*
     * JSON encoding / decoding methods
     */
    override fun jsonEncode(json: JSONObject) {
        // JSONObject.put with a null value removes the key, so null fields such as customPhotoUrl,
        // thresholdPH or unset dimensions leave no key at all. put throws JSONException for NaN or
        // infinite numbers, and the first throw skips every put after it.
        super.jsonEncode(json)

        try {
            json.put(JSON_CTES_INSTALLATIONTYPE, installationType.stringValue)
            // Writes getVolume, so complete dimensions replace the stored volume in the JSON, and
            // decoding then loads that calculated value into _volume.
            json.put(JSON_CTES_VOLUME, getVolume())
            json.put(JSON_CTES_CYANURIC_ACID_RATE, cyanuricAcidRate)
            json.put(JSON_CTES_FILTERINGTYPE, filteringType.stringValue)
            json.put(JSON_CTES_PROTECTIONTYPE, coverType.stringValue)
            json.put(JSON_CTES_WATERTREATMENTTYPE, waterTreatmentType.stringValue)
            json.put(JSON_CTES_PHREGULATIONMODE, pHRegulationMode.stringValue)
            json.put(JSON_CTES_CLREGULATIONMODE, chlorineRegulationMode.stringValue)
            json.put(JSON_CTES_HEATINGSYSTEMTYPE, heatingSystemType.stringValue)
            json.put(JSON_CTES_POOL_MODEL, poolModel)
            json.put(JSON_CTES_CUSTOM_PHOTO, customPhotoUrl)
            chlorineRegularTreatmentAssistantJson?.let {
                // The let only checks for null; the field itself is what gets written, as a nested
                // object.
                json.put(JSON_CTES_CHLORINE_REGULAR_TREATMENT_ASSISTANT, chlorineRegularTreatmentAssistantJson)
            }
            json.put(JSON_CTES_POOL_SHAPE, poolCharacteristics.shape?.stringValue)
            json.put(JSON_CTES_FLOOR_SHAPE, poolCharacteristics.floorShape?.stringValue)
            json.put(JSON_CTES_DIAMETER, poolCharacteristics.diameter)
            json.put(JSON_CTES_LENGTH, poolCharacteristics.length)
            json.put(JSON_CTES_WIDTH, poolCharacteristics.width)
            json.put(JSON_CTES_DEPTH, poolCharacteristics.averageDepth)
            // waterFillingState is written here only; jsonIJCEncode leaves it out.
            json.put(JSON_CTES_WATER_FILLING_STATE, waterFillingState)
            json.put(JSON_CTES_HEAT_PUMP_CATEGORY, heatPumpCategory.stringValue)
            json.put(JSON_CTES_THRESHOLD_PH, thresholdPH)
            json.put(JSON_CTES_PH_REGULATION_TYPE, pHRegulationType.stringValue)
            pHPumpFlow?.let {
                json.put(JSON_CTES_PH_PUMP_FLOW, pHPumpFlow!!)
            }
            liquidPHConcentration?.let {
                json.put(JSON_CTES_LIQUID_PH_CONCENTRATION, liquidPHConcentration!!)
            }
            pHCanVolume?.let {
                json.put(JSON_CTES_PH_CAN_VOLUME, pHCanVolume!!)
            }
            pHCanRemainingPercentage?.let {
                json.put(JSON_CTES_PH_CAN_REMAINING_PERCENTAGE, pHCanRemainingPercentage!!)
            }
            handlePHRegulation?.let {
                json.put(JSON_CTES_HANDLE_PH_REGULATION, handlePHRegulation!!)
            }
            json.put(JSON_CTES_PUMP_MODEL, pumpModel.stringValue)
            pumpDebit?.let {
                json.put(JSON_CTES_PUMP_DEBIT, pumpDebit!!)
            }
            balneo?.let {
                json.put(JSON_CTES_BALNEO, balneo!!)
            }
            json.put(JSON_CTES_ELECTROLYSER_MODEL, electrolyserModel.stringValue)
            electrolyserMaximalProduction?.let {
                json.put(JSON_CTES_ELECTROLYSER_MAXIMAL_PRODUCTION, electrolyserMaximalProduction!!)
            }
            // Always written, even for the default reminder, so the key is present in every
            // encoding.
            json.put(JSON_CTES_BACKWASH_REMINDER, backwashReminder.toJsonObject())
            preferences?.let {
                // Preferences are encoded into their own nested object, keeping the threshold keys
                // out of the pool's top level.
                val preferences = JSONObject()
                it.jsonEncode(preferences)
                json.put(JSON_CTES_PREFERENCES, preferences)
            }
            json.put(JSON_CTES_METADATA, metadata)
        }catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Differs from jsonEncode in three ways: an unset cyanuric acid rate becomes an explicit JSON
     * null, customPhoto and waterFillingState are not written, and preferences go through their
     * jsonIJCEncode.
     */
    override fun jsonIJCEncode(json: JSONObject) {
        super.jsonIJCEncode(json)

        try {
            json.put(JSON_CTES_INSTALLATIONTYPE, installationType.stringValue)
            json.put(JSON_CTES_VOLUME, getVolume())
            cyanuricAcidRate.let {
                // Exact float comparison with the -1 marker; any other value, including 0, is
                // written as a number.
                if (it == UNDEFINED_CYANURIC_ACID_RATE.toFloat()) {
                    json.put(JSON_CTES_CYANURIC_ACID_RATE, JSONObject.NULL)
                }else {
                    json.put(JSON_CTES_CYANURIC_ACID_RATE, cyanuricAcidRate)
                }
            }
            json.put(JSON_CTES_FILTERINGTYPE, filteringType.stringValue)
            json.put(JSON_CTES_PROTECTIONTYPE, coverType.stringValue)
            json.put(JSON_CTES_WATERTREATMENTTYPE, waterTreatmentType.stringValue)
            json.put(JSON_CTES_PHREGULATIONMODE, pHRegulationMode.stringValue)
            json.put(JSON_CTES_CLREGULATIONMODE, chlorineRegulationMode.stringValue)
            json.put(JSON_CTES_HEATINGSYSTEMTYPE, heatingSystemType.stringValue)
            json.put(JSON_CTES_POOL_MODEL, poolModel)
            chlorineRegularTreatmentAssistantJson?.let {
                json.put(JSON_CTES_CHLORINE_REGULAR_TREATMENT_ASSISTANT, chlorineRegularTreatmentAssistantJson)
            }
            json.put(JSON_CTES_POOL_SHAPE, poolCharacteristics.shape?.stringValue)
            json.put(JSON_CTES_FLOOR_SHAPE, poolCharacteristics.floorShape?.stringValue)
            json.put(JSON_CTES_DIAMETER, poolCharacteristics.diameter)
            json.put(JSON_CTES_LENGTH, poolCharacteristics.length)
            json.put(JSON_CTES_WIDTH, poolCharacteristics.width)
            json.put(JSON_CTES_DEPTH, poolCharacteristics.averageDepth)
            json.put(JSON_CTES_HEAT_PUMP_CATEGORY, heatPumpCategory.stringValue)
            json.put(JSON_CTES_PUMP_MODEL, pumpModel.stringValue)
            json.put(JSON_CTES_THRESHOLD_PH, thresholdPH)
            json.put(JSON_CTES_PH_REGULATION_TYPE, pHRegulationType.stringValue)
            pHPumpFlow?.let {
                json.put(JSON_CTES_PH_PUMP_FLOW, pHPumpFlow!!)
            }
            liquidPHConcentration?.let {
                json.put(JSON_CTES_LIQUID_PH_CONCENTRATION, liquidPHConcentration!!)
            }
            pHCanVolume?.let {
                json.put(JSON_CTES_PH_CAN_VOLUME, pHCanVolume!!)
            }
            pHCanRemainingPercentage?.let {
                json.put(JSON_CTES_PH_CAN_REMAINING_PERCENTAGE, pHCanRemainingPercentage!!)
            }
            handlePHRegulation?.let {
                json.put(JSON_CTES_HANDLE_PH_REGULATION, handlePHRegulation!!)
            }
            pumpDebit?.let {
                json.put(JSON_CTES_PUMP_DEBIT, pumpDebit!!)
            }
            balneo?.let {
                json.put(JSON_CTES_BALNEO, balneo!!)
            }
            json.put(JSON_CTES_ELECTROLYSER_MODEL, electrolyserModel.stringValue)
            electrolyserMaximalProduction?.let {
                json.put(JSON_CTES_ELECTROLYSER_MAXIMAL_PRODUCTION, electrolyserMaximalProduction!!)
            }
            json.put(JSON_CTES_BACKWASH_REMINDER, backwashReminder.toJsonObject())
            preferences?.let {
                val preferences = JSONObject()
                it.jsonIJCEncode(preferences)
                json.put(JSON_CTES_PREFERENCES, preferences)
            }
            json.put(JSON_CTES_METADATA, metadata)
        }catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    override fun jsonDecode(jsonRepresentation: JSONObject) {
        // Each field gets its own try, so an absent or ill-typed key leaves the current value in
        // place, while a present but unknown enum string resets it through fromStringValue to
        // Undefined.
        super.jsonDecode(jsonRepresentation)

        try {
            installationType = jsonRepresentation.getString(JSON_CTES_INSTALLATIONTYPE).run (InstallationType::fromStringValue)
        }catch (jsonExc1: JSONException){ }

        try {
            // Stored as Float, so a JSON volume such as 42.72 is kept with float precision.
            _volume = jsonRepresentation.getDouble(JSON_CTES_VOLUME).toFloat()
        } catch (jsonExc1: JSONException){ }

        try {
            cyanuricAcidRate = jsonRepresentation.getDouble(JSON_CTES_CYANURIC_ACID_RATE).toFloat()
        } catch (jsonExc1: JSONException){ }

        try {
            filteringType = jsonRepresentation.getString(JSON_CTES_FILTERINGTYPE).run (FilteringType::fromStringValue)
        } catch (jsonExc2: JSONException){ }

        try {
            coverType = jsonRepresentation.getString(JSON_CTES_PROTECTIONTYPE).run (CoverType::fromStringValue)
        } catch (jsonExc3: JSONException){ }

        try {
            waterTreatmentType = jsonRepresentation.getString(JSON_CTES_WATERTREATMENTTYPE).run (WaterTreatmentType::fromStringValue)
        } catch (jsonExc4: JSONException){ }

        try {
            pHRegulationMode = jsonRepresentation.getString(JSON_CTES_PHREGULATIONMODE).run (PHRegulationMode::fromStringValue)
        } catch (jsonExc5: JSONException){ }

        try {
            chlorineRegulationMode = jsonRepresentation.getString(JSON_CTES_CLREGULATIONMODE).run (ChlorineRegulationMode::fromStringValue)
        } catch (jsonExc6: JSONException){ }

        try {
            heatingSystemType = jsonRepresentation.getString(JSON_CTES_HEATINGSYSTEMTYPE).run (HeatingSystemType::fromStringValue)
        } catch (jsonExc7: JSONException){ }

        try {
            poolModel = jsonRepresentation.getString(JSON_CTES_POOL_MODEL)
        } catch (jsonExc8: JSONException){ }

        // Unlike the try blocks, optDouble always assigns: an absent key resets the value to the
        // Int.MAX_VALUE marker.
        chlorineRate = jsonRepresentation.optDouble("chlorineRate", Int.MAX_VALUE.toDouble()).toFloat()
        chlorineRateHighThreshold = jsonRepresentation.optDouble("chlorineRateHighThreshold", Int.MAX_VALUE.toDouble()).toFloat()
        chlorineRateLowThreshold = jsonRepresentation.optDouble("chlorineRateLowThreshold", Int.MAX_VALUE.toDouble()).toFloat()


        try {
            // getString renders a JSON null as the text "null", equal to
            // JSONObject.NULL.toString(), so a null photo, or the literal string "null", becomes
            // Kotlin null.
            customPhotoUrl = if (jsonRepresentation.getString(JSON_CTES_CUSTOM_PHOTO) == JSONObject.NULL.toString()) null else jsonRepresentation.getString(JSON_CTES_CUSTOM_PHOTO)
        }catch (jsonExc2: JSONException) { }

        try {
            // getString yields the text of a nested object too, so this accepts the assistant
            // either as an object or as a string holding JSON; text that fails to parse keeps the
            // previous value.
            chlorineRegularTreatmentAssistantJson = JSONObject(jsonRepresentation.getString(JSON_CTES_CHLORINE_REGULAR_TREATMENT_ASSISTANT))
        }catch (jsonExc2: JSONException) { }

        try {
            poolModel = jsonRepresentation.getString(JSON_CTES_POOL_MODEL)
        } catch (jsonExc2: JSONException){ }

        try {
            message = jsonRepresentation.getString(JSON_CTES_MESSAGE)
        }catch (exc: JSONException){ }

        try {
            messageCreatedAt = jsonRepresentation.getString(JSON_CTES_MESSAGECREATEDAT)
        }catch (exc: JSONException){ }

        try {
            poolDocuments = jsonRepresentation.getJSONObject(JSON_CTES_DOCUMENTS)
        }catch (exc: JSONException){ }

        try {
            professionalJSON = jsonRepresentation.getJSONObject(JSON_CTES_PROFESSIONAL)
        }catch (exc: JSONException){ }

        try {
            agencyJSON = jsonRepresentation.getJSONObject(JSON_CTES_AGENCY)
        }catch (exc: JSONException){ }

        try {
            // optString returns "" for an absent key, so shape becomes null and isValid turns
            // false, switching getVolume back to the stored volume.
            poolCharacteristics.shape = PoolCharacteristics.Shape.fromStringValue(jsonRepresentation.optString(JSON_CTES_POOL_SHAPE))
        }catch (exc: JSONException){ }

        try {
            poolCharacteristics.floorShape = PoolCharacteristics.FloorShape.fromStringValue(jsonRepresentation.optString(JSON_CTES_FLOOR_SHAPE))
        }catch (exc: JSONException){ }

        // optDouble gives NaN for an absent or non-numeric value, which is stored as null, so each
        // dimension is cleared rather than kept when its key is absent.
        poolCharacteristics.diameter = if (jsonRepresentation.optDouble(JSON_CTES_DIAMETER).isNaN()) null else jsonRepresentation.optDouble(JSON_CTES_DIAMETER)
        poolCharacteristics.length = if (jsonRepresentation.optDouble(JSON_CTES_LENGTH).isNaN()) null else jsonRepresentation.optDouble(JSON_CTES_LENGTH)
        poolCharacteristics.width = if (jsonRepresentation.optDouble(JSON_CTES_WIDTH).isNaN()) null else jsonRepresentation.optDouble(JSON_CTES_WIDTH)
        poolCharacteristics.averageDepth = if (jsonRepresentation.optDouble(JSON_CTES_DEPTH).isNaN()) null else jsonRepresentation.optDouble(JSON_CTES_DEPTH)

        try {
            waterFillingState = jsonRepresentation.getInt(JSON_CTES_WATER_FILLING_STATE)
        }catch (exc: JSONException){ }

        try {
            // An absent threshold becomes the Int.MAX_VALUE marker rather than null, and
            // jsonEncode will write that marker back.
            thresholdPH = jsonRepresentation.optDouble(JSON_CTES_THRESHOLD_PH, Int.MAX_VALUE.toDouble()).toFloat()
        }catch (exc: JSONException){ }

        try {
            // An absent key reads as "" and resets the type to Undefined.
            pHRegulationType = PhRegulationType.fromStringValue(jsonRepresentation.optString(JSON_CTES_PH_REGULATION_TYPE))
        }catch (exc: JSONException){ }

        try {
            pHPumpFlow = jsonRepresentation.getDouble(JSON_CTES_PH_PUMP_FLOW)
        }catch (exc: JSONException){ }

        try {
            liquidPHConcentration = jsonRepresentation.getDouble(JSON_CTES_LIQUID_PH_CONCENTRATION)
        }catch (exc: JSONException){ }

        try {
            pHCanVolume = jsonRepresentation.getDouble(JSON_CTES_PH_CAN_VOLUME)
        }catch (exc: JSONException){ }

        try {
            pHCanRemainingPercentage = jsonRepresentation.getInt(JSON_CTES_PH_CAN_REMAINING_PERCENTAGE)
        }catch (exc: JSONException){ }

        try {
            handlePHRegulation = jsonRepresentation.getBoolean(JSON_CTES_HANDLE_PH_REGULATION)
        }catch (exc: JSONException){ }

        try {
            pumpModel = jsonRepresentation.getString(JSON_CTES_PUMP_MODEL).run (PumpModel::fromStringValue)
        }catch (exc: JSONException){ }

        try {
            // Replaces the reminder only when an object is present; fromJsonObject fills any of
            // its absent keys with defaults.
            backwashReminder = jsonRepresentation.getJSONObject(JSON_CTES_BACKWASH_REMINDER).run (BackwashReminder::fromJsonObject)
        }catch (exc: JSONException){ }

        try {
            pumpDebit = jsonRepresentation.getDouble(JSON_CTES_PUMP_DEBIT)
        }catch (exc: JSONException){ }

        try {
            balneo = jsonRepresentation.getBoolean(JSON_CTES_BALNEO)
        }catch (exc: JSONException){ }

        try {
            electrolyserModel = jsonRepresentation.getString(JSON_CTES_ELECTROLYSER_MODEL).run (ElectrolyserModel::fromStringValue)
        }catch (exc: JSONException){ }

        try {
            electrolyserMaximalProduction = jsonRepresentation.getDouble(JSON_CTES_ELECTROLYSER_MAXIMAL_PRODUCTION)
        }catch (exc: JSONException){ }

        try {
            val preferencesJson = jsonRepresentation.getJSONObject(JSON_CTES_PREFERENCES)
            // Keeps the existing Preferences instance or creates one, then decodes into it, so a
            // threshold absent from the JSON keeps its earlier value.
            preferences = preferences?.run { preferences } ?: Preferences()
            preferences?.jsonDecode(preferencesJson)
        }catch (exc: JSONException){ }

        try {
            // optString makes an absent key reset the category to Undefined.
            heatPumpCategory = jsonRepresentation.optString(JSON_CTES_HEAT_PUMP_CATEGORY).run(HeatPumpCategory::fromStringValue)
        }catch (exc: JSONException){ }

        try {
            metadata = jsonRepresentation.getJSONObject(JSON_CTES_METADATA)
        }catch (exc: JSONException){ }
    }

    override fun jsonIJCDecode(jsonRepresentation: JSONObject) {
        // Mostly mirrors jsonDecode, but notifications, maxDailyTemperature and the nested
        // chlorine form are read only here, and message, messageCreatedAt and documents are
        // cleared rather than kept when absent.
        super.jsonIJCDecode(jsonRepresentation)

        try {
            installationType = jsonRepresentation.getString(JSON_CTES_INSTALLATIONTYPE).run (InstallationType::fromStringValue)
        }catch (jsonExc1: JSONException){ }

        try {
            _volume = jsonRepresentation.getDouble(JSON_CTES_VOLUME).toFloat()
        } catch (jsonExc1: JSONException){ }

        try {
            cyanuricAcidRate =  jsonRepresentation.getDouble(JSON_CTES_CYANURIC_ACID_RATE).toFloat()
        } catch (jsonExc1: JSONException){ }

        try {
            filteringType = jsonRepresentation.getString(JSON_CTES_FILTERINGTYPE).run (FilteringType::fromStringValue)
        } catch (jsonExc2: JSONException){ }

        try {
            coverType = jsonRepresentation.getString(JSON_CTES_PROTECTIONTYPE).run (CoverType::fromStringValue)
        } catch (jsonExc3: JSONException){ }

        try {
            waterTreatmentType = jsonRepresentation.getString(JSON_CTES_WATERTREATMENTTYPE).run (WaterTreatmentType::fromStringValue)
        } catch (jsonExc4: JSONException){ }

        try {
            pHRegulationMode = jsonRepresentation.getString(JSON_CTES_PHREGULATIONMODE).run (PHRegulationMode::fromStringValue)
        } catch (jsonExc5: JSONException){ }

        try {
            chlorineRegulationMode = jsonRepresentation.getString(JSON_CTES_CLREGULATIONMODE).run (ChlorineRegulationMode::fromStringValue)
        } catch (jsonExc6: JSONException){ }

        try {
            heatingSystemType = jsonRepresentation.getString(JSON_CTES_HEATINGSYSTEMTYPE).run (HeatingSystemType::fromStringValue)
        } catch (jsonExc7: JSONException){ }

        try {
            poolModel = jsonRepresentation.getString(JSON_CTES_POOL_MODEL)
        } catch (jsonExc8: JSONException){ }

        // Accepts either {"chlorineRate": {"value": 1.1, "highThreshold": 1.8, "lowThreshold":
        // 0.3}} or a plain number; with a plain 1.1 the rate is 1.1 and both thresholds reset to
        // the marker.
        jsonRepresentation.optJSONObject("chlorineRate")?.let {
            chlorineRate = it.optDouble("value", Int.MAX_VALUE.toDouble()).toFloat()
            chlorineRateHighThreshold = it.optDouble("highThreshold", Int.MAX_VALUE.toDouble()).toFloat()
            chlorineRateLowThreshold = it.optDouble("lowThreshold", Int.MAX_VALUE.toDouble()).toFloat()
        } ?: run {
            chlorineRate = jsonRepresentation.optDouble("chlorineRate", Int.MAX_VALUE.toDouble()).toFloat()
            chlorineRateHighThreshold = Int.MAX_VALUE.toFloat()
            chlorineRateLowThreshold = Int.MAX_VALUE.toFloat()
        }

        // Absent or non-object notifications give null, which empties notificationCards.
        notifications = jsonRepresentation.optJSONObject("notifications")

        try {
            customPhotoUrl = if (jsonRepresentation.getString(JSON_CTES_CUSTOM_PHOTO) == JSONObject.NULL.toString()) null else jsonRepresentation.getString(JSON_CTES_CUSTOM_PHOTO)
        }catch (jsonExc2: JSONException) { }

        // Only an object value is accepted; a string holding JSON, which jsonDecode would parse,
        // yields null here.
        chlorineRegularTreatmentAssistantJson = jsonRepresentation.optJSONObject(JSON_CTES_CHLORINE_REGULAR_TREATMENT_ASSISTANT)

        // filtrationTemperature wins over maxTemperatureTheDayBefore; with both present as 24.5
        // and 26.0 the result is 24.5, and a present but non-numeric value gives the marker
        // instead of trying the other key.
        maxDailyTemperature = if (jsonRepresentation.has("filtrationTemperature")) {
            jsonRepresentation.optDouble("filtrationTemperature", Int.MAX_VALUE.toDouble())
        } else if (jsonRepresentation.has("maxTemperatureTheDayBefore")) {
            jsonRepresentation.optDouble("maxTemperatureTheDayBefore", Int.MAX_VALUE.toDouble())
        } else {
            Int.MAX_VALUE.toDouble()
        }

        try {
            // Absent, empty, JSON null or the text "null" all give a null message.
            message = if (jsonRepresentation.optString(JSON_CTES_MESSAGE).isNullOrEmpty() || jsonRepresentation.getString(JSON_CTES_MESSAGE) == "null") null else jsonRepresentation.getString(JSON_CTES_MESSAGE)
        }catch (exc: JSONException){ }

        try {
            messageCreatedAt = if (jsonRepresentation.optString(JSON_CTES_MESSAGECREATEDAT).isNullOrEmpty() || jsonRepresentation.getString(JSON_CTES_MESSAGECREATEDAT) == "null") null else jsonRepresentation.getString(JSON_CTES_MESSAGECREATEDAT)
        }catch (exc: JSONException){ }

        try {
            // optJSONObject returns null for an absent key, so the documents are cleared.
            poolDocuments = jsonRepresentation.optJSONObject(JSON_CTES_DOCUMENTS)
        }catch (exc: JSONException){ }

        try {
            professionalJSON = jsonRepresentation.getJSONObject(JSON_CTES_PROFESSIONAL)
        }catch (exc: JSONException){ }

        try {
            agencyJSON = jsonRepresentation.getJSONObject(JSON_CTES_AGENCY)
        }catch (exc: JSONException){ }

        try {
            poolCharacteristics.shape = PoolCharacteristics.Shape.fromStringValue(jsonRepresentation.optString(JSON_CTES_POOL_SHAPE))
        }catch (exc: JSONException){ }

        try {
            poolCharacteristics.floorShape = PoolCharacteristics.FloorShape.fromStringValue(jsonRepresentation.optString(JSON_CTES_FLOOR_SHAPE))
        }catch (exc: JSONException){ }

        poolCharacteristics.diameter = if (jsonRepresentation.optDouble(JSON_CTES_DIAMETER).isNaN()) null else jsonRepresentation.optDouble(JSON_CTES_DIAMETER)
        poolCharacteristics.length = if (jsonRepresentation.optDouble(JSON_CTES_LENGTH).isNaN()) null else jsonRepresentation.optDouble(JSON_CTES_LENGTH)
        poolCharacteristics.width = if (jsonRepresentation.optDouble(JSON_CTES_WIDTH).isNaN()) null else jsonRepresentation.optDouble(JSON_CTES_WIDTH)
        poolCharacteristics.averageDepth = if (jsonRepresentation.optDouble(JSON_CTES_DEPTH).isNaN()) null else jsonRepresentation.optDouble(JSON_CTES_DEPTH)

        try {
            waterFillingState = jsonRepresentation.getInt(JSON_CTES_WATER_FILLING_STATE)
        }catch (exc: JSONException){ }

        try {
            thresholdPH = jsonRepresentation.optDouble(JSON_CTES_THRESHOLD_PH, Int.MAX_VALUE.toDouble()).toFloat()
        }catch (exc: JSONException){ }

        try {
            pHRegulationType = PhRegulationType.fromStringValue(jsonRepresentation.optString(JSON_CTES_PH_REGULATION_TYPE))
        }catch (exc: JSONException){ }

        try {
            pHPumpFlow = jsonRepresentation.getDouble(JSON_CTES_PH_PUMP_FLOW)
        }catch (exc: JSONException){ }

        try {
            liquidPHConcentration = jsonRepresentation.getDouble(JSON_CTES_LIQUID_PH_CONCENTRATION)
        }catch (exc: JSONException){ }

        try {
            pHCanVolume = jsonRepresentation.getDouble(JSON_CTES_PH_CAN_VOLUME)
        }catch (exc: JSONException){ }

        try {
            pHCanRemainingPercentage = jsonRepresentation.getInt(JSON_CTES_PH_CAN_REMAINING_PERCENTAGE)
        }catch (exc: JSONException){ }

        try {
            handlePHRegulation = jsonRepresentation.getBoolean(JSON_CTES_HANDLE_PH_REGULATION)
        }catch (exc: JSONException){ }

        try {
            pumpModel = jsonRepresentation.getString(JSON_CTES_PUMP_MODEL).run (PumpModel::fromStringValue)
        }catch (exc: JSONException){ }

        try {
            pumpDebit = jsonRepresentation.getDouble(JSON_CTES_PUMP_DEBIT)
        }catch (exc: JSONException){ }

        try {
            balneo = jsonRepresentation.getBoolean(JSON_CTES_BALNEO)
        }catch (exc: JSONException){ }

        try {
            electrolyserModel = jsonRepresentation.getString(JSON_CTES_ELECTROLYSER_MODEL).run (ElectrolyserModel::fromStringValue)
        }catch (exc: JSONException){ }

        try {
            electrolyserMaximalProduction = jsonRepresentation.getDouble(JSON_CTES_ELECTROLYSER_MAXIMAL_PRODUCTION)
        }catch (exc: JSONException){ }

        try {
            val preferencesJson = jsonRepresentation.getJSONObject(JSON_CTES_PREFERENCES)
            preferences = preferences?.run { preferences } ?: Preferences()
            preferences?.jsonIJCDecode(preferencesJson)
        }catch (exc: JSONException){ }


        try {
            heatPumpCategory = jsonRepresentation.optString(JSON_CTES_HEAT_PUMP_CATEGORY).run (HeatPumpCategory::fromStringValue)
        }catch (exc: JSONException){ }

        try {
            metadata = jsonRepresentation.getJSONObject(JSON_CTES_METADATA)
        }catch (exc: JSONException){ }

        try {
            backwashReminder = jsonRepresentation.getJSONObject(JSON_CTES_BACKWASH_REMINDER).run (BackwashReminder::fromJsonObject)
        }catch (exc: JSONException){ }
    }


    fun showCorrectionProtocolAction(): Boolean {
        // Checks run in this order: a sensor flagged wintered hides the action before anything
        // else, then readings must be available, then a pending delay date or any protocol or
        // water state shows it.
        poolSensor?.let {
            if (it.generalData.isWintered == true) {
                return false
            }
        }
        if (!isDataAvailable()){
            return false
        }
        if (protocolDelayDate.isNotEmpty()) {
            return true
        }
        if(waterChemistryCorrectionProtocol != null || waterState != null) {
            return true
        }
        return false
    }

    val currentWaterTemperature: Double get() {
        // The controller's first input is preferred unless it is an external PT100 probe or has no
        // reading; a controller reading 27.3 on another probe type returns 27.3 without looking at
        // the pool sensor.
        poolController?.let {
            if (it.inputsData.mInputs[0].type != Input.SensorType.thermometer_PT100_external
                && it.inputsData.mInputs[0].calculatedCurrentValue != Int.MAX_VALUE.toDouble()) {
                return it.inputsData.mInputs[0].calculatedCurrentValue
            }
        }
        poolSensor?.let {
            // A fully wintered sensor, or one with an unknown wintering type, gives no temperature
            if (it.generalData.isWintered
                && (it.generalData.winteringType == null || it.generalData.winteringType == GeneralData.WinteringType.full)) {
                return Int.MAX_VALUE.toDouble()
            }
            // Otherwise the sensor's first input is returned as is, which may itself be the
            // marker.
            return it.inputsData.mInputs[0].calculatedCurrentValue
        }
        // No controller reading and no pool sensor gives the marker.
        return Int.MAX_VALUE.toDouble()
    }

    fun initDataForDemo() {
        // Sets a fixed demo configuration; the chlorineRate of 1.5 lands in the "high" band, so
        // the demo pool shows orange and the high text.
        poolModel = "Pool Demo"
        filteringType = FilteringType.Cartridge
        coverType = CoverType.BarCover
        waterTreatmentType = WaterTreatmentType.AutomaticDosing
        pHRegulationMode = PHRegulationMode.Automatic
        chlorineRegulationMode = ChlorineRegulationMode.Automatic
        heatingSystemType = HeatingSystemType.Heat_Pump
        chlorineRate = 1.5f
        isDemo = true
        heatPumpCategory = HeatPumpCategory.under14kW
        backwashReminder = BackwashReminder(0, null, false)
    }

    fun getChlorineRateColor(): Int {
        // Starts from the grey resource color, which stays when no chlorine reading exists; the
        // other branches return packed ARGB integers directly, so both kinds are color values, not
        // resource ids.
        var color = ContextCompat.getColor(App.getInstance(), R.color.item_grey)
        if (chlorineRate != Int.MAX_VALUE.toFloat()) {
            // Round the value with one digit after the coma
            val roundedChlorineRate = (Math.round(chlorineRate * 10.0) / 10.0).toFloat().toDouble()
            // Boundaries are checked low first, then high: exactly 0.3 is light blue, exactly 1.2
            // is green, exactly 1.8 is orange. These bands must stay equal to those in
            // getChlorineRateStatusText.
            color = when {
                roundedChlorineRate < 0.3 -> {
                    // Clorine rate is too low --> color is blue
                    -0xffff01
                }
                roundedChlorineRate < 0.6 -> {
                    // Clorine rate is a little bit low --> color is light blue
                    -0xff5501
                }
                roundedChlorineRate > 1.8 -> {
                    // Clorine rate is too high --> color is red
                    -0x10000
                }
                roundedChlorineRate > 1.2 -> {
                    // Clorine rate is a little bit high --> color is orange
                    -0x5600
                }
                else -> {
                    // Clorine rate is good --> color is green
                    -0xff0100
                }
            }
        }
        return color
    }

    fun getChlorineRateStatusText(): String {
        // An absent reading returns the empty string; otherwise the rounding and bands match
        // getChlorineRateColor, so 1.5 gives the "high" text.
        var text = ""
        if (chlorineRate != Int.MAX_VALUE.toFloat()) {
            // Round the value with one digit after the coma
            val roundedChlorineRate = (Math.round(chlorineRate * 10.0) / 10.0).toFloat().toDouble()

            text = if (roundedChlorineRate < 0.3) {
                // Clorine rate is too low
                App.getInstance().getString(R.string.tooLow)
            } else if (roundedChlorineRate < 0.6) {
                // Clorine rate is a little bit low
                App.getInstance().getString(R.string.low)
            } else if (roundedChlorineRate > 1.8) {
                // Clorine rate is too high
                App.getInstance().getString(R.string.tooHigh)
            } else if (roundedChlorineRate > 1.2) {
                // Clorine rate is a little bit high
                App.getInstance().getString(R.string.high)
            } else {
                // Clorine rate is good
                App.getInstance().getString(R.string.good)
            }
        }
        return text
    }


    companion object {
        /**
         * DEFAULT_PUMP_DEBIT equals PumpModel.Other.debit() and DEFAULT_ELECTROLYSER_PRODUCTION
         * equals the factor ElectrolyserModel.Other applies; neither constant is read by the
         * methods shown here.
         */
        const val DEFAULT_PUMP_DEBIT: Double = 12.0
        const val DEFAULT_PH_CAN_VOLUME: Double = 20.0
        const val DEFAULT_PH_CONCENTRATION: Double = 300.0
        const val DEFAULT_PH_PUMP_DEBIT: Double = 3.0
        const val DEFAULT_ELECTROLYSER_PRODUCTION: Double = 0.2
        const val UNDEFINED_VOLUME: Int = -1
        @JvmField
        var UNDEFINED_CYANURIC_ACID_RATE: Int = - 1

        const val JSON_CTES_INSTALLATIONTYPE = "installationType"
        const val JSON_CTES_VOLUME = "volume"
        const val JSON_CTES_CYANURIC_ACID_RATE = "cyanuricAcidRate"
        const val JSON_CTES_FILTERINGTYPE = "filteringType"
        const val JSON_CTES_PROTECTIONTYPE = "coverType"
        const val JSON_CTES_WATERTREATMENTTYPE = "waterTreatmentType"
        const val JSON_CTES_PHREGULATIONMODE = "phRegulationMode"
        const val JSON_CTES_CLREGULATIONMODE = "chlorineRegulationMode"
        const val JSON_CTES_HEATINGSYSTEMTYPE = "heatingSystemType"
        const val JSON_CTES_HEAT_PUMP_CATEGORY = "heatPumpCategory"
        const val JSON_CTES_POOL_MODEL = "model"
        const val JSON_CTES_WATER_FILLING_STATE = "waterFillingState"
        const val JSON_CTES_POOL_SHAPE = "shape"
        const val JSON_CTES_FLOOR_SHAPE = "floorShape"
        const val JSON_CTES_DIAMETER = "diameter"
        const val JSON_CTES_LENGTH = "length"
        const val JSON_CTES_WIDTH = "width"
        const val JSON_CTES_DEPTH = "depth"
        const val JSON_CTES_CUSTOM_PHOTO = "customPhoto"

        const val JSON_CTES_MESSAGE = "message"
        const val JSON_CTES_MESSAGECREATEDAT = "messageCreatedAt"

        const val JSON_CTES_PROFESSIONAL = "professional"
        const val JSON_CTES_AGENCY = "agency"
        const val JSON_CTES_THRESHOLD_PH = "thresholdPH"
        const val JSON_CTES_PH_REGULATION_TYPE = "pHRegulationType"
        const val JSON_CTES_PH_PUMP_FLOW = "pHPumpFlow"
        const val JSON_CTES_LIQUID_PH_CONCENTRATION = "liquidPHConcentration"
        const val JSON_CTES_PH_CAN_VOLUME = "pHCanVolume"
        const val JSON_CTES_PH_CAN_REMAINING_PERCENTAGE = "pHCanRemainingPercentage"
        const val JSON_CTES_HANDLE_PH_REGULATION = "handlePHRegulation"
        const val JSON_CTES_PUMP_MODEL = "pumpModel"
        const val JSON_CTES_PUMP_DEBIT = "pumpDebit"
        const val JSON_CTES_BALNEO = "balneo"
        const val JSON_CTES_ELECTROLYSER_MODEL = "electrolyserModel"
        const val JSON_CTES_ELECTROLYSER_MAXIMAL_PRODUCTION = "electrolyserMaximalProduction"
        const val JSON_CTES_PREFERENCES = "preferences"
        /**
         * The chlorine key constants serve the Preferences encoders and decoders; the pool
         * decoders read the same keys through string literals of identical text.
         */
        const val JSON_CTES_CHLORINERATE = "chlorineRate"
        const val JSON_CTES_CHLORINERATE_HIGH_THRESHOLD = "chlorineRateHighThreshold"
        const val JSON_CTES_CHLORINERATE_LOW_THRESHOLD = "chlorineRateLowThreshold"
        const val JSON_CTES_METADATA = "metadata"
        const val JSON_CTES_BACKWASH_REMINDER = "backwashReminder"

        const val JSON_CTES_CHLORINE_REGULAR_TREATMENT_ASSISTANT = "chlorineRegularTreatmentAssistant"
        const val JSON_CTES_DOCUMENTS = "documents"
        const val JSON_CTES_OFFERS = "offers"
        const val JSON_CTES_NEWS = "news"
        const val JSON_CTES_CATALOGS = "catalogs"
        const val JSON_CTES_MAINTENANCE = "maintenance"

        /**
         * The decoder reads notifications with the literal "notifications", which has the same
         * text as this constant.
         */
        const val JSON_CTES_NOTIFICATIONS = "notifications"
    }

    /**
     * Holds the reminder frequency, the date of the last reminder as text and an optional
     * automatic flag.
     */
    class BackwashReminder(var frequency: Int, var lastReminderDate: String?, var automaticBackwash: Boolean?) {
        companion object {
            fun fromJsonObject(jsonObject: JSONObject): BackwashReminder {
                // Absent keys default to 0, "" and false; lastReminderDate therefore becomes an
                // empty string, not null, and toJsonObject will then write that empty string back.
                return BackwashReminder(frequency = jsonObject.optInt("frequency"), lastReminderDate = jsonObject.optString("lastReminderDate"), automaticBackwash = jsonObject.optBoolean("automaticBackwash"))
            }
        }

        fun toJsonObject(): JSONObject {
            // frequency is always written; the date and the automatic flag are left out while
            // null.
            val jsonObject = JSONObject()
            jsonObject.put("frequency", frequency);
            lastReminderDate?.let { jsonObject.put("lastReminderDate", lastReminderDate) }
            automaticBackwash?.let { jsonObject.put("automaticBackwash", automaticBackwash) }
            return jsonObject
        }
    }

    /**
     * key is the property name under the pool's notifications object, and jsonRepresentation is
     * the object stored under it.
     */
    open class NotificationCard(val key: String, val jsonRepresentation: JSONObject) {

        enum class NotificationCardType(val stringValue: String) {
            Unknown("unknown"), GatewayConnectivityLost("gatewayConnectivityLost"), LoraConnectivityLost("loraConnectivityLost"), BatteryLow("batteryLow"), ShouldBeWintered("shouldBeWintered"), ShouldBePutBackIntoOperation("shouldBePutBackIntoOperation"), ShouldBeCalibrated("shouldBeCalibrated"), SuctionValveClosedAlert("suctionValveClosedAlert"), DischargeValveClosedAlert("dischargeValveClosedAlert"), FilterCloggedAlert("filterCloggedAlert"), PreFilterBasketCloggedAlert("preFilterBasketCloggedAlert"), WaterLevelLowAlert("waterLevelLowAlert"), FilterAlmostCloggedAlert("filterAlmostCloggedAlert"), PumpHasStartedAlert("pumpHasStartedAlert"), ShouldDoChlorineTreatment("shouldDoChlorineTreatment"), pHRegulationAlgorithmInhibited("pHRegulationAlgorithmInhibited"), pHCanShouldBeReplaced("pHCanShouldBeReplaced"), ElectrolyserShouldBeStoppedDueToLowTemperature("electrolyserShouldBeStoppedDueToLowTemperature"), ProbeUnplugged("probeUnplugged"), pHRegulationInformation("pHRegulationInformation"), CanShouldBeReplaced("canShouldBeReplaced"), BatteryTooLowToMeasure("batteryTooLowToMeasure"), LeakDetected("leakDetected"), BackwashReminder("backwashReminder");
            companion object {
                /**
                 * Exact match on stringValue; an empty or unknown action yields Unknown, which
                 * notificationCards filters out.
                 */
                fun fromStringValue(value: String): NotificationCardType {
                    for (type in values()) {
                        if (type.stringValue == value) {
                            return type
                        }
                    }
                    return Unknown
                }
            }
        }

        val date: String?
        val moduleIdentifier: String?
        val type: NotificationCardType
        val inputIdentifier: String?
        val cause: String?
        init {
            // has() is also true for a key holding JSON null, in which case getString yields the
            // text "null" rather than a Kotlin null.
            date = if(jsonRepresentation.has("date")) jsonRepresentation.getString("date") else null
            moduleIdentifier = if(jsonRepresentation.has("moduleIdentifier")) jsonRepresentation.getString("moduleIdentifier") else null
            // optString returns "" when "action" is absent, so such a card gets type Unknown.
            type = jsonRepresentation.optString("action").run (NotificationCardType::fromStringValue)
            inputIdentifier = if(jsonRepresentation.has("inputIdentifier")) jsonRepresentation.getString("inputIdentifier") else null
            cause = if(jsonRepresentation.has("cause")) jsonRepresentation.getString("cause") else null
        }

    }

    /**
     * Both thresholds stay null until decoded; the DEFAULT constants are not applied by this class
     * itself.
     */
    class Preferences {
        companion object {
            const val CHLORINERATE_HIGH_THRESHOLD_PREFERENCE_DEFAULT = 1.0
            const val CHLORINERATE_LOW_THRESHOLD_PREFERENCE_DEFAULT = 0.3
        }

        var chlorineRateHighThreshold: Double? = null
        var chlorineRateLowThreshold: Double? = null

        /*
        * JSON encoding / decoding methods
        */
        fun jsonEncode(preferences: JSONObject) {
            // Null thresholds are omitted, so encoding a fresh Preferences gives an empty object.
            chlorineRateHighThreshold?.let {
                preferences.put(JSON_CTES_CHLORINERATE_HIGH_THRESHOLD, it)
            }
            chlorineRateLowThreshold?.let {
                preferences.put(JSON_CTES_CHLORINERATE_LOW_THRESHOLD, it)
            }
        }

        /**
         * Writes the same keys and values as jsonEncode.
         */
        fun jsonIJCEncode(preferences: JSONObject) {
            chlorineRateHighThreshold?.let {
                preferences.put(JSON_CTES_CHLORINERATE_HIGH_THRESHOLD, it)
            }
            chlorineRateLowThreshold?.let {
                preferences.put(JSON_CTES_CHLORINERATE_LOW_THRESHOLD, it)
            }
        }

        fun jsonDecode(jsonRepresentation: JSONObject) {
            // Each threshold is read separately, so an absent or non-numeric one keeps its
            // previous value.
            try {
                chlorineRateHighThreshold = jsonRepresentation.getDouble(JSON_CTES_CHLORINERATE_HIGH_THRESHOLD)
            }catch (exc: JSONException){ }

            try {
                chlorineRateLowThreshold = jsonRepresentation.getDouble(JSON_CTES_CHLORINERATE_LOW_THRESHOLD)
            }catch (exc: JSONException){ }
        }

        /**
         * Reads the same keys the same way as jsonDecode.
         */
        fun jsonIJCDecode(jsonRepresentation: JSONObject) {
            try {
                chlorineRateHighThreshold = jsonRepresentation.getDouble(JSON_CTES_CHLORINERATE_HIGH_THRESHOLD)
            }catch (exc: JSONException){ }

            try {
                chlorineRateLowThreshold = jsonRepresentation.getDouble(JSON_CTES_CHLORINERATE_LOW_THRESHOLD)
            }catch (exc: JSONException){ }
        }

        constructor()
    }

    /**
     * intValue is the stored percentage, and only 0, 50, 75 and 100 have a constant.
     */
    enum class SmartEnergyThresholdsPercentage(val intValue: Int) {
        undefined(0),
        fifty(50),
        seventyFive(75),
        oneHundred(100);

        /**
         * Returns the percentage as text without a sign, so undefined shows "0".
         */
        fun displayName(): String? {
            return when (this) {
                undefined -> "0"
                fifty -> "50"
                seventyFive -> "75"
                oneHundred -> "100"
                else -> null
            }
        }

        companion object {
            @JvmStatic
            fun fromIntValue(thresholdPercentage: Int): SmartEnergyThresholdsPercentage {
                for(item in values()){
                    if (item.intValue == thresholdPercentage) {
                        return item
                    }
                }
                return undefined
            }
        }
    }

    class PoolCharacteristics{

        // Pool characteristics
        enum class Shape(val stringValue: String) {
            /**
             * Only Circular uses the diameter; every other shape needs length and width for
             * isValid and the volume formulas.
             */
            Rectangular("rectangular"), Circular("circular"), Oval("oval"), Other("other");
            override fun toString(): String = when(this) {
                Rectangular -> App.getInstance().getString(R.string.rectangular)
                Circular -> App.getInstance().getString(R.string.circular)
                Oval -> App.getInstance().getString(R.string.oval)
                Other -> App.getInstance().getString(R.string.other)
            }
            companion object {
                /**
                 * Unknown text returns null rather than a default constant, which makes isValid
                 * false.
                 */
                fun fromStringValue(value: String): Shape? {
                    for (shape in values()) {
                        if (shape.stringValue == value) {
                            return shape
                        }
                    }
                    return null
                }
            }
        }

        // Pool floor shape
        enum class FloorShape(val stringValue: String) {
            /**
             * Sloped is stored as "slopped", so the constant name and stored text differ and the
             * lookup matches only that exact spelling.
             */
            Flat("flat"), Sloped("slopped"), Diamond("diamond");
            override fun toString(): String = when(this) {
                Flat -> App.getInstance().getString(R.string.flat)
                Sloped -> App.getInstance().getString(R.string.sloped)
                Diamond -> App.getInstance().getString(R.string.diamond)
            }
            companion object {
                /**
                 * Unknown or empty text returns null, which makes isValid false.
                 */
                fun fromStringValue(value: String): FloorShape? {
                    for (shape in values()) {
                        if (shape.stringValue == value) {
                            return shape
                        }
                    }
                    return null
                }
            }
        }

        var shape: Shape? = null
        var floorShape: FloorShape? = null
        var diameter: Double? = null
        var length: Double? = null
        var width: Double? = null
        var averageDepth: Double? = null

        /**
         * Requires shape and floorShape even though the formulas ignore floorShape, plus diameter
         * for Circular or length and width otherwise, and averageDepth in all cases; an Oval of 8
         * × 4 × 1.5 without a floorShape is invalid, so getVolume uses the stored volume.
         */
        val isValid: Boolean
            get() =
                shape != null && floorShape != null && (
                        (if (shape == Shape.Circular) diameter != null else length != null && width != null) && averageDepth != null
                        )
    }

}
