package au.com.welvetro.mccsync

import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * PinPoint model helpers: the drop logic and (de)serialisation. Labels are
 * gap-filled ("PinPoint N", N = first free ordinal from count + 1) so they
 * never collide after deletes.
 */
object Pins {

    /** Pin palette, picked in drop order. */
    val COLORS = listOf(0xFF3B82F6.toInt(), 0xFFFACC15.toInt(), 0xFFEF4444.toInt(),
        0xFF22C55E.toInt(), 0xFFFF00FF.toInt())

    /**
     * Pin the laser-ranged point when a laser fix is carried (`laserLat` and
     * `laserLng` set), else fall back to the aircraft's own position; null when
     * neither exists. Name = first free "PinPoint N".
     */
    fun drop(st: AircraftState, existing: List<Pin>, now: Long, id: String): Pin? {
        // a laser fix locks the pin there; otherwise fall back to the
        // aircraft's own position
        val lat: Double; val lng: Double; val alt: Double
        // Both laser coordinates are needed; a half fix falls back to the aircraft. A missing
        // laserAlt stores height 0.
        if (st.laserLat != null && st.laserLng != null) {
            lat = st.laserLat!!; lng = st.laserLng!!; alt = st.laserAlt ?: 0.0
        } else {
            // Without a laser fix, a missing lat or lng drops no pin.
            lat = st.lat ?: return null
            lng = st.lng ?: return null
            alt = st.altitude ?: 0.0
        }
        // With "PinPoint 1" and "PinPoint 3" (size 2), n=3 is taken, so the pin gets "PinPoint 4"
        // and COLORS[3].
        var n = existing.size + 1
        while (existing.any { it.name == "PinPoint $n" }) n++
        return Pin(id, "PinPoint $n", lat, lng, alt, COLORS[(n - 1) % COLORS.size], true, now)
    }

    fun toJson(l: List<Pin>): String = JSONArray().apply {
        for (p in l) put(JSONObject().put("id", p.id).put("name", p.name)
            .put("lat", p.lat).put("lng", p.lng).put("h", p.h)
            .put("color", p.color).put("ar", p.ar).put("at", p.atMs))
    }.toString()

    /**
     * Any parse error yields an empty list rather than throwing.
     */
    fun fromJson(s: String?): List<Pin> = try {
        val a = JSONArray(s ?: "[]"); val out = mutableListOf<Pin>()
        for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            // validate non-finite + out-of-range coordinates on read
            val lat = o.optDouble("lat", Double.NaN); val lng = o.optDouble("lng", Double.NaN)
            // NaN stands for a missing coordinate, and infinities fail the range check. Such
            // entries are skipped silently.
            if (lat.isNaN() || lng.isNaN() || abs(lat) > 90 || abs(lng) > 180) continue
            out += Pin(o.optString("id"), o.optString("name").take(40), lat, lng,
                o.optDouble("h", 0.0), o.optInt("color", COLORS[0]), o.optBoolean("ar", true),
                o.optLong("at"))
        }
        out
    } catch (_: Exception) { emptyList() }
}
