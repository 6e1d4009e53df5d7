/*
 * Forwards a no-argument call to the view model's rotatePrivacyNumber.
 */
package eu.belletro.companion.ui

private class AccountScreenRotatePrivacyNumber(
    private val vm: FirewallViewModel,
) : () -> Unit {
    override fun invoke() = vm.rotatePrivacyNumber()
}
