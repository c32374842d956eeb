package au.com.welvetro.mccsync

/**
 * Local obstacle scene from the drone's own OA sensors: the 360° ring (one distance per 10°,
 * metres, null = no return) alongside the up/down distances.
 */
data class Obstacles(
    val slices: List<Double?>,   // index i = bearing i*10°, 0 = forward
    val up: Double?,             // metres overhead
    val down: Double?,           // metres toward ground
) {
    /** Closest return on the whole ring, or null if nothing is sensed (all no-return). */
    fun nearest(): Double? = slices.filterNotNull().minOrNull()

    /** One arc per slice that has a real return within [SHOW_M], nearest-first. Each carries
     *  its distance, radius (further out = longer), and risk colour for the overlay. */
    fun arcs(lim: ObstacleLimits = ObstacleLimits()): List<Arc> = slices.mapIndexedNotNull { i, m ->
        if (m == null || m > SHOW_M) null else Arc(i, m, radiusFor(m), color(m, lim.warnH, lim.brakeH))
    }.sortedBy { it.metres }

    /**
     * Radius runs from 30 to 58; for example, 8 m gives 8/16 × 28 + 30 = 44.
     */
    data class Arc(val slice: Int, val metres: Double, val radius: Float, val color: Int)

    companion object {
        const val SHOW_M = 16.0     // past this no arc is drawn
        const val NONE_MM = 60000   // drone no-return sentinel
        // Fallbacks used when ObstacleLimits carries no threshold.
        const val FALLBACK_BRAKE_M = 3.0
        const val FALLBACK_WARN_M = 6.0

        // Distance mapped onto the drawable band: 30 at 0 m up to 58 at SHOW_M.
        fun radiusFor(m: Double): Float =
            (m.coerceIn(0.0, SHOW_M) / SHOW_M * 28.0 + 30.0).toFloat()

        val RED = 0xFFEF4444.toInt()
        val ORANGE = 0xFFF97316.toInt()
        val GREEN = 0xFF22C55E.toInt()

        /**
         * The bound is inclusive like arcs(), so a return at exactly SHOW_M is drawn.
         */
        fun shown(m: Double?): Boolean = m != null && m <= SHOW_M

        /** Risk colour: red within the brake distance, orange within the warn distance;
         *  null thresholds fall back to the FALLBACK_* values. */
        fun color(m: Double, warn: Double? = null, brake: Double? = null): Int {
            val b = brake ?: FALLBACK_BRAKE_M
            val w = warn ?: FALLBACK_WARN_M
            // Red is tested first, so a brake distance at or above warn leaves no orange band.
            return when { m <= b -> RED; m <= w -> ORANGE; else -> GREEN }
        }

        // Non-positive readings and readings at or past NONE_MM count as no return.
        private fun metres(mm: Int?): Double? =
            if (mm == null || mm <= 0 || mm >= NONE_MM) null else mm / 1000.0

        /** Build from the OA protobuf shape: 60000 = sensor-unavailable/none; the ring is
         *  spaced by [intervalDeg] (real degrees; 10 = all 36 slices). */
        fun from(horizontalMm: List<Int>?, intervalDeg: Int, upMm: Int?, downMm: Int?): Obstacles {
            val ring = horizontalMm ?: emptyList()
            // Samples land at their angle (index × step), folded onto the 10°-per-slice grid;
            // each bin keeps its nearest return.
            val slices = arrayOfNulls<Double>(36)
            // No declared interval: spread the samples evenly over 360°.
            val step = when {
                intervalDeg > 0 -> intervalDeg.toDouble()
                // For example, 72 samples give a 5° step. An empty ring leaves step 0, which is
                // harmless because the loop then never runs.
                ring.isNotEmpty() -> 360.0 / ring.size
                else -> 0.0
            }
            ring.forEachIndexed { i, mm ->
                val m = metres(mm) ?: return@forEachIndexed
                // For example, with intervalDeg 5, sample 3 sits at 15° and lands in slice 1.
                // Angles past 360° wrap round, and the clamp keeps the index within 0–35.
                val slice = (((i * step) % 360.0) / 10.0).toInt().coerceIn(0, 35)
                // Several samples can share a slice, such as two per slice at a 5° step, and the
                // smaller distance wins.
                slices[slice] = slices[slice]?.let { minOf(it, m) } ?: m
            }
            // Up and down follow the same no-return rules as the ring.
            return Obstacles(slices.toList(), metres(upMm), metres(downMm))
        }
    }
}
