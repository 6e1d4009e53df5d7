/*
 * Ties a breach name to a profileId; the other fields are optional, and seen starts false.
 */
package eu.belletro.companion.model

data class LeakAlert(
    val id: String,
    val profileId: String,
    val breachName: String,
    val serviceName: String = "",
    val domain: String = "",
    val firstDetectedAt: String = "",
    val seen: Boolean = false,
)
