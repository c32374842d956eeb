package au.com.welvetro.mccsync

import java.net.URI
import java.util.Locale
import kotlin.math.abs
import org.json.JSONObject

/**
 * The rules behind answering Helm's stick read on Portal's own screen: which readings are
 * fresh enough to send, why none are sent, when the stick mode may change, and what a
 * button press sends to the page.
 */
object DockSticks {

    /** A stick within this many units of zero counts as centred. */
    const val CENTRE = 20

    /** Full stick deflection in the controller's units. */
    const val MAX = 660.0

    /** How old a reading may be and still count as fresh, in ms. */
    const val STALE_MS = 300L

    const val ASK_MS = 100L

    const val LINK_MS = 1200L

    const val MODE_NOT_HERE = "Helm changes the stick mode only on Portal's own screen."
    const val MODE_PAUSED = "Open Portal in Helm to change the stick mode."
    const val MODE_BAD = "The stick mode is 1 (JP), 2 (USA) or 3 (CH)."
    const val MODE_AIRCRAFT = "Not while this controller's own aircraft is connected - turn it off first."
    const val MODE_RC = "The controller is not connected, so its stick mode cannot be changed."
    const val MODE_UNSURE = "The controller has not said yet whether its own aircraft is connected - try again in a moment."
    const val MODE_BUSY = "Helm is still changing the stick mode."
    const val MODE_STICKS = "Let go of both sticks first - the stick mode changes only with them centred."

    /** The button names Portal's page is sent. */
    val BUTTONS = setOf(
        "PAUSE", "RTH", "SHUTTER", "RECORD",
        "C1", "C2", "C3",
        "5D_UP", "5D_DOWN", "5D_LEFT", "5D_RIGHT", "5D_PRESS"
    )

    /** Buttons Helm handles itself: the page is told about them, but never with an action. */
    val OWN = setOf("PAUSE", "RTH", "SHUTTER", "RECORD")

    /** Whether the URL is Portal's flight deck page. */
    fun isPortal(url: String?): Boolean = try {
        // A null URL parses as an empty path, and a malformed one throws. Both count as not
        // Portal.
        URI(url.orEmpty()).path?.endsWith("/flight-deck.php") == true
    } catch (_: Exception) {
        false
    }

    /** Clamp one stick reading to ±1. */
    fun scale(v: Int?): Double? = v?.let { (it / MAX).coerceIn(-1.0, 1.0) }

    /** The stick mode as a number (1 JP, 2 USA, 3 CH), or 0 when unknown. */
    fun mode(name: String?) = Controls.stickMode(name) ?: 0

    /** The answer when no sticks are sent, naming the reason. */
    private fun off(why: String, mode: Int): String = """{"off":"$why","mode":$mode}"""

    /**
     * Locale.ROOT keeps the decimal point a dot in every locale, so the JSON stays valid. For
     * example, 0.5 gives "0.5000".
     */
    private fun formatFixed(v: Double): String = String.format(Locale.ROOT, "%.4f", v)

    /**
     * The checks run in a fixed order, and the first reason found is the one sent: paused, then
     * aircraft, then controller, then stale. The mode goes with every answer.
     */
    fun answer(paused: Boolean, r: DockSticksReading?): String {
        val m = mode(r?.mode)
        if (paused) return off("paused", m)
        if (r?.aircraftConnected == true) return off("aircraft", m)
        if (r == null || r.rcConnected != true) return off("rc", m)
        if (r.aircraftConnected == null) return off("stale", m)

        val sticks = listOf(r.lh, r.lv, r.rh, r.rv)
        // There must be one timestamp per stick, in lh, lv, rh, rv order. Any other count is
        // answered as stale.
        if (r.sticksAt.size != 4) return off("stale", m)
        // The return inside map leaves answer itself, so one unusable stick makes the whole answer
        // stale.
        val taken = sticks.indices.map { stick(sticks[it], r.sticksAt[it], r.now) ?: return off("stale", m) }

        // The dials are sent only when both are fresh; otherwise they go as 0 with dials=false.
        fun dial(v: Int?, at: Long?) = if (v != null && at != null && at > 0L && r.now - at <= STALE_MS) scale(v) else null
        val ld = dial(r.ld, r.dialsAt.getOrNull(0))
        val rd = dial(r.rd, r.dialsAt.getOrNull(1))

        val dials = ld != null && rd != null
        return "{\"lh\":${formatFixed(taken[0])},\"lv\":${formatFixed(taken[1])}," +
            "\"rh\":${formatFixed(taken[2])},\"rv\":${formatFixed(taken[3])}," +
            "\"ld\":${formatFixed(ld ?: 0.0)},\"rd\":${formatFixed(rd ?: 0.0)}," +
            "\"dials\":$dials,\"mode\":$m}"
    }

    /**
     * One stick reading, or null: a fresh reading is scaled; a stale one counts as centre only
     * if it was last read centred; a missing or future-dated one is null.
     */
    fun stick(v: Int?, at: Long, now: Long): Double? {
        // A timestamp up to STALE_MS ahead of now still counts as fresh. With now 1000, an at of
        // 1300 is scaled and an at of 1301 gives null.
        if (v == null || at <= 0L || at > now + STALE_MS) return null
        if (now - at <= STALE_MS) return scale(v)
        // A stale reading of 15 gives 0.0, and a stale reading of 100 gives null.
        return if (abs(v) <= CENTRE) 0.0 else null
    }

    /** Whether the controller's own aircraft is up: true if last seen or cached, false once answered, else unknown. */
    fun aircraftUp(last: Boolean?, answered: Boolean, cached: Boolean): Boolean? = when {
        // A true from last or the cache wins even when answered is set.
        last == true || cached -> true
        answered -> false
        else -> null
    }

    /** Why the stick mode may not change now, or null when it may. */
    fun modeRefusal(here: Boolean, paused: Boolean, m: Double, r: DockSticksReading?, busy: Boolean): String? {
        if (!here) return MODE_NOT_HERE
        if (paused) return MODE_PAUSED
        // m is a Double, so values such as 2.5 or 0 are refused as a bad mode.
        if (!(m == 1.0 || m == 2.0 || m == 3.0)) return MODE_BAD
        // These checks follow the same order as answer, so the refusal matches the reason answer
        // gives for the same reading.
        if (r?.aircraftConnected == true) return MODE_AIRCRAFT
        if (r == null || r.rcConnected != true) return MODE_RC
        if (r.aircraftConnected == null) return MODE_UNSURE
        if (busy) return MODE_BUSY
        val sticks = listOf(r.lh, r.lv, r.rh, r.rv)
        // Each stick must pass stick() with its raw value within CENTRE, so a stale stick passes
        // only if it was last read centred. The size check comes first, so the index never runs
        // past sticksAt.
        if (r.sticksAt.size == 4 &&
            sticks.indices.all { stick(sticks[it], r.sticksAt[it], r.now) != null && abs(sticks[it]!!) <= CENTRE }
        ) {
            return null
        }
        return MODE_STICKS
    }

    /** One log line for a stick mode change. */
    fun modeLog(asked: Int, before: Int, setErr: String?, readBack: String?, readErr: String?): String {
        // With no read-back, any error is appended: readErr "timeout" gives "none - timeout", and
        // no error gives "none".
        val read = readBack?.let { "${mode(it)} ($it)" } ?: ("none" + (readErr?.let { " - $it" } ?: ""))
        return "stick mode: asked $asked (was $before); DJI set: ${setErr ?: "ok"}; read back: $read"
    }

    /** The JavaScript that tells Portal's page about one button, or null for an unknown name. */
    fun buttonJs(name: String, down: Boolean, action: String?): String? {
        if (name !in BUTTONS) return null
        // Helm's own buttons and unbound ones always reach the page with an empty action.
        val sent = if (name in OWN || action == null) "" else action
        // quote turns name and action into JavaScript string literals. The script does nothing if
        // the page has no odHelmButton, and it swallows its errors.
        return "try{window.odHelmButton&&window.odHelmButton(" + JSONObject.quote(name) + "," + down + "," +
            JSONObject.quote(sent) + ")}catch(e){}"
    }

    /** The page action bound to a button: a 5D combo first, then the plain binding, else "". */
    fun action(name: String, setup: Controls.Setup, held: Set<String>): String {
        if (name in OWN || name !in BUTTONS) return ""
        if (name.startsWith("5D_")) {
            // A combo matching the held buttons takes precedence over the button's plain binding.
            Controls.comboFor(setup, held, name)?.let { return it.action }
        }
        return setup.buttons[name] ?: ""
    }
}
