/*
 * Forwards a no-argument call to the view model's exportAccount.
 */
package eu.belletro.companion.ui

internal class AccountScreenExportAccount(
    private val vm: FirewallViewModel,
) : () -> Unit {
    override fun invoke() = vm.exportAccount()
}
