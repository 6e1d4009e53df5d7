/*
 * Keeps the session and CSRF cookie values encrypted in private preferences under "session_blob".
 * It uses an AES-GCM key in the Android Keystore, created on first use under a fixed alias. save
 * serialises both values to JSON and encrypts them. load decrypts the blob and returns null when
 * it is missing, unreadable or has a blank field. clear deletes only the blob; the key stays in
 * the keystore.
 */
package eu.belletro.companion.data

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

import org.json.JSONObject

class SecureSessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("idfw_companion_secure", Context.MODE_PRIVATE)
    private val alias = "idfw_companion_session_aes_v1"

    fun save(cookies: SessionCookies) {
        val plain = JSONObject().put("session", cookies.session).put("csrf", cookies.csrf).toString()
        prefs.edit().putString("session_blob", encrypt(plain)).apply()
    }

    fun load(): SessionCookies? {
        val encoded = prefs.getString("session_blob", null) ?: return null
        return try {
            val json = JSONObject(decrypt(encoded))
            val session = json.optString("session")
            val csrf = json.optString("csrf")
            // Both values must be non-blank, or no session is returned.
            if (session.isBlank() || csrf.isBlank()) null else SessionCookies(session, csrf)
        } catch (e: Throwable) {
            null
        }
    }

    fun clear() {
        prefs.edit().remove("session_blob").apply()
    }

    /**
     * The key is looked up on every encrypt and decrypt, and generated only when the alias holds
     * none.
     */
    private fun key(): SecretKey {
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val existing = ks.getKey(alias, null) as? SecretKey
        if (existing != null) return existing

        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        return generator.generateKey()
    }

    // Stored as "<base64 iv>:<base64 ciphertext>".
    private fun encrypt(value: String): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        val iv = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
        val content = Base64.encodeToString(encrypted, Base64.NO_WRAP)
        return "$iv:$content"
    }

    private fun decrypt(value: String): String {
        // Base64 never contains ':', so splitting at the first colon cleanly separates IV from
        // ciphertext.
        val parts = value.split(":", limit = 2)
        require(parts.size == 2)
        val iv = Base64.decode(parts[0], Base64.NO_WRAP)
        val encrypted = Base64.decode(parts[1], Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // A 128-bit authentication tag and the stored IV are needed to decrypt and verify the
        // data.
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, iv))
        return cipher.doFinal(encrypted).toString(Charsets.UTF_8)
    }
}
