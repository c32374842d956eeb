/*
 * Holds the layout, input and script rules for a map place search that talks to a page through
 * window.odCockpit. The layout functions place the search bar and results list from the map size.
 * worthAsking decides whether a query should be sent, and searchJs, RESULT_JS and goJs build the
 * scripts that search, read results and move the map. parse checks the returned JSON and turns it
 * into rows, and highlight finds the spans of a title that match the query words.
 */
package au.com.welvetro.mccsync

import java.text.Normalizer
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure rules for the map place search.
 */
object MapSearchRules {
    const val WIDTH = 0.4375f
    const val FOOT = 13f
    const val P2_GAP = 23f
    const val ROW = 52f
    const val RESULTS_GAP = 10f
    const val MIN_LETTERS = 3
    const val DEBOUNCE_MS = 650L
    const val POLL_MS = 250L
    const val POLL_MAX = 60

    const val HINT = "Search location"
    const val NONE = "No place found"
    const val CANCEL = "Cancel"

    val ICON = arrayOf("M10.5 4a6.5 6.5 0 1 1 0 13a6.5 6.5 0 1 1 0-13z", "M15.3 15.3L20.5 20.5")
    val PIN = arrayOf(
        "M12 21.5s-6.5-6-6.5-11.2a6.5 6.5 0 0 1 13 0c0 5.2-6.5 11.2-6.5 11.2z",
        "M12 7.8a2.4 2.4 0 1 1 0 4.8a2.4 2.4 0 1 1 0-4.8z",
    )

    const val RESULT_JS =
        "(function(){try{return window.odCockpit&&typeof window.odCockpit.placeResult==='function'?window.odCockpit.placeResult():null;}catch(e){return null;}})()"

    data class Stack(val searchTop: Float, val searchRight: Float, val columnTop: Float)
    data class Row(val title: String, val subtitle: String, val lat: Double, val lng: Double, val zoom: Int)
    data class Result(val seq: Int, val done: Boolean, val rows: List<Row>)

    /**
     * Picks the first layout whose column fits above the footer. For example, mapH 500 and columnH
     * 300 give 76+300+13=389, so the column starts at 76. If nothing fits, the search moves right
     * to 59 and the column starts at the top.
     */
    fun stack(mapH: Float, columnH: Float): Stack =
        when {
            76f + columnH + FOOT <= mapH -> Stack(9f, 7f, 76f)
            columnH + 61f + FOOT <= mapH -> Stack(9f, 7f, 61f)
            else -> Stack(9f, 59f, 9f)
        }

    /**
     * Uses 43.75% of the map width, at least 220, but never past the right inset plus 8. For
     * example, mapW 400 and inset 50 give 220.
     */
    fun barWidth(mapW: Float, rightInset: Float): Float =
        minOf(maxOf(WIDTH * mapW, 220f), mapW - rightInset - 8f).coerceAtLeast(0f)

    /**
     * Each row is 52 high, capped by the space left between the bar and the footer. Zero or
     * negative rows give 0.
     */
    fun resultsHeight(rows: Int, mapH: Float, barBottom: Float): Float =
        if (rows <= 0) 0f
        else minOf(rows * ROW, (mapH - barBottom - RESULTS_GAP - FOOT).coerceAtLeast(0f))

    fun worthAsking(q: String): Boolean {
        val text = q.trim()
        // Queries shorter than three letters still pass if they look like a "lat, lng" decimal
        // pair, such as "1,2".
        return text.length >= MIN_LETTERS ||
            text.matches(Regex("""^-?\d+(?:\.\d+)?\s*,\s*-?\d+(?:\.\d+)?$"""))
    }

    fun quote(s: String): String = buildString {
        append('"')
        for (c in s) when (c) {
            '\\' -> append("\\\\")
            '"' -> append("\\\"")
            '<' -> append("\\u003c")
            '>' -> append("\\u003e")
            else -> if (c.code < 32 || c == '\u2028' || c == '\u2029') append("\\u%04x".format(Locale.ROOT, c.code)) else append(c)
        }
        append('"')
    }

    /**
     * The query is capped at 120 chars, and the script yields -1 if the page function is missing
     * or throws.
     */
    fun searchJs(q: String): String =
        "(function(){try{return window.odCockpit&&typeof window.odCockpit.placeSearch==='function'?window.odCockpit.placeSearch(" +
            quote(q.take(120)) + "):-1;}catch(e){return -1;}})()"

    /**
     * Locale.ROOT keeps '.' as the decimal separator whatever the device locale.
     */
    fun goJs(lat: Double, lng: Double, zoom: Int): String =
        "window.odCockpit&&typeof window.odCockpit.placeGo==='function'&&window.odCockpit.placeGo(" +
            String.format(Locale.ROOT, "%.7f,%.7f,%d", lat, lng, zoom) + ")"

    /**
     * Bad JSON, including null input, gives null. Rows with missing or out-of-range coordinates
     * are dropped, zoom defaults to 14 and is clamped to 3..18, and only the first 9 rows are
     * kept.
     */
    fun parse(v: String?): Result? = try {
        val o = JSONObject(v.orEmpty())
        val a = o.optJSONArray("rows")
        val rows = if (a == null) emptyList() else (0 until a.length()).mapNotNull { index ->
            val r = a.optJSONObject(index) ?: return@mapNotNull null
            val lat = r.optDouble("lat", Double.NaN)
            val lng = r.optDouble("lng", Double.NaN)
            if (lat.isNaN() || lng.isNaN() || lat !in -90.0..90.0 || lng !in -180.0..180.0) null
            else Row(r.optString("title").take(120), r.optString("subtitle").take(160), lat, lng, r.optInt("zoom", 14).coerceIn(3, 18))
        }
        Result(o.optInt("seq", -1), o.optBoolean("done", false), rows.take(9))
    } catch (e: Exception) { null }

    fun highlight(title: String, query: String): List<IntRange> {
        fun fold(s: String): String = Normalizer
            .normalize(s, Normalizer.Form.NFD)
            .replace(Regex("""\p{M}+"""), "")
            .lowercase(Locale.ROOT)

        val text = StringBuilder()
        // Maps each folded character back to its title index, since folding one character can
        // yield zero or several.
        val sourceIndex = mutableListOf<Int>()
        title.forEachIndexed { index, c ->
            fold(c.toString()).forEach {
                text.append(it)
                sourceIndex.add(index)
            }
        }
        val folded = text.toString()
        return Regex("""[^\p{L}\p{N}]+""")
            .split(query)
            .map { fold(it) }
            .filter { it.isNotEmpty() }
            .mapNotNull { needle ->
                // Try the longest prefix first, preferring a hit at a word start.
                (needle.length downTo minOf(2, needle.length))
                    .asSequence()
                    .mapNotNull { n ->
                        val sub = needle.substring(0, n)
                        // Prefixes shrink down to 2 letters, or the whole needle if it is shorter.
                        val hits = Regex(Regex.escape(sub)).findAll(folded).map { it.range.first }.toList()
                        (hits.firstOrNull { it == 0 || !folded[it - 1].isLetterOrDigit() } ?: hits.firstOrNull())
                            ?.let { sourceIndex[it]..sourceIndex[it + n - 1] }
                    }
                    .firstOrNull()
            }
            .sortedBy { it.first }
            .fold(mutableListOf<IntRange>()) { out, r ->
                val prev = out.lastOrNull()
                // Merges overlapping or adjacent ranges, so 0..2 and 3..5 become 0..5.
                if (prev != null && r.first <= prev.last + 1) out[out.size - 1] =
                    prev.first..maxOf(prev.last, r.last)
                else out.add(r)
                out
            }
    }
}
