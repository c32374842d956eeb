package au.com.welvetro.mccsync

import org.json.JSONObject

/**
 * Pure helpers behind the "import a route" button. Contents are not parsed
 * here; a file is only sorted by kind and refused when it cannot be used.
 */
object RouteImport {

    // Offered in this fixed order.
    val SHAPE_TYPES: List<String> = listOf("waypoint", "area", "linear")

    /**
     * tiles are the menu to show; kinds is the set shapeStart accepts for it.
     */
    data class ShapeChoice(val tiles: List<RouteTypeTile>, val kinds: Set<String>)

    /**
     * The planner's shape tiles, stock label and hint included.
     */
    fun shapeTiles(): List<RouteTypeTile> {
        // The tiles come out in P2_TYPES order, not SHAPE_TYPES order; SHAPE_TYPES only picks
        // which ids appear.
        val byId = MapRoutesRules.P2_TYPES.filter { it.first in SHAPE_TYPES }
        return byId.map { (id, name) ->
            RouteTypeTile(id, name, true, MapRoutesRules.P2_HINTS[id])
        }
    }

    /**
     * The same menu, rebuilt from the planner's own state
     * (`{ dflt, tiles:[{id,name,hint}], kinds:["area",...] }`). The planner's
     * menu wins whenever it yields at least one valid tile; otherwise the
     * stock tiles are used.
     */
    fun shapeChoice(stateJson: String?): ShapeChoice {
        val fallback = ShapeChoice(shapeTiles(), SHAPE_TYPES.toSet())
        val st = try { JSONObject(stateJson ?: return fallback) } catch (_: Exception) { return fallback }
        val tiles = st.optJSONArray("tiles") ?: return fallback
        val dflt = st.optString("dflt")
        // Kinds failing KIND_ID are dropped. An absent or empty list puts no limit on the tiles.
        val kinds = st.optJSONArray("kinds")?.let { a ->
            (0 until a.length()).map { a.optString(it) }.filter { it.matches(KIND_ID) }.toSet()
        } ?: emptySet()
        // If several tiles share a start, the first one is kept.
        val parsed = (0 until tiles.length()).mapNotNull { i ->
            val o = tiles.optJSONObject(i) ?: return@mapNotNull null
            val id = o.optString("id")
            // The name is trimmed, then cut to LOOKS characters. A blank name drops the tile.
            val name = o.optString("name").trim().take(LOOKS)
            if (!id.matches(KIND_ID) || name.isEmpty()) return@mapNotNull null
            if (kinds.isNotEmpty() && !kinds.contains(id)) return@mapNotNull null
            RouteTypeTile(
                id, name, true,
                o.optString("hint").trim().take(80).ifEmpty { null },
                id == dflt
            )
        }.distinctBy { it.start }
        if (parsed.isEmpty()) return fallback
        // The accepted kinds are the surviving tile ids, not the planner's own kinds list.
        return ShapeChoice(parsed, parsed.map { it.start }.toSet())
    }

    /** The start string for a shape tile, or null if the type is not an offered one. */
    fun shapeStart(type: String, kinds: Set<String> = SHAPE_TYPES.toSet()): String? =
        if (type.matches(KIND_ID) && type in kinds) "shape:$type" else null

    // A planner id is a short lowercase word. Anything else never becomes a
    // start string.
    private val KIND_ID = Regex("^[a-z]{1,24}$")
    const val LOOKS = 40

    /**
     * The shape a `shape:<type>` start turned into, read from the planner's
     * state: `{ phase:'shape', shape:'polygon'|'line' }`. Null when the state
     * is missing, unreadable, in another phase, or names no such shape.
     */
    fun shapeOf(stateJson: String?): String? {
        val st = try { JSONObject(stateJson ?: return null) } catch (_: Exception) { return null }
        if (st.optString("phase") != "shape") return null
        return when (val s = st.optString("shape")) {
            "polygon", "line" -> s
            else -> null
        }
    }

    /**
     * What kind of file the bytes look like; this only names what we were handed.
     */
    enum class Kind { KMZ, KML, GEOJSON, OTHER }

    /**
     * Checks run in order: a zip header wins over the name. The name only matters for markup, e.g.
     * "a.kml" starting "<gpx" is KML.
     */
    fun kind(name: String?, bytes: ByteArray?): Kind {
        val lower = (name ?: "").trim().lowercase()
        // An empty array is not stopped here: its head is "", so it falls through to OTHER.
        if (bytes == null) return Kind.OTHER // the empty case is [refuse]'s
        // A zip header is taken as KMZ.
        val zip = bytes.size >= 4 && bytes[0] == 0x50.toByte() && bytes[1] == 0x4B.toByte() &&
            bytes[2] == 0x03.toByte() && bytes[3] == 0x04.toByte()
        if (zip) return Kind.KMZ
        // Only the first 600 bytes are decoded. A leading BOM and whitespace are skipped.
        val head = String(bytes, 0, bytes.size.coerceAtMost(600), Charsets.UTF_8)
            .trimStart('\uFEFF', ' ', '\r', '\n', '\t').lowercase()
        // && binds tighter than ||. This matches an XML declaration with <kml in the head, or a
        // bare <kml start.
        if (head.startsWith("<?xml") && head.contains("<kml") || head.startsWith("<kml")) return Kind.KML
        // Markup whose name ends in ".kml" is also taken as KML.
        if (lower.endsWith(".kml") && head.startsWith("<")) return Kind.KML
        // Any text opening with { or [ counts as GeoJSON. Its contents are not checked.
        if (head.startsWith("{") || head.startsWith("[")) return Kind.GEOJSON
        return Kind.OTHER
    }

    /**
     * Why a file is refused: too big, unreadable, or not a route at all.
     * Null means it may proceed.
     */
    fun refuse(name: String?, bytes: ByteArray?, tooBig: Boolean): String? = when {
        // tooBig is checked first, so it wins even when bytes are null.
        tooBig -> TOO_BIG
        bytes == null || bytes.isEmpty() -> UNREADABLE
        kind(name, bytes).let { it == Kind.OTHER } -> NOT_A_ROUTE
        else -> null
    }

    /**
     * Only KML and GeoJSON files are kept in the library.
     */
    fun keepsLibrary(name: String?, bytes: ByteArray?): Boolean =
        kind(name, bytes).let { it == Kind.KML || it == Kind.GEOJSON }

    /**
     * The planner's own message for a failed read (`{ phase:'error', note }`),
     * or a stock one when the note is blank. Null on missing state, or no error.
     */
    fun failure(stateJson: String?): String? {
        val st = try { JSONObject(stateJson ?: return null) } catch (_: Exception) { return null }
        if (st.optString("phase") != "error") return null
        val note = st.optString("note").trim()
        // A blank note becomes UNREADABLE. Any note is capped at 200 characters.
        return (note.ifBlank { UNREADABLE }).take(200)
    }

    /** Still reading: keep the spinner. Missing or unreadable state counts as waiting. */
    fun waiting(stateJson: String?): Boolean {
        val st = try { JSONObject(stateJson ?: return true) } catch (_: Exception) { return true }
        // Every other phase, including "shape" and "error", ends the wait.
        return st.optString("phase") == "loading"
    }

    /**
     * The part of the picker's name we will trust: basename only, no control
     * characters (the name is quoted into JS), and a bounded length.
     */
    fun cleanName(name: String?): String {
        // Both separators are cut, e.g. "C:\maps/r.kml" gives "r.kml".
        val base = (name ?: "").substringAfterLast('/').substringAfterLast('\\')
        return base.filter { it.code >= 32 }.trim().take(120)
    }

    /**
     * One self-contained JS expression handing the file to the planner. The
     * name rides through JSONObject.quote and the insets only through ints;
     * the file rides as base64 with every other character stripped. The
     * expression yields true once the planner has accepted the file.
     */
    fun importJs(base64: String, name: String, i: MapRoutesRules.Inset): String {
        // Wrapped base64 loses its line breaks here, so "QUJD\nRA==" becomes "QUJDRA==" inside the
        // quotes.
        val b64 = base64.filter { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '+' || it == '/' || it == '=' }
        // Returns false if the planner is absent or throws. Only a strict true counts.
        return "(function(){try{if(window.odCockpit&&odCockpit.plan&&typeof odCockpit.plan.start==='function'){" +
            "return odCockpit.plan.start('import',{inset:{top:${i.top},right:${i.right},bottom:${i.bottom},left:${i.left}}," +
            "data:'$b64',name:${JSONObject.quote(name)}})===true;}}catch(e){}return false;})()"
    }

    const val TOO_BIG = "That file is too big for this controller to open."
    const val UNREADABLE = "That file couldn't be read."
    const val NOT_A_ROUTE = "No area, line or point could be read from that file."
    const val NOT_NOW = "Land and stop the motors before choosing a route file: the file picker covers the flight view."
}
