/*
 * Holds a live stream's on/off state, frame rate, bitrate and optional error.
 */
package au.com.welvetro.mccsync

data class LiveStatus(val streaming: Boolean, val fps: Int, val kbps: Int, val error: String? = null) {
    /**
     * Streaming at zero fps does not count as flowing.
     */
    fun flowing() = streaming && fps > 0
}
