package au.com.welvetro.mccsync

/**
 * Which small centred mark a button shows. The `m30_pfd` / `m4_pfd` marks
 * keep their own; otherwise wide/IR lenses show `p2_x` and zoom shows
 * `p2_plus`.
 */
object CentreMark {
    /** The mark id for a button given (base centre mark, active camera lens). */
    fun which(centre: String, lens: String): String? = when {
        // The pfd marks win whatever the lens.
        centre == "m30_pfd" || centre == "m4_pfd" -> centre
        lens == "WIDE" || lens == "IR" -> "p2_x"
        // Any other lens gives null, meaning no mark.
        lens == "ZOOM" -> "p2_plus"
        else -> null
    }
}
