package au.com.welvetro.mccsync

/**
 * Stick-calibration state machine. The caller reports the controller's reply as a mode string,
 * or as null for an ack without a mode; the machine sends the next command with a delay in ms.
 */
class RcCalMachine(private val send: (command: String, delayMs: Long) -> Unit) {
    var mode = "UNKNOWN"  // UNKNOWN | NORMAL | RECORDCENTER | LIMITVALUE | EXIT
        private set
    var started = false
        private set

    fun start() = next(afterReply = false)
    /** Sends EXIT again while the sequence is at EXIT. */
    fun finish() { if (mode == "EXIT") next(afterReply = false) }

    /** A parsed reply; null = an ack without a mode, which advances the sequence. */
    fun answered(m: String?) {
        if (m == null) next(afterReply = true) else update(m)
    }

    fun reset() { mode = "UNKNOWN"; started = false }

    /**
     * An ack in UNKNOWN sends nothing; NORMAL without started drops back to UNKNOWN; only
     * RECORDCENTER clears started. EXIT waits 500 ms after a reply, none from finish.
     */
    private fun next(afterReply: Boolean) {
        when (mode) {
            // Only an explicit start leaves UNKNOWN
            "UNKNOWN" -> if (!afterReply) { started = true; send("NORMAL", 0) }
            "NORMAL" -> if (started) send("RECORDCENTER", 0) else mode = "UNKNOWN"
            "RECORDCENTER" -> { started = false; send("LIMITVALUE", 500) }
            "LIMITVALUE" -> send("LIMITVALUE", 500)
            "EXIT" -> send("EXIT", if (afterReply) 500 else 0)
            else -> {}
        }
    }

    private fun update(m: String) {
        val from = mode
        // Mode is set first, so next sends the command for the reply's mode.
        mode = m
        // Advance on a repeated mode, on the known transitions, or while a sequence runs
        val send = when {
            // A repeated mode resends the command for that mode.
            from == m -> true
            mode == "LIMITVALUE" -> true
            from == "NORMAL" && mode == "RECORDCENTER" -> true
            from == "EXIT" && mode == "NORMAL" -> true
            started -> true
            else -> false
        }
        if (send) next(afterReply = true)
    }
}
