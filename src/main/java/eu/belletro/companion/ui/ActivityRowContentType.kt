/*
 * Maps a list position to a content type by applying contentType to the item there.
 */
package eu.belletro.companion.ui

class ActivityRowContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
