/*
 * Draws a hexagon with a triangular hole, sized from the bounds' width and centred in them. The
 * colour is fixed at construction, and setAlpha fades it at draw time.
 */
package au.com.welvetro.mccsync

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import kotlin.math.cos
import kotlin.math.sin

/**
 * The care mark: a filled hexagon with a triangular hole cut out of it.
 */
internal class CareMark(private val col: Int) : Drawable() {
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    /**
     * Kept apart from the colour's own alpha and combined with it in draw; 255 leaves the colour
     * unchanged.
     */
    private var markAlpha = 255

    override fun draw(c: Canvas) {
        val r = bounds
        val cx = r.exactCenterX(); val cy = r.exactCenterY()
        // Radius comes from width alone, so taller bounds add no size.
        val rad = r.width() / 2f
        val hex = Path()
        for (i in 0 until 6) {              // vertex up
            // Offsetting by -90° puts the first vertex straight above the centre.
            val a = Math.toRadians(60.0 * i - 90.0)
            val x = cx + rad * cos(a).toFloat(); val y = cy + rad * sin(a).toFloat()
            if (i == 0) hex.moveTo(x, y) else hex.lineTo(x, y)
        }
        hex.close()
        val d = Path()
        d.moveTo(cx, cy - 0.45f * rad)
        d.lineTo(cx + 0.42f * rad, cy + 0.32f * rad)
        d.lineTo(cx - 0.42f * rad, cy + 0.32f * rad)
        d.close()
        hex.op(d, Path.Op.DIFFERENCE)       // hole, not a second colour
        fillPaint.color = col
        // Example: colour alpha 200 with markAlpha 128 gives 200*128/255 = 100 after integer
        // division.
        fillPaint.alpha = Color.alpha(col) * markAlpha / 255
        c.drawPath(hex, fillPaint)
    }

    override fun setAlpha(a: Int) { markAlpha = a }
    override fun setColorFilter(cf: ColorFilter?) { fillPaint.colorFilter = cf }
    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
