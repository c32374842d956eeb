/*
 * A transparent, non-interactive view that draws composition guide lines inside a picture rect
 * and, depending on the centre mode, one of two primary-flight-display overlays. set() stores the
 * rect, modes, attitude and PFD data, aims a set of eased values at the new samples and requests a
 * redraw. onDraw steps every eased value with a time-based factor, maps the grid segments from
 * unit fractions into the rect, then draws the chosen PFD layout. room(), keepOut and covers limit
 * where the tapes, ASL readout and attitude lines may go. aslBox, wsBox and speedLabelLeft are
 * written during drawing for outside code to read. The paints are shared and changed between
 * steps, so each step resets the colour, alpha, width and shadow it depends on.
 */
package au.com.welvetro.mccsync

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Region
import android.graphics.Typeface
import android.os.Build
import android.view.View

import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Composition guides drawn over the picture rect, plus the DJI-style PFD
 * overlays (M30: speed/altitude tapes, attitude and flight-path ball;
 * M4: flight-path symbol). The grid lines come from [FrameGuideRules].
 */
class FrameGuides(context: Context) : View(context) {
    /**
     * Screen density, multiplied into every dp-sized stroke, offset and shadow radius.
     */
    private val d = resources.displayMetrics.density
    private var frame = RectF()                 // picture rect, view coords
    private var grid = "none"
    private var centre = "none"
    private var gridColour = Color.WHITE
    private var aspect = 4.0 / 3.0              // the recorded frame's ratio
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.BUTT
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val word = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = HelmFont.of(context, 800)
    }
    private val labelFace: Typeface = HelmFont.of(context, 800)
    private val LABEL = 0xFFCFF7E4.toInt()
    // Rects the ASL readout must not overlap.
    var keepOut: List<RectF> = emptyList(); set(v) { if (v != field) { field = v; invalidate() } }
    // Rects the attitude lines are clipped out of.
    var covers: List<RectF> = emptyList(); set(v) { if (v != field) { field = v; invalidate() } }
    /**
     * Filled at the end of drawPfd; it keeps its last value on frames where the readouts are not
     * drawn.
     */
    val aslBox = RectF()                        // ASL readout bounds
    val wsBox = RectF()                         // WS readout bounds
    // The room the tapes may use, in view px.
    private var roomL = 0f; private var roomR = Float.MAX_VALUE
    private var roomT = 0f

    private val speedTape = DjiTape(DjiTape.Spec.SPEED)
    private val altTape = DjiTape(DjiTape.Spec.ALT)
    private val valueFace: Typeface = HelmFont.of(context, 500)

    init {
        isClickable = false
        isFocusable = false
        // On older API levels, hardware rendering draws shadow layers only for text, so this
        // software layer lets the black halo show on lines and rects too.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    private var att: FrameGuideRules.Attitude? = null
    private var pfd: PfdData? = null
    private val outline = Paint(Paint.ANTI_ALIAS_FLAG)
    private var ballShown = true
    // Exponential ease toward the latest sample; step() reports whether it
    // is still moving so the view keeps redrawing only while needed.
    private class Ease { var shown: Double? = null; var target: Double? = null
        /**
         * The first sample, or a null one, snaps shown straight to the target so nothing eases in
         * from nothing; later samples only move the target.
         */
        fun to(v: Double?) { target = v; if (shown == null || v == null) shown = v }
        fun step(k: Double): Boolean {
            // With no target the value is idle; with no shown value it jumps to the target and
            // reports idle. Otherwise shown covers fraction k of the gap: shown 0, target 10, k
            // 0.47 gives 4.7, and it reports moving until the gap is 0.001 or less.
            val t = target ?: return false; val s = shown ?: return false.let { shown = t; false }
            shown = s + (t - s) * k; return abs(t - shown!!) > 0.001 }
    }
    private val ePitch = Ease(); private val eRoll = Ease()
    private val eFx = Ease(); private val eFy = Ease()
    private val eSpd = Ease(); private val eAlt = Ease()
    private var lastFrame = 0L
    /**
     * Easing time constant in ms: a 16 ms frame gives k = 1 - exp(-16/25), about 0.47.
     */
    private val TAU_MS = 25.0
    private val ATT_CONFIRMED = true
    var speedLabelLeft = 0f                     // screen x left of the speed tape labels

    // Text with a stroked outline drawn beneath it.
    private fun outlined(cv: Canvas, t: String, x: Float, y: Float, p: Paint) {
        // Copies the text paint but strips its shadow and restrokes it at 1dp, so the outline
        // matches size, face and alignment; it is drawn first so the fill lies on top.
        outline.set(p)
        outline.clearShadowLayer()
        outline.style = Paint.Style.STROKE
        outline.strokeWidth = 1f * d
        outline.color = NavDisplay.OUTLINE
        cv.drawText(t, x, y, outline)
        cv.drawText(t, x, y, p)
    }

    /**
     * The clear room (view px) for the tapes: [l, r] horizontally and
     * [t] as the top limit.
     */
    fun room(l: Float, r: Float, t: Float = 0f) {
        // Redraws only when a limit actually changes.
        if (l != roomL || r != roomR || t != roomT) {
            roomL = l; roomR = r; roomT = t; invalidate()
        }
    }

    fun set(r: RectF, g: String, c: String, a: FrameGuideRules.Attitude?,
            pictureAspect: Double, gridCol: Int = Color.WHITE, p: PfdData? = null) {
        // An unchanged call returns early, so repeated identical samples neither retarget the
        // eases nor trigger a redraw.
        if (r == frame && g == grid && c == centre && a == att
            && gridCol == gridColour && p == pfd && pictureAspect == aspect) return
        // The rect is copied, so later changes by the caller to its own RectF do not move the
        // guides.
        frame = RectF(r); grid = g; centre = c; att = a
        aspect = pictureAspect; gridColour = gridCol; pfd = p
        ePitch.to(a?.pitch); eRoll.to(a?.roll)
        // In the m30_pfd mode the ball position comes from PfdBall and a null result hides the
        // ball. Other modes use FrameGuideRules.flightPath with the recorded aspect. In both, a
        // missing position eases toward the centre (0, 0).
        if (c == "m30_pfd") {
            val kin = djiBall(a, r.width(), r.height())
            ballShown = kin != null
            eFx.to(kin?.first ?: 0.0); eFy.to(kin?.second ?: 0.0)
        } else {
            val fx = a?.let { FrameGuideRules.flightPath(it, aspect) }
            eFx.to(fx?.first ?: 0.0); eFy.to(fx?.second ?: 0.0)
        }
        eSpd.to(p?.speedMs); eAlt.to(p?.altM)
        postInvalidateOnAnimation()
    }

    override fun onDraw(cv: Canvas) {
        if (frame.width() <= 0) return
        if (grid != "none" || centre != "none") {
            val now = System.nanoTime() / 1_000_000
            // Elapsed ms since the last frame. The first frame after idle assumes 16 ms, and the
            // gap is clamped to 0..200 ms; at 200 ms k is about 0.9997, so a long stall snaps the
            // values to target.
            val dt = if (lastFrame == 0L) 16.0 else (now - lastFrame).coerceIn(0, 200).toDouble()
            lastFrame = now
            val k = 1.0 - Math.exp(-dt / TAU_MS)
            var moving = false
            // All six eases advance every frame, even those the current mode does not draw.
            for (e in listOf(ePitch, eRoll, eFx, eFy, eSpd, eAlt))
                if (e.step(k)) moving = true
            val shadow = Color.argb(0x99, 0, 0, 0)   // every rule/readout: black halo
            line.color = gridColour
            line.strokeWidth = 1f * d
            line.setShadowLayer(1.5f * d, 0f, 0f, shadow)
            fill.color = Color.WHITE
            fill.setShadowLayer(1.5f * d, 0f, 0f, shadow)
            word.setShadowLayer(1.5f * d, 0f, 0f, shadow)
            val l = frame.left; val t = frame.top; val w = frame.width(); val h = frame.height()
            for (s in FrameGuideRules.lines(grid))
                // Each segment holds start and end points as fractions of the rect: (0.5, 0, 0.5,
                // 1) becomes a vertical line through the middle from the top edge to the bottom
                // edge.
                cv.drawLine(l + s[0] * w, t + s[1] * h, l + s[2] * w, t + s[3] * h, line)
            val cx = frame.centerX(); val cy = frame.centerY()
            if (centre == "m30_pfd") drawPfd(cv, cx, cy, w, h)
            if (centre == "m4_pfd") drawPfdM4(cv, cx, cy, w, h)
            // Animation continues only in the two PFD modes while any ease is still moving.
            // Otherwise lastFrame is reset, so the next redraw starts again from the assumed 16
            // ms.
            if (moving && (centre == "m30_pfd" || centre == "m4_pfd")) postInvalidateOnAnimation()
            else lastFrame = 0
        }
    }

    // M4-style flight-path symbol: a ring with wingtips, tethered to the
    // boresight dash when a flight path is known.
    private fun drawPfdM4(cv: Canvas, cx: Float, cy: Float, w: Float, h: Float) {
        line.color = FrameGuideRules.PFD_GREEN
        // At least 1.5dp, or 0.19% of the picture width on large frames.
        line.strokeWidth = max(1.5f * d, 0.0019f * w)
        val dash = w * 0.009f
        cv.drawLine(cx - dash, cy, cx + dash, cy, line)      // boresight reference dash
        // Whether the tail shows depends on the raw attitude giving a flight path, not on the
        // eased position.
        val moving = att?.let { FrameGuideRules.flightPath(it, aspect) } != null
        // Eased offsets are fractions of the half-width and half-height: fx 0.5 on a 1000 px wide
        // frame puts the symbol 250 px right of centre.
        val fpxPx = cx + (eFx.shown ?: 0.0).toFloat() * w / 2f
        val fpyPx = cy + (eFy.shown ?: 0.0).toFloat() * h / 2f
        // Both sizes scale with width only, so the symbol keeps its shape whatever the frame
        // height.
        val dx = w * 0.0086f; val dy = w * 0.018f          // ring radius / wingtip reach
        if (moving) {
            // The tail ends at fpyPx + dx, the bottom rim of the ring (y grows downward).
            cv.drawLine(cx, cy, fpxPx, fpyPx + dx, line)     // tail from boresight to the ring
        }
        cv.drawCircle(fpxPx, fpyPx, dx, line)                // the disc ring
        cv.drawLine(fpxPx - dy, fpyPx, fpxPx - dx, fpyPx, line)   // left wingtip
        cv.drawLine(fpxPx + dx, fpyPx, fpxPx + dy, fpyPx, line)   // right wingtip
    }

    // Attitude part of the M30 PFD: reference cross, horizon segments and
    // the flight-path ball, clipped between the two tapes.
    private fun drawAttitude(cv: Canvas, cx: Float, cy: Float, w: Float, h: Float) {
        val sx = PfdLayout.speedScaleX(cx, w, roomL, roomR)
        val ax = PfdLayout.altScaleX(cx, w, roomL, roomR)
        // hw is the half-span the tapes leave for the attitude symbols; with no room, nothing is
        // drawn.
        val hw = PfdBall.halfWidth(cx, sx, ax, w); if (hw <= 0f) return
        val ar = 2f * hw
        line.color = FrameGuideRules.PFD_GREEN; line.alpha = 0xFF; line.strokeWidth = 1f * d
        line.clearShadowLayer(); line.style = Paint.Style.STROKE
        cv.save()
        // Clips to the strip between the two tape x positions, inset 1dp, over the full view
        // height.
        cv.clipRect(sx + 1f * d, 0f, ax - 1f * d, height.toFloat())
        // Keep the attitude lines out of the covered rects.
        for (r in covers) {
            // clipOutRect is only available from API 26; older versions get the same exclusion
            // from the deprecated DIFFERENCE clip op.
            if (Build.VERSION.SDK_INT >= 26) cv.clipOutRect(r)
            else @Suppress("DEPRECATION") cv.clipRect(r, Region.Op.DIFFERENCE)
        }
        // Truncated to whole px: hw 315 gives ar 630, gap 40 and a cross half-length of 20.
        val gap = (0.06349207f * ar).toInt()                    // reference cross size
        val gapF = gap.toFloat()
        val half = gapF / 2f
        cv.drawLine(cx - half, cy, cx + half, cy, line)
        cv.drawLine(cx, cy + half, cx, cy - half, line)
        val params = att?.fpv
        val pitch = if (ATT_CONFIRMED) ePitch.shown else 0.0
        val roll = if (ATT_CONFIRMED) eRoll.shown else 0.0
        if (params != null && pitch != null && roll != null) {
            // Pixel sizes are floored at 1. The horizon is skipped when either result is NaN.
            val hz = DjiAttitude.horizon(w.toInt().coerceAtLeast(1), h.toInt().coerceAtLeast(1),
                0f, pitch.toFloat(), roll.toFloat(), params)
            if (!hz.rotate.isNaN() && !hz.offsetY.isNaN()) {
                // Horizon segments either side of the reference cross.
                cv.save()
                // Rotates about the frame centre, then shifts along the rotated axis. The two
                // segments run from 3/4 of gap (30 px when gap is 40) out to hw, which leaves the
                // cross clear.
                cv.translate(cx, cy)
                cv.rotate(hz.rotate)
                cv.translate(0f, -hz.offsetY)
                cv.drawLine(-hw, 0f, -gap / 4f * 3f, 0f, line)
                cv.drawLine(gapF / 4f * 3f, 0f, hw, 0f, line)
                cv.restore()
            }
        }
        if (ballShown) {
            val bx = (eFx.shown ?: 0.0).toFloat() * w / 2f
            val by = (eFy.shown ?: 0.0).toFloat() * h / 2f
            // With ar 630 the span is 60, so arm is 30 and the ring radius 12.5.
            val bl = ar * 0.0952381f                                 // ball symbol span
            cv.save()
            cv.translate(cx, cy)
            val arm = bl / 2f
            val rr = arm * 0.41666666f                              // ring radius
            val dist = sqrt((bx * bx + by * by).toDouble()).toFloat()
            // The tether is drawn only when the ball lies outside its own ring. f shortens the
            // vector to stop at the rim: dist 100 with rr 12.5 gives f 0.875, ending 87.5 px out.
            if (dist > rr) {
                // Tether from centre to the ring's near rim.
                val f = (dist - rr) / dist
                cv.drawLine(0f, 0f, bx * f, by * f, line)
            }
            cv.translate(bx, by)
            cv.drawCircle(0f, 0f, rr, line)
            // Wings run from the ring's rim out to arm, which equals bl/2, on each side.
            cv.drawLine(-bl / 2f, 0f, -rr, 0f, line); cv.drawLine(rr, 0f, arm, 0f, line)
            cv.drawLine(0f, -rr, 0f, -2f * rr, line)                 // vertical dart points up
            cv.restore()
        }
        // Drops the strip and cover clipping so the tapes that follow can draw anywhere.
        cv.restore()
    }

    private fun djiBall(a: FrameGuideRules.Attitude?, w: Float, h: Float): Pair<Double, Double>? =
        PfdBall.place(a, w, h)

    private fun drawPfd(cv: Canvas, cx: Float, cy: Float, w: Float, h: Float) {
        val green = FrameGuideRules.PFD_GREEN
        val red = 0xFFE01828.toInt()
        val orange = 0xFFF0961E.toInt()
        line.color = green; fill.color = green
        val lw = max(1.1f * d, 0.0012f * w)
        // Attitude is drawn first so the tapes and readouts paint over it; the paint is then
        // restyled because drawAttitude cleared its shadow and set its own width.
        drawAttitude(cv, cx, cy, w, h)
        line.color = green; line.strokeWidth = lw; line.alpha = 0xD9; fill.alpha = 0xFF
        line.style = Paint.Style.STROKE
        line.setShadowLayer(1.5f * d, 0f, 0f, Color.argb(0x99, 0, 0, 0))
        // Without PFD data only the attitude layer appears.
        val p = pfd ?: return
        val K = PfdLayout.TAPE_K * w
        val spk = DjiTape.Spec.SPEED
        val Rh = spk.frameworkHeight / 2f
        // Shrink the tape scale when the tape would reach above the room's top.
        val topRoom = cy - Rh * K
        // If the tape at full scale K would reach above roomT, the scale shrinks so the top meets
        // roomT, but never below 1. Rh 100, K 2, cy 300, roomT 150 gives topRoom 100, so Ph
        // becomes 1.5 and T, the half-height of the tape, becomes 150.
        val Ph = if (topRoom < roomT) max(1f, (cy - roomT) / Rh) else K
        val T = Rh * Ph
        val sx = PfdLayout.speedScaleX(cx, w, roomL, roomR)
        val ax = PfdLayout.altScaleX(cx, w, roomL, roomR)
        val speedText = p.speed?.let { DjiTape.displayText(DjiTape.Spec.SPEED, it.toFloat()) }
        // The tape scrolls to the eased value, while its number text is built from the raw latest
        // sample.
        speedTape.draw(cv, sx, cy, Ph, (eSpd.shown ?: 0.0).toFloat(), speedText, p.speedUnit)
        val altText = p.alt?.let { DjiTape.displayText(DjiTape.Spec.ALT, it.toFloat()) }
        altTape.draw(cv, ax, cy, Ph, (eAlt.shown ?: 0.0).toFloat(), altText, p.altUnit)
        line.color = green; fill.color = green
        // Every readout's text size scales with the tape scale: 8 px per unit of Ph.
        val valTs = Ph * 8f
        word.typeface = labelFace; word.color = green; word.textSize = valTs
        word.textAlign = Paint.Align.LEFT

        // WS readout above the speed tape, with an optional wind arrow.
        val xAnchor = speedTape.box
        val ws = p.wind?.let { P2Numbers.pad(String.format(Locale.ROOT, "%.1f", it), 2, 1) } ?: "--"
        val wsText = "WS $ws"
        // Left edge of the speed-tape labels: the tick length and text padding, both scaled, plus
        // the width of "00".
        speedLabelLeft = sx - (spk.degreeLineLong + spk.calibrationTextPadding) * Ph -
            word.measureText("00")
        // The width includes a trailing space, plus room for the arrow when a wind direction is
        // known.
        val wsW = word.measureText("$wsText ") + (if (p.windRelDeg != null) 0.65f * valTs else 0f)
        // The readout starts at whichever is further left: the tape box, or the point that makes
        // it end at the label edge.
        val wsX = min(xAnchor.left, speedLabelLeft - wsW)
        val gapY = Ph * 3f
        val wsY = xAnchor.top - gapY
        outlined(cv, wsText, wsX, wsY, word)
        val pad = valTs * 0.3f
        // Spans from one text-size above the baseline to pad below it.
        wsBox.set(wsX, wsY - valTs, wsW + wsX, wsY + pad)
        // At 0 degrees the arrow points down, with barbs rising from the tip. It is rotated
        // clockwise by deg about its own centre.
        p.windRelDeg?.let { deg ->
            val arX = 0.4f * valTs + (wsX + word.measureText("$wsText "))
            val arY = wsY - valTs * 0.35f
            cv.save()
            cv.rotate(deg.toFloat(), arX, arY)
            val shaft = 0.45f * valTs
            val tip = shaft + arY
            cv.drawLine(arX, arY - shaft, arX, tip, line)
            val barb = 0.25f * valTs
            val barbY = arY + 0.15f * valTs
            cv.drawLine(arX, tip, arX - barb, barbY, line)
            cv.drawLine(arX, tip, arX + barb, barbY, line)
            cv.restore()
        }

        // Altitude tape markers: limit, RTH, obstacles and climb bar.
        val altShown = eAlt.shown
        val alk = DjiTape.Spec.ALT
        // Px per metre of altitude at the current tape scale; it also sets the size of the markers
        // below.
        val pxPerM = alk.frameworkHeight / alk.visibleCount / alk.offsetPerUnit * Ph
        val tapeTop = cy - T
        val tick = alk.degreeLineLong * Ph
        // Screen y of an altitude on the tape, or null when off the tape.
        fun yOf(v: Double): Float? {
            if (altShown == null) return null
            val y = cy - ((v - altShown) * pxPerM).toFloat()
            return if (y < tapeTop || y > cy + T) null else y
        }
        p.limitM?.let { yOf(it) }?.let { y ->
            line.color = red
            val x0 = ax - tick
            cv.drawLine(x0, y, ax, y, line)
            // Restored after each marker so later strokes stay green.
            line.color = green
            word.color = red
            word.textAlign = Paint.Align.RIGHT
            outlined(cv, "LIM", x0 - Ph * 1f, y + valTs * 0.35f, word)
        }
        p.rthM?.let { yOf(it) }?.let { y ->
            line.color = orange
            val x0 = ax - tick
            cv.drawLine(x0, y, ax, y, line)
            line.color = green
            word.color = orange
            word.textAlign = Paint.Align.RIGHT
            outlined(cv, "RTH", x0 - Ph * 1f, y + valTs * 0.35f, word)
        }
        val rthY = p.rthM?.let { yOf(it) }
        // Only obstacles within 30 are shown. The bar length is the distance in px, capped at T.
        // The half nearer the centre is orange and the far half red: dist 10 at 4 px per metre
        // gives orange from cy-20 to cy and red from cy-40 to cy-20 for an upward obstacle.
        for ((dist, up) in listOf(p.obstacleUp to true, p.obstacleDown to false)) {
            if (dist == null) continue
            if (dist > 30.0) continue
            val len = min(T, (pxPerM * dist).toFloat())
            val x0 = ax - 4.5f * Ph
            val x1 = ax - 0.5f * Ph
            val halfLen = len / 2f
            fill.color = orange
            cv.drawRect(x0, if (up) cy - halfLen else cy, x1, if (up) cy else cy + halfLen, fill)
            fill.color = red
            cv.drawRect(x0, if (up) cy - len else cy + halfLen, x1, if (up) cy - halfLen else cy + len, fill)
            word.color = orange
            word.textAlign = Paint.Align.RIGHT
            // The label sits beyond the bar's end, and at least 1.3 text-heights from the centre.
            var ty = if (up) min(cy - len, cy - 1.3f * valTs) else max(cy + len, 1.3f * valTs + cy)
            // Keep the distance label off the RTH label.
            rthY?.let {
                // Within 1.1 text-heights of the RTH line, the label jumps 1.2 text-heights past
                // it, in the bar's direction.
                if (abs(ty - it) < valTs * 1.1f) {
                    val shift = 1.2f * valTs
                    ty = if (up) it - shift else it + shift
                }
            }
            // Shown in feet whenever the altitude unit is not "m", rounded to a whole number.
            val txt = String.format(Locale.ROOT, "%.0f",
                dist * (if (p.altUnit == "m") 1.0 else 3.280839895013123))
            outlined(cv, txt, x0 - Ph * 1f, ty + valTs * 0.35f, word)
        }
        p.climbMs?.let { c ->
            if (altShown != null && abs(c) > 0.05) {
                // The bar length is three seconds of climb at the current rate, clamped to the
                // tape: 2 m/s at 4 px per metre gives 24 px above centre.
                val y = (cy - (c * 3.0 * pxPerM).toFloat()).coerceIn(tapeTop, cy + T)
                fill.color = Color.WHITE
                cv.drawRect(ax + 0.5f * Ph, min(cy, y), ax + Ph * 2.9f, max(cy, y), fill)
            }
        }

        // VS above the altitude tape, ASL below it (moved up if it hits a keep-out rect).
        val altBox = altTape.box
        word.color = green
        word.textAlign = Paint.Align.RIGHT
        val vs = p.vs?.let { String.format(Locale.ROOT, "%03.1f", it) } ?: "--"
        outlined(cv, "$vs VS", altBox.right, altBox.top - gapY, word)
        word.textAlign = Paint.Align.LEFT
        val asl = p.asl?.let { String.format(Locale.ROOT, "%06.1f", it) } ?: "--"
        val aslText = "$asl ASL"
        val aslW = word.measureText(aslText)
        // ASL normally sits 1.4 text-heights under the tape. If that box touches any keepOut rect,
        // it moves to 0.6 text-heights above the tape bottom; the new spot is not checked again.
        val below = cy + T
        var aslY = 1.4f * valTs + below
        if (keepOut.any { RectF.intersects(it, RectF(ax, aslY - valTs, ax + aslW, aslY + pad)) })
            aslY = below - 0.6f * valTs
        outlined(cv, aslText, ax, aslY, word)
        // Stored for outside layout code, from the final position actually drawn.
        aslBox.set(ax, aslY - valTs, ax + aslW, aslY + pad)
    }
}
