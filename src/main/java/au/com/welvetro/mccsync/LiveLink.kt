package au.com.welvetro.mccsync

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the cockpit's live link to Mothership (or a custom stream server) going:
 * posts live aircraft state and drives the camera stream.
 *
 * Runs entirely off the main thread on its own Handler.
 */
object LiveLink {

    private const val PREFS = "cockpit_live"
    /** Quiet period after a new stream address, during which start failures aren't reported. */
    private const val FIRST_LOGIN_GRACE_MS = 25_000L
    private const val NO_MCC = "Mothership can't be reached; trying again."

    @Volatile private var handler: Handler? = null
    @Volatile private var started = false
    @Volatile var front = false; private set
    private var streamStarted = false
    private var startedUrl: String? = null
    private var tryingSince = 0L
    private var lastStartFailAt = 0L
    @Volatile internal var lastPostAt = 0L
    @Volatile internal var warnSentKey: String? = null
    private var address: StreamAddress? = null
    private var addressAt = 0L
    private var failedAt = 0L
    /** When a new stream address arrived; starts the FIRST_LOGIN_GRACE_MS quiet period. */
    private var newLoginAt = 0L
    /**
     * These are the only values phase takes.
     */
    @Volatile var phase = "off"; private set  // off · waiting · position · streaming
    @Volatile var error = ""; private set
    /** True while we're streaming over RTMPS (encrypted) — shown to the user. */
    @Volatile var encrypted = false; private set
    private var aircraftSn = ""

    // Camera retarget requests from MCC: which camera we're streaming, the last
    // request answered and its result.
    @Volatile var streamCam = "LEFT_OR_MAIN"; private set
    @Volatile private var camAck = 0L
    @Volatile private var camAt = 0L
    @Volatile private var camResult = ""
    @Volatile private var camBusy = false
    /** When camBusy was set — self-recovers a camera change that never answered. */
    @Volatile private var camBusyAt = 0L
    @Volatile var camNotice = ""; private set
    @Volatile var camNoticeAt = 0L; private set
    // The main camera Front chose, and a camera that refused to switch (not retried
    // until the aircraft disconnects or Front chooses again).
    @Volatile private var followMain: String? = null
    @Volatile private var followRefused: String? = null
    /** When we last sent the full route points. */
    @Volatile private var routePtsAt = 0L
    /** Which route we last sent the full points for. */
    @Volatile private var routePtsId = ""

    fun isOn(ctx: android.content.Context): Boolean =
        ctx.getSharedPreferences(PREFS, 0).getBoolean("on", false)

    /** Operator has the camera choice locked. */
    fun camLocked(ctx: android.content.Context): Boolean =
        ctx.getSharedPreferences(PREFS, 0).getBoolean("cam_lock", false)
    fun setCamLocked(ctx: android.content.Context, on: Boolean) =
        ctx.getSharedPreferences(PREFS, 0).edit().putBoolean("cam_lock", on).apply()

    fun camBack(app: App) {
        handler?.post { app.aircraft.setLiveCamera("LEFT_OR_MAIN") { err ->
            if (err == null) { streamCam = "LEFT_OR_MAIN"; camAt = System.currentTimeMillis(); camNotice = "" } } }
    }

    /** Epoch-second where coverage begins (0 = from the beginning). */
    fun clearTrack(ctx: android.content.Context) =
        ctx.getSharedPreferences(PREFS, 0).edit().putLong("track_from", System.currentTimeMillis() / 1000).apply()
    fun trackFrom(ctx: android.content.Context): Long =
        ctx.getSharedPreferences(PREFS, 0).getLong("track_from", 0)

    fun setOn(ctx: android.content.Context, on: Boolean) {
        ctx.getSharedPreferences(PREFS, 0).edit().putBoolean("on", on).apply()
        // Switching on or off clears the last error shown to the user.
        error = ""
    }

    /** Remember Front's main camera choice and apply it on the live handler. */
    fun follow(app: App, main: String?) {
        // A repeated choice is ignored. A new one clears the remembered refusal, so every camera
        // may be tried again.
        if (main == null || main == followMain) return
        followMain = main; followRefused = null
        // Before start() there is no handler, so the choice is only remembered and is applied by
        // the next step.
        handler?.post { try { applyFollow(app) } catch (_: Throwable) {} }
    }

    /** Switch the stream camera to follow Front's choice, one change in flight at a
     *  time; the question of what to ask for is StreamFollow.ask. */
    private fun applyFollow(app: App) {
        val now = System.currentTimeMillis()
        // Only one camera change is in flight at a time. A change with no answer after 10 s stops
        // blocking, so a lost callback can't freeze camera following.
        if (camBusy && now - camBusyAt < 10_000) return
        val ctx: android.content.Context = app
        if (!isOn(ctx)) return
        if (App.store(ctx).pairing() == null && !LiveCustom.chosen(ctx)) return
        val ask = StreamFollow.ask(
            StreamFollow.want(followMain, StreamCam.choices(app.aircraft.extraCameras()).map { it.first }, followRefused),
            streamCam, app.aircraft.state().connected) ?: return
        camBusy = true; camBusyAt = now
        app.aircraft.setLiveCamera(ask) { err ->
            // Refusal is remembered so it isn't retried every tick;
            // LEFT_OR_MAIN is never recorded as a refusal.
            if (err == null) { streamCam = ask; camAt = System.currentTimeMillis() }
            else if (ask != "LEFT_OR_MAIN") followRefused = ask
            camBusy = false
        }
    }

    /** User-facing status line; the wording lives in [LiveWords]. */
    fun status(app: App): String {
        val ctx: android.content.Context = app
        return LiveWords.status(isOn(ctx), App.store(ctx).pairing() != null || LiveCustom.chosen(ctx),
            app.aircraft.state().connected, phase, encrypted, error,
            if (LiveCustom.chosen(ctx)) "your server (" + LiveCustom.shown(LiveCustom.url(ctx)) + ")" else App.store(ctx).liveTarget())
    }

    fun setFront(app: App, on: Boolean) {
        if (front == on) return
        front = on
        val h = handler ?: return
        h.post { try {
            if (on) {
                // Adopt a stream already flowing rather than start a second;
                // start fresh only if there isn't a good one.
                val s = app.aircraft.liveStatus()
                // A stream that is already flowing is kept. Otherwise any stream we started is
                // stopped and the start state reset, so step starts cleanly.
                if (s == null || !s.flowing()) {
                    if (streamStarted) app.aircraft.stopLive { }
                    streamStarted = false; startedUrl = null; tryingSince = 0
                }
                step(app)
            } else {
                // Stop the stream, then tell MCC we're behind.
                app.aircraft.stopLive { }
                // Going behind clears encrypted too, so the status no longer claims an encrypted
                // stream.
                streamStarted = false; startedUrl = null; tryingSince = 0; encrypted = false
                postBehind(app)
            }
        } catch (_: Throwable) {} }
    }

    /** Going behind: post a state saying we're neither in front nor streaming. */
    private fun postBehind(app: App) {
        val ctx: android.content.Context = app
        val pairing = App.store(ctx).pairing() ?: return
        if (!isOn(ctx)) return
        val state = app.aircraft.state()
        val obj = JSONObject().put("front", false).put("streaming", false).put("encrypted", false)
            .put("flying", state.flying).put("model", state.modelName)
        if (aircraftSn.isNotEmpty()) obj.put("aircraft_sn", aircraftSn)
        state.lat?.let { obj.put("lat", it) }; state.lng?.let { obj.put("lng", it) }
        LiveSim.strip(obj, state.simulator)
        try { MccClient(pairing, App.userAgent()).postLive(obj) } catch (_: Throwable) {}
    }

    /** Start the background poster. Call once. */
    fun start(app: App) {
        // A second call is a no-op, so only one loop thread ever runs.
        if (started) return
        started = true
        val t = HandlerThread("cockpit-live"); t.start()
        val h = Handler(t.looper); handler = h
        // The first tick runs after 3 s and later ticks every 2 s. The health watcher starts at
        // 3.5 s and checks every 500 ms.
        h.postDelayed(object : Runnable { override fun run() {
            try { step(app) } catch (_: Throwable) {}   // never let a bad tick kill the loop
            h.postDelayed(this, 2000)
        } }, 3000)
        // Posts early when the aircraft's health warnings change.
        h.postDelayed(object : Runnable { override fun run() {
            try {
                val st = app.aircraft.state()
                if (st.connected && isOn(app) && App.store(app).pairing() != null
                    && LiveExtras.early(warnSentKey, LiveExtras.key(st.health),
                        lastPostAt, System.currentTimeMillis())) step(app)
            } catch (_: Throwable) {}
            h.postDelayed(this, 500)
        } }, 3500)
    }

    /** While paused for RTSP, the loop doesn't start the live stream. */
    @Volatile private var rtspPaused = false
    /**
     * This forgets the started stream without stopping it, so after resuming the next start is a
     * fresh one.
     */
    fun pauseForRtsp(app: App) { rtspPaused = true; streamStarted = false; startedUrl = null }
    fun resumeAfterRtsp() { rtspPaused = false }

    /** Stop whatever we're streaming and drop the one-shot state, so a different
     *  source can take over cleanly. */
    private fun stopStream(app: App) {
        if (streamStarted) { app.aircraft.stopLive { }; streamStarted = false }
        tryingSince = 0; encrypted = false
    }

    /** Drive the stream toward a target. Checks the real [liveStatus] first and adopts
     *  an already-flowing stream. A stream we started to anywhere other than [url] is
     *  stopped and retargeted at [url]. A start that doesn't flow in time is stopped
     *  and retried on a later tick. */
    private fun cameraTo(app: App, url: String, now: Long, where: String, ours: Boolean = false, quietUntil: Long = 0) {
        // A stream we started to a different address is stopped first, so switching between the
        // custom server and Mothership retargets the stream instead of adopting the old one.
        if (streamStarted && startedUrl != url) stopStream(app)
        val live = app.aircraft.liveStatus()
        if (live != null && live.flowing()) { phase = "streaming"; return }
        phase = "position"
        // The quiet period is newLoginAt + FIRST_LOGIN_GRACE_MS. With a new address at t=0, it
        // lasts until 25_000 ms, and during it start failures stay unreported and timeouts are
        // shorter.
        val before = now < quietUntil
        if (!streamStarted) {
            // Within the quiet period, back off briefly after a failed start.
            if (before && now - lastStartFailAt < 3_000) return
            encrypted = ours && url.startsWith("rtmps://")
            tryingSince = now; streamStarted = true; startedUrl = url
            app.aircraft.startLive(url) { err ->
                if (err != null) {
                    streamStarted = false; lastStartFailAt = System.currentTimeMillis()
                    // The time is read again when the callback fires, so a start that fails after
                    // the quiet period ends is reported.
                    if (System.currentTimeMillis() >= quietUntil) error = "the camera didn't start ($err)"
                } else if (error.startsWith("the camera")) error = ""
            }
        } else if (now - tryingSince > (if (before) 6_000 else 15_000)) {
            app.aircraft.stopLive { } // didn't start — stop and let the next tick retry
            streamStarted = false; lastStartFailAt = now
            if (!before) error = "the camera picture isn't reaching $where yet; trying again."
        }
    }

    internal fun step(app: App) {
        val ctx: android.content.Context = app
        val pairing = App.store(ctx).pairing()
        val cockpitOn = isOn(ctx)
        val state = app.aircraft.state()
        AircraftInfo.note(state)
        // Clearing the serial makes it read again on the next connection, and a camera refused by
        // this aircraft becomes eligible again.
        if (!state.connected) { aircraftSn = ""; followRefused = null }
        // With the aircraft gone, put the stream camera back to the main one.
        if (!state.connected && streamCam != "LEFT_OR_MAIN") {
            camNotice = ""
            app.aircraft.setLiveCamera("LEFT_OR_MAIN") { err ->
                if (err == null) streamCam = "LEFT_OR_MAIN"
            }
        }
        // Where we stream to: MCC's address (we hold a pairing) or your own server if you've set one.
        val custom = if (LiveCustom.chosen(ctx)) LiveCustom.url(ctx) else null
        if ((pairing == null && custom == null) || !cockpitOn || !state.connected) {
            stopStream(app)
            phase = if (cockpitOn) "waiting" else "off"
            // Drop a stale MCC address only when MCC isn't our target.
            if (pairing == null) address = null
            return
        }

        applyFollow(app)

        val now = System.currentTimeMillis()
        // No pairing: stream straight to the custom server, nothing to post.
        if (pairing == null && custom != null) {
            cameraTo(app, custom, now, "your server"); return
        }

        // The serial is read once per connection. A read that throws counts as empty and is
        // retried on the next tick.
        if (aircraftSn.isEmpty()) aircraftSn = LiveSerial.clean(try { MsdkSerials.read().aircraft } catch (_: Throwable) { "" })
        val mcc = MccClient(pairing!!, App.userAgent())

        val live = app.aircraft.liveStatus()
        val streaming = live != null && live.flowing()
        val body = JSONObject()
            .put("flying", state.flying).put("streaming", streaming)
            .put("encrypted", streaming && encrypted)
            .put("model", state.modelName).put("front", front)
        // Flight-log coverage start, epoch seconds.
        trackFrom(ctx).takeIf { it > 0 }?.let { body.put("track_from", it) }
        // Video sources: id + label, and the current one.
        LiveSources.of(app.aircraft.videoSources()).takeIf { it.isNotEmpty() }?.let { srcs ->
            body.put("sources", JSONArray(srcs.map { JSONObject().put("id", it.first).put("label", it.second) }))
            LiveSources.current(app.aircraft.videoSources())?.let { body.put("source", it) }
        }
        if (aircraftSn.isNotEmpty()) body.put("aircraft_sn", aircraftSn)
        // Camera retarget: the cameras we have, the one we stream, its direction,
        // the last request answered and whether the choice is locked.
        var sources = app.aircraft.extraCameras()
        var dirs = app.aircraft.visionDirections()
        val choices = StreamCam.choices(sources, dirs)
        StreamFollow.report(body, true, false, choices, streamCam,
            StreamFollow.dir(streamCam, sources, dirs, app.aircraft.visionDirection()),
            camAck, camResult, camLocked(ctx))
        state.lat?.let { body.put("lat", it) }
        state.lng?.let { body.put("lng", it) }
        state.altitude?.let { body.put("alt", it) }
        state.heading?.let { body.put("heading", it) }
        state.horizontalSpeed?.let { body.put("speed", it) }
        state.batteryPercent?.let { body.put("battery", it) }
        state.homeLat?.let { body.put("home_lat", it) }
        state.homeLng?.let { body.put("home_lng", it) }
        if (state.connected) {
            body.put("satellites", state.gpsSatellites)
            body.put("gps_level", state.gpsLevel)
        }
        state.flightTimeLeftS?.let { body.put("time_left_s", it) }
        state.gimbalPitch?.let { body.put("gimbal_pitch", it) }
        state.gimbalYaw?.let { body.put("gimbal_yaw", it) }
        state.gimbalYawRel?.let { body.put("gimbal_yaw_rel", it) }
        state.gimbalRoll?.let { body.put("gimbal_roll", it) }
        // Lens and field of view of the active video source; video is 16:9, photo 4:3.
        val lens = ArMath.lensOf(app.aircraft.videoSources().firstOrNull { it.active }?.id)
        lens?.let { body.put("lens", it) }
        state.zoomRatio?.let { body.put("zoom", it) }
        // videoMode true gives 16/9 ≈ 1.778. False or null gives 4/3 ≈ 1.333.
        val aspect = if (state.videoMode == true) 16.0 / 9.0 else 4.0 / 3.0
        ArMath.focal35(state.model, lens, state.zoomRatio)?.let { focal ->
            body.put("focal35", focal)
            body.put("hfov", ArMath.hfov(focal, aspect))
            body.put("aspect", aspect)
        }
        LiveExtras.put(body, state, HeaderWords.now())
        // Send the route's full points when a new route appears, and once a minute after.
        val id = RouteNow.id
        // Full route points go out when a route id is first seen, then at most once every 60 s. An
        // empty id never sends them.
        val sendPts = id.isNotEmpty() && (id != routePtsId || now - routePtsAt >= 60_000)
        if (sendPts) { routePtsId = id; routePtsAt = now }
        MapFacts.liveRoute(body,
            MapFacts.working(state.flying, RouteNow.status, RouteNow.wp,
                RouteNow.points.size, state.recording, WorkNow.lastShotMs,
                now, RouteNow.onLeg),
            id, RouteNow.status, RouteNow.wp, RouteNow.pct, RouteNow.points, RouteNow.heightMode, sendPts)
        // These are recorded before posting, so the 500 ms health watcher compares against what
        // this tick sends. They are recorded even if the post gets no reply.
        warnSentKey = LiveExtras.key(if (state.connected) state.health else emptyList())
        lastPostAt = System.currentTimeMillis()
        // Stripping happens after everything is added, so no later field can bring simulator data
        // back.
        LiveSim.strip(body, state.simulator) // only post real aircraft positions to MCC
        val reply = mcc.postLiveReply(body)
        if (reply == null) {
            error = NO_MCC
            if (custom != null && front && !rtspPaused) cameraTo(app, custom, now, "your server")
            return
        }
        // Only the unreachable message is cleared here, so any other error stays shown.
        if (error == NO_MCC) error = ""
        // Apply a newly raised camera request, one change at a time.
        var cs: StreamCam.Req? = StreamCam.parse(reply)
            ?.takeIf { it.n > camAck && (!camBusy || now - camBusyAt >= 10_000) }
        cs?.let { c ->
            val notYet = StreamCam.decide(false, c, choices.map { it.first }, streamCam,
                camLocked(ctx), camAt, now)
            // A declined request is acknowledged at once with the reason. An accepted one is
            // acknowledged only when the camera callback answers, with "ok" or "failed".
            if (notYet != "ok") { camAck = c.n; camResult = notYet }
            else {
                camBusy = true; camBusyAt = now
                app.aircraft.setLiveCamera(c.id) { err ->
                    if (err == null) { streamCam = c.id; camAt = System.currentTimeMillis(); camResult = "ok"
                        camNotice = StreamCam.notice(c.by, c.id); camNoticeAt = camAt
                    } else camResult = "failed"
                    camAck = c.n; camBusy = false
                }
            }
        }

        if (!front) {
            // Not in front: our stream idles.
            if (streamStarted || streaming) { app.aircraft.stopLive { }; streamStarted = false; startedUrl = null; encrypted = false }
            phase = "position"; return
        }
        // While paused, state is still posted above, but no stream is started.
        if (rtspPaused) { phase = "position"; return }

        // A chosen custom server is used even while paired; the Mothership address is not fetched.
        if (custom != null) { cameraTo(app, custom, now, "your server"); return }
        // An already flowing stream is adopted as is, without needing a stream address.
        if (streaming) { phase = "streaming"; return }
        phase = "position"
        // Fetch the RTMPS address from MCC; refresh every 10 minutes, retry a minute after a failure.
        val a = address
        // The address is fetched when none is held or when it is older than 600_000 ms (10 min).
        if (a == null || now - addressAt > 600_000L) {
            // The 60 s wait after a failure applies only when no address is held. A stale address
            // is refetched on every tick.
            if (a == null && now - failedAt < 60_000L) return
            val ok = when (val r = mcc.cockpitStream()) {
                is CockpitResult.Ok -> r.value
                is CockpitResult.Failed -> { error = r.message; failedAt = now; return }
                is CockpitResult.Revoked -> { error = "this controller was disconnected from Mothership."; failedAt = now; return }
            }
            // A changed address brings a fresh quiet period.
            if (address?.rtmps != ok.rtmps) newLoginAt = now
            address = ok; addressAt = now; failedAt = 0L
        }
        val target = address ?: return
        cameraTo(app, target.rtmps, now, "Mothership", ours = true, quietUntil = newLoginAt + FIRST_LOGIN_GRACE_MS)
    }
}
