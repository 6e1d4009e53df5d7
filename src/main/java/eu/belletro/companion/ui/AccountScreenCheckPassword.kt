/*
 * Exposes the view model's checkPassword as a function taking one string.
 */
package eu.belletro.companion.ui

internal class AccountScreenCheckPassword(
    private val vm: FirewallViewModel,
) : (String) -> Unit {
    override fun invoke(password: String) = vm.checkPassword(password)
}
