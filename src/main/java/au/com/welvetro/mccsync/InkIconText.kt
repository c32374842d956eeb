/*
 * Draws the text, then paints the icon at iconLeft so the middle of its opaque rows sits on the
 * middle of the painted ink of all non-empty lines, and records both middles for callers.
 */
package au.com.welvetro.mccsync

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.widget.TextView

/** A TextView that paints an optically-centred icon at the left, and exposes the
 *  last measured text/icon mid rows. */
class InkIconText(ctx: Context) : TextView(ctx) {
    var icon: Drawable? = null
        set(v) { field = v; invalidate() }
    var iconKey: String = ""
    var iconLeft: Int = 0
    var lastTextMiddle: Float = 0f
        private set
    var lastIconMiddle: Float = 0f
        private set

    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        val d = icon ?: return
        val lay = layout ?: return
        val bb = Rect()
        // These sentinels stay unchanged when every line trims to empty, and then no icon is
        // drawn.
        var top = Float.MAX_VALUE; var bot = -Float.MAX_VALUE
        for (i in 0 until lay.lineCount) {
            val s = text.subSequence(lay.getLineStart(i), lay.getLineEnd(i))
                .toString().trimEnd('\n', ' ')
            if (s.isEmpty()) continue
            paint.getTextBounds(s, 0, s.length, bb)
            val bl = lay.getLineBaseline(i).toFloat()
            top = minOf(top, bl + bb.top); bot = maxOf(bot, bl + bb.bottom)
        }
        if (top == Float.MAX_VALUE) return
        // Layout baselines are relative to the text area, so adding the top padding puts the
        // middle in view coordinates.
        val tm = totalPaddingTop + (top + bot) / 2f
        val ic = InkCentre.rows(d, iconKey)
        val im = (ic.first + ic.second) / 2f
        c.save(); c.translate(iconLeft.toFloat(), tm - im); d.draw(c); c.restore()
        lastTextMiddle = tm; lastIconMiddle = tm - im + im
    }
}
