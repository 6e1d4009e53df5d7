/*
 * Immutable record of one category: key, label, state text, detected flag and weight.
 */
package eu.belletro.companion.model

data class DataCategoryState(
    val key: String,
    val label: String,
    val state: String,
    val detected: Boolean,
    val weight: Int,
)
