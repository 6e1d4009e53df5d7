/*
 * Maps a lazy-list index to the content type the given function computes for that item.
 */
package eu.belletro.companion.ui

class ShieldItemsContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
