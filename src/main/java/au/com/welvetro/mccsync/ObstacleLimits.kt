package au.com.welvetro.mccsync

/** Where we warn and where we auto-brake, per axis. All null = use [Obstacles]' own
 *  fallbacks. */
data class ObstacleLimits(
    val warnH: Double? = null, val brakeH: Double? = null,
    val warnUp: Double? = null, val brakeUp: Double? = null,
    val warnDown: Double? = null, val brakeDown: Double? = null,
)
