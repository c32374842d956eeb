package au.com.welvetro.mccsync

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * The firmware mark: a filled chip (rounded square) with an upward arrow cut out of it.
 */
internal class FirmwareMark(private val col: Int) : Drawable() {
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private var markAlpha = 255

    override fun draw(c: Canvas) {
        val r = bounds
        val s = minOf(r.width(), r.height()).toFloat()
        val l = r.exactCenterX() - s / 2; val t = r.exactCenterY() - s / 2
        val chip = Path().apply { addRoundRect(l, t, l + s, t + s, s * 0.2f, s * 0.2f, Path.Direction.CW) }
        val arrow = Path().apply {
            moveTo(l + s * 0.5f, t + s * 0.18f)
            lineTo(l + s * 0.8f, t + s * 0.5f)
            lineTo(l + s * 0.6f, t + s * 0.5f)
            lineTo(l + s * 0.6f, t + s * 0.82f)
            lineTo(l + s * 0.4f, t + s * 0.82f)
            lineTo(l + s * 0.4f, t + s * 0.5f)
            lineTo(l + s * 0.2f, t + s * 0.5f)
            close()
        }
        chip.op(arrow, Path.Op.DIFFERENCE)
        fillPaint.color = col
        fillPaint.alpha = Color.alpha(col) * markAlpha / 255
        c.drawPath(chip, fillPaint)
    }

    override fun setAlpha(a: Int) { markAlpha = a }
    override fun setColorFilter(cf: ColorFilter?) { fillPaint.colorFilter = cf }
    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
