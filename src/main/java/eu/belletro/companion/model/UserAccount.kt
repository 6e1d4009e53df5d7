package eu.belletro.companion.model

/**
 * The signed-in account as /api/me describes it.
 */
data class UserAccount(
    val id: String,
    val email: String,
    val displayName: String,
    val role: String,
    val planCode: String,
)
