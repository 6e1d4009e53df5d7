/*
 * Checks the FirewallViewModel rules the screens rely on, as a signed-in UiCase: a 401 answer
 * clears the session and its data, the history logs the first sync once and skips a leak entry
 * while it is the newest, and confirmations whose target has vanished stay pending until
 * cancelled.
 */
package eu.belletro.companion.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The view model's rules the screens rest on. */
class ViewModelRulesTest : UiCase() {
    private val vm get() = ui.vm

    @Test
    fun a401DuringAnActionDropsTheSessionAndItsData() {
        // With every server session cleared, the next request gets a 401, so any action can serve
        // as the trigger.
        ui.server.expireSessions()
        vm.markAllLeaksSeen()
        ui.settle()
        assertFalse(vm.authenticated)
        assertNull(vm.account)
        assertTrue(vm.profiles.isEmpty() && vm.leakAlerts.isEmpty())
        ui.launch()
        assertTrue(ui.shows("Se connecter"))
    }

    @Test
    fun historyLogsTheFirstSyncOnceAndSkipsALeakEntryWhileItIsTheNewest() {
        val count = { title: String -> vm.activities.count { it.title == title } }
        assertEquals(1, count("Fuites connues"))
        // A plan in the phone plans opens the /api/phone/ routes, so marking messages read is no
        // longer refused with 403.
        ui.server.setPlan("plus")
        vm.markPhoneMessageRead("101")
        ui.settle()
        vm.markPhoneMessageRead("102")
        ui.settle()
        assertEquals(2, count("Fuites connues"))
        vm.logout()
        ui.settle()
        ui.login().launch()
        assertEquals(1, count("Synchronisation active"))
        assertEquals(2, count("NYMIQ connecté"))
    }

    @Test
    fun pendingConfirmationsStayWhileTheirTargetIsGone() {
        // None of these targets is in the loaded data, so each confirm leaves its request pending
        // and busy stays false.
        vm.requestRotation("11", "11:gone")
        vm.requestKill("99", "99:email")
        vm.pendingDeleteProfileId = "99"
        vm.confirmRotation()
        vm.confirmKill()
        vm.confirmDeleteProfile()
        assertFalse(vm.busy)
        assertEquals(Triple("11" to "11:gone", "99" to "99:email", "99"), Triple(vm.pendingRotation, vm.pendingKill, vm.pendingDeleteProfileId))
        ui.frames()
        assertTrue(ui.shows("Cet élément n'existe plus."))
        ui.click("Annuler")
        assertEquals(listOf(null, null, null), listOf(vm.pendingRotation, vm.pendingKill, vm.pendingDeleteProfileId))
    }
}
