/*
 * Normalises client-posted JSON into bounded, rounded records. cleanRow parses a route record,
 * checks its type against the whitelist, cleans area rings and taps through cleanPoint, filters
 * the stats object, and stamps it with a kept or fresh id and iso(now). cleanPoints does the same
 * for a flight path's points and settings, but rejects the whole input when any required value is
 * out of range. num is the shared coercion and roundTo fixes precision. The only mutable state is
 * the SecureRandom behind newId.
 */
package au.com.welvetro.mccsync

import java.security.SecureRandom
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.pow
import org.json.JSONArray
import org.json.JSONObject

/**
 * LocalRouteRules — pure normalisation that turns whatever a client posts
 * into the lean, bounded, whitelisted, rounded JSON a record is allowed to
 * store. Operates on org.json (JSONObject/JSONArray).
 */
object LocalRouteRules {

    /**
     * cleanRow rejects any record whose type is not in this set.
     */
    val TYPES: Set<String> = setOf(
        "area", "oblique", "splat", "linear", "orbit", "facade",
        "waypoint", "imported",
    )

    private val rnd = SecureRandom()

    /**
     * Accepts finite numbers or numeric strings; NaN, infinities, non-numeric strings and every
     * other type give null, so callers treat them as missing.
     */
    private fun num(v: Any?): Double? {
        return when (v) {
            is Number -> v.toDouble().takeIf { it.isFinite() }
            is String -> v.toDoubleOrNull()?.takeIf { it.isFinite() }
            else -> null
        }
    }

    // Rounds half up to the given number of decimal places.
    private fun roundTo(v: Double, places: Int): Double {
        // Math.round breaks ties toward positive infinity, so negative ties move toward zero:
        // roundTo(-2.5, 0) gives -2.0.
        val p = 10.0.pow(places)
        return Math.round(v * p) / p
    }

    /**
     * Keeps only the first two elements as [lat, lng] and drops any extras.
     */
    private fun cleanPoint(v: Any?): JSONArray? {
        val p = v as? JSONArray ?: return null
        val lat = num(p.opt(0)) ?: return null
        val lng = num(p.opt(1)) ?: return null
        // The range check runs on the unrounded values, before rounding to 7 places.
        if (abs(lat) > 90 || abs(lng) > 180) return null
        return JSONArray().put(roundTo(lat, 7)).put(roundTo(lng, 7))
    }

    /** 16-hex id (64 bits of entropy). */
    fun newId(): String =
        (1..8).joinToString("") { "%02x".format(rnd.nextInt(256)) }

    /**
     * A record's creation time in epoch-ms. Prefers a positive `created`,
     * falls back to `saved` when it lies within 1..[now], else returns [now].
     */
    fun created(entry: JSONObject, now: Long): Long = when {
        // optLong yields 0 for a missing key, so a missing, zero or negative created falls through
        // to the next case.
        entry.optLong("created") > 0 -> entry.optLong("created")
        // A saved time in the future is ignored, so saved = now + 1 returns now.
        entry.optLong("saved") in (1L..now) -> entry.optLong("saved")
        else -> now
    }

    /** Epoch-ms → ISO-8601 (seconds) with the device's default offset. */
    fun iso(ms: Long): String {
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared. With
        // XXX, a zero offset prints as Z.
        val f = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT)
        f.timeZone = TimeZone.getDefault()
        return f.format(java.util.Date(ms))
    }

    /** Validate + normalise one record -> clean doc, or null.
     *  [now] is the change-time stamp used for `saved_at`. */
    fun cleanRow(json: String, now: Long): JSONObject? {
        // Oversized input is refused before it is parsed.
        if (json.length > 2_000_000) return null
        val d = try { JSONObject(json) } catch (e: Exception) { return null }
        // A missing type reads as the empty string, which is not in TYPES.
        val type = d.optString("type").takeIf { it in TYPES } ?: return null

        // The name is trimmed, then cut to 80 characters; a blank name falls back to the default.
        val name = d.optString("name").trim().take(80).ifBlank { "Flight route" }

        // area rings: up to 12 of ≤400 rounded pairs
        val area = JSONArray()
        val rings = d.optJSONArray("area") ?: JSONArray()
        // Rings past 12 and entries past 400 are ignored, not rejected. Invalid points are
        // skipped, and a ring is kept only if at least 3 valid points remain.
        for (i in 0 until minOf(rings.length(), 12)) {
            val sides = rings.optJSONArray(i) ?: continue
            val clean = JSONArray()
            for (j in 0 until minOf(sides.length(), 400)) {
                cleanPoint(sides.opt(j))?.let { clean.put(it) }
            }
            if (clean.length() >= 3) area.put(clean)
        }

        // taps: imported keeps the per-take captures (≤2000 rows), else pairs ≤400
        val taps = JSONArray()
        val srcTaps = d.optJSONArray("taps") ?: JSONArray()
        if (type == "imported") {
            for (i in 0 until minOf(srcTaps.length(), 2000)) {
                val row = srcTaps.optJSONArray(i) ?: continue
                val clean = cleanPoint(row) ?: continue
                // Each row becomes [lat, lng, slot 2, slot 3, flag, slot 5]. Slots 2, 3 and 5 are
                // rounded to 2 places or become null. The flag is 1 when slot 4 is true or the
                // number 1.
                taps.put(JSONArray()
                    .put(clean.get(0)).put(clean.get(1))
                    .put(row.numOrNull(2))
                    .put(row.numOrNull(3))
                    .put(if (row.optBoolean(4) || row.optInt(4) == 1) 1 else 0)
                    .put(row.numOrNull(5)))
            }
        } else {
            for (i in 0 until minOf(srcTaps.length(), 400)) {
                cleanPoint(srcTaps.opt(i))?.let { taps.put(it) }
            }
        }
        // A record must keep at least one ring or one tap.
        if (area.length() == 0 && taps.length() == 0) return null

        // planned stats: short letter keys, numbers or empty strings only
        val vOut = JSONObject()
        val vIn = d.optJSONObject("v")
        if (vIn != null) {
            val keys = vIn.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                // Keys must be 1 to 20 ASCII letters; any other key is skipped.
                if (!k.matches(Regex("^[a-zA-Z]{1,20}$"))) continue
                val raw = vIn.opt(k)
                when {
                    // An empty string is kept as is. A numeric string is stored as a number, so
                    // "12.5" becomes 12.5. Any other value is dropped.
                    raw == "" -> vOut.put(k, "")
                    num(raw) != null -> vOut.put(k, num(raw))
                }
            }
        }

        // id: 16 lowercase hex or a fresh one
        val id = d.optString("id").lowercase(Locale.ROOT).filter { it in '0'..'9' || it in 'a'..'f' }
            .let { if (it.length == 16) it else newId() }

        // site, ref and by are always written as fixed values, whatever the client sent.
        return JSONObject()
            .put("id", id)
            .put("name", name)
            .put("type", type)
            .put("site", "")
            .put("ref", "")
            .put("area", area)
            .put("taps", taps)
            .put("v", vOut)
            .put("by", "Sample Route Planner")
            .put("saved_at", iso(now))
    }

    // Number at [i] rounded to 2 places, or JSON null.
    private fun JSONArray.numOrNull(i: Int): Any = num(opt(i))?.let { roundTo(it, 2) } ?: JSONObject.NULL

    /**
     * cleanPoints refuses routes with more points than this.
     */
    const val MAX_POINTS = 5000

    /** Normalise a posted route's points, range-checked and rounded so every
     *  record stays bounded. Returns null on anything out of range. */
    fun cleanPoints(json: String): JSONObject? {
        if (json.length > 4_000_000) return null
        val d = try { JSONObject(json) } catch (e: Exception) { return null }
        val pts = d.optJSONArray("points") ?: return null
        // The route must have between 2 and MAX_POINTS points, inclusive.
        if (pts.length() < 2 || pts.length() > MAX_POINTS) return null

        // Returns null when the value is missing, non-numeric or outside the inclusive range
        // lo..hi.
        fun inR(v: Any?, lo: Double, hi: Double): Double? =
            num(v)?.takeIf { it in lo..hi }

        val points = JSONArray()
        // The start value is below the lowest valid h of -200, and at least two points follow, so
        // it is always replaced.
        var maxH = -1e9
        for (i in 0 until pts.length()) {
            // Unlike cleanRow, a single bad point rejects the whole route.
            val p = pts.optJSONObject(i) ?: return null
            val lat = inR(p.opt("lat"), -90.0, 90.0) ?: return null
            val lng = inR(p.opt("lng"), -180.0, 180.0) ?: return null
            val h = inR(p.opt("h"), -200.0, 1500.0) ?: return null
            val clean = JSONObject()
                .put("lat", roundTo(lat, 8)).put("lng", roundTo(lng, 8))
                .put("h", roundTo(h, 1))
            // Optional fields that are out of range are silently left out.
            inR(p.opt("pitch"), -120.0, 45.0)?.let { clean.put("pitch", roundTo(it, 1)) }
            inR(p.opt("heading"), -360.0, 360.0)?.let { clean.put("heading", roundTo(it, 1)) }
            p.optJSONArray("poi")?.let { poi ->
                val plat = inR(poi.opt(0), -90.0, 90.0)
                val plng = inR(poi.opt(1), -180.0, 180.0)
                if (plat != null && plng != null)
                    // The stored order is [lng, lat, h], swapped from the [lat, lng, h] input. A
                    // missing or invalid height becomes 0.0.
                    clean.put("poi", JSONArray()
                        .put(roundTo(plng, 8)).put(roundTo(plat, 8))
                        .put(roundTo(inR(poi.opt(2), -200.0, 1500.0) ?: 0.0, 1)))
            }
            inR(p.opt("photoEvery"), 0.5, 2000.0)?.let { clean.put("photoEvery", roundTo(it, 2)) }
            inR(p.opt("hover"), 0.5, 600.0)?.let { clean.put("hover", roundTo(it, 1)) }
            // Flags are written only when true, so false and absent look the same.
            listOf("photo", "pano", "videoStart", "videoStop").forEach { flag ->
                if (p.optBoolean(flag)) clean.put(flag, true)
            }
            points.put(clean)
            maxH = maxOf(maxH, h)
        }

        // Speed is the only required top-level number; the other totals default to 0.
        val speed = inR(d.opt("speed"), 1.0, 25.0) ?: return null
        val out = JSONObject()
            .put("points", points)
            .put("speed", roundTo(speed, 1))
            .put("height", roundTo(inR(d.opt("height"), 0.0, 1500.0) ?: 0.0, 1))
            .put("minutes", roundTo(inR(d.opt("minutes"), 0.0, 600.0) ?: 0.0, 1))
            .put("length_m", (inR(d.opt("length_m"), 0.0, 500_000.0) ?: 0.0).let { Math.round(it).toDouble() })
            .put("photos", (inR(d.opt("photos"), 0.0, 100_000.0) ?: 0.0).toInt())
            .put("max_h", roundTo(maxH, 1))
        d.optJSONObject("cfg")?.let { c ->
            val cfg = JSONObject()
            inR(c.opt("safeHeight"), 2.0, 1500.0)?.let { cfg.put("safeHeight", roundTo(it, 1)) }
            inR(c.opt("transitSpeed"), 1.0, 15.0)?.let { cfg.put("transitSpeed", roundTo(it, 1)) }
            // Each value must be a whole number that indexes the matching WpmlRules list. For a
            // list of size 3, only 0, 1 and 2 pass, and 1.5 is dropped.
            listOf("finish" to WpmlRules.FINISH.size, "lost" to WpmlRules.LOST.size)
                .forEach { (k, n) ->
                    inR(c.opt(k), 0.0, (n - 1).toDouble())?.takeIf { it == Math.rint(it) }
                        ?.let { cfg.put(k, it.toInt()) }
                }
            // An empty cfg is left out of the output.
            if (cfg.length() > 0) out.put("cfg", cfg)
        }
        // Only the value "time" is kept; any other shoot value is dropped.
        if (d.optString("shoot") == "time") out.put("shoot", "time")
        // interval is optional and is rounded to 2 places.
        inR(d.opt("interval"), 0.1, 10.0)?.let { out.put("interval", roundTo(it, 2)) }
        return out
    }
}
