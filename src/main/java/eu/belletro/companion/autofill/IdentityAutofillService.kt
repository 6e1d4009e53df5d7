/*
 * Offers autofill suggestions for email, name and phone fields from protected identities, each
 * tied to a capsule ID, kept in a local preferences cache or fetched from a server. A fill request
 * is handed to one worker thread. There, scan and walk classify the form's fields, buildResponse
 * picks identities whose domain matches the page, and each identity becomes one dataset. The
 * server calls reuse session and CSRF cookies from SecureSessionStore. For some browser packages,
 * a missing identity leads to a new capsule being created on the server. Each step writes status
 * keys through diag into a separate preferences file.
 */
package eu.belletro.companion.autofill

import android.app.assist.AssistStructure
import android.os.CancellationSignal
import android.service.autofill.AutofillService
import android.service.autofill.Dataset
import android.service.autofill.FillCallback
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest
import android.text.InputType
import android.view.View
import android.view.autofill.AutofillId
import android.view.autofill.AutofillValue
import android.widget.RemoteViews
import eu.belletro.companion.R
import eu.belletro.companion.data.ApiContract
import eu.belletro.companion.data.SecureSessionStore
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class IdentityAutofillService : AutofillService() {
    /**
     * One candidate identity. Every field is a plain string, and a blank value means the data is
     * absent, so valueFor and the filters test isNotBlank rather than null.
     */
    private data class ProtectedIdentity(
        val capsuleId: String,
        val serviceName: String,
        val domain: String,
        val email: String,
        val firstName: String,
        val lastName: String,
        val fullName: String,
        val phone: String,
    )

    /**
     * A field's autofill ID paired with the kind of value it should receive. walk never adds the
     * same ID twice.
     */
    private data class FormField(val id: AutofillId, val kind: Kind)
    private enum class Kind { EMAIL, FULL_NAME, FIRST_NAME, LAST_NAME, PHONE }
    /**
     * Mutable record that walk fills during one traversal. domain keeps the first non-blank web
     * domain found, and focusedFallback keeps the first focused field that matched no kind and
     * passed the fallback checks.
     */
    private data class Scan(
        var domain: String = "",
        var appPackage: String = "",
        val fields: MutableList<FormField> = mutableListOf(),
        var focusedFallback: AutofillId? = null,
    )

    /**
     * A single thread, so fill requests are handled one at a time in arrival order, and network
     * calls never run on the main thread.
     */
    private val worker = Executors.newSingleThreadExecutor()

    override fun onConnected() {
        super.onConnected()
        diag("service_state", "connecte")
        diag("last_event", "service_connecte")
    }

    override fun onDisconnected() {
        diag("service_state", "deconnecte")
        diag("last_event", "service_deconnecte")
        super.onDisconnected()
    }

    override fun onFillRequest(
        request: FillRequest,
        cancellationSignal: CancellationSignal,
        callback: FillCallback,
    ) {
        // These keys are reset before any work starts, so an error from an earlier request is not
        // shown next to this one.
        diag("last_event", "fill_request")
        diag("last_result", "analyse")
        diag("last_error", "")
        diag("last_at", System.currentTimeMillis().toString())
        worker.execute {
            // The request may have been cancelled while it waited behind an earlier request on the
            // single worker thread.
            if (cancellationSignal.isCanceled) return@execute
            try {
                val response = buildResponse(request, cancellationSignal)
                // A cancelled request gets no callback at all, whether it succeeds or fails.
                if (!cancellationSignal.isCanceled) callback.onSuccess(response)
            } catch (err: Throwable) {
                diag("last_result", "exception")
                diag("last_error", "${err.javaClass.simpleName}: ${err.message.orEmpty()}".take(300))
                // A failure is answered with a null response, which shows no suggestions, rather
                // than with onFailure. The error text is cut to 300 characters.
                if (!cancellationSignal.isCanceled) callback.onSuccess(null)
            }
        }
    }

    override fun onSaveRequest(request: SaveRequest, callback: SaveCallback) {
        // Acknowledges the save request and stores nothing.
        callback.onSuccess()
    }

    override fun onDestroy() {
        // Interrupts a request that is still running, and drops any that are queued.
        worker.shutdownNow()
        super.onDestroy()
    }

    private fun buildResponse(request: FillRequest, cancellationSignal: CancellationSignal): FillResponse? {
        // Only the last fill context is scanned, since it holds the current screen.
        if (request.fillContexts.isEmpty()) return stop("aucun_contexte")
        val scan = scan(request.fillContexts.last().structure)
        diag("last_app", scan.appPackage)
        diag("last_domain", scan.domain)
        diag("last_field_count", scan.fields.size.toString())
        // When no field could be classified, the single focused field that passed
        // isSafeFocusedEmailFallback is treated as an email field.
        if (scan.fields.isEmpty() && scan.focusedFallback != null) {
            scan.fields.add(FormField(scan.focusedFallback!!, Kind.EMAIL))
            diag("last_fallback", "champ_focalise_email")
            diag("last_field_count", "1")
        } else {
            diag("last_fallback", "")
        }
        if (scan.fields.isEmpty()) return stop("aucun_champ_reconnu")
        if (cancellationSignal.isCanceled) return stop("annule")

        val cacheItems = loadLocalCache()
        diag("cache_count", cacheItems.size.toString())
        val cleanDomain = normalizeDomain(scan.domain)
        var createdIdentity = false

        // Match the domain in the local cache first, then on the server, and in Chrome create a capsule as a last resort.
        val identities = if (cleanDomain.isNotBlank()) {
            cacheItems.filter { sameDomain(it.domain, cleanDomain) }
        } else {
            emptyList()
        }.ifEmpty {
            if (cleanDomain.isBlank()) {
                emptyList()
            } else {
                val networkItems = loadNetworkFallback(scan)
                diag("network_count", networkItems.size.toString())
                val existing = networkItems.filter { sameDomain(it.domain, cleanDomain) }
                if (existing.isNotEmpty()) {
                    existing
                } else if (isChromePackage(scan.appPackage)) {
                    val created = createIdentityForDomain(scan, cleanDomain)
                    createdIdentity = created.isNotEmpty()
                    created
                } else {
                    emptyList()
                }
            }
        }.also {
            // createdIdentity is read here, after the first fallback has run, so the match is
            // tagged either as newly created or as an exact or subdomain match.
            if (it.isNotEmpty()) diag("last_domain_match", if (createdIdentity) "cree_automatiquement" else "exact")
        }.ifEmpty {
            // Runs only when still empty. With no page domain, up to 12 identities are used
            // without filtering: the whole cache, or the server list if the cache is empty. With a
            // domain, nothing is offered, and the unsupported-browser tag is set only for packages
            // not accepted by isChromePackage.
            when {
                cleanDomain.isBlank() -> {
                    val source = cacheItems.ifEmpty { loadNetworkFallback(scan).also { diag("network_count", it.size.toString()) } }.take(12)
                    diag("last_domain_match", "sans_domaine")
                    source
                }
                isChromePackage(scan.appPackage) -> emptyList()
                else -> {
                    diag("last_domain_match", "navigateur_non_supporte")
                    emptyList()
                }
            }
        }

        // Two stop reasons tell apart a known site with no identity and a page with no domain at
        // all.
        if (identities.isEmpty() && cleanDomain.isNotBlank()) return stop("aucune_identite_pour_ce_site")
        if (identities.isEmpty()) return stop("aucune_identite_protegee")
        diag("last_candidate_count", identities.size.toString())

        if (identities.isEmpty()) return stop("aucun_candidat")
        val responseBuilder = FillResponse.Builder()
        var datasetCount = 0
        // Up to 12 datasets. forEach is inline, so the return on cancellation leaves buildResponse
        // itself, not just the loop body.
        identities.take(12).forEach { identity ->
            if (cancellationSignal.isCanceled) return stop("annule")
            // Each dataset label shows the service name, then the domain, then fixed text. The
            // same view is reused for every field of that dataset.
            val presentation = RemoteViews(packageName, R.layout.autofill_dataset).apply {
                setTextViewText(R.id.autofill_dataset_text,
                    if (identity.serviceName.isNotBlank()) identity.serviceName else identity.domain.ifBlank { "VELORA · identité protégée" })
            }
            val dataset = Dataset.Builder()
            var added = 0
            scan.fields.forEach { field ->
                val value = valueFor(field.kind, identity)
                // A field gets a value only when valueFor has one. An identity whose values are
                // all blank for these fields gets no dataset.
                if (value.isNotBlank()) {
                    dataset.setValue(field.id, AutofillValue.forText(value), presentation)
                    added += 1
                }
            }
            if (added > 0) {
                responseBuilder.addDataset(dataset.build())
                datasetCount += 1
            }
        }
        diag("last_dataset_count", datasetCount.toString())
        // Reached when candidates exist but none had a value for any scanned field, for example a
        // phone-only form against identities with no phone.
        if (datasetCount <= 0) return stop("aucune_valeur_pour_ce_champ")
        diag("last_result", "suggestions_envoyees")
        return responseBuilder.build()
    }


    /**
     * Only these four exact package names can trigger automatic capsule creation in buildResponse.
     */
    private fun isChromePackage(packageName: String): Boolean =
        packageName == "com.android.chrome" ||
            packageName == "com.chrome.beta" ||
            packageName == "com.chrome.dev" ||
            packageName == "com.chrome.canary"

    /**
     * Creates a capsule for the domain through the server, then tries to return it as an identity.
     * It needs a stored session and returns an empty list without one.
     */
    private fun createIdentityForDomain(scan: Scan, cleanDomain: String): List<ProtectedIdentity> {
        if (cleanDomain.isBlank()) return emptyList()
        val store = SecureSessionStore(applicationContext)
        val cookies = store.load() ?: return emptyList()
        // Email is always requested. Name and phone data are added to data_flags only when the
        // scanned form has such fields.
        val flags = JSONArray().put("email")
        if (scan.fields.any { it.kind == Kind.FULL_NAME || it.kind == Kind.FIRST_NAME || it.kind == Kind.LAST_NAME }) flags.put("full_name")
        if (scan.fields.any { it.kind == Kind.PHONE }) flags.put("phone")
        val createPayload = JSONObject()
            .put("service_name", cleanDomain)
            .put("domain", cleanDomain)
            .put("data_flags", flags)
            .put("notes", "Créée automatiquement par VELORA")
        val created = apiPost("/api/capsules", cookies.session, cookies.csrf, createPayload)
        val capsule = created?.optJSONObject("capsule")
        val capsuleId = jsonId(capsule?.opt("id"))
        // A name is generated for the new capsule only when the form asks for a name and the
        // create response returned an ID. The result of that call is not read.
        if (scan.fields.any { it.kind == Kind.FULL_NAME || it.kind == Kind.FIRST_NAME || it.kind == Kind.LAST_NAME } && capsuleId.isNotBlank()) {
            apiPost("/api/identity-shield/name/capsules/$capsuleId/generate", cookies.session, cookies.csrf, JSONObject())
        }
        // The capsule list is fetched again so that the new capsule arrives with its generated
        // name and phone data. Any domain matches are cached and returned.
        val fresh = loadNetworkFallback(scan).filter { sameDomain(it.domain, cleanDomain) }
        if (fresh.isNotEmpty()) {
            appendLocalCache(fresh)
            return fresh
        }
        // If that fetch finds nothing, an identity is built from the create response alone. It
        // carries the alias email, with no name or phone.
        val temporary = if (capsule != null) {
            ProtectedIdentity(
                capsuleId = capsuleId,
                serviceName = capsule.optString("service_name", cleanDomain),
                domain = normalizeDomain(capsule.optString("domain", cleanDomain)),
                email = capsule.optString("alias_email"),
                firstName = "",
                lastName = "",
                fullName = "",
                phone = "",
            )
        } else null
        // Without an alias email the temporary identity cannot fill anything, so nothing is cached
        // or returned.
        return if (temporary != null && temporary.email.isNotBlank()) {
            appendLocalCache(listOf(temporary))
            listOf(temporary)
        } else emptyList()
    }

    /**
     * Merges identities into the cached JSON, keyed by normalized domain. A new item replaces a
     * cached entry with the same domain but keeps its position in the LinkedHashMap. When the
     * cache is rewritten, any cached entry with a blank domain is dropped.
     */
    private fun appendLocalCache(newItems: List<ProtectedIdentity>) {
        if (newItems.isEmpty()) return
        val prefs = getSharedPreferences("idfw_autofill_cache_v151", MODE_PRIVATE)
        // An unreadable cached value is treated as an empty cache instead of failing the request.
        val current = runCatching { JSONObject(prefs.getString("profiles_json", null) ?: "{}") }.getOrDefault(JSONObject())
        val currentArray = current.optJSONArray("items") ?: JSONArray()
        val merged = linkedMapOf<String, JSONObject>()
        for (i in 0 until currentArray.length()) {
            val obj = currentArray.optJSONObject(i) ?: continue
            val domain = normalizeDomain(obj.optString("domain"))
            if (domain.isNotBlank()) merged[domain] = obj
        }
        newItems.forEach { item ->
            val domain = normalizeDomain(item.domain)
            if (domain.isNotBlank()) {
                merged[domain] = JSONObject()
                    .put("capsule_id", item.capsuleId)
                    .put("service_name", item.serviceName)
                    .put("domain", item.domain)
                    .put("email", item.email)
                    .put("first_name", item.firstName)
                    .put("last_name", item.lastName)
                    .put("full_name", item.fullName)
                    .put("phone", item.phone)
            }
        }
        val items = JSONArray()
        merged.values.forEach { items.put(it) }
        // Writes the whole cache back as one JSON string with version 2 and the write time. apply
        // writes it asynchronously.
        prefs.edit().putString("profiles_json", JSONObject().put("version", 2).put("updated_at", System.currentTimeMillis()).put("items", items).toString()).apply()
    }

    /**
     * Picks the value for a field kind. First and last names fall back to splitting the full name
     * at its first space: "First Last" gives "First" and "Last". A single word "First" gives
     * "First" as the first name and an empty last name, because substringAfter returns "" when
     * there is no space.
     */
    private fun valueFor(kind: Kind, item: ProtectedIdentity): String = when (kind) {
        Kind.EMAIL -> item.email
        Kind.FULL_NAME -> item.fullName
        Kind.FIRST_NAME -> item.firstName.ifBlank { item.fullName.substringBefore(' ').trim() }
        Kind.LAST_NAME -> item.lastName.ifBlank { item.fullName.substringAfter(' ', "").trim() }
        Kind.PHONE -> item.phone
    }

    /**
     * Reads the cache that appendLocalCache writes, using the same preferences file and key.
     */
    private fun loadLocalCache(): List<ProtectedIdentity> {
        val raw = getSharedPreferences("idfw_autofill_cache_v151", MODE_PRIVATE).getString("profiles_json", null) ?: return emptyList()
        return runCatching {
            val root = JSONObject(raw)
            val items = root.optJSONArray("items") ?: JSONArray()
            buildList {
                for (i in 0 until items.length()) {
                    val obj = items.optJSONObject(i) ?: continue
                    val fullName = obj.optString("full_name")
                    val identity = ProtectedIdentity(
                        capsuleId = obj.optString("capsule_id"),
                        serviceName = obj.optString("service_name"),
                        domain = normalizeDomain(obj.optString("domain")),
                        email = obj.optString("email"),
                        firstName = obj.optString("first_name").ifBlank { fullName.substringBefore(' ').trim() },
                        lastName = obj.optString("last_name").ifBlank { fullName.substringAfter(' ', "").trim() },
                        fullName = fullName,
                        phone = obj.optString("phone"),
                    )
                    // Entries with no email, full name or phone are skipped, since they could fill
                    // no field.
                    if (identity.email.isNotBlank() || identity.fullName.isNotBlank() || identity.phone.isNotBlank()) add(identity)
                }
            }
        }.getOrElse {
            // Any parse failure discards the whole cache for this request. Only the exception
            // class is recorded.
            diag("last_error", "cache:${it.javaClass.simpleName}")
            emptyList()
        }
    }

    /**
     * Fetches the capsule list from the server with the stored session. It returns an empty list
     * when there is no session or the call fails.
     */
    private fun loadNetworkFallback(scan: Scan): List<ProtectedIdentity> {
        val store = SecureSessionStore(applicationContext)
        val cookies = store.load()
        if (cookies == null) {
            diag("session", "absente")
            return emptyList()
        }
        diag("session", "")
        val capsules = apiGet("/api/capsules", cookies.session, cookies.csrf) ?: return emptyList()
        val wantsName = scan.fields.any { it.kind == Kind.FULL_NAME || it.kind == Kind.FIRST_NAME || it.kind == Kind.LAST_NAME }
        val wantsPhone = scan.fields.any { it.kind == Kind.PHONE }
        // The identity and phone endpoints are called only when the form has a name or a phone
        // field, so a plain email form costs one request.
        val identityShield = if (wantsName) apiGet("/api/identity-shield", cookies.session, cookies.csrf) else null
        val phone = if (wantsPhone) apiGet("/api/phone/cost/status", cookies.session, cookies.csrf) else null
        return protectedIdentities(capsules, identityShield, phone)
    }

    /**
     * Sends a JSON POST with the session cookie and a matching x-csrf-token header. A non-2xx
     * status or any exception gives null, and a blank 2xx body gives an empty object.
     */
    private fun apiPost(path: String, session: String, csrf: String, payload: JSONObject): JSONObject? {
        val endpoint = URL(ApiContract.baseUrl(applicationContext) + path)
        val connection = (endpoint.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 5_000
            readTimeout = 7_000
            useCaches = false
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("x-csrf-token", csrf)
            setRequestProperty("Cookie", "idfw_saas_session=" + session + "; idfw_saas_csrf=" + csrf)
            setRequestProperty("User-Agent", "VELORA-Android-Autofill/2.7.0")
        }
        return try {
            connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            // Records only the last path segment with the status. For example, a POST to
            // /api/capsules that returns 201 is stored as "capsules:201".
            diag("last_http", "${path.substringAfterLast('/')}:$code")
            if (code !in 200..299) null else {
                val body = connection.inputStream.bufferedReader().use(BufferedReader::readText)
                if (body.isBlank()) JSONObject() else JSONObject(body)
            }
        } catch (err: Throwable) {
            diag("last_error", "post:${err.javaClass.simpleName}:${err.message.orEmpty()}".take(300))
            null
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Shorter timeouts than apiPost, 2.5 seconds each for connecting and for reading. Unlike
     * apiPost, a blank 2xx body returns null.
     */
    private fun apiGet(path: String, session: String, csrf: String): JSONObject? {
        val endpoint = URL(ApiContract.baseUrl(applicationContext) + path)
        val connection = (endpoint.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 2_500
            readTimeout = 2_500
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cookie", "idfw_saas_session=" + session + "; idfw_saas_csrf=" + csrf)
            setRequestProperty("User-Agent", "VELORA-Android-Autofill/2.7.0")
        }
        return try {
            val code = connection.responseCode
            diag("last_http", "${path.substringAfterLast('/')}:$code")
            if (code !in 200..299) null else connection.inputStream.bufferedReader().use { r -> r.readText().takeIf { it.isNotBlank() }?.let { JSONObject(it) } }
        } catch (err: Throwable) {
            diag("last_error", "network:${err.javaClass.simpleName}:${err.message.orEmpty()}".take(300))
            null
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Joins the capsule list with name and phone data by capsule ID. Every capsule with a
     * non-blank ID becomes an identity, even one with no email, name or phone.
     */
    private fun protectedIdentities(capsules: JSONObject, identityShield: JSONObject?, phone: JSONObject?): List<ProtectedIdentity> {
        val capsuleList = capsules.optJSONArray("items") ?: JSONArray()
        val identityItems = mutableListOf<JSONObject>()
        // The response shapes are not assumed. Every JSON object at any depth, the root included,
        // is collected and then tested for the expected keys.
        identityShield?.let { collectObjects(it, identityItems) }

        val phoneObjects = mutableListOf<JSONObject>()
        phone?.let { collectObjects(it, phoneObjects) }

        // Only objects that carry a capsule_id and at least one name field count. If two objects
        // share a capsule ID, the later one wins.
        val identityByCapsule = identityItems
            .mapNotNull { obj ->
                val capsuleId = jsonId(obj.opt("capsule_id"))
                if (capsuleId.isNotBlank() && (obj.optString("first_name").isNotBlank() || obj.optString("last_name").isNotBlank() || obj.optString("display_name").isNotBlank())) {
                    capsuleId to obj
                } else null
            }
            .toMap(linkedMapOf())

        val personalNumbers = phoneObjects
            .mapNotNull { obj ->
                val capsuleId = jsonId(obj.opt("capsule_id"))
                val value = firstString(obj, "phone_number", "number")
                val status = obj.optString("status")
                // Revoked numbers are dropped, compared without case, as are objects missing an ID
                // or a number.
                if (capsuleId.isBlank() || value.isBlank() || status.equals("revoked", true)) null else capsuleId to value
            }
            .toMap(linkedMapOf())

        // The shared privacy number, used when a capsule has no number of its own.
        val masterPhone = privacyNumber(phone, phoneObjects)

        return capsuleList.let { capsuleArray ->
            buildList {
                for (i in 0 until capsuleArray.length()) {
                    val capsule = capsuleArray.optJSONObject(i) ?: continue
                    val capsuleId = jsonId(capsule.opt("id"))
                    if (capsuleId.isBlank()) continue
                    val identity = identityByCapsule[capsuleId]
                    val firstName = identity?.optString("first_name").orEmpty()
                    val lastName = identity?.optString("last_name").orEmpty()
                    // display_name wins. Otherwise the non-blank parts are joined, so a record
                    // with only a last name gives that last name alone as the full name.
                    val fullName = identity?.optString("display_name").orEmpty().ifBlank {
                        listOf(firstName, lastName).filter { it.isNotBlank() }.joinToString(" ")
                    }
                    add(
                        ProtectedIdentity(
                            capsuleId = capsuleId,
                            serviceName = capsule.optString("service_name"),
                            domain = normalizeDomain(capsule.optString("domain")),
                            email = capsule.optString("alias_email"),
                            firstName = firstName,
                            lastName = lastName,
                            fullName = fullName,
                            phone = personalNumbers[capsuleId].orEmpty().ifBlank { masterPhone },
                        )
                    )
                }
            }
        }
    }

    /**
     * Looks first for a privacy_number, either as an object or as a plain string, at the top of
     * the phone response. Failing that, it takes the first collected object whose assignment_kind,
     * or else mode, is "privacy" and that has a number.
     */
    private fun privacyNumber(phone: JSONObject?, phoneObjects: List<JSONObject>): String {
        if (phone == null) return ""
        val nested = phone.opt("privacy_number")
        if (nested is JSONObject) {
            val value = firstString(nested, "phone_number", "number")
            if (value.isNotBlank()) return value
        } else if (nested is String && nested.isNotBlank() && nested != "null") {
            return nested
        }
        phoneObjects.forEach { obj ->
            if (firstString(obj, "assignment_kind", "mode").equals("privacy", true)) {
                val value = firstString(obj, "phone_number", "number")
                if (value.isNotBlank()) return value
            }
        }
        return ""
    }

    /**
     * Returns the first key with a usable value, skipping blanks and the text "null", which
     * optString can yield for a JSON null.
     */
    private fun firstString(obj: JSONObject, vararg keys: String): String {
        for (key in keys) {
            val value = obj.optString(key)
            if (value.isNotBlank() && value != "null") return value
        }
        return ""
    }

    /**
     * Depth-first traversal that adds each object before its children. Arrays are walked through,
     * and all other values are ignored.
     */
    private fun collectObjects(value: Any?, out: MutableList<JSONObject>) {
        when (value) {
            is JSONObject -> {
                out.add(value)
                val keys = value.keys()
                while (keys.hasNext()) collectObjects(value.opt(keys.next()), out)
            }
            is JSONArray -> for (i in 0 until value.length()) collectObjects(value.opt(i), out)
        }
    }

    private fun scan(structure: AssistStructure): Scan {
        // The app package comes from the activity component and is empty when there is none. Every
        // window's view tree is walked into the same Scan.
        val result = Scan(appPackage = structure.activityComponent?.packageName.orEmpty())
        for (index in 0 until structure.windowNodeCount) {
            walk(structure.getWindowNodeAt(index).rootViewNode, result)
        }
        return result
    }

    private fun walk(node: AssistStructure.ViewNode, out: Scan) {
        // The first non-blank web domain found in depth-first order becomes the page domain, and
        // later nodes cannot change it.
        if (out.domain.isBlank()) out.domain = normalizeDomain(node.webDomain.orEmpty())
        val id = node.autofillId
        // Password fields are never candidates. Only nodes with a text autofill type, or none, are
        // considered.
        if (id != null && !isPassword(node) && (node.autofillType == View.AUTOFILL_TYPE_NONE || node.autofillType == View.AUTOFILL_TYPE_TEXT)) {
            val kind = classify(node)
            if (kind != null) {
                if (out.fields.none { it.id == id }) out.fields.add(FormField(id, kind))
            } else if (node.isFocused && out.focusedFallback == null && isSafeFocusedEmailFallback(node)) {
                out.focusedFallback = id
            }
        }
        for (index in 0 until node.childCount) walk(node.getChildAt(index), out)
    }

    /**
     * Matches substrings of the joined field tokens in a fixed order, so the first rule that
     * matches wins. "username" gives EMAIL, and "firstname" gives FIRST_NAME before the broader
     * "name" rule can take it. The input-type checks apply only when no token matched.
     */
    private fun classify(node: AssistStructure.ViewNode): Kind? {
        val tokens = fieldTokens(node)
        return when {
            tokens.containsAny("email", "e-mail", "emailaddress", "mail", "username", "user_name", "user-login", "user_login", "identifier", "login") -> Kind.EMAIL
            tokens.containsAny("telephone", "phone", "mobile", "cell") -> Kind.PHONE
            tokens.containsAny("given-name", "firstname", "first_name", "first name", "prenom", "prénom") -> Kind.FIRST_NAME
            tokens.containsAny("family-name", "lastname", "last_name", "last name", "surname", "nomfamille") -> Kind.LAST_NAME
            tokens.containsAny("name", "fullname", "full_name", "nom complet") -> Kind.FULL_NAME
            (node.inputType and InputType.TYPE_MASK_VARIATION).let {
                it == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS || it == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS
            } -> Kind.EMAIL
            node.inputType and InputType.TYPE_MASK_CLASS == InputType.TYPE_CLASS_PHONE -> Kind.PHONE
            else -> null
        }
    }


    /**
     * Allows the focused-field email fallback only for plain text input, inputType 0 or the text
     * class, whose tokens contain none of the listed words. This keeps suggestions out of search,
     * address, payment and similar fields.
     */
    private fun isSafeFocusedEmailFallback(node: AssistStructure.ViewNode): Boolean {
        if (isPassword(node)) return false
        val inputClass = node.inputType and InputType.TYPE_MASK_CLASS
        val hasGenericTextInput = node.inputType == 0 ||
            inputClass == InputType.TYPE_CLASS_TEXT
        if (!hasGenericTextInput) return false
        val tokens = fieldTokens(node)
        val blockedTokens = listOf(
            "password", "passwd", "passcode", "mot de passe",
            "phone", "telephone", "mobile",
            "firstname", "lastname", "fullname", "given-name", "family-name", "prenom", "prénom", "surname",
            "address", "adresse", "street", "city", "ville", "postal", "zip",
            "search", "recherche", "message", "comment", "subject", "objet",
            "card", "credit", "debit", "iban", "bank",
            "birth", "naissance",
        )
        return blockedTokens.none { tokens.contains(it) }
    }

    /**
     * Joins hints, the hint text, the resource ID entry and selected HTML attributes into one
     * lowercase string. A web field with type="email" therefore contributes "email".
     */
    private fun fieldTokens(node: AssistStructure.ViewNode): String {
        val raw = mutableListOf<String>()
        node.autofillHints?.let(raw::addAll)
        node.hint?.let(raw::add)
        node.idEntry?.let(raw::add)
        node.htmlInfo?.attributes?.forEach { pair ->
            val name = pair.first.orEmpty()
            // Only the values of these attribute names are kept, compared without case. Other
            // attributes are ignored.
            if (name.equals("name", true) || name.equals("", true) || name.equals("autocomplete", true) || name.equals("type", true) || name.equals("placeholder", true) || name.equals("aria-label", true)) raw.add(pair.second.orEmpty())
        }
        return raw.joinToString(" ").lowercase()
    }

    private fun String.containsAny(vararg tokens: String) = tokens.any { contains(it) }

    /**
     * Treats a field as a password field if its tokens name one or its input variation is one of
     * the three password variations.
     */
    private fun isPassword(node: AssistStructure.ViewNode): Boolean {
        val tokens = fieldTokens(node)
        return tokens.contains("password") || tokens.contains("passwd") || tokens.contains("mot de passe") || tokens.contains("current-password") || tokens.contains("new-password") ||
            (node.inputType and InputType.TYPE_MASK_VARIATION).let {
                it == InputType.TYPE_TEXT_VARIATION_PASSWORD || it == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD || it == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            }
    }

    private fun normalizeDomain(raw: String): String {
        val clean = raw.trim().lowercase().removePrefix("https://").removePrefix("http://").substringBefore('/').substringBefore(':').trim(*charArrayOf())
        return if (clean.startsWith("")) clean.removePrefix("") else clean
    }

    /**
     * The match is one-way: a page on a subdomain of the stored domain matches, but not the
     * reverse. With stored a "example.com", page b "login.example.com" matches, while a
     * "login.example.com" and b "example.com" do not.
     */
    private fun sameDomain(a: String, b: String): Boolean {
        val cleanA = normalizeDomain(a)
        val cleanB = normalizeDomain(b)
        if (cleanA.isBlank() || cleanB.isBlank()) return false
        return cleanA == cleanB || cleanB.endsWith(".$cleanA")
    }

    /**
     * Numeric IDs are printed as whole numbers, so 42.0 becomes "42". A JSON null or a missing
     * value becomes an empty string, which the callers treat as no ID.
     */
    private fun jsonId(value: Any?): String = if (value == null || value == JSONObject.NULL) "" else if (value is Number) value.toLong().toString() else value.toString()

    /**
     * Records the reason and time and returns null, so callers can write return stop(...) to end
     * with no suggestions.
     */
    private fun stop(reason: String): FillResponse? {
        diag("last_result", reason)
        diag("last_at", System.currentTimeMillis().toString())
        return null
    }

    /**
     * Each call is its own asynchronous preferences write, and the latest value replaces any
     * earlier one for the key.
     */
    private fun diag(key: String, value: String) {
        getSharedPreferences("idfw_autofill_diag_v151", MODE_PRIVATE).edit().putString(key, value).apply()
    }
}
