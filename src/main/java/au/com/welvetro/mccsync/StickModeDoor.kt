package au.com.welvetro.mccsync

/**
 * Asks for a dock stick mode change, then reads the mode back and logs the outcome.
 */
class StickModeDoor(
    private val set: (Int, (String) -> Unit) -> Unit,
    private val readBack: ((String, String) -> Unit) -> Unit,
    private val log: (String) -> Unit,
) {
    @Volatile var busy = false
        private set

    // Written from the read-back callback.
    @Volatile var readBackMode: Int? = null
        private set

    fun ask(here: Boolean, paused: Boolean, m: Double, r: DockSticksReading?): String {
        // busy is part of the refusal check, so asking again while a change is pending is refused.
        val refused = DockSticks.modeRefusal(here, paused, m, r, busy)
        if (refused != null) {
            // A whole number is logged without its ".0".
            log("stick mode: asked " +
                (if (!m.isInfinite() && !m.isNaN() && m == Math.floor(m)) m.toLong().toString() else m.toString()) +
                " refused: " + refused)
            return refused
        }
        val target = m.toInt()
        val was = DockSticks.mode(r?.mode)
        // Nothing is sent when the mode is already in force, and busy stays false.
        if (was == target) {
            log("stick mode: asked " + target + ", already in force")
            return ""
        }
        // busy is set before calling set(). It is cleared only by the read-back callback, a thrown
        // error, or reset().
        busy = true
        return try {
            set(target) { body ->
                readBack { reply, status ->
                    readBackMode = DockSticks.mode(reply)
                    busy = false
                    log(DockSticks.modeLog(target, was, body, reply, status))
                }
            }
            ""
        } catch (e: Throwable) {
            // If set throws, the read back never runs, so busy is cleared here or later asks would
            // stay refused.
            busy = false
            log("stick mode: asked " + target + ", " + e.javaClass.simpleName)
            "Helm could not change the stick mode."
        }
    }

    /** Clears the busy flag without waiting for a read back. */
    fun reset() { busy = false }
}
