/*
 * Holds one serializable link between a requester and a Responder, with string status fields and
 * an optional pools list that defaults to null.
 */
package fr.welmevio.connectedpool.data_model.models

import kotlinx.serialization.Serializable

@Serializable
data class PoolCustomerElement(
    val id: String,
    val requester: String,
    val responder: Responder,
    val type: String,
    val status: String,
    val action: String,
    val token: String,
    val createdAt: String,
    val updatedAt: String,
    val pools: List<String>? = null
)
