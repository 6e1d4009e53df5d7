/*
 * Passes the entered promo code unchanged to the view model's redeemPromo.
 */
package eu.belletro.companion.ui

internal class AccountScreenRedeemPromo(
    private val vm: FirewallViewModel,
) : (String) -> Unit {
    override fun invoke(code: String) = vm.redeemPromo(code)
}
