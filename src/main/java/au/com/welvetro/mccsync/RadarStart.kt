package au.com.welvetro.mccsync

import android.content.Context
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 *  Where the area scan starts, in priority order:
 *    1. the aircraft position from the live state,
 *    2. the controller position from the live state,
 *    3. the persisted last region, if it is still valid.
 */
object RadarStart {
    private const val PREFS = "radar_start"

    /** Valid, on-globe, not the (0,0) "no fix" sentinel. */
    fun ok(lat: Double, lng: Double): Boolean =
        lat in -90.0..90.0 && lng in -180.0..180.0 &&
            !(abs(lat) < 1e-6 && abs(lng) < 1e-6)

    /**
     * Best known starting point: the aircraft position, else the controller,
     * else the given last region. Pure.
     */
    fun pick(st: AircraftState?, last: Pair<Double, Double>?): Pair<Double, Double>? {
        if (st != null && st.lat != null && st.lng != null && ok(st.lat, st.lng)) return st.lat to st.lng
        if (st != null && st.rcLat != null && st.rcLng != null && ok(st.rcLat, st.rcLng)) return st.rcLat to st.rcLng
        return last?.takeIf { ok(it.first, it.second) }
    }

    /** The persisted region, or null. */
    fun last(ctx: Context): Pair<Double, Double>? = runCatching {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Presence is keyed on lat alone; pick still re-checks the pair with ok.
        if (p.contains("lat")) p.getFloat("lat", 0f).toDouble() to p.getFloat("lng", 0f).toDouble() else null
    }.getOrNull()

    /**
     * Persist a good scan region.
     * Only overwrite when the new region is more than 1 km from the stored one. Stored to 1e-3
     * (~110 m), which is under that 1 km gate anyway.
     */
    fun remember(ctx: Context, st: AircraftState) {
        // Null last means only a live aircraft or controller fix is stored, never the old region.
        val (lat, lng) = pick(st, null) ?: return
        val prev = last(ctx)
        // Compared against the rounded stored values, so a 500 m move leaves the old region in
        // place.
        if (prev != null && Preflight.distanceM(prev.first, prev.second, lat, lng) < 1_000.0) return
        runCatching {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putFloat("lat", ((lat * 1000).roundToLong() / 1000.0).toFloat())
                .putFloat("lng", ((lng * 1000).roundToLong() / 1000.0).toFloat())
                .apply()
        }
    }
}
