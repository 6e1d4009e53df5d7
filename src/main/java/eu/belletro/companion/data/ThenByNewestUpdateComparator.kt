/*
 * Adds updatedAt as a second sort key after any wrapped comparator: a nonzero result from that
 * comparator is returned unchanged, and only its ties reach the updatedAt comparison.
 */
package eu.belletro.companion.data

import eu.belletro.companion.model.SiteProfile

/**
 * Breaks ties by updatedAt in descending order. The arguments are swapped so the larger value
 * sorts first.
 */
class ThenByNewestUpdateComparator ( private val first: Comparator<SiteProfile>) : Comparator<SiteProfile> {

    override fun compare(a: SiteProfile, b: SiteProfile): Int {
        var result = first.compare(a, b)
        if (result != 0) return result
        result = compareValues( b.updatedAt, a.updatedAt)
        return result
    }
}
