/*
 * Maps a list position to a key by applying key to the item there.
 */
package eu.belletro.companion.ui

class ActivityItemsKey(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
