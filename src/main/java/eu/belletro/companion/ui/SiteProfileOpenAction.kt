/*
 * Binds one site profile to an open handler, giving a no-argument callback that passes only the
 * profile id.
 */
package eu.belletro.companion.ui

import eu.belletro.companion.model.SiteProfile

internal class SiteProfileOpenAction(
    private val onOpenProfile: (String) -> Unit,
    private val profile: SiteProfile,
) : () -> Unit {
    override fun invoke() {
        onOpenProfile(profile.id)
    }
}
