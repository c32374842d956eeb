package au.com.welvetro.mccsync

/**
 * A planned route turned into a route file: its [bytes], their
 * [sha256], the [heights] and the number of [waylines].
 * [droneEnum]/[droneSub]/[payloadEnum] are null when unknown.
 */
class RouteFile(
    val bytes: ByteArray,
    val sha256: String,
    val heights: String,
    val droneEnum: Int?,
    val droneSub: Int?,
    val payloadEnum: Int?,
    val waylines: Int,
)
