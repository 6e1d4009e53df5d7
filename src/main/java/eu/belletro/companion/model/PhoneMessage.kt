/*
 * Immutable record for one inbox message; no property has a default, so every field must be
 * supplied.
 */
package eu.belletro.companion.model

data class PhoneMessage(
    val id: String,
    val type: String,
    val phoneNumber: String,
    val mode: String,
    val serviceName: String,
    val domain: String,
    val senderMasked: String,
    val body: String,
    val otp: String,
    val read: Boolean,
    val createdAt: String,
    val expiresAt: String
)
