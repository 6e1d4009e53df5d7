/*
 * Forwards a no-argument call to the view model's markAllLeaksSeen.
 */
package eu.belletro.companion.ui

internal class ActivityScreenMarkAllLeaksSeen(
    private val vm: FirewallViewModel,
) : () -> Unit {
    override fun invoke() = vm.markAllLeaksSeen()
}
