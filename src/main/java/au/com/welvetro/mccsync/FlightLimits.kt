/*
 * Groups nullable flight limit values; each Int field sits beside an optional IntRange field.
 */
package au.com.welvetro.mccsync

import kotlin.ranges.IntRange

data class FlightLimits(
    val rth: Int?,
    val rthRange: IntRange?,
    val maxAlt: Int?,
    val maxAltRange: IntRange?,
    val maxDist: Int?,
    val maxDistRange: IntRange?,
    val distOn: Boolean?,
    val lost: String?
)
