package au.com.welvetro.mccsync

/** Geometry of the camera screen's right-side rail: playback at the bottom,
 *  shutter and mode above it, settings on top. */
object CamTiles {
    const val SETTINGS = "camsettings"
    const val MODE = "mode"
    const val PLAYBACK = "playback"
    const val RIGHT = 7
    const val SIZE = 44
    const val COLUMN_TOP = 94
    const val COLUMN_BOTTOM = 249
    /**
     * 205 plus SIZE 44 is 249, so playback ends exactly at COLUMN_BOTTOM.
     */
    const val PLAYBACK_TOP = 205
    const val SHUTTER_TOP = 156
    const val MODE_TOP = 101
    const val SETTINGS_TOP = 49
    const val SHUTTER = 38
    const val AXIS_RIGHT = 29

    /** Mode: photo or video capture. Only while a camera is attached,
     *  and not mid-recording. */
    fun mode(cam: Boolean, recording: Boolean): LeftTiles.Tile =
        when {
            // The missing-aircraft check comes first, so its message wins when both reasons apply.
            !cam -> LeftTiles.Tile(false, "Photo or video - no aircraft linked")
            recording -> LeftTiles.Tile(false, "Photo or video - not while recording")
            else -> LeftTiles.Tile(true, "Photo or video")
        }
}
