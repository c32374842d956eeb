package au.com.welvetro.mccsync

import org.json.JSONArray
import org.json.JSONObject

/**
 * The non-streaming part of the status post: the aircraft's health warnings,
 * attitude, wind, altitude, flight mode and the status line.
 */
object LiveExtras {
    /** 2 for a serious warning, else 1. */
    fun level(w: HealthWarning): Int = if (w.serious()) 2 else 1

    /** Warnings as {text, level, code?}: whitespace collapsed, empty ones
     *  skipped, text and count capped. */
    fun warnings(list: List<HealthWarning>): JSONArray {
        val out = JSONArray()
        for (w in list) {
            // The cap is checked before adding, so at most MAX_WARNINGS entries go out; skipped
            // empty texts do not count.
            if (out.length() >= MAX_WARNINGS) break
            // Example: "  Low \n battery " becomes "Low battery".
            val text = w.text().replace(Regex("\\s+"), " ").trim()
            if (text.isEmpty()) continue
            out.put(JSONObject().put("text", text.take(MAX_TEXT)).put("level", level(w)).apply {
                // A code that fails CODE_OK is left out, but its warning is still sent.
                if (w.code.matches(CODE_OK)) put("code", w.code)
            })
        }
        return out
    }

    /** Dedup key: the serialised warnings, so text, level and code all count. */
    fun key(list: List<HealthWarning>): String = warnings(list).toString()

    /** Post early when the warnings changed since the last sent key and at least
     *  [EARLY_GAP_MS] has passed since the last post. */
    fun early(sentKey: String?, nowKey: String, lastPostAt: Long, now: Long): Boolean =
        sentKey != null && sentKey != nowKey && now - lastPostAt >= EARLY_GAP_MS

    /** Codes must be short plain tokens before they are sent. */
    private val CODE_OK = Regex("^[A-Za-z0-9_.-]{1,60}$")
    const val MAX_WARNINGS = 12
    const val MAX_TEXT = 160
    /** Minimum gap between a warning-triggered post and the previous one. */
    const val EARLY_GAP_MS = 1000L

    /** The flight-mode letter: "P" is sent as "N"; null or blank gives null. */
    fun modeLetter(rc: String?): String? = rc?.takeIf { it.isNotBlank() }?.let { if (it == "P") "N" else it }

    /** Add warnings, attitude, wind, altitude, flight mode and status to [p]. */
    fun put(p: JSONObject, st: AircraftState, header: HeaderWords.Shown?): JSONObject {
        // Warnings and flight mode are sent only while connected; attitude, wind and altitude go
        // whenever present.
        if (st.connected) p.put("warnings", warnings(st.health))
        st.pitch?.let { p.put("pitch", round1(it)) }
        st.roll?.let { p.put("roll", round1(it)) }
        st.verticalSpeed?.let { p.put("vs", round1(it)) }
        // The value is divided by 10, so 57 becomes 5.7.
        st.windDms?.let { p.put("wind_ms", round1(it / 10.0)) }
        st.windDirection?.takeIf { it.isNotBlank() }?.let { p.put("wind_dir", it) }
        st.asl?.let { p.put("asl", round1(it)) }
        if (st.connected) modeLetter(st.rcFlightMode)?.let { p.put("flight_mode", it) }
        if (header != null) {
            p.put("status", header.words)
            if (header.tone.isNotEmpty()) p.put("status_tone", header.tone)
        }
        return p
    }

    /**
     * Math.round rounds halves up: 12.35 gives 12.4, -0.25 gives -0.2.
     */
    private fun round1(v: Double): Double = Math.round(v * 10.0) / 10.0
}
