package au.com.welvetro.mccsync

/**
 * Aircraft lens sources for the live status: only sources with an id of the
 * form "lens:<n>" are offered.
 */
object LiveSources {

    /** The lens sources as (n, label) pairs, in list order. */
    fun of(list: List<VideoSource>): List<Pair<String, String>> =
        list.filter { it.id.startsWith("lens:") }
            .map { it.id.removePrefix("lens:") to it.label }

    /** The active lens source's n, or null when none is active. */
    fun current(list: List<VideoSource>): String? =
        list.firstOrNull { it.active && it.id.startsWith("lens:") }
            ?.id?.removePrefix("lens:")
}
