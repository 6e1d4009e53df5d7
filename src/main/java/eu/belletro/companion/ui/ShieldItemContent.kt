/*
 * Draws one shield row of a lazy list: the class itself is the composable item-content function,
 * so the list calls it with an index, and it looks up that shield and passes it to ShieldCard.
 */
package eu.belletro.companion.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import eu.belletro.companion.model.ShieldItem

class ShieldItemContent(
    private val items: List<ShieldItem>,
    private val onCopy: (ShieldItem) -> Unit,
    private val onRotate: (ShieldItem) -> Unit,
    private val onKill: (ShieldItem) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val shield = items[index]
        // Each callback is remembered with its handler and shield as keys, so a new wrapper is
        // built only when either of them changes.
        ShieldCard(
            shield = shield,
            onCopy = remember(onCopy, shield) { ShieldCopyAction(onCopy, shield) },
            onRotate = remember(onRotate, shield) { ShieldRotateAction(onRotate, shield) },
            onKill = remember(onKill, shield) { ShieldKillAction(onKill, shield) },
        )
    }
}
