/*
 * Draws obstacle bars on the view's edges from the latest obstacles, avoidance state and limits.
 * set() stores all three and asks for a redraw only when one of them changed. onDraw() draws
 * nothing without avoidance or when it is off. Otherwise each side gets a grey dashed outline if
 * it is unavailable, or a coloured bar with a distance label if its nearest obstacle is within 10
 * m.
 */
package au.com.welvetro.mccsync

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import java.util.Locale

/**
 * Bars along the four edges of the frame, one per side, lit when that side's
 * nearest obstacle is within 10 m. A side the avoidance can't see is drawn as
 * a grey dashed outline.
 */
class ObstacleEdgeView(context: Context, private val d: Float) : View(context) {

    var obstacles: Obstacles? = null
    var avoidance: Avoidance? = null
    var limits = ObstacleLimits()

    /**
     * Identical updates return early, so they cost no redraw.
     */
    fun set(o: Obstacles?, a: Avoidance?, lim: ObstacleLimits = ObstacleLimits()) {
        if (o == obstacles && a == avoidance && lim == limits) return
        obstacles = o
        avoidance = a
        limits = lim
        invalidate()
    }

    private val bar = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val grey = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = 0xAA9CA3AF.toInt()
        strokeWidth = 4 * d
        pathEffect = DashPathEffect(floatArrayOf(10 * d, 8 * d), 0f)
    }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        textSize = 14 * d
        typeface = HelmFont.of(context, 800)
        setShadowLayer(3 * d, 0f, 0f, 0xFF000000.toInt())
    }

    override fun onDraw(canvas: Canvas) {
        val a = avoidance ?: return
        if (a.off()) return
        val dists = ObstacleEdges.nearestBySide(obstacles)
        val blind = a.unavailable()
        val w = width.toFloat(); val h = height.toFloat()
        // Bars are 10 dp thick and 36% of their edge long. With a 1000 px wide view and d = 2, the
        // front bar runs from x 320 to 680 and is 20 px tall.
        val t = 10 * d
        val runW = w * 0.36f; val runH = h * 0.36f
        for (side in ObstacleEdges.SIDES) {
            val r = when (side) {
                "FRONT" -> RectF((w - runW) / 2, 0f, (w + runW) / 2, t)
                "BACK" -> RectF((w - runW) / 2, h - t, (w + runW) / 2, h)
                "LEFT" -> RectF(0f, (h - runH) / 2, t, (h + runH) / 2)
                else -> RectF(w - t, (h - runH) / 2, w, (h + runH) / 2)
            }
            // A side in the unavailable set gets only the outline, even if an obstacle is reported
            // there.
            if (side in blind) {
                canvas.drawRect(r, grey)
                continue
            }
            val m = dists[side] ?: continue
            // A side with no distance, or one over 10 m, is left blank.
            if (m > 10.0) continue
            bar.color = Obstacles.color(m, limits.warnH, limits.brakeH)
            canvas.drawRoundRect(r, 4 * d, 4 * d, bar)
            // Locale.ROOT keeps a dot as the decimal mark, so 4.0 prints as "4.0 m".
            val lbl = String.format(Locale.ROOT, "%.1f m", m)
            label(canvas, side, r, lbl)
        }
    }

    private fun label(canvas: Canvas, side: String, r: RectF, lbl: String) {
        val wpx = text.measureText(lbl)
        val x: Float; val y: Float
        // The front label goes below its bar, the back label above, the left label to its right
        // and the right label to its left, so every label faces the middle of the view.
        when (side) {
            "FRONT" -> { x = r.centerX() - wpx / 2; y = r.bottom + 18 * d }
            "BACK" -> { x = r.centerX() - wpx / 2; y = r.top - 8 * d }
            "LEFT" -> { x = r.right + 8 * d; y = r.centerY() + 5 * d }
            else -> { x = r.left - wpx - 8 * d; y = r.centerY() + 5 * d }
        }
        canvas.drawText(lbl, x, y, text)
    }
}
