/*
 * Draws a camera-frame overlay as an Android View. set() replaces the frame rectangle, the marks
 * and the path together and asks for a redraw. onDraw first joins the path points with cyan lines,
 * then draws each mark on top. Each mark is clamped inside the frame, drawn in a shape picked by
 * its kind, labelled below, and given an edge arrow when its point lies outside the frame. All
 * paints are built once, with sizes in dp multiplied by the scale factor.
 */
package au.com.welvetro.mccsync

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import java.util.Locale

/**
 * Opaque blue, the same ARGB value the waypoint edge paints use.
 */
const val WP_BLUE = 0xFF3FA9F5.toInt()

/**
 * The telemetry overlay: draws the flight path and marks, given in frame-normalised
 * coordinates, over the camera rectangle.
 */
class ArOverlay(context: Context, private val scale: Float) : View(context) {
    // x and y are fractions of the frame; values outside 0..1 mark an off-frame target. kind picks
    // the shape: "home", "pin", "wp" or "traffic", and any other kind gets only its label and
    // arrow. color is read only for pins and traffic, and dotted only for waypoints.
    data class Mark(val kind: String, val x: Double, val y: Double,
                    val label: String, val color: Int = 0xFFFFFFFF.toInt(),
                    val dotted: Boolean = false)

    private var marks: List<Mark> = emptyList()
    private var path: List<Pair<Double, Double>> = emptyList()

    // The RectF is stored by reference, so later changes the caller makes to it show up on the
    // next draw.
    fun set(frame: RectF, marks: List<Mark>, path: List<Pair<Double, Double>>) {
        this.frame = frame; this.marks = marks; this.path = path; invalidate()
    }
    // An empty RectF has zero width, so onDraw draws nothing until set() supplies a real frame.
    private var frame = RectF()

    // Pixels per dp times the constructor's scale; every size below is multiplied by it.
    private val density = resources.displayMetrics.density * scale
    private val white = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }
    private val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF000000.toInt(); textAlign = Paint.Align.CENTER
        textSize = 11f * density; typeface = HelmFont.of(context, 800)
    }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt(); textAlign = Paint.Align.CENTER
        textSize = 10f * density; typeface = HelmFont.of(context, 800)
        // A shadow one unit below the text keeps labels readable on light and dark backgrounds.
        setShadowLayer(2f * density, 0f, density, 0xFF000000.toInt())
    }
    private val cyan = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF22D3EE.toInt(); style = Paint.Style.FILL
    }
    private val cyanLine = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xCC22D3EE.toInt(); style = Paint.Style.STROKE; strokeWidth = 2f * density
    }
    private val wpEdge = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF3FA9F5.toInt(); style = Paint.Style.STROKE
        strokeWidth = 2f * density; strokeJoin = Paint.Join.ROUND
    }
    // Dashes are 3 units on and 3 units off.
    private val wpDot = Paint(Paint.ANTI_ALIAS_FLAG).apply { // dotted waypoint edge
        color = 0xFF3FA9F5.toInt(); style = Paint.Style.STROKE; strokeWidth = 2f * density
        pathEffect = android.graphics.DashPathEffect(floatArrayOf(3f * density, 3f * density), 0f)
    }
    private val cyanDot = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF22D3EE.toInt(); style = Paint.Style.STROKE; strokeWidth = 2f * density
        pathEffect = android.graphics.DashPathEffect(floatArrayOf(3f * density, 3f * density), 0f)
    }
    private val box = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 2.5f * density
    }
    private val pinFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val pinEdge = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 1.5f * density; color = 0xFFFFFFFF.toInt()
    }

    // Maps a fraction to a pixel, e.g. left 100, width 800, x 0.25 gives 300.
    private fun px(x: Double) = frame.left + frame.width() * x
    private fun py(y: Double) = frame.top + frame.height() * y

    override fun onDraw(c: Canvas) {
        if (frame.width() <= 0f) return
        // Joins each consecutive pair of points, so a path with fewer than two points draws no
        // lines.
        for (i in 1 until path.size)
            c.drawLine(px(path[i - 1].first).toFloat(), py(path[i - 1].second).toFloat(),
                px(path[i].first).toFloat(), py(path[i].second).toFloat(), cyanLine)

        val margin = 8f * density
        for (m in marks) {
            // The mark counts as off-frame when either coordinate is outside 0..1.
            val off = m.x < 0 || m.x > 1 || m.y < 0 || m.y > 1
            // The pixel is kept 20 units (margin 8 plus 12) inside each edge so the shape stays in
            // the frame, e.g. density 2 on a 0..1000 frame limits cx to 40..960.
            val cx = px(m.x.coerceIn(0.0, 1.0)).toFloat()
                .coerceIn(frame.left + margin + 12f * density, frame.right - margin - 12f * density)
            val cy = py(m.y.coerceIn(0.0, 1.0)).toFloat()
                .coerceIn(frame.top + margin + 12f * density, frame.bottom - margin - 12f * density)
            when (m.kind) {
                "home" -> HomeMark.draw(c, cx, cy, 11 * density)
                "pin" -> {
                    pinFill.color = m.color
                    // The diamond is 20 units tall and 16 units wide.
                    val tail = 10f * density // diamond-shaped pin
                    val pin = Path().apply {
                        moveTo(cx, cy - tail); lineTo(cx + 8f * density, cy)
                        lineTo(cx, cy + tail); lineTo(cx - 8f * density, cy); close()
                    }
                    c.drawPath(pin, pinFill); c.drawPath(pin, pinEdge)
                }
                "wp" -> { // down-pointing triangle with the waypoint number beside it
                    val arrow = Path().apply { // tip down
                        moveTo(cx, cy + 8f * density)
                        lineTo(cx + 8f * density, cy - 6f * density)
                        lineTo(cx - 8f * density, cy - 6f * density)
                        close()
                    }
                    c.drawPath(arrow, if (m.dotted) wpDot else wpEdge)
                    // the number only (first word of the label), to the right of the mark
                    val digit = m.label.substringBefore(' ').toIntOrNull()
                        ?.let { "%02d".format(Locale.ROOT, it) } ?: m.label.substringBefore(' ')
                    c.drawText(digit, cx + 18f * density, cy + 2f * density, text)
                }
                "traffic" -> { // unfilled square in the mark's colour
                    box.color = m.color
                    c.drawRect(cx - 9 * density, cy - 9 * density,
                        cx + 9 * density, cy + 9 * density, box)
                }
            }
            // the label below the mark; for waypoints the rest after the number
            val lbl = if (m.kind == "wp") m.label.substringAfter(' ', "") else m.label
            if (lbl.isNotBlank())
                c.drawText(lbl, cx, cy + 24 * density, text)
            if (off) { // off-screen arrow toward the target, at the frame edge
                // The arrow points from the frame centre toward the true target. Components are
                // clamped to ±1 and then normalised, and len falls back to 1 so an exactly centred
                // point cannot divide by zero.
                val dx = (m.x - 0.5).coerceIn(-1.0, 1.0)
                val dy = (m.y - 0.5).coerceIn(-1.0, 1.0)
                val len = kotlin.math.hypot(dx, dy).takeIf { it > 0.0 } ?: 1.0
                val ux = (dx / len).toFloat(); val uy = (dy / len).toFloat()
                val tx = cx + ux * 18f * density; val ty = cy + uy * 18f * density
                // The tip lies 6 units along the direction and the base corners 5 units to either
                // side along its perpendicular. For example, x 1.5 and y 0.5 gives ux 1, so the
                // arrow sits to the right of the clamped mark.
                val arrow = Path().apply {
                    moveTo(tx + ux * 6f * density, ty + uy * 6f * density)
                    lineTo(tx - uy * 5f * density, ty + ux * 5f * density)
                    lineTo(tx + uy * 5f * density, ty - ux * 5f * density)
                    close()
                }
                c.drawPath(arrow, white)
            }
        }
    }
}
