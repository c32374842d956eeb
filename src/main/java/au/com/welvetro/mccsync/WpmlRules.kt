package au.com.welvetro.mccsync

import kotlin.math.floor

/**
 * Camera/payload table, finish and lost-signal options, and the top-speed rule that clamps a
 * too-fast route to what the aircraft's camera can hold.
 */
internal object WpmlRules {

    // Each payload's shortest photo interval (s) and top route speed (m/s).
    val CAMERAS = listOf(
        RouteCamera(66, "Mavic 3E", 0.7, 15.0),
        RouteCamera(67, "Mavic 3T", 3.0, 15.0),
        RouteCamera(68, "Mavic 3M", 2.0, 15.0),
        RouteCamera(88, "Matrice 4E", 0.5, 21.0),
        RouteCamera(89, "Matrice 4T", 0.7, 21.0),
        RouteCamera(80, "Matrice 3D", 0.7, 15.0),
        RouteCamera(81, "Matrice 3TD", 2.0, 15.0),
        RouteCamera(52, "Matrice 30", 2.0, 15.0),
        RouteCamera(53, "Matrice 30T", 2.0, 15.0),
        // Zenmuse payloads on the industrial aircraft (M350/M300).
        RouteCamera(42, "Zenmuse H20", 2.0, 15.0),
        RouteCamera(43, "Zenmuse H20T", 2.0, 15.0),
        RouteCamera(82, "Zenmuse H30", 0.7, 15.0),
        RouteCamera(83, "Zenmuse H30T", 0.7, 15.0),
    )

    /**
     * A finishAction value indexes this list, and UPON_COMPLETION keeps the same order.
     */
    val FINISH = listOf("goHome", "noAction", "autoLand", "gotoFirstWaypoint")


    /** The lost-signal (action, type) pairs. */
    val LOST = listOf(
        "executeLostAction" to "goBack",
        "goContinue" to "",
        "executeLostAction" to "hover",
        "executeLostAction" to "landing",
    )

    /** Default lost-signal pair for Pilot 2. */
    val PILOT2_LOST = "executeLostAction" to "goBack"

    const val UPON_COMPLETION_TITLE = "Upon Completion"

    /** Customer-facing labels for the [FINISH] options, in the same order. */
    val UPON_COMPLETION = listOf(
        "Return To Home",
        "Exit Route Mode",
        "Land",
        "Return to start point and hover",
    )

    /**
     * The on-screen display order of [UPON_COMPLETION] as indices into it, with Exit Route Mode first.
     * The underlying list keeps its order; this only decides presentation.
     */
    val UPON_COMPLETION_ORDER = listOf(1, 0, 2, 3)

    /**
     * The customer-facing Upon-Completion label for a `finishAction` value. Null or out-of-range
     * values fold to the first label (Return To Home).
     */
    fun uponCompletion(finish: Int?): String = UPON_COMPLETION.getOrNull(finish ?: 0) ?: UPON_COMPLETION[0]

    /**
     * Null for payloads not listed, such as 61, 98, 99 or 129. forAircraft then leaves the route
     * unchanged.
     */
    fun camera(payloadEnum: Int): RouteCamera? = CAMERAS.firstOrNull { it.code == payloadEnum }

    /** The photo spacing (metres) of a route — the smallest positive one across its waypoints. */
    fun photoEvery(route: CockpitRoute): Double? = route.points.mapNotNull { it.photoEvery }.filter { it > 0 }.minOrNull()

    /**
     * The top speed [cam] allows on [route]: photo spacing over the camera's interval when that is
     * below the camera's top speed, else the top speed. Returns (limit, reason) — reason is
     * "interval" or "aircraft".
     */
    fun speedLimit(route: CockpitRoute, cam: RouteCamera): Pair<Double, String> {
        // Null when no waypoint has a positive spacing, so only the aircraft limit applies.
        val pe = photoEvery(route)
        // Example: 10 m spacing over a 0.7 s interval is 14.29 m/s, under 15, so the interval
        // limits. The interval > 0 check guards the division.
        if (pe != null && cam.interval > 0 && pe / cam.interval < cam.vmax) {
            return (pe / cam.interval) to "interval"
        }
        return cam.vmax to "aircraft"
    }

    /**
     * Clamp [route] to what [a]'s payload can hold, flooring so it never reports above the limit.
     * An aircraft with no known camera gets the route unchanged. The clamp replaces speed and
     * duration and sets the camera's interval; geometry, waypoints and altitudes are untouched.
     */
    fun forAircraft(route: CockpitRoute, a: WpmlAircraft): AircraftRoute {
        val camera = camera(a.payloadEnum)
            ?: return AircraftRoute(route, false, null, null, null)
        val (limit, why) = speedLimit(route, camera)
        // The 1e-9 margin keeps a route already at the limit from being clamped again by float
        // noise.
        if (route.speed <= limit + 1e-9) return AircraftRoute(route, false, limit, why, camera)
        // Floor to a whole km/h so the plan never shows above the limit; duration in minutes,
        // with 1.5 s per waypoint.
        val speed = floor(limit * 3.6) / 3.6
        // Example: 1000 m at 14.17 m/s is 70.6 s, or 1.18 min. Twenty waypoints add 30 s, giving
        // 1.68 min.
        val duration = route.lengthM / speed / 60.0 + route.points.size * 1.5 / 60.0
        val clamped = route.copy(speed = speed, minutes = duration, interval = camera.interval)
        return AircraftRoute(clamped, true, limit, why, camera)
    }

    /**
     * A waypoint's photo spacing in metres turned into seconds between shots at the route's speed,
     * floored to 0.1 s and never below the larger of the route's and the camera's interval
     * (0.1 s when neither is set).
     */
    fun timedInterval(photoEvery: Double, route: CockpitRoute, cam: RouteCamera?): Double {
        // Example: 10 m at 14.17 m/s is 0.705 s, floored to 0.7. A 2.0 s camera raises it to 2.0.
        val floor = maxOf(route.interval ?: 0.0, cam?.interval ?: 0.0).takeIf { it > 0 } ?: 0.1
        val at = photoEvery / route.speed
        return maxOf(floor, floor(at * 10) / 10)
    }

    /** The whole km/h for a m/s value. */
    fun kmh(ms: Double): Int = floor(ms * 3.6 + 1e-9).toInt()

    /**
     * The line telling the pilot that the speed was held for this aircraft and why, or null when it
     * wasn't held.
     */
    fun slowedLine(f: AircraftRoute, plannedSpeed: Double): String? {
        // No camera means the route was passed through unchanged.
        val camera = f.camera ?: return null
        if (!f.slowed) return null
        val reason = if (f.why == "interval") {
            "the ${camera.short} takes a photo at most every ${Wpml.n(camera.interval)} s"
        } else {
            "the ${camera.short}'s top route speed"
        }
        // kmh adds 1e-9, so a speed floored to whole km/h still reads back as that number after
        // the m/s round trip.
        return "Speed held to ${kmh(f.route.speed)} km/h for this aircraft " +
            "(planned ${kmh(plannedSpeed)} km/h): $reason."
    }
}
