package au.com.welvetro.mccsync

/**
 * One camera action of a route, lifted for the map.
 */
data class RouteCamera(
    val code: Int,
    val short: String,
    val interval: Double,
    val vmax: Double,
)
