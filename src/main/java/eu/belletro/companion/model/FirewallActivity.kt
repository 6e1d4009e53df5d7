/*
 * One activity entry with string time, title and detail, and an ActivityType kind.
 */
package eu.belletro.companion.model

data class FirewallActivity(
    val id: String,
    val time: String,
    val title: String,
    val detail: String,
    val type: ActivityType,
)
