/*
 * Forwards a no-argument call to the view model's clearActivity.
 */
package eu.belletro.companion.ui

internal class ActivityScreenClearActivity(
    private val vm: FirewallViewModel,
) : () -> Unit {
    override fun invoke() = vm.clearActivity()
}
