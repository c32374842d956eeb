package au.com.welvetro.mccsync

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot

/* Progress along a route polyline. Keeps the leg being flown, an odometer
 * along the route that never retreats, and whether the position is on the
 * line (horizontally within ON_ROUTE_M and, when heights are known, within
 * ON_ROUTE_H of the expected height). */
class RouteTrack(private val pts: List<Pair<Double, Double>>, private val heights: List<Double>? = null) {
    // cumulative distance in metres from pts[0] to each point
    private val cum = DoubleArray(pts.size).also { ds ->
        for (i in 1 until pts.size) ds[i] = ds[i - 1] + Preflight.distanceM(pts[i - 1].first, pts[i - 1].second, pts[i].first, pts[i].second)
    }
    /** index of the leg being flown */
    var seg = 0; private set
    // Index of the point that ends the flown leg.
    fun nextPoint() = if (pts.size < 2) 0 else (seg + 1).coerceAtMost(pts.size - 1)
    private var along = 0.0  // odometer, never retreats
    val totalM get() = if (cum.isEmpty()) 0.0 else cum.last()
    /** distance flown so far */
    fun flownM() = along
    fun fraction() = if (totalM <= 0.0) 0.0 else (along / totalM).coerceIn(0.0, 1.0)
    /** route remaining */
    fun metresLeft() = (totalM - along).coerceAtLeast(0.0)
    /** seconds to the end at the given speed, or null */
    fun secondsLeft(speedMs: Double): Int? =
        if (speedMs <= 0.1 || pts.size < 2) null else Math.round(metresLeft() / speedMs).toInt()
    /** jumps to the end of the route */
    fun finish() {
        if (pts.size >= 2) {
            // Index of the last leg, so nextPoint() becomes the final point.
            seg = pts.size - 2
            along = totalM
        }
        onRoute = true
    }
    var onRoute = false        // line joined at least once
        private set
    var onLegNow = false       // position at/on the flown leg
        private set
    /* Advances the leg pointer (at most 4 legs per fix) and the odometer from
     * a position fix. The odometer only moves forward. */
    fun update(lat: Double?, lng: Double?, h: Double? = null) {
        // Fewer than two points gives no leg to follow, and a missing fix leaves every state
        // unchanged.
        if (pts.size < 2 || lat == null || lng == null) return
        // move on to the next leg once past the middle of this one and nearer
        // the next, or past this leg's end and along the next
        var guard = 0
        // At most 4 legs per fix, and never past the last leg (pts.size - 2), so a jump across
        // many short legs catches up over several fixes.
        while (seg < pts.size - 2 && guard++ < 4) {
            val (t, d) = proj(seg, lat, lng)
            val (tNext, dNext) = proj(seg + 1, lat, lng)
            val pastReach = t > 0.5 && dNext < d
            // t is unclamped: t >= 1 means beyond this leg's end, and tNext > 0 means ahead of the
            // next leg's start.
            val pastPoint = t >= 1.0 && tNext > 0.0
            if (!(pastReach || pastPoint)) break
            seg++
        }
        val (t, d) = proj(seg, lat, lng)
        // expected height on this leg, interpolated from the per-point
        // heights (only used when there is one per point); a height more than
        // ON_ROUTE_H off it keeps the position off the line
        val gHeights = heights?.takeIf { it.size == pts.size }
        // Linear between the leg's end heights, e.g. 50 and 70 at t = 0.25 gives 55.
        val drift = if (gHeights == null) null
            else gHeights[seg] + t.coerceIn(0.0, 1.0) * (gHeights[seg + 1] - gHeights[seg])
        // With no heights or no h, only horizontal distance decides.
        val inBand = drift == null || h == null || abs(h - drift) <= ON_ROUTE_H
        // t > 0 means the line is joined only ahead of the leg's start, not beside it. Once set,
        // onRoute never clears.
        if (!onRoute && t > 0.0 && d <= ON_ROUTE_M && inBand) onRoute = true
        onLegNow = d <= ON_ROUTE_M && inBand
        // the odometer takes the projection onto the flown leg, forward only
        along = maxOf(along, cum[seg] + t.coerceIn(0.0, 1.0) * (cum[seg + 1] - cum[seg]))
    }
    // Max metres off the line, and max metres off the expected height, to
    // count as on the route.
    companion object { const val ON_ROUTE_M = 10.0; const val ON_ROUTE_H = 4.0 }
    /** projection onto pts[i]→pts[i+1]: fraction t (unclamped) and metres off the leg */
    private fun proj(i: Int, lat: Double, lng: Double): Pair<Double, Double> {
        val (aLat, aLng) = pts[i]; val (bLat, bLng) = pts[i + 1]
        // Flat projection centred on the leg start. At latitude -34, cos is about 0.83, so k is
        // about 92,300 m per degree of longitude.
        val k = 111320.0 * cos(Math.toRadians(aLat))  // m/deg lng at this lat
        val x = (bLng - aLng) * k; val y = (bLat - aLat) * 110540.0
        val px = (lng - aLng) * k; val py = (lat - aLat) * 110540.0
        val len2 = x * x + y * y
        // A leg shorter than about 1 mm counts as already passed (t = 1), which also avoids
        // dividing by zero.
        val t = if (len2 <= 1e-6) 1.0 else ((px * x + py * y) / len2)
        val tc = t.coerceIn(0.0, 1.0)
        // Distance is to the nearest point on the segment, so beyond either end it is the distance
        // to that endpoint.
        return t to hypot(px - x * tc, py - y * tc)
    }
}
