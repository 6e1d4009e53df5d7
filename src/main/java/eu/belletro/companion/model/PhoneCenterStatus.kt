/*
 * Immutable data class that bundles the phone center's flags, counters and inbox messages; every
 * property has a default, so a no-argument instance is valid.
 */
package eu.belletro.companion.model

data class PhoneCenterStatus(
    val available: Boolean = false,
    val locked: Boolean = false,
    val requiredPlan: String = "",
    val providerReady: Boolean = false,
    val privacyNumber: String = "",
    val privacySites: Int = 0,
    val traceUsed: Int = 0,
    val traceLimit: Int = 0,
    val traceLocked: Boolean = false,
    val needsUpdate: Int = 0,
    val unread: Int = 0,
    val retentionMinutes: Int = 10,
    val inbox: List<PhoneMessage> = emptyList()
)
