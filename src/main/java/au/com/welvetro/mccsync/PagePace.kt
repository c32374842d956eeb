package au.com.welvetro.mccsync

/**
 * Holds the last painted reading for up to [WAIT_MS], so the page does not
 * change faster than that. It reverts to the live reading as soon as a paint
 * fails, or once the held reading is older than [WAIT_MS]. State only: the
 * number and the clock are passed in.
 */
class PagePace {
    private var pct: Int? = null
    private var left: Int? = null
    private var at = 0L
    private var ok = false

    /** What to show this tick: the last painted reading while it is still
     *  fresh and the last paint succeeded, else the live reading. */
    fun shown(nowPct: Int, nowLeft: Int?, nowMs: Long): Pair<Int?, Int?> {
        val p = pct
        return if (ok && p != null && nowMs - at <= WAIT_MS) p to left
        else nowPct to nowLeft
    }

    /** The last paint's outcome: what was shown, and whether it was drawn. */
    fun painted(drawn: Boolean, p: Int, l: Int?, nowMs: Long) {
        ok = drawn
        if (drawn) { pct = p; left = l; at = nowMs }
    }

    /** Forget the last painted reading. */
    fun reset() { pct = null; left = null; ok = false; at = 0 }

    companion object {
        /** How long a painted reading is held, in milliseconds. */
        const val WAIT_MS = 1000L
    }
}
