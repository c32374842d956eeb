/*
 * Holds one zone alert as plain strings and numbers; its methods match exact level and event
 * strings.
 */
package au.com.welvetro.mccsync

/** A FlySafe alert: the zone notice, or a take-off refused on the spot. */
data class FlySafeNotice(
    val level: String,
    val event: String,
    val text: String,
    val zones: List<Pair<String, String>>,
    val heightLimit: Int?,
    val countdown: Int?,
    val at: Long,
) {
    /** Whether this alert offers an unlock choice: a take-off in an Enhanced Warning Zone. */
    fun asksToUnlock(): Boolean = event == "TAKE_OFF_IN_ENHANCED_WARNING_ZONE"

    /** One readable line: the advisory text, or a fallback by event when it is blank. */
    fun line(): String =
        text.trim().ifBlank {
            // Reached only when the text is blank after trimming; for example, "  " gets one of
            // these fallbacks.
            when {
                asksToUnlock() -> "Enhanced Warning Zone: confirm to take off"
                // This is a prefix match, so every event starting with TAKE_OFF_FAILED shares this
                // line.
                event.startsWith("TAKE_OFF_FAILED") -> "Take-off blocked by a DJI GEO zone"
                else -> "DJI GEO zone nearby"
            }
        }

    /** Only actions deserve the HUD: a `tip` is not shown. */
    fun shown(): Boolean = level != "tip"
}
