/*
 * Maps a lazy-list index to the key the given function computes for that item.
 */
package eu.belletro.companion.ui

class SiteItemsKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
