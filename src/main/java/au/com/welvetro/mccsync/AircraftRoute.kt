package au.com.welvetro.mccsync

/**
 * A cockpit route prepared for an aircraft, with whether it was slowed, the
 * speed limit and reason, and the camera setting to send.
 */
data class AircraftRoute(
    val route: CockpitRoute,
    val slowed: Boolean,
    val maxSpeed: Double?,
    val why: String?,
    /** The camera setting for the route, or null to leave the camera untouched. */
    val camera: RouteCamera?,
)
