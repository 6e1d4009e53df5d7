/*
 * Forwards a no-argument call to the view model's clearPasswordCheck.
 */
package eu.belletro.companion.ui

internal class AccountScreenClearPasswordCheck(
    private val vm: FirewallViewModel,
) : () -> Unit {
    override fun invoke() = vm.clearPasswordCheck()
}
