/*
 * Forwards a no-argument call to the view model's logout.
 */
package eu.belletro.companion.ui

internal class AccountScreenLogout(
    private val vm: FirewallViewModel,
) : () -> Unit {
    override fun invoke() = vm.logout()
}
