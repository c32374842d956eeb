package au.com.welvetro.mccsync

/**
 * RTK status: whether it is enabled, its source, its service and its fix state.
 */
data class RtkState(
    val enabled: Boolean?,
    val source: String?,
    val service: String?,
    val fix: String?
)
