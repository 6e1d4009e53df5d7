/*
 * Calls the view model's markPhoneMessageRead with the bound message's id.
 */
package eu.belletro.companion.ui

import eu.belletro.companion.model.PhoneMessage

private class ActivityScreenMarkPhoneMessageRead(
    private val vm: FirewallViewModel,
    private val message: PhoneMessage,
) : () -> Unit {
    override fun invoke() = vm.markPhoneMessageRead(message.id)
}
