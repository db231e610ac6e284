/*
 * Serializable alert settings whose fields all default to null, so omitted keys decode as null.
 */
package fr.welmevio.connectedpool.data_model.models

import kotlinx.serialization.Serializable

@Serializable
data class AlertConfig(
    val usersHighCriticity: String? = null,
    val usersMediumCriticity: String? = null,
    val mediumPoolUserEmailEnabled: Boolean? = null,
)
