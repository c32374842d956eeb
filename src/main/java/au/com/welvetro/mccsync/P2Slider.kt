package au.com.welvetro.mccsync

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View

/**
 * Slider with one or more knobs on a single track between [lo] and [hi]. [values] is indexed by
 * knob position. Pickup on the nearest knob, release commits.
 */
class P2Slider(
    context: Context,
    private val dpx: Float,
    private val lo: Int,
    private val hi: Int,
    values: IntArray,
    private val grips: IntArray,
    /** Called on every drag update that changes a value. */
    private val live: ((IntArray) -> Unit)? = null,
    private val set: (IntArray) -> Unit,
) : View(context) {
    /**
     * Private copy, so dragging never changes the array the caller passed in.
     */
    private val v = values.copyOf()
    private var drag = -1
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = if (HelmTheme.dark) HelmTheme.line else 0xFFDADADA.toInt(); strokeWidth = 2.2f * dpx; strokeCap = Paint.Cap.ROUND }
    private val on = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFF0961E.toInt(); strokeWidth = 2.2f * dpx; strokeCap = Paint.Cap.ROUND }
    private val knob = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }
    private val edge = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFCFCFCF.toInt(); style = Paint.Style.STROKE; strokeWidth = 1f * dpx }
    private val grip = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 0.8f * dpx }
    private val kw get() = 7f * dpx
    private val kh get() = 13f * dpx

    /**
     * Maps lo to kw/2 and hi to width - kw/2 so a whole knob stays inside the view. With width
     * 107, kw 7 and range 0..100, value 50 lands at 3.5 + 100 * 0.5 = 53.5.
     */
    private fun xOf(n: Int) = kw / 2 + (width - kw) * (n - lo).toFloat() / (hi - lo).toFloat()
    /**
     * Inverse of xOf, rounded to the nearest step and clamped to lo..hi.
     */
    private fun nOf(x: Float) = (lo + Math.round((x - kw / 2) / (width - kw) * (hi - lo))).coerceIn(lo, hi)

    override fun onDraw(c: Canvas) {
        val y = height / 2f
        c.drawLine(kw / 2, y, width - kw / 2, y, track)                       // the track
        c.drawLine(if (v.size > 1) xOf(v[0]) else kw / 2, y, xOf(v.last()), y, on) // "on" bar: first knob (or left edge) → last knob
        v.forEachIndexed { i, n ->
            val x = xOf(n)
            val r = RectF(x - kw / 2, y - kh / 2, x + kw / 2, y + kh / 2)
            c.drawRoundRect(r, 1.5f * dpx, 1.5f * dpx, knob)
            c.drawRoundRect(r, 1.5f * dpx, 1.5f * dpx, edge)
            // If there are fewer grip colours than knobs, the last colour is reused.
            grip.color = grips[i.coerceAtMost(grips.size - 1)]             // the knob's band colour
            for (g in -1..1) { val gx = x + g * 1.6f * dpx; c.drawLine(gx, y - 2.8f * dpx, gx, y + 2.8f * dpx, grip) }
        }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            // Stops a scrolling parent from taking over the drag. The nearest knob is picked, and
            // on a tie the lower index wins. With no knobs, drag stays -1 and nothing moves.
            MotionEvent.ACTION_DOWN -> { parent?.requestDisallowInterceptTouchEvent(true); drag = v.indices.minByOrNull { Math.abs(xOf(v[it]) - e.x) } ?: -1; move(e.x) }
            MotionEvent.ACTION_MOVE -> move(e.x)
            // CANCEL commits nothing, but a knob already moved keeps its new place.
            MotionEvent.ACTION_UP -> { move(e.x); if (drag >= 0) set(v.copyOf()); drag = -1 }   // store on release
            MotionEvent.ACTION_CANCEL -> drag = -1
        }
        return true
    }

    private fun move(x: Float) {
        if (drag < 0) return
        var n = nOf(x)
        if (drag > 0) n = maxOf(n, v[drag - 1] + 1)        // knobs stay strictly ordered left to right
        if (drag < v.size - 1) n = minOf(n, v[drag + 1] - 1)
        // An unchanged value skips both the redraw and the live callback.
        if (n == v[drag]) return
        v[drag] = n; invalidate()
        live?.invoke(v.copyOf())      // live feedback while dragging; storing waits for release
    }
}
