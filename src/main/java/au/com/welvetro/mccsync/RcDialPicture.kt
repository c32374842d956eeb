package au.com.welvetro.mccsync

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.view.View

/** Height of the dial preview (dp). */
private const val DIAL_H_DP = 104f

/**
 * Dial turn preview: a label over two wheel icons joined by a bar. The bar fills outward from a white centre
 * divider, to the left by [turnL] and to the right by [turnR] percent of its half.
 */
class RcDialPicture(ctx: Context, private val label: String) : View(ctx) {

    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val wheelL = ctx.getDrawable(R.drawable.dji_rccal_wheel_left)
    private val wheelR = ctx.getDrawable(R.drawable.dji_rccal_wheel_right)

    /** The %-filled values of each half of the bar. */
    var turnL = 0
    var turnR = 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // An unspecified width arrives as 0, so fall back to 440 dp. The height is always
        // DIAL_H_DP, whatever the spec says.
        val w = MeasureSpec.getSize(widthMeasureSpec).takeIf { it > 0 } ?: (440 * density).toInt()
        setMeasuredDimension(w, (DIAL_H_DP * density).toInt())
    }

    /** Applies a raw value and redraws only when the split changed. */
    fun set(raw: Int?) {
        val (l, r) = RcCalRules.dial(raw)
        // Skips invalidate() so repeated samples cause no redraw.
        if (l == turnL && r == turnR) return
        turnL = l; turnR = r
        invalidate()
    }

    private fun wheel(c: Canvas, dr: Drawable?, x: Float, midY: Float) {
        dr ?: return
        val size = 110 * density
        // Scales the icon to fit a 110 × 50 dp box while keeping its aspect ratio, then centres it
        // in the slot.
        val fit = minOf(size / dr.intrinsicWidth, 50 * density / dr.intrinsicHeight)
        val w = dr.intrinsicWidth * fit
        val h = dr.intrinsicHeight * fit
        dr.setBounds((x + (size - w) / 2).toInt(), (midY - h / 2).toInt(), (x + (size + w) / 2).toInt(), (midY + h / 2).toInt())
        dr.draw(c)
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat()
        val midY = 62 * density
        val size = 110 * density

        paint.style = Paint.Style.FILL
        // The label takes the theme's ink, so it reads on the light sheet as on the dark one.
        paint.color = HelmTheme.ink
        paint.textSize = 16 * density
        paint.textAlign = Paint.Align.LEFT
        c.drawText(label, 0f, 20 * density, paint)

        wheel(c, wheelL, 0f, midY)
        wheel(c, wheelR, w - size, midY)

        // Centre bar between the wheels, split to show the two values, with a white centre divider.
        val barH = 2f * density
        paint.style = Paint.Style.FILL
        paint.color = 0xFF727272.toInt()                 // grey track
        c.drawRect(size, midY - barH / 2, w - size, midY + barH / 2, paint)

        // Half the gap between the wheels. Example at density 1 and width 440: (330 − 110) / 2 =
        // 110; with turnL = 30, x1 = 110 + 110 × 70 / 100 = 187, so 33 px fill left of the centre.
        val half = ((w - size) - size) / 2f
        val x1 = size + half * (100 - turnL) / 100f      // fill from the left
        val x2 = size + half                             // centre line
        paint.color = 0xFF00D8FF.toInt()
        c.drawRect(x1, midY - barH / 2, x2, midY + barH / 2, paint)
        val x3 = x2 + half * turnR / 100f                // then to the right
        c.drawRect(x2, midY - barH / 2, x3, midY + barH / 2, paint)

        paint.color = Color.WHITE
        // Drawn last so neither fill covers the divider.
        c.drawRect(x2 - barH / 2, midY - barH / 2, x2 + barH / 2, midY + barH / 2, paint)
    }
}
