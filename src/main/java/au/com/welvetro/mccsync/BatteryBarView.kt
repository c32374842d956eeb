/*
 * Draws a horizontal battery strip from a FlightHud.FlightTimeBar: a charge line, yellow and red
 * segments from its toGoHome and toLand values, dots for the low thresholds, a home mark and a
 * boxed time label. set() stores the bar and triggers a redraw, and onDraw recomputes every
 * position from the current view size. The label sits just past the charge line's end, and timeBox
 * keeps that rect from the last draw.
 */
package au.com.welvetro.mccsync

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/**
 * Battery strip: the charge line with home/land segments, threshold dots,
 * the home mark and a boxed flight-time label.
 */
@Suppress("ViewConstructor") // programmatic-only
class BatteryBarView(context: Context) : View(context) {
    private var bar: FlightHud.FlightTimeBar? = null
    private val d = resources.displayMetrics.density
    private val lineH = LINE_H * d

    private val chargePaint = stroke(FrameGuideRules.PFD_GREEN, lineH, Paint.Cap.BUTT)
    private val homePaint = stroke(Color.YELLOW, lineH, Paint.Cap.BUTT)
    private val landPaint = stroke(Color.RED, lineH, Paint.Cap.BUTT)
    private val dotPaint = stroke(Color.WHITE, lineH * DOT_SIZE / DOT_SEG, Paint.Cap.ROUND)
    private val homeBgPaint = stroke(Color.YELLOW, lineH * DOT_SIZE / DOT_LINE_W, Paint.Cap.ROUND)
    private val boxFill = Paint().apply { color = HelmTheme.glass }
    private val boxEdge = stroke(HelmTheme.line, 1f * d, Paint.Cap.BUTT)
    private val boxLeft = stroke(FrameGuideRules.PFD_GREEN, lineH, Paint.Cap.BUTT)

    private val timePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = FrameGuideRules.PFD_GREEN; textSize = TIME_TEXT * d
        typeface = HelmFont.of(context, 800); textAlign = Paint.Align.CENTER }

    /** The rect the label occupies in view coords. */
    val timeBox = RectF()

    init { isClickable = false; isFocusable = false }

    private fun stroke(c: Int, w: Float, cap: Paint.Cap) =
        Paint(Paint.ANTI_ALIAS_FLAG).apply { color = c; style = Paint.Style.STROKE; strokeWidth = w; strokeCap = cap }

    /**
     * Redraws only when the new bar differs from the stored one by equals.
     */
    fun set(b: FlightHud.FlightTimeBar?) { if (b != bar) { bar = b; invalidate() } }

    override fun onDraw(c: Canvas) {
        // With no bar set, nothing is drawn and timeBox keeps its previous value.
        val b = bar ?: return
        val w = width.toFloat(); val y = height / 2f; val pct = b.charge.toFloat()
        val labelW = timePaint.measureText("00:00") + d * LABEL_PAD_W
        // The label is at most 15dp tall but never taller than the view.
        val labelH = minOf(height.toFloat(), TIME_PAD_H * d)
        val halfLabel = labelW / 2f
        // The charge line butts against the label's left edge, clamped so the
        // label never clips off either end of the view.
        val barEnd = (w * pct / 100f).coerceIn(halfLabel, w - halfLabel) - halfLabel

        // Marker positions are capped at barEnd so none of them reach under the label.
        fun barX(p: Float) = (w * p / 100f).coerceAtMost(barEnd)
        c.drawLine(0f, y, barEnd, y, chargePaint)
        c.drawLine(0f, y, barX(minOf(b.toGoHome.toFloat(), pct)), y, homePaint)
        // The red segment is drawn after the yellow one, so where they overlap the red stays
        // visible.
        c.drawLine(0f, y, barX(minOf(b.toLand.toFloat(), pct)), y, landPaint)
        if (b.seriousLow in 1..b.charge) c.drawPoint(barX(b.seriousLow.toFloat()), y, dotPaint)
        if (b.low in 1..b.charge) c.drawPoint(barX(b.low.toFloat()), y, dotPaint)
        if (b.toGoHome > 0) HomeMark.draw(c, barX(minOf(b.toGoHome, b.charge).toFloat()), y, homeBgPaint.strokeWidth / 2f)

        timeBox.set(barEnd, y - labelH / 2f, barEnd + labelW, y + labelH / 2f)
        c.drawRect(timeBox, boxFill); c.drawRect(timeBox, boxEdge)
        c.drawLine(timeBox.left, timeBox.top, timeBox.left, timeBox.bottom, boxLeft)
        val fm = timePaint.fontMetrics
        // Subtracting half of ascent plus descent from y centres the text vertically in the box.
        c.drawText(b.text, timeBox.centerX(), y - (fm.ascent + fm.descent) / 2f, timePaint)
    }

    companion object {
        private const val LINE_H = 2.0f; private const val TIME_PAD_H = 15.0f
        private const val TIME_TEXT = 10.0f; private const val LABEL_PAD_W = 12.0f
        private const val DOT_SIZE = 6.0f; private const val DOT_SEG = 2.4f; private const val DOT_LINE_W = 1.6f
    }
}
