// Stand-in host setup shared by tests and the start example: fake keystore, fresh SaaS stand-in,
// and the app's base-URL setting pointed at it.
package stubs

import android.content.Context

object Host {
    fun start(app: Context): SaasStandIn {
        AndroidKeyStoreStandIn.install()
        val server = SaasStandIn().start()
        app.getSharedPreferences("idfw_settings", Context.MODE_PRIVATE).edit()
            .putString("api_base_url", server.baseUrl)
            .commit()
        return server
    }
}
