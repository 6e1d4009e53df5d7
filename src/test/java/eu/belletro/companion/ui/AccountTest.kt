/*
 * Walks the Account tab by button labels and checks each action both in the server's recorded
 * state and in the text shown. It covers the phone privacy number behind a plan gate, promo codes,
 * the password change and leak check, and the data export handed to a share sheet.
 */
package eu.belletro.companion.ui

import android.content.Intent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The Account tab. */
class AccountTest : UiCase() {
    @Test
    fun showsTheLockedPlanThenRotatesAndActivatesThePrivacyNumber() {
        ui.tab(AppTab.ACCOUNT)
        // The seed plan is free, so the phone section starts locked and activation is refused.
        assertTrue(ui.shows("Phone Shield verrouillé · offre plus requise"))
        ui.click("Activer le numéro protégé")
        assertTrue(ui.shows("Phone Shield demande l'offre Plus."))
        // After the plan changes on the server, the screen picks it up once Actualiser is clicked.
        ui.server.setPlan("plus")
        ui.click("Actualiser").click("Changer de numéro protégé")
        val number = ui.server.state().getJSONObject("phone").getJSONObject("privacy_number").getString("phone_number")
        assertNotEquals("+33700112233", number)
        assertTrue(ui.shows("Numéro protégé : $number"))
        // Removing the number on the server lets activation create a new one, which is then read
        // back and must be shown.
        ui.server.dropPrivacyNumber()
        ui.click("Activer le numéro protégé")
        val active = ui.server.state().getJSONObject("phone").getJSONObject("privacy_number").getString("phone_number")
        assertTrue(ui.shows("Numéro protégé : $active"))
    }

    @Test
    fun redeemsAPromoCodeAndAsksForOneWhenBlank() {
        // Clicking with an empty field asks for a code.
        ui.tab(AppTab.ACCOUNT).click("Activer le code")
        assertTrue(ui.shows("Entre ton code promo."))
        ui.server.registerPromoCode("PRINTEMPS", "pro", "2027-06-30T00:00:00Z")
        // The code is typed with surrounding spaces and in lower case, yet it must match the code
        // registered in upper case.
        ui.type("Code promo", " printemps ").click("Activer le code")
        assertEquals("pro", ui.account().getString("plan_code"))
        // The current plan, the fact that a code granted it, and the formatted end date must all
        // appear.
        assertTrue(listOf("Offre actuelle : pro", "Offerte par un code : pro", "Jusqu'au 30/06/2027").all(ui::shows))
    }

    @Test
    fun changesThePasswordOnceTheNewOneIsLongEnough() {
        val (next, again) = "Nouveau mot de passe" to "Confirme le nouveau mot de passe"
        // "court" is under the 10-character minimum, so the change is refused with a message.
        ui.tab(AppTab.ACCOUNT).type("Mot de passe actuel", "Compagnon-2026").type(next, "court").type(again, "court")
            .click("Modifier le mot de passe")
        assertTrue(ui.shows("Le nouveau mot de passe doit contenir au moins 10 caractères."))
        ui.type(next, "Horizon-Bleu-77").type(again, "Horizon-Bleu-77").click("Modifier le mot de passe")
        // The accepted password is read back from the server's account record.
        assertEquals("Horizon-Bleu-77", ui.account().getString("password"))
        assertTrue(ui.shows("Mot de passe modifié"))
    }

    @Test
    fun checksAPasswordAgainstKnownLeaksAndClearsTheResult() {
        ui.tab(AppTab.ACCOUNT).type("Mot de passe à vérifier", "azerty").click("Vérifier")
        assertTrue(ui.shows("Trouvé 456389 fois dans des fuites connues : change-le."))
        // Clearing must remove every line containing "Trouvé".
        ui.click("Effacer le résultat")
        assertFalse(ui.showsPart("Trouvé"))
    }

    @Test
    fun exportsTheAccountThroughAShareSheet() {
        ui.tab(AppTab.ACCOUNT).click("Exporter mes données")
        // The export starts a chooser that wraps an ACTION_SEND whose text is the account JSON.
        val chooser = shadowOf(ui.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val json = JSONObject(send.getStringExtra(Intent.EXTRA_TEXT)!!)
        assertEquals("camille@example.com", json.getJSONObject("account").getString("email"))
        // After the share is launched, sharePayload is null, so the export is not offered again.
        assertNull(ui.vm.sharePayload)
        assertTrue(ui.shows("Export prêt à partager"))
    }
}
