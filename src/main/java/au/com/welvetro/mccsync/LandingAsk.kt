package au.com.welvetro.mccsync

/**
 * A landing prompt to show: its [kind] and the height in metres it refers to.
 */
data class LandingAsk(
    val kind: String,
    val heightM: Double,
)
