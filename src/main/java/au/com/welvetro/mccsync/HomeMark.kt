package au.com.welvetro.mccsync

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build

/** The home roundel: an amber disc with a white ring and a dark H. */
object HomeMark {
    /**
     * These are ARGB values. toInt() is needed because the literals exceed Int's range.
     */
    const val AMBER = 0xFFF5B301.toInt()
    const val INK = 0xFF111111.toInt()

    // Allocated once and reused by every draw() call.
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = AMBER }
    private val edge = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = 0xFFFFFFFF.toInt() }
    private val glyph = Path()               // the H's outline
    private val ink = RectF()                // its bounds
    private val letter = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = INK; textAlign = Paint.Align.LEFT
        // Weight 900 needs API 28. Earlier versions fall back to the default bold.
        typeface = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Typeface.create(Typeface.DEFAULT, 900, false)
        } else {
            Typeface.DEFAULT_BOLD
        }
    }

    /** Filled circle at (x, y) of radius r: drop shadow, white ring, ink H. */
    fun draw(c: Canvas, x: Float, y: Float, r: Float) {
        // The shadow, ring and text scale with r. At r = 12 the blur is 3, the offset 1, the ring
        // 2.5 and the text 15.
        fill.setShadowLayer(3f * r / 12f, 0f, r / 12f, 0x8C000000.toInt())
        c.drawCircle(x, y, r, fill)
        edge.strokeWidth = 2.5f * r / 12f
        c.drawCircle(x, y, r, edge)
        letter.textSize = r * 15f / 12f
        // Center the H's ink bounds on (x, y).
        letter.getTextPath("H", 0, 1, 0f, 0f, glyph)
        glyph.computeBounds(ink, true)
        c.drawText("H", x - ink.centerX(), y - ink.centerY(), letter)
    }
}
