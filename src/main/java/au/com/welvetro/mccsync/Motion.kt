package au.com.welvetro.mccsync

// Aircraft and gimbal motion readings; null = not available.
data class Motion(
    val pitch: Timed?, val roll: Timed?,
    val heading: Timed?,
    val velNorth: Timed?, val velEast: Timed?, val climb: Timed?,
    val gimbalPitch: Timed?, val gimbalYawRel: Timed?,
)
