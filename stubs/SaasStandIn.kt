// Stand-in for the identity-firewall SaaS API, for tests only: a small in-memory server on 127.0.0.1
// that does the real work (sessions, CSRF, capsules, shields, phone, leaks, promo) from stubs/seed.json.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * Plans in PhonePlans unlock Phone Shield; any other plan (e.g. "free") is locked and needs "plus".
 * exposure_score = sum of the weights of detected categories whose state is real or unknown, capped at 100.
 * Promo codes exist only once a test registered them, and each can be redeemed once; a redeemed
 * code is the gift plan, and the account's plan becomes it unless the account already has a higher one.
 */
class SaasStandIn(seed: File = File("stubs/seed.json")) {
    private val db = JSONObject(seed.readText())
    private val sessions = mutableMapOf<String, String>()
    private val promoCodes = mutableMapOf<String, Pair<String, String>>()
    private val random = SecureRandom()
    private val leaked = File(seed.parentFile, "leaked-passwords.txt").readLines().filter { ':' in it }
        .associate { sha1(it.substringBeforeLast(':')) to it.substringAfterLast(':').trim().toInt() }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        db.list("data_profiles").forEach { score(it) }
        server.createContext("/") { ex -> synchronized(this) { handle(ex) } }
    }

    fun start(): SaasStandIn = apply { server.start() }

    fun stop() = server.stop(0)

    /** A deep copy of the whole server state (account, capsules, names, addresses, data_profiles, phone, alerts). */
    fun state(): JSONObject = synchronized(this) { JSONObject(db.toString()) }

    /** Ends every server-side session, as an expiry or a server restart would. */
    fun expireSessions() = synchronized(this) { sessions.clear() }

    fun registerPromoCode(code: String, planCode: String, expiresAt: String) = synchronized(this) {
        promoCodes[code.trim().uppercase()] = planCode to expiresAt
    }

    fun setPlan(planCode: String) {
        synchronized(this) { account.put("plan_code", planCode) }
    }

    /** Takes the privacy number back, as if it had never been activated. */
    fun dropPrivacyNumber() {
        synchronized(this) { phone.put("privacy_number", JSONObject.NULL) }
    }

    private class Fail(val code: Int, message: String) : Exception(message)

    private fun fail(code: Int, message: String): Nothing = throw Fail(code, message)

    private fun handle(ex: HttpExchange) {
        val (code, body) = try {
            200 to route(ex)
        } catch (e: Fail) {
            e.code to JSONObject().put("detail", e.message)
        } catch (e: Exception) {
            500 to JSONObject().put("detail", "$e")
        }
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): JSONObject {
        val m = ex.requestMethod.uppercase()
        val path = ex.requestURI.path
        val text = ex.requestBody.bufferedReader(Charsets.UTF_8).readText()
        val b = if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }.getOrNull()
            ?: fail(400, "Corps JSON invalide.")
        // "*" matches one path segment and is handed to the handler as it[n].
        fun on(method: String, pattern: String): List<String>? {
            val have = path.trim('/').split('/')
            val want = pattern.trim('/').split('/')
            if (m != method || have.size != want.size || want.indices.any { want[it] != "*" && want[it] != have[it] }) return null
            return want.indices.filter { want[it] == "*" }.map { have[it] }
        }
        on("GET", "/downloads/companion-android-latest.json")?.let { return update() }
        on("POST", "/api/auth/login")?.let { return login(ex, b) }
        if (!path.startsWith("/api/")) fail(404, "Ressource introuvable.")
        val cookies = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }
            .associate { it.substringBefore('=').trim() to it.substringAfter('=', "").trim() }
        val session = cookies["idfw_saas_session"].orEmpty()
        val csrf = sessions[session] ?: fail(401, "Session expirée, reconnecte-toi.")
        if (m != "GET" && ex.requestHeaders.getFirst("x-csrf-token") != csrf) fail(403, "Jeton CSRF manquant ou invalide.")
        on("POST", "/api/auth/logout")?.let {
            sessions.remove(session)
            ex.responseHeaders.add("Set-Cookie", "idfw_saas_session=; Path=/; Max-Age=0")
            return ok()
        }
        on("GET", "/api/me")?.let { return me() }
        on("GET", "/api/capsules")?.let { return JSONObject().put("items", db.getJSONArray("capsules")) }
        on("POST", "/api/capsules")?.let { return createCapsule(b) }
        on("POST", "/api/capsules/*/rotate")?.let { return rotateCapsule(it[0]) }
        on("POST", "/api/capsules/*/revoke")?.let {
            capsule(it[0]).put("status", "revoked").put("provider_active", false).put("updated_at", now())
            return JSONObject().put("capsule", capsule(it[0]))
        }
        on("DELETE", "/api/capsules/*/delete")?.let { return deleteCapsule(it[0]) }
        on("GET", "/api/identity-shield")?.let {
            return JSONObject().put("names", db.getJSONArray("names")).put("addresses", db.getJSONArray("addresses"))
        }
        on("POST", "/api/identity-shield/name/capsules/*/generate")?.let { return name(it[0], rotate = false) }
        on("POST", "/api/identity-shield/name/capsules/*/rotate")?.let { return name(it[0], rotate = true) }
        on("POST", "/api/identity-shield/address/capsules/*")?.let { return address(it[0], b.optString("strategy")) }
        on("GET", "/api/data-shield")?.let { return JSONObject().put("profiles", db.getJSONArray("data_profiles")) }
        on("POST", "/api/data-shield/profiles/*/review")?.let { return review(it[0], b) }
        on("GET", "/api/phone/cost/status")?.let { return phoneStatus() }
        if (path.startsWith("/api/phone/") && locked()) fail(403, "Phone Shield demande l'offre Plus.")
        on("POST", "/api/phone/cost/privacy/activate")?.let { return privacy(activate = true) }
        on("POST", "/api/phone/cost/privacy/rotate")?.let { return privacy(activate = false) }
        on("POST", "/api/phone/cost/capsules/*/privacy")?.let {
            val number = phone.optJSONObject("privacy_number")?.optString("phone_number")
            return assign(it[0], "privacy", number ?: fail(409, "Active d'abord ton Privacy Number."))
        }
        on("POST", "/api/phone/cost/capsules/*/trace")?.let { return bindTrace(it[0]) }
        on("POST", "/api/phone/cost/capsules/*/trace/rotate")?.let { return trace(it[0], revoke = false) }
        on("POST", "/api/phone/cost/capsules/*/trace/revoke")?.let { return trace(it[0], revoke = true) }
        on("GET", "/api/phone/cost/inbox")?.let { return JSONObject().put("items", phone.getJSONArray("inbox")) }
        on("POST", "/api/phone/cost/inbox/*/read")?.let { message(it[0]).put("read", true); return ok() }
        on("POST", "/api/phone/cost/inbox/*/delete")?.let {
            message(it[0])
            phone.removeWhere("inbox") { msg -> msg.idAt("id") == it[0] }
            return ok()
        }
        on("GET", "/api/leak-watch/status")?.let { return leakStatus() }
        on("POST", "/api/leak-watch/seen")?.let {
            val alert = alerts().firstOrNull { a ->
                a.idAt("profile_id") == b.opt("profile_id")?.toString() && a.optString("breach_name") == b.optString("breach_name")
            } ?: fail(404, "Alerte introuvable.")
            if (alert.isNull("seen_at")) alert.put("seen_at", now())
            return leakStatus()
        }
        on("POST", "/api/leak-watch/seen-all")?.let {
            alerts().filter { a -> a.isNull("seen_at") }.forEach { a -> a.put("seen_at", now()) }
            return leakStatus()
        }
        on("GET", "/api/promo/status")?.let { return JSONObject(account, arrayOf("plan_code", "gift_plan_code", "plan_expires_at")) }
        on("POST", "/api/promo/redeem")?.let { return redeem(b.optString("code").trim().uppercase()) }
        on("POST", "/api/password-shield/range")?.let { return range(b.optString("prefix").uppercase()) }
        on("POST", "/api/account/password")?.let {
            if (b.optString("current_password") != account.getString("password")) fail(400, "Mot de passe actuel incorrect.")
            val next = b.optString("new_password")
            if (next.length < 10) fail(400, "Le nouveau mot de passe doit faire au moins 10 caractères.")
            account.put("password", next)
            return ok()
        }
        on("GET", "/api/account/export")?.let {
            val copy = JSONObject(db.toString()).put("exported_at", now())
            copy.getJSONObject("account").remove("password")
            listOf("update", "_comment").forEach { key -> copy.remove(key) }
            return copy
        }
        fail(404, "Route inconnue : $m $path")
    }

    private val account get() = db.getJSONObject("account")
    private val phone get() = db.getJSONObject("phone")

    private fun alerts() = db.list("alerts")

    private fun login(ex: HttpExchange, b: JSONObject): JSONObject {
        val known = b.optString("email").trim().equals(account.getString("email"), ignoreCase = true) &&
            b.optString("password") == account.getString("password")
        if (!known) fail(401, "Email ou mot de passe incorrect.")
        val (session, csrf) = token(32) to token(24)
        sessions[session] = csrf
        ex.responseHeaders.add("Set-Cookie", "idfw_saas_session=$session; Path=/; HttpOnly")
        ex.responseHeaders.add("Set-Cookie", "idfw_saas_csrf=$csrf; Path=/")
        return ok()
    }

    private fun me() = JSONObject(account, arrayOf("id", "email", "display_name", "role", "plan_code"))

    private fun update(): JSONObject {
        val info = JSONObject(db.getJSONObject("update").toString())
        val apk = info.optString("apk_url")
        return if (apk.startsWith("/")) info.put("apk_url", baseUrl + apk) else info
    }

    private fun capsule(cid: String): JSONObject =
        db.list("capsules").firstOrNull { it.idAt("id") == cid } ?: fail(404, "Capsule introuvable.")

    private fun activeCapsule(cid: String) = capsule(cid).also {
        if (it.getString("status") != "active") fail(409, "Cette capsule est révoquée.")
    }

    private fun createCapsule(b: JSONObject): JSONObject {
        val domain = b.optString("domain").trim().lowercase()
        val service = b.optString("service_name").trim().ifBlank { domain }
        if (service.isBlank()) fail(400, "Indique un service ou un domaine.")
        val id = (db.list("capsules").maxOfOrNull { it.getInt("id") } ?: 10) + 1
        val capsule = JSONObject().put("id", id).put("service_name", service).put("domain", domain)
            .put("alias_email", alias(service)).put("status", "active").put("incident_count", 0)
            .put("provider", "relay").put("provider_active", true).put("provider_last_used", "")
            .put("provider_emails_forwarded", 0).put("provider_emails_blocked", 0)
            .put("data_flags", b.optJSONArray("data_flags") ?: JSONArray()).put("notes", b.optString("notes"))
            .put("created_at", now()).put("updated_at", now())
        db.getJSONArray("capsules").put(capsule)
        return JSONObject().put("capsule", capsule)
    }

    private fun rotateCapsule(cid: String): JSONObject {
        val capsule = activeCapsule(cid)
        val old = capsule.getString("alias_email")
        val next = generateSequence { alias(capsule.getString("service_name")) }.first { it != old }
        return JSONObject().put("capsule", capsule.put("alias_email", next).put("updated_at", now()))
    }

    /** Drops the capsule with its name, address and phone assignment; its leak alerts stay as history. */
    private fun deleteCapsule(cid: String): JSONObject {
        capsule(cid)
        db.removeWhere("capsules") { it.idAt("id") == cid }
        for (list in listOf(db to "names", db to "addresses", phone to "assignments")) {
            list.first.removeWhere(list.second) { it.idAt("capsule_id") == cid }
        }
        return ok()
    }

    private fun name(cid: String, rotate: Boolean): JSONObject {
        val capsule = capsule(cid)
        val current = db.list("names").firstOrNull { it.idAt("capsule_id") == cid }
        if (!rotate && current != null) return JSONObject().put("name", current)
        if (rotate && current == null) fail(409, "Aucun nom généré pour cette capsule.")
        var full = current?.optString("display_name")
        while (full == current?.optString("display_name")) full = "${FirstNames.random()} ${LastNames.random()}"
        val entry = current ?: JSONObject().put("capsule_id", capsule.get("id")).also { db.getJSONArray("names").put(it) }
        entry.put("first_name", full!!.substringBefore(' ')).put("last_name", full.substringAfter(' '))
            .put("display_name", full).put("updated_at", now())
        return JSONObject().put("name", entry)
    }

    private fun address(cid: String, strategy: String): JSONObject {
        val capsule = capsule(cid)
        if (strategy !in AddressStrategies) fail(400, "Stratégie d'adresse inconnue : $strategy")
        val entry = db.list("addresses").firstOrNull { it.idAt("capsule_id") == cid }
            ?: JSONObject().put("capsule_id", capsule.get("id")).also { db.getJSONArray("addresses").put(it) }
        return JSONObject().put("address", entry.put("strategy", strategy).put("updated_at", now()))
    }

    private fun review(pid: String, b: JSONObject): JSONObject {
        val profile = db.list("data_profiles").firstOrNull { it.idAt("id") == pid } ?: fail(404, "Profil de données introuvable.")
        val states = b.optJSONObject("states") ?: fail(400, "Champ states manquant.")
        val cats = profile.list("categories").associateBy { it.getString("key") }
        states.keys().forEach { key ->
            if (key !in cats) fail(400, "Catégorie inconnue : $key")
            if (states.optString(key) !in ReviewStates) fail(400, "État inconnu : ${states.optString(key)}")
        }
        states.keys().forEach { cats.getValue(it).put("state", states.getString(it)) }
        return JSONObject().put("profile", score(profile).put("updated_at", now()))
    }

    private fun score(profile: JSONObject) = profile.put("exposure_score", profile.list("categories")
        .filter { it.optBoolean("detected") && it.optString("state") in setOf("real", "unknown") }
        .sumOf { it.optInt("weight") }.coerceAtMost(100))

    private fun locked() = account.optString("plan_code") !in PhonePlans

    private fun live() = phone.list("assignments").filter { it.optString("status") != "revoked" }

    private fun phoneStatus(): JSONObject {
        val open = !locked()
        val live = live()
        return JSONObject().put("locked", !open).put("required_plan", "plus")
            .put("provider_ready", open && phone.optBoolean("provider_ready"))
            .put("privacy_number", phone.optJSONObject("privacy_number")?.takeIf { open } ?: JSONObject.NULL)
            .put("privacy_sites", live.count { it.optString("mode") == "privacy" })
            .put("trace_slots_used", live.count { it.optString("mode") == "trace" })
            .put("trace_slots_total", phone.optInt("trace_slots_total"))
            .put("inbox_unread", if (open) phone.list("inbox").count { !it.optBoolean("read") } else 0)
            .put("sms_retention_minutes", phone.optInt("sms_retention_minutes", 10))
            .put("assignments", if (open) phone.getJSONArray("assignments") else JSONArray())
            .put("inbox", if (open) phone.getJSONArray("inbox") else JSONArray())
    }

    private fun privacy(activate: Boolean): JSONObject {
        val old = phone.optJSONObject("privacy_number")?.optString("phone_number")
        if (activate && old != null) fail(409, "Le Privacy Number est déjà actif.")
        if (!activate && old == null) fail(409, "Aucun Privacy Number à remplacer.")
        val number = newNumber()
        phone.list("assignments").filter { it.optString("phone_number") == old }.forEach { it.put("phone_number", number) }
        phone.put("privacy_number", JSONObject().put("phone_number", number).put("activated_at", now()))
        return JSONObject().put("privacy_number", phone.get("privacy_number"))
    }

    /** A capsule holds one phone assignment at a time; binding replaces the previous one. */
    private fun assign(cid: String, mode: String, number: String): JSONObject {
        val capsule = activeCapsule(cid)
        phone.removeWhere("assignments") { it.idAt("capsule_id") == cid }
        val entry = JSONObject().put("capsule_id", capsule.get("id")).put("mode", mode)
            .put("phone_number", number).put("status", "active").put("assigned_at", now())
        phone.getJSONArray("assignments").put(entry)
        return JSONObject().put("assignment", entry)
    }

    private fun bindTrace(cid: String): JSONObject {
        val traces = live().filter { it.optString("mode") == "trace" }
        if (traces.any { it.idAt("capsule_id") == cid }) fail(409, "Cette capsule a déjà un Trace Slot.")
        if (traces.size >= phone.optInt("trace_slots_total")) fail(409, "Tous les Trace Slots sont utilisés.")
        return assign(cid, "trace", newNumber())
    }

    private fun trace(cid: String, revoke: Boolean): JSONObject {
        capsule(cid)
        val entry = live().firstOrNull { it.idAt("capsule_id") == cid && it.optString("mode") == "trace" }
            ?: fail(409, "Aucun Trace Slot actif pour cette capsule.")
        if (revoke) entry.put("status", "revoked") else entry.put("phone_number", newNumber())
        return JSONObject().put("assignment", entry.put("updated_at", now()))
    }

    private fun message(mid: String): JSONObject =
        phone.list("inbox").firstOrNull { it.idAt("id") == mid } ?: fail(404, "Message introuvable.")

    private fun leakStatus() = JSONObject().put("unread", alerts().count { it.isNull("seen_at") })
        .put("alerts", db.getJSONArray("alerts"))

    private fun redeem(code: String): JSONObject {
        if (code.isBlank()) fail(400, "Entre un code promo.")
        val (plan, expires) = promoCodes.remove(code) ?: fail(404, "Code promo inconnu ou déjà utilisé.")
        if (Plans.indexOf(plan) > Plans.indexOf(account.optString("plan_code"))) account.put("plan_code", plan)
        account.put("gift_plan_code", plan).put("plan_expires_at", expires)
        return JSONObject(account, arrayOf("plan_code", "gift_plan_code", "plan_expires_at"))
    }

    private fun range(prefix: String): JSONObject {
        if (!prefix.matches(Regex("[0-9A-F]{5}"))) fail(400, "Le préfixe doit faire 5 caractères hexadécimaux.")
        val rows = leaked.filterKeys { it.startsWith(prefix) }.map { (hash, count) -> "${hash.drop(5)}:$count" }
        return JSONObject().put("range", rows.joinToString("\n"))
    }

    private fun ok() = JSONObject().put("ok", true)

    private fun alias(service: String): String {
        val slug = service.lowercase().replace(Regex("[^a-z0-9]+"), "").take(12).ifBlank { "site" }
        return "$slug.${token(6).lowercase()}@alias.companion.example"
    }

    private fun newNumber(): String {
        val used = phone.list("assignments").map { it.optString("phone_number") } +
            listOfNotNull(phone.optJSONObject("privacy_number")?.optString("phone_number"))
        return generateSequence { "+337" + (10_000_000 + random.nextInt(90_000_000)) }.first { it !in used }
    }

    private fun token(length: Int) = (1..length).map { TokenChars[random.nextInt(TokenChars.length)] }.joinToString("")

    private fun now() = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

    private fun JSONObject.idAt(key: String) = opt(key)?.toString()

    private fun JSONObject.list(key: String): List<JSONObject> =
        optJSONArray(key)?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty()

    private fun JSONObject.removeWhere(key: String, drop: (JSONObject) -> Boolean) {
        put(key, JSONArray(list(key).filterNot(drop)))
    }

    private companion object {
        const val TokenChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        val PhonePlans = setOf("plus", "pro")
        val Plans = listOf("free", "plus", "pro")
        val AddressStrategies = setOf("real", "locker", "pickup", "not_shared")
        val ReviewStates = setOf("real", "protected", "not_shared", "unknown")
        val FirstNames = listOf("Léa", "Hugo", "Chloé", "Louis", "Manon", "Jules", "Inès", "Arthur")
        val LastNames = listOf("Moreau", "Girard", "Lambert", "Fontaine", "Rousseau", "Mercier", "Blanc", "Garnier")

        fun sha1(value: String) = MessageDigest.getInstance("SHA-1").digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02X".format(it) }
    }
}
