/*
 * Draws a clickable, focusable red rounded square filling the view, with a white cross on it.
 */
package au.com.welvetro.mccsync

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

/**
 * The abort X: a white cross on a red rounded square.
 */
class RedX(context: Context) : View(context) {
    private val bg = Paint(Paint.ANTI_ALIAS_FLAG)
        .apply { color = 0xFFE4002B.toInt() }
    private val bar = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.BUTT
    }

    init { isClickable = true; isFocusable = true }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // The shorter side sets the corner radius and cross size, so both stay in proportion in
        // non-square views.
        val side = w.coerceAtMost(h)
        canvas.drawRoundRect(0f, 0f, w, h, side * 0.2f, side * 0.2f, bg)

        val arm = side * 0.397f
        val half = arm / 2f
        val cx = w / 2f
        val cy = h / 2f
        bar.strokeWidth = side * 0.117f
        // the strokes run past the box and are clipped to it
        canvas.save()
        // The lines reach a full arm from centre, but the clip keeps half an arm each way and
        // hides the butt ends; for side 100 the cross fills a 39.7 square with 11.7 strokes.
        canvas.clipRect(cx - half, cy - half, cx + half, cy + half)
        canvas.drawLine(cx - arm, cy - arm, cx + arm, cy + arm, bar)
        canvas.drawLine(cx - arm, cy + arm, cx + arm, cy - arm, bar)
        canvas.restore()
    }
}
