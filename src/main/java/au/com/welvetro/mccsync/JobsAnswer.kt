package au.com.welvetro.mccsync

import org.json.JSONObject

/**
 * What happened when we asked for the jobs list.
 *
 * Being sealed, every exhaustive `when` over it has to handle each case.
 */
sealed class JobsAnswer {

    /**
     * A jobs list came back as [json]. [saved] tells the caller whether it
     * was stored, and [savedAt] when that happened.
     */
    data class Ok(
        val json: JSONObject,
        val saved: Boolean = false,
        val savedAt: Long = 0L,
    ) : JobsAnswer()

    /**
     * The request was refused; [message] says why.
     */
    data class Refused(val message: String) : JobsAnswer()

    /**
     * The request could not be completed; [message] says why.
     */
    data class Offline(val message: String) : JobsAnswer()

    /**
     * Nothing has been linked yet, so there is nothing to fetch.
     */
    object Unlinked : JobsAnswer()
}
