/*
 * Serializable response holding a single code string, decoded through kotlinx.serialization.
 */
package fr.welmevio.connectedpool.data_model.models

import kotlinx.serialization.Serializable

@Serializable
data class InviteCustomerResponse(
    val code: String
)
