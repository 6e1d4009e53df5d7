/*
 * Binds one shield to a copy handler, giving a no-argument callback that passes that shield on
 * when invoked.
 */
package eu.belletro.companion.ui

import eu.belletro.companion.model.ShieldItem

internal class ShieldCopyAction(
    private val onCopy: (ShieldItem) -> Unit,
    private val shield: ShieldItem,
) : () -> Unit {
    override fun invoke() {
        onCopy(shield)
    }
}
