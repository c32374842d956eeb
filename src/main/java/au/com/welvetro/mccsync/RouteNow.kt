package au.com.welvetro.mccsync

/**
 * The flight route being flown right now. Written through [set] and
 * [clear], which are synchronized; the fields are volatile for readers.
 */
object RouteNow {
    /** Route id this progress belongs to; "" when nothing routed is flying. */
    @Volatile var id: String = ""
    /** [MapFacts.routeStatus] value; "" when nothing routed is flying. */
    @Volatile var status: String = ""
    /** Index into [points] of the waypoint now being flown. */
    @Volatile var wp: Int = -1
    /** Completion 0..100. */
    @Volatile var pct: Int = 0
    /** The flown route's points, copied when [set] is called. */
    @Volatile var points: List<RoutePoint> = emptyList()
    @Volatile var heightMode: String = "takeoff"
    /**
     * set never writes this. Only clear resets it to true.
     */
    @Volatile var onLeg: Boolean = true
    /**
     * Latched once the route has been seen finished (status "ok" or
     * [finishedNow]); reset when a different route starts or on [clear].
     */
    private var finished: Boolean = false

    @Synchronized
    fun set(r: CockpitRoute?, s: FlightStatus, wp: Int, fraction: Double?) {
        if (r == null) { clear(); return }
        // The latch is reset before routeStatus reads it, so a finish never carries over to a new
        // route.
        if (r.id != id) finished = false
        val st = MapFacts.routeStatus(s, finished)
        if (st == "ok") finished = true
        // An empty status clears everything, the latch included.
        if (st.isEmpty()) { clear(); return }
        id = r.id
        status = st
        this.wp = wp
        points = r.points
        heightMode = r.heightMode
        // e.g. fraction 0.456 gives 46, null gives 0, and 1.3 is clamped to 100. "ok" is always
        // 100.
        pct = if (st == "ok") 100 else
            Math.round((fraction ?: 0.0).coerceIn(0.0, 1.0) * 100).toInt()
    }

    /** The copter is at the end of the route. */
    @Synchronized
    fun finishedNow() { finished = true }

    @Synchronized
    fun clear() { id = ""; status = ""; wp = -1; pct = 0; points = emptyList(); heightMode = "takeoff"; finished = false; onLeg = true }
}
