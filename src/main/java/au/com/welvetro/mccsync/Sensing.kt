package au.com.welvetro.mccsync

/** The obstacle-sensing settings as read back: avoidance, distances, vision positioning, precision landing. */
data class Sensing(val avoidance: Avoidance?, val limits: ObstacleLimits, val visionPositioning: Boolean?, val precisionLanding: Boolean?)
