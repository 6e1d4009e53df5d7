/*
 * Checks each site-detail action on the plus plan: copy, rotation, kill, delete, protect, name
 * generation, data review, address strategy and per-site phone numbers. Destructive actions need a
 * second, confirming click. Each test reads the affected server row by id or key, then checks the
 * text shown.
 */
package eu.belletro.companion.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** What the site detail does to a site and its shields; the phone shield needs a paid plan. */
class SiteDetailTest : UiCase(plan = "plus") {
    private val email = "Masquer mon email"

    @Test
    fun copiesAShieldToTheClipboard() {
        // Copying puts the full alias on the clipboard and logs an activity at the head of the
        // list.
        ui.click("Boutique Lumen").click("Copier", email)
        assertEquals("lumen.k3p9qa@alias.companion.example", ui.clipboard())
        assertTrue(ui.shows("Masquer mon email copié"))
        assertEquals("Copié depuis NYMIQ", ui.vm.activities.first().title)
    }

    @Test
    fun rotatesOnceConfirmedAndExplainsAShieldThatDoesNotRotate() {
        val alias = { ui.row("capsules", 11).getString("alias_email") }
        val name = { ui.row("names", 11, "capsule_id").getString("display_name") }
        // Cancelling clears the pending rotation and leaves the alias unchanged.
        ui.click("Boutique Lumen").click("Rotation", email).click("Annuler")
        assertNull(ui.vm.pendingRotation)
        assertEquals("lumen.k3p9qa@alias.companion.example", alias())
        ui.click("Rotation", email).click("Confirmer la rotation")
        // The new alias must start with boutiquelume. and be shown masked after its first letter.
        assertTrue(alias().startsWith("boutiquelume."))
        assertTrue(ui.shows("b•••••••@alias.companion.example"))
        ui.click("Rotation", "Masquer mon vrai nom").click("Confirmer la rotation")
        assertNotEquals("Léa Moreau", name())
        // The privacy-mode phone shield does not rotate, so confirming only shows where to change
        // it.
        ui.click("Rotation", "Masquer mon numéro").click("Confirmer la rotation")
        assertTrue(ui.shows("Choisis Privacy Number ou Trace Slot dans Phone Shield."))
    }

    @Test
    fun killsOnceConfirmedAndExplainsAShieldThatCannotBeKilled() {
        // A kill on the identity shield is refused with a message.
        ui.click("Boutique Lumen").click("KILL", "Masquer mon vrai nom").click("Couper la protection")
        assertTrue(ui.shows("Le KILL n'est pas disponible pour cette protection."))
        ui.click("KILL", email).click("Couper la protection")
        // A kill on the email shield marks capsule 11 as revoked.
        assertEquals("revoked", ui.row("capsules", 11).getString("status"))
        assertTrue(ui.shows("Coupée"))
    }

    @Test
    fun deletesASiteOnceConfirmedButNotAnObservedOne() {
        // A site that is only observed has no capsule, so deleting it is refused.
        ui.click("Météo Locale").click("Supprimer ce site")
        assertTrue(ui.shows("Ce site observé n'a pas de protection à supprimer."))
        ui.click("← Fermer").click("Forum Pixel").click("Supprimer ce site").click("Supprimer définitivement")
        // Deletion removes capsule 13 and returns to the site list.
        assertTrue(ui.rows("capsules").none { it.getInt("id") == 13 })
        assertTrue(ui.shows("Sites protégés"))
        assertFalse(ui.shows("Forum Pixel"))
    }

    @Test
    fun protectsAnObservedSite() {
        ui.click("Météo Locale").click("Protéger ce site")
        // Protecting creates a capsule for the observed site's domain, with the site's title as
        // the service name.
        assertEquals("Météo Locale", ui.row("capsules", "meteo-locale.example", "domain").getString("service_name"))
        assertTrue(ui.shows(email))
        assertFalse(ui.shows("Protéger ce site"))
    }

    @Test
    fun generatesAProtectedName() {
        ui.click("Forum Pixel").click("Générer un nom protégé")
        // Capsule 13 had no name; generating one adds the identity shield and hides the button.
        assertTrue(ui.row("names", 13, "capsule_id").getString("display_name").isNotBlank())
        assertTrue(ui.shows("Masquer mon vrai nom"))
        assertFalse(ui.shows("Générer un nom protégé"))
    }

    @Test
    fun reviewsDataShieldCategoryByCategory() {
        ui.click("Voyages Azur").click("Protégée", "Téléphone").click("Non partagée", "Adresse")
        val categories = ui.row("data_profiles", 31).getJSONArray("categories")
        // Phone and address are set, the other categories keep their seed states, and exposure
        // drops to 0%.
        assertEquals(listOf("protected", "protected", "not_shared", "unknown"), (0 until 4).map { categories.getJSONObject(it).getString("state") })
        assertTrue(ui.shows("Exposition des données : 0% · 4 détection(s)"))
    }

    @Test
    fun choosesAnAddressStrategy() {
        ui.click("Voyages Azur").click("Point relais")
        // Choosing Point relais stores the pickup strategy for capsule 12.
        assertEquals("pickup", ui.row("addresses", 12, "capsule_id").getString("strategy"))
        assertTrue(ui.shows("Choix actuel : Point relais"))
    }

    @Test
    fun bindsRotatesAndRevokesTheNumbersOfASite() {
        // This is re-read on every call, so each step sees capsule 11's current assignment.
        val slot = { ui.rows("phone.assignments").single { it.getInt("capsule_id") == 11 } }
        ui.click("Boutique Lumen").click("Activer un numéro dédié")
        val first = slot().getString("phone_number")
        // Activating a dedicated number binds a slot in trace mode.
        assertEquals("trace", slot().getString("mode"))
        assertTrue(ui.showsPart("Numéro dédié : +337"))
        ui.click("Changer le numéro dédié")
        assertNotEquals(first, slot().getString("phone_number"))
        ui.click("Couper le numéro dédié")
        // Cutting the number marks the assignment as revoked rather than deleting it, since slot()
        // still finds the row.
        assertEquals("revoked", slot().getString("status"))
        assertTrue(ui.shows("Aucun numéro lié à ce site."))
        ui.click("Utiliser mon numéro protégé")
        // Switching to the privacy number reuses the same assignment row, with mode privacy and
        // the account's privacy number, shown masked.
        assertEquals("privacy" to "+33700112233", slot().let { it.getString("mode") to it.getString("phone_number") })
        assertTrue(ui.shows("Numéro protégé partagé : +337 •• •• •• 33"))
    }
}
