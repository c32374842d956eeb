/*
 * Immutable value holder for the photo mode and burst-count lists, the current mode and burst, and
 * interval-shooting settings.
 */
package au.com.welvetro.mccsync

data class PhotoModes(val modes: List<String>, val mode: String?, val burstCounts: List<Int>,
                      val burst: Int?, val intervalS: Double?, val intervalCount: Int?,
                      val intervalMin: Double?, val intervalMax: Double?,
                      val shootingTimed: Boolean?)
