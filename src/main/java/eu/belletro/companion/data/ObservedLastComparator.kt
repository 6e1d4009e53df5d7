/*
 * Compares only observedOnly, so profiles sharing that flag tie at 0, leaving a wrapping
 * comparator to break the tie.
 */
package eu.belletro.companion.data

import eu.belletro.companion.model.SiteProfile

/**
 * false sorts before true, so entries that are not observedOnly come first.
 */
class ObservedLastComparator : Comparator<SiteProfile> {
    override fun compare(a: SiteProfile, b: SiteProfile): Int = compareValues(a.observedOnly, b.observedOnly)
}
