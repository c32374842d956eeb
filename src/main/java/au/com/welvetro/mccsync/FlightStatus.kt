/*
 * Models a flight's stages as a closed set, idle through upload and flying to done or failed, so
 * when-expressions over it can be exhaustive.
 */
package au.com.welvetro.mccsync

sealed class FlightStatus {
    object Idle : FlightStatus()
    data class Working(val text: String) : FlightStatus()
    data class Uploading(val fraction: Double) : FlightStatus()
    object Uploaded : FlightStatus()
    data class Flying(val waypoint: Int, val of: Int) : FlightStatus()
    object Paused : FlightStatus()
    object Returning : FlightStatus()
    data class Done(val text: String) : FlightStatus()
    data class Failed(val text: String) : FlightStatus()
}
