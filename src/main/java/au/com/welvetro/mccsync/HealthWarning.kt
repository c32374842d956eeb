package au.com.welvetro.mccsync

/**
 * One composed line of an aircraft health warning.
 *
 * DJI's SDK splits an alert into a short [title] and a longer [description] that often repeats
 * the title. This composes the two into the complete message a pilot would want to read, plus
 * the raw pieces in case the caller wants to format them differently.
 */
data class HealthWarning(
    val code: String,         // DJI's own warning code
    val level: HealthLevel,
    val title: String,        // short name
    val description: String,  // the detail
    val component: Int? = null,
) {
    /** The full line the helm reads: the fault, then what to do about it, once and whole. */
    fun text(): String {
        val name = title.trim()
        val detail = description.trim()
        if (name.isEmpty()) return detail
        if (detail.isEmpty() || detail == name) return name
        // Comparison key: lowercased, hex reference removed, other character runs collapsed to one
        // space; "Low Battery (0x1A)." becomes "low battery".
        fun key(s: String) = CODE.replace(s.lowercase(), "").replace(Regex("[^a-z0-9]+"), " ").trim()
        // Sentences of the description that only restate the name are dropped; the hex
        // reference is stripped from the sentences and appended once at the end.
        val marker = CODE.find(detail)?.value
        // The split comes after the punctuation, so each sentence keeps its own full stop.
        val carries = detail.split(Regex("(?<=[.!?。])\\s+"))
            .map { it.trim() }
            .filter { it.isNotEmpty() && key(it).isNotEmpty() && key(it) !in key(name) }
        val head = if (name.last() in ".!?:。") name else "$name."
        val tail = if (carries.isEmpty()) ""
            else " " + carries.joinToString(" ") { CODE.replace(it, "").replace(Regex("\\s+([.!?])"), "$1").trim() }
        // The marker was stripped from every kept sentence, so it is added once unless the name
        // already holds it.
        return (head + tail).let { whole -> if (marker != null && marker !in whole) "$whole $marker" else whole }
    }

    /** Whether this needs to interrupt the pilot, not just appear in a list. */
    fun serious(): Boolean = level == HealthLevel.WARNING || level == HealthLevel.SERIOUS

    companion object {
        private val CODE = Regex("\\(0x[0-9A-Fa-f]+\\)")

        // Maps DJI's level name: NORMAL is no warning at all, unknown names become OTHER.
        fun level(djiName: String?): HealthLevel? = when (djiName) {
            "NORMAL" -> null
            "NOTICE" -> HealthLevel.NOTICE
            "CAUTION" -> HealthLevel.CAUTION
            "WARNING" -> HealthLevel.WARNING
            "SERIOUS_WARNING" -> HealthLevel.SERIOUS
            else -> HealthLevel.OTHER
        }

        /** Worst first: what caused the event, before the noise around it. */
        fun sorted(list: List<HealthWarning>): List<HealthWarning> = list.sortedBy {
            // sortedBy is stable: warnings of one level keep their input order, and OTHER ranks
            // above NOTICE.
            when (it.level) {
                HealthLevel.SERIOUS -> 0
                HealthLevel.WARNING -> 1
                HealthLevel.CAUTION -> 2
                HealthLevel.OTHER -> 3
                HealthLevel.NOTICE -> 4
            }
        }
    }
}
