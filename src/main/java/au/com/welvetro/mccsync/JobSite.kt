package au.com.welvetro.mccsync

/**
 * A site on a job; callers that omit recordUrl or briefed get an empty string and false.
 */
data class JobSite(
    val key: String,
    val number: Int,
    val name: String,
    val workTypes: List<String>,
    val lat: Double?,
    val lng: Double?,
    /** Whether work is running at this site. */
    val running: Boolean,
    /** The running day at this site; null when no day has been run. */
    val day: Int?,
    val preDone: Int,
    val preOf: Int,
    val postDone: Int,
    val postOf: Int,
    val recordUrl: String = "",
    /** Whether the pre-flight brief is complete. */
    val briefed: Boolean = false,
)
