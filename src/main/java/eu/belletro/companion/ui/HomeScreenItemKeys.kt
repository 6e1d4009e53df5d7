package eu.belletro.companion.ui

import eu.belletro.companion.model.SiteProfile

class HomeScreenItemKeys(
    private val key: Function1<SiteProfile, Any>,
    private val items: List<SiteProfile>,
) : Function1<Int, Any> {
    /**
     * An index outside items throws IndexOutOfBoundsException before key runs.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
