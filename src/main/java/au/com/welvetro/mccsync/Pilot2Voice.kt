package au.com.welvetro.mccsync

import android.content.Context

/**
 * Pilot-2 vocabulary lexicon: maps a wire code to its Pilot-2 word.
 *
 * Fails open: a missing asset, an unreadable file or an unmapped code yields
 * no entry, and [words] returns null, so callers fall back to their own text.
 *
 * [parse] is kept apart from the Android [load] so the asset format can be
 * tested without an asset manager.
 */
object Pilot2Voice {

    /** Wire code -> Pilot-2 word. Empty until loaded. */
    @Volatile private var words: Map<String, String> = emptyMap()

    /**
     * Load the lexicon from the bundled asset. A failure is swallowed so the
     * app always boots.
     */
    fun load(ctx: Context) {
        // The whole read and parse sits inside try, so an error at any step leaves the lexicon as
        // it was.
        try {
            val text = ctx.assets.open("pilot2-hms-voice.txt").bufferedReader().use { it.readText() }
            // The map is swapped only after a full parse, so readers never see a half-built
            // lexicon.
            words = parse(text)
        } catch (_: Throwable) {
            // A lexicon that cannot load must never take the app down with it;
            // words stays empty.
        }
    }

    /**
     * Pilot-2 word for [code], or null when there isn't one (or [code] is blank).
     */
    fun words(code: String): String? =
        if (code.isBlank()) null else words[Pilot2Hms.norm(code)]

    /** Replaces the lexicon, storing the keys normalised like the lookup path's. */
    fun use(m: Map<String, String>) {
        // Keys go through Pilot2Hms.norm like lookups in words(), so raw keys still match.
        words = m.mapKeys { Pilot2Hms.norm(it.key) }
    }

    /**
     * Parse the `<WIRE_TERM>|<Pilot-2 word>` line format.
     * Lines are trimmed; the separator is the FIRST `|`; the word is trimmed;
     * blank lines, `#` comments and lines without `|` are skipped.
     */
    fun parse(text: String): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            // Only the first `|` splits, so "A|b|c" maps term "A" to word "b|c".
            val sep = line.indexOf('|')
            if (sep < 0) continue
            val term = line.substring(0, sep)
            val word = line.substring(sep + 1).trim()
            // Terms that normalise alike overwrite each other, so the last such line in the file
            // wins.
            out[Pilot2Hms.norm(term)] = word
        }
        return out
    }
}
