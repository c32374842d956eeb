package au.com.welvetro.mccsync

/**
 * One planned waypoint: where it is, and what the aircraft does there.
 *
 * [h] is against the route's height mode; [n] is the point's own geoid height, if known.
 * [poi] is lng, lat and an optional height. [hover] is in seconds.
 */
data class RoutePoint(
    val lat: Double,
    val lng: Double,
    val h: Double,
    val pitch: Double? = null,
    val heading: Double? = null,
    val poi: List<Double>? = null,
    val photo: Boolean = false,
    val photoEvery: Double? = null,
    val hover: Double? = null,
    val pano: Boolean = false,
    val videoStart: Boolean = false,
    val videoStop: Boolean = false,
    val n: Double? = null,
    val speed: Double? = null,
)
