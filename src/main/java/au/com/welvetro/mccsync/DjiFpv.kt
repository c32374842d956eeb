package au.com.welvetro.mccsync

/**
 * DJI FPV HUD camera intrinsics (focus/center), in frame pixels.
 */
object DjiFpv {
    data class Params(val focusX: Float, val focusY: Float, val centerX: Float, val centerY: Float)

    val M30 = Params(686.4164f, 676.4018f, 960.0f, 540.0f)
    val M300 = Params(1716.12f, 1716.12f, 2028.0f, 1520.0f)

    /** Approximate intrinsics from a horizontal FOV. */
    fun fromHfov(hfovDeg: Double, aspect: Double): Params {
        // f_x = f_y = 1000 / tan(hfov/2); center at (1000, 1000 / aspect).
        val w = 1000.0
        /**
         * Example: hfov 90 gives tan 45° = 1 and f = 1000. Aspect 16/9 gives centerY = 562.5.
         */
        val f = (w / kotlin.math.tan(Math.toRadians(hfovDeg / 2.0)))
        return Params(f.toFloat(), f.toFloat(), 1000f, (w / aspect).toFloat())
    }
}
