/*
 * A singleton usable wherever an (Any?) -> Nothing? callback is expected.
 */
package eu.belletro.companion.ui

/**
 * Ignores its argument and always returns null.
 */
object NoContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
