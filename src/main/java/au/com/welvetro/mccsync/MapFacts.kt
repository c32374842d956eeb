package au.com.welvetro.mccsync

import java.util.zip.ZipInputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure builders for the JSON payloads the cockpit's map page renders from.
 */
object MapFacts {

    /** Cap on aircraft sent to the map per sweep. */
    const val AIR_MAX = 60

    /** Cap on route points shipped in a `liveRoute` packet. */
    const val ROUTE_POINTS_MAX = 1500

    /** How long after the last shot the aircraft still counts as working. */
    const val SHOT_HOLD_MS = 10_000L

    /**
     * Status for a payload built right now, given the flight status and whether the
     * route was finished.
     */
    fun routeStatus(s: FlightStatus, finished: Boolean): String = when {
        // Checks run in order. A Done flight that did not finish, and any status not listed,
        // yields "", which liveRoute treats as no route and ships no route keys for.
        s is FlightStatus.Flying -> "in_progress"
        s == FlightStatus.Paused -> "paused"
        s == FlightStatus.Returning && !finished -> "returning"
        (s == FlightStatus.Returning || s is FlightStatus.Done) && finished -> "ok"
        else -> ""
    }

    /**
     * The map's "on the job" light, from the route status, waypoint progress,
     * recording state and how recent the last shot was.
     */
    fun working(
        flying: Boolean,
        routeStatus: String,
        wp: Int,
        of: Int,
        recording: Boolean,
        lastShotMs: Long,
        now: Long,
        // Whether the aircraft is on its committed leg.
        onLeg: Boolean = true,
    ): Boolean = when {
        !flying -> false
        // With of = 5, waypoints 1 to 4 count and 0 and 5 do not. When of is 1 or less the range
        // is empty, so this branch never reports working.
        routeStatus == "in_progress" ->
            // Working only on the leg, past the first waypoint and before the last.
            if (onLeg && wp in 1..<of) true else false
        // Any other non-empty status never counts as working.
        routeStatus.isNotEmpty() -> false
        // Recording and shot recency are consulted only when there is no route status at all.
        recording -> true
        // A zero or negative stamp means no shot yet. The hold is inclusive: a gap of 10 000 ms
        // still counts and 10 001 does not. A shot stamped after now gives a negative gap, which
        // never counts.
        lastShotMs <= 0L -> false
        else -> (now - lastShotMs) in 0..SHOT_HOLD_MS
    }

    /**
     * The map's job-colour payload, or null while no job is loaded.
     */
    fun jobJson(id: String?, name: String?, colour: String?): JSONObject? {
        // A null, empty or whitespace-only id means no job, whatever the name and colour say.
        if (id.isNullOrBlank()) return null

        // A missing or malformed colour ships as null.
        return JSONObject()
            .put("id", id)
            .put("name", name ?: "")
            .put("colour", colour?.trim()?.takeIf { HEX.matches(it) } ?: JSONObject.NULL)
    }

    /** A well-formed `#RRGGBB` from a raw job answer, else null. */
    fun jobColour(jobAnswer: JSONObject?): String? =
        jobAnswer?.optJSONObject("job")
            ?.optString("work_colour", "")?.trim()?.takeIf { HEX.matches(it) }

    /**
     * Anchored and exactly six hex digits, so "#abc" and "#RRGGBBAA" are both rejected.
     */
    private val HEX = Regex("^#[0-9a-fA-F]{6}$")

    /**
     * The traffic picture as a packet array: finite, plausible positions only, capped at
     * [AIR_MAX]. With [withHeight] the absolute altitude (`alt`) and its source (`alt_src`)
     * are shipped; otherwise both are null.
     */
    fun airJson(list: List<Traffic>, withHeight: Boolean = false): JSONArray {
        val arr = JSONArray()
        for (t in list) {
            // The cap counts shipped entries only, so skipped positions don't use up slots.
            if (arr.length() >= AIR_MAX) break
            val lat = t.lat ?: continue
            val lng = t.lng ?: continue
            if (!lat.isFinite() || !lng.isFinite()) continue
            // (0,0) is treated as "no position".
            if (lat == 0.0 && lng == 0.0) continue
            if (lat !in -90.0..90.0 || lng !in -180.0..180.0) continue
            // alt and alt_src ship as a pair. Either one missing nulls both, so a height never
            // goes out without its source.
            val alt = t.absAltM.takeIf { withHeight && it != null && it.isFinite() }
            arr.put(JSONObject()
                .put("icao", t.code.trim())
                .put("lat", lat)
                .put("lng", lng)
                .put("alt", alt?.takeIf { t.altSrc != null } ?: JSONObject.NULL)
                .put("alt_src", (if (alt != null) t.altSrc else null) ?: JSONObject.NULL)
                .put("heading", t.heading?.takeIf { it.isFinite() } ?: JSONObject.NULL)
                .put("level", t.level))
        }
        return arr
    }

    /**
     * Which DJI reference an altitude came from (`"gps"`/`"baro"`), or null when the
     * name is not recognised.
     */
    fun altSource(djiName: String?): String? = when (djiName) {
        "GPS" -> "gps"
        "BAROMETER" -> "baro"
        else -> null
    }

    /**
     * The mission's fly-to mode as written in the route's own KMZ, "safely" when the route
     * has no own file, and null when there is no route or the mode can't be read.
     */
    fun flyTo(r: CockpitRoute?): String? {
        if (r == null) return null
        val file = r.ownFile ?: return "safely"  // no own file: defaults to "safely"
        return flyToOf(file.bytes)
    }

    /** The first `flyToWaylineMode` found in the KMZ's `.kml`/`.wpml` entries, else null. */
    fun flyToOf(kmz: ByteArray): String? = try {
        // A corrupt or non-zip byte array throws inside here and becomes null through the catch.
        ZipInputStream(kmz.inputStream()).use { zin ->
            val pat = Regex("<wpml:flyToWaylineMode>\\s*(safely|pointToPoint)\\s*</wpml:flyToWaylineMode>")
            var found: String? = null
            // Stops at the first matching entry. Entries with other extensions are skipped unread.
            while (found == null) {
                val e = zin.nextEntry ?: break
                if (e.name.endsWith(".kml") || e.name.endsWith(".wpml")) {
                    // Only "safely" or "pointToPoint" match. Any other mode value leaves found
                    // null and the search moves on.
                    found = pat.find(zin.readBytes().toString(Charsets.UTF_8))?.groupValues?.get(1)
                }
            }
            found
        }
    } catch (e: Exception) { null }

    /**
     * The route's geometry as `[lat,lng,alt?]` entries: altitudes only for the
     * takeoff/asl/agl height modes.
     */
    fun routeJson(r: CockpitRoute): JSONArray {
        // Any other height mode ships two-element points with no altitude.
        val withAlt = r.heightMode == "takeoff" || r.heightMode =="asl" || r.heightMode == "agl"
        val arr = JSONArray()
        for (p in r.points) {
            val pt = JSONArray().put(p.lat).put(p.lng)
            // Non-finite altitudes are omitted point-by-point rather than defaulted.
            if (withAlt && p.h.isFinite()) pt.put(p.h)
            arr.put(pt)
        }
        return arr
    }

    /** The route's height reference, "asl" or "agl", or "" for any other mode. */
    fun routeHeightMode(r: CockpitRoute): String = when (r.heightMode) {
        "asl" -> "asl"
        "agl" -> "agl"
        else -> ""
    }

    /**
     * One position for the track layer: `[lat, lng, h, working]`, position rounded to 6
     * decimals and height to 1; a missing or non-finite height ships as null.
     */
    fun trackPoint(lat: Double, lng: Double, h: Double?, working: Boolean): JSONArray =
        JSONArray()
            .put(Math.round(lat * 1e6) / 1e6)
            .put(Math.round(lng * 1e6) / 1e6)
            .put(h?.takeIf { it.isFinite() }?.let { Math.round(it * 10) / 10.0 } ?: JSONObject.NULL)
            .put(if (working) 1 else 0)

    /**
     * The route keys of a live payload. `working` is always present; the rest only with a
     * known route id and status, and the points only when [withPoints] is set and there are any.
     */
    fun liveRoute(p: JSONObject, working: Boolean,
                  id: String, status: String, wp: Int, pct: Int,
                  points: List<RoutePoint>,
                  heightMode: String,
                  withPoints: Boolean) {
        // Put before the early return, so `working` reaches the map even when there is no route.
        p.put("working", working)
        if (id.isEmpty() || status.isEmpty()) return
        // wp is shipped as-is; only pct is clamped.
        p.put("route_id", id)
            .put("route_status", status)
            .put("wp", wp).put("pct", pct.coerceIn(0, 100))
        if (withPoints && points.isNotEmpty()) {
            // The cap keeps the first points in order, so a longer route is cut off at the end,
            // not thinned.
            val pts = JSONArray()
            // Capped at ROUTE_POINTS_MAX points.
            for (p in points.take(ROUTE_POINTS_MAX)) {
                // Rounded to 7 decimals, e.g. 151.20929999 becomes 151.2093.
                val coord = JSONArray().put(Math.round(p.lat * 1e7) / 1e7).put(Math.round(p.lng * 1e7) / 1e7)
                coord.put(Math.round(p.h * 10) / 10.0)
                pts.put(coord)
            }
            // Here p is the payload again. Inside the loop it named the route point.
            p.put("route_points", pts).put("route_height_mode", heightMode)
        }
    }
}
