package au.com.welvetro.mccsync

/**
 * Battery level colouring: [RED] applies once the level is under the
 * low-battery threshold.
 */
object BatteryRules {
    /**
     * Level 24 with threshold 25 is red, 25 is not, and threshold 0 never is.
     */
    const val RED = 0xFFE01828.toInt()

    /** True once the level is known and below a valid (1–100) low-battery threshold. */
    fun red(pct: Int?, lowPct: Int?) = pct != null && lowPct != null && lowPct in 1..100 && pct < lowPct
}
