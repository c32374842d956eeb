/*
 * Draws a fixed-height chart of interference level against frequency, re-reading the supplied
 * reader once a second while attached and redrawing from the latest reading. Band, shown span,
 * window, level, trail points and labels all come from HdChartRules. This view only maps them to
 * pixels through yFor and xFor and paints them in layers: plot and reference lines, axis labels,
 * the clipped bar and trail, the window outline and readout, then the legend. The Paint and Path
 * objects are shared by every layer, so each step sets the shader, colour, width or alignment it
 * relies on.
 */
package au.com.welvetro.mccsync

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.view.MotionEvent
import android.view.View

/**
 * The band-interference chart: dBm/MHz over the shown band, the tuned window
 * shaded up to its level, and the trail across the band. Rules live in
 * [HdChartRules]; the reading is refreshed once a second while attached.
 */
internal class InterferenceChart(
    ctx: Context,
    private val read: () -> HdChart?,
    private val ink: Int,
    private val muted: Int,
    /** Channel pick callback; null when none is wanted. */
    private val pick: ((Int) -> Unit)? = null,
) : View(ctx) {
    /** The point a finger is held on, in MHz; the readout follows it. */
    private var dragMHz: Double? = null
    /**
     * The first reading is taken at construction, so the first draw has data before tick runs a
     * second later.
     */
    private var c: HdChart? = read()
    /**
     * d scales dp to pixels for geometry; sp scales the text sizes.
     */
    private val d = resources.displayMetrics.density
    private val sp = resources.displayMetrics.scaledDensity
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    /**
     * Re-reads, logs and redraws, then reposts itself, so a single chain of one-second ticks runs
     * until its callbacks are removed.
     */
    private val tick = object : Runnable {
        override fun run() {
            c = read()
            // Record each fresh reading before redrawing.
            HdLog.write(context, c)
            invalidate()
            postDelayed(this, 1_000L)
        }
    }

    init {
        contentDescription = "Interference chart"
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Removing first keeps a reattach from starting a second chain beside one still pending.
        removeCallbacks(tick)
        postDelayed(tick, 1_000L)
    }

    override fun onDetachedFromWindow() {
        // Stops the chain so a detached view no longer reads, logs or redraws.
        removeCallbacks(tick)
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // Takes whatever width the parent offers, in any measure mode, and fixes the height at
        // BLOCK_DP; for example 216 dp at density 2 gives 432 px.
        setMeasuredDimension(w, (BLOCK_DP * d).toInt())
    }

    /**
     * The left margin leaves room for the right-aligned dBm numbers; plotR leaves room for the
     * distance tags and the MHz label drawn right of the plot.
     */
    private fun plotL() = 30 * d
    private fun plotR() = width - 35 * d

    // y inside the plot band by dBm (clamped to -110..-60); x by MHz over the shown span.
    private fun yFor(top: Float, bottom: Float, dbm: Double): Float {
        // For example -85 dBm gives f = 25 / 50 = 0.5, halfway up the band; -120 clamps to -110
        // and lands on bottom, and -50 clamps to -60 and lands on top.
        val f = (dbm.coerceIn(-110.0, -60.0) - -110.0) / 50.0
        return (bottom - f * (bottom - top)).toFloat()
    }

    private fun xFor(l: Float, r: Float, shown: Pair<Double, Double>, mhz: Double): Float {
        // Not clamped: 150 MHz over a shown span of 100 to 200 maps to the midpoint of l..r, and
        // frequencies outside the span land outside l..r.
        val f = (mhz - shown.first) / (shown.second - shown.first)
        return (l + f * (r - l)).toFloat()
    }

    override fun onDraw(cv: Canvas) {
        // A local copy lets the null checks below smart-cast and keeps a single reading for the
        // whole draw.
        val c = c
        val band = HdChartRules.band(c)
        val shown = HdChartRules.shown(c, band)
        val l = plotL()
        val r = plotR()
        val top = 32 * d
        val bottom = top + 140 * d

        // The dBm axis label above the plot.
        text.textAlign = Paint.Align.LEFT
        text.color = muted
        text.textSize = sp * 13
        cv.drawText("dBm/MHz", 0f, sp * 13, text)

        // Plot band, then the ≈1km and ≈4km reference lines at the chart's distances.
        fill.shader = null
        fill.color = 0xFF0D0C0B.toInt()
        cv.drawRect(l, top, r, bottom, fill)
        val (at1, at2) = HdChartRules.distances(c)
        stroke.shader = null
        stroke.color = 0xFF201F1F.toInt()
        stroke.strokeWidth = 0.8f * d
        text.color = ink
        text.textSize = sp * KM_SP
        // Each distance value is placed through yFor like a dBm level, so it is clamped to the
        // same range, and its tag sits just right of the plot.
        for ((km, tag) in listOf(at1 to "≈1km", at2 to "≈4km")) {
            val level = km.toDouble()
            cv.drawLine(l, yFor(top, bottom, level), r, yFor(top, bottom, level), stroke)
            cv.drawText(tag, r + 4 * d, yFor(top, bottom, level) + 4 * sp, text)
        }

        // Y labels and the frequency axis under it.
        text.textAlign = Paint.Align.RIGHT
        text.textSize = sp * NUM_SP
        // The +4 sp offset roughly centres each number's baseline on its level.
        for (g in listOf(-70.0, -90.0, -110.0)) {
            cv.drawText(g.toInt().toString(), l - 6 * d, yFor(top, bottom, g) + 4 * sp, text)
        }
        text.textAlign = Paint.Align.LEFT
        text.color = muted
        text.textSize = sp * 13
        cv.drawText("MHz", r + 4 * d, bottom + 5 * sp, text)

        // While held, the window is the held point ± half the bandwidth;
        // otherwise the chart's tuned window. The level only shows unheld.
        val held = dragMHz?.let { f -> HdChartRules.half(c?.bandwidth)?.let { f - it to f + it } }
        val tuned = held ?: c?.let { HdChartRules.window(it, band) }
        val level = if (dragMHz != null || c == null) null else HdChartRules.level(c, band)

        // The shaded bar: the tuned window up to its level.
        cv.save()
        // Clipping to the plot keeps the bar and any trail points beyond the shown span out of the
        // margins; restore below removes the clip.
        cv.clipRect(l, top, r, bottom)
        if (tuned != null && level != null) {
            fill.color = 0xFF3D3C3C.toInt()
            cv.drawRect(
                xFor(l, r, shown, tuned.first), yFor(top, bottom, level),
                xFor(l, r, shown, tuned.second), bottom, fill,
            )
        }

        // The trail across the band.
        val trail = c?.let { HdChartRules.line(it, band) } ?: emptyList()
        // A single point draws nothing, since a line needs at least two.
        if (trail.size > 1) {
            path.reset()
            trail.forEachIndexed { i, (mhz, dbm) ->
                val x = xFor(l, r, shown, mhz)
                val y = yFor(top, bottom, dbm)
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            stroke.strokeWidth = 1.6f * d
            // The gradient runs from bottom to top, so the trail's colour follows its height
            // rather than its frequency.
            stroke.shader = LinearGradient(
                0f, bottom, 0f, top, 0xFF95E33F.toInt(), 0xFFF84242.toInt(), Shader.TileMode.MIRROR,
            )
            cv.drawPath(path, stroke)
            // Cleared so the window outline below strokes in a plain colour.
            stroke.shader = null
        }
        cv.restore()

        // The tuned-window readout: the level above, edge labels below.
        text.textAlign = Paint.Align.CENTER
        text.color = ink
        text.textSize = sp * NUM_SP
        if (tuned != null) {
            // Only the left edge is clamped to the plot, so the outline and its label never start
            // in the left margin.
            val l3 = xFor(l, r, shown, tuned.first).coerceAtLeast(l)
            val r3 = xFor(l, r, shown, tuned.second)
            // Outline the tuned window; on a manual channel, arrowheads mark its centre.
            stroke.color = HelmTheme.ink
            stroke.strokeWidth = 1.2f * d
            cv.drawRect(l3, top, r3, bottom, stroke)
            if (c?.channelMode == "MANUAL") {
                val cx = (l3 + r3) / 2
                val a = 5 * d
                fill.color = HelmTheme.ink
                path.reset()
                // Each triangle has its base on the plot edge and its tip pointing inward.
                path.moveTo(cx - a, top); path.lineTo(cx + a, top); path.lineTo(cx, top + a); path.close()
                cv.drawPath(path, fill)
                path.reset()
                path.moveTo(cx - a, bottom); path.lineTo(cx + a, bottom); path.lineTo(cx, bottom - a); path.close()
                cv.drawPath(path, fill)
            }
            // Shown only when not held, because level is null while a point is held.
            if (level != null) cv.drawText(HdChartRules.dbm(level), (l3 + r3) / 2, top - 6 * d, text)
            // Held: the window's edges in MHz; otherwise the rules' edge labels.
            val (tlabel, tright) = if (dragMHz != null) HdChartRules.mhz(tuned.first) to HdChartRules.mhz(tuned.second)
            else HdChartRules.edgeLabels(tuned)
            // With centre alignment each edge label is centred under its edge, 18 sp below the
            // plot.
            cv.drawText(tlabel, l3, bottom + 18 * sp, text)
            cv.drawText(tright, r3, bottom + 18 * sp, text)
        }

        // Legend: the gradient swatch between its two ends.
        text.textAlign = Paint.Align.LEFT
        text.textSize = sp * 12
        val swatch = 66 * d
        val gap = 14 * d
        // Total legend width at the current 12 sp size, used to centre the whole legend under the
        // plot.
        val leg = text.measureText("Minor interference") + gap + swatch + gap +
            text.measureText("Strong interference")
        var x = (l + r) / 2 - leg / 2
        val legY = bottom + 42 * sp
        cv.drawText("Minor interference", x, legY, text)
        x += text.measureText("Minor interference") + gap
        // With null positions the LEGEND colours spread evenly across the swatch, and CLAMP holds
        // the end colours beyond it.
        fill.shader = LinearGradient(x, 0f, x + swatch, 0f, HdChartRules.LEGEND, null, Shader.TileMode.CLAMP)
        cv.drawRect(x, legY - 5 * sp - 0.7f * d, x + swatch, legY - 5 * sp + 0.7f * d, fill)
        fill.shader = null
        cv.drawText("Strong interference", x + swatch + gap, legY, text)
    }

    /**
     * Returning false consumes no touches, so they pass on to the parent.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean = false

    companion object {
        /** Measured view height, in dp. */
        const val BLOCK_DP = 216f

        /** Text size of the distance labels. */
        const val KM_SP = 12f

        /** Text size of the axis numbers and the tuned-window readout. */
        const val NUM_SP = 10.5f
    }
}
