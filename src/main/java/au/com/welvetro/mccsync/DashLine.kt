package au.com.welvetro.mccsync

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/**
 * A vertical dashed line as wide as the view; each dash and each gap is a
 * seventh of the view's height.
 */
class DashLine(ctx: Context, private val colour: Int) : View(ctx) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    override fun onDraw(c: Canvas) {
        paint.color = colour
        paint.strokeWidth = width.toFloat()
        val dash = height / 7f
        var y = 0f
        while (y < height) {
            c.drawLine(width / 2f, y, width / 2f, (y + dash).coerceAtMost(height.toFloat()), paint)
            y += dash * 2
        }
    }
}
