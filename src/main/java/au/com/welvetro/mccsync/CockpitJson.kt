/*
 * Turns the server's JSON answers into route objects: a list of route summaries, one full route
 * with its points, a plan's parameter string, and working-area polygons. The object keeps no
 * state, and each function reads only the JSON it is given. Outline and area points are filtered
 * one by one and the bad ones dropped. A full route is different: one unreadable point or required
 * field refuses the whole route.
 */
package au.com.welvetro.mccsync

import org.json.JSONArray
import org.json.JSONObject

/**
 * The server's answers, parsed defensively: invalid outline points are
 * dropped, and a route missing any single required part is refused whole.
 */
object CockpitJson {
    /**
     * Null when the key is absent, holds JSON null, or holds something optDouble cannot read as a
     * number (it gives NaN); otherwise the value.
     */
    private fun num(o: JSONObject, k: String): Double? =
        if (!o.has(k) || o.isNull(k)) null else o.optDouble(k).takeIf { !it.isNaN() }

    /**
     * At most the first 400 entries are read. An entry is dropped if it is not an array, has a
     * non-numeric coordinate, lies outside lat -90..90 or lng -180..180, or is exactly (0, 0). For
     * example, [[0,0],[-33.8,151.2]] yields only (-33.8, 151.2).
     */
    fun pairs(a: JSONArray?): List<Pair<Double, Double>> =
        if (a == null) emptyList() else (0 until minOf(a.length(), 400)).mapNotNull {
            val p = a.optJSONArray(it) ?: return@mapNotNull null
            val lat = p.optDouble(0)
            val lng = p.optDouble(1)
            if (lat.isNaN() || lng.isNaN() || lat !in -90.0..90.0 || lng !in -180.0..180.0
                || (lat == 0.0 && lng == 0.0)
            ) null else lat to lng
        }

    /**
     * A missing or false "ok" gives null, not an empty answer. Routes may still be empty when
     * "routes" is absent.
     */
    fun routes(json: JSONObject): RoutesAnswer? = if (!json.optBoolean("ok")) null
    else RoutesAnswer(
        routes = json.optJSONArray("routes").let { a ->
            (0 until (a?.length() ?: 0)).mapNotNull parse@{
                // Entries that are not objects are skipped rather than failing the answer.
                val o = a?.optJSONObject(it) ?: return@parse null
                val id = o.optString("id").trim()
                if (id.isEmpty()) return@parse null   // rows without an id are skipped
                CockpitRouteSummary(
                    id = id,
                    name = o.optString("name", "Flight route").ifBlank { "Flight route" },
                    type = o.optString("type"),
                    points = o.optInt("points"),
                    photos = o.optInt("photos"),
                    minutes = o.optDouble("minutes", 0.0),
                    lengthM = o.optDouble("length_m", 0.0),
                    maxH = o.optDouble("max_h", 0.0),
                    at = o.optLong("at"),
                    by = o.optString("by"),
                    asl = o.optString("height_mode").lowercase() == "asl",
                    pilot2 = o.optBoolean("pilot2"),
                    p2Heights = o.optString("p2_heights"),
                    p2Drone = o.optString("p2_drone"),
                    p2Payload = o.optString("p2_payload"),
                    p2Created = o.optLong("p2_created"),
                    p2Updated = o.optLong("p2_updated"),
                    p2Md5 = o.optString("p2_md5"),
                    createdMs = o.optLong("created_ms"),
                    // absent = false
                    gone = o.optBoolean("gone"),
                    outline = pairs(o.optJSONArray("outline")),
                    outlineArea = o.optJSONArray("outline_area").let { a ->
                        (0 until (a?.length() ?: 0)).map { i -> pairs(a?.optJSONArray(i)) }
                            .filter { it.size >= 3 }  // a field needs 3 corners to be a shape at all
                    },
                )
            }
        },
        canFly = json.optBoolean("can_fly"),
        why = json.optString("why"),
    )

    /**
     * The `return null` calls inside the inline map leave route() itself, so a single bad point
     * discards the whole route.
     */
    fun route(json: JSONObject): CockpitRoute? {
        val o = json.optJSONObject("route") ?: return null
        // every point or no route
        val pts = o.optJSONArray("points") ?: return null
        val points = (0 until pts.length()).map { i ->
            val p = pts.optJSONObject(i) ?: return null
            val lat = num(p, "lat") ?: return null
            val lng = num(p, "lng") ?: return null
            val h = num(p, "h") ?: return null
            // Heights must lie in -200..9000, so a point with h = 9500 refuses the route.
            if (lat !in -90.0..90.0 || lng !in -180.0..180.0 || h !in -200.0..9000.0) return null
            // The optional fields may be null. A poi needs at least two entries, and its third
            // value defaults to 0.0.
            RoutePoint(
                lat, lng, h,
                pitch = num(p, "pitch"),
                heading = num(p, "heading"),
                poi = p.optJSONArray("poi")?.takeIf { it.length() >= 2 }?.let { a ->
                    listOf(a.optDouble(0), a.optDouble(1), a.optDouble(2, 0.0))
                },
                photo = p.optBoolean("photo"),
                photoEvery = num(p, "photoEvery"),
                hover = num(p, "hover"),
                pano = p.optBoolean("pano"),
                videoStart = p.optBoolean("videoStart"),
                videoStop = p.optBoolean("videoStop"),
                n = num(p, "n")?.takeIf { it in -120.0..120.0 },
            )
        }
        // Speed is required and must be positive. There must also be at least two points and a
        // non-blank id.
        val speed = num(o, "speed") ?: return null
        val id = o.optString("id").trim()
        if (points.size < 2 || speed <= 0 || id.isEmpty()) return null
        // cfg may be absent. The null-receiver helpers then leave safeHeight, transitSpeed, finish
        // and lost null.
        val cfg = o.optJSONObject("cfg")
        // maxH is taken from the parsed points, not from any server field.
        return CockpitRoute(
            id = id,
            name = o.optString("name", "Flight route").ifBlank { "Flight route" },
            type = o.optString("type"),
            speed = speed,
            height = o.optDouble("height", 0.0),
            minutes = o.optDouble("minutes", 0.0),
            lengthM = o.optDouble("length_m", 0.0),
            photos = o.optInt("photos"),
            maxH = points.maxOf { it.h },
            points = points,
            safeHeight = cfg.inRange("safeHeight", 2.0, 1500.0),
            transitSpeed = cfg.inRange("transitSpeed", 1.0, 15.0),
            finish = cfg.index("finish", WpmlRules.FINISH.size),
            lost = cfg.index("lost", WpmlRules.LOST.size),
            timed = o.optString("shoot") == "time",
            interval = o.inRange("interval", 0.1, 10.0),
            heightMode = o.optString("height_mode").lowercase().takeIf { it == "asl" } ?: "takeoff",
            datum = o.optString("datum").takeIf { it.isNotBlank() && it != "null" },
            aslGround = num(o, "asl_ground"),
            geoidN = num(o, "geoid_n")?.takeIf { it in -120.0..120.0 },
            area = areaOf(o.optJSONArray("area")),
            plan = planOf(o.optJSONObject("plan")),
        )
    }

    /**
     * Null for a null object, a missing value, or a value outside lo..hi, so out-of-range settings
     * become null instead of being clamped.
     */
    private fun JSONObject?.inRange(k: String, lo: Double, hi: Double): Double? =
        if (this == null) null else num(this, k)?.takeIf { it in lo..hi }

    /**
     * Accepts only whole numbers in 0..count-1. With count 4, 2.0 gives 2, while 2.5 and 4.0 give
     * null.
     */
    private fun JSONObject?.index(k: String, count: Int): Int? =
        inRange(k, 0.0, (count - 1).toDouble())?.takeIf { it == kotlin.math.round(it) }?.toInt()

    /**
     * The plan's own parameter object, re-serialised as a JSON string when
     * its type is one of the known plan types; otherwise null.
     */
    fun planOf(p: JSONObject?): String? {
        if (p == null) return null
        // A missing or unrecognised type yields null.
        if (p.optString("type") !in setOf("area", "oblique", "linear", "orbit", "facade", "waypoint")) {
            return null
        }
        // The whole plan object is returned as a string, type field included.
        return p.toString()
    }

    /** Working areas: an array of polygons, each `[[lat, lng], ...]` in
     *  order. At most 12 polygons of at most 400 points are read. */
    fun areaOf(a: JSONArray?): List<List<Pair<Double, Double>>> {
        // At most 12 rings, and at most 400 points per ring, are read.
        if (a == null) return emptyList()
        return (0 until minOf(a.length(), 12)).mapNotNull { i ->
            val ring = a.optJSONArray(i) ?: return@mapNotNull null
            val pts = (0 until minOf(ring.length(), 400)).mapNotNull poly@{ j ->
                val p = ring.optJSONArray(j) ?: return@poly null
                // The NaN default makes missing coordinates fail the check below. Unlike pairs(),
                // a point at (0, 0) is kept here.
                val lat = p.optDouble(0, Double.NaN)
                val lng = p.optDouble(1, Double.NaN)
                // Infinite values are refused explicitly, alongside NaN and out-of-range
                // coordinates.
                if (lat.isInfinite() || lat.isNaN() || lng.isInfinite() ||
                    lng.isNaN() || lat !in -90.0..90.0 || lng !in -180.0..180.0
                ) null else lat to lng
            }
            // a shape needs 3 corners, or it is no shape at all
            pts.takeIf { it.size >= 3 }
        }
    }
}
