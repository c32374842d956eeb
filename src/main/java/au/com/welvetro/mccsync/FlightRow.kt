package au.com.welvetro.mccsync

/**
 * One line of the flights this phone knows about, with its status.
 */
data class FlightRow(
    val id: String,
    val startMs: Long,
    val title: String,
    val detail: String,
    val status: String
)
