/*
 * Checks the home screen's counters and site order, refreshing from three tabs, and creating a
 * protection from a typed domain, including its validation.
 */
package eu.belletro.companion.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The home screen, refresh, creating a protection. */
class HomeTest : UiCase() {
    @Test
    fun homeCountsAndListsTheSitesAndOpensOne() {
        // Each group reads as its number followed by its label.
        assertEquals(listOf("2", "Identités protégées"), ui.group("Identités protégées"))
        assertEquals(listOf("2", "Identités coupées"), ui.group("Identités coupées"))
        assertEquals(listOf("2", "Fuites détectées"), ui.group("Fuites détectées"))
        assertTrue(ui.shows("Mise à jour disponible : 2.8.0"))
        // Capsule-backed sites come first, followed by the section of sites observed only.
        assertTrue(ui.inOrder("Boutique Lumen", "Forum Pixel", "Voyages Azur", "Sites observés par Data Shield", "Météo Locale"))
        ui.click("Météo Locale")
        assertTrue(ui.shows("Protéger ce site"))
        ui.back().click("Voyages Azur")
        assertTrue(ui.shows("Consigne / locker"))
        ui.click("← Fermer")
        assertTrue(ui.shows("Sites protégés"))
        assertFalse(ui.shows("Consigne / locker"))
    }

    @Test
    fun refreshesFromHomeActivityAndAccount() {
        ui.server.setPlan("pro")
        listOf(AppTab.HOME, AppTab.ACTIVITY, AppTab.ACCOUNT).forEach { ui.tab(it).click("Actualiser") }
        assertTrue(ui.shows("Synchronisation terminée"))
        assertTrue(ui.shows("Offre actuelle : pro"))
        // Each of the three refreshes logs one Synchronisation activity.
        assertEquals(3, ui.vm.activities.count { it.title == "Synchronisation" })
    }

    @Test
    fun createsAProtectionFromItsTabButNotForAnInvalidDomain() {
        val domain = "Domaine (ex. amazon.fr)"
        // "localhost" is refused with a hint instead of creating a capsule.
        ui.tab(AppTab.CREATE).type(domain, "localhost").click("Créer la protection")
        assertTrue(ui.shows("Indique un domaine valide, par exemple amazon.fr."))
        // From this URL, the test expects the scheme and path to be dropped, the host lowercased
        // to nova-boutique.fr, and a service name with only its first letter capitalised.
        ui.type(domain, "https://Nova-Boutique.fr/panier").click("Créer la protection")
        assertEquals("Nova-boutique", ui.row("capsules", "nova-boutique.fr", "domain").getString("service_name"))
        assertTrue(ui.shows("Sites protégés"))
        assertTrue(ui.shows("Nova-boutique"))
    }
}
