package au.com.welvetro.mccsync

import org.json.JSONObject

/** One answer from the photo server. */
sealed class MediaAnswer {
    /** The server answered ok. */
    data class Ok(val json: JSONObject) : MediaAnswer()

    /** Try again in [seconds]. */
    data class Wait(val seconds: Int, val message: String) : MediaAnswer()

    /** The server refused; trying again won't help. */
    data class Stop(val message: String) : MediaAnswer()

    /** Failed, but worth trying again later. */
    data class Retry(val message: String) : MediaAnswer()

    /** The token was rejected (401). */
    object Unlinked : MediaAnswer()
}
