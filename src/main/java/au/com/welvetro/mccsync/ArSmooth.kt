package au.com.welvetro.mccsync

import kotlin.math.abs

/**
 * Per-key smoothing of projected marker positions: small moves are eased toward
 * the new position, while a jump larger than JUMP on either axis is taken as is.
 */
class ArSmooth {
    /**
     * One entry per key, kept until clear().
     */
    private val last = HashMap<String, Pair<Double, Double>>()

    fun at(key: String, q: Pair<Double, Double>): Pair<Double, Double> {
        val prev = last[key]
        // Eases by K: from 0.40 to a new 0.52 the result is 0.44. A first sighting, or a move over
        // 0.25 on either axis, is taken unchanged.
        val guarded = if (prev != null && (abs(q.first - prev.first) > JUMP
                || abs(q.second - prev.second) > JUMP)) q
            else if (prev == null) q
            else (prev.first + K * (q.first - prev.first)) to
                 (prev.second + K * (q.second - prev.second))
        last[key] = guarded
        return guarded
    }

    fun clear() {
        last.clear()
    }

    companion object {
        const val MIN_M = 5.0
        const val JUMP = 0.25
        const val K = 0.33
        /**
         * True from 5 m up, inclusive.
         */
        fun farEnough(m: Double) = m >= MIN_M
    }
}
