/*
 * Immutable holder of three plan strings, each defaulting to empty.
 */
package eu.belletro.companion.model

data class PromoStatus(
    val planCode: String = "",
    val giftPlanCode: String = "",
    val planExpiresAt: String = ""
)
