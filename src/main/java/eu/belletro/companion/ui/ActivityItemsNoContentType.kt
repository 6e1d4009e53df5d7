/*
 * Supplies the content-type function for the leak rows of the activity list.
 */
package eu.belletro.companion.ui

/**
 * Ignores its argument and always returns null, whatever value is given.
 */
object ActivityItemsNoContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
