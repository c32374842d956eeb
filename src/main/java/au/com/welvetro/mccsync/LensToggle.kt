package au.com.welvetro.mccsync

/**
 * Which video feed the lens pill switches to next.
 */
object LensToggle {
    fun isIr(v: VideoSource): Boolean = v.label == "IR"

    fun next(src: List<VideoSource>): VideoSource? {
        // IR feeds are never candidates.
        val feeds = src.filterNot(::isIr)
        if (feeds.size < 2) return null
        // The feed after the active one, or the first when none is active.
        val on = feeds.indexOfFirst { it.active }
        // No active feed gives -1, so the result is index 0. After the last feed comes the first.
        return feeds[(on + 1).mod(feeds.size)]
    }
}
