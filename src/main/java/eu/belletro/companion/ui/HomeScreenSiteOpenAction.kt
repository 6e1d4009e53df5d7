/*
 * Binds one SiteProfile to a click; invoking it passes that profile's id to onOpenProfile.
 */
package eu.belletro.companion.ui

import eu.belletro.companion.model.SiteProfile

internal class HomeScreenSiteOpenAction(
    private val onOpenProfile: Function1<String, Unit>,
    private val profile: SiteProfile,
) : Function0<Unit> {
    override fun invoke(): Unit = onOpenProfile(profile.id)
}
