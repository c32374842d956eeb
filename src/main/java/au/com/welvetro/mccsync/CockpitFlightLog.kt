package au.com.welvetro.mccsync

import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import java.io.File

/**
 * Drives the flight log from a background thread, independent of the
 * Cockpit screen.
 *
 * It keeps a checkpoint of the current log so a killed process loses
 * seconds rather than a flight, and only hands a complete log to the
 * store and [SyncScheduler] for sending.
 */
object CockpitFlightLog {
    private var started = false

    /** The name of the route set up this session, copied onto the log. */
    @Volatile var routeName: String = ""

    /** The id of the route set up this session, copied onto the log. */
    @Volatile var routeId: String = ""

    /** The token of the current flight, copied onto the log. */
    @Volatile var flightToken: String = ""

    /** The lowest and highest waypoint index reached, for the log. */
    @Volatile var wpFirst: Int = -1
    @Volatile var wpLast: Int = -1

    /** Note a waypoint that was reached so the log records the range touched. */
    fun waypoint(i: Int) {
        if (i < 0) return
        // A negative wpFirst means nothing has been reached yet. For example, waypoints 3, 1, 5
        // give first 1 and last 5.
        if (wpFirst < 0 || i < wpFirst) wpFirst = i
        if (i > wpLast) wpLast = i
    }

    fun store(app: App): FlightLogStore = FlightLogStore(File(app.filesDir, "flightlogs"))

    fun start(app: App) {
        // Later calls do nothing, so there is only one log thread per process.
        if (started) return
        started = true
        val store = store(app)
        // Anything already on disk was a flight that ended (or a crash).
        store.takeLeftover()?.let { store.add(it) }
        MapTrack.init(app.filesDir)

        val rec = FlightLogRecorder()
        rec.appVersion = "2.9.2"
        val handler = Handler(HandlerThread("cockpit-flight-log").apply { start() }.looper)

        // Starting at zero makes the first recording tick write a checkpoint.
        var lastSave = 0L
        var shotsWatching = false
        var trackWasFlying = false

        // Shutter events from the aircraft, handled on the log thread.
        val shotEvents: (Boolean, Long) -> Unit = { photo, serial ->
            if (photo) WorkNow.lastShotMs = System.currentTimeMillis()
            handler.post {
                val (sLat, sLng) = heldFix(app)
                val own = rec.shooting(photo, serial, sLat, sLng)
                shotLog("shooting=$photo at=$serial flight=${rec.recording} fix=${sLat != null}${if (own != null) " shot" else ""}")
            }
        }
        // New media file events from the aircraft, handled on the log thread.
        val fileEvents: (String, Int?, Long) -> Unit = { type, index, at ->
            handler.post {
                val (sLat, sLng) = heldFix(app)
                val own = rec.shotFile(ShotTracker.isPhoto(type), index, at, sLat, sLng)
                shotLog("file type=$type index=$index at=$at flight=${rec.recording}${if (own != null) " own-shot" else ""}")
            }
        }

        val tick = object : Runnable {
            override fun run() {
                var d = 5_000L
                try {
                    val now = System.currentTimeMillis()
                    val s = app.aircraft.state()
                    if (!shotsWatching && s.connected) {
                        // Inference only, never worth crashing the flight log over.
                        shotsWatching = try {
                            app.aircraft.watchShots(shotEvents, fileEvents)
                        } catch (e: Throwable) { false }
                    }
                    // Read before feed so that a take-off on this tick can be told apart from a
                    // flight already open.
                    val wasRecording = rec.recording
                    // These fields are set before feed, so a flight that opens on this tick
                    // already carries serials, route and token.
                    if (!rec.recording && s.connected && s.flying) {
                        rec.serials = try { MsdkSerials.read() } catch (e: Throwable) { MsdkSerials.Serials("", "", "") }
                        rec.routeName = routeName
                        rec.flightToken = flightToken
                        rec.batteryCycles = try {
                            MsdkSerials.cycles() ?: app.aircraft.p2Settings()?.batteryCycles
                        } catch (e: Throwable) { null }
                    }
                    // Serials may not be available yet at takeoff; retry while
                    // the flight is open and the aircraft is still connected.
                    if (rec.recording && rec.serials.battery.isEmpty() && s.connected) {
                        try {
                            val current = MsdkSerials.read()
                            // A read that returns nothing keeps the earlier serials.
                            if (current.aircraft.isNotEmpty() || current.battery.isNotEmpty()) rec.serials = current
                        } catch (e: Throwable) {}
                    }
                    // The route may only become known after the log started;
                    // copy it in while the flight is open.
                    if (rec.recording && routeId.isNotBlank()) {
                        rec.routeId = routeId
                        rec.wpFirst = wpFirst
                        rec.wpLast = wpLast
                        if (rec.routeName.isBlank()) rec.routeName = routeName
                    }
                    if (rec.recording && rec.batteryCycles == null && s.connected) {
                        rec.batteryCycles = MsdkSerials.cycles()
                    }
                    // Only a trustworthy GPS fix is drawn on the map track.
                    val lat = s.lat; val lon = s.lng
                    val realFix = s.connected && lat != null && lon != null && RadarStart.ok(lat, lon) && (s.gpsSatellites >= 4 || s.simulator)
                    // Returns the completed log only on the tick the flight ends, and null
                    // otherwise.
                    val finished = rec.feed(FlightReading.of(s, now))
                    // Only a take-off clears the track and the shot memory.
                    if (FlownTrail.clearAtTakeOff(wasRecording, rec.recording)) {
                        rec.shotsWatched = shotsWatching
                        MapTrack.clear(); WorkNow.lastShotMs = 0
                    }
                    if (realFix && s.flying && lat != null && lon != null) MapTrack.add(lat, lon, s.altitude, MapFacts.working(s.flying, RouteNow.status, RouteNow.wp, RouteNow.points.size, s.recording, WorkNow.lastShotMs, now, RouteNow.onLeg))
                        else if (realFix && trackWasFlying && !s.flying && lat != null && lon != null) MapTrack.add(lat, lon, s.altitude, false, true)
                    // Kept unchanged while disconnected, so the landing point is still added once
                    // the link returns.
                    if (s.connected) trackWasFlying = s.flying
                    if (finished != null) MapTrack.flush()
                    if (finished != null) {
                        // The finished log is stored before the checkpoint is cleared, so a crash
                        // between the two leaves a duplicate at worst rather than a lost flight.
                        store.add(finished); store.saveCurrent(null); SyncScheduler.runNow(app)
                    } else if (rec.recording && now - lastSave >= 30_000L) {
                        // Survive a crash mid-flight without writing every tick.
                        store.saveCurrent(rec.snapshot()); lastSave = now
                    } else if (!rec.recording) {
                        // The flight ended, retire the checkpoint.
                        store.saveCurrent(null)
                    }
                    // Polls every second while connected or recording, and every 5 s when idle.
                    d = if (s.connected || rec.recording) 1_000L else 5_000L
                } catch (t: Throwable) {
                    // Telemetry failing must never take the flight log down.
                }
                // Rescheduled even after an exception, so the loop never stops; the delay falls
                // back to 5 s when a tick fails.
                handler.postDelayed(this, d)
            }
        }
        // The first tick runs 2 s after start.
        handler.postDelayed(tick, 2_000L)
    }

    /** The aircraft position only while it is a real held fix, nulls otherwise. */
    private fun heldFix(app: App): Pair<Double?, Double?> = try {
        val s = app.aircraft.state()
        val lat = s.lat; val lon = s.lng
        // Uses the same fix rule as the map track: at least 4 satellites, unless simulated.
        if (s.connected && lat != null && lon != null && RadarStart.ok(lat, lon) && (s.gpsSatellites >= 4 || s.simulator)) lat to lon else null to null
    } catch (e: Throwable) { null to null }

    private fun shotLog(msg: String) {
        try { Log.i("HelmShots", msg) } catch (e: Throwable) {}
    }
}
