package au.com.welvetro.mccsync

import kotlin.math.roundToInt

// Run progress helpers for the mission panel.
internal object MissionPanelRules {
    // Fraction of the route complete: reached waypoint `waypoint` (0-based) of `of`.
    fun fraction(waypoint: Int, of: Int): Float =
        if (of > 0) ((waypoint + 1).toFloat() / of).coerceIn(0f, 1f) else 0f

    // 0..100, rounded; out-of-range input is clamped.
    fun percent(fraction: Float): Int = (fraction.coerceIn(0f, 1f) * 100f).roundToInt()
}
