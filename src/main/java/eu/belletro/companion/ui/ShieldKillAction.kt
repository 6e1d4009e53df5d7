/*
 * Binds one shield to a kill handler, giving a no-argument callback that passes that shield on
 * when invoked.
 */
package eu.belletro.companion.ui

import eu.belletro.companion.model.ShieldItem

internal class ShieldKillAction(
    private val onKill: (ShieldItem) -> Unit,
    private val shield: ShieldItem,
) : () -> Unit {
    override fun invoke() {
        onKill(shield)
    }
}
