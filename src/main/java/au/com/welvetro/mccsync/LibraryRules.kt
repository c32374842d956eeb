package au.com.welvetro.mccsync

import android.content.Context
import org.json.JSONObject

/** Rules for the routes library: file-name sanitising with a collision suffix,
 *  pinned favourites, saved break points, card dates, and which routes still
 *  need their bytes. Favourites and break points live in their own prefs file. */
object LibraryRules {
    private const val PREFS = "routes_library"
    private const val FAV = "favourites"
    private const val BP = "breakpoints"

    fun favourites(ctx: Context): Set<String> = try {
        // toSet() hands out a set separate from the one prefs returned; a missing key gives an
        // empty set.
        ctx.getSharedPreferences(PREFS, 0).getStringSet(FAV, null)?.toSet() ?: emptySet()
    } catch (e: Exception) { emptySet() }

    fun setFavourites(ctx: Context, ids: Set<String>) {
        // HashSet(ids) stores a copy, so later changes to the caller's set do not reach prefs.
        try { ctx.getSharedPreferences(PREFS, 0).edit().putStringSet(FAV, HashSet(ids)).apply() }
        catch (e: Exception) { /* best effort */ }
    }

    /** "<name>-copy"; the taken names are not consulted. */
    fun copyName(name: String, taken: Collection<String>): String = "$name-copy"

    /** Saved break point per route, stored as one JSON object keyed by route id.
     *  Null = none saved (or unreadable). */
    fun breakPoint(ctx: Context, id: String): JSONObject? = try {
        // A missing key reads as "{}". A route with no entry, or a non-object entry, gives null;
        // unparsable JSON throws and also ends as null.
        JSONObject(ctx.getSharedPreferences(PREFS, 0).getString(BP, "{}") ?: "{}")
            .optJSONObject(id)
    } catch (e: Exception) { null }

    /** Store the break point for a route; null removes it. */
    fun setBreakPoint(ctx: Context, id: String, point: JSONObject?) {
        try {
            val prefs = ctx.getSharedPreferences(PREFS, 0)
            // The whole map is rewritten on every change. If the stored text cannot be parsed,
            // this throws and nothing is written.
            val all = JSONObject(prefs.getString(BP, "{}") ?: "{}")
            if (point == null) all.remove(id) else all.put(id, point)
            prefs.edit().putString(BP, all.toString()).apply()
        } catch (e: Exception) { /* best effort */ }
    }

    /** Map a break point to (index, fraction): the index must be non-negative and
     *  the fraction is clamped to [0, 1]. Null when the point is missing or
     *  malformed. */
    fun breakStart(p: JSONObject?): Pair<Int, Double>? {
        if (p == null || !p.has("index")) return null
        // A non-numeric index reads as -1 and is rejected below. A missing fraction means the
        // start of the leg.
        val index = p.optInt("index", -1)
        val fraction = p.optDouble("fraction", 0.0)
        // Example: {"index":3,"fraction":1.4} gives (3, 1.0); {"index":-2} gives null.
        if (index < 0 || fraction.isNaN()) return null
        return index to fraction.coerceIn(0.0, 1.0)
    }

    /** File-safe name (at most 60 chars), suffixed " (n)" until "<name>.kmz" is not taken. */
    fun fileName(name: String, taken: Collection<String>): String {
        // Example: "Lap #1/A" becomes "Lap _1_A". A name that is empty or only spaces after
        // trimming becomes "route".
        val base = name.replace(Regex("[^A-Za-z0-9 ._-]"), "_").trim()
            .ifEmpty { "route" }.take(60)
        var n = base; var i = 2
        // Example: with "Lap.kmz" and "Lap (2).kmz" taken, the result is "Lap (3)". The 60-char
        // cap applies to the base, and the suffix comes on top.
        while ("$n.kmz" in taken) n = "$base ($i)".also { i++ }
        return n
    }

    /** Mavic 3 family model codes. */
    private val MAVIC3 = setOf("M3E", "M3T", "M3TA", "M3M", "M3D", "M3TD")

    /** Second numeric part of a payload key ("<a>-<b>-…") → the camera word. */
    val CAMERA_WORDS: Map<Int, String> = mapOf(50 to "P1")

    /** A human aircraft word for a model code. */
    fun aircraftWord(model: String): String = when {
        model in MAVIC3 -> "M3"
        model == "M300" || model == "M350" -> "M300/M350"
        else -> model
    }

    /** The camera word: a known label wins; otherwise the payload key is looked
     *  up in [CAMERA_WORDS]; null when neither gives one. */
    fun cameraWord(payloadKey: String, known: String?): String? =
        known ?: payloadKey.split("-").mapNotNull { it.toIntOrNull() }
            .takeIf { it.size >= 2 }?.let { CAMERA_WORDS[it[1]] }

    /** The "Updated" badge date: pilot-2's update time when set and positive, else
     *  the route's own time (seconds, turned into ms) when positive, else null. */
    fun cardUpdated(s: CockpitRouteSummary): Long? =
        if (s.pilot2 && s.p2Updated > 0) s.p2Updated else s.at?.takeIf { it > 0 }?.times(1000)

    /** The "Created" badge date: pilot-2's creation time when set and positive,
     *  else the route's creation time when positive, else null. */
    fun cardCreated(s: CockpitRouteSummary): Long? =
        if (s.pilot2 && s.p2Created > 0) s.p2Created else s.createdMs.takeIf { it > 0 }

    /** The first [n] ids that are neither held already nor recently failed. */
    fun nextToRead(ids: List<String>, have: (String) -> Boolean, failed: Set<String>, n: Int): List<String> =
        ids.filter { !have(it) && it !in failed }.take(n)
}
