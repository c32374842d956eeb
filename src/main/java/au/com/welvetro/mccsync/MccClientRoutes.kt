package au.com.welvetro.mccsync

import java.io.IOException
import org.json.JSONObject

// MccClient's cockpit route calls, read through CockpitJson: the group's routes and one route.

/** The group's routes, whether flying is allowed and why; null when Mothership didn't answer. */
fun MccClient.cockpitRoutes(): RoutesAnswer? = try {
    call("routes").json?.let(CockpitJson::routes)
} catch (e: IOException) {
    null
}

/** One route with its points; null when it can't be had. */
fun MccClient.cockpitRoute(id: String): CockpitRoute? = try {
    val r = call("route", "&id=${MccClient.enc(id)}")
    if (r.ok) r.json?.let(CockpitJson::route) else null
} catch (e: IOException) {
    null
}

/** The flight server for routes from Mothership. */
fun MccClient.flightServer(): FlightServer = MccFlightServer(this)
