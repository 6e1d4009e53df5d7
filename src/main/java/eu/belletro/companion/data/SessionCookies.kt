/*
 * Holds a session cookie value paired with its CSRF token.
 */
package eu.belletro.companion.data

data class SessionCookies(
    val session: String,
    val csrf: String,
)
