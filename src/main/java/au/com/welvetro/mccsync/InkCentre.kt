package au.com.welvetro.mccsync

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable

/**
 * Optical centring for ink icons, by rendering the drawable to an off-screen
 * bitmap and finding the rows spanned by its opaque ink. Results cache per
 * key+size, so the repeated cost is a hashmap lookup.
 */
object InkCentre {

    private val cache = HashMap<String, Pair<Float, Float>>()

    /** Opaque-ink row span (top, bottom) within the drawable's bounds. */
    fun rows(d: Drawable, key: String): Pair<Float, Float> {
        // Bitmap.createBitmap throws on a zero width or height, so empty bounds are measured as at
        // least 1x1.
        val w = d.bounds.width().coerceAtLeast(1)
        val h = d.bounds.height().coerceAtLeast(1)
        // Size is part of the key, so the same icon at another size is measured again.
        val k = "$key|$w|$h"
        cache[k]?.let { return it }
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val b = Rect(d.bounds)
        // The bitmap spans 0..w by 0..h, so the drawable is drawn at the origin; its own bounds
        // are put back afterwards.
        d.setBounds(0, 0, w, h)
        d.draw(c)
        d.setBounds(b)
        val row = IntArray(w)
        var top = -1; var bot = -1
        loop@ for (y in 0 until h) {
            bmp.getPixels(row, 0, w, 0, y, w, 1)
            for (x in 0 until w) {
                // Alpha of 40 or more out of 255 counts as ink, so faint anti-aliased fringes are
                // ignored. One ink pixel settles the row.
                if ((row[x] ushr 24) >= 40) { if (top < 0) top = y; bot = y; continue@loop }
            }
        }
        bmp.recycle()
        // Empty drawable: report its whole height as ink so callers centre on the box.
        val r = if (top < 0) 0f to h.toFloat() else top.toFloat() to (bot + 1).toFloat()
        // The whole cache is cleared past 64 entries, which keeps memory bounded.
        if (cache.size > 64) cache.clear()
        cache[k] = r
        return r
    }

    /** Painted-ink mid row of a text string, relative to its baseline. */
    fun textMiddle(p: Paint, text: CharSequence): Float {
        // Empty text is measured as "0", so it still yields a mid row. The result is negative
        // above the baseline: bounds -10..0 give -5.
        val bb = Rect(); p.getTextBounds(text.toString().ifEmpty { "0" }, 0, text.toString().ifEmpty { "0" }.length, bb)
        return (bb.top + bb.bottom) / 2f
    }
}
