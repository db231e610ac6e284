/*
 * Serializable token record where only token is required and the other fields default to null.
 */
package fr.welmevio.connectedpool.data_model.models

import kotlinx.serialization.Serializable

@Serializable
data class Token(
    val topic: String? = null,
    val token: String,
    val appVersion: String? = null,
    val apiVersion: String? = null
)
