package au.com.welvetro.mccsync

// Values for the PFD strips, in the units named by speedUnit/altUnit (null = not known).
// The trailing *M fields are optional metric twins of the same values.
data class PfdData(
    val speed: Double?, val speedUnit: String, val wind: Double?, val windRelDeg: Double?,
    val vs: Double?, val alt: Double?, val altUnit: String, val asl: Double?,
    val limit: Double?, val rth: Double?, val obstacleUp: Double?, val obstacleDown: Double?,
    val climbPerS: Double? = null,
    val speedMs: Double? = null, val altM: Double? = null, val limitM: Double? = null,
    val rthM: Double? = null, val climbMs: Double? = null
)
