package au.com.welvetro.mccsync

/**
 * A PinPoint: a stored lat/lng/h position with a label and colour.
 */
data class Pin(
    val id: String,
    val name: String,
    val lat: Double,
    val lng: Double,
    val h: Double,
    val color: Int,
    val ar: Boolean = true,
    /** When it was dropped (epoch ms). */
    val atMs: Long,
)
