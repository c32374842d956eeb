package au.com.welvetro.mccsync

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.RectF
import android.view.Gravity
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.UUID
import kotlin.math.roundToInt

/**
 * The cockpit's flight and camera view: the aircraft's video (or the demo shot) with the frame
 * guides, AR marks, obstacle edges and compass over it; the top bar; the camera rail (settings,
 * photo or video, shutter, exposure, photo mode); zoom and focus; lenses; the thermal palette and
 * measuring; gimbal modes and PinPoints; the airspace verdict. RoutesActivity holds it and ticks it.
 */
internal class RoutesCamera(
    private val a: RoutesActivity,
    private val aircraft: () -> Aircraft,
    private val alerts: Alerts,
    private val say: (String) -> Unit,
) : FrameLayout(a) {
    private val d = resources.displayMetrics.density
    private fun px(v: Float) = (v * d).roundToInt()
    private val prefs = a.getSharedPreferences("ui", android.content.Context.MODE_PRIVATE)
    private val pins = PinStore(a)
    private val smooth = ArSmooth()
    private val told: (String?) -> Unit = { e -> e?.let { post { say(it) } } }

    /** The main camera's video, then the extra camera's picture-in-picture. */
    val video = SurfaceView(a)
    val extra = SurfaceView(a).apply { visibility = View.GONE }
    private val demo = ImageView(a).apply { scaleType = ImageView.ScaleType.CENTER_CROP; visibility = View.GONE }
    val guides = FrameGuides(a)
    val ar = ArOverlay(a, d)
    val edges = ObstacleEdgeView(a, d)
    val marks = CamMarks(a, d)
    val measure = ThermalMeasureView(a) { p, area ->
        if (p != null) aircraft().setThermalSpot(p.first, p.second, told)
        else if (area != null && area.size == 4) aircraft().setThermalArea(area[0], area[1], area[2], area[3], told)
    }
    val nav = NavDisplay(a, 1f).apply { multiModes = aircraft().p2Settings()?.multipleFlightModes }
    val battery = BatteryBarView(a)
    val palette = PaletteBar(a).apply { visibility = View.GONE }
    val zoom = ZoomSlider(a, d) { r -> aircraft().setZoom(r, told) }
    val focus = FocusSlider(a, d, FocusHand({ aircraft().cameraControls()?.focusMode },
        { m, done -> aircraft().setFocusMode(m, done) }, { v, done -> aircraft().setFocusRing(v, done) },
        { aircraft().focusRefusal() }, { post { say(it) } }))
    /** Top bar: flight status, system status, SD card, battery. */
    val flightStatus = word(); val system = word(); val card = word(); val charge = word()
    /** The readouts beside the compass: height, speed, climb, distance home, gimbal. */
    val readouts = word()
    val verdict = word().apply { visibility = View.GONE }
    /** The fly-safe notice's line; an Enhanced Warning Zone's unlock only where the GEO unlock is proven. */
    val flySafe = word().apply { visibility = View.GONE; setOnClickListener {
        if (Proven.GEO_UNLOCK && st.flySafe?.asksToUnlock() == true) aircraft().unlockEnhancedWarningZones(told) } }
    private val lenses = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL }
    private val rail = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.END }
    private val left = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
    /** The top bar with the flight-time bar; the verdict and fly-safe lines under the lens box. */
    private val head = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
    private val notices = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
    val modeBtn = button("Photo") { toggleMode() }
    val shutter = button("Shoot") { shoot() }
    val photoMode = button("Single") { nextPhotoMode() }
    val exposure = button("Auto") { step("mode", 1) }
    val evDown = button("EV-") { step("ev", -1) }
    val evUp = button("EV+") { step("ev", 1) }
    /** Burst count and the interval, shown in their photo modes. */
    val burst = button("Burst") { nextBurst() }
    val intervalDown = button("Int-") { interval(-1) }
    val intervalUp = button("Int+") { interval(1) }
    val spot = button("Spot") { measuring = if (measuring == "SPOT") null else "SPOT" }
    val region = button("Area") { measuring = if (measuring == "REGION") null else "REGION" }
    /** The thermal camera's digital zoom, stepped on by a tap. */
    val irZoom = button("IR") { aircraft().thermal()?.let { t -> aircraft().setThermalZoom(IrWords.nextZoom(t.zoom.orEmpty()), told) } }
    val pinBtn = button("PinPoint") { dropPin() }
    val lookBtn = button(GimbalModeRules.LOOK_AT) { lookAtPin() }
    private val gimbalBtns = GimbalModeRules.CHOICES.map { (label, type) -> button(label) { aircraft().gimbalReset(type, told) } }
    private var measuring: String? = null
    private var st = AircraftState()
    private var attached: android.view.Surface? = null
    private var extraAttached: android.view.Surface? = null

    init {
        setBackgroundColor(Color.BLACK)
        video.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(h: SurfaceHolder) {}
            override fun surfaceChanged(h: SurfaceHolder, f: Int, w: Int, hh: Int) {
                attached?.let { aircraft().detachCamera(it) }
                attached = h.surface; aircraft().attachCamera(h.surface, w, hh)
            }
            override fun surfaceDestroyed(h: SurfaceHolder) { attached?.let { aircraft().detachCamera(it) }; attached = null }
        })
        extra.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(h: SurfaceHolder) {}
            override fun surfaceChanged(h: SurfaceHolder, f: Int, w: Int, hh: Int) { extraAttached = h.surface; aircraft().attachExtra(h.surface, w, hh) }
            override fun surfaceDestroyed(h: SurfaceHolder) { extraAttached?.let { aircraft().detachExtra(it) }; extraAttached = null }
        })
        DemoShot.feed(a)?.let { f -> BitmapFactory.decodeFile(f.path)?.let { demo.setImageBitmap(it); demo.visibility = View.VISIBLE } }
        addView(video, LayoutParams(-1, -1))
        addView(demo, LayoutParams(-1, -1))
        for (v in listOf(guides, ar, edges, marks, measure)) addView(v, LayoutParams(-1, -1))
        addView(extra, LayoutParams(px(200f), px(112f), Gravity.BOTTOM or Gravity.START).apply { setMargins(px(8f), 0, 0, px(8f)) })

        // The top bar, with the flight-time bar under it.
        val top = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL; setBackgroundColor(0x99000000.toInt()); gravity = Gravity.CENTER_VERTICAL }
        top.addView(flightStatus, LinearLayout.LayoutParams(-2, -2))
        top.addView(system.apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(0, -2, 1f))
        for (v in listOf(card, charge)) top.addView(v, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = px(14f) })
        // The system caption centred on the bar between the flight status and the card.
        top.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            val (l, r) = TopBarCentre.pads(top.width, flightStatus.right, card.left, px(14f), system.paint.measureText(system.text.toString()).toInt())
            if (system.paddingLeft != l || system.paddingRight != r) post { system.setPadding(l, 0, r, 0) }
        }
        head.addView(top, LinearLayout.LayoutParams(-1, px(32f)))
        head.addView(battery, LinearLayout.LayoutParams(-1, px(14f)))
        addView(head, LayoutParams(-1, -2, Gravity.TOP))
        notices.addView(verdict, LinearLayout.LayoutParams(-2, -2).apply { gravity = Gravity.CENTER_HORIZONTAL })
        notices.addView(flySafe, LinearLayout.LayoutParams(-2, -2).apply { gravity = Gravity.CENTER_HORIZONTAL })
        addView(notices, LayoutParams(-2, -2, Gravity.TOP or Gravity.CENTER_HORIZONTAL))

        // The camera rail at the right edge, zoom and focus beside it; the lenses under the bar.
        rail.addView(palette, LinearLayout.LayoutParams(px(CamTiles.SIZE.toFloat()), px(120f)))
        for (b in listOf(modeBtn, shutter, photoMode, burst, intervalUp, intervalDown, exposure, evUp, evDown, spot, region, irZoom)) rail.addView(b, LinearLayout.LayoutParams(px(92f), px(40f)))
        rail.addView(button("Settings") { CameraSettingsDialog.show(a, aircraft(), st.videoMode == true) }, LinearLayout.LayoutParams(px(92f), px(40f)))
        addView(rail, LayoutParams(-2, -2, Gravity.END or Gravity.CENTER_VERTICAL).apply { marginEnd = px(CamTiles.RIGHT.toFloat()) })
        addView(zoom, LayoutParams(px(56f), px(220f), Gravity.END or Gravity.CENTER_VERTICAL).apply { marginEnd = px(104f) })
        addView(focus, LayoutParams(px(56f), px(220f), Gravity.END or Gravity.CENTER_VERTICAL).apply { marginEnd = px(164f) })
        addView(lenses, LayoutParams(-2, -2, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply { topMargin = px(LeftTiles.LENS_TOP.toFloat()) })

        // The left tiles: back to the map, PinPoints, gimbal modes.
        left.addView(MiniMark(a, true).apply { contentDescription = "Flight routes"; setOnClickListener { a.showCamera(false) } },
            LinearLayout.LayoutParams(px(LeftTiles.SIZE.toFloat()), px(LeftTiles.SIZE.toFloat())))
        for (b in listOf(pinBtn, lookBtn) + gimbalBtns) left.addView(b, LinearLayout.LayoutParams(px(150f), px(40f)))
        addView(left, LayoutParams(-2, -2, Gravity.START or Gravity.TOP).apply { setMargins(px(LeftTiles.LEFT.toFloat()), px(LeftTiles.FIRST_ROW.toFloat()), 0, 0) })

        // The compass with its readouts, bottom centre; a drag on it points the gimbal.
        val foot = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
        foot.addView(readouts, LinearLayout.LayoutParams(-2, -2))
        foot.addView(nav, LinearLayout.LayoutParams(px(NavDisplay.W.toFloat()), px(NavDisplay.H.toFloat())))
        addView(foot, LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        nav.setOnTouchListener { v, e ->
            if (e.actionMasked == MotionEvent.ACTION_UP) {
                // The gimbal scale runs from 35 degrees up (top) to straight down (bottom).
                val frac = (e.y / v.height.coerceAtLeast(1)).toDouble().coerceIn(0.0, 1.0)
                aircraft().setGimbalPitch(35.0 - frac * 125.0, told)
            }
            true
        }
        // A tap on the picture focuses there.
        video.setOnTouchListener { v, e ->
            if (e.actionMasked == MotionEvent.ACTION_UP) {
                // A tap just beside a small control goes to that control.
                TouchAssist.find(this, e.x + v.left, e.y + v.top, px(48f))?.let { it.performClick(); return@setOnTouchListener true }
                FlightHud.framePoint(e.x, e.y, v.width, v.height, ASPECT)?.let { (x, y) ->
                    marks.focus(e.x, e.y, false); aircraft().focusAt(x, y, told)
                }
            }
            true
        }
        palette.setOnClickListener {
            val t = aircraft().thermal() ?: return@setOnClickListener
            FlightHud.step(t.palettes, t.palette, 1)?.let { p -> aircraft().setPalette(p, told) }
        }
    }

    private fun word() = TextView(a).apply { setTextColor(Color.WHITE); textSize = 13f; setShadowLayer(3f, 0f, 1f, Color.BLACK) }
    private fun button(label: String, go: () -> Unit) = Button(a).apply {
        text = label; textSize = 11f; isAllCaps = false
        CockpitUi.style(this, CockpitUi.Kind.SECONDARY, d); setOnClickListener { go() }
    }

    private fun toggleMode() {
        val video = st.videoMode == true
        if (!CamTiles.mode(st.connected, st.recording).enabled) { say(CamTiles.mode(st.connected, st.recording).said); return }
        aircraft().setVideoMode(!video, told)
    }

    private fun shoot() {
        val air = aircraft()
        when {
            st.videoMode != true -> air.takePhoto { e -> post { if (e == null) alerts.photoTaken() else say(e) } }
            st.recording -> air.stopRecording(told)
            else -> air.startRecording(told)
        }
    }

    private fun nextBurst() {
        val m = aircraft().photoModes() ?: return
        val counts = m.burstCounts.map { it.toString() }
        (FlightHud.step(counts, m.burst?.toString(), 1) ?: counts.firstOrNull())?.let { aircraft().setBurstCount(it.toInt(), told) }
    }

    private fun interval(dir: Int) {
        val m = aircraft().photoModes() ?: return
        FlightHud.intervalStep(m.intervalS, dir, m.intervalMin, m.intervalMax)?.let { aircraft().setIntervalSeconds(it, told) }
    }

    private fun nextPhotoMode() {
        val m = aircraft().photoModes() ?: return
        FlightHud.step(m.modes, m.mode, 1)?.let { aircraft().setPhotoMode(it, told) }
    }

    /** Steps the exposure mode or the EV through the camera's own lists. */
    private fun step(what: String, dir: Int) {
        val c = aircraft().cameraControls() ?: return
        if (what == "mode") FlightHud.step(c.modes, c.mode, dir)?.let { aircraft().setExposureMode(it, told) }
        else FlightHud.step(c.evs, c.ev, dir)?.let { aircraft().setEv(it, told) }
    }

    private fun dropPin() {
        val all = pins.all()
        val p = Pins.drop(st, all, System.currentTimeMillis(), UUID.randomUUID().toString()) ?: return say("No position to drop a PinPoint at.")
        pins.save(all + p)
        say("${p.name} dropped.")
    }

    /** "View PinPoint": the aircraft turns to face the newest pin. */
    private fun lookAtPin() {
        GimbalModeRules.lookAtRefusal(st)?.let { say(it); return }
        val p = pins.all().lastOrNull() ?: return say("No PinPoint yet.")
        aircraft().lookAt(p.lat, p.lng, p.h, told)
    }

    /** One beat: every instrument and control from the aircraft's state. */
    fun update(s: AircraftState, route: CockpitRoute?, waypoint: Int, verdictLine: String?) {
        st = s
        val air = aircraft()
        val limits = air.flightLimits()
        val bs = air.batterySettings()
        // The top bar.
        flightStatus.text = TopBarWords.flightStatus(s.connected, s.flightMode, s.flying, s.motorsOn, s.homeState, s.homeSet,
            s.gpsSatellites, s.missionState == MissionState.EXECUTING, s.rcFlightMode, s.fcFlightMode).first
        system.text = TopBarWords.systemStatus(s.connected)
        card.text = CardWords.text(s)
        charge.text = FlightHud.battery(s.batteryPercent)
        battery.set(FlightHud.flightTimeBar(s, bs?.seriousPct, bs?.lowPct))
        verdict.text = verdictLine; verdict.visibility = if (verdictLine == null) View.GONE else View.VISIBLE
        val notice = s.flySafe?.takeIf { it.shown() }
        flySafe.text = notice?.line(); flySafe.visibility = if (notice == null) View.GONE else View.VISIBLE
        readouts.text = listOf("H ${FlightHud.height(s.altitude)}", "HS ${FlightHud.speed(s.horizontalSpeed)}",
            "VS ${FlightHud.climb(s.verticalSpeed)}", "D ${FlightHud.distance(s.distanceHome())}",
            "Gimbal ${FlightHud.gimbal(s.gimbalPitch)}").joinToString("   ")
        // The compass, with the next waypoint on it.
        val next = route?.points?.getOrNull(waypoint)
        nav.set(s, if (next != null) waypoint + 1 else -1, next?.lat, next?.lng, next?.h)
        // Frame guides and marks over the picture.
        val frame = RectF(0f, 0f, width.toFloat(), height.toFloat())
        // The tapes keep clear of the left tiles and of the focus and zoom columns.
        guides.room(left.right.toFloat(), minOf(focus.left, zoom.left).toFloat())
        val sources = air.videoSources()
        val lens = ArMath.lensOf(sources.firstOrNull { it.active }?.id) ?: "WIDE"
        val hfov = ArMath.focal35(s.model, lens, s.zoomRatio)?.let { ArMath.hfov(it, ASPECT) }
        val centre = CentreMark.which(prefs.getString(FrameGuideRules.CENTRE, null) ?: PfdAuto.style(s.model), lens) ?: "none"
        guides.set(frame, prefs.getString(FrameGuideRules.GRID, null) ?: "none", centre,
            FrameGuideRules.Attitude(s.pitch, s.roll, s.heading, s.gimbalYawRel, s.gimbalPitch, s.velNorth, s.velEast, s.verticalSpeed, hfov,
                PfdAuto.fpvParams(s.model, null, air.visionDirection(), ASPECT)),
            ASPECT, FrameGuideRules.gridColour(prefs.getString(FrameGuideRules.GRID_COLOUR, null)),
            pfd(s, limits?.maxAlt?.toDouble()))
        marks.set(lens, null, s.zoomRatio, lens == "WIDE", frame)
        val under = maxOf(head.bottom.toFloat(), marks.boxBottom()).toInt() + px(4f)
        (notices.layoutParams as LayoutParams).let { if (it.topMargin != under) { it.topMargin = under; notices.requestLayout() } }
        edges.set(s.obstacles, s.avoidance, s.obstacleLimits)
        ar.set(frame, arMarks(s, hfov), emptyList())
        // Zoom, focus and lenses.
        zoom.set(s.zoomGears, s.zoomRatio, s.connected && s.zoomGears.isNotEmpty())
        focus.set(air.focusRing())
        showLenses(sources)
        // Camera rail.
        modeBtn.text = if (s.videoMode == true) "Video" else "Photo"
        modeBtn.isEnabled = CamTiles.mode(s.connected, s.recording).enabled
        shutter.text = if (s.videoMode == true) (if (s.recording) "Stop" else "Record") else "Shoot"
        photoMode.text = air.photoModes()?.mode ?: "Single"
        photoMode.visibility = if (s.videoMode == true) View.GONE else View.VISIBLE
        val pm = air.photoModes()
        burst.text = "Burst ${pm?.burst ?: "--"}"
        burst.visibility = if (s.videoMode != true && pm?.mode == "BURST") View.VISIBLE else View.GONE
        intervalUp.text = "${FlightHud.secondsText(pm?.intervalS)} +"
        for (b in listOf(intervalUp, intervalDown)) b.visibility = if (s.videoMode != true && pm?.mode == "INTERVAL") View.VISIBLE else View.GONE
        val c = air.cameraControls()
        exposure.text = FlightHud.modeText(c?.mode)
        evUp.text = "EV ${FlightHud.evText(s.ev)} +"
        // Thermal: the palette bar and measuring.
        val t = air.thermal()
        palette.visibility = if (t != null) View.VISIBLE else View.GONE
        palette.palette = t?.palette
        spot.visibility = palette.visibility
        region.visibility = palette.visibility
        t?.zoom?.let { irZoom.text = "IR " + IrWords.zoomText(it) }
        irZoom.visibility = if (t?.zoom != null) View.VISIBLE else View.GONE
        measure.show(measuring, ThermalMeasure.content(width.toFloat(), height.toFloat(), ASPECT), false, t)
        // Gimbal modes and PinPoints.
        val tiles = LeftTiles.state(s.connected, !s.flying, false)
        pinBtn.isEnabled = tiles[LeftTiles.PIN]?.enabled == true
        gimbalBtns.forEach { it.visibility = if (GimbalModeRules.shown(s)) View.VISIBLE else View.GONE }
        val ex = air.extraCameras().isNotEmpty()
        extra.visibility = if (ex) View.VISIBLE else View.GONE
    }

    /** The tapes' values in the instrument units (speed, and height for the altitudes), with their metric twins. */
    private fun pfd(s: AircraftState, limitM: Double?): PfdData {
        val (per, speedUnit) = ChecklistUnits.speedUnit()
        val ft = ChecklistUnits.heightPer()
        return PfdData(s.horizontalSpeed?.times(per), speedUnit, s.windDms?.let { it / 10.0 * per }, null, s.verticalSpeed?.times(per),
            s.altitude?.times(ft), ChecklistUnits.heightUnit(), s.asl?.times(ft), limitM?.times(ft), s.returnHomeHeight?.times(ft),
            s.obstacles?.up, s.obstacles?.down, speedMs = s.horizontalSpeed, altM = s.altitude, limitM = limitM,
            rthM = s.returnHomeHeight?.toDouble(), climbMs = s.verticalSpeed)
    }

    /** The lens pills: a tap picks that lens; the IR one only where the camera has it. */
    private fun showLenses(src: List<VideoSource>) {
        if (lenses.childCount == src.size && src.indices.all { (lenses.getChildAt(it) as TextView).text == src[it].label }) {
            src.forEachIndexed { i, v -> LensPill.paint(lenses.getChildAt(i) as TextView, v.active, px(12f).toFloat()) }
            return
        }
        lenses.removeAllViews()
        for (v in src) {
            val pill = TextView(a).apply {
                text = v.label; gravity = Gravity.CENTER; setPadding(px(12f), px(4f), px(12f), px(4f))
                LensPill.paint(this, v.active, px(12f).toFloat())
                setOnClickListener { aircraft().selectVideoSource(v.id, told) }
            }
            // The label plus padding, never under the even share of the lens row.
            val w = PillFit.width(pill.paint.measureText(v.label), px(12f), px(LENS_ROW.toFloat()) / src.size)
            lenses.addView(pill, LinearLayout.LayoutParams(w, px(28f)).apply { marginEnd = px(6f) })
        }
    }

    /** PinPoints and home on the picture, eased from beat to beat. */
    private fun arMarks(s: AircraftState, hfov: Double?): List<ArOverlay.Mark> {
        val lat = s.lat ?: return emptyList(); val lng = s.lng ?: return emptyList()
        val f = hfov ?: return emptyList()
        val yaw = (s.heading ?: return emptyList()) + (s.gimbalYawRel ?: 0.0)
        val alt = s.altitude ?: 0.0
        val out = ArrayList<ArOverlay.Mark>()
        fun at(key: String, kind: String, tLat: Double, tLng: Double, tAlt: Double, label: String, colour: Int) {
            val q = ArMath.project(lat, lng, alt, yaw, s.gimbalPitch ?: 0.0, f, ASPECT, tLat, tLng, tAlt) ?: return
            val (x, y) = smooth.at(key, q)
            out += ArOverlay.Mark(kind, x, y, label, colour)
        }
        for (p in pins.all().filter { it.ar }) at(p.id, "pin", p.lat, p.lng, p.h, p.name, p.color)
        if (s.homeLat != null && s.homeLng != null) at("home", "home", s.homeLat, s.homeLng, 0.0, "H", Color.WHITE)
        return out
    }

    /** The NOTE pill's room: right of the left tiles, and the bottom of the status card it goes under. */
    fun noteRoom() = left.right to notices.bottom

    fun release() {
        attached?.let { aircraft().detachCamera(it) }; attached = null
        extraAttached?.let { aircraft().detachExtra(it) }; extraAttached = null
    }

    companion object {
        /** The video's frame, 16:9. */
        const val ASPECT = 16.0 / 9.0
        /** The lens row's width in dp, shared evenly by its pills. */
        const val LENS_ROW = 180
    }
}
