package au.com.welvetro.mccsync

/** One readiness line in the pre-flight. */
data class Check(
    val ok: Boolean,
    val text: String,
    val blocking: Boolean = true,
)
