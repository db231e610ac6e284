/*
 * Serializable optional extras: alert settings and a company string, both defaulting to null.
 */
package fr.welmevio.connectedpool.data_model.models

import kotlinx.serialization.Serializable

@Serializable
data class AdditionalInformations(
    val alertConfig: AlertConfig? = null,
    val company: String? = null,
)
