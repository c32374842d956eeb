/*
 * Draws a joystick icon: a ring for the well, a filled dot for the stick and a two-headed arrow
 * along the vertical or horizontal axis. Every size comes from the view's shorter side, so the
 * icon scales with the view and stays centred. The three paints are created once; each draw only
 * sets their colour and stroke width and builds a new path.
 */
package au.com.welvetro.mccsync

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/**
 * A dock stick in its well, with arrows along one axis.
 */
class StickIcon(
    ctx: Context,
    private val vertical: Boolean,
    private val ink: Int,
    private val muted: Int,
    // Arrow colour; defaults to the ink colour.
    private val accent: Int = ink,
) : View(ctx) {
    private val well = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val stick = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val arrow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    override fun onDraw(c: Canvas) {
        // With a 100 by 60 view, s is 60, so the well radius is 26.4 and the stick radius is 6.
        val s = minOf(width, height).toFloat()
        val cx = width / 2f
        val cy = height / 2f
        well.color = muted
        well.strokeWidth = s * 0.04f
        c.drawCircle(cx, cy, s * 0.44f, well)
        stick.color = ink
        c.drawCircle(cx, cy, s * 0.10f, stick)
        arrow.color = accent
        arrow.strokeWidth = s * 0.06f
        // Each stem ends at 78 percent of the well radius, so the arrowheads sit inside the ring;
        // at s of 60 that is about 20.6.
        val len = s * 0.44f * 0.78f
        // Each end gets an arrowhead, with a gap between the stick and each stem.
        val gap = s * 0.16f
        val barb = s * 0.10f
        val p = Path()
        if (vertical) {
            // Each moveTo starts a separate subpath, so the two stems stay apart. The gap of 0.16s
            // is wider than the stick radius of 0.10s, which leaves clear space around the dot.
            p.moveTo(cx, cy - len); p.lineTo(cx, cy - gap)
            p.moveTo(cx, cy + gap); p.lineTo(cx, cy + len)
            // Each head is an open V that meets at the stem tip and steps back barb along the axis
            // and barb to each side.
            p.moveTo(cx - barb, cy - len + barb); p.lineTo(cx, cy - len); p.lineTo(cx + barb, cy - len + barb)
            p.moveTo(cx - barb, cy + len - barb); p.lineTo(cx, cy + len); p.lineTo(cx + barb, cy + len - barb)
        } else {
            p.moveTo(cx - len, cy); p.lineTo(cx - gap, cy)
            p.moveTo(cx + gap, cy); p.lineTo(cx + len, cy)
            p.moveTo(cx - len + barb, cy - barb); p.lineTo(cx - len, cy); p.lineTo(cx - len + barb, cy + barb)
            p.moveTo(cx + len - barb, cy - barb); p.lineTo(cx + len, cy); p.lineTo(cx + len - barb, cy + barb)
        }
        c.drawPath(p, arrow)
    }
}
