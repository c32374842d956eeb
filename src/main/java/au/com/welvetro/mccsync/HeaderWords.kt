package au.com.welvetro.mccsync

/** The line of words shown under the header, with the tone it is tinted in.
 *
 *  A process-scoped slot with a pure read, so three rules hold without anyone
 *  threading it by argument:
 *    (1) publish() stores the words and the tone together, stamped with the time;
 *    (2) blank words mean nothing to show;
 *    (3) a line older than [FRESH_MS] reads as nothing, and clear() empties the slot.
 */
object HeaderWords {

    data class Shown(val words: String, val tone: String, val at: Long)

    @Volatile private var last: Shown? = null

    /** How long a published line stays fresh. */
    const val FRESH_MS = 5_000L

    fun publish(words: String, tone: String, now: Long = System.currentTimeMillis()) {
        // A single assignment of a new Shown, so a reader on another thread gets words, tone and
        // time from the same publish, never a mix.
        last = Shown(words, tone, now)
    }

    /** null = nothing to say: cleared, never published, blank, or gone stale. */
    fun now(now: Long = System.currentTimeMillis()): Shown? =
        last?.takeIf { it.words.isNotBlank() && now - it.at <= FRESH_MS }

    fun clear() { last = null }
}
