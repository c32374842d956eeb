package au.com.welvetro.mccsync

/** Airframe and payload written into a KMZ. */
data class WpmlAircraft(
    val name: String,
    val droneEnum: Int,
    val droneSub: Int,
    val payloadEnum: Int,
    val payloadPos: Int = 0,
)
