// Not a test: this class plays the Android autofill framework's part (under Robolectric) against the
// SaaS stand-in. It logs in, sends IdentityAutofillService a fill request for a sign-up form on a seed
// domain, as the framework does, and prints the datasets it gets back. Its name does not end in Test,
// so plain `mvn test` skips it. Run: mvn -q test -Dtest=AutofillExample
package stubs

import eu.belletro.companion.autofill.IdentityAutofillService
import eu.belletro.companion.data.RealRepository
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AutofillFrameworkStandIn.web

@RunWith(RobolectricTestRunner::class)
class AutofillExample {
    @Test
    fun sendFillRequest() {
        val app = RuntimeEnvironment.getApplication()
        val server = Host.start(app)
        try {
            runBlocking { RealRepository(app).login("camille@example.com", "Compagnon-2026") }
            // Robolectric creates the service and runs onCreate, but it is never bound as the
            // framework binds an AutofillService, so onConnected is never called.
            val service = Robolectric.setupService(IdentityAutofillService::class.java)
            val labels = listOf("email", "first name", "last name", "phone")
            val form = AutofillFrameworkStandIn.form(
                "com.android.chrome", "https://www.lumen-shop.example/inscription",
                web("type" to "email", "name" to "email", focused = true),
                web("name" to "firstname", "autocomplete" to "given-name"),
                web("name" to "lastname", "autocomplete" to "family-name"),
                web("type" to "tel", "name" to "phone", "autocomplete" to "tel"),
            )
            println("Fill request: com.android.chrome, www.lumen-shop.example, fields: ${labels.joinToString(", ")}")
            val datasets = AutofillFrameworkStandIn.send(service, form)?.datasets.orEmpty()
            println("Datasets: ${datasets.size}")
            datasets.forEachIndexed { i, dataset ->
                println("Dataset ${i + 1}, shown as \"${AutofillFrameworkStandIn.presentationText(app, dataset)}\":")
                val values = AutofillFrameworkStandIn.values(dataset)
                form.ids.forEachIndexed { j, id -> println("  ${labels[j]}: ${values[id] ?: "(no value)"}") }
            }
            service.onDestroy()
        } finally {
            server.stop()
        }
    }
}
