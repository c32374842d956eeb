/*
 * Draws a fixed-size pill toggle whose colour and thumb side follow isOn, and flips that state,
 * redraws and calls the callback on each click.
 */
package au.com.welvetro.mccsync

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/** Pill-shaped on/off toggle; reports each flip through [change]. */
class P2Toggle(
    context: Context,
    private val dpx: Float,
    private var isOn: Boolean,
    private val change: (Boolean) -> Unit,
) : View(context) {
    private val bg = Paint(Paint.ANTI_ALIAS_FLAG)
    private val thumb = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }
    init {
        // The state flips before change runs, so the callback receives the new value, and
        // invalidate makes onDraw use it.
        setOnClickListener { isOn = !isOn; invalidate(); change(isOn) }
    }

    /**
     * Ignores the parent's measure specs and always asks for 43 by 24 dp.
     */
    override fun onMeasure(w: Int, h: Int) = setMeasuredDimension((43 * dpx).toInt(), (24 * dpx).toInt())
    override fun onDraw(c: Canvas) {
        bg.color = if (isOn) 0xFFF5217F.toInt() else if (HelmTheme.dark) HelmTheme.line else 0xFFBDBDBD.toInt()
        val r = height / 2f
        c.drawRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), r, r, bg)
        c.drawCircle(if (isOn) width - r else r, r, r - 2.5f * dpx, thumb)
    }
}
