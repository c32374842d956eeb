package au.com.welvetro.mccsync

/** Shown when a route was planned above sea level, which the Helm
 *  cannot fly yet. */
const val ASL_NOT_YET = "Helm can't fly routes planned above sea level yet: fly this one with DJI Pilot 2, or plan it above take-off."

/**
 * This is the message for a cancelled route upload.
 */
const val UPLOAD_CANCELLED = "Route upload cancelled. Nothing was started."

/**
 * The whole run of a flight: preflight, the code-gated start on the server,
 * the launch sequence (set the return-to-home height, upload the kmz, start
 * the mission), then the calls a pilot makes in the air: pause, resume, stop,
 * return home. The simulator runs the same preflight and launch without the
 * server, the flight code or the flight log.
 *
 * Everything it reports is a callback.
 */
class RouteFlight(
    private val aircraft: Aircraft,
    private val server: FlightServer,
    private val io: (Runnable) -> Unit,       // runs off the main thread
    private val ui: (Runnable) -> Unit,       // hops back onto the main thread
    private val onStatus: (FlightStatus) -> Unit,
    // Messages for the pilot that are not a status change, such as a command
    // that didn't reach the aircraft.
    private val onNote: (String) -> Unit = {},
    private val now: () -> Long = { System.currentTimeMillis() },
    private val needsCode: Boolean = true,
) {

    var status: FlightStatus = FlightStatus.Idle; private set

    private var route: CockpitRoute? = null
    private var mission = ""
    private var rthSet = 0
    private var flightToken = ""
    var pilotName = ""
        private set
    private var ended = false        // log() sends at most one event per flight
    private var lastWaypoint = 0
    @Volatile var released: Boolean = false
        private set
    private var airborne = false     // once true, landed means the mission is over
    private var lastDji: Int? = null
    var track: RouteTrack? = null
        private set

    // When the aircraft was first seen landed and still; 0 while it isn't.
    private var stillSince = 0L

    /** Speaks to the pilot. */
    var say: (String) -> Unit = {}

    val complete: Boolean
        get() = completed

    var simulated: Boolean = false
        private set



    private var reported = 0
    private var completed = false

    @Volatile private var uploadCancelled = false
    // Counts uploads, so a result from an earlier upload is known and ignored.
    private var uploadSeq = 0

    /** Stop an upload in progress: nothing is started. */
    fun cancelUpload() {
        // Only an upload in progress can be cancelled; otherwise this does nothing.
        if (status is FlightStatus.Uploading) {
            uploadCancelled = true
            set(FlightStatus.Done(UPLOAD_CANCELLED))
        }
    }

    fun release() {                  // activity going away - stop firing to it
        released = true
        aircraft.offMission(missionHeard)
        aircraft.offWaypoint(waypointHeard)
    }

    // Posted to the main thread and dropped if the flight was released before it ran.
    private val missionHeard: (MissionState) -> Unit = { ms ->
        ui(Runnable { if (!released) onMission(ms) })
    }

    /** A point to start the route from instead of the first waypoint: the waypoint index and a value along it. */
    var breakPoint: Pair<Int, Double>? = null

    private val waypointHeard: (Int) -> Unit = { i ->
        ui(Runnable { if (!released) waypoint(i, null, null) })
    }

    init {
        // The listeners are kept in vals so that release() removes the same instances that were
        // added here.
        aircraft.onMission(missionHeard)
        aircraft.onWaypoint(waypointHeard)
    }

    /**
     * Feeds the track with the aircraft's position and moves the reported
     * waypoint on when the track's next point changes.
     */
    private fun waypoint(djiIndex: Int?, lat: Double?, lng: Double?,
                         h: Double? = null) {
        val r = route ?: return
        val t = track ?: return
        t.update(lat, lng, h)
        // Logged only when DJI reports a new index, not on every beat.
        if (djiIndex != null && djiIndex != lastDji) {
            lastDji = djiIndex
            runCatching {
                val dn = t.nextPoint(); val p = r.points.size
                val fl = Math.round(t.flownM()); val tot = Math.round(t.totalM)
                android.util.Log.i("HelmRoute",
                    "dji=$djiIndex next=$dn of=$p flown=${fl}/${tot} m")
            }
        }
        val next = t.nextPoint()
        // The reported waypoint follows the track's next point, not DJI's index.
        if (next == lastWaypoint) return
        lastWaypoint = next
        if (!simulated) CockpitFlightLog.waypoint(next)
        // Only a Flying status is refreshed; a Paused or Returning status keeps its place.
        if (status is FlightStatus.Flying) set(FlightStatus.Flying(next, r.points.size))
    }

    /**
     * The waypoint reached so far. It never goes back, and the whole route
     * counts as reached once the track is fully flown.
     */
    fun currentWaypoint(): Int {
        val rr = route ?: return 0
        run {
            val tt = track
            // The route counts as complete once 99.9% of the track is flown on the route, e.g. 999
            // m of 1000 m, even before the aircraft reports FINISHED.
            if (!completed && tt != null && tt.onRoute && tt.fraction() >= 0.999)
                completed = true
        }
        if (completed) {
            // Logged only on the first call after completion; later calls find reported already
            // equal.
            if (reported != rr.points.size)
                runCatching { android.util.Log.i("HelmRoute", "route complete: map told every waypoint reached") }
            reported = rr.points.size
            return reported
        }
        val tr = track
        val dji = if (tr != null && !tr.onRoute) {
            // Off the route, report 0 until DJI has reported a waypoint of 1 or more.
            if ((lastDji ?: 0) < 1) 0 else lastWaypoint
        } else lastWaypoint
        // Reported only ever grows, so the map never moves back a waypoint.
        if (dji > reported) {
            reported = dji
            runCatching {
                android.util.Log.i("HelmRoute", "map told waypoint $reported (on the route by ${if (track?.onRoute == true) "its legs" else "DJI"})")
            }
        }
        return reported
    }

    private fun newRun() { reported = 0; completed = false; RouteNow.onLeg = true }

    /** One telemetry beat: the landing, and which leg is live. */
    fun tick(s: AircraftState) {
        if (released) return
        // The still timer is cleared whenever there is nothing to land, so an old time can't end
        // the next run.
        if (route == null || !busy()) { stillSince = 0L; return }
        if (!s.connected) { stillSince = 0L; return } // landed doesn't mean anything with no link

        // Airborne latches: it stays true until the next run starts.
        if (s.flying || s.motorsOn) { airborne = true; stillSince = 0L }

        if (status is FlightStatus.Flying) {
            // Before take-off the track gets no position, only the DJI waypoint.
            val live = if (airborne) s.lat else null // position only counts once off the ground
            waypoint(s.djiWaypoint, live, if (airborne) s.lng else null, if (airborne) s.altitude else null)
            // Off a leg only when on the route but not on its current leg.
            RouteNow.onLeg = !(track?.onRoute == true && !track!!.onLegNow)
            RouteNow.set(route, status, currentWaypoint(), track?.fraction())
        }

        if (status is FlightStatus.Flying || status is FlightStatus.Paused
            || status is FlightStatus.Returning) {
            // Airborne is required so that an aircraft still sitting on the pad before take-off is
            // never read as having landed.
            if (airborne && s.landedAndStill()) {
                val t = now()
                if (stillSince == 0L) stillSince = t
                else if (t - stillSince >= LANDED_MS) {
                    stillSince = 0L
                    set(FlightStatus.Done("Landed. The motors have stopped."))
                    log("end", "landed")
                }
            }
        }
    }

    private fun set(s: FlightStatus) {
        // After release neither the status nor RouteNow changes and no callback fires.
        if (released) return
        status = s
        RouteNow.set(route, s, currentWaypoint(), track?.fraction())
        onStatus(s)
    }

    private fun fail(text: String) = set(FlightStatus.Failed(text))

    fun reset() {
        // A run in progress can't be reset; RouteNow is cleared only if it still shows this route.
        if (busy()) return
        status = FlightStatus.Idle
        if (RouteNow.id == route?.id) RouteNow.clear()
    }

    fun busy(): Boolean =
        status is FlightStatus.Working || status is FlightStatus.Uploading
                || status is FlightStatus.Flying || status is FlightStatus.Paused
                || status is FlightStatus.Returning

    // --------------------------------------------------------------- upload only

    /**
     * Send the file to the aircraft and stop there. No flight code, no RPIC
     * tick, nothing started. Refused while the aircraft is flying or already
     * running a route.
     */
    fun uploadOnly(r: CockpitRoute) {
        if (busy()) return
        val s = aircraft.state()
        // With no link, the pilot is shown the first preflight item.
        if (!s.connected) { fail(Preflight.run(s, r).first().text); return }

        // The file depends on the model, so wait until it is known.
        if (s.modelPending) {
            fail("Checking which aircraft and camera this is. Try again in a moment.")
            return
        }

        if (s.flying) {
            fail("The aircraft is flying. Sending a test route only works on the ground.")
            return
        }
        val busyOnBoard = setOf(MissionState.UPLOADING, MissionState.PREPARING,
            MissionState.ENTER_WAYLINE, MissionState.EXECUTING,
            MissionState.INTERRUPTED, MissionState.RECOVERING)
        // Any of these states means a mission is on board and running or paused.
        if (s.missionState in busyOnBoard) {
            fail("A route is already running on the aircraft. Stop it first.")
            return
        }

        val plane = Preflight.aircraftFor(s)
        if (plane.first == null) { fail(plane.second); return }

        val wpml = plane.first!!
        // Routes planned above sea level are refused unless they bring their own file.
        if (r.ownFile == null && r.asl()) {
            fail(ASL_NOT_YET)
            return
        }
        Pilot2Routes.block(r, wpml)?.let { fail(it); return }

        route = r
        mission = missionName(r.id)
        ended = true // there is no flight leg to log - this never starts the mission
        flightToken = ""
        pilotName = ""

        val file = fileFor(r, wpml)
        uploadCancelled = false
        val seq = ++uploadSeq
        set(FlightStatus.Uploading(0.0))
        aircraft.upload(mission, file,
            { frac -> ui(Runnable { if (status is FlightStatus.Uploading) set(FlightStatus.Uploading(frac.coerceIn(0.0, 1.0))) }) }) { err ->
            ui(Runnable {
                if (uploadCancelled || seq != uploadSeq) return@Runnable
                if (err != null) fail("The route didn't upload: $err")
                else set(FlightStatus.Done(UPLOAD_ONLY_DONE))
            })
        }
    }

    // --------------------------------------------------------------- flight

    fun start(r: CockpitRoute, flightCode: String, rpicTicked: Boolean) {
        if (busy()) return

        // The simulator has its own start: no code, no server, no log.
        if (aircraft.state().simulator) { startSimulated(r, rpicTicked); return }

        // Only the digits of the typed code count.
        val digits = flightCode.filter(Char::isDigit)
        // Without needsCode any number of digits is accepted and passed on as typed.
        if (needsCode && digits.length != 6) {
            fail(NO_CODE); return
        }

        if (!rpicTicked) { fail(NO_TICK); return }

        val s = aircraft.state()
        // Only blocking checks stop the start; non-blocking warnings let it through.
        Preflight.run(s, r).firstOrNull { !it.ok && it.blocking }?.let { fail(it.text); return }

        val plane = Preflight.aircraftFor(s)
        if (plane.first == null) { fail("This aircraft can't fly routes from Acme Helm."); return }
        val wpml = plane.first!!

        val rth = Preflight.rthFor(r, s)
        if (rth == null) { fail(Preflight.rthWhyNot(r, s)); return }

        // All run state is reset before the server call, so nothing from a previous route is seen
        // while the code is checked.
        route = r
        mission = missionName(r.id)
        ended = false
        lastWaypoint = 0
        track = RouteTrack(r.points.map { it.lat to it.lng }, legHeights(r))
        newRun()
        lastDji = null
        flightToken = ""
        pilotName = ""
        simulated = false
        airborne = false
        stillSince = 0L

        set(FlightStatus.Working(if (needsCode) "Checking flight code..." else "Starting..."))

        io(Runnable {
            val opened = try {
                server.start(
                    r.id, digits, true,
                    s.modelName + ", " + Preflight.rthWord(rth, s)
                )
            } catch (e: Exception) {
                // Any exception from the server is shown as no connection.
                FlightStart(error = NO_SERVER)
            }

            ui(Runnable {
                val token = opened.flight
                // A blank flight token is a refusal even when no error is given.
                if (opened.error != null || token.isNullOrBlank()) {
                    fail(opened.error ?: NO_SERVER); return@Runnable
                }
                flightToken = token
                pilotName = opened.pilot ?: ""
                // The flight log gets the token only when a code was needed.
                if (needsCode) CockpitFlightLog.flightToken = token
                CockpitFlightLog.routeName = r.name
                CockpitFlightLog.routeId = r.id
                // A new run: no waypoints logged yet.
                CockpitFlightLog.wpFirst = -1
                CockpitFlightLog.wpLast = -1
                launch(r, wpml, rth)
            })
        })
    }

    /**
     * The whole check-and-launch on the simulator: same preflight and RPIC
     * tick, no server call, no flight code, no log event.
     */
    fun startSimulated(r: CockpitRoute, rpicTicked: Boolean) {
        if (busy()) return

        if (!rpicTicked) { fail(NO_TICK); return }

        val s = aircraft.state()
        // The simulator must be reported on by the aircraft itself.
        if (!s.simulator) { fail(SIM_NOT_ON); return }

        Preflight.run(s, r).firstOrNull { !it.ok && it.blocking }?.let { fail(it.text); return }

        val plane = Preflight.aircraftFor(s)
        if (plane.first == null) { fail("This aircraft can't fly routes from Acme Helm."); return }
        val wpml = plane.first!!
        val rth = Preflight.rthFor(r, s)
        if (rth == null) { fail(Preflight.rthWhyNot(r, s)); return }

        route = r
        mission = missionName(r.id)
        ended = true                      // never opens a flight: there is no row to close
        lastWaypoint = 0
        track = RouteTrack(r.points.map { it.lat to it.lng }, legHeights(r))
        newRun()
        lastDji = null
        flightToken = ""
        pilotName = ""
        simulated = true
        // Same landing the real flight ends on.
        airborne = false
        stillSince = 0L

        launch(r, wpml, rth)
    }

    fun prepare(r: CockpitRoute) {
        if (busy()) return
        val s = aircraft.state()
        Preflight.run(s, r).firstOrNull { !it.ok && it.blocking }?.let { fail(it.text); return }
        val plane = Preflight.aircraftFor(s)
        if (plane.first == null) { fail("This aircraft can't fly routes from Acme Helm."); return }
        val wpml = plane.first!!
        // Prepare uploads but stops at Uploaded; rthSet keeps the height for go() to report to the
        // server.
        val rth = Preflight.rthFor(r, s) ?: run { fail(Preflight.rthWhyNot(r, s)); return }
        route = r
        mission = missionName(r.id)
        // A simulated prepare never logs an end event.
        ended = s.simulator
        lastWaypoint = 0
        track = RouteTrack(r.points.map { it.lat to it.lng }, legHeights(r))
        newRun()
        lastDji = null
        flightToken = ""
        pilotName = ""
        simulated = s.simulator
        airborne = false
        stillSince = 0L
        rthSet = rth
        launch(r, wpml, rth, startAfter = false)
    }

    /** Uploaded and ready: start the route. */
    fun go() {
        val r = route ?: return
        // Go only works from Uploaded.
        if (status != FlightStatus.Uploaded) return
        if (simulated) {
            // The simulator can go off between upload and go.
            if (!aircraft.state().simulator) { fail(SIM_WENT_OFF); return }
            begin(r); return
        }
        val s = aircraft.state()
        set(FlightStatus.Working("Starting..."))
        io(Runnable {
            // Go opens the flight with no code.
            val opened = try { server.start(r.id, "", true, s.modelName + ", " + Preflight.rthWord(rthSet, s)) }
                         catch (e: Exception) { FlightStart(error = NO_SERVER) }
            ui(Runnable {
                val token = opened.flight
                if (opened.error != null || token.isNullOrBlank()) { fail(opened.error ?: NO_SERVER); return@Runnable }
                flightToken = token
                pilotName = opened.pilot ?: ""
                if (needsCode) CockpitFlightLog.flightToken = token
                CockpitFlightLog.routeName = r.name
                CockpitFlightLog.routeId = r.id
                CockpitFlightLog.wpFirst = -1
                CockpitFlightLog.wpLast = -1
                begin(r)
            })
        })
    }

    private fun begin(r: CockpitRoute) {
        set(FlightStatus.Working("Starting route..."))
        // A break point is used only if it starts a leg: with 10 points that is index 0 to 8. It
        // also needs one wayline; a route with no own file counts as one.
        val fly = breakPoint.takeIf { it != null
            && it.first >= 0 && it.first < r.points.size - 1
            && (r.ownFile?.waylines ?: 1) == 1 } // only inside the route, and only for a single wayline
        fun started(err: String?) {
            ui(Runnable {
                if (err != null) fail("The aircraft didn't start the route: $err")
                else {
                    if (fly != null) say("Aircraft flies to break point.")
                    else say("Moving to start point.")
                    set(FlightStatus.Flying(fly?.first ?: 0, r.points.size))
                }
            })
        }
        if (fly != null) aircraft.startFrom(mission, fly.first, fly.second, ::started)
        else aircraft.start(mission, ::started)
    }

    // --------------------------------------------------------------- launch

    private fun launch(r: CockpitRoute, wpml: WpmlAircraft, rth: Int, startAfter: Boolean = true) {
        set(FlightStatus.Working(
            if (rth == 0) "Uploading..." else "Setting return home $rth m..."))

        // A height of 0 leaves the aircraft's return-home height as it is.
        fun height(then: (String?) -> Unit) {
            // A height of 0 skips the call and goes straight on.
            if (rth == 0) then(null) else aircraft.setReturnHomeHeight(rth, then)
        }

        height { heightError ->
            ui(Runnable {
                if (heightError != null)
                    fail("Return-home height not set: $heightError")
                else if (r.ownFile == null && r.asl()) {
                    fail(ASL_NOT_YET)
                } else {
                    val blocked = Pilot2Routes.block(r, wpml)
                    if (blocked != null) { fail(blocked); return@Runnable }
                    // The route's own file if it has one, else one built for this aircraft.
                    val file = fileFor(r, wpml)
                    // Cleared before each upload so that a cancel of an earlier upload can't
                    // swallow this one's result.
                    uploadCancelled = false
                    val seq = ++uploadSeq
                    set(FlightStatus.Uploading(0.0))
                    aircraft.upload(mission, file,
                        { frac -> ui(Runnable {
                            if (status is FlightStatus.Uploading) set(FlightStatus.Uploading(frac.coerceIn(0.0, 1.0)))
                        }) }) { uploadError ->
                            ui(Runnable {
                                // Cancelled by the pilot: leave the status the
                                // cancel put on screen, don't fail on top.
                                if (seq != uploadSeq) return@Runnable
                                if (uploadCancelled) { uploadCancelled = false; return@Runnable }
                                if (uploadError != null) fail("The route didn't upload: $uploadError")
                                else if (simulated && !aircraft.state().simulator) fail(SIM_WENT_OFF)
                                else if (!startAfter) set(FlightStatus.Uploaded)
                                else begin(r)
                            })
                        }
                }
            })
        }
    }

    /**
     * Follows the aircraft's mission state: flying, paused, or finished -
     * where the route's finish action decides between returning and done.
     */
    private fun onMission(s: MissionState) {
        val r = route ?: return
        when (s) {
            // Once Returning, mission states that would mean Flying or Paused are ignored.
            MissionState.ENTER_WAYLINE,
            MissionState.EXECUTING,
            MissionState.RECOVERING -> if (status !is FlightStatus.Returning)
                set(FlightStatus.Flying(lastWaypoint, r.points.size))
            MissionState.INTERRUPTED -> if (status !is FlightStatus.Returning) {
                // Announced only on the change into Paused, not on every repeat of INTERRUPTED.
                if (status !is FlightStatus.Paused) say("Task paused.")
                set(FlightStatus.Paused)
            }
            // Handled once: after this the status is Returning or Done, and neither passes this
            // check again.
            MissionState.FINISHED -> if (busy() && status !is FlightStatus.Returning) {
                lastWaypoint = r.points.size - 1
                track?.finish()
                completed = true
                RouteNow.finishedNow()
                val message = finishedText(r.finish)
                say(AlertRules.routeFinished(r.finish))
                // A null text means the finish action is a return home (see finishedText).
                if (message == null) set(FlightStatus.Returning)
                else set(FlightStatus.Done(message))
                log("end", "finished")
            }
            else -> {}
        }
    }

    private fun log(event: String, detail: String) {
        val r = route ?: return
        // Sends at most one event per run. Upload-only and simulated runs set ended up front, and
        // a run with no flight token never sends, so only a real flight that the server opened is
        // logged.
        if (ended || flightToken.isEmpty()) return
        // Set before the send is queued, so landing, FINISHED, stop and return home racing each
        // other still log once.
        ended = true

        val token = flightToken
        CockpitFlightLog.flightToken = ""  // one flight, one file - never the next
        CockpitFlightLog.routeName = ""
        CockpitFlightLog.routeId = ""
        // The end event is best effort: a failed send is dropped and the status on screen is not
        // touched.
        io(Runnable { try { server.log(r.id, token, event, detail) } catch (_: Exception) {} })
    }

    // --------------------------------------------------------------- in the air

    fun pause() {
        aircraft.pause { err ->
            ui(Runnable {
                // A pause that didn't reach the aircraft is not shown as Paused.
                if (err != null) {
                    onNote("Pause didn't reach the aircraft: $err - use the controller's pause button.")
                    return@Runnable
                }
                say("Flight route mission paused.")
                set(FlightStatus.Paused)
            })
        }
    }

    fun resume() {
        aircraft.resume { err ->
            ui(Runnable {
                if (err != null) {
                    onNote("Resume didn't reach the aircraft: $err")
                } else {
                    // Resume shows the last reported waypoint; with no route it shows nothing.
                    route?.let { set(FlightStatus.Flying(lastWaypoint, it.points.size)) }
                }
            })
        }
    }

    fun stop() {
        // Stop leaves the aircraft hovering.
        aircraft.stop(mission) { err ->
            ui(Runnable {
                if (err != null) {
                    onNote("Stop didn't reach the aircraft: $err - use the controller's pause button.")
                    return@Runnable
                }
                say("Task paused. Aircraft hovering.")
                set(FlightStatus.Done("Route stopped. Fly by hand, or press Return home."))
                log("stopped", "stopped by the pilot")
            })
        }
    }

    fun returnHome() {
        aircraft.returnHome { err ->
            ui(Runnable {
                if (err != null) {
                    onNote("Return home didn't reach the aircraft: $err - press the controller's return home button.")
                    return@Runnable
                }
                set(FlightStatus.Returning)
                // A pilot's return home closes the flight as stopped, like stop().
                log("stopped", "returned home by the pilot")
            })
        }
    }

    companion object {
        const val LANDED = "Landed. The motors have stopped."
        const val LANDED_MS = 1_500L
        const val NO_CODE =
            "Type the 6-digit flight code from your account. Get it in Mothership: Settings, Aircraft and sync, Get a flight code."

        const val NO_SERVER =
            "Couldn't reach Mothership. A route starts only once it confirms you're a pilot - check the internet and try again."
        const val NO_TICK =
            "Tick that you are the remote pilot in command and the area is clear."
        const val SIM_NOT_ON =
            "The simulator isn't confirmed on by the aircraft, so a simulated route can't start."
        const val SIM_WENT_OFF =
            "The simulator went off before the start. Nothing was started."
        const val UPLOAD_ONLY_DONE =
            "Route sent to the aircraft. Nothing was started and the motors did not run."

        // The kmz the aircraft is handed: the route's own file if it has one,
        // else one built for this aircraft.
        fun fileFor(r: CockpitRoute, wpml: WpmlAircraft): ByteArray =
            r.ownFile?.bytes ?: Wpml.kmz(r, wpml)

        // Point heights for the track, only for take-off and AGL height modes.
        fun legHeights(r: CockpitRoute): List<Double>? =
            if (r.heightMode == "takeoff" || r.heightMode == "agl")
                /**
                 * Other height modes give no heights.
                 */
                r.points.map { it.h } else null

        /**
         * The mission name on the aircraft: the route id cut to
         * A-Za-z0-9_- and at most 40 characters.
         */
        fun missionName(routeId: String): String =
            "cockpit-" + routeId.replace(Regex("[^A-Za-z0-9_-]"), "").take(40)

        /**
         * What the pilot is told when the route finishes, by finish action;
         * null when the aircraft returns home.
         */
        fun finishedText(finish: Int?): String? = when (finish) {
            // Any other value, null included, gives null, which onMission shows as Returning.
            1 -> "Route finished. The aircraft hovers at the last point - fly it by hand or press Return home."
            2 -> "Route finished. The aircraft lands at the last point."
            3 -> "Route finished. The aircraft goes back to the first point and hovers there - fly it by hand or press Return home."
            else -> null
        }
    }

}
