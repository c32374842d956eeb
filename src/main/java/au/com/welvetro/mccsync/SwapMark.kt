/*
 * Draws a swap icon in the given colour on a 24-unit grid scaled to the smaller side of its
 * bounds, passing alpha and colour filter to one stroke paint.
 */
package au.com.welvetro.mccsync

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import kotlin.math.min

/** Swap icon: two horizontal lines with arrowheads at opposite ends. */
internal class SwapMark(private val col: Int) : Drawable() {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND; color = col
    }
    override fun draw(c: Canvas) {
        val b = bounds
        // Grid units per pixel, e.g. 48x96 bounds give s = 2.
        val s = min(b.width(), b.height()) / 24f
        c.save()
        // Centres the square vertically (24 px offset for 48x96) but leaves it left-aligned
        // horizontally.
        c.translate(b.left.toFloat(), b.top + (b.height() - 24 * s) / 2f)
        c.scale(s, s)
        // Set after scaling, so the width grows with s.
        p.strokeWidth = 2.2f
        c.drawLine(3f, 9f, 21f, 9f, p); c.drawLine(3f, 9f, 8f, 4.5f, p)
        c.drawLine(3f, 15f, 21f, 15f, p); c.drawLine(21f, 15f, 16f, 19.5f, p)
        c.restore()
    }
    override fun setAlpha(a: Int) { p.alpha = a }
    override fun setColorFilter(f: ColorFilter?) { p.colorFilter = f }
    @Suppress("OVERRIDE_DEPRECATION")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
