/*
 * Groups a user, profiles, leak count and alerts, and phone, promo and update status; only user
 * and profiles lack defaults.
 */
package eu.belletro.companion.model

data class CompanionSnapshot(
    val user: UserAccount,
    val profiles: List<SiteProfile>,
    val leakCount: Int = 0,
    val leakAlerts: List<LeakAlert> = emptyList(),
    val phone: PhoneCenterStatus = PhoneCenterStatus(),
    val promo: PromoStatus = PromoStatus(),
    val update: UpdateInfo = UpdateInfo(),
)
