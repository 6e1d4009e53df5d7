/*
 * Binds one shield to a rotate handler, giving a no-argument callback that passes that exact
 * shield on when invoked.
 */
package eu.belletro.companion.ui

import eu.belletro.companion.model.ShieldItem

internal class ShieldRotateAction(
    private val onRotate: (ShieldItem) -> Unit,
    private val shield: ShieldItem,
) : () -> Unit {
    override fun invoke() {
        onRotate(shield)
    }
}
