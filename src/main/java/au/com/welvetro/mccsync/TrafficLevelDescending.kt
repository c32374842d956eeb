package au.com.welvetro.mccsync

import kotlin.comparisons.compareValues

// Orders traffic by level, highest first.
class TrafficLevelDescending : Comparator<Traffic> {
    /**
     * Passing b before a reverses the ascending order of compareValues.
     */
    override fun compare(a: Traffic, b: Traffic): Int = compareValues(b.level, a.level)
}
