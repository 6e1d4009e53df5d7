/*
 * Turns deleting one phone message into a no-argument callback that passes only the message id to
 * the view model.
 */
package eu.belletro.companion.ui

import eu.belletro.companion.model.PhoneMessage

internal class PhoneMessageDeleteAction(
    private val vm: FirewallViewModel,
    private val message: PhoneMessage,
) : () -> Unit {
    override fun invoke() {
        vm.deletePhoneMessage(message.id)
    }
}
