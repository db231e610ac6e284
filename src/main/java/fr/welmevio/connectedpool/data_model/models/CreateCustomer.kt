/*
 * Holds a first name, last name and email as a kotlinx-serializable data class.
 */
package fr.welmevio.connectedpool.data_model.models

import kotlinx.serialization.Serializable

@Serializable
data class CreateCustomer(
    val firstName: String,
    val lastName: String,
    val email: String
)
