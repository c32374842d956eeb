package au.com.welvetro.mccsync

/**
 * One item in the aircraft's media store: its index, file name, size, whether it is a video,
 * and when it was taken, if known.
 */
data class AircraftMedia(val index: Int, val name: String, val bytes: Long, val video: Boolean, val takenMs: Long?)
