package au.com.welvetro.mccsync

import java.util.Locale

/**
 * The map page's safe-area geometry and preference payloads.
 */
object MapInsets {

    /**
     * Geometry stays as floats here and is only rounded when the JSON is written.
     */
    data class Box(val name: String, val left: Float, val top: Float, val width: Float, val height: Float)

    /** Gap kept between a tab and the box it cuts. */
    const val TAB_GAP = 6f

    /**
     * Does [p] fully cover the box? Empty or inverted boxes are never covered.
     */
    fun covered(p: PopupBox?, left: Float, top: Float, right: Float, bottom: Float): Boolean =
        p != null && right > left && bottom > top &&
            p.left <= left && p.right >= right && p.top <= top && p.bottom >= bottom

    /**
     * How far a box whose right edge is [right] must step left to clear [tab] (plus
     * [TAB_GAP]); 0 when there is no tab, the box is empty, or the tab doesn't overlap it
     * vertically or lies left of it. The result is clamped to 0..max(0, [left]).
     */
    fun stepLeft(tab: PopupBox?, left: Float, top: Float, right: Float, bottom: Float): Float {
        // The box and tab must overlap vertically. A tab whose bottom is exactly the box's top, or
        // whose top is its bottom, does not count.
        if (tab == null || right <= left || bottom <= top ||
            tab.bottom <= top || tab.top >= bottom) return 0f   // not on screen / not there

        if (tab.right <= left) return 0f // clear of the left edge entirely
        val cut = tab.left - TAB_GAP     // give it space
        // Box 300..400 with the tab's left edge at 350 gives cut 344 and a step of 56. A tab's
        // left edge at 100 would ask for 306, which is clamped to 300 so the box stops at x = 0. A
        // tab's left edge at 420 gives -14, which becomes 0.
        return (right - cut).coerceIn(0f, maxOf(0f, left))
    }

    /** `{boxes:[{name,left,top,width,height}]}` with the geometry rounded to whole numbers. */
    fun insetsJson(boxes: List<Box>): String =
        "{boxes:[" + boxes.joinToString(",") { b ->
            // Only letters, digits and '-' survive, so the name can't break out of its quotes.
            val name = buildString { for (c in b.name) if (c.isLetterOrDigit() || c == '-') append(c) }
            // Locale.ROOT keeps the digits ASCII whatever the device locale.
            String.format(Locale.ROOT,
                "{name:'%s',left:%d,top:%d,width:%d,height:%d}",
                name,
                Math.round(b.left), Math.round(b.top),
                Math.round(b.width), Math.round(b.height))
        } + "]}"

    /** The page's display preferences. Units outside the known set fold to "metric";
     *  a direction that doesn't clean up folds to "degrees". */
    fun prefsJson(units: String, voice: Boolean, each: Map<String, String> = emptyMap(), direction: String = "degrees"): String {
        // The match is exact and case-sensitive, so "Metric" folds to "metric".
        val u = if (units in setOf("aviation_metric", "aviation", "metric", "aviation_imperial", "imperial")) units else "metric"
        val d = Units.cleanDirection(direction) ?: "degrees"
        return "{units:'$u',direction:'$d',voice:$voice,unitsEach:${Units.eachJson(each)}}"
    }
}
