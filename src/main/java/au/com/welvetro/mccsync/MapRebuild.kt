package au.com.welvetro.mccsync

/**
 * Pure rules for rebuilding the map after Android drops its renderer.
 *
 * A rebuild re-applies the switches the crash reset, and it is bounded.
 */
object MapRebuild {

    /**
     * The calls that put the live state back onto a fresh WebView: 3D mode
     * and lock, each re-pushed by its own setter when it was on.
     */
    fun restoreJs(s: MapState?): List<String> {
        if (s == null) return emptyList()
        val calls = mutableListOf<String>()
        // Only switches that were on are re-pushed.
        if (s.mode3d) calls += MapState.modeJs(true)
        if (s.lock) calls += MapState.lockJs(true)
        return calls
    }

    /** How long to wait before rebuild [n] (0-based). */
    fun delayMs(n: Int): Long = when {
        // Rebuild 0 runs at once, rebuild 1 after 5 s, and every later one after 15 s.
        n <= 0 -> 0L
        n == 1 -> 5_000L
        else -> 15_000L
    }

    const val EXTRA_LOST_AT = "renderer_lost_at"

    /** Two renderer losses closer together than this count as a crash loop. */
    const val CALM_MS = 2 * 60_000L

    /**
     * Whether a lost renderer may be reopened right away: the first loss is
     * reopened immediately; another within [CALM_MS] of the last one is not.
     */
    fun reopenAtOnce(lastLostAt: Long, now: Long): Boolean =
        lastLostAt <= 0 || now - lastLostAt > CALM_MS
}
