/*
 * Groups three equipment flags: cover, water level regulator and pressure analyser.
 */
package fr.welmevio.connectedpool.activities.ecomodeactivity.utils.water

object WaterEquipmentUtils {

    data class WaterEquipment (
        val hasCover: Boolean,
        val hasWaterLevelRegulator: Boolean,
        val hasPressureAnalyser: Boolean,
    )

}
