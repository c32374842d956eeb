/*
 * Draws one fixed-size illustration of a return mode, chosen by the optimal flag, onto a single
 * reused Paint. onDraw draws the grey scenery first. It then draws the blue flight path with its
 * arrowhead and the vertical descent arrow over the home marker, and finally the two plane
 * outlines from smallPlane, so the planes sit on top. Each coordinate is a fraction of the
 * measured width or height, passed through scaleX or scaleY, so the drawing scales with the view's
 * size.
 */
package au.com.welvetro.mccsync

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.view.View

/**
 * Diagram of the two RTH return modes on an 84×62dp canvas: the Optimal route ends lower,
 * the Preset route flies straight in at altitude before descending to the Home Point.
 */
class RthModePicture(ctx: Context,var optimal:Boolean) : View(ctx) {
    /**
     * Pixels per dp, used for the measured size and for the corner radii, stroke widths and arrow
     * sizes that must stay constant in dp.
     */
    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Ignores the parent's measure specs and always requests 84×62dp; at density 2 that is 168×124
     * px.
     */
    override fun onMeasure(w: Int, h: Int) =
        setMeasuredDimension((W_DP * density).toInt(), (H_DP * density).toInt())

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        paint.style = Paint.Style.FILL
        // The vertical gradient runs from 0.2h to 0.85h and is clamped outside that band; both
        // rounded rectangles below share it.
        paint.shader = LinearGradient(0f, scaleY(h, 0.2f), 0f, scaleY(h, 0.85f),
            0xFF4A4A4A.toInt(), 0xFF3A3A3A.toInt(), Shader.TileMode.CLAMP)
        canvas.drawRoundRect(RectF(scaleX(w, 0.27f), scaleY(h, 0.24f), scaleX(w, 0.42f), scaleY(h, 0.83f)),
            2f*density, 2f*density, paint)
        canvas.drawRoundRect(RectF(scaleX(w, 0.43f), scaleY(h, 0.36f), scaleX(w, 0.57f), scaleY(h, 0.83f)),
            2f*density, 2f*density, paint)
        // The shader has to be cleared before setting a color, because a non-null shader takes the
        // place of the color.
        paint.shader = null; paint.color = 0xFF5A5A5A.toInt()
        // Each pair is a centre x fraction and a stack depth, and each stack gets three triangles,
        // each lower and wider than the last. For x 0.24 and depth 0.36, the tops are at 0.47h,
        // about 0.573h and about 0.676h, the half-widths are 0.035w, 0.047w and 0.059w, and each
        // triangle is about 0.164h tall.
        for (row in listOf(0.24f to 0.36f, 0.32f to 0.3f)) {
            val (x, depth) = row
            for (i in 0..2) {
                val y = scaleY(h, 0.83f - depth + i * depth / 3.5f)
                val half = scaleX(w, 0.035f + i * 0.012f)
                val path = Path()
                path.moveTo(scaleX(w, x), y)
                path.lineTo(scaleX(w, x) + half, y + scaleY(h, depth / 2.2f))
                path.lineTo(scaleX(w, x) - half, y + scaleY(h, depth / 2.2f))
                path.close()
                canvas.drawPath(path, paint)
            }
        }
        canvas.drawRect(scaleX(w, 0.18f), scaleY(h, 0.82f), scaleX(w, 0.38f), scaleY(h, 0.84f), paint)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 1.2f*density; paint.color = 0xFF8A8A8A.toInt()
        canvas.drawOval(RectF(scaleX(w, 0.79f), scaleY(h, 0.78f), scaleX(w, 0.97f), scaleY(h, 0.88f)), paint)
        paint.style = Paint.Style.FILL; paint.textSize = scaleY(h, 0.08f); paint.textAlign = Paint.Align.CENTER
        paint.typeface = Typeface.DEFAULT_BOLD
        canvas.drawText("H", scaleX(w, 0.88f), scaleY(h, 0.86f), paint)
        // Only the end point and the second curve's control points depend on optimal: Optimal ends
        // at 0.54h, lower than Preset's 0.36h.
        val endX = if (optimal) scaleX(w, 0.77f) else scaleX(w, 0.78f)
        val endY = if (optimal) scaleY(h, 0.54f) else scaleY(h, 0.36f)
        val flight = Path()
        flight.moveTo(scaleX(w, 0.18f), scaleY(h, 0.37f))
        flight.cubicTo(scaleX(w, 0.32f), scaleY(h, 0.33f), scaleX(w, 0.4f), scaleY(h, 0.46f),
            scaleX(w, 0.52f), scaleY(h, 0.38f))
        flight.cubicTo(scaleX(w, 0.6f), if (optimal) scaleY(h, 0.32f) else scaleY(h, 0.33f),
            scaleX(w, if (optimal) 0.67f else 0.66f), scaleY(h, 0.36f), endX, endY)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 2.2f*density; paint.strokeCap = Paint.Cap.ROUND
        // The path fades horizontally from fully transparent at 0.16w to opaque blue at 0.5w, and
        // CLAMP keeps the rest of the path solid blue.
        paint.shader = LinearGradient(scaleX(w, 0.16f), 0f, scaleX(w, 0.5f), 0f,
            0x001E9BFF, 0xFF1E9BFF.toInt(), Shader.TileMode.CLAMP)
        canvas.drawPath(flight, paint); paint.shader = null
        paint.color = 0xFF1E9BFF.toInt(); paint.style = Paint.Style.FILL
        val arrow = 3.2f*density
        // For Optimal the triangle's tip points down-right, along the descending end; for Preset
        // the tip points straight right, 1.6 arrow lengths past the end point.
        if (optimal) {
            val a = Path()
            a.moveTo(endX + arrow, endY + arrow)
            a.lineTo(endX - 1.4f*arrow, endY + 0.4f*arrow)
            a.lineTo(endX + 0.4f*arrow, endY - 1.4f*arrow)
            a.close(); canvas.drawPath(a, paint)
        } else {
            val a = Path()
            a.moveTo(endX + 1.6f*arrow, endY)
            a.lineTo(endX - 0.4f*arrow, endY - arrow)
            a.lineTo(endX - 0.4f*arrow, endY + arrow)
            a.close(); canvas.drawPath(a, paint)
        }
        val px = scaleX(w, 0.88f)
        // The descent line starts at 0.64h for Optimal and at 0.46h for Preset and ends at 0.72h
        // in both, so Preset shows the longer drop.
        val top = scaleY(h, if (optimal) 0.64f else 0.46f)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 2f*density
        paint.shader = LinearGradient(0f, top, 0f, scaleY(h, 0.72f),
            0x401E9BFF, 0xFF1E9BFF.toInt(), Shader.TileMode.CLAMP)
        canvas.drawLine(px, top, px, scaleY(h, 0.72f), paint)
        paint.shader = null; paint.style = Paint.Style.FILL
        // A downward arrowhead from 0.70h to 0.77h, with its tip just above the oval's top at
        // 0.78h.
        val head = Path()
        head.moveTo(px-3.5f*density, scaleY(h, 0.7f))
        head.lineTo(px+3.5f*density, scaleY(h, 0.7f))
        head.lineTo(px, scaleY(h, 0.77f))
        head.close(); canvas.drawPath(head, paint)
        // With STROKE style and a white color, smallPlane outlines the planes instead of filling
        // them.
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 1f*density
        paint.color = 0xFFFFFFFF.toInt(); paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        smallPlane(canvas, paint, scaleX(w, 0.035f), scaleY(h, 0.31f), scaleX(w, 0.17f), scaleY(h, 0.42f))
        smallPlane(canvas, paint, scaleX(w, 0.83f), if (optimal) scaleY(h, 0.52f) else scaleY(h, 0.3f),
            if (optimal) scaleX(w, 0.95f) else scaleX(w, 0.97f), scaleY(h, if (optimal) 0.62f else 0.43f))
    }

    private fun scaleX(size: Float, fraction: Float) = size * fraction
    private fun scaleY(size: Float, fraction: Float) = size * fraction

    companion object { const val W_DP = 84f; const val H_DP = 62f }
}
