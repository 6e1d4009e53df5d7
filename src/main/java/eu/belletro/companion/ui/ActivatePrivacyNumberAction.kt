/*
 * Adapts the view model's activatePrivacyNumber into a no-argument callback.
 */
package eu.belletro.companion.ui

internal class ActivatePrivacyNumberAction(
    private val receiver: FirewallViewModel,
) : Function0<Unit> {
    override fun invoke(): Unit = receiver.activatePrivacyNumber()
}
