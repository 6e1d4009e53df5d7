package eu.belletro.companion.ui

internal class OpenProfileAction15(
    private val receiver: FirewallViewModel,
) : Function1<String, Unit> {
    /**
     * The profile id is passed on to the view model as received.
     */
    override fun invoke(it: String): Unit = receiver.openProfile(it)
}
