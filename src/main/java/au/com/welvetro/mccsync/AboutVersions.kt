package au.com.welvetro.mccsync

/** The software version each part reports, and the camera type. Any may be null. */
data class AboutVersions(
    val aircraft: String?,
    val rc: String?,
    val gimbal: String?,
    val cameraType: String?,
    val payload: String?,
    val battery: String?
)
