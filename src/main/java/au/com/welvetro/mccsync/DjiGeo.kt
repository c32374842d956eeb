package au.com.welvetro.mccsync

import kotlin.math.abs

/**
 * One place that decides whether an optional map coordinate is usable.
 */
object DjiGeo {

    /**
     * True when both coordinates are present, not NaN, not (near) zero, and within
     * −90..90 latitude and −180..180 longitude.
     */
    fun available(lat: Double?, lng: Double?): Boolean {
        if (lat == null || lng == null) return false
        if (lat.isNaN() || lng.isNaN()) return false
        // Any coordinate within 1e-7 of zero is rejected, so (0, 0) counts as no position, and so
        // does a point exactly on the equator or prime meridian.
        if (abs(lat) <= 1e-7 || abs(lng) <= 1e-7) return false
        // Both bounds are inclusive, so ±90 and ±180 pass.
        return abs(lat) <= 90.0 && abs(lng) <= 180.0
    }
}
