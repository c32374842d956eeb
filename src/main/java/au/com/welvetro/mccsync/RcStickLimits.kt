package au.com.welvetro.mccsync

/**
 * Tracks which of the four stick extremes (±100 on each axis) have been reached.
 */
class RcStickLimits {
    /** [maxH, minH, maxV, minV] */
    private val hit = BooleanArray(4)

    fun see(h: Int, v: Int) {
        // Only exact ±100 counts; a value like 101 marks nothing.
        if (h == -100) hit[1] = true else if (h == 100) hit[0] = true
        if (v == -100) hit[3] = true else if (v == 100) hit[2] = true
    }

    fun all(): Boolean = hit.all { it }

    fun reset() = hit.fill(false)
}
