/*
 * Draws a fixed-size square chart of expo curves: an axis cross, a dashed diagonal, X and Y
 * labels, one curve for each of pr, yaw and throttle found in expos, then a border. Curve shapes
 * come from GainExpoRules.curve and colours from GainExpoRules.CURVE. One stroke Paint and one
 * Path are reused for every element, so each step sets its own colour, width and dash first.
 */
package au.com.welvetro.mccsync

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.view.View

/**
 * A small square diagram of the expo curves for pitch/roll, yaw and throttle, drawn over
 * an axis cross and a dashed 1:1 diagonal.
 */
class ExpoCurveView(ctx: Context, private var expos: Map<String, Double>) : View(ctx) {
    private val density = resources.displayMetrics.density
    private val scaledDensity = resources.displayMetrics.scaledDensity
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    fun set(e: Map<String, Double>) {
        // Map equality compares contents, so an equal new map skips the redraw.
        if (e != expos) { expos = e; invalidate() }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Both measure specs are ignored; at density 2 the view is 286 px square.
        val size = (SIZE_DP * density).toInt()
        setMeasuredDimension(size, size)
    }

    override fun onDraw(canvas: Canvas) {
        // With width 286 and density 2: pad 2, w 284, midX 143, half 141, so stick value 1 reaches
        // the right edge.
        val pad = 1f * density
        val w = width - pad
        val h = height - pad
        val midX = (pad + w) / 2f
        val midY = (pad + h) / 2f
        val half = (w - pad) / 2f

        // The axis cross.
        line.pathEffect = null
        line.color = AXIS
        line.strokeWidth = 1.0f * density
        canvas.drawLine(midX, pad, midX, h, line)
        canvas.drawLine(pad, midY, w, midY, line)

        // The dashed 1:1 diagonal, bottom-left to top-right.
        line.color = DIAGONAL
        // The dash is cleared right after so the curves and border draw solid.
        line.pathEffect = DashPathEffect(floatArrayOf(5f * density, 4f * density), 0f)
        canvas.drawLine(pad, h, w, pad, line)
        line.pathEffect = null

        text.textSize = 13 * scaledDensity
        text.textAlign = Paint.Align.LEFT
        canvas.drawText("Y", midX + 7f * density, pad + 16 * scaledDensity, text)
        text.textAlign = Paint.Align.RIGHT
        canvas.drawText("X", w - 7f * density, midY + 18 * scaledDensity, text)

        line.strokeWidth = 1.6f * density
        for (name in listOf("pr", "yaw", "throttle")) {
            // A name missing from expos is skipped, but getValue throws if CURVE has no colour for
            // a listed name.
            val e = expos[name] ?: continue
            line.color = GainExpoRules.CURVE.getValue(name)
            fun px(s: Double) = (s * half).toFloat() + midX
            // Canvas y grows downward, so v is subtracted: v 1 lands at the top edge.
            fun py(v: Double) = midY - (half * v).toFloat()
            path.reset()
            // Sampled at 101 points across the stick's -1..1.
            for (i in 0..100) {
                // i/50 steps by 0.02: i 0 gives -1, i 50 gives 0, i 100 gives 1.
                val s = -1 + i / 50.0
                val v = GainExpoRules.curve(e, s)
                val x = px(s); val y = py(v)
                // Path.reset above starts a fresh path, so separate curves are never joined.
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            canvas.drawPath(path, line)
        }
        line.color = BORDER; line.strokeWidth = 1f * density
        canvas.drawRect(pad, pad, w, h, line)
    }

    private val path = Path()
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = -1 /* white */; typeface = Typeface.DEFAULT_BOLD }

    companion object {
        const val SIZE_DP = 143f
        const val AXIS = -9342864 // #717070
        const val DIAGONAL = -6645351 // #9A9999
        const val BORDER = -2500135 // #D9D9D9
    }
}
