package au.com.welvetro.mccsync

import android.content.Context
import org.json.JSONObject

/**
 * Per-instrument unit kind for `speed`, `height` and `distance`, chosen per
 * device on top of the global unit setting.
 */
object InstrumentUnits {

    private const val PREFS = "instrument_units"
    /**
     * One key holds a JSON object that maps each field id to its chosen unit id.
     */
    private const val KEY = "each"

    /** Field id -> display name. */
    val KINDS: List<Pair<String, String>> =
        listOf("speed", "height", "distance").map { it to (Units.NAMES.firstOrNull { e -> e.first == it }?.second ?: it) }

    // Current per-device overrides; read-snapshot, swapped atomically on set.
    @Volatile var each: Map<String, String> = emptyMap()

    /** Choices for field k: the global choices, minus the compound entries
     *  (those whose label contains a '+'). */
    fun choices(k: String): List<String> =
        Units.CHOICES[k].orEmpty().filter { (Units.LABEL[it] ?: it).indexOf('+') < 0 }

    /** Maps a compound global main kind to its single-unit choice; other kinds pass through. */
    fun firstOf(k: String, main: String): String = when (k) {
        "speed"    -> if (main == "kt_kmh" || main == "kt_mph") "kt" else main
        "height"   -> if (Units.heightIsMetres(main)) "m" else "ft"
        "distance" -> if (main == "nm_m" || main == "nm_ft") "nm" else main
        else       -> main
    }

    /** Effective instrument unit for field k: this device's per-instrument pick
     *  if it is still a valid choice, else the one derived from the global kind. */
    fun kind(k: String): String {
        // A stored pick that is no longer a valid choice is ignored, and the global kind is used
        // instead.
        each[k]?.let { if (it in choices(k)) return it }
        // For example, a global speed of "kt_kmh" gives "kt".
        return firstOf(k, Units.kind(k))
    }

    /** Effective unit of each field, keyed speed/height/distance. */
    fun kinds(): Map<String, String> =
        KINDS.associate { (k, _) -> k to kind(k) }

    fun load(ctx: Context) {
        // Any read or parse failure leaves no overrides.
        each = runCatching {
            val o = JSONObject(ctx.getSharedPreferences(PREFS, 0).getString(KEY, null) ?: "{}")
            // Entries whose value is not a choice for their field are dropped. Unknown field ids
            // have no choices, so they are always dropped.
            o.keys().asSequence().associateWith { o.optString(it) }
                .filter { (fk, v) -> v in choices(fk) }
        }.getOrDefault(emptyMap())
    }

    fun set(ctx: Context, k: String, v: String) {
        if (v !in choices(k)) return     // reject unknown ids
        // A new map is assigned rather than the old one changed, so readers always see a whole
        // snapshot.
        each = each + (k to v)
        // A failure to persist is swallowed, and the in-memory pick still holds. apply() writes in
        // the background.
        runCatching {
            ctx.getSharedPreferences(PREFS, 0).edit()
                .putString(KEY, JSONObject(each).toString()).apply()
        }
    }

}
