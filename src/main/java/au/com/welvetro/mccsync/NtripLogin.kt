package au.com.welvetro.mccsync

// A saved NTRIP (network RTK) login.
data class NtripLogin(
    val host: String,
    val port: Int,
    val mount: String,
    val user: String,
    val password: String,
) {
    /**
     * Leaves the password out, so the result can be shown.
     */
    fun shown() = "$host:$port / $mount ($user)"

    // Redacted: a data class's default toString() dumps every field,
    // including the password.
    override fun toString() = "NtripLogin(saved)"
}
