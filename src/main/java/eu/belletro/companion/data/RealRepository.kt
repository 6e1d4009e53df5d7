/*
 * Talks to the app's JSON HTTP backend and turns its replies into the model objects the app shows.
 * Every call goes through request, which adds the stored session and CSRF cookies, sends an
 * optional JSON body, saves any new cookies from the response, and turns non-2xx codes into
 * ApiException. refresh fetches the account and capsules strictly and the other status endpoints
 * leniently. It then merges capsule, identity, phone and data-shield data by capsule id and
 * normalized domain into one sorted list of SiteProfile entries. Each successful refresh rewrites
 * an autofill cache in private shared preferences, and logout clears that cache along with the
 * session.
 */
package eu.belletro.companion.data

import android.content.Context
import eu.belletro.companion.BuildConfig
import eu.belletro.companion.model.CompanionSnapshot
import eu.belletro.companion.model.DataCategoryState
import eu.belletro.companion.model.LeakAlert
import eu.belletro.companion.model.PasswordCheckResult
import eu.belletro.companion.model.PhoneCenterStatus
import eu.belletro.companion.model.PhoneMessage
import eu.belletro.companion.model.PromoStatus
import eu.belletro.companion.model.ShieldItem
import eu.belletro.companion.model.ShieldType
import eu.belletro.companion.model.SiteProfile
import eu.belletro.companion.model.UpdateInfo
import eu.belletro.companion.model.UserAccount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class RealRepository(context: Context) {
    /**
     * Only the application context is kept, so an Activity passed in is not held by the
     * repository.
     */
    private val appContext = context.applicationContext
    private val store = SecureSessionStore(appContext)
    /**
     * Holds one key, "profiles_json". cacheAutofillProfiles replaces it on every successful
     * refresh and logout wipes it.
     */
    private val autofillCache = appContext.getSharedPreferences("idfw_autofill_cache_v151", Context.MODE_PRIVATE)
    /**
     * Resolved once at construction. request joins each path to it as plain text with no
     * separator, so the paths used here supply their own leading slash.
     */
    private val baseUrl = ApiContract.baseUrl(appContext)

    /**
     * Checks only whether cookies exist locally, not whether the server still accepts them. A
     * stale session shows up as a 401 on the next request, which then clears the store.
     */
    suspend fun hasStoredSession(): Boolean = store.load() != null

    suspend fun login(email: String, password: String): CompanionSnapshot {
        val payload = JSONObject()
            .put("email", email)
            .put("password", password)
        // Sent without cookies because none exist yet. The reply body is ignored: the session
        // comes from the Set-Cookie headers that request captures, and refresh depends on those. A
        // failed login throws here, so refresh never runs.
        request("POST", "/api/auth/login", payload, authenticated = false)
        return refresh()
    }

    /**
     * Uses whatever session is already stored. With none, the first request throws ApiException
     * 401 before any network I/O.
     */
    suspend fun restore(): CompanionSnapshot = refresh()

    suspend fun logout() {
        try {
            // A POST with no body, so request still writes an empty JSON body along with the CSRF
            // header.
            request("POST", "/api/auth/logout", csrf = true)
        } finally {
            // Runs in finally, so the device ends signed out even when the server call fails. Any
            // exception still propagates after the local session and autofill cache are cleared.
            store.clear()
            autofillCache.edit().clear().apply()
        }
    }

    /**
     * The calls run one after another. /api/me and /api/capsules use request, so either one
     * failing aborts the whole refresh. The other five use safeRequest: if one fails it becomes
     * null, and its part of the snapshot falls back to defaults.
     */
    suspend fun refresh(): CompanionSnapshot = withContext(Dispatchers.IO) {
        val me = request("GET", "/api/me")
        val account = UserAccount(
            id = me.optString("id"),
            email = me.optString("email"),
            displayName = me.optString("display_name").ifBlank { me.optString("email") },
            role = me.optString("role"),
            planCode = me.optString("plan_code", "free")
        )
        val capsules = request("GET", "/api/capsules")
        val identity = safeRequest("GET", "/api/identity-shield")
        val dataShield = safeRequest("GET", "/api/data-shield")
        val phone = safeRequest("GET", "/api/phone/cost/status")
        val leak = safeRequest("GET", "/api/leak-watch/status")
        val promo = safeRequest("GET", "/api/promo/status")
        // Sent with authenticated = false, so no Cookie header is attached even when a session
        // exists.
        val update = safeRequest("GET", ApiContract.APP_UPDATE, authenticated = false)

        // A reply without "items" gives no capsule profiles, but data-shield domains can still
        // appear as observed-only entries.
        val profiles = parseProfiles(capsules.optJSONArray("items") ?: JSONArray(), identity, phone, dataShield)
        val phoneCenter = parsePhoneCenter(phone)
        // Runs even when the identity or phone call failed. In that case the cached entries have
        // empty name and phone fields.
        cacheAutofillProfiles(profiles, phoneCenter)
        val leakAlerts = parseLeakAlerts(leak)
        // Parsed alerts take precedence: if any exist, unread is counted locally from their seen
        // flags and server counters are ignored. Example: three alerts, one with seen_at set,
        // gives 2. Otherwise the first of unread, unread_count or total present at the top level
        // is used.
        val leakUnread = when {
            leakAlerts.isNotEmpty() -> leakAlerts.count { !it.seen }
            leak == null -> 0
            leak.has("unread") -> leak.optInt("unread", 0)
            leak.has("unread_count") -> leak.optInt("unread_count", 0)
            leak.has("total") -> leak.optInt("total", 0)
            else -> 0
        }

        CompanionSnapshot(
            user = account,
            profiles = profiles,
            leakCount = leakUnread,
            leakAlerts = leakAlerts,
            phone = phoneCenter,
            promo = parsePromoStatus(promo),
            update = parseUpdateInfo(update)
        )
    }

    suspend fun createCapsule(serviceName: String, domain: String) {
        // Always requests only the email data flag and a fixed note. The reply is discarded, so
        // callers must refresh to see the new capsule.
        request(
            "POST",
            "/api/capsules",
            JSONObject()
                .put("service_name", serviceName)
                .put("domain", domain)
                .put("data_flags", JSONArray().put("email"))
                .put("notes", "Créé depuis ACMESHIELD"),
            csrf = true
        )
    }

    suspend fun deleteCapsule(profileId: String) {
        request("DELETE", ApiContract.deleteCapsule(profileId), csrf = true)
    }

    suspend fun rotate(profileId: String, type: ShieldType) {
        // Only EMAIL and IDENTITY map to an endpoint. Every other type fails locally with a 409
        // ApiException that carries a user-facing message, and no network call is made.
        when (type) {
            ShieldType.EMAIL -> request("POST", ApiContract.rotateCapsule(profileId), csrf = true)
            ShieldType.IDENTITY -> request("POST", ApiContract.rotateName(profileId), csrf = true)
            ShieldType.PHONE -> throw ApiException(409, "Choisis Privacy Number ou Trace Slot dans Phone Shield.")
            ShieldType.ADDRESS -> throw ApiException(409, "L'adresse se configure avec une stratégie.")
            else -> throw ApiException(409, "Rotation non disponible pour cette protection.")
        }
    }

    suspend fun kill(profileId: String, type: ShieldType) {
        // Only EMAIL shields can be revoked here. PHONE and every other type throw 409 without
        // contacting the server.
        when (type) {
            ShieldType.EMAIL -> request("POST", ApiContract.revokeCapsule(profileId), csrf = true)
            ShieldType.PHONE -> throw ApiException(409, "Le KILL téléphone est réservé à un Trace Slot.")
            else -> throw ApiException(409, "Le KILL n'est pas disponible pour cette protection.")
        }
    }

    suspend fun generateName(profileId: String) {
        request("POST", ApiContract.generateName(profileId), csrf = true)
    }

    suspend fun setAddressStrategy(profileId: String, strategy: String) {
        request(
            "POST",
            ApiContract.address(profileId),
            JSONObject().put("strategy", strategy),
            csrf = true
        )
    }

    suspend fun reviewDataShield(dataProfileId: String, states: Map<String, String>) {
        val payload = JSONObject()
        // Drops entries whose value is not in AllowedReviewStates; keys are not checked. Example:
        // {"email":"real","phone":"maybe"} sends only email. If every entry is dropped, an empty
        // states object is still posted.
        val clean = states
            .filterValues { it in AllowedReviewStates }
        payload.put("states", JSONObject(clean))
        request(
            "POST",
            ApiContract.reviewDataProfile(dataProfileId),
            payload,
            csrf = true
        )
    }

    suspend fun activatePrivacyNumber() {
        request("POST", "/api/phone/cost/privacy/activate", csrf = true)
    }

    suspend fun rotatePrivacyNumber() {
        request("POST", "/api/phone/cost/privacy/rotate", csrf = true)
    }

    suspend fun bindPrivacy(profileId: String) {
        request("POST", ApiContract.phonePrivacyBind(profileId), csrf = true)
    }

    suspend fun bindTrace(profileId: String) {
        request("POST", ApiContract.phoneTraceBind(profileId), csrf = true)
    }

    suspend fun rotateTrace(profileId: String) {
        request("POST", ApiContract.phoneTraceRotate(profileId), csrf = true)
    }

    suspend fun revokeTrace(profileId: String) {
        request("POST", ApiContract.phoneTraceRevoke(profileId), csrf = true)
    }

    suspend fun markPhoneMessageRead(messageId: String) {
        request("POST", ApiContract.phoneInboxRead(messageId), csrf = true)
    }

    suspend fun deletePhoneMessage(messageId: String) {
        request("POST", ApiContract.phoneInboxDelete(messageId), csrf = true)
    }

    suspend fun markLeakSeen(alert: LeakAlert) {
        request(
            "POST",
            "/api/leak-watch/seen",
            JSONObject()
                .put("profile_id", alert.profileId.toIntOrNull() ?: 0)
                .put("breach_name", alert.breachName),
            csrf = true
        )
    }

    suspend fun markAllLeaksSeen() {
        request("POST", "/api/leak-watch/seen-all", csrf = true)
    }

    suspend fun redeemPromo(code: String): PromoStatus {
        // Only surrounding whitespace is removed. Fields missing from the reply become empty
        // strings in the returned status.
        val payload = JSONObject().put("code", code.trim())
        val promo = request("POST", "/api/promo/redeem", payload, csrf = true)
        return PromoStatus(
            planCode = promo.optString("plan_code"),
            giftPlanCode = promo.optString("gift_plan_code"),
            planExpiresAt = promo.optString("plan_expires_at")
        )
    }

    suspend fun changePassword(currentPassword: String, newPassword: String) {
        request(
            "POST",
            "/api/account/password",
            JSONObject()
                .put("current_password", currentPassword)
                .put("new_password", newPassword),
            csrf = true
        )
    }

    suspend fun exportAccount(): String {
        // Pretty-printed with a two-space indent. A reply that is not a JSON object reaches this
        // point as an empty object, so "{}" is returned.
        return request("GET", "/api/account/export").toString(2)
    }

    /**
     * Runs on the Default dispatcher and passes this repository to checkPasswordBody together with
     * the password.
     */
    suspend fun checkPassword(password: String): PasswordCheckResult = withContext(Dispatchers.Default) {
        checkPasswordBody(password, this@RealRepository)
    }

    /**
     * Any exception from request, including ApiException, becomes null. This call never sends a
     * body or a CSRF header. A 401 swallowed here has already cleared the stored session inside
     * request.
     */
    private suspend fun safeRequest(
        method: String,
        path: String,
        authenticated: Boolean = true
    ): JSONObject? = runCatching {
        request(method, path, authenticated = authenticated)
    }.getOrNull()

    internal suspend fun request(
        method: String,
        path: String,
        body: JSONObject? = null,
        authenticated: Boolean = true,
        csrf: Boolean = false
    ): JSONObject = withContext(Dispatchers.IO) {
        val url = URL(baseUrl + path)
        // openConnection does not connect. The request is sent later, when responseCode is first
        // read.
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Connect timeout is 15 seconds and read timeout 25 seconds; both are in milliseconds.
            connectTimeout = 15_000
            readTimeout = 25_000
            // Redirects are not followed, so a 3xx reply is treated as a non-2xx code and raises
            // ApiException.
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "ACMESHIELD/2.7.2 Android")
        }
        val cookies = if (authenticated) store.load() else null
        // An authenticated call without stored cookies fails here with 401, before any bytes are
        // sent.
        if (authenticated && cookies == null) throw ApiException(401, "Connexion requise")
        if (cookies != null) {
            // Both cookies go in one header. The CSRF header repeats the CSRF cookie value and is
            // only added for state-changing calls that set csrf = true.
            conn.setRequestProperty("Cookie", "idfw_saas_session=${cookies.session}; idfw_saas_csrf=${cookies.csrf}")
            if (csrf) conn.setRequestProperty("x-csrf-token", cookies.csrf)
        }
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        } else if (method == "POST" || method == "PUT" || method == "PATCH") {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.outputStream.use { it.write(ByteArray(0)) }
        }

        val code = conn.responseCode
        // Cookies are captured before the status is checked, so login's Set-Cookie is stored and
        // renewed cookies on error replies are also kept.
        captureSessionCookies(conn)
        // An error reply with no error stream reads as an empty string. disconnect runs even if
        // reading throws.
        val text = try {
            if (code in 200..299) conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            else conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        } finally {
            conn.disconnect()
        }
        if (code !in 200..299) {
            // A 401 wipes the session just saved by captureSessionCookies, so hasStoredSession
            // returns false afterwards.
            if (code == 401) store.clear()
            // Uses the server's non-blank "detail" text when the error body is a JSON object that
            // has one. Example: a 403 with {"detail":"Forbidden"} gives ApiException(403,
            // "Forbidden"), and an HTML error page gives the generic message with the code.
            val detail = runCatching { JSONObject(text).optString("detail").takeIf { it.isNotBlank() } }
                .getOrNull() ?: "Erreur serveur HTTP $code"
            throw ApiException(code, detail)
        }
        // A blank body or one that does not parse as a JSON object (a top-level array, for
        // example) gives an empty object. Callers then see missing keys instead of an exception.
        if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }.getOrDefault(JSONObject())
    }

    /**
     * Starts from the stored values, so a response that sets only one of the two cookies keeps the
     * other. Blank values never overwrite a stored one.
     */
    private fun captureSessionCookies(conn: HttpURLConnection) {
        val stored = store.load()
        var session: String = stored?.session.orEmpty()
        var csrf: String = stored?.csrf.orEmpty()
        conn.headerFields
            .filterKeys { it.equals("Set-Cookie", ignoreCase = true) }
            .values
            .flatMap { it ?: emptyList() }
            .forEach { cookie ->
                val first = cookie.substringBefore(';')
                // substringBefore('=', "") returns "" when there is no '=', so a malformed entry
                // matches no key. Attributes after the first ';' are dropped. Example:
                // "idfw_saas_csrf=abc; Path=/" gives the key idfw_saas_csrf and the value abc.
                val key = first.substringBefore('=', "").trim()
                val value = first.substringAfter('=', "").trim()
                when (key) {
                    "idfw_saas_session" -> if (value.isNotBlank()) session = value
                    "idfw_saas_csrf" -> if (value.isNotBlank()) csrf = value
                }
            }
        // Saves only when both parts are known. This runs on every response, so the store is
        // rewritten even when nothing changed.
        if (session.isNotBlank() && csrf.isNotBlank()) {
            store.save(SessionCookies(session, csrf))
        }
    }

    private fun cacheAutofillProfiles(profiles: List<SiteProfile>, phoneCenter: PhoneCenterStatus) {
        val items = JSONArray()
        // Observed-only and inactive profiles are left out, so the cache holds only active
        // capsules.
        profiles
            .filter { !it.observedOnly && it.active }
            .forEach { profile ->
                val fullName = profile.autofillValue(ShieldType.IDENTITY)
                // Splits at the first space. "first middle last" gives first "first" and last
                // "middle last"; a single word gives an empty last name.
                val firstName = fullName.substringBefore(' ').trim()
                val lastName = fullName.substringAfter(' ', "").trim()
                items.put(
                    JSONObject()
                        .put("capsule_id", profile.capsuleId ?: profile.id)
                        .put("service_name", profile.title)
                        .put("domain", profile.domain)
                        .put("email", profile.autofillValue(ShieldType.EMAIL))
                        .put("full_name", fullName)
                        .put("first_name", firstName)
                        .put("last_name", lastName)
                        .put(
                            "phone",
                            profile.autofillValue(ShieldType.PHONE).ifBlank { phoneCenter.privacyNumber }
                        )
                )
            }
        // The whole cache is replaced on each call. The timestamp is in epoch milliseconds, and
        // apply writes asynchronously.
        val payload = JSONObject()
            .put("version", 1)
            .put("updated_at", System.currentTimeMillis())
            .put("items", items)
            .toString()
        autofillCache.edit().putString("profiles_json", payload).apply()
    }

    /**
     * Returns the value of the first active shield of that type with a non-blank value, or "" if
     * there is none.
     */
    private fun SiteProfile.autofillValue(type: ShieldType): String =
        shields.firstOrNull { it.type == type && it.active && it.value.isNotBlank() }?.value.orEmpty()

    /**
     * Identity and phone data are joined to capsules by capsule id, and data-shield profiles by
     * normalized domain. Data-shield domains that match no capsule become observed-only entries.
     * Results are sorted before returning.
     */
    private fun parseProfiles(
        items: JSONArray,
        identity: JSONObject?,
        phone: JSONObject?,
        dataShield: JSONObject?
    ): List<SiteProfile> {
        val identityObjects = mutableListOf<JSONObject>()
        // The reply is flattened, so any object at any depth that carries a capsule_id counts. A
        // later object with the same id overwrites an earlier one.
        identity?.let { collectObjects(it, identityObjects) }

        val phoneObjects = mutableListOf<JSONObject>()
        phone?.let { collectObjects(it, phoneObjects) }

        val namesByCapsule = mutableMapOf<String, String>()
        val strategyByCapsule = mutableMapOf<String, String>()
        identityObjects.forEach { item ->
            val id = item.capsuleId() ?: return@forEach
            val first = item.optString("first_name")
            val last = item.optString("last_name")
            if (first.isNotBlank() || last.isNotBlank()) {
                // Blank parts are skipped, so only a first name gives just that name, with no
                // trailing space.
                namesByCapsule[id] = listOf(first, last).filter { it.isNotBlank() }.joinToString(" ")
            }
            val strategy = item.optString("strategy")
            // Whether a strategy exists decides later whether the capsule gets an address shield
            // at all.
            if (strategy.isNotBlank()) strategyByCapsule[id] = strategy
        }

        val phoneByCapsule = mutableMapOf<String, ShieldItem>()
        phoneObjects.forEach { item ->
            val id = item.capsuleId() ?: return@forEach
            val number = item.firstString("phone_number", "number")
            val status = item.optString("status")
            val modeRaw = item.firstString("mode", "assignment_kind").lowercase()
            // Entries without a number, or whose status is "revoked" in any letter case, are
            // ignored.
            if (number.isBlank() || status.lowercase() == "revoked") return@forEach
            // Only trace-mode numbers are marked rotatable and killable, which matches kill and
            // rotate refusing to act on PHONE here.
            val isTrace = modeRaw == "trace"
            val modeName = when (modeRaw) {
                "trace" -> "Trace Slot"
                "privacy" -> "Privacy Number"
                else -> "Phone Shield"
            }
            phoneByCapsule[id] = ShieldItem(
                id = "$id:phone",
                type = ShieldType.PHONE,
                label = modeName,
                value = number,
                maskedValue = maskPhone(number),
                active = true,
                rotatable = isTrace,
                killable = isTrace,
                mode = modeRaw,
                status = status
            )
        }

        val dataByDomain = mutableMapOf<String, JSONObject>()
        val dataItems = dataShield?.optJSONArray("profiles") ?: JSONArray()
        for (i in 0 until dataItems.length()) {
            val item = dataItems.optJSONObject(i) ?: continue
            val domain = normalizeDomain(item.optString("domain"))
            // Entries with a blank domain are skipped, and a later duplicate domain replaces the
            // earlier one.
            if (domain.isNotBlank()) dataByDomain[domain] = item
        }

        val result = mutableListOf<SiteProfile>()
        val seenDomains = mutableSetOf<String>()

        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            // Capsules without a usable id are skipped entirely.
            val id = jsonId(item.opt("id")) ?: continue
            // A missing domain becomes "site-<id>", which normally matches no data-shield domain.
            val rawDomain = item.optString("domain").ifBlank { "site-$id" }
            val domain = normalizeDomain(rawDomain)
            // Marks the domain so the loop over observed-only entries does not list this data
            // profile a second time.
            seenDomains += domain
            val dataProfile = dataByDomain[domain]
            // Title fallback order: capsule service_name, then the data profile's service_name,
            // then the first domain label with a capital first letter. Example: "shop.example.com"
            // gives "Shop".
            val title = item.optString("service_name").ifBlank {
                dataProfile?.optString("service_name")?.takeIf { it.isNotBlank() }
                    ?: rawDomain.substringBefore('.').replaceFirstChar { it.uppercase() }
            }
            val incidents = item.optInt("incident_count", 0)
            // Active only when status is exactly "active" or absent.
            val active = item.optString("status", "active") == "active"
            val shields = mutableListOf<ShieldItem>()
            val alias = item.optString("alias_email")
            // All three flags of the email shield follow the capsule's active state.
            if (alias.isNotBlank()) shields += ShieldItem("$id:email", ShieldType.EMAIL, "Masquer mon email", alias, mask(alias), active, active, active)
            namesByCapsule[id]?.let { name ->
                shields += ShieldItem("$id:name", ShieldType.IDENTITY, "Masquer mon vrai nom", name, maskName(name), active, active, false)
            }
            // "unknown" is also stored as addressStrategy when no address shield exists.
            val addressStrategy = strategyByCapsule[id] ?: "unknown"
            // Value and masked value are the same label, since the text shows no real address.
            if (strategyByCapsule.containsKey(id)) {
                val address = addressToString(addressStrategy)
                shields += ShieldItem("$id:address", ShieldType.ADDRESS, "Protéger mon adresse", address, address, active, false, false)
            }
            // The phone shield built above is reused with a per-site label.
            phoneByCapsule[id]?.let { shields += it.copy(label = "Masquer mon numéro") }

            val categories = dataProfile.toDataCategoryList()
            val dataExposureScore = dataProfile?.optInt("exposure_score", 0) ?: 0
            val detectionCount = dataProfile?.optInt("detection_count", 0) ?: 0
            val dataProfileId = dataProfile?.let { jsonId(it.opt("id")) }
            // First match wins. Incidents first ("1 incident", "2 incidents"), then exposure of 50
            // or more, then any tracked data profile, then the active flag. Example: 2 incidents
            // with a score of 80 gives "2 incidents".
            val rawStatus = when {
                incidents > 0 -> "$incidents incident${if (incidents > 1) "s" else ""}"
                dataExposureScore >= 50 -> "Exposition élevée · $dataExposureScore%"
                dataProfile != null -> "Données suivies · $dataExposureScore%"
                active -> "Protection active"
                else -> "Protection coupée"
            }
            // Prefers provider_last_used and falls back to updated_at, formatted by humanDate.
            val lastActive = item.optString("provider_last_used").ifBlank { item.optString("updated_at") }
            result += SiteProfile(
                id = id,
                domain = rawDomain,
                title = title,
                category = if (dataProfile != null) "Protection + données suivies" else "Site protégé",
                riskLabel = rawStatus,
                lastUsed = lastActive.humanDate(),
                shields = shields,
                active = active,
                incidentCount = incidents,
                emailsForwarded = item.optInt("provider_emails_forwarded", 0),
                emailsBlocked = item.optInt("provider_emails_blocked", 0),
                providerActive = if (item.has("provider_active")) item.optBoolean("provider_active") else null,
                providerName = item.optString("provider"),
                providerLastUsed = item.optString("provider_last_used"),
                createdAt = item.optString("created_at"),
                updatedAt = item.optString("updated_at"),
                capsuleId = id,
                dataProfileId = dataProfileId,
                observedOnly = false,
                exposureScore = dataExposureScore,
                detectionCount = detectionCount,
                dataCategories = categories,
                addressStrategy = addressStrategy
            )
        }

        // Domaines observés par DATA Shield mais pas encore associés à une capsule.
        dataByDomain.forEach { (domain, dataProfile) ->
            if (domain in seenDomains) return@forEach
            // Falls back to the normalized domain when the data profile has no id. The "data:"
            // prefix added below marks these ids as observed-only.
            val dataProfileId = jsonId(dataProfile.opt("id")) ?: domain
            val title = dataProfile.optString("service_name").ifBlank {
                domain.substringBefore('.').replaceFirstChar { it.uppercase() }
            }
            val cats = dataProfile.toDataCategoryList()
            val detected = cats.count { it.detected }
            val score = dataProfile.optInt("exposure_score", 0)
            // At a score of 50 or more the high-exposure label wins. Otherwise the label counts
            // categories flagged as detected, e.g. "3 donnée(s) détectée(s) · 20%".
            val rawStatus = if (score >= 50) "Exposition élevée · $score%" else "$detected donnée(s) détectée(s) · $score%"
            result += SiteProfile(
                id = "data:$dataProfileId",
                domain = domain,
                title = title,
                category = "Données observées",
                riskLabel = rawStatus,
                lastUsed = dataProfile.optString("last_detected_at").ifBlank { dataProfile.optString("updated_at") }.humanDate(),
                shields = emptyList(),
                active = false,
                incidentCount = 0,
                emailsForwarded = 0,
                emailsBlocked = 0,
                providerActive = null,
                providerName = "",
                providerLastUsed = "",
                createdAt = "",
                updatedAt = "",
                dataProfileId = dataProfileId,
                observedOnly = true,
                exposureScore = score,
                detectionCount = dataProfile.optInt("detection_count", 0),
                dataCategories = cats
            )
        }

        // false sorts before true, so capsule profiles come first. Then more incidents come first,
        // then titles ignoring case. Example: a capsule with 0 incidents sorts before any
        // observed-only entry, even one whose title comes first alphabetically.
        return result.sortedWith(
            compareBy<SiteProfile> { it.observedOnly }
                .thenByDescending { it.incidentCount }
                .thenBy { it.title.lowercase() }
        )
    }

    /**
     * A null receiver or a missing categories array gives an empty list. Entries that are not
     * objects are skipped, and a label falls back to the key.
     */
    private fun JSONObject?.toDataCategoryList(): List<DataCategoryState> {
        val cats = this?.optJSONArray("categories") ?: return emptyList()
        return (0 until cats.length()).mapNotNull { index ->
            val item = cats.optJSONObject(index) ?: return@mapNotNull null
            DataCategoryState(
                key = item.optString("key"),
                label = item.optString("label").ifBlank { item.optString("key") },
                state = item.optString("state", "unknown"),
                detected = item.optBoolean("detected", false),
                weight = item.optInt("weight", 0)
            )
        }
    }

    private fun parsePhoneCenter(phone: JSONObject?): PhoneCenterStatus {
        if (phone == null) return PhoneCenterStatus()
        // collectObjects adds the root first, so every first* lookup below checks the top level
        // before nested objects, depth-first.
        val objects = mutableListOf<JSONObject>().also { target -> collectObjects(phone, target) }
        // A top-level true wins. Otherwise the first object found with the key decides.
        val locked = phone.optBoolean("locked", false) || objects.firstBool("locked") == true
        val requiredPlan = phone.optString("required_plan").ifBlank {
            // A predicate that always passes means the first non-blank value anywhere in the reply
            // is used.
            objects.firstNonBlank("required_plan") { true }
        }
        // privacy_number may be an object, a string or absent. The string "null" is how optString
        // renders a JSON null, so it counts as no number.
        val privacyNumberValue = when (val value = phone.opt("privacy_number")) {
            is JSONObject -> value.firstString("phone_number", "number")
            is String -> value.takeUnless { it == "null" }.orEmpty()
            else -> ""
        }.ifBlank {
            // Objects whose kind is privacy are searched first. If none has a number,
            // firstNonBlank falls back to any object with one.
            objects.firstNonBlank("phone_number", "number") {
                it.firstString("assignment_kind", "mode").equals("privacy", ignoreCase = true)
            }
        }
        // The inbox is read only from the top level, never from nested objects.
        val inbox = phone.optJSONArray("inbox") ?: JSONArray()
        return PhoneCenterStatus(
            available = !locked,
            locked = locked,
            requiredPlan = requiredPlan,
            providerReady = phone.optBoolean("provider_ready", false) || objects.firstBool("provider_ready") == true,
            privacyNumber = privacyNumberValue,
            privacySites = objects.firstInt("privacy_sites", "sites", "bound_sites"),
            traceUsed = objects.firstInt("trace_slots_used", "trace_used"),
            traceLimit = objects.firstInt("trace_slots_total", "trace_limit", "trace_slots_limit"),
            traceLocked = phone.optBoolean("trace_locked", false) || objects.firstBool("trace_locked") == true,
            needsUpdate = objects.firstInt("privacy_needs_update", "needs_update", "needs"),
            unread = objects.firstInt("inbox_unread", "unread", "unread_count"),
            retentionMinutes = objects.firstInt("sms_retention_minutes", "retention_minutes").takeIf { it > 0 } ?: 10,
            inbox = parsePhoneInbox(inbox)
        )
    }

    private fun parsePhoneInbox(items: JSONArray): List<PhoneMessage> =
        (0 until items.length()).mapNotNull { index ->
            val item = items.optJSONObject(index) ?: return@mapNotNull null
            // Messages without a usable id are dropped.
            val id = jsonId(item.opt("id")) ?: return@mapNotNull null
            PhoneMessage(
                id = id,
                type = item.optString("type"),
                phoneNumber = item.optString("phone_number"),
                mode = item.optString("mode"),
                serviceName = item.optString("service_name").ifBlank { "Phone Shield" },
                domain = item.optString("domain"),
                senderMasked = item.optString("sender_masked"),
                body = item.optString("body"),
                otp = item.optString("otp"),
                read = item.optBoolean("read", false),
                createdAt = item.optString("created_at"),
                expiresAt = item.optString("expires_at")
            )
        }

    private fun parseLeakAlerts(root: JSONObject?): List<LeakAlert> {
        if (root == null) return emptyList()
        // Every object anywhere in the reply that has a breach_name becomes an alert, whatever its
        // nesting.
        val objects = mutableListOf<JSONObject>().also { collectObjects(root, it) }
        return objects
            .mapNotNull { obj ->
                val breach = obj.optString("breach_name").takeUnless { it.isBlank() || it == "null" } ?: return@mapNotNull null
                val profileId = jsonId(obj.opt("profile_id")).orEmpty()
                // Without an id the key is "profileId:breach", which may have an empty profile
                // part.
                val id = jsonId(obj.opt("id")) ?: "$profileId:$breach"
                LeakAlert(
                    id = id,
                    profileId = profileId,
                    breachName = breach,
                    serviceName = obj.optString("service_name").ifBlank { obj.optString("title") },
                    domain = obj.optString("domain"),
                    firstDetectedAt = obj.optString("first_detected_at"),
                    seen = obj.optString("seen_at").isNotBlank() && obj.optString("seen_at") != "null"
                )
            }
            .associateBy { it.id }
            .values
            .toList()
    }

    private fun parsePromoStatus(root: JSONObject?): PromoStatus {
        // A failed or missing promo call gives default status values.
        if (root == null) return PromoStatus()
        return PromoStatus(
            planCode = root.optString("plan_code"),
            giftPlanCode = root.optString("gift_plan_code"),
            planExpiresAt = root.optString("plan_expires_at")
        )
    }

    private fun parseUpdateInfo(root: JSONObject?): UpdateInfo {
        if (root == null) return UpdateInfo()
        // A missing version_code reads as 0, which is never newer than the installed build, so no
        // update is offered.
        val code = root.optInt("version_code", 0)
        return UpdateInfo(
            versionName = root.optString("version_name"),
            versionCode = code,
            apkUrl = root.optString("apk_url").ifBlank { root.optString("apk") },
            sha256 = root.optString("sha256"),
            publishedAt = root.optString("published_at"),
            // Newer than the installed build.
            available = code > BuildConfig.VERSION_CODE
        )
    }

    /**
     * Depth-first pre-order walk: an object is added before its children. Arrays contribute only
     * the objects they contain, and other values are ignored.
     */
    private fun collectObjects(value: Any?, out: MutableList<JSONObject>) {
        when (value) {
            is JSONObject -> {
                out += value
                value.keys().forEach { collectObjects(value.opt(it), out) }
            }
            is JSONArray -> for (i in 0 until value.length()) collectObjects(value.opt(i), out)
        }
    }

    /**
     * Whole numbers become text, and other numbers are truncated: 12.7 gives "12". Blank strings,
     * the text "null", booleans and JSON null give null.
     */
    private fun jsonId(value: Any?): String? {
        return when (value) {
            is Int -> value.toString()
            is Long -> value.toString()
            is Number -> value.toLong().toString()
            is String -> value.takeUnless { it.isBlank() || it == "null" }
            else -> null
        }
    }

    private fun JSONObject.capsuleId(): String? = jsonId(opt("capsule_id"))

    /**
     * Keys are tried in the given order, and the first value that is neither blank nor "null"
     * wins; otherwise the result is "".
     */
    private fun JSONObject.firstString(vararg keys: String): String {
        keys.forEach { key ->
            val value = optString(key)
            if (value.isNotBlank() && value != "null") return value
        }
        return ""
    }

    /**
     * Objects are scanned in list order and keys in argument order within each object. Numeric
     * strings are parsed, and other strings are skipped. Returns 0 when nothing matches, so an
     * absent value and a real zero look the same.
     */
    private fun List<JSONObject>.firstInt(vararg keys: String): Int {
        for (obj in this) {
            for (key in keys) {
                if (!obj.has(key)) continue
                val value = obj.opt(key)
                when (value) {
                    is Number -> return value.toInt()
                    is String -> value.toIntOrNull()?.let { return it }
                }
            }
        }
        return 0
    }

    private fun List<JSONObject>.firstBool(key: String): Boolean? {
        // The first object that has the key decides, even if its value is not a boolean;
        // optBoolean then gives false unless the value is true or "true".
        for (obj in this) if (obj.has(key)) return obj.optBoolean(key)
        return null
    }

    /**
     * Two passes: objects that satisfy the predicate are searched first, then all objects. The
     * result is "" when no value is found.
     */
    private fun List<JSONObject>.firstNonBlank(vararg keys: String, predicate: (JSONObject) -> Boolean): String {
        val preferred = this.filter(predicate)
        for (obj in preferred) {
            for (key in keys) {
                val value = obj.optString(key)
                if (value.isNotBlank() && value != "null") return value
            }
        }
        for (obj in this) {
            for (key in keys) {
                val value = obj.optString(key)
                if (value.isNotBlank() && value != "null") return value
            }
        }
        return ""
    }

    private fun normalizeDomain(value: String): String = value
        .trim()
        .lowercase()
        .removePrefix("https://")
        .removePrefix("http://")
        .substringBefore("/")
        .removePrefix("www.")

    private fun mask(value: String): String {
        return when {
            value.contains("@") -> value.substringBefore("@").take(1) + "•••••••@" + value.substringAfter("@")
            value.length <= 8 -> "••••••"
            else -> value.take(3) + "••••" + value.takeLast(3)
        }
    }

    private fun maskName(value: String): String = value.split(" ").filter { it.isNotBlank() }.joinToString(" ") {
        // Each word keeps its first letter followed by at least two dots. Example: "Li" gives
        // "L••" and "Maria" gives "M••••".
        it.take(1) + "•".repeat((it.length - 1).coerceAtLeast(2))
    }

    /**
     * Numbers longer than 6 characters keep the first four and last two, e.g. "+1234567890" gives
     * "+123 •• •• •• 90". Shorter numbers become a fixed mask.
     */
    private fun maskPhone(value: String): String = when {
        value.length > 6 -> value.take(4) + " •• •• •• " + value.takeLast(2)
        else -> "••••••"
    }

    /**
     * Known strategies are matched ignoring case, and "requested" and "unknown" share a label. Any
     * other value keeps its original case, with underscores turned into spaces and the first
     * letter capitalized: "home_office" gives "Home office".
     */
    private fun addressToString(strategy: String): String = when (strategy.lowercase()) {
        "real" -> "Adresse réelle"
        "locker" -> "Consigne / locker"
        "requested" -> "À définir"
        "unknown" -> "À définir"
        "not_shared" -> "Adresse non communiquée"
        "pickup" -> "Point relais"
        else -> strategy.replace('_', ' ').replaceFirstChar { it.uppercase() }
    }

    private fun String.humanDate(): String {
        if (isBlank()) return "Synchronisé"
        // Keeps the part before 'T'. Example: "YYYY-MM-DDThh:mm" gives "DD/MM/YYYY". Only the
        // digit pattern is checked, not whether the month or day is in range. Blank or unmatched
        // input gives "Synchronisé".
        val raw = substringBefore('T')
        return if (raw.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) {
            val parts = raw.split("-")
            "${parts[2]}/${parts[1]}/${parts[0]}"
        } else "Synchronisé"
    }

    companion object {
        /**
         * The only state values reviewDataShield sends to the server.
         */
        private val AllowedReviewStates = setOf("real", "protected", "not_shared", "unknown")
    }
}
