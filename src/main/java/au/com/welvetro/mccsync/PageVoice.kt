package au.com.welvetro.mccsync

import java.util.ArrayDeque

/**
 * The policy for speaking page lines, in one place: [route] decides whether
 * a line is spoken and, if not, returns why.
 */
object PageVoice {

    /** Longest line that will be spoken. */
    const val MAX_CHARS = 400

    /** Reason codes, returned so the caller can tell the driver why in the
     *  driver's own words rather than an exception name. */
    const val SAID = "said"
    const val VOICE_OFF = "voice off"
    const val NO_ENGINE = "no speech engine"
    const val TOO_MANY = "too many"
    const val REFUSED = "refused"

    /** Normalise a line for speaking and trim it. null means there was
     *  nothing to say, or the line is longer than [MAX_CHARS]. */
    fun clean(text: String?): String? =
        text?.replace(Regex(""), " ")?.replace(Regex(""), " ")?.trim()
            ?.takeIf { it.isNotEmpty() && it.length <= MAX_CHARS }

    /**
     * Hand a page line to the speaker, saying what it did. Checks run in
     * order: the line itself, the voice setting, the engine, then the gate;
     * the first failure is returned.
     */
    fun route(
        text: String?, voiceOn: Boolean, engineReady: Boolean,
        gate: Gate, now: Long, speak: (String) -> Unit,
    ): String {
        val line = clean(text) ?: return REFUSED
        if (!voiceOn) return VOICE_OFF   // the driver turned it off; quiet is the ask
        if (!engineReady) return NO_ENGINE
        if (!gate.allow(now)) return TOO_MANY
        speak(line)
        return SAID
    }

    /** Sliding-window limit: at most [max] lines within any [windowMs]. */
    class Gate(private val max: Int = 20, private val windowMs: Long = 10_000) {
        private val at = ArrayDeque<Long>()
        @Synchronized fun allow(now: Long): Boolean {
            while (at.isNotEmpty() && now - at.peekFirst() >= windowMs) at.pollFirst()
            if (at.size >= max) return false
            at.addLast(now)
            return true
        }
    }
}
