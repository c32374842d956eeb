/*
 * Places a drawable inline in text, sized by its bounds width, and shifts it vertically so the
 * middle of its opaque rows meets the ink middle of a fixed reference string.
 */
package au.com.welvetro.mccsync

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.ReplacementSpan

/**
 * A drawable placed inline, with its ink optically centred to the ink of the
 * reference text. Vertical only.
 */
class InkIconSpan(
    private val d: Drawable,
    private val key: String,
    private val ref: String
) : ReplacementSpan() {
    override fun getSize(p: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        if (fm != null) {
            val m = p.fontMetricsInt
            fm.ascent = m.ascent; fm.descent = m.descent; fm.top = m.top; fm.bottom = m.bottom
        }
        return d.bounds.width()
    }
    override fun draw(c: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, p: Paint) {
        val ic = InkCentre.rows(d, key)
        val iconMid = (ic.first + ic.second) / 2f
        val textMid = y + InkCentre.textMiddle(p, ref)
        c.save()
        // Subtracting bounds.top undoes the drawable's own offset; e.g. textMid 40, ink rows 4..12
        // (mid 8) and top 0 put the drawable's top at 32.
        c.translate(x, textMid - iconMid - d.bounds.top)
        d.draw(c)
        c.restore()
    }
}
