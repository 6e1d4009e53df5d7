/*
 * Forwards a no-argument call to the view model's refresh.
 */
package eu.belletro.companion.ui

private class ActivityScreenRefresh(
    private val vm: FirewallViewModel,
) : () -> Unit {
    override fun invoke() = vm.refresh()
}
