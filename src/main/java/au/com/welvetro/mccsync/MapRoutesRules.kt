package au.com.welvetro.mccsync

import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * MapRoutes surface rules: the pure helpers behind the native Select-type home. Kept free of
 * Android dp/Context so it can be tested without a device.
 */
object MapRoutesRules {

    /** The fallback route-type list, in fixed order. Waypoint has no hint line; the other
     *  four carry one (see [P2_HINTS]). */
    val TYPES: List<Pair<String, String>> = listOf(
        "area" to "Area Route",
        "linear" to "Linear Route",
        "orbit" to "Geometric Route",
        "facade" to "Slope Route",
        "waypoint" to "Waypoint Route",
    )

    /** Types that live under the Area Route; excluded from the top-level grid. */
    val WITHIN_AREA: Set<String> = setOf("oblique")

    /**
     * The Select-type Route Type homes, in presentation order. [P2_MISSING] records native
     * catalogue rows the page cannot yet serve.
     */
    val P2_TYPES: List<Pair<String, String>> = listOf(
        "waypoint" to "Waypoint Route",
        "area" to "Area Route",
        "linear" to "Linear Route",
        "facade" to "Slope Route",
        "orbit" to "Geometric Route",
    )
    val P2_MISSING: List<String> = listOf("Live Mission Rec")
    val P2_HELP_NOT_COPIED: List<String> = emptyList()
    /** Second-line hints shown on the home tiles, keyed by the type id; absent = no line. */
    val P2_HINTS: Map<String, String> = mapOf(
        "area" to "Supports 2D/3D data collection",
        "linear" to "Supports normal or Linear Flight (Adjustable Height)",
        "facade" to "Supports collecting data for a single slope",
        "orbit" to "Supports mapping prism- or cylinder-shaped structures",
    )

    /** Ids the home hides entirely. Exact string match. */
    val HIDDEN: Set<String> = setOf("agras", "smartfarm")

    /** Web-surface inset in px for the planner region. */
    data class Inset(val top: Int, val right: Int, val bottom: Int, val left: Int)

    val INSET = Inset(top = 60, right = 64, bottom = 110, left = 100)

    // === Route selector tile layout, as fractions of the tile width/height. ===
    const val TILE_ALPHA = 153 // unselected tile alpha
    /**
     * At a 408×420 tile these give title top 243, title size 35, icon top 73, icon edge 145, hint
     * top 303 and hint size 28.
     */
    const val TITLE_TOP = 0.57857144f   // title top
    const val TITLE = 0.085784316f  // title size
    const val ICON_TOP = 0.17380953f   // icon top
    const val ICON = 0.35539216f  // icon edge
    const val HINT_TOP = 0.7214286f   // first hint line top
    const val HINT = 0.068627454f  // hint size
    const val DIM_ALPHA = 178 // backdrop dim alpha (~0.7)
    const val HINT_LINES = 3             // fixed number of hint line slots per tile

    data class HelpMarkAt(
        val d: Float,
        val cx: Float,
        val cy: Float,
        val box: Float,
        val left: Float,
        val top: Float,
    )

    /**
     * Places the `?` badge and its touch box. The badge sits just past the centred label's
     * right extent and is clamped into its owning tile so a long title cannot push it away.
     */
    fun helpMark(
        tileW: Float,
        titleTop: Float,
        titleW: Float,
        ascentTop: Float,
        textSize: Float,
        minBox: Float,
    ): HelpMarkAt {
        /**
         * The badge is 27 units across at a 408-wide tile and scales linearly with tile width.
         */
        val d = 27f * tileW / 408f
        val half = d / 2f
        val labelRight = tileW / 2f + titleW / 2f
        /**
         * The badge centre sits 15 units past the label's right edge, scaled to the tile, but
         * never closer than half a badge to the tile's right edge. At tileW 408 and titleW 300
         * that is min(382.5, 394.5), so 382.5.
         */
        val cx = minOf(labelRight + 15f * tileW / 408f + half, tileW - half)
        val cy = titleTop + ascentTop - textSize * 0.36f
        val box = maxOf(minBox, d)
        val boxHalf = box / 2f
        /**
         * The touch box is clamped inside the tile. When the box is wider than the tile, the upper
         * bound drops to 0, so left becomes 0 and coerceIn never gets an inverted range.
         */
        val left = (cx - boxHalf).coerceIn(0f, maxOf(0f, tileW - box))
        /**
         * Only the top edge is floored at 0; the bottom is not clamped to the tile.
         */
        return HelpMarkAt(d, cx, cy, box, left, maxOf(0f, cy - boxHalf))
    }

    /**
     * [types] is the discovered row list; when null the static [TYPES] set is the fallback.
     * Hidden, blank, within-area and import rows are dropped.
     */
    fun tiles(types: List<Pair<String, String>>?): List<RouteTypeTile> {
        // Only null selects the fallback; an empty list yields no tiles.
        val src = types ?: TYPES
        val catalogue = src
            .filter { it.first.isNotBlank() && it.first !in HIDDEN && it.first !in WITHIN_AREA && it.first != "import" }
            .distinctBy { it.first }
        // distinctBy keeps the first row for each id.
        val ids = catalogue.map { it.first }.toSet()

        // Known types keep the P2_TYPES order, admitting only discovered ids.
        val selectable = P2_TYPES.filter { it.first in ids }.map { (id, name) ->
            RouteTypeTile(id, name, true, P2_HINTS[id])
        }

        // An unknown discovered id stays reachable, after the known rows.
        val fallback = catalogue.filter { (id, _) -> P2_TYPES.none { it.first == id } }.map { (id, name) ->
            RouteTypeTile(id, name.ifBlank { id }, false)
        }
        // Known tiles take their name from P2_TYPES, not from the discovered row. Unknown ids
        // follow in discovered order, with a blank name replaced by the id.
        return selectable + fallback
    }

    /**
     * Grid tile geometry: three columns, as many rows as needed. Tile size follows the width;
     * if the rows overflow the safe height band, tile size and gap are scaled down uniformly.
     */
    data class TileGrid(val cols: Int, val rows: Int, val tileW: Int, val tileH: Int, val gap: Int)

    fun tileGrid(w: Float, h: Float, count: Int): TileGrid {
        val cols = 3
        /**
         * Ceiling division, with at least one row even for zero tiles, so 5 tiles give 2 rows.
         */
        val rows = maxOf(1, (count + cols - 1) / cols)
        /**
         * At a width of 1920 this gives a 408×420 tile, a gap of 20 and a vertical margin of 35 at
         * each end.
         */
        var tileW = 408f * w / 1920f
        var tileH = 420f * tileW / 408f          // tile aspect 408×420
        var gap = 20f * w / 1920f        // small inter-card gutter
        val avail = h - 2f * (35f * w / 1920f)   // safe vertical span
        val needed = rows * tileH + (rows - 1) * gap
        /**
         * Tile and gap shrink by one factor so the rows exactly fill the available height. The
         * positive checks keep the division meaningful.
         */
        if (needed > avail && needed > 0f && avail > 0f) { val s = avail / needed; tileW *= s; tileH *= s; gap *= s }
        /**
         * The gap never rounds down to 0.
         */
        return TileGrid(cols, rows, tileW.roundToInt(), tileH.roundToInt(), maxOf(1, gap.roundToInt()))
    }

    /** Starts the planner for [type] at the inset region; evaluates to true when the page accepted it. */
    fun planJs(type: String, i: Inset): String =
        "(function(){try{if(window.odCockpit&&odCockpit.plan&&typeof odCockpit.plan.start==='function'){" +
            "return odCockpit.plan.start(${JSONObject.quote(type)},{inset:{top:${i.top},right:${i.right},bottom:${i.bottom},left:${i.left}}})===true;}}" +
            "catch(e){}return false;})()"

    /** Cancels the running plan. */
    const val CANCEL_JS = "(function(){try{window.odCockpit&&odCockpit.plan&&odCockpit.plan.cancel();}catch(e){}return null;})()"

    /** Reads the planner state as JSON, or null. */
    const val STATE_JS = "(function(){try{var t=window.odCockpit&&odCockpit.plan&&odCockpit.plan.state();return t?JSON.stringify(t):null;}catch(e){return null;}})()"

    /** Reads the plan result as JSON, or null. */
    const val RESULT_JS = "(function(){try{var t=window.odCockpit&&odCockpit.plan&&odCockpit.plan.result();return t?JSON.stringify(t):null;}catch(e){return null;}})()"

    /** Reads the published route types as JSON, or null. */
    const val TYPES_JS = "(function(){try{var t=window.odCockpit&&odCockpit.plan&&odCockpit.plan.types();return t?JSON.stringify(t):null;}catch(e){return null;}})()"

    /** The evaluateJavascript return is itself JSON-encoded (the quoted string, or the
     *  text `null` when the page never published); null on that, on any empty/short
     *  literal, and on anything that is not a string. Never throws. */
    fun unquote(v: String?): String? {
        // The literal null means the page returned nothing. Any valid JSON string needs at least
        // its two quotes.
        if (v == null || v == "null" || v.length < 2) return null
        return try { JSONTokener(v).nextValue() as? String } catch (e: Exception) { null }
    }

    /**
     * The discovered Route Type rows. An empty list resolves to null, so the static fallback
     * stays until a real list arrives. Order is preserved.
     */
    fun types(json: String?): List<Pair<String, String>>? {
        val a = try { JSONArray(json ?: return null) } catch (e: Exception) { return null }
        val out = ArrayList<Pair<String, String>>()
        for (i in 0 until a.length()) {
            // Entries that are not objects are skipped.
            val o = a.optJSONObject(i) ?: continue
            val id = o.optString("id")
            // A missing name falls back to the id, but a present blank name stays blank.
            // Within-area ids are left here and dropped in tiles.
            if (id.isNotBlank() && id !in HIDDEN && id != "import") out.add(id to o.optString("name", id))
        }
        return out.takeIf { it.isNotEmpty() }
    }

    /** The saves count from JSON {saves:int}; null when missing, negative or unreadable. */
    fun saves(json: String?): Int? {
        if (json == null) return null
        // A missing or non-numeric saves value maps to -1, and so to null.
        return try { JSONObject(json).optInt("saves", -1).takeIf { it >= 0 } } catch (e: Exception) { null }
    }

}
