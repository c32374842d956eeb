package au.com.welvetro.mccsync

import java.util.Locale

/** Obstacle warnings per compass side, built from the ring slices of [Obstacles]. */
object ObstacleEdges {
    const val EDGE_M = 10.0

    val SIDES = listOf("FRONT", "RIGHT", "BACK", "LEFT")

    /** Nearest known distance per side; sides without samples → null. */
    fun nearestBySide(o: Obstacles?): Map<String, Double?> {
        o ?: return SIDES.associateWith { null }
        // Negative indices wrap, so FRONT's -4..3 reads slices 32–35 and 0–3. Slices beyond the
        // list or with no return are skipped, and a side with none yields null.
        fun near(list: List<Int>) = list.mapNotNull { o.slices.getOrNull((it + 36) % 36) }.minOrNull()
        return mapOf(
            "FRONT" to near((-4..3).toList()),
            "RIGHT" to near((5..12).toList()),
            "BACK" to near((14..21).toList()),
            "LEFT" to near((23..30).toList()),
        )
    }

    /** The most urgent edge warning for the Status line (text, colour), or null when clear.
     * Nearest-edge only: it appears once an edge is inside 3 m AND the drone is flying.
     * Otherwise, unavailable sensing on any side (or up/down) is reported while avoidance
     * is on. */
    fun warning(
        o: Obstacles?,
        a: Avoidance?,
        flying: Boolean,
        lim: ObstacleLimits = ObstacleLimits(),
    ): Pair<String, Int>? {
        a ?: return null
        if (!a.off()) {
            // The 3 m cut is fixed; lim only picks the colour. On a tie, the side earliest in
            // FRONT, RIGHT, BACK, LEFT order wins.
            val nearest = nearestBySide(o).filterValues { it != null && it!! < 3.0 }
                .minByOrNull { it.value!! }
            if (nearest != null && flying) {
                val d = nearest.value!!
                return "Obstacle ${String.format(Locale.ROOT, "%.1f", d)} m ${sideWord(nearest.key)}" to
                    Obstacles.color(d, lim.warnH, lim.brakeH)
            }
        }
        // Sensing gaps on any watched side, up or down.
        val gaps = a.unavailable().filter { it in SIDES || it == "UP" || it == "DOWN" }
        // This is reached only when no close edge was returned, so a near obstacle outranks
        // sensing gaps. Nothing is reported while avoidance is off.
        if (gaps.isNotEmpty() && !a.off()) {
            return "Obstacle sensing unavailable: ${gaps.joinToString(", ") { it.lowercase() }}" to
                Obstacles.RED
        }
        return null
    }

    fun sideWord(side: String): String = when (side) {
        "FRONT" -> "ahead"; "RIGHT" -> "on the right"; "BACK" -> "behind"; "LEFT" -> "on the left"
        else -> side.lowercase()
    }
}
