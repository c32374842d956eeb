package au.com.welvetro.mccsync

/**
 * A job read in full: the job itself, its sites and its routes, plus
 * [canWrite], whether a site on it may be progressed.
 */
data class JobDetail(
    val id: String,
    val status: String,
    val ref: String,
    val title: String,
    val client: String,
    val notes: String,
    val rev: Int,
    val sites: List<JobSite>,
    val routes: List<JobRoute>,
    val canWrite: Boolean,
)
