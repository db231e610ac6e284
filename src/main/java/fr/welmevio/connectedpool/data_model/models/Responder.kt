/*
 * Holds one responder account as an immutable value that kotlinx.serialization can decode and
 * encode, with token, units-preference and additional-information objects nested inside.
 */
package fr.welmevio.connectedpool.data_model.models

import kotlinx.serialization.Serializable

/**
 * When decoding, every property without a default (such as id, email, createdAt or mainRole) must
 * be present in the input, while each nullable property falls back to null if absent.
 */
@Serializable
data class Responder(

    val id: String,
    val birthday: String? = null,
    val firstName: String,
    val lastName: String,
    val addressLine1: String? = null,
    val city: String? = null,
    val postalCode: String? = null,
    val email: String,
    val mobilePhone: String? = null,
    val otherPhone: String? = null,
    val language: String,
    val passwordStrengthLevel: Int,
    val agency: String? = null,
    val lowBatteryEmail: Boolean? = null,
    val lowBatteryPush: Boolean? = null,
    val customersAlertsEmail: Boolean? = null,
    val customersAlertsPush: Boolean? = null,
    val verified: Boolean? = null,
    val createdAt: String,
    val updatedAt: String,
    val gcmTokens: List<Token>? = null,
    val apnsTokens: List<Token>? = null,
    val addressLine2: String? = null,
    val country: String? = null,
    val emailsForAlerts: String? = null,
    val unitsPreferences: UnitsPreferences? = null,
    val additionalInformations: AdditionalInformations? = null,
    val mainRole: String,
    val getUserNameWithEmail: String
)
