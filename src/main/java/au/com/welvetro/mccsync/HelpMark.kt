/*
 * Paints a circle with diameter d and a bold question mark centred on it. The size and position
 * come only from the constructor, not from the view's bounds.
 */
package au.com.welvetro.mccsync

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View

// A filled circle with a question mark in the hole colour, centred on (cx, cy).
class HelpMark(context: Context, ink: Int, hole: Int, private val d: Float,
               private val cx: Float, private val cy: Float) : View(context)
{
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ink }
    private val mark = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = hole; textAlign = Paint.Align.CENTER
        textSize = d * 0.78f; typeface = Typeface.DEFAULT_BOLD }

    override fun onDraw(c: Canvas)
    {
        // d is the diameter, so the radius is half of it.
        c.drawCircle(cx, cy, d / 2f, fill)
        val fm = mark.fontMetrics
        // Ascent is negative, so shifting the baseline by half of ascent plus descent centres the
        // glyph vertically on cy.
        c.drawText("?", cx, cy - (fm.ascent + fm.descent) / 2f, mark)
    }
}
