package au.com.welvetro.mccsync

/** Traffic summary: status, counts and the nearby planes. */
data class RadarTraffic(
    val status: String,
    val total: Int,
    val withinKm: Double,
    val planAglFt: Int?,
    val items: List<RadarPlane>,
)
