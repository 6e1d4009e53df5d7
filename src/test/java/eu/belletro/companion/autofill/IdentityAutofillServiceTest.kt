/*
 * Runs the autofill service end to end against the server started by Host. Each test logs in
 * through the real repository, builds a form for an app package and page, sends it to the service,
 * and reads back the values of the single dataset returned. Stopping the server partway through a
 * test shows which answers come from the on-device cache and which need the network. Capsule and
 * name rows are read straight from the server state to predict the expected alias and name. The
 * last test checks the manifest registration and that saves are acknowledged.
 */
package eu.belletro.companion.autofill

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.service.autofill.AutofillService
import android.service.autofill.FillResponse
import android.service.autofill.ISaveCallback
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest
import android.text.InputType
import eu.belletro.companion.R
import eu.belletro.companion.data.RealRepository
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AutofillFrameworkStandIn as Framework
import stubs.AutofillFrameworkStandIn.web
import stubs.Host

@RunWith(RobolectricTestRunner::class)
class IdentityAutofillServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Property initialisers run in order for each test instance, so every test gets its own
     * server, started before the repository and service that talk to it.
     */
    private val server = Host.start(app)
    private val repo = RealRepository(app)
    private val service = Robolectric.setupService(IdentityAutofillService::class.java)

    @After
    fun tearDown() {
        // This runs after every test, including tests that already stopped the server themselves.
        service.onDestroy()
        server.stop()
    }

    /**
     * Blocks on the suspend login so that a stored session exists before any form is sent.
     */
    private fun login() = runBlocking { repo.login("camille@example.com", "Compagnon-2026") }

    /** email, first name, last name, phone, in a web page of domain shown in app. */
    private fun signup(app: String, domain: String) = Framework.form(
        app, "https://$domain/inscription",
        web("type" to "email", "name" to "email", focused = true),
        web("name" to "firstname", "autocomplete" to "given-name"),
        web("name" to "lastname", "autocomplete" to "family-name"),
        web("type" to "tel", "name" to "phone", "autocomplete" to "tel"),
    )

    private fun fill(form: Framework.Form): FillResponse? = Framework.send(service, form)

    /** The single dataset's values in form order (null where a field got none). */
    private fun values(form: Framework.Form, response: FillResponse?): List<String?> {
        // A null response becomes an empty list, so a test that expects values fails on the size
        // check here rather than with a null pointer.
        val datasets = response?.datasets.orEmpty()
        assertEquals("datasets", 1, datasets.size)
        val got = Framework.values(datasets[0])
        // Values are keyed by field id, and ids with no value map to null; for example, the login
        // form below yields [alias, null].
        return form.ids.map { got[it] }
    }

    /**
     * Re-reads the server state on every call, so counts taken before and after a fill include any
     * capsule the fill created.
     */
    private fun capsules() = server.state().getJSONArray("capsules").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private fun capsuleFor(domain: String) = capsules().single { it.getString("domain") == domain }
    private fun nameOf(capsule: JSONObject): List<String> {
        val names = server.state().getJSONArray("names")
        // Both ids go through toString, so the join holds whether the state stores them as numbers
        // or strings; single() fails if a capsule has zero names or several.
        val n = (0 until names.length()).map { names.getJSONObject(it) }.single { it.get("capsule_id").toString() == capsule.get("id").toString() }
        return listOf(n.getString("first_name"), n.getString("last_name"))
    }

    /**
     * Reads a string the service writes to its private preferences, and returns null when the key
     * was never written.
     */
    private fun diag(key: String) = app.getSharedPreferences("idfw_autofill_diag_v151", Context.MODE_PRIVATE).getString(key, null)

    @Test
    fun fillsAFormFromTheIdentityCachedByRefresh() {
        server.setPlan("plus") // the phone value comes with a paid plan
        login()
        // After the refresh at login, only the cache can answer, so these four values prove the
        // cache holds the alias, both names and the plan-dependent phone.
        server.stop() // only the cache written by the refresh can answer now
        val form = signup("org.mozilla.firefox", "www.lumen-shop.example")
        val response = fill(form)
        assertEquals(listOf("lumen.k3p9qa@alias.companion.example", "Léa", "Moreau", "+33700112233"), values(form, response))
        val dataset = response!!.datasets!![0]
        // Field 0's presentation must use the dataset layout, and its text must be the site title,
        // not the domain.
        assertEquals(R.layout.autofill_dataset, dataset.getFieldPresentation(0)!!.layoutId)
        assertEquals("Boutique Lumen", Framework.presentationText(app, dataset))
        assertEquals("suggestions_envoyees", diag("last_result"))
    }

    @Test
    fun fallsBackToTheServerAndInChromeCreatesACapsuleThenCachesIt() {
        server.setPlan("plus")
        login()
        // A site only the server knows: capsule and name made after the refresh.
        runBlocking {
            repo.createCapsule("Atelier Nova", "nova-atelier.example")
            repo.generateName(capsuleFor("nova-atelier.example").get("id").toString())
        }
        val nova = capsuleFor("nova-atelier.example")
        val novaForm = signup("org.mozilla.firefox", "nova-atelier.example")
        // Neither this capsule nor its name existed when login refreshed the cache, so these
        // values can only come from the server.
        assertEquals(listOf(nova.getString("alias_email")) + nameOf(nova) + "+33700112233", values(novaForm, fill(novaForm)))

        // An unknown site outside Chrome: nothing offered, nothing created.
        val count = capsules().size
        // For package org.mozilla.firefox on an unknown domain, the service offers nothing and the
        // capsule count stays the same.
        assertNull(fill(signup("org.mozilla.firefox", "marche-neuf.example")))
        assertEquals(count, capsules().size)

        // The same site in Chrome: a capsule is created for it, its identity offered and cached.
        val chromeForm = signup("com.android.chrome", "marche-neuf.example")
        // For the same unknown domain under com.android.chrome, the fill itself must create a
        // capsule.
        val created = values(chromeForm, fill(chromeForm))
        val capsule = capsuleFor("marche-neuf.example")
        assertEquals(listOf(capsule.getString("alias_email")) + nameOf(capsule) + "+33700112233", created)
        server.stop()
        // With the server down, the identical request must get the same values, which proves the
        // previous fill cached them.
        assertEquals(created, values(chromeForm, fill(signup("com.android.chrome", "marche-neuf.example"))))
    }

    @Test
    fun leavesAloneFormsWithNothingToFillPasswordsAndSignedOutUsers() {
        login()
        // No recognisable field.
        val search = Framework.form(
            "com.android.chrome", "lumen-shop.example",
            web("type" to "search", "name" to "q", focused = true), web("name" to "comment"),
        )
        // A search field and a comment field match nothing, and the diagnostic key records this
        // outcome.
        assertNull(fill(search))
        assertEquals("aucun_champ_reconnu", diag("last_result"))

        // A password field gets no value, beside an email field or alone and focused.
        val password = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        val login = Framework.form(
            "com.android.chrome", "lumen-shop.example",
            web("type" to "email", "name" to "email"), web("type" to "password", "name" to "pwd", inputType = password, focused = true),
        )
        // The email field still gets the alias, while the focused password field gets no value.
        assertEquals(listOf("lumen.k3p9qa@alias.companion.example", null), values(login, fill(login)))
        // A form whose only field is a password produces no response at all.
        assertNull(fill(Framework.form("com.android.chrome", "lumen-shop.example", web("name" to "pass", inputType = password, focused = true))))

        // No session: nothing offered, even in Chrome, and nothing created on the server.
        runBlocking { repo.logout() }
        // The count is taken after logout; neither a known nor an unknown domain, even under
        // com.android.chrome, may add a capsule.
        val count = capsules().size
        assertNull(fill(signup("com.android.chrome", "lumen-shop.example")))
        assertNull(fill(signup("com.android.chrome", "marche-neuf.example")))
        assertEquals(count, capsules().size)
    }

    @Test
    fun isRegisteredForTheFrameworkAndAcceptsSaves() {
        // Queries the app's own package for services answering the autofill interface; single()
        // fails if none or several are declared.
        val info = app.packageManager.queryIntentServices(
            Intent(AutofillService.SERVICE_INTERFACE).setPackage(app.packageName), PackageManager.GET_META_DATA,
        ).single().serviceInfo
        assertEquals(IdentityAutofillService::class.java.name, info.name)
        assertEquals(Manifest.permission.BIND_AUTOFILL_SERVICE, info.permission)
        assertEquals(R.xml.autofill_service, info.metaData.getInt(AutofillService.SERVICE_META_DATA))

        var saved = false
        // SaveCallback's constructor is not public, so it is opened by reflection and wrapped
        // around a stub that only records onSuccess.
        val callback = SaveCallback::class.java.getDeclaredConstructor(ISaveCallback::class.java).apply { isAccessible = true }
            .newInstance(object : ISaveCallback.Stub() {
                override fun onSuccess(intentSender: IntentSender?) { saved = true }
                override fun onFailure(message: CharSequence?) {}
            })
        // An empty save request must still be acknowledged through onSuccess; a call to onFailure
        // would leave saved false and fail the assertion.
        service.onSaveRequest(SaveRequest(arrayListOf(), null, null), callback)
        assertTrue(saved)
    }
}
