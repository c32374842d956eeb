package au.com.welvetro.mccsync

import org.json.JSONObject

/**
 * JSON for the units setting: a whole-set preset ("units"), per element units ("unitsEach")
 * and the direction.
 */
object MapUnitsSync {
    fun json(mode: String, kinds: Map<String, String>, direction: String): String =
        JSONObject()
            .put("units", mode)
            .put("unitsEach", JSONObject(kinds))
            .put("direction", direction)
            .toString()

    /**
     * What a saved blob changes. [preset] is the new whole-set preset, or null when it is
     * unchanged; [local] is the resulting per element units (empty when a new preset was
     * applied); [direction] is the cleaned direction, or null when it is missing or invalid.
     */
    data class Change(val preset: String?, val local: Map<String, String>, val direction: String?)

    /**
     * Parses a saved units blob. A preset different from [mode] replaces the per element units;
     * otherwise each valid per element code is merged into [local] against [synced] by
     * [UnitsRules.pick]. Returns null when the body is missing, too long or not JSON, or when
     * nothing changed and there is no direction.
     */
    fun read(body: String?, mode: String, synced: Map<String, String>, local: Map<String, String>): Change? {
        // Bodies over 4000 characters are refused before any parsing.
        if (body == null || body.length > 4000) return null
        val j = try {
            JSONObject(body)
        } catch (_: Exception) {
            return null
        }

        // A preset equal to mode counts as unchanged, so per element codes are then merged against
        // the current mode.
        var preset = Units.clean(j.optString("units", ""))?.takeIf { it != mode }
        // A new preset drops the local and synced per element units, so the result holds only
        // codes from this blob.
        var outbound = if (preset != null) emptyMap() else Units.cleanEach(local)
        val synced = if (preset != null) emptyMap() else synced
        var outboundChanged = preset != null
        val each = j.optJSONObject("unitsEach")
        if (each != null) for (k in each.keys()) {
            // Unknown keys and codes outside that key's choices are skipped and do not count as a
            // change.
            val choices = Units.CHOICES[k] ?: continue
            val code = each.optString(k, "")
            if (code !in choices) continue
            outbound = UnitsRules.pick(preset ?: mode, synced, outbound, k, code)
            outboundChanged = true
        }

        val direction = Units.cleanDirection(j.optString("direction", ""))
        // Only report a change when something was applied or a direction came with it.
        val notice = if (outboundChanged || direction != null) Change(preset, outbound, direction) else null
        return notice
    }
}
