package au.com.welvetro.mccsync

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import androidx.core.graphics.PathParser

/** The theme toggle's glyph: a moon when [dark], otherwise a sun, stroked from 24-unit path data. */
class ThemeIcon(private val dark: Boolean, private val colour: Int, private val size: Int) : Drawable() {
    /**
     * The paint only strokes, so the sun's circle is drawn as an outline, not a disc.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = colour; style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    /**
     * The path is built once in 24-unit coordinates. draw() scales a copy for each frame.
     */
    private val path = Path().apply {
        if (dark) addPath(parse(MOON))
        else { addCircle(12f, 12f, 4.2f, Path.Direction.CW); addPath(parse(SUN_RAYS)) }
    }

    override fun getIntrinsicWidth() = size
    override fun getIntrinsicHeight() = size
    override fun draw(c: Canvas) {
        val b = bounds
        // For bounds of 48x36, s = 1.5, so the glyph fills 36 px on the short side and (12,12)
        // lands on the bounds centre.
        val s = minOf(b.width(), b.height()) / 24f             // normalise 24-unit authoring to bounds
        val m = Matrix().apply { setScale(s, s); postTranslate(b.exactCenterX() - 12f * s, b.exactCenterY() - 12f * s) }
        val p = Path(path).apply { transform(m) }               // a transformed copy, the source path stays untouched
        // At s = 1.5 the stroke is 3.6 px, keeping the same weight relative to the glyph at any
        // size.
        paint.strokeWidth = 2.4f * s                            // stroke scales with the glyph
        c.drawPath(p, paint)
    }
    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(cf: ColorFilter?) { paint.colorFilter = cf }
    /**
     * Always translucent, since most of the bounds stays transparent around the strokes.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT

    companion object {
        /** Sun rays and moon, both in a 24x24 viewBox. */
        const val SUN_RAYS = "M12 2.7v2.1M12 19.2v2.1M4.4 4.4l1.5 1.5M18.1 18.1l1.5 1.5" +
                             "M2.7 12h2.1M19.2 12h2.1M4.4 19.6l1.5-1.5M18.1 5.9l1.5-1.5"
        const val MOON = "M21 12.8A8.2 8.2 0 1 1 11.2 3 6.6 6.6 0 0 0 21 12.8Z"
        /** Malformed path data yields an empty Path, which draws nothing. */
        private fun parse(d: String): Path =
            runCatching { PathParser.createPathFromPathData(d) }.getOrDefault(Path())

        /** The affordance names the current theme and the destination. */
        fun words(dark: Boolean) = if (dark) "Theme: Dark. Tap for Light" else "Theme: Light. Tap for Dark"
    }
}
