/*
 * Immutable record pairing one value and its masked form with a ShieldType; its flags default to
 * true, except premium.
 */
package eu.belletro.companion.model

data class ShieldItem(
    val id: String,
    val type: ShieldType,
    val label: String,
    val value: String,
    val maskedValue: String,
    val active: Boolean = true,
    val rotatable: Boolean = true,
    val killable: Boolean = true,
    val premium: Boolean = false,
    val mode: String = "",
    val status: String = ""
)
