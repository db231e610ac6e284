/*
 * Holds a unit choice for each kind of measurement as a nullable string; every field defaults to
 * null, so absent keys deserialize without error.
 */
package fr.welmevio.connectedpool.data_model.models

import kotlinx.serialization.Serializable

@Serializable
data class UnitsPreferences(
    val todo: String? = null,
    val volume: String? = null,
    val flowrate: String? = null,
    val temperature: String? = null,
    val pressure: String? = null,
    val wind_speed: String? = null,
    val pluviometry: String? = null,
    val time: String? = null,
    val area: String? = null
)
