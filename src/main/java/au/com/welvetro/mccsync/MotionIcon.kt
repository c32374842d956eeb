/*
 * Draws one arrow glyph chosen by the job string. Every measure derives from u, the shorter side,
 * so the glyph scales and stays square. "Up/Down" draws a flat triangle with arrowheads above and
 * below. Any other job draws an arrow-shaped outline. "Forwards/Backwards" adds heads along that
 * outline and "Move Left/Right" adds heads beside it. Every other string gets two curved arcs with
 * heads. Outlines use ink, while heads and arcs use accent.
 */
package au.com.welvetro.mccsync

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

// Small arrow-glyph per motion job, drawn programmatically.
internal class MotionIcon(ctx: Context, private val job: String,
                          private val ink: Int, private val accent: Int) : View(ctx) {
    private val body = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeJoin = Paint.Join.ROUND }
    private val arrow = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val curve = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }

    /**
     * Draws a filled triangle with its tip s above (x,y), its base 0.3s below, and a width of
     * 1.6s. The canvas is first rotated clockwise by deg about (x,y): 180 points the head down, 90
     * right and -90 left. save/restore keeps the rotation from affecting later draws.
     */
    private fun head(c: Canvas, x: Float, y: Float, deg: Float, s: Float) {
        c.save(); c.rotate(deg, x, y)            // up-pointing head at (x,y), tip of length s
        val p = Path().apply { moveTo(x, y - s); lineTo(x - 0.8f * s, y + 0.3f * s); lineTo(x + 0.8f * s, y + 0.3f * s); close() }
        c.drawPath(p, arrow); c.restore()
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat(); val cx = w / 2f; val cy = h / 2f; val u = minOf(w, h)
        // Colours and widths are set on every draw from the current size. For example, at u 100
        // the body stroke is 3.5, the curve stroke is 5 and the head size is 9.
        body.color = ink; body.strokeWidth = u * 0.035f
        arrow.color = accent
        curve.color = accent; curve.strokeWidth = u * 0.05f
        val hs = u * 0.09f                        // arrowhead size
        // Matching is by exact string, so an unmatched job falls through to the rotate branch.
        if (job == "Up/Down") {                   // flat side-on body with heads above + below
            val a = Path().apply {
                moveTo(cx - u * 0.42f, cy + u * 0.08f)
                lineTo(cx + u * 0.38f, cy - u * 0.10f)
                lineTo(cx + u * 0.34f, cy + u * 0.12f)
                close()
            }
            c.drawPath(a, body)
            head(c, cx, cy - u * 0.32f, 0f, hs)      // upper head
            head(c, cx, cy + u * 0.34f, 180f, hs)    // lower head
        } else {                                 // arrow-shaped body + direction heads
            // At u 100 and cy 50, top is 18, bot is 78 and the inner notch is at 68.
            val top = cy - u * 0.32f; val bot = cy + u * 0.28f
            val half = u * 0.24f
            c.drawPath(Path().apply { moveTo(cx, top); lineTo(cx - half, bot); lineTo(cx, bot - u * 0.1f); lineTo(cx + half, bot); close() }, body)
            // Draws a spine from the tip down to the notch.
            c.drawLine(cx, top, cx, bot - u * 0.1f, body)
            if (job == "Forwards/Backwards") {   // ↕ along the body
                head(c, cx, top - u * 0.08f, 0f, hs)
                head(c, cx, bot + u * 0.1f, 180f, hs)
            } else if (job == "Move Left/Right") { // ↔ beside the body
                // The heads sit 0.16u outside the body's half-width on each side.
                head(c, cx - half - u * 0.16f, cy, -90f, hs)
                head(c, cx + half + u * 0.16f, cy, 90f, hs)
            } else {                               // rotate: two arcs + arrows
                // The oval extends 0.2u beyond the body on each side, so the arcs clear the
                // outline.
                val r = RectF(cx - half - u * 0.2f, cy - half, cx + half + u * 0.2f, cy + half)
                // Canvas angles start at 3 o'clock and run clockwise, so 160–210° lies on the left
                // and -30–20° on the right.
                c.drawArc(r, 160f, 50f, false, curve)   // left arc
                c.drawArc(r, -30f, 50f, false, curve)   // right arc
                head(c, r.left + u * 0.04f, cy - u * 0.04f, 200f, hs)   // CCW head
                head(c, r.right - u * 0.04f, cy - u * 0.04f, 160f, hs)  // CW head
            }
        }
    }
}
