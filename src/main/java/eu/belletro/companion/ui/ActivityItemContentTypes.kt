package eu.belletro.companion.ui

import eu.belletro.companion.model.PhoneMessage

class ActivityItemContentTypes(
    private val contentType: Function1<PhoneMessage?, Any?>,
    private val items: List<PhoneMessage>,
) : Function1<Int, Any?> {
    /**
     * Looks up the item at index; a null result from contentType is passed on.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
