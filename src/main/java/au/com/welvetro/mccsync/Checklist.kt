package au.com.welvetro.mccsync

/**
 * A checklist and its state.
 */
data class Checklist(
    val kind: String,
    val title: String,
    val day: Int?,
    val running: Boolean,
    val sections: List<Pair<String, List<String>>>,
    /** Ids of the items that are done. */
    val checked: List<String>,
    val rev: Int,
)
