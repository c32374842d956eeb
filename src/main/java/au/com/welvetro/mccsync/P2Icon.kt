/*
 * Draws small vector glyphs as an Android Drawable, mapping every coordinate from a 24-unit square
 * by the bounds height. draw translates to the bounds, picks a branch by kind and calls private
 * helpers that all share one mutable paint. Each helper sets the style and stroke width it needs,
 * and helpers that briefly switch colour restore it, so the second glyph of a combined kind keeps
 * the icon colour. Combined kinds place two glyphs along x in viewBox units across a double-width
 * drawable. Text goes through ink or a fresh paint built in word, so setColorFilter never reaches
 * it.
 */
package au.com.welvetro.mccsync

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable

/**
 * Vector icon drawn in a 24-unit viewBox so it scales to any cell height.
 * The battery glyph takes a [fill] ratio for its level.
 */
class P2Icon(
    private val kind: Kind,
    private val colour: Int,
    private val sizePx: Int,
    private val fill: Float = 1f,
) : Drawable() {

    enum class Kind { AIRCRAFT, HOME_PIN, BATTERY, RC_BATTERY, CARD, PILOT_RC, AIRCRAFT_HOME, CHEVRON, SENSING, HD, CAMERA, RTK, DOTS, GAUGE, CHIP, PERSON }

    /**
     * The style, stroke width and colour carry over between helpers and between draw calls, so
     * every branch must set its style before drawing.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = this@P2Icon.colour
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    // White bold text for the pin's "H" and the card's numeral.
    private val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
    }

    // Combined glyphs sit side by side, so the drawable is twice as wide.
    override fun getIntrinsicWidth() = if (kind == Kind.AIRCRAFT_HOME || kind == Kind.RC_BATTERY || kind == Kind.PILOT_RC) sizePx * 2 else sizePx
    override fun getIntrinsicHeight() = sizePx

    override fun draw(c: Canvas) {
        // The unit comes from the height only, so wide kinds rely on bounds about twice as wide as
        // tall. For example, a height of 48 px gives u = 2, and viewBox x = 34 lands at 68 px.
        val u = bounds.height() / 24f   // one viewBox unit (24)
        // The save and restore pair undoes the translate, leaving the caller's canvas as it was.
        c.save()
        c.translate(bounds.left.toFloat(), bounds.top.toFloat())
        when (kind) {
            Kind.AIRCRAFT -> aircraft(c, u, 0f)
            Kind.HOME_PIN -> pin(c, u, 0f, paint.color)
            Kind.BATTERY -> battery(c, u, 6f, fill)
            // At full scale the controller spans x 1 to 25, so a battery at x0 30 spans 31 to 41,
            // inside the 48-unit width.
            Kind.RC_BATTERY -> { rc(c, u, 0f); battery(c, u, 30f, 1f) }
            Kind.CARD -> card(c, u)
            // The figure spans x 1 to 17. The controller at k 0.8 from x0 20 spans 21 to about
            // 40.2.
            Kind.PILOT_RC -> { pilot(c, u, 0f); rc(c, u, 20f, 0.8f) }
            // At k 0.8 the pin radius is 6.8 units, centred at x 34.
            Kind.AIRCRAFT_HOME -> { aircraft(c, u, 0f); pin(c, u, 22f, paint.color, 0.8f) }
            Kind.PERSON -> pilot(c, u, 3f)
            Kind.CHEVRON -> { paint.style = Paint.Style.STROKE; paint.strokeWidth = 2.2f * u
                val p = Path(); p.moveTo(5 * u, 9 * u); p.lineTo(12 * u, 16 * u); p.lineTo(19 * u, 9 * u)
                c.drawPath(p, paint) }
            Kind.SENSING -> { paint.style = Paint.Style.STROKE; paint.strokeWidth = u * 1.7f
                c.drawCircle(12f * u, 12f * u, 9.5f * u, paint)
                word(c, u, "A", 12f, 11f, paint.color) }   // ring with an "A"
            Kind.HD -> boxed(c, u, "HD")
            Kind.RTK -> boxed(c, u, "RTK")
            Kind.CAMERA -> { paint.style = Paint.Style.FILL
                c.drawRoundRect(RectF(2 * u, 7 * u, 22 * u, 21 * u), 2 * u, 2 * u, paint)
                c.drawRect(8 * u, 4 * u, 16 * u, 7 * u, paint)
                // The lens is drawn as a dark disc, then an inner disc in the icon colour, leaving
                // a ring.
                val prev = paint.color; paint.color = (0xFF141414).toInt()
                c.drawCircle(12 * u, 14 * u, 4.2f * u, paint); paint.color = prev
                c.drawCircle(12 * u, 14 * u, 2.4f * u, paint) }
            Kind.DOTS -> { paint.style = Paint.Style.FILL
                for (x in listOf(5f, 12f, 19f)) c.drawCircle(x * u, 12f * u, 2f * u, paint) }
            Kind.GAUGE -> { paint.style = Paint.Style.STROKE; paint.strokeWidth = u * 1.7f
                c.drawCircle(12f * u, 12f * u, 9.5f * u, paint)
                c.drawLine(12f * u, 12f * u, 16.5f * u, 7.5f * u, paint)
                paint.style = Paint.Style.FILL; c.drawCircle(12f * u, 12f * u, u * 1.8f, paint) }
            Kind.CHIP -> { paint.style = Paint.Style.STROKE; paint.strokeWidth = u * 1.6f
                c.drawRect(6 * u, 6 * u, 18 * u, 18 * u, paint)            // die
                c.drawRect(9.5f * u, 9.5f * u, 14.5f * u, 14.5f * u, paint) // core
                for (x in listOf(9f, 12f, 15f)) {                          // pins
                    c.drawLine(x * u, 2.5f * u, x * u, 6 * u, paint)
                    c.drawLine(x * u, 18 * u, x * u, 21.5f * u, paint)
                    c.drawLine(2.5f * u, x * u, 6 * u, x * u, paint)
                    c.drawLine(18 * u, x * u, 21.5f * u, x * u, paint) } }
        }
        c.restore()
    }

    // Bold text centred horizontally in the viewBox.
    private fun word(c: Canvas, u: Float, w: String, sz: Float, cy: Float, col: Int) {
        val pp = Paint(Paint.ANTI_ALIAS_FLAG); pp.color = col
        pp.textAlign = Paint.Align.CENTER
        pp.typeface = Typeface.create("sans-serif", Typeface.BOLD)
        pp.textSize = sz * u
        // The baseline sits 0.36 of the text size below cy, which roughly centres the capitals.
        // For example, size 9 at cy 12 puts the baseline at 15.24.
        c.drawText(w, 12f * u, (cy + sz * 0.36f) * u, pp)
    }

    // A rounded outline labelled with text; longer labels get a smaller size.
    private fun boxed(c: Canvas, u: Float, w: String) {
        paint.style = Paint.Style.STROKE; paint.strokeWidth = u * 1.6f
        val r = RectF(1.5f * u, 6f * u, 22.5f * u, 18f * u)
        c.drawRoundRect(r, 2f * u, 2f * u, paint)
        // "RTK" has three letters and gets 7.5 units, while "HD" gets 9.
        word(c, u, w, if (w.length > 2) 7.5f else 9f, 12f, paint.color)
    }

    private fun aircraft(c: Canvas, u: Float, x0: Float) {
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 1.7f * u
        for ((x, y) in listOf(5f to 5f, 19f to 5f, 5f to 19f, 19f to 19f)) c.drawCircle((x + x0) * u, y * u, 3.6f * u, paint)
        c.drawLine((x0 + 7.6f) * u, 7.6f * u, (x0 + 16.4f) * u, 16.4f * u, paint)
        c.drawLine((x0 + 16.4f) * u, 7.6f * u, (x0 + 7.6f) * u, 16.4f * u, paint)
        paint.style = Paint.Style.FILL
        c.drawRoundRect(RectF((x0 + 9.5f) * u, 9.5f * u, (x0 + 14.5f) * u, 14.5f * u), 1.2f * u, 1.2f * u, paint)
    }

    // Map pin with an "H", the home marker.
    private fun pin(c: Canvas, u: Float, x0: Float, col: Int, k: Float = 1f) {
        val prev = paint.color
        paint.style = Paint.Style.FILL; paint.color = col
        // top is the circle centre, placed so the circle's top edge sits at y 2. At k 1, r is 8.5
        // and the centre is at 10.5.
        val cx = (x0 + 12f) * u; val r = 8.5f * u * k; val top = 2f * u + r // k scales the pin
        val path = Path()
        path.addCircle(cx, top, r, Path.Direction.CW)
        // The tail is a triangle whose shoulders sit 0.7r below the centre and 0.72r to each side.
        // Its tip is 1.75r below the centre.
        path.moveTo(cx - r * 0.72f, top + r * 0.7f); path.lineTo(cx, top + r * 1.75f); path.lineTo(cx + r * 0.72f, top + r * 0.7f); path.close()
        c.drawPath(path, paint)
        // ink is shared with card, so each user sets textSize before drawing.
        ink.textSize = r * 1.15f   // knockout "H" fills most of the pin
        c.drawText("H", cx, top + ink.textSize * 0.36f, ink)
        // The paint goes back to the colour it had on entry, alpha included, so the glyphs drawn
        // after this use the icon colour.
        paint.color = prev
    }

    private fun battery(c: Canvas, u: Float, x0: Float, level: Float) {
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 1.6f * u
        val r = RectF((x0 + 1f) * u, 4f * u, (x0 + 11f) * u, 23f * u)
        c.drawRoundRect(r, 1.5f * u, 1.5f * u, paint)
        paint.style = Paint.Style.FILL
        c.drawRect((x0 + 3.5f) * u, 1.5f * u, (x0 + 8.5f) * u, 4f * u, paint)
        // Out-of-range levels are clamped, so 1.4 draws full and -0.2 draws nothing.
        val f = level.coerceIn(0f, 1f)
        // The inner height is 19 − 4 = 15 units. At f = 0.5 the top is 23 − 2 − 7.5 = 13.5 units,
        // and the fill runs down to 21.
        val top = r.bottom - 2f * u - (r.height() - 4f * u) * f
        // Skipping zero avoids drawing an empty rectangle.
        if (f > 0f) c.drawRect(r.left + 2f * u, top, r.right - 2f * u, r.bottom - 2f * u, paint)
    }

    // Remote controller: filled body, two antennas and two white sticks; k scales it.
    private fun rc(c: Canvas, u: Float, x0: Float, k: Float = 1f) {
        paint.style = Paint.Style.FILL
        // k shrinks the body's width and height, while its bottom stays at 23. At k 0.8 the top is
        // 24 − 10.4 = 13.6.
        c.drawRoundRect(RectF((1f + x0) * u, (24f - 13f * k) * u, (24f * k + 1f + x0) * u, 23f * u), 2f * u, 2f * u, paint)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 1.7f * u
        // Each antenna runs from the body top up to 24 − 19k. At k 1 that is y 5.
        c.drawLine((5f * k + x0) * u, (24f - 13f * k) * u, (5f * k + x0) * u, (24f - 19f * k) * u, paint)
        c.drawLine((20f * k + 1f + x0) * u, (24f - 13f * k) * u, (20f * k + 1f + x0) * u, (24f - 19f * k) * u, paint)
        paint.style = Paint.Style.FILL
        // The sticks are drawn in white, then the icon colour is restored for the glyphs that
        // follow.
        val prev = paint.color; paint.color = 0xFFFFFFFF.toInt()
        c.drawCircle((7f * k + x0) * u, (24f - 6.5f * k) * u, 2.2f * k * u, paint)
        c.drawCircle((17f * k + 1f + x0) * u, (24f - 6.5f * k) * u, 2.2f * k * u, paint)
        paint.color = prev
    }

    // Memory card with a clipped corner, white contacts and a "1".
    private fun card(c: Canvas, u: Float) {
        paint.style = Paint.Style.FILL
        // fold is the y where the contact lines start, just below the clipped corner.
        val fold = 3f * u
        val p = Path()
        p.moveTo(3f * u, 1f * u); p.lineTo(17f * u, 1f * u); p.lineTo(21f * u, 5f * u)
        p.lineTo(21f * u, 23f * u); p.lineTo(3f * u, 23f * u); p.close()
        c.drawPath(p, paint)
        // Contact lines at the top of the card.
        val prev = paint.color
        // The style stays FILL from the body; only the width and colour change for the lines.
        paint.color = 0xFFFFFFFF.toInt(); paint.strokeWidth = 1.4f * u
        for (x in listOf(7f, 10.5f, 14f)) c.drawLine(x * u, fold, x * u, 7.5f * u, paint)
        paint.color = prev
        // White "1" numeral.
        ink.textSize = 11f * u
        // The numeral uses ink's centre alignment, with its baseline at y 20.
        c.drawText("1", 12f * u, 20f * u, ink)
    }

    // Person: round head over a shoulder shape.
    private fun pilot(c: Canvas, u: Float, x0: Float) {
        paint.style = Paint.Style.FILL
        // The head is centred at x0 + 9, over the shoulders that span x0 + 1 to x0 + 17.
        c.drawCircle((9f + x0) * u, 6.5f * u, 4.8f * u, paint)
        val p = Path()
        p.moveTo((1f + x0) * u, 23f * u); p.lineTo((1f + x0) * u, 19f * u)
        p.cubicTo((1f + x0) * u, 14f * u, (17f + x0) * u, 14f * u, (17f + x0) * u, 19f * u)
        p.lineTo((17f + x0) * u, 23f * u); p.close()
        c.drawPath(p, paint)
    }

    /**
     * Setting the alpha changes paint.color's alpha, which the helpers' colour restores keep and
     * word receives through paint.color.
     */
    override fun setAlpha(a: Int) { paint.alpha = a }
    override fun setColorFilter(cf: ColorFilter?) { paint.colorFilter = cf }
    /**
     * The opacity is always reported as translucent, whatever the colour or alpha.
     */
    @Deprecated("Deprecated in Java") override fun getOpacity() = PixelFormat.TRANSLUCENT
}
