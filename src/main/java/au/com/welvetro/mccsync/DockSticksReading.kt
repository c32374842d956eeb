/*
 * A snapshot of sticks, dials and links; sticksAt and dialsAt hold read times matched by index.
 */
package au.com.welvetro.mccsync

data class DockSticksReading(
    val now: Long,
    val lh: Int?, val lv: Int?, val rh: Int?, val rv: Int?,
    val sticksAt: List<Long>,
    val ld: Int?, val rd: Int?,
    val dialsAt: List<Long>,
    val rcConnected: Boolean?,
    val aircraftConnected: Boolean?,
    val mode: String?
)
