/*
 * Holds the server base URL setting and the relative endpoint paths. Fixed paths are constants.
 * The functions build a path by inserting a capsule, profile or message id.
 */
package eu.belletro.companion.data

import android.content.Context

object ApiContract {
    /**
     * Used whenever no "api_base_url" value has been stored.
     */
    const val DEFAULT_BASE_URL = "https://app.companion.example/identity-firewall-saas"

    /**
     * The one base-URL setting: prefs "idfw_settings", key "api_base_url", else DEFAULT_BASE_URL.
     */
    fun baseUrl(context: Context): String = context
        .getSharedPreferences("idfw_settings", Context.MODE_PRIVATE)
        .getString("api_base_url", null)
        ?.trimEnd('/') ?: DEFAULT_BASE_URL

    const val ME = "/api/me"
    const val LOGIN = "/api/auth/login"
    const val LOGOUT = "/api/auth/logout"
    const val CAPSULES = "/api/capsules"
    const val DATA_SHIELD = "/api/data-shield"
    const val IDENTITY_SHIELD = "/api/identity-shield"
    const val ACCOUNT_PASSWORD = "/api/account/password"
    const val ACCOUNT_EXPORT = "/api/account/export"
    const val PROMO_STATUS = "/api/promo/status"
    const val PROMO_REDEEM = "/api/promo/redeem"
    const val LEAK_STATUS = "/api/leak-watch/status"
    const val LEAK_SEEN = "/api/leak-watch/seen"
    const val LEAK_SEEN_ALL = "/api/leak-watch/seen-all"
    const val PASSWORD_RANGE = "/api/password-shield/range"
    const val PHONE_COST_STATUS = "/api/phone/cost/status"
    const val PHONE_INBOX = "/api/phone/cost/inbox"
    const val PHONE_PRIVACY_ACTIVATE = "/api/phone/cost/privacy/activate"
    const val PHONE_PRIVACY_ROTATE = "/api/phone/cost/privacy/rotate"
    /**
     * Unlike the others, this path lies outside /api and names a JSON file.
     */
    const val APP_UPDATE = "/downloads/companion-android-latest.json"

    /**
     * Ids are inserted verbatim, with no encoding of characters such as "/".
     */
    fun rotateCapsule(cid: String) = "/api/capsules/$cid/rotate"
    fun revokeCapsule(cid: String) = "/api/capsules/$cid/revoke"
    fun deleteCapsule(cid: String) = "/api/capsules/$cid/delete"
    fun reviewDataProfile(pid: String) = "/api/data-shield/profiles/$pid/review"
    fun generateName(cid: String) = "/api/identity-shield/name/capsules/$cid/generate"
    fun rotateName(cid: String) = "/api/identity-shield/name/capsules/$cid/rotate"
    /**
     * This path has no action suffix and addresses the capsule's address resource itself.
     */
    fun address(cid: String) = "/api/identity-shield/address/capsules/$cid"
    fun phonePrivacyBind(cid: String) = "/api/phone/cost/capsules/$cid/privacy"
    fun phoneTraceBind(cid: String) = "/api/phone/cost/capsules/$cid/trace"
    fun phoneTraceRotate(cid: String) = "/api/phone/cost/capsules/$cid/trace/rotate"
    fun phoneTraceRevoke(cid: String) = "/api/phone/cost/capsules/$cid/trace/revoke"
    fun phoneInboxRead(mid: String) = "/api/phone/cost/inbox/$mid/read"
    fun phoneInboxDelete(mid: String) = "/api/phone/cost/inbox/$mid/delete"
}
