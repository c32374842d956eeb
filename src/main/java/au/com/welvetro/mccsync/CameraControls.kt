package au.com.welvetro.mccsync

/** Everything the camera panel needs for one paint. null = no current
 *  value reported. */
data class CameraControls(
    val modes: List<String>,
    val mode: String?,
    val isos: List<String>,
    val iso: String?,
    val shutters: List<String>,
    val shutter: String?,
    val evs: List<String>,
    val ev: String?,
    val aeLock: Boolean?,
    val focusModes: List<String>,
    val focusMode: String?,
)
