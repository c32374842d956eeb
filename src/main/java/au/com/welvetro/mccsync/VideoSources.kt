package au.com.welvetro.mccsync

/** Names and choices for the stream cameras and the vision-assist directions. */
object VideoSources {
    /** The vision-assist directions a stream can show, in the order they are offered. */
    val DIRECTIONS = listOf("FRONT", "BACK", "LEFT", "RIGHT", "UP", "DOWN")

    /** A person's name for a stream camera id; null for an id with none. */
    fun cameraLabel(id: String): String? = when (id) {
        "FPV" -> "FPV"
        "VISION_ASSIST" -> "Vision"
        else -> null
    }

    /** The real directions among [dirs] (OFF, AUTO and the like dropped), in [DIRECTIONS] order. */
    fun visionChoices(dirs: List<String>): List<String> = DIRECTIONS.filter { it in dirs }

    /** The direction on show: the pending one if it is a choice, else the current one if it is, else null. */
    fun visionShown(now: String?, choices: List<String>, pending: String?): String? =
        pending?.takeIf { it in choices } ?: now?.takeIf { it in choices }
}
