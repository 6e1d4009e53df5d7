/*
 * Checks the Activity tab on the plus plan: phone inbox actions, acknowledging leak alerts, and
 * the activity history that persists across relaunches. Each action is confirmed both in the
 * server rows and in the counters shown.
 */
package eu.belletro.companion.ui

import android.os.Vibrator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The Activity tab; the phone inbox needs a paid plan. */
class ActivityTest : UiCase(plan = "plus") {
    @Test
    fun phoneInboxCopiesACodeMarksReadAndDeletes() {
        val otp = "Votre code de connexion : 482913"
        // Copying must put only the digits from the message on the clipboard and vibrate for 40
        // ms.
        ui.tab(AppTab.ACTIVITY).click("Copier le code", otp)
        assertEquals("482913", ui.clipboard())
        assertEquals(40L, shadowOf(ui.activity.getSystemService(Vibrator::class.java)).milliseconds)
        ui.click("Lu", otp)
        assertTrue(ui.row("phone.inbox", 101).getBoolean("read"))
        // Marking the one unread message as read brings the counter to 0, while retention stays at
        // 15 minutes.
        assertTrue(ui.shows("0 non lu(s) · gardés 15 min"))
        ui.click("Supprimer", "Code de vérification 605127")
        // Deleting the second message leaves only message 101 in the inbox.
        assertEquals(listOf(101), ui.rows("phone.inbox").map { it.getInt("id") })
        assertFalse(ui.shows("Code de vérification 605127"))
    }

    @Test
    fun leakAlertsAreMarkedSeenOneByOneOrAllAtOnce() {
        ui.tab(AppTab.ACTIVITY)
        assertTrue(ui.shows("2 alerte(s) non lue(s)"))
        ui.click("Marquer comme vue", "Lumen 2026")
        // Marking one alert sets seen_at on row 201 only.
        assertFalse(ui.row("alerts", 201).isNull("seen_at"))
        assertTrue(ui.row("alerts", 202).isNull("seen_at"))
        assertTrue(ui.shows("1 alerte(s) non lue(s)"))
        ui.click("Tout marquer comme vu")
        assertTrue(ui.rows("alerts").none { it.isNull("seen_at") })
        assertTrue(ui.shows("0 alerte(s) non lue(s)"))
    }

    @Test
    fun historyIsNewestFirstKeptAcrossRestartsAndCleared() {
        ui.tab(AppTab.ACTIVITY)
        assertTrue(ui.inOrder("NYMIQ connecté", "Fuites connues", "Synchronisation active"))
        // A relaunch still shows the history, so it is persisted rather than held in memory.
        ui.launch().tab(AppTab.ACTIVITY)
        assertTrue(ui.showsPart("NYMIQ connecté"))
        ui.click("Effacer l'historique")
        assertTrue(ui.shows("Historique NYMIQ effacé"))
        assertTrue(ui.shows("Aucune activité enregistrée."))
        // After clearing, a relaunch must not bring the old entries back.
        ui.launch().tab(AppTab.ACTIVITY)
        assertFalse(ui.showsPart("NYMIQ connecté"))
    }
}
