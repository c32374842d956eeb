package au.com.welvetro.mccsync

import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.tan

/**
 * Pure camera geometry for the telemetry AR overlay, with no Android dependencies.
 *
 * The camera is treated as a pinhole about the screen centre: pixel offset = (f/R)·tan(angle),
 * where angle is measured from the camera boresight.
 */
object ArMath {

    /** Diagonal of a full-frame 35mm sensor frame. */
    const val FF_DIAG = 43.2666

    /** Horizontal FOV of a 35mm-equivalent focal length at the given frame aspect. */
    fun hfov(f35: Double, aspect: Double): Double {
        // Width of the 35mm frame diagonal at this aspect. At 16:9 and f35 = 24 this is about 37.7
        // mm, giving roughly 76°.
        val diag = FF_DIAG * aspect / kotlin.math.sqrt(aspect * aspect + 1.0)
        return Math.toDegrees(2.0 * atan(diag / 2.0 / f35))
    }

    /**
     * Lens identity from the lens id. Returns WIDE / ZOOM / IR, or null when unknown.
     */
    fun lensOf(id: String?): String? = when {
        id == null -> null
        "WIDE" in id -> "WIDE"
        "ZOOM" in id -> "ZOOM"
        "INFRARED" in id || "THERMAL" in id -> "IR"
        else -> null
    }

    /**
     * 35mm-equivalent focal length for the airframe + lens + live zoom ratio,
     * or null for an unknown airframe or a lens without a known value.
     */
    fun focal35(model: String, lens: String?, zoomRatio: Double?): Double? {
        // M30-family zoom never reports less than the 113 mm floor, even when the ratio times 24
        // comes out lower.
        if (model in setOf("M30", "M30T")) {
            return when (lens) {
                "ZOOM" -> {
                    val min = 113.0
                    val r = zoomRatio?.takeIf { it >= 1.0 }
                    (r?.times(24.0) ?: min).coerceAtLeast(min)
                }
                "IR" -> if (model == "M30T") 40.0 else null // M30 has no thermal camera
                else -> 24.0
            }
        }
        // Any airframe outside both families gets no focal length, so the caller cannot derive a
        // FOV.
        if (model !in setOf("M3E", "M3T", "M3M")) return null
        return when (lens) {
            "ZOOM" -> {
                val min = 162.0
                val r = zoomRatio?.takeIf { it >= 1.0 }
                // No floor here: a ratio of 2.0 gives 48 mm. A missing ratio, or one below 1,
                // falls back to 162.
                r?.times(24.0) ?: min
            }
            "IR" -> if (model == "M3T") 40.0 else null
            else -> 24.0
        }
    }

    /**
     * Gimbal-camera projection: returns (x, y) in 0..1 of the frame for a world
     * point, or null when the point is less than 0.5 m in front of the camera.
     * Local offsets are east, north and up (all metres).
     */
    fun project(
        lat: Double, lng: Double, alt: Double,
        yawDeg: Double, pitchDeg: Double, hfovDeg: Double, aspect: Double,
        tLat: Double, tLng: Double, tAlt: Double,
    ): Pair<Double, Double>? {
        // Flat-earth metres per degree, with longitude shrunk by cos(lat). This only holds for
        // short ranges.
        val dE = (tLng - lng) * 111_320.0 * cos(Math.toRadians(lat))
        val dN = (tLat - lat) * 110_540.0
        val dU = tAlt - alt
        // Bearing of the target relative to the camera heading.
        val c = atan2(dE, dN) - Math.toRadians(yawDeg)
        // The bearing difference is not wrapped; cos and sin give the same result for any multiple
        // of 2π.
        val h = hypot(dE, dN)
        val cosX = h * cos(c) // along optical axis (horizontal part)
        val cosY = h * sin(c) // along +right (horizontal part)
        val p = Math.toRadians(pitchDeg)
        // Rotates the horizontal-forward and up axes by the gimbal pitch into camera forward and
        // up.
        val forward = cos(p) * cosX + sin(p) * dU
        val up = -sin(p) * cosX + cos(p) * dU
        // The cutoff also keeps the divisions below away from zero or negative depth.
        if (forward < 0.5) return null // behind or within 0.5 m of the camera plane
        val t = tan(Math.toRadians(hfovDeg) / 2.0)
        // A point exactly at the half-FOV edge lands on 0 or 1. Values outside 0..1 are off-frame
        // but still returned.
        val x = 0.5 + (cosY / forward) / (2.0 * t)
        // The vertical half-angle tangent is the horizontal one divided by the aspect.
        val y = 0.5 - (up / forward) / (2.0 * (t / aspect))
        return x to y
    }
}
