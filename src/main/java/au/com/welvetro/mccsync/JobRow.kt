package au.com.welvetro.mccsync

/**
 * A job as a list entry: just enough to scan the list and tell the jobs
 * apart. [dayRunning] says whether a day is running on the job and
 * [dayN] which day it is, if known.
 */
data class JobRow(
    val id: String,
    val status: String,
    val ref: String,
    val title: String,
    val client: String,
    val place: String,
    val sites: Int,
    val dayRunning: Boolean,
    val dayN: Int?,
    val rev: Int,
)
