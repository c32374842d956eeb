package au.com.welvetro.mccsync

import kotlin.math.abs

/**
 * Placement of the PFD's velocity ball, in plate coordinates normalised to the
 * half width and half height.
 */
object PfdBall {
    /** Distance from the centre to the nearer of the speed and altitude tapes. */
    fun halfWidth(cx: Float, speedX: Float, altX: Float, w: Float): Float =
        minOf(cx - speedX, altX - cx)

    /**
     * Normalised plate coordinates; the centre when attitude or FPV optics are
     * missing or the aircraft is still, null when the vector can't be projected.
     */
    fun place(a: FrameGuideRules.Attitude?, w: Float, h: Float): Pair<Double, Double>? {
        // A missing attitude part gives the centre, not null; only a failed projection gives null.
        val fpv = a?.fpv ?: return 0.0 to 0.0
        val heading = a.heading ?: return 0.0 to 0.0
        val pitch = a.pitch ?: return 0.0 to 0.0
        val roll = a.roll ?: return 0.0 to 0.0
        val velNorth = a.velNorth ?: 0.0
        val velEast = a.velEast ?: 0.0
        // Down is positive, so a climb becomes a negative down speed. Missing velocity parts count
        // as zero.
        val velDown = -(a.climb ?: 0.0)
        if (abs(velNorth) + abs(velEast) + abs(velDown) < 0.001) return 0.0 to 0.0
        // The size is at least 1 pixel, so the division below never divides by zero.
        val pw = w.toInt().coerceAtLeast(1)
        val ph = h.toInt().coerceAtLeast(1)
        val v = DjiAttitude.speedVector(
            pw, ph,
            heading.toFloat(), pitch.toFloat(), roll.toFloat(),
            velNorth.toFloat(), velEast.toFloat(), velDown.toFloat(),
            fpv,
        ) ?: return null
        // With a 400 px width, an x of 100 gives 0.5.
        return v.first.toDouble() / (pw / 2.0) to v.second.toDouble() / (ph / 2.0)
    }
}
