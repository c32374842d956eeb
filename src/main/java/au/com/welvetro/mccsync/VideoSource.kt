package au.com.welvetro.mccsync

/** A lens the video can show: id "lens:" + the camera's stream source name; the infrared one is labelled "IR". */
data class VideoSource(val id: String, val label: String, val active: Boolean)
