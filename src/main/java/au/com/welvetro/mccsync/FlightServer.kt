/*
 * Declares server calls to start a flight on a route, then log events against the flight id it
 * returns.
 */
package au.com.welvetro.mccsync

import org.json.JSONException

interface FlightServer {
    /** The server's flight id, the pilot name, or an error when the server refused. */
    @Throws(JSONException::class)
    fun start(routeId: String, code: String, rpic: Boolean, detail: String): FlightStart
    @Throws(JSONException::class)
    fun log(routeId: String, flight: String, event: String, detail: String)
}
