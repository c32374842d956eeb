/*
 * Draws a small clickable expand mark in one of two styles. When tile is true it fills a rounded
 * square and strokes a two-line bracket into its top-right corner. Otherwise it sizes the Chevron
 * picked by right to the view and lets that draw. All sizes scale with screen density.
 */
package au.com.welvetro.mccsync

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

// Expand mark: either a square tile with a corner bracket, or a bracket-corner chevron.
internal class MiniMark(context: Context, private val tile: Boolean, private val right: Boolean = false) : View(context) {
    private val density = resources.displayMetrics.density
    // right picks the right-hand expand chevron, otherwise the left-hand one.
    private val corner = Chevron(if (right) "EXPAND" else "EXPAND_LEFT", Color.WHITE)
    private val bg = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * The square cap extends each stroke end by half its width, so the two bracket lines overlap
     * at the corner instead of leaving a notch.
     */
    private val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 2f * density; strokeCap = Paint.Cap.SQUARE }

    init {
        isClickable = true
        isFocusable = true
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        if (tile) {
            bg.color = 0xFF444444.toInt()
            c.drawRoundRect(0f, 0f, w, h, 6f * density, 6f * density, bg)
            ink.color = 0xFF9A9A9A.toInt()
            // The inset is 18% of the width. For example, at 40 px wide the inset is 7.2, so the
            // horizontal stroke runs from x 25.6 to 32.8 at y 7.2, and the vertical stroke drops
            // to y 14.4.
            val pad = w * 0.18f
            c.drawLine(w - pad - pad, pad, w - pad, pad, ink)
            c.drawLine(w - pad, pad, w - pad, pad + pad, ink)
        } else {
            // Bounds are recomputed on every draw, so they follow size changes. The insets are 8
            // dp at the top and 4 dp at the bottom, and 4 dp on the side the mark points toward.
            corner.setBounds(
                if (right) (8 * density).toInt() else (4 * density).toInt(),
                (8 * density).toInt(),
                if (right) (w - 4 * density).toInt() else (w - 8 * density).toInt(),
                (h - 4 * density).toInt()
            )
            corner.draw(c)
        }
    }
}
