/*
 * Four integer totals held as one immutable value with value equality.
 */
package eu.belletro.companion.model

data class FirewallSummary(
    val protectedIdentities: Int,
    val rotationsThisMonth: Int,
    val killedIdentities: Int,
    val leaksDetected: Int,
)
