package eu.belletro.companion.ui

import eu.belletro.companion.model.PhoneMessage

class ActivityItemKeys(
    private val key: Function1<PhoneMessage, Any>,
    private val items: List<PhoneMessage>,
) : Function1<Int, Any> {
    /**
     * An index outside items throws IndexOutOfBoundsException before key runs.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
