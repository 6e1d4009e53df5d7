/*
 * Draws the firewall activity at a given list position with ActivityRow, in the shape of a
 * composable lazy-list item callback.
 */
package eu.belletro.companion.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import eu.belletro.companion.model.FirewallActivity

class ActivityRowItem(
    private val items: List<FirewallActivity>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        ActivityRow(items[index])
    }
}
