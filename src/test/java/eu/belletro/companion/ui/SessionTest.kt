/*
 * Starts signed out and checks login, session restore on relaunch, logout, and the handling of an
 * expired session. It reads the screen as well as the stored session and the autofill cache.
 */
package eu.belletro.companion.ui

import eu.belletro.companion.data.SecureSessionStore
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Opening, login, logout, messages and the expired session. */
class SessionTest : UiCase(signIn = false) {
    @Test
    fun opensOnLoginThenRestoresAStoredSessionBehindAProgressIndicator() {
        assertTrue(ui.shows("Se connecter"))
        ui.login()
        // The stand-in answers nothing while its lock is held: the restore is still running.
        synchronized(ui.server) {
            // Two frames without settling let the restore start but not finish; settle() below
            // completes it once the lock is released.
            ui.launch(settle = false).frames(2)
            assertTrue(ui.shows("Connexion à ton espace…"))
        }
        ui.settle()
        assertTrue(ui.shows("Bonjour Camille Laurent"))
        assertFalse(ui.shows("Se connecter"))
    }

    @Test
    fun logsInAndShowsWhyNot() {
        ui.click("Se connecter")
        assertTrue(ui.shows("Saisis ton email et ton mot de passe."))
        ui.login(password = "Compagnon-2025")
        assertTrue(ui.shows("Email ou mot de passe incorrect."))
        ui.login()
        assertTrue(ui.shows("Bonjour Camille Laurent"))
    }

    @Test
    fun logoutClearsTheSessionAndTheAutofillCache() {
        // Mode 0 is MODE_PRIVATE, and login must have written profiles_json into this file.
        val cache = ui.app.getSharedPreferences("idfw_autofill_cache_v151", 0)
        ui.login()
        assertTrue(cache.contains("profiles_json"))
        ui.tab(AppTab.ACCOUNT).click("Se déconnecter")
        assertTrue(ui.shows("Se connecter"))
        assertNull(SecureSessionStore(ui.app).load())
        // Logout must empty the whole cache file, not just one key.
        assertTrue(cache.all.isEmpty())
    }

    @Test
    fun messagesAreShownOnceAndAnExpiredSessionLeadsBackToLogin() {
        ui.login().server.expireSessions()
        ui.click("Actualiser")
        assertTrue(ui.shows("Session expirée · reconnecte-toi."))
        assertTrue(ui.shows("Se connecter"))
        // The expiry message is cleared once shown, so it cannot appear a second time.
        assertNull(ui.vm.uiMessage)
    }
}
