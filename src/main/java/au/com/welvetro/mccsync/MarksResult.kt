package au.com.welvetro.mccsync

/** Outcome of fetching the bookmarks. */
sealed class MarksResult {
    /** The fetched [body]; [etag] may be null. */
    data class Ok(val body: String, val etag: String?) : MarksResult()

    /** Unchanged. */
    object Same : MarksResult()

    /** Access is gone. */
    object Revoked : MarksResult()

    /** Failed with a [message]. */
    data class Failed(val message: String) : MarksResult()
}
