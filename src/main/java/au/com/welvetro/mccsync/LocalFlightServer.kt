package au.com.welvetro.mccsync

// The flight server for a local-only fleet: a flight starts without a code once the pilot ticks the
// RPIC declaration.
class LocalFlightServer : FlightServer {
    /**
     * The code is ignored here; only the RPIC tick decides, and every local flight id starts with
     * "local-".
     */
    override fun start(routeId: String, code: String, rpic: Boolean, detail: String) =
        if (rpic) FlightStart("local-" + LocalRouteRules.newId())
        else FlightStart(error = "Tick that you are the remote pilot in command and the area is clear.")
    override fun log(routeId: String, flight: String, event: String, detail: String) = Unit // nothing to log to
}
