/*
 * Exposes the view model's activatePrivacyNumber as a no-argument function object.
 */
package eu.belletro.companion.ui

private class AccountScreenActivatePrivacyNumber(
    private val vm: FirewallViewModel,
) : () -> Unit {
    override fun invoke() = vm.activatePrivacyNumber()
}
