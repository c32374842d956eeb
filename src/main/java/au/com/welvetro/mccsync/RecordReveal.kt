package au.com.welvetro.mccsync

/**
 * When to reveal the record page's map: ask the page whether its tiles are
 * loaded, every [EVERY_MS], and reveal as soon as it says so.
 */
object RecordReveal {
    const val SHOW = 0
    const val HOLD = 1
    const val NEVER = 2
    /** Budget in ticks of [EVERY_MS]. */
    const val HOLD_ASKS = 180
    /** Past this many asks the question is not asked again. */
    const val MAX_ASKS = 24
    const val EVERY_MS = 250L

    /** [paths] are the flight lines; 0 when at least one has more than one
     *  point, so there is a map to wait for, else [NEVER]. */
    fun afterLines(paths: List<List<DoubleArray>>): Int {
        if (paths.isEmpty()) return NEVER
        return if (paths.any { it.size > 1 }) 0 else NEVER
    }

    /** Whether to ask again: only below [MAX_ASKS], and only while the page
     *  answers "wait" (or has not answered at all). */
    fun keepWaiting(n: Int, answer: String?): Boolean {
        if (n >= MAX_ASKS) return false
        return answer == null || answer.trim().trim(*charArrayOf()) == "wait"
    }

    /**
     * Asks `window.__glDcMap.areTilesLoaded()`: 'in' when loaded, 'wait'
     * while not, 'none' when there is no such map or the call fails.
     */
    const val TILES_JS =
        "(function(){try{var g=window.__glDcMap;return g&&" +
            "typeof g.areTilesLoaded==='function'?" +
            "(g.areTilesLoaded()?'in':'wait'):'none';}catch(e){return 'none';}})()"
}
