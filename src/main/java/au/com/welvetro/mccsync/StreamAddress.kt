package au.com.welvetro.mccsync

/**
 * A live-stream address: the stream path and the rtmps:// publish URL for it.
 */
data class StreamAddress(val path: String, val rtmps: String) {
    companion object {
        // The accepted publish URL shape: fixed host and port, the stream path, then a query.
        private val OK = Regex("^rtmps://sf\\.streamhost\\.example:1936/[A-Za-z0-9_-]{1,80}\\?\\S{1,400}$")

        /** A validated address, or null when the path or URL doesn't have the expected shape. */
        fun from(path: String, rtmps: String): StreamAddress? =
            if (path.matches(Regex("^[A-Za-z0-9_-]{1,80}$")) && OK.matches(rtmps) && rtmps.contains(":1936/$path?")) {
                StreamAddress(path, rtmps)
            } else null
    }
}
