/*
 * Adapts the view model's changePassword to a three-string function, passing the old password, new
 * password and confirmation through in that order.
 */
package eu.belletro.companion.ui

internal class AccountScreenChangePassword(
    private val vm: FirewallViewModel,
) : (String, String, String) -> Unit {
    override fun invoke(
        oldPassword: String,
        newPassword: String,
        confirmation: String,
    ) = vm.changePassword(oldPassword, newPassword, confirmation)
}
