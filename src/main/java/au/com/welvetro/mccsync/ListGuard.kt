package au.com.welvetro.mccsync

/**
 * Holds list changes back while a finger is on the list, and flags a press that
 * lands within [windowMs] of the list last moving.
 */
class ListGuard(private val windowMs: Long) {
    private var down = false
    private var held: (() -> Unit)? = null
    private var swallowing = false
    /**
     * Halved so that now - movedAt cannot overflow before any scroll is recorded, and a first
     * press is never swallowed.
     */
    private var movedAt = Long.MIN_VALUE / 2

    /** Record when the list last scrolled. */
    fun moved(now: Long) { movedAt = now }

    /** Apply right away, unless a touch is in progress; then the newest change
     *  is kept until the finger lifts. */
    fun show(change: () -> Unit) {
        // Only the latest change is held; earlier ones made during the same touch are dropped.
        if (down) held = change else change()
    }

    /** Hand back (and forget) the held change once no touch is in progress. */
    fun lifted(): (() -> Unit)? = if (down) null else held.also { held = null }

    /**
     * Track a touch action. Returns true while the current press began within
     * [windowMs] of the last scroll; the flag clears when the touch ends.
     */
    fun swallow(action: Int, now: Long): Boolean {
        if (action == DOWN) {
            down = true
            // Decided only on DOWN; later moves in the same press do not change it.
            if (now - movedAt < windowMs) swallowing = true
        }
        // Read before UP/CANCEL clears it, so the ending event still reports the press as
        // swallowed.
        val recentFling = swallowing
        if (action == UP || action == CANCEL) {
            swallowing = false
            down = false
        }
        return recentFling
    }

    companion object {
        /** MotionEvent.actionMasked values. */
        const val DOWN = 0
        const val UP = 1
        const val CANCEL = 3
    }
}
