/*
 * Adapts FirewallViewModel.openProfile into a plain (String) -> Unit callback bound to one view
 * model.
 */
package eu.belletro.companion.ui

internal class OpenProfileAction(
    private val receiver: FirewallViewModel,
) : Function1<String, Unit> {
    /**
     * The profile id is passed on to the view model as received.
     */
    override fun invoke(profileId: String): Unit = receiver.openProfile(profileId)
}
