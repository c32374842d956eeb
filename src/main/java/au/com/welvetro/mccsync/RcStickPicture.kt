package au.com.welvetro.mccsync

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.view.View
import kotlin.math.abs

/** View width and height of the stick preview (dp). */
private const val STICK_DP = 184f

/**
 * Stick preview: a dashed circle with four axis rays, a coloured bar along the ray the stick currently points to,
 * and four labels around the edges.
 */
class RcStickPicture(ctx: Context) : View(ctx) {

    private val density = resources.displayMetrics.density
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GRAY; style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
    }
    private val bar = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
    private val ball = Paint(Paint.ANTI_ALIAS_FLAG)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textAlign = Paint.Align.CENTER }

    var h = 0
    var v = 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val s = (STICK_DP * density).toInt()
        setMeasuredDimension(s, s)
    }

    /** Applies a sample and redraws only when it changed. */
    fun set(h: Int, v: Int) {
        if (h == this.h && v == this.v) return
        this.h = h
        this.v = v
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val viewH = height.toFloat()
        val cx = w / 2; val cy = viewH / 2
        // 12 dp.
        val radius = 24 * density / 2

        track.strokeWidth = 2 * density
        bar.strokeWidth = 2 * density
        text.textSize = 12 * density

        ball.style = Paint.Style.FILL
        ball.color = 0x4DFFFFFF
        c.drawCircle(cx, cy, radius - density, ball)
        ball.style = Paint.Style.STROKE
        ball.strokeWidth = 2 * density
        ball.color = 0x66FFFFFF
        ball.pathEffect = DashPathEffect(floatArrayOf(1.6f * density, 1.2f * density), 0f)
        c.drawCircle(cx, cy, radius - density, ball)
        // Cleared so the fill circle on the next draw is not dashed.
        ball.pathEffect = null

        // One ray per direction, each this long; a full deflection fills the whole ray.
        val rayLen = 40 * density
        val gap = 2 * density

        // Top, right, bottom, left — drawn first so the bar can cross them.
        c.drawLine(cx, cy - radius - gap, cx, cy - radius - gap - rayLen, track)
        c.drawLine(cx + radius + gap, cy, cx + radius + gap + rayLen, cy, track)
        c.drawLine(cx, cy + radius + gap, cx, cy + radius + gap + rayLen, track)
        c.drawLine(cx - radius - gap, cy, cx - radius - gap - rayLen, cy, track)

        // Not clamped, so values past ±100 run beyond the ray. Example: density 2 gives rayLen =
        // 80 px, so h = 50 gives lenX = 40 px.
        val lenX = rayLen * h / 100f
        val lenY = rayLen * v / 100f
        // Set again before the vertical bar, so each axis gets its own colour.
        bar.color = RcCalRules.barColour(h)
        // A deflection of 1 px or less draws nothing, so a centred stick leaves no round-capped
        // dot.
        if (abs(lenX) > 1f) {
            if (lenX > 0f) c.drawLine(cx + radius + gap, cy, cx + radius + gap + lenX, cy, bar)
            else c.drawLine(cx - radius - gap, cy, cx - radius - gap + lenX, cy, bar)
        }
        bar.color = RcCalRules.barColour(v)
        if (abs(lenY) > 1f) {
            // Positive v points up, toward smaller y. For negative v, subtracting lenY lengthens
            // the line downward.
            if (lenY > 0f) c.drawLine(cx, cy - radius - gap, cx, cy - radius - gap - lenY, bar)
            else c.drawLine(cx, cy + radius + gap, cx, cy + radius + gap - lenY, bar)
        }

        // Labels at the right, left, top and bottom edges, vertically centred on their anchor points.
        val labels = RcCalRules.labels(h, v)
        val metrics = text.fontMetrics
        // Ascent is negative, so this lowers the baseline by half the glyph height and centres the
        // text on its anchor.
        val lift = -(metrics.ascent + metrics.descent) / 2
        val inset = 32 * density / 2
        val textY = cy + lift
        c.drawText(labels[0], w - inset, textY, text)
        c.drawText(labels[1], inset, textY, text)
        c.drawText(labels[2], cx, inset + lift, text)
        c.drawText(labels[3], cx, viewH - inset + lift, text)
    }
}
