/*
 * Declares server calls to start a flight on a route, then log events against the flight id it
 * returns.
 */
package au.com.welvetro.mccsync

import org.json.JSONException
import org.json.JSONObject

interface FlightServer {
    /** The server's flight id, the pilot name, or an error when the server refused. */
    @Throws(JSONException::class)
    fun start(routeId: String, code: String, rpic: Boolean, detail: String): FlightStart
    @Throws(JSONException::class)
    fun log(routeId: String, flight: String, event: String, detail: String)
}

/** The flight server for a route flown with a flight code: Mothership checks the code, opens the
 *  flight and keeps its events. */
class MccFlightServer(private val client: MccClient) : FlightServer {
    override fun start(routeId: String, code: String, rpic: Boolean, detail: String): FlightStart {
        val r = try {
            client.postJson("flight_start", JSONObject().put("route_id", routeId).put("code", code)
                .put("rpic", rpic).put("detail", detail))
        } catch (e: java.io.IOException) {
            return FlightStart(error = MccClient.OFFLINE)
        }
        val j = r.json
        return if (r.ok && j != null) FlightStart(j.optString("flight").ifBlank { null }, j.optString("pilot").ifBlank { null })
        else FlightStart(error = r.error)
    }

    override fun log(routeId: String, flight: String, event: String, detail: String) {
        client.postJson("flight_log", JSONObject().put("route_id", routeId).put("flight", flight)
            .put("event", event).put("detail", detail))
    }
}
