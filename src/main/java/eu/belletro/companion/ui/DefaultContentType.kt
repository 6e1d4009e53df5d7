/*
 * A function object that returns null as the content type for any list item.
 */
package eu.belletro.companion.ui

// Default per-item lambda of the lazy list: yields null for every item.
object DefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
