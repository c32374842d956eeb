package au.com.welvetro.mccsync

import kotlin.math.roundToInt

/** The route totals the routes panel shows, as label/value cells. */
object RouteTotals {
    fun cells(r: CockpitRoute): List<Pair<String, String>> = listOf(
        "Length" to FlightHud.distance(r.lengthM),
        "Time" to if (r.minutes > 0) "${r.minutes.roundToInt().coerceAtLeast(1)} min" else "--",
        "Highest" to Preflight.heightShort(r.maxH) + r.heightLabel(),
        "Photos" to "${r.photos}",
    )
}
