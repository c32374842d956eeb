/*
 * Draws a fixed-size route illustration in layers onto one reused Paint: first the dashed route,
 * then the white chevrons, then the shadow, the green pin and its label, and last the stroked
 * plane from bigPlane. kx and ky mark the route's left edge and top edge. The chevrons and the pin
 * are centred on them, so they stay aligned with the path.
 */
package au.com.welvetro.mccsync

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View

/**
 * Illustration of the RTH route on a 104×50dp canvas: a dashed path with chevrons,
 * an "H" Home Point pin on a dark shadow at the lower-left, and a plane at the right.
 */
class RthRoutePicture(ctx: Context) : View(ctx) {
    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onMeasure(w: Int, h: Int) =
        setMeasuredDimension((W_DP * density).toInt(), (H_DP * density).toInt())

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val kx = w * 0.07f; val ky = h * 0.06f

        // dashed route path
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 1.4f * density; paint.color = 0xFF8C8C8C.toInt()
        // Dashes are 3dp long with 2.5dp gaps. The effect is removed right after the route;
        // otherwise every later stroke, including the chevrons and the plane, would be dashed too.
        paint.pathEffect = DashPathEffect(floatArrayOf(3f * density, 2.5f * density), 0f)
        // The route runs from the right end near the plane up, left along the top and down to
        // 0.60h. It stops above the pin circle, whose top is at 0.68h minus 6.5dp.
        val curve = Path().apply {
            moveTo(w * 0.93f, h * 0.30f)
            lineTo(w * 0.93f, h * 0.06f)
            lineTo(w * 0.07f, h * 0.06f)
            lineTo(w * 0.07f, h * 0.60f)
        }
        canvas.drawPath(curve, paint)
        paint.pathEffect = null

        // chevrons along the top edge, then two pointing down the left edge
        paint.color = 0xFFFFFFFF.toInt(); paint.strokeWidth = 1.6f * density
        drawChevron(canvas, ky, w * 0.27f); drawChevron(canvas, ky, w * 0.62f)
        // Two downward chevrons on the left edge, 3.5dp apart, starting at 0.20h.
        for (i in 0..1) {
            val cy = h * 0.20f + 3.5f * density * i
            canvas.drawLine(kx - 3f * density, cy, kx, cy + 3f * density, paint)
            canvas.drawLine(kx, cy + 3f * density, kx + 3f * density, cy, paint)
        }

        // ground shadow, then the Home Point pin itself
        paint.style = Paint.Style.FILL; paint.color = 0xFF000000.toInt()
        canvas.drawOval(RectF(kx - 5f * density, h * 0.92f, kx + 5f * density, h * 0.98f), paint)
        paint.color = 0xFF46B700.toInt()
        val px = kx; val py = h * 0.68f; val r = 6.5f * density
        // The circle and a triangle running from 0.55r below the centre down to a point at 0.95h
        // are filled together as one pin shape.
        val pin = Path().apply {
            addCircle(px, py, r, Path.Direction.CW)
            moveTo(px - 0.85f * r, py + 0.55f * r); lineTo(px + 0.85f * r, py + 0.55f * r); lineTo(px, h * 0.95f); close()
        }
        canvas.drawPath(pin, paint)
        paint.color = 0xFF5FD016.toInt(); canvas.drawCircle(px, py, 0.82f * r, paint)
        paint.color = 0xFFFFFFFF.toInt(); paint.textSize = 1.2f * r; paint.textAlign = Paint.Align.CENTER
        paint.typeface = Typeface.DEFAULT_BOLD
        // The baseline sits 0.42r below the centre, so the H, sized 1.2r, appears roughly centred
        // in the inner circle.
        canvas.drawText("H", px, py + 0.42f * r, paint)

        // plane at the right
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 1.4f * density; paint.strokeCap = Paint.Cap.ROUND; paint.strokeJoin = Paint.Join.ROUND
        // The plane is stroked in the white still set for the label.
        bigPlane(canvas, paint, w * 0.79f, h * 0.34f, w * 0.985f, h * 0.57f)
    }

    /**
     * Draws two left-pointing chevrons, with tips at x and at 3.5dp to the right of x, each arm
     * spanning 3dp in both directions.
     */
    private fun drawChevron(canvas: Canvas, y: Float, x: Float) {
        for (i in 0..1) {
            val bx = x + 3.5f * density * i
            canvas.drawLine(bx + 3f * density, y - 3f * density, bx, y, paint)
            canvas.drawLine(bx, y, bx + 3f * density, y + 3f * density, paint)
        }
    }

    companion object { const val W_DP = 104f; const val H_DP = 50f }
}
