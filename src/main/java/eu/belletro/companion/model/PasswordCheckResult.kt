/*
 * Pairs a compromised flag with an integer count, and the constructor places no limits on either.
 */
package eu.belletro.companion.model

data class PasswordCheckResult(
    val compromised: Boolean,
    val count: Int,
)
