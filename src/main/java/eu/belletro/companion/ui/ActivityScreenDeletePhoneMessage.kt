/*
 * Calls the view model's deletePhoneMessage with the bound message's id.
 */
package eu.belletro.companion.ui

import eu.belletro.companion.model.PhoneMessage

private class ActivityScreenDeletePhoneMessage(
    private val vm: FirewallViewModel,
    private val message: PhoneMessage,
) : () -> Unit {
    override fun invoke() = vm.deletePhoneMessage(message.id)
}
