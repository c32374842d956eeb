package au.com.welvetro.mccsync

import java.io.File
import kotlin.math.abs
import org.json.JSONArray

/**
 * The drone's flown track: position, altitude and a working flag per point.
 * Fixes closer than [MIN_STEP_M] to the last kept one (with no matching
 * altitude change) are dropped; past [MAX_POINTS] the buffer is decimated.
 * Persisted to track.json via a temp-file + rename write.
 */
object MapTrack {
    /** A point within this distance of the last kept one is dropped. */
    const val MIN_STEP_M = 2.0
    /** Past this many kept points we decimate (every 2nd, keeping the end). */
    const val MAX_POINTS = 20_000

    /**
     * Height NaN means unknown, and only an exact 1.0 in the last slot means working.
     */
    private val pts = ArrayList<DoubleArray>() // lat, lng, h (alt; NaN = unknown), working (1/0)
    private var file: File? = null
    private var unsaved = 0
    /**
     * Bumped whenever points are replaced rather than appended (load, decimation, clear), so
     * readers of since() know their offsets are stale.
     */
    @Volatile var gen: Int = 0
        private set

    private fun pt(p: DoubleArray) =
        TrackPt(p[0], p[1], p[2].takeUnless { it.isInfinite() || it.isNaN() }, p[3] == 1.0)

    /** Load the persisted buffer; on any failure the buffer is left as it was. */
    fun init(dir: File): Any = synchronized(this) {
        // Set before reading, so later saves target this file even when loading fails.
        file = File(dir, "track.json")
        try {
            // A missing file or non-array text throws here, before the buffer is cleared.
            val arr = JSONArray(file!!.readText())
            pts.clear()
            for (i in 0 until arr.length()) {
                val p = arr.getJSONArray(i)
                pts.add(doubleArrayOf(p.getDouble(0), p.getDouble(1), p.optDouble(2, Double.NaN),
                    if (p.optInt(3, 0) == 1) 1.0 else 0.0))
            }
            gen++
        } catch (e: Throwable) {
            Unit
        }
    }

    /**
     * Keep-filter (pure). Drops non-finite, out-of-range and 0/0 fixes, then
     * requires a step of at least [MIN_STEP_M] from the last kept point.
     */
    fun keep(lastLat: Double?, lastLng: Double?, lat: Double, lng: Double): Boolean {
        if (lat.isInfinite() || lat.isNaN() || lng.isInfinite() || lng.isNaN()) return false
        if (lat !in -90.0..90.0 || lng !in -180.0..180.0) return false
        if (lat == 0.0 && lng == 0.0) return false // the no-fix sentinel never enters the line
        if (lastLat == null || lastLng == null) return true
        return Preflight.distanceM(lastLat, lastLng, lat, lng) >= MIN_STEP_M
    }

    /**
     * Altitude-aware keep-filter (pure): keeps a point that passes the position
     * filter, or a valid fix whose height changed by at least 2 m.
     */
    fun keep(lastLat: Double?, lastLng: Double?, lastH: Double?,
             lat: Double, lng: Double, h: Double?): Boolean {
        // A false result may only mean "too close", so validity is checked again before the height
        // test.
        if (keep(lastLat, lastLng, lat, lng)) return true
        if (lat.isInfinite() || lat.isNaN() || lng.isInfinite() || lng.isNaN()) return false
        if (lat !in -90.0..90.0 || lng !in -180.0..180.0) return false
        if (lat == 0.0 && lng == 0.0) return false
        // Both heights must be known; climbing from 30 m to 32.5 m in place keeps the fix, while
        // reaching 31.9 m does not.
        return h != null && !h.isInfinite() && !h.isNaN() && lastH != null &&
            !lastH.isInfinite() && !lastH.isNaN() && abs(h - lastH) >= MIN_STEP_M
    }

    /**
     * Landing-marker gate (pure): accepted iff the fix is a valid position and
     * differs from `last` in position or height. `last` null always accepts.
     */
    fun keepLanding(last: TrackPt?, lat: Double, lng: Double, h: Double?): Boolean {
        // Passing no previous point checks validity only.
        if (!keep(null, null, lat, lng)) return false // invalid position never marks
        // Height is normalised the way pt() reads it back, so a repeated landing at the same spot
        // and height marks once.
        return last == null || last.lat != lat || last.lng != lng
            || last.h != h.takeUnless { it == null || it.isInfinite() || it.isNaN() }
    }

    /** Append the fix if it passes the filters; persists every 30 new points.
     *
     *  @param h altitude; null or non-finite is stored as NaN (unknown). */
    fun add(lat: Double, lng: Double, h: Double? = null,
            working: Boolean = false, landed: Boolean = false) = synchronized(this) {
        val last = pts.lastOrNull()
        val ok = if (landed) {
            keepLanding(last?.let { pt(it) }, lat, lng, h)
        } else {
            keep(last?.get(0), last?.get(1), last?.get(2)?.takeUnless { it.isInfinite() || it.isNaN() }, lat, lng, h)
        }
        if (!ok) return@synchronized
        pts.add(doubleArrayOf(lat, lng, h?.takeUnless { it.isInfinite() || it.isNaN() } ?: Double.NaN,
            if (working) 1.0 else 0.0))
        // At 20,001 points the even indices 0..20000 remain, 10,001 points, and gen moves because
        // indices shift.
        if (pts.size > MAX_POINTS) {
            val d = pts.filterIndexed { i, _ -> i % 2 == 0 || i == pts.size - 1 }
            pts.clear(); pts.addAll(d); gen++
        }
        // The counter is reset by save(), even before init has set a file.
        if (++unsaved >= 30) save()
    }

    /** Empties the track and persists the empty buffer. */
    fun clear() = synchronized(this) { pts.clear(); gen++; save() }

    fun size(): Int = synchronized(this) { pts.size }

    /**
     * The points added since `from` for a caller at [callerGen]. A caller on a
     * different generation gets the whole buffer (from 0). Returns the current
     * gen, whether it was a reset, and the slice.
     */
    fun since(callerGen: Int, from: Int): Triple<Int, Boolean, List<TrackPt>> =
        synchronized(this) {
            val reset = callerGen != gen
            // An offset past the end is clamped and gives an empty slice.
            val start = if (reset) 0 else from.coerceIn(0, pts.size)
            Triple(gen, reset, pts.subList(start, pts.size).map { pt(it) })
        }

    /** All kept points, oldest → newest. */
    fun all(): List<Pair<Double, Double>> = synchronized(this) { pts.map { it[0] to it[1] } }

    /** Write now if there are unsaved points. */
    fun flush() = synchronized(this) { if (unsaved > 0) save() }

    /** Persist via a temp file + rename; errors are ignored. */
    private fun save() {
        unsaved = 0
        val f = file ?: return
        runCatching {
            val arr = JSONArray()
            pts.forEach {
                arr.put(MapFacts.trackPoint(it[0], it[1],
                    it[2].takeUnless { h -> h.isInfinite() || h.isNaN() }, it[3] == 1.0))
            }
            // The temp file is written fully, then renamed over track.json, so the file is
            // replaced whole rather than rewritten in place.
            val tmp = File(f.parentFile, f.name + ".tmp")
            tmp.writeText(arr.toString())
            tmp.renameTo(f)
        }
    }
}
