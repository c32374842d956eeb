package au.com.welvetro.mccsync

import kotlin.ranges.coerceIn

/**
 * Extrapolation of sampled motion values, kept as pure functions. Between
 * samples the value is extrapolated forward from the most recent two
 * observations, capped so a gap in the samples can't run the numbers away.
 */
object MotionMath {
    const val EXTRAPOLATE_WINDOW_MS = 300L
    const val EXTRAPOLATE_CAP_MS = 120L

    /**
     * The value of [x] extrapolated to time [now]. [angle] treats the channel
     * as a compass heading, wrapping the difference into [-180, 180) so the swing
     * through north takes the short way (350° → 10° is +20°, not -340°).
     * Null-safe; with no usable two-sample window it holds the latest value.
     */
    fun at(x: Timed?, now: Long, angle: Boolean = false): Double? {
        x ?: return null
        val pv = x.prevV ?: return x.v
        val dt = (x.t - x.prevT).toDouble()
        // A zero or negative gap would divide by zero below, and a gap over 300 ms is too stale to
        // trust, so both hold the latest value.
        if (dt <= 0 || dt > EXTRAPOLATE_WINDOW_MS) return x.v
        var delta = x.v - pv
        if (angle) delta = ((delta + 540.0) % 360.0) - 180.0
        // Clamped to 0..120 ms, so a clock behind the sample adds nothing: +10 over 100 ms, 500 ms
        // later, adds only 12.
        val elapsed = (now - x.t).coerceIn(0L, EXTRAPOLATE_CAP_MS).toDouble()
        return (x.v + delta / dt * elapsed).let { if (angle) ((it + 540.0) % 360.0) - 180.0 else it }
    }
}
