/*
 * Adds title as a later sort key; the wrapped comparator's nonzero result always wins.
 */
package eu.belletro.companion.data

import eu.belletro.companion.model.SiteProfile

/**
 * Breaks ties from the wrapped comparator by title. Titles are lowercased so case does not change
 * the order.
 */
class ThenByTitleComparator ( private val first: Comparator<SiteProfile>) : Comparator<SiteProfile> {

    override fun compare(a: SiteProfile, b: SiteProfile): Int {
        var result = first.compare(a, b)
        if (result != 0) return result
        // Titles equal apart from case return 0, so a stable sort keeps their input order.
        result = compareValues( a.title.lowercase(), b.title.lowercase())
        return result
    }
}
