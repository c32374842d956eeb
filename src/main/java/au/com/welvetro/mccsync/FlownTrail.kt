/*
 * Decides when the trail is cleared: the first recording tick after a non-recording one, or
 * opening a route while grounded with motors off.
 */
package au.com.welvetro.mccsync

internal object FlownTrail {

    /** Whether this tick is a fresh take-off: the trail from an earlier flight is cleared. */
    fun clearAtTakeOff(wasRecording: Boolean, recording: Boolean): Boolean =
        !wasRecording && recording

    /** Whether opening a route may drop the trail of the last flight: not while airborne
     *  or while the motors spin. */
    fun clearWhenRouteOpens(s: AircraftState): Boolean = !s.flying && !s.motorsOn
}
