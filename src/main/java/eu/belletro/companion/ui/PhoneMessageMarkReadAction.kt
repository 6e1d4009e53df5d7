/*
 * Turns marking one phone message as read into a no-argument callback that passes only the message
 * id to the view model.
 */
package eu.belletro.companion.ui

import eu.belletro.companion.model.PhoneMessage

internal class PhoneMessageMarkReadAction(
    private val vm: FirewallViewModel,
    private val message: PhoneMessage,
) : () -> Unit {
    override fun invoke() {
        vm.markPhoneMessageRead(message.id)
    }
}
