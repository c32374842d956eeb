/*
 * The flags are shared by drag and the callbacks, and are volatile so callback writes reach later
 * drags; begin clears all of them except waiting.
 */
package au.com.welvetro.mccsync

/**
 * Turns the focus ring from a touch drag. While the camera is not in MANUAL focus, the
 * mode is switched first; the hand holds the touch until MANUAL lands and then applies
 * the last position. A refused switch stops the drag and is said once on the HUD.
 */
class FocusHand(
    private val mode: () -> String?,
    private val setMode: (String, (String?) -> Unit) -> Unit,
    private val setRing: (Int, (String?) -> Unit) -> Unit,
    private val why: () -> String?,
    private val say: (String) -> Unit,
) {
    @Volatile private var waiting = false
    @Volatile private var manual = false
    @Volatile private var refused = false
    @Volatile private var told = false
    @Volatile private var held: Int? = null

    /** A new touch drag has begun: whatever the last one learned is forgotten. */
    fun begin() { manual = false; refused = false; told = false; held = null }

    /** The finger moved to [v]: turn the ring, switching mode first if the body demands. */
    fun drag(v: Int) {
        if (refused) return
        // While the switch is pending, only the latest position is kept; drags to 10, 20, then 30
        // leave 30 to apply.
        if (synchronized(this) { waiting.also { if (it) held = v } }) return
        val m = mode()
        // A null mode turns the ring directly, and manual stops a second switch request within the
        // same drag.
        if (m != null && m != "MANUAL" && !manual) {
            waiting = true; held = v
            setMode("MANUAL") { err ->
                val last = synchronized(this) { waiting = false; held.also { held = null } }
                if (err != null) {
                    refused = true
                    tell("Focus mode didn't change: $err")
                } else {
                    manual = true
                    // Held is read and cleared before the ring turns, so a buffered position is
                    // applied at most once.
                    last?.let(::ring)
                }
            }
            return
        }
        ring(v)
    }

    /** The lens turned out to report no focus position at drag start. */
    fun none() {
        val w = why()
        // Adds the reason when why gives one, and otherwise says the bare message.
        say(if (w.isNullOrBlank()) NO_POSITION else "$NO_POSITION: $w")
    }

    private fun ring(pos: Int) = setRing(pos) { err ->
        if (err != null) tell("Focus didn't change: $err")
    }

    private fun tell(text: String) {
        // Only the first error in a drag reaches say, whether it comes from the mode switch or the
        // ring.
        if (!told) { told = true; say(text) }
    }

    companion object {
        const val MODE_REFUSED = "Focus mode didn't change"
        const val NO_POSITION = "This lens gives no focus position"
        const val RING_REFUSED = "Focus didn't change"
    }
}
