/*
 * Draws a heading-up compass dial and, unless compassOnly is set, flanking speed, altitude,
 * vertical-speed, obstacle and gimbal readouts from one AircraftState. set() stores the state and
 * the next-waypoint fields and invalidates, and onDraw reads them on the next pass. Every
 * coordinate comes from companion constants in an abstract layout box, multiplied by dp(). All
 * text goes through outlined(), which strokes a dark outline under the glyphs and can record
 * on-screen text bounds. The companion placement helpers are pure functions in layout units that
 * keep the per-side avoidance words clear of the home mark.
 */
package au.com.welvetro.mccsync

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Heading-up compass dial with the obstacle band, home / RC / waypoint markers and the
 * velocity vector, flanked by the speed column on the left and the vertical-speed,
 * obstacle and altitude column on the right, plus the gimbal pitch bar.
 */
class NavDisplay(context: Context, private val scale: Float) : View(context) {

    /**
     * The setter invalidates only on a real change. When true, onDraw stops after the dial and the
     * aircraft glyph, and draws the gimbal bar only if a pitch is present.
     */
    var compassOnly = false
        set(v) { if (field != v) { field = v; invalidate() } }

    /** When non-null, every text drawn without a canvas transform is recorded with its bounds. */
    var drawnTexts: MutableList<Pair<String, RectF>>? = null

    /**
     * Passed unchanged to PerceptionRules.sides on every draw; null is a valid value.
     */
    var multiModes: Boolean? = null

    /** Next waypoint's planned altitude (m) — drives the up/down arrow beside its number. */
    private var wpH: Double? = null
    /**
     * onDraw treats a non-null bearing from FlightHud.onCompass for these coordinates as meaning
     * that they and the aircraft position are set, and unwraps all four with !!.
     */
    private var wpLat: Double? = null
    private var wpLng: Double? = null

    /**
     * Replaced whole by set(). Until the first set() call the dial draws from a default
     * AircraftState.
     */
    private var st = AircraftState()

    /**
     * Density times the constructor scale, so with density 2 and scale 1.5 the 44.8 dial radius
     * becomes 134.4 px.
     */
    private val dpScale = resources.displayMetrics.density * scale
    private fun dp(v: Float) = v * dpScale

    private val outline = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Its stroke width is set on each draw to the band thickness, and it is stroked on the mid
     * radius so it fills exactly from the inner edge to the rim.
     */
    private val band = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(217, 0, 0, 0); style = Paint.Style.STROKE
    }
    private val disc = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(189, 0, 0, 0); style = Paint.Style.FILL
    }
    /**
     * Dash and gap lengths go through dp, so the dotted pattern scales with the rest of the
     * layout.
     */
    private val dotted = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(102, 255, 255, 255); style = Paint.Style.STROKE
        strokeWidth = dp(0.6f)
        pathEffect = DashPathEffect(floatArrayOf(dp(0.8f), dp(1.6f)), 0f)
    }
    private val tick = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; strokeWidth = dp(0.8f) }
    /**
     * letter is used for every third tick (the cardinals), number for the others.
     */
    private val letter = text(7.6f, Color.WHITE, 900, Paint.Align.CENTER)
    private val number = text(4.8f, Color.WHITE, 700, Paint.Align.CENTER)
    private val headingText = text(10.5f, GREEN, 800, Paint.Align.CENTER)
    private val headingTick = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = GREEN; strokeWidth = dp(1f) }
    private val me = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.FILL }
    private val apas = text(6.4f, Color.WHITE, 900, Paint.Align.CENTER)
    private val rcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = BLUE; style = Paint.Style.FILL }
    private val rcEdge = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = dp(0.8f)
    }
    private val vector = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; strokeWidth = dp(1.2f); strokeCap = Paint.Cap.ROUND
    }
    private val wpPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = WP_BLUE; style = Paint.Style.STROKE; strokeWidth = dp(0.9f); strokeJoin = Paint.Join.ROUND
    }
    private val wpNum = text(7.6f, WP_BLUE, 800)
    private val wpDist = text(7.6f, Color.WHITE, 800, Paint.Align.CENTER)
    /**
     * Colour is overwritten for each obstacle shape before it is drawn.
     */
    private val shade = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    /**
     * Its colour is changed for every side word, so it never keeps one fixed colour.
     */
    private val na = text(5.2f, RED, 900, Paint.Align.CENTER)
    private val rimArc = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val small = text(8.2f, Color.WHITE)
    private val smallR = text(8.2f, Color.WHITE, align = Paint.Align.RIGHT)
    private val big = text(20.5f, GREEN).apply { textScaleX = 0.74f }
    private val bigR = text(20.5f, GREEN, align = Paint.Align.RIGHT)
    private val unitG = text(5.6f, GREEN, 800)
    private val unitGR = text(5.6f, GREEN, 800, Paint.Align.RIGHT)
    private val tiny = text(5.6f, Color.argb(217, 255, 255, 255), 700, Paint.Align.RIGHT)
    private val wpText = text(5.6f, 0xFF22D3EE.toInt(), 700)
    private val gimbalAngle = text(7.6f, YELLOW, 800, Paint.Align.RIGHT)
    private val bar = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(153, 85, 85, 85); style = Paint.Style.FILL
    }
    private val barTick = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; strokeWidth = dp(0.8f) }
    private val gimbalPtr = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = BLUE; style = Paint.Style.FILL }
    private val hatch = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val redSmall = text(6.4f, RED, 800, Paint.Align.LEFT)
    private val yellowSmall = text(7.0f, YELLOW, 800)
    private val windPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = Color.WHITE }

    /**
     * -1 means no waypoint. The waypoint number, distance and climb arrow are drawn only when this
     * is above 0.
     */
    private var wpNo = -1

    /** Draws text with a dark outline underneath, recording its bounds when requested. */
    private fun outlined(c: Canvas, t: String, x: Float, y: Float, p: Paint) {
        // Bounds are recorded only with an identity matrix, so the rotated dial labels are left
        // out and every recorded rect is in view coordinates. For a centred string 20 px wide at x
        // 100, the rect spans 90 to 110; top and bottom are the baseline plus ascent (negative)
        // and plus descent.
        drawnTexts?.takeIf { c.matrix.isIdentity }?.let { list ->
            val w = p.measureText(t)
            val left = when (p.textAlign) {
                Paint.Align.RIGHT -> x - w
                Paint.Align.CENTER -> x - w / 2f
                else -> x
            }
            list.add(t to RectF(left, p.ascent() + y, w + left, p.descent() + y))
        }
        // The outline copies size, typeface and alignment from p, then drops the shadow so only
        // the fill pass casts one. The stroke is drawn first so the fill sits on top of it.
        outline.set(p)
        outline.clearShadowLayer()
        outline.style = Paint.Style.STROKE
        outline.strokeWidth = dp(1f)
        outline.color = OUTLINE
        c.drawText(t, x, y, outline)
        c.drawText(t, x, y, p)
    }

    /**
     * Size is in layout units and goes through dp. Every text paint made here also gets a soft
     * dark drop shadow.
     */
    private fun text(size: Float, color: Int, weight: Int = 800, align: Paint.Align = Paint.Align.LEFT): Paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = dp(size)
            this.color = color
            typeface = HelmFont.of(context, weight)
            textAlign = align
            setShadowLayer(dp(1.2f), 0f, dp(0.6f), 0x99000000.toInt())
        }

    /**
     * Calling set(s) alone resets the waypoint to its defaults, which hides every waypoint element
     * until a later call supplies one again.
     */
    fun set(
        s: AircraftState,
        nextNo: Int = -1,
        nextLat: Double? = null,
        nextLng: Double? = null,
        nextH: Double? = null
    ) {
        st = s
        wpNo = nextNo; wpLat = nextLat; wpLng = nextLng; wpH = nextH
        invalidate()
    }

    /**
     * Bearings run clockwise from straight up, with screen y pointing down: deg 0 gives (cx, cy -
     * r) and deg 90 gives (cx + r, cy).
     */
    private fun at(cx: Float, cy: Float, deg: Double, r: Float): Pair<Float, Float> {
        val rad = Math.toRadians(deg); return (cx + (sin(rad) * r).toFloat()) to (cy - (cos(rad) * r).toFloat())
    }

    /**
     * Draw order sets the layering: disc and band, then obstacle shadows, then side words and
     * markers, then the aircraft glyph on top. The instrument columns follow only when compassOnly
     * is false.
     */
    override fun onDraw(c: Canvas) {
        val cx = dp(CX)
        val cy = dp(CY)
        val R = dp(RADIUS)
        val inner = dp(BAND_IN)
        // Folds any heading into [0, 360), so -30 becomes 330. A null heading draws the dial as if
        // facing north.
        val headDeg = ((st.heading ?: 0.0) % 360.0 + 360.0) % 360.0

        // disc + obstacle band + two dotted range rings
        c.drawCircle(cx, cy, inner, disc)
        // Band thickness is the gap between the rim R and the inner radius.
        band.strokeWidth = R - inner
        c.drawCircle(cx, cy, (R + inner) / 2f, band)
        c.drawCircle(cx, cy, dp(RING1), dotted)
        c.drawCircle(cx, cy, dp(RING2), dotted)

        // heading ticks every 30°, with cardinal letters and numerals on the mid-band
        val labelRay = (R + inner) / 2f
        for (i in 0 until 12) {
            // Each tick turns against the heading: at heading 90 the N tick sits at -90 (left) and
            // E sits at the top.
            val a = i * 30.0 - headDeg
            val (x1, y1) = at(cx, cy, a, R - dp(2.2f))
            val (x2, y2) = at(cx, cy, a, R)
            c.drawLine(x1, y1, x2, y2, tick)
            // Non-cardinal ticks show tens of degrees, so 30° reads "3" and 120° reads "12".
            val txt = when (i * 30) {
                0 -> "N"; 90 -> "E"; 180 -> "S"; 270 -> "W"
                else -> (i * 3).toString()
            }
            val p = if (i % 3 == 0) letter else number
            // The canvas is rotated about the centre so each label faces outward along its
            // bearing. Subtracting half of (ascent + descent) centres the glyphs vertically on the
            // mid-band radius.
            c.save(); c.rotate(a.toFloat(), cx, cy)
            outlined(c, txt, cx, cy - labelRay - (p.ascent() + p.descent()) / 2f, p)
            c.restore()
        }

        val hd = st.heading
        // Shows "--" both when the heading is null and when the formatter returns null.
        val hv = if (hd != null) P2Numbers.heading(hd) ?: "--" else "--"
        outlined(c, hv, cx, dp(HEADING_BASE), headingText)
        // Green lubber line from under the heading figure down to the top of the rim.
        c.drawLine(cx, dp(HEADING_TICK_TOP), cx, cy - R, headingTick)

        // obstacle shadows and rim arcs; hidden entirely while any side reads OFF
        val obs = st.obstacles
        val sides = PerceptionRules.sides(st.avoidance, st.fcFlightMode, multiModes, st.model)
        // Each side maps to a (word, colour) pair. Any OFF hides all shadows and the up/down
        // hatch. Every side whose word is not "TOF" goes into fullHidden: its slices are skipped
        // and UP/DOWN show alertNum(0.0) instead of a reading.
        val anyOff = sides.values.any { (w, _) -> w == "OFF" }
        val fullHidden = sides.filterValues { (w, _) -> w != "TOF" }.keys
        val ol = st.obstacleLimits
        if (obs != null && !anyOff) {
            // Warn and brake distances fall back to 6 m and 3 m when no limits are reported.
            val rW = ol.warnH ?: 6.0
            val rB = ol.brakeH ?: 3.0
            val minR = dp(6.2400002f)
            for (sh in PerceptionRules.shapes(obs.slices, rW, rB, PerceptionRules.senseM(st.model))) {
                if (sideOf(sh.slice) in fullHidden) continue
                // Canvas arcs start at 3 o'clock, so 90 is subtracted to put slice 0 at the top.
                // Each slice spans 10°, so slice 9 starts at 3 o'clock.
                val a0 = sh.slice * 10f - 90f
                if (sh.band) {
                    // The wedge's inner radius grows with distance, capped at 16 m, so nearer
                    // obstacles fill more of the disc. At 8 m it is 6.24 + 29.36 × 0.5 = 20.92
                    // layout units.
                    val w = minR + (inner - minR) * ((sh.metres / 16.0).toFloat().coerceIn(0f, 1f))
                    shade.color = sh.color
                    val p = Path()
                    // The path goes clockwise along the inner edge, then back counter-clockwise on
                    // radius w, and closes into an annular sector.
                    p.arcTo(RectF(cx - inner, cy - inner, cx + inner, cy + inner), a0, 10f, true)
                    p.arcTo(RectF(cx - w, cy - w, cx + w, cy + w), a0 + 10f, -10f, false)
                    p.close()
                    c.drawPath(p, shade)
                } else {
                    rimArc.color = sh.color
                    rimArc.strokeWidth = dp(2f)
                    // The rim arc is inset 1 dp inside the band's inner edge so its 2 dp stroke
                    // stays on the disc.
                    c.drawArc(RectF(cx - inner + dp(1f), cy - inner + dp(1f), cx + inner - dp(1f), cy + inner - dp(1f)), a0, 10f, false, rimArc)
                }
            }
        }

        // per-side avoidance word, placed clear of the home mark
        val homeRel = FlightHud.homeOnCompass(st)
        val homeDist = st.distanceHome()
        for ((side, deg) in listOf("FRONT" to 0.0, "RIGHT" to 90.0, "BACK" to 180.0, "LEFT" to 270.0)) {
            // Sides with no entry in the rule map get no word.
            val (txt, col) = sides[side] ?: continue
            // r is the radial distance and dx the sideways offset, both in layout units. The
            // offset is applied along (cos, sin) of the side angle, at right angles to the radius:
            // it moves FRONT's word right and RIGHT's word down, matching the across axis in
            // homeGap.
            val (r, dx) = wordPlace(deg, homeRel, homeDist)
            val (x, y) = at(cx, cy, deg, dp(r))
            val rad = Math.toRadians(deg)
            na.color = col
            outlined(c, txt, x + (cos(rad) * dp(dx)).toFloat(), y + (sin(rad) * dp(dx)).toFloat() - (na.ascent() + na.descent()) / 2f, na)
        }

        // home mark along the home bearing, scaled by distance
        val dh = FlightHud.homeOnCompass(st)
        val dhd = st.distanceHome()
        if (dh != null && dhd != null) {
            // At 8 m home sits at 17.8 layout units from the centre; from 16 m on it sits on the
            // band's inner edge.
            val (hx, hy) = at(cx, cy, dh, dp(homeRadius(dhd)))
            HomeMark.draw(c, hx, hy, dp(HOME_R))
        }

        // remote controller position
        if (FlightHud.rcShown(st)) {
            val b = FlightHud.onCompass(st, st.rcLat, st.rcLng)
            if (b != null) {
                // Unlike home, the RC dot can reach R - 3 dp, into the band, once it is 16 m or
                // more away. A non-null bearing is taken to mean all four coordinates are present.
                val n = (min(1.0, Preflight.distanceM(st.lat!!, st.lng!!, st.rcLat!!, st.rcLng!!) / 16.0) * (R - dp(3f))).toFloat()
                val (px, py) = at(cx, cy, b, n)
                c.drawCircle(px, py, dp(3f), rcPaint)
                c.drawCircle(px, py, dp(3f), rcEdge)
            }
        }

        // velocity vector, length by ground speed
        val vb = FlightHud.velocityOnCompass(st)
        if (vb != null) {
            val speed = hypot(st.velNorth ?: 0.0, st.velEast ?: 0.0)
            // Length is at least 5 dp and reaches 5 + 29.6 = 34.6 layout units at speed 15, just
            // inside the band. At 7.5 it is 19.8.
            val vl = (min(1.0, speed / 15.0) * (inner - dp(6f)) + dp(5f)).toFloat()
            val (vx, vy) = at(cx, cy, vb, vl)
            c.drawLine(cx, cy, vx, vy, vector)
        }

        // next waypoint as a down triangle
        val wpb = FlightHud.onCompass(st, wpLat, wpLng)
        if (wpb != null) {
            val dw = Preflight.distanceM(st.lat!!, st.lng!!, wpLat!!, wpLng!!)
            // The waypoint marker stops at the outer dotted ring once it is 16 m or more away.
            val nL = (min(1.0, dw / 16.0) * dp(RING2)).toFloat()
            val (wx, wy) = at(cx, cy, wpb, nL)
            downTriangle(c, wx, wy, dp(3f))
        }

        // aircraft glyph at the centre
        c.drawPath(Path().apply {
            // The glyph always points up because the dial is heading-up.
            moveTo(cx, cy - dp(6.5f)); lineTo(cx + dp(4.2f), cy + dp(3.5f))
            lineTo(cx, cy + dp(1.6f)); lineTo(cx - dp(4.2f), cy + dp(3.5f)); close()
        }, me)
        // The avoidance word appears under the glyph only when the avoidance type maps to a word.
        st.avoidance?.type?.let { P2Numbers.avoidWord(it) }?.let { outlined(c, it, cx, cy + dp(12f), apas) }

        if (compassOnly) {
            // the gimbal bar is still drawn in compass-only mode
            if (st.gimbalPitch != null) drawGimbalBar(c)
            return
        }

        // LEFT: wind speed, and a wind arrow when any wind is reported
        val wind = P2Numbers.speed(st.windDms?.let { it / 10.0 }, InstrumentUnits.kind("speed")).first
        small.color = FlightHud.windColor(st.windWarning)
        outlined(c, "WS $wind", dp(LEFT_X), dp(TOP_BASE), small)
        // -1 is opaque white. small is shared with other text, so the wind colour must not carry
        // over.
        small.color = -1 // restore
        FlightHud.windDeg(st.windDirection)?.takeIf { (st.windDms ?: 0) > 0 }?.let { wd ->
            // +180 turns the reported FROM bearing into the direction the wind blows to
            val ax = dp(LEFT_X) + small.measureText("WS 00.0 ") + dp(3f)
            val ay = dp(TOP_BASE) - dp(3f)
            // The arrow is drawn pointing up before rotating. With wind from 90 and heading 0 the
            // rotation is 270, so the arrow points left (west).
            c.save(); c.rotate((wd + 180.0 - headDeg).toFloat(), ax, ay)
            // windPaint's style, colour and width are set on every draw, so no earlier state leaks
            // in.
            windPaint.color = FlightHud.windColor(st.windWarning); windPaint.style = Paint.Style.STROKE
            windPaint.strokeWidth = dp(1.1f); windPaint.strokeCap = Paint.Cap.ROUND
            c.drawLine(ax, ay - dp(3.2f), ax, ay + dp(3.2f), windPaint)
            c.drawLine(ax, ay - dp(3.2f), ax - dp(1.8f), ay - dp(1.2f), windPaint)
            c.drawLine(ax, ay - dp(3.2f), ax + dp(1.8f), ay - dp(1.2f), windPaint)
            c.restore()
        }

        // horizontal speed: caption and unit on two lines, big figure beside them
        val speed = P2Numbers.speed(st.horizontalSpeed, InstrumentUnits.kind("speed"))
        outlined(c, "SPD", dp(LEFT_X), dp(BIG_BASE) - dp(8.5f), unitG)
        outlined(c, speed.second, dp(LEFT_X), dp(BIG_BASE) - dp(1.5f), unitG)
        outlined(c, speed.first, dp(SPD_X), dp(BIG_BASE), big)

        // waypoint distance, number, triangle and climb/descend arrow
        if (wpb != null && wpNo > 0) {
            val dw = Preflight.distanceM(st.lat!!, st.lng!!, wpLat!!, wpLng!!)
            outlined(c, FlightHud.distance(dw, InstrumentUnits.kind("distance")).replace(" ", ""), dp(WP_X), dp(WP_DIST_BASE), wpDist)
            val num = String.format(Locale.ROOT, "%02d", wpNo)
            // Centres the number plus a 12 dp allowance for the triangle and arrow on WP_X.
            val numX = dp(WP_X) - (wpNum.measureText(num) + dp(12f)) / 2f
            outlined(c, num, numX, dp(WP_NUM_BASE), wpNum)
            downTriangle(c, numX + wpNum.measureText(num) + dp(4.5f), dp(WP_NUM_BASE) - dp(2.6f), dp(2.6f))
            // arrow only when the waypoint is at least a metre above or below
            val dh = wpH?.let { w -> st.altitude?.let { w - it } }
            if (dh != null && abs(dh) >= 1.0) {
                val ax = numX + wpNum.measureText(num) + dp(4.5f) + dp(6f)
                val t = dp(WP_NUM_BASE) - dp(5.6f); val b = dp(WP_NUM_BASE)
                // vector is shared with the velocity line, so its width is narrowed here and put
                // back to 1.2 dp below, keeping later draws unchanged.
                vector.strokeWidth = dp(0.9f)
                c.drawLine(ax, t, ax, b, vector)
                if (dh > 0) {
                    c.drawLine(ax, t, ax - dp(1.6f), t + dp(1.8f), vector)
                    c.drawLine(ax, t, ax + dp(1.6f), t + dp(1.8f), vector)
                } else {
                    c.drawLine(ax, b, ax - dp(1.6f), b - dp(1.8f), vector)
                    c.drawLine(ax, b, ax + dp(1.6f), b - dp(1.8f), vector)
                }
                vector.strokeWidth = dp(1.2f)
            }
        }

        // In full mode the bar is always drawn, even without a pitch reading.
        drawGimbalBar(c)

        // right column: vertical speed and the up/down obstacle bar
        val bTop = dp(BAR_TOP); val bBot = dp(BAR_BOTTOM)
        outlined(c, P2Numbers.speed(st.verticalSpeed, InstrumentUnits.kind("speed"), 1).first + " VS", dp(RIGHT_END), dp(TOP_BASE), smallR)
        c.drawRect(dp(VBAR_X), bTop, dp(VBAR_X) + dp(BAR_W), bBot, bar)
        // Centre tick crossing the vertical bar; the UP hatch sits above it and DOWN below.
        c.drawLine(dp(VBAR_X) - dp(1f), (bTop + bBot) / 2f, dp(VBAR_X) + dp(BAR_W) + dp(1f), (bTop + bBot) / 2f, barTick)

        for ((key, sensor) in listOf("UP" to obs?.up, "DOWN" to obs?.down)) {
            // The UP label sits near the top of the bar, the DOWN label at the bottom.
            val labelY = if (key == "UP") bTop + dp(6.5f) else bBot - dp(0.5f)
            if (key in fullHidden) {
                outlined(c, ChecklistUnits.alertNum(0.0), dp(VBAR_X) + dp(BAR_W) + dp(BAR_W), labelY, redSmall)
                continue
            }
            // Obstacles.shown gates the reading, and the sensor is then unwrapped with !!, so
            // shown must imply a non-null value.
            if (anyOff || !Obstacles.shown(sensor)) continue
            val sensorValue = sensor!!
            // UP fills the 5 dp above the bar's centre and DOWN the 5 dp below it.
            val cY = (bTop + bBot) / 2f; val top = if (key == "UP") cY - dp(5f) else cY; val bot = if (key == "UP") cY else cY + dp(5f)
            // hatch colour: red inside the brake distance, yellow inside the warn distance
            val wm = if (key == "UP") ol.warnUp else ol.warnDown
            val bm = if (key == "UP") ol.brakeUp else ol.brakeDown
            // With default limits, 2.5 m is red, 4 m yellow and 10 m a translucent yellow.
            hatch.color = when { sensorValue <= (bm ?: 3.0) -> RED; sensorValue <= (wm ?: 6.0) -> YELLOW; else -> Color.argb(153, 255, 204, 0) }
            c.drawRect(dp(VBAR_X) - dp(1.5f), top, dp(VBAR_X) + dp(BAR_W) + dp(1.5f), bot, hatch)
            outlined(c, ChecklistUnits.alertNum(sensorValue), dp(VBAR_X) + dp(BAR_W) + dp(BAR_W), labelY, redSmall)
        }

        // altitude: big figure, caption and unit after it, ASL underneath
        val alt = P2Numbers.height(st.altitude, InstrumentUnits.kind("height"), 3)
        outlined(c, alt.first, dp(ALT_X), dp(BIG_BASE), big)
        // The caption's x follows the measured width of the altitude figure, so it shifts as the
        // digits change.
        val aok = dp(ALT_X) + big.measureText(alt.first) + dp(6f)
        outlined(c, "ALT", aok, dp(BIG_BASE) - dp(8.5f), unitG)
        outlined(c, alt.second, aok, dp(BIG_BASE) - dp(1.5f), unitG)
        // Right-aligned at RIGHT_END, like the vertical-speed line.
        outlined(c, P2Numbers.height(st.asl, InstrumentUnits.kind("height"), 4).first + " ASL", dp(RIGHT_END), dp(ASL_BASE), smallR)

        // home mark and distance under the vertical bar
        dhd?.let { d ->
            val x = dp(VBAR_X) + dp(BAR_W) / 2f; val y = dp(HOME_Y)
            HomeMark.draw(c, x, y, dp(3.4f))
            outlined(c, FlightHud.distance(d, InstrumentUnits.kind("distance")).replace(" ", ""), x + dp(5f), y + dp(2.6f), yellowSmall)
        }
    }

    /** Gimbal pitch bar with quarter ticks, a pointer and the pitch figure above it. */
    private fun drawGimbalBar(c: Canvas) {
        // Quarter ticks run from the top (fraction 0) to the bottom (fraction 1) of the bar.
        val top = dp(BAR_TOP); val bot = dp(BAR_BOTTOM); val x = dp(GBAR_X)
        c.drawRect(x, top, x + dp(BAR_W), bot, bar)
        for (f in floatArrayOf(0f, 0.25f, 0.5f, 0.75f, 1f)) {
            val y = top + (bot - top) * f
            c.drawLine(x, y, x + dp(BAR_W), y, barTick)
        }
        // The scaled value is used as a fraction of bar height measured from the top. No pointer
        // is drawn when gimbalScale returns null.
        FlightHud.gimbalScale(st.gimbalPitch)?.let { y0 ->
            val y = (top + (bot - top) * y0).toFloat()
            // A five-point pointer left of the bar with its tip 0.5 dp from the bar edge, plus a
            // line across the bar at the same y.
            c.drawPath(Path().apply {
                moveTo(x - dp(0.5f), y); lineTo(x - dp(4f), y - dp(2.4f))
                lineTo(x - dp(7f), y - dp(2.4f)); lineTo(x - dp(7f), y + dp(2.4f))
                lineTo(x - dp(4f), y + dp(2.4f)); close()
            }, gimbalPtr)
            c.drawLine(x, y, x + dp(BAR_W) + dp(1.5f), y, barTick)
        }
        // The pitch figure is right-aligned just left of the bar, near its top.
        outlined(c, FlightHud.gimbal(st.gimbalPitch), x - dp(1.5f), top + dp(5f), gimbalAngle)
    }

    private fun downTriangle(c: Canvas, x: Float, y: Float, r: Float) {
        // Stroked with wpPaint, so only the outline shows. The top edge is 0.8 r above y and the
        // apex 0.9 r below it.
        c.drawPath(Path().apply { moveTo(x - r, y - r * .8f); lineTo(x + r, y - r * .8f); lineTo(x, y + r * .9f); close() }, wpPaint)
    }

    /**
     * Which horizontal side a 10° slice belongs to: FRONT covers slice angles -45°→45°,
     * RIGHT 45°→135°, BACK 135°→225°, anything else LEFT.
     */
    private fun sideOf(slice: Int): String {
        // Adding 45 shifts the side boundaries to the slice start angles: slice 4 (40°) gives 85,
        // which is FRONT; slice 5 gives 95, which is RIGHT; slice 13 gives 175, which is also
        // RIGHT.
        val centre = slice * 10 + 45
        return when (centre % 360 / 90) {
            0 -> "FRONT"; 1 -> "RIGHT"; 2 -> "BACK"; else -> "LEFT"
        }
    }

    companion object {
        // layout in an abstract 330×112 box, scaled by dp()
        const val W = 330; const val H = 112
        const val LEFT_X = 40f; const val ALT_X = 226f; const val SPD_X = 62f
        const val BAR_TOP = 39f; const val BAR_BOTTOM = 86f; const val BIG_BASE = 69.8f
        const val VBAR_X = 215f; const val GBAR_X = 110f; const val BAR_W = 4f; const val RIGHT_END = 290f
        const val ASL_BASE = 85f
        const val HOME_R = 4f; const val HOME_Y = 100f
        const val CX = 165f; const val CY = 62.8f; const val RADIUS = 44.8f; const val DIAL = 89.6f
        const val HEADING_BASE = 9.6f; const val HEADING_TICK_TOP = 11.8f; const val TOP_BASE = 46f
        const val WP_X = 126f; const val WP_NUM_BASE = 31.5f; const val WP_DIST_BASE = 21f
        const val BAND_IN = 35.6f; const val RING1 = 15.6f; const val RING2 = 24.8f
        // side-word placement: preferred radius, search range and half-size of a word
        const val WORD_R = 27.8f; const val WORD_R_MIN = 13f; const val WORD_R_MAX = 32.6f
        const val WORD_HALF_W = 6.5f; const val WORD_HALF_H = 3f

        val OUTLINE = Color.argb(153, 0, 0, 0)
        val WP_BLUE = 0xFF2E9BF5.toInt()
        val GREEN = 0xFF00EE8B.toInt()
        val YELLOW = 0xFFFFCC00.toInt()
        val BLUE = 0xFF00C8F8.toInt()
        val RED = 0xFFE01828.toInt()

        /** Radius of the home mark on the dial: 16 m and beyond sits on the band's inner edge. */
        fun homeRadius(distM: Double): Float =
            (min(1.0, distM / 16.0) * BAND_IN).toFloat()

        /** Clearance between a side word's box and the home mark; 99 when home is unknown. */
        fun homeGap(sideDeg: Double, along: Float, homeRel: Double?, homeDist: Double?, across: Float = 0f): Float {
            // The home mark's centre and the word box's centre are placed in layout units relative
            // to the dial centre. The result is the distance from home to the nearest point of the
            // unrotated 13 × 6 word box, minus the home mark radius.
            if (homeRel == null || homeDist == null) return 99f
            val hr = homeRadius(homeDist)
            val h = Math.toRadians(homeRel)
            val s = Math.toRadians(sideDeg)
            val hx = sin(h) * hr
            val hy = -cos(h) * hr
            val wx = sin(s) * along + cos(s) * across
            val wy = -cos(s) * along + sin(s) * across
            // Negative means overlap. Home dead ahead at 16 m or more, with FRONT's word at 27.8,
            // gives 7.8 - 3 = 4.8, then 4.8 - 4 = 0.8.
            return (hypot(max(0.0, abs(hx - wx) - WORD_HALF_W), max(0.0, abs(hy - wy) - WORD_HALF_H)) - HOME_R).toFloat()
        }

        /** Whether a side word's box fits fully inside the inner disc. */
        fun wordInside(sideDeg: Double, along: Float, across: Float): Boolean {
            // Tests the box corner farthest from the centre. For FRONT, along 27.8 gives
            // hypot(6.5, 30.8) ≈ 31.5, which fits; along 32.6 exceeds 35.6 and does not.
            val s = Math.toRadians(sideDeg)
            val x = sin(s) * along + cos(s) * across
            val y = -cos(s) * along + sin(s) * across
            return hypot(abs(x) + WORD_HALF_W, abs(y) + WORD_HALF_H) <= BAND_IN
        }

        /**
         * Radius and sideways offset for a side word: the preferred radius if it clears home,
         * else the nearest radius along the axis that does, else the nearest offset position.
         */
        fun wordPlace(sideDeg: Double, homeRel: Double?, homeDist: Double?): Pair<Float, Float> {
            // A gap of at least 0.5 keeps the preferred spot, as in homeGap's 0.8 example.
            if (homeGap(sideDeg, WORD_R, homeRel, homeDist) >= 0.5f) return WORD_R to 0f
            // 98 steps cover radii 13.0 to 32.6 in 0.2 steps. coerceAtMost stops float drift from
            // passing the maximum.
            val steps = ((WORD_R_MAX - WORD_R_MIN) / 0.2f).roundToInt()
            var best: Float? = null
            for (i in 0..steps) {
                val r = (i * 0.2f + WORD_R_MIN).coerceAtMost(WORD_R_MAX)
                // The first pass stays on the axis and accepts only radii that fit in the disc and
                // clear home. The nearest to WORD_R wins, and on a tie the strict < keeps the
                // smaller radius.
                if (wordInside(sideDeg, r, 0f) && homeGap(sideDeg, r, homeRel, homeDist) >= 0.5f &&
                    (best == null || abs(r - WORD_R) < abs(best - WORD_R))
                ) {
                    best = r
                }
            }
            if (best != null) return best to 0f
            var out = WORD_R to 0f
            // The second pass is a 0.4 grid of radii and sideways offsets from -12 to 12, keeping
            // the point nearest (WORD_R, 0) that fits and clears home.
            val steps2 = ((WORD_R_MAX - WORD_R_MIN) / 0.4f).roundToInt()
            var bestD = Float.MAX_VALUE
            for (i in 0..steps2) {
                for (j in -30..30) {
                    val r = (i * 0.4f + WORD_R_MIN).coerceAtMost(WORD_R_MAX)
                    val a = j * 0.4f
                    if (wordInside(sideDeg, r, a)) {
                        val dd = hypot(r - WORD_R, a)
                        if (dd < bestD && homeGap(sideDeg, r, homeRel, homeDist, a) >= 0.5f) {
                            out = r to a
                            bestD = dd
                        }
                    }
                }
            }
            // If no grid point qualifies, the preferred on-axis spot is returned even though it
            // overlaps home.
            return out
        }
    }
}
