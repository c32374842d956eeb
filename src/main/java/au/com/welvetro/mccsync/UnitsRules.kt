package au.com.welvetro.mccsync

import org.json.JSONObject

/**
 * The unit pin rules, as pure functions over plain data.
 */
object UnitsRules {
    /** Parse the ping's units_each (may be absent) into cleaned json, or null. */
    fun pingEach(ping: JSONObject): String? {
        if (!ping.has("units_each")) return null
        // Present but not an object, including JSON null, returns "{}" so the ping clears
        // overrides. This is distinct from the null returned when the key is absent.
        val o = ping.optJSONObject("units_each") ?: return "{}"
        return Units.eachJson(Units.cleanEach(o.toString()))
    }

    /**
     * The effective per-kind map: a locally pinned preset uses only [local];
     * otherwise [local] entries override [synced].
     */
    fun each(
        localPreset: Boolean,
        synced: Map<String, String>,
        local: Map<String, String>,
    ): Map<String, String> = when {
        // With a pinned preset, synced overrides are ignored entirely.
        localPreset -> Units.cleanEach(local)
        else -> Units.cleanEach(synced + local)
    }

    /**
     * Applies the choice [v] for kind [k] to the [local] overrides and returns the
     * new map. A choice equal to what [mode] and [synced] already give drops the
     * local override; an unknown kind or choice leaves [local] unchanged.
     */
    fun pick(
        mode: String,
        synced: Map<String, String>,
        local: Map<String, String>,
        k: String,
        v: String,
    ): Map<String, String> {
        val opts = Units.CHOICES[k] ?: return Units.cleanEach(local)
        if (v !in opts) return Units.cleanEach(local)
        val next = Units.cleanEach(local).toMutableMap()
        // This compares against mode plus synced only. For example, with metric and no synced
        // entries, picking "kmh" for speed drops the local override.
        if (Units.kind(k, mode, synced) == v) next.remove(k) else next[k] = v
        return Units.cleanEach(next)
    }
}
