/*
 * Serializable payload carrying one customer email string, encoded through kotlinx.serialization.
 */
package fr.welmevio.connectedpool.data_model.models

import kotlinx.serialization.Serializable

@Serializable
data class InviteCustomer(
    val emailCustomer: String
)
