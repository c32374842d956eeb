package au.com.welvetro.mccsync

/**
 * The 'simulator is running' health code, and the OR that turns it and a confirmed signal into
 * banner visibility.
 */
object SimHealth {
    /** "Simulator is running" */
    const val RUNNING = "0x1610001C"

    /**
     * Codes match after trimming and regardless of case, so " 0x1610001c" counts. An empty list
     * gives false.
     */
    fun present(h: List<HealthWarning>): Boolean = h.any { it.code.trim().equals(RUNNING, ignoreCase = true) }

    /** The banner shows for either signal: the confirmed one, or the health code being [present]. */
    fun on(confirmed: Boolean, h: List<HealthWarning>): Boolean = confirmed || present(h)
}
