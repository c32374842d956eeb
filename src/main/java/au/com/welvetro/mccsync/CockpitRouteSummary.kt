package au.com.welvetro.mccsync

/** Route summary. */
data class CockpitRouteSummary(
    val id: String,
    val name: String,
    val type: String,
    val points: Int,
    val photos: Int,
    val minutes: Double,
    val lengthM: Double,
    val maxH: Double,
    val at: Long,
    val by: String,
    val asl: Boolean = false,
    val pilot2: Boolean = false,
    // Pilot 2 fields
    val p2Heights: String = "",
    val p2Drone: String = "",
    val p2Payload: String = "",
    val p2Created: Long = 0L,
    val p2Updated: Long = 0L,
    val p2Md5: String = "",
    // Created time in ms
    val createdMs: Long = 0L,
    val gone: Boolean = false,
    /** Path outline points. */
    val outline: List<Pair<Double, Double>> = emptyList(),
    /** Area boundary rings. */
    val outlineArea: List<List<Pair<Double, Double>>> = emptyList()
)
