package eu.belletro.companion.ui

import eu.belletro.companion.model.SiteProfile

class HomeScreenItemContentTypes(
    private val contentType: Function1<SiteProfile?, Any?>,
    private val items: List<SiteProfile>,
) : Function1<Int, Any?> {
    /**
     * Looks up the item at index; a null result from contentType is passed on.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
