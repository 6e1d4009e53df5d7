/*
 * Checks a password through a hash range lookup. It takes the uppercase SHA-1 hex digest, sends
 * only the first five characters, and counts the matches among the returned suffixes.
 */
package eu.belletro.companion.data

import eu.belletro.companion.model.PasswordCheckResult

import java.security.MessageDigest
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun checkPasswordBody(password: String, repository: RealRepository): PasswordCheckResult = withContext(Dispatchers.Default) {
    // An empty password is rejected before any hashing or request.
    if (password.isEmpty()) throw ApiException(400, "Entre un mot de passe à vérifier.")
    val digest = MessageDigest.getInstance("SHA-1").digest(password.toByteArray(Charsets.UTF_8))
    // Gives 40 uppercase hex characters, two per byte, so the prefix is 5 characters and the
    // suffix 35.
    val sha1 = digest.joinToString("") { byte -> "%02X".format(Locale.US, byte) }
    val prefix = sha1.take(5)
    val suffix = sha1.drop(5)
    // Only the hash prefix is sent; the returned suffixes are compared locally.
    val response = repository.request("POST", ApiContract.PASSWORD_RANGE, JSONObject().put("prefix", prefix), csrf = true)
    val rows = response.optString("range")
    var count = 0
    for (line in rows.lineSequence()) {
        // Rows read "SUFFIX:COUNT". The suffix is uppercased to match the uppercase digest.
        val hashSuffix = line.substringBefore(':').trim().uppercase(Locale.ROOT)
        // The last matching row wins. A missing or non-numeric count becomes 0.
        if (hashSuffix == suffix) count = line.substringAfter(':', "0").trim().toIntOrNull() ?: 0
    }
    // The password counts as found only if its count is positive.
    PasswordCheckResult(count > 0, count)
}
