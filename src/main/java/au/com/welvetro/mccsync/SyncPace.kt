package au.com.welvetro.mccsync

import java.util.Collections
import java.util.HashSet

/**
 * The main screen's sync copy and the rule for when uploads wait: while airborne, while a
 * motors-on flight view is showing, or while a Portal web view is open, the *next* upload waits;
 * one already in progress finishes on its own.
 */
object SyncPace {
    /** Pause between successive record uploads. */
    const val GAP_MS = 5_000L

    /** The waiting line's hold reasons. */
    const val FLY = "Waiting while you fly"
    const val PORTAL = "Paused for Portal"
    /** Wait-loop bounds for a held upload: poll at 2 s, give up waiting after 8 min and leave
     * it to the next run rather than holding the worker forever. */
    const val HOLD_POLL_MS = 2_000L
    /**
     * 480 000 ms is 8 minutes, about 240 polls at 2 s.
     */
    const val HOLD_MAX_MS = 480_000L

    /**
     * Fired when a hold is released: a motors-on flight view switches off, or the last open
     * Portal web view closes. Failures inside it are swallowed.
     */
    @Volatile
    var onRelease: (() -> Unit)? = null

    /** Whether the aircraft is airborne; read before each upload and on every wait-loop tick.
     * A throwing predicate counts as not airborne. Default false. */
    @Volatile
    var airborne: () -> Boolean = { false }

    /** Whether a motors-on flight view is showing; switching it off fires [onRelease]. */
    @Volatile
    var flightViewMotorsOn: Boolean = false
        set(value) {
            // Reading the old value first lets release fire only on an on-to-off change. Setting
            // false twice fires once.
            val wasOn = field
            field = value
            if (wasOn && !value) released()
        }

    /** Ids of the Portal web views currently shown. */
    private val webOpen: MutableSet<Int> = Collections.synchronizedSet(HashSet<Int>())

    /**
     * A web view was shown or hidden. Tracks open views by id; when the last one closes,
     * [onRelease] fires.
     */
    fun webShown(id: Int, shown: Boolean) {
        // Read before the change, so release fires only when the set goes from non-empty to empty.
        // Hiding an unknown id while empty never fires.
        val wasEmpty = webOpen.isEmpty()
        // Ids are a set: showing the same id twice still needs only one hide.
        if (shown) webOpen.add(id) else webOpen.remove(id)
        if (!wasEmpty && webOpen.isEmpty()) released()
    }

    private fun released() {
        // Throwable is caught, so even errors from the handler stay inside.
        try {
            onRelease?.invoke()
        } catch (e: Throwable) {
            // Best-effort: a failing handler must never take down the caller.
        }
    }

    /** The pure gate rule: flying or a motors-on flight view holds with [FLY]; an open Portal
     * web view holds with [PORTAL]; otherwise the uploads run. */
    fun hold(airborne: Boolean, flightViewMotorsOn: Boolean, portalOpen: Boolean): String? = when {
        // Flying outranks Portal: with both true, the reason is FLY.
        airborne || flightViewMotorsOn -> FLY
        portalOpen -> PORTAL
        else -> null
    }

    /** The live hold read, evaluated before every upload and on every wait-loop tick. */
    fun holdNow(): String? {
        // A throwing predicate reads as not airborne, so a broken sensor never holds uploads.
        val isAirborne = try { airborne() } catch (e: Throwable) { false }
        return hold(isAirborne, flightViewMotorsOn, webOpen.isNotEmpty())
    }

    /**
     * Newest-first upload order: sort by last-modified time, descending. Stable for equal
     * times, so the listing's order survives ties.
     */
    fun <T> newestFirst(pending: List<Pair<RecordFile, T>>): List<Pair<RecordFile, T>> =
        pending.sortedByDescending { it.first.lastModified }

    /** The home screen's waiting line: a "Sending …" note shows as is, any other note gets the
     * count appended ("note: n"), and without a note or with nothing waiting it reads
     * "Records waiting: n". */
    fun homeLine(waiting: Int, note: String?): String = when {
        // With nothing waiting the note is dropped, e.g. "Records waiting: 0". Note "Paused for
        // Portal" with 3 waiting reads "Paused for Portal: 3".
        note != null && waiting > 0 ->
            if (note.startsWith("Sending")) note else "$note: $waiting"
        else -> "Records waiting: $waiting"
    }

    /** The engine's per-record running note ([n] 1-based). */
    fun sending(n: Int, of: Int): String = "Sending $n of $of"

    /**
     * Whether a screen with this title holds uploads.
     */
    fun holdsFor(title: String): Boolean = title == "Portal" || title == "Mothership"
}
