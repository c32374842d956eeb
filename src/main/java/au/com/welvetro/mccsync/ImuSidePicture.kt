/*
 * Draws a fixed-size line sketch of the drone that is rotated for the side held down, with an
 * upright ground line and arrow. Every coordinate is a fraction of the view's size, scaled by
 * density. Only the drone is drawn inside a canvas save/restore around its rotation. Callers must
 * invalidate after changing side.
 */
package au.com.welvetro.mccsync

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

/**
 * A drawn picture of the drone against a ground line, turned by the side held down, with an arrow
 * pointing at the ground.
 */
@SuppressLint("ViewConstructor")
class ImuSidePicture(ctx: Context, var side: String?) : View(ctx) {
    private val d = resources.displayMetrics.density
    /**
     * One Paint is shared by every part, so style, color and width are set again before each part
     * is drawn.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Ignores the parent's measure specs, so at density 2 the view is always 400×260 px.
     */
    override fun onMeasure(ws: Int, hs: Int) = setMeasuredDimension((200 * d).toInt(), (130 * d).toInt())

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val ground = h * 0.86f
        // Ground line, thin, muted.
        p.style = Paint.Style.STROKE; p.strokeWidth = 1.5f * d; p.color = 0xFF8A8A8A.toInt()
        c.drawLine(w * 0.08f, ground, w * 0.92f, ground, p)

        // The body centre cy sits 0.3h above the ground at 0.86h, which puts it at 0.56h.
        val cx = w / 2; val cy = ground - h * 0.3f
        // TAIL_DOWN and LEFT_DOWN share -90, and NOSE_DOWN and RIGHT_DOWN share 90. A null or
        // unknown side draws the drone upright.
        val deg = when (side) {      // rotation for the side held down
            "NOSE_DOWN" -> 90f; "TAIL_DOWN" -> -90f
            "LEFT_DOWN" -> -90f; "RIGHT_DOWN" -> 90f; "TOP_DOWN" -> 180f
            else -> 0f
        }
        // Left and right sides move the marker dot to the centre, which is the only thing that
        // tells them apart from nose and tail.
        val horizontal = side == "LEFT_DOWN" || side == "RIGHT_DOWN"

        c.save()
        c.rotate(deg, cx, cy)
        p.color = Color.WHITE; p.style = Paint.Style.STROKE; p.strokeWidth = 1.6f * d
        // Body.
        val bodyHalfW = w * 0.14f; val bodyHalfH = h * 0.07f
        c.drawRoundRect(RectF(cx - bodyHalfW, cy - bodyHalfH, cx + bodyHalfW, cy + bodyHalfH), 6 * d, 6 * d, p)
        // Lines on both sides of the body.
        for (sx in listOf(-1f, 1f)) {
            c.drawLine(cx + sx * w * 0.14f, cy - h * 0.03f, cx + sx * w * 0.3f, cy - h * 0.1f, p)
            c.drawLine(cx + sx * w * 0.36f, cy - h * 0.13f, cx + sx * w * 0.22f, cy - h * 0.13f, p)
            c.drawLine(cx + sx * w * 0.1f, cy + bodyHalfH, cx + sx * w * 0.12f, cy + h * 0.16f, p)
        }
        // Marker dot.
        p.style = Paint.Style.FILL; p.color = 0xFF1E9BFF.toInt()
        // The dot is drawn before restore, so it turns with the body.
        c.drawCircle(if (horizontal) cx else cx + w * 0.16f, cy + h * 0.02f, 5 * d, p)
        c.restore()

        // Down arrow toward the ground line.
        p.color = 0xFF1E9BFF.toInt(); p.style = Paint.Style.FILL
        val ax = w * 0.86f
        c.drawRect(ax - 1.5f * d, h * 0.2f, ax + 1.5f * d, ground - 12 * d, p)
        val path = Path().apply {
            // The arrowhead runs from 14 dp to 4 dp above the ground and is 12 dp wide. It
            // overlaps the shaft end, which stops 12 dp above the ground, by 2 dp.
            moveTo(ax - 6 * d, ground - 14 * d); lineTo(ax + 6 * d, ground - 14 * d); lineTo(ax, ground - 4 * d); close()
        }
        c.drawPath(path, p)
    }
}
