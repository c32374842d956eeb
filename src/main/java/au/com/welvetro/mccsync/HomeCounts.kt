package au.com.welvetro.mccsync

/** The lines of the home count card. */
object HomeCounts {
    /**
     * The too-big line appears only when its count is above zero.
     */
    fun lines(sent: Int, waiting: Int, tooBig: Int, note: String? = null): List<String> =
        listOf("Sent (all aircraft): $sent", SyncPace.homeLine(waiting, note)) +
            if (tooBig > 0) listOf("Too big for Mothership: $tooBig") else emptyList()
}
