/*
 * Pairs a requester id with a customer id in a kotlinx-serializable data class.
 */
package fr.welmevio.connectedpool.data_model.models

import kotlinx.serialization.Serializable

@Serializable
data class DeleteCustomer(
    val requesterId: String,
    val customerId: String
)
