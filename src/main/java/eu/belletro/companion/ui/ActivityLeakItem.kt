/*
 * Draws the leak alert at a given list position as a LeakAlertCard, passing the view model's busy
 * value and a callback that calls markLeakSeen on that same alert.
 */
package eu.belletro.companion.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import eu.belletro.companion.model.LeakAlert

class ActivityLeakItem(
    private val items: List<LeakAlert>,
    private val vm: FirewallViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val alert = items[index]
        LeakAlertCard(alert, vm.busy, { vm.markLeakSeen(alert) })
    }
}
