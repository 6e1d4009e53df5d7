/*
 * Immutable snapshot of one domain's profile, grouping its ShieldItem list with counters, provider
 * details and data category states.
 */
package eu.belletro.companion.model

/**
 * Only the first seven fields are required. The counts default to zero, the nullable ids and
 * providerActive default to null, and addressStrategy defaults to the text unknown.
 */
data class SiteProfile(
    val id: String,
    val domain: String,
    val title: String,
    val category: String,
    val riskLabel: String,
    val lastUsed: String,
    val shields: List<ShieldItem>,
    val active: Boolean = true,
    val incidentCount: Int = 0,
    val emailsForwarded: Int = 0,
    val emailsBlocked: Int = 0,
    val providerActive: Boolean? = null,
    val providerName: String = "",
    val providerLastUsed: String = "",
    val createdAt: String = "",
    val updatedAt: String = "",
    val capsuleId: String? = null,
    val dataProfileId: String? = null,
    val observedOnly: Boolean = false,
    val exposureScore: Int = 0,
    val detectionCount: Int = 0,
    val dataCategories: List<DataCategoryState> = emptyList(),
    val addressStrategy: String = "unknown"
)
