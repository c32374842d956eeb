package au.com.welvetro.mccsync

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/** Small chevron pointing toward [dir]: "LEFT"/"RIGHT"/"FRONT"/"BACK" draw an arrow head,
 *  "EXPAND_LEFT" a bottom-left corner, anything else a bottom-right corner. */
class Chevron(private val dir: String, private val col: Int) : Drawable() {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND; color = col
        setShadowLayer(2f, 0f, 0f, 0x99000000.toInt()) // dark halo
    }
    /** Pixels by which the drawing area is shrunk on each side of the bounds. */
    var inset = 0
    override fun draw(c: Canvas) {
        val r = RectF(bounds); r.inset(inset.toFloat(), inset.toFloat())
        // The smaller side is used, so the shape keeps its proportions in a non-square area.
        val s = minOf(r.width(), r.height())
        // h is the half-length across the arrow and w is its half-depth. For example, s = 48 gives
        // h about 20.2 and w about 10.6.
        val cx = r.centerX(); val cy = r.centerY(); val h = s * 0.42f; val w = s * 0.22f
        // There is a 2 px minimum so small chevrons stay visible.
        p.strokeWidth = maxOf(2f, s * 0.11f)
        val path = Path()
        when (dir) {
            "RIGHT" -> { path.moveTo(cx - w, cy - h); path.lineTo(cx + w, cy); path.lineTo(cx - w, cy + h) }
            "LEFT" -> { path.moveTo(cx + w, cy - h); path.lineTo(cx - w, cy); path.lineTo(cx + w, cy + h) }
            "FRONT" -> { path.moveTo(cx - h, cy + w); path.lineTo(cx, cy - w); path.lineTo(cx + h, cy + w) }
            "BACK" -> { path.moveTo(cx - h, cy - w); path.lineTo(cx, cy + w); path.lineTo(cx + h, cy - w) }
            "EXPAND_LEFT" -> { // corner at the bottom left
                // The lines run along the edges of r, so half the stroke falls outside r.
                path.moveTo(r.left, r.top + s * 0.25f); path.lineTo(r.left, r.bottom); path.lineTo(r.left + s * 0.75f, r.bottom) }
            else -> {
                // The legs are 0.75·s long, starting a quarter of the way down.
                path.moveTo(r.right, r.top + s * 0.25f); path.lineTo(r.right, r.bottom); path.lineTo(r.right - s * 0.75f, r.bottom) }
        }
        c.drawPath(path, p)
    }
    override fun setAlpha(alpha: Int) { p.alpha = alpha }
    override fun setColorFilter(cf: ColorFilter?) { p.colorFilter = cf }
    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
