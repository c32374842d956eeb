package au.com.welvetro.mccsync

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View
import java.util.Locale

/**
 * The app's own viewfinder overlays, drawn on a [View] above the live feed:
 * the floating settings box, the white centre mark, the zoom frame, and the
 * tap-to-focus marks.
 */
class CamMarks(context: Context, private val s: Float) : View(context) {

    private fun dp(v: Float): Float = v * d
    /**
     * This must stay declared above every property initializer that calls dp, such as the shadow
     * on word; initializers run in order, and an earlier call would read d as 0.
     */
    private val d: Float = resources.displayMetrics.density * s

    private val green = 0xFF00EA8D.toInt()
    private val yellow = 0xFFFFCF00.toInt()

    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.BUTT
    }

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    // The one reusable path for the zoom frame's corner brackets.
    private val corner = Path()

    private val word = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = HelmFont.of(context, 800)
        textAlign = Paint.Align.CENTER
        setShadowLayer(dp(1f), 0f, 0f, 0x99000000.toInt())
    }

    /** The brand face and the condensed face for the floating box, kept so
     *  it can borrow the condensed one and put the brand back after. */
    private val brand = word.typeface
    private val narrow = Typeface.create("sans-serif-condensed", Typeface.BOLD)

    /**
     * This changes the shared word paint. boxHalf puts the size and face back afterwards, so
     * measuring from outside leaves drawing unchanged.
     */
    private fun boxPaint() {
        word.textSize = dp(14f)
        word.typeface = narrow
    }

    /**
     * A focusAt of 0 means no focus mark has been requested.
     */
    private var focusY = 0f; private var focusX = 0f; private var focusAt = 0L; private var focusSquare = true; private var lensWord = ""; private var ratio: Double? = null; private var wide = false; private var zoomFrame = false; private var picture = RectF(); private var zRatio: Double? = null
    /** Optional second box, drawn to the right of the first. */
    var second: String? = null
        set(v) { if (field != v) { field = v; invalidate() } }
    private val gap: Float get() = dp(12f)

    fun set(lens: String, boxRatio: Double?, zoomRatio: Double?, isWide: Boolean, pic: RectF) {
        // The zoom frame only appears over the wide lens and only past 1.0X.
        val z = (isWide && zoomRatio != null && zoomRatio > 1.0)
        // Nothing is redrawn when every input matches what is already shown.
        if (lens == lensWord && boxRatio == ratio && isWide == wide && z == zoomFrame && pic == picture && zoomRatio == zRatio) return
        // Storing a copy keeps later changes to the caller's RectF out of the change check above.
        lensWord = lens; ratio = boxRatio; wide = isWide; zoomFrame = z; picture = RectF(pic); zRatio = zoomRatio; invalidate()
    }

    /** When set, the box shows the lens word alone, without the ratio. */
    var plain = false
        set(v) { if (field != v) { field = v; invalidate() } }

    /** Whether the app draws its own centre mark. */
    var ownCentre = true
        set(v) { if (field != v) { field = v; invalidate() } }

    /** Draws the diagonal X as the centre mark, as for the wide lens. */
    var xMark = false
        set(v) { if (field != v) { field = v; invalidate() } }

    fun boxHalf(): Float {
        if (lensWord.isEmpty()) return 0f
        val keep = word.textSize
        boxPaint()
        // The 14dp pads the text by 7dp on each side, the same width onDraw gives the box.
        var full = word.measureText(boxText()) + dp(14f)
        second?.let { full += gap + word.measureText(it) + dp(14f) }
        word.textSize = keep
        word.typeface = brand
        return full / 2f
    }

    /** Top of the box; 0 or less uses the default position. */
    var boxTop = 0f
        set(v) { if (field != v) { field = v; invalidate() } }
    fun boxBottom(): Float {
        if (lensWord.isEmpty()) return 0f
        // The default top is 51dp and the box is 30dp tall. Both this and boxHalf return 0 when
        // there is no lens word.
        val y = if (boxTop > 0) boxTop else dp(51f)
        return y + dp(30f)
    }
    fun focus(x: Float, y: Float, square: Boolean) { focusX = x; focusY = y; focusSquare = square; focusAt = System.currentTimeMillis(); postInvalidateOnAnimation() }


    /** Where the zoom frame's centre sits, as fractions of the picture size. */
    private val FRAME_DX = -0.010763889f   // left of centre
    private val FRAME_DY = -0.0069444445f  // a touch above
    override fun onDraw(c: Canvas) {
        // Nothing is drawn until a picture rectangle with width has been given.
        if (picture.width() <= 0f) return
        val cx = picture.centerX(); val cy = picture.centerY()

        if (lensWord.isNotEmpty()) {
            val kept = boxText()
            boxPaint()
            word.color = green
            val wA = word.measureText(kept) + dp(14f)
            val yTop = if (boxTop > 0) boxTop else dp(51f)
            val hH = dp(30f)
            val wB = second?.let { word.measureText(it) + dp(14f) } ?: 0f
            val total = wA + (if (wB > 0) gap + wB else 0f)
            // The boxes are centred on the view's width, not on the picture.
            val left = width / 2f - total / 2f
            drawBox(yTop, hH, c, kept, left, wA)
            second?.let { drawBox(yTop, hH, c, it, left + wA + gap, wB) }
        }

        // -0x1 is opaque white.
        line.color = -0x1
        if (ownCentre) when {
            wide || xMark -> {
                line.strokeWidth = dp(0.9f)
                // 0.7071 is cos 45°, so each arm runs along a diagonal from 3.2dp to 15.6dp out.
                for ((qx, qy) in listOf(1 to 1, 1 to -1, -1 to 1, -1 to -1)) c.drawLine(cx + qx * dp(3.2f) * 0.7071f, cy + qy * dp(3.2f) * 0.7071f, cx + qx * dp(15.6f) * 0.7071f, cy + qy * dp(15.6f) * 0.7071f, line)
            }
            lensWord == "ZOOM" -> {
                line.strokeWidth = dp(0.8f); val g = dp(4.8f); val arm = dp(17.2f)
                c.drawLine(cx - arm, cy, cx - g, cy, line); c.drawLine(cx + g, cy, cx + arm, cy, line)
                c.drawLine(cx, cy - arm, cx, cy - g, line); c.drawLine(cx, cy + g, cx, cy + arm, line)
            }
        }

        // Corner brackets around the zoomed crop, with the zoom ratio
        // printed in the box's green. Only drawn over the wide lens.
        val factor = zRatio
        if (zoomFrame && factor != null) {
            // The crop shrinks as 1/factor. With a 1440 px wide picture at factor 3.5, cw = 1440 ×
            // 0.13611111 × 7 / 3.5 = 392 px.
            val cw = picture.width() * 0.13611111f * 7f / factor.toFloat()
            val ch = picture.height() * 0.12777779f * 7f / factor.toFloat()
            val fx = cx + picture.width() * FRAME_DX; val fy = cy + picture.height() * FRAME_DY
            val fl = fx - cw / 2; val ft = fy - ch / 2; val fr = fx + cw / 2; val fb = fy + ch / 2
            // The bracket lengths are capped as a fraction of the crop, not
            // the screen.
            val arm = minOf(dp(16f), cw / 2.5f); val leg = minOf(dp(12f), ch / 2.5f)
            line.color = green; line.strokeWidth = dp(1.6f); line.strokeJoin = Paint.Join.MITER
            for ((bx, by, rx, ry) in listOf(
                Quad(fl, ft, 1f, 1f), Quad(fr, ft, -1f, 1f),
                Quad(fl, fb, 1f, -1f), Quad(fr, fb, -1f, -1f)
            )) {
                corner.reset(); corner.moveTo(bx + rx * arm, by); corner.lineTo(bx, by); corner.lineTo(bx, by + ry * leg)
                c.drawPath(corner, line)
            }
            // The zoom ratio, just below the lower right bracket.
            word.textSize = dp(13.9f); word.color = green; word.typeface = brand
            // Subtracting half of ascent plus descent centres the text vertically on the point.
            // Locale.ROOT keeps the decimal point a dot.
            c.drawText("%.1fX".format(Locale.ROOT, factor), fr - dp(14.2f), fb + dp(16f) - (word.ascent() + word.descent()) / 2f, word)
        }

        // The tap-to-focus mark, shown for three seconds and fading out over
        // the last one.
        val now = System.currentTimeMillis()
        if (focusAt > 0 && now - focusAt < 3000) {
            // Alpha holds at 1 for two seconds, then falls linearly. At 2500 ms it is 0.5, which
            // gives al = 127.
            val a = if (now - focusAt < 2000) 1f else 1f - (now - focusAt - 2000) / 1000f
            val al = (255 * a).toInt().coerceIn(0, 255)
            line.color = yellow; line.alpha = al; line.strokeWidth = dp(1.2f)
            val rr = if (focusSquare) dp(27.5f) else dp(26f)
            if (focusSquare) {
                c.drawRoundRect(RectF(focusX - rr, focusY - rr, focusX + rr, focusY + rr), dp(4f), dp(4f), line)
                // A white crosshair across the square, broken at its centre.
                line.color = -0x1; line.alpha = al; line.strokeWidth = dp(0.9f)
                val gap = dp(4f)
                c.drawLine(focusX - rr, focusY, focusX - gap, focusY, line)
                c.drawLine(focusX + gap, focusY, focusX + rr, focusY, line)
                c.drawLine(focusX, focusY - rr, focusX, focusY - gap, line)
                c.drawLine(focusX, focusY + gap, focusX, focusY + rr, line)
            } else {
                val ring = RectF(focusX - rr, focusY - rr, focusX + rr, focusY + rr)
                // Two 130° arcs are centred on 0° and 180°, leaving 50° gaps at the top and bottom
                // of the ring.
                c.drawArc(ring, -65f, 130f, false, line)
                c.drawArc(ring, 115f, 130f, false, line)
                fill.color = yellow; fill.alpha = al; c.drawCircle(focusX, focusY, dp(1f), fill)
            }
            // A small sun mark to the right of the focus mark.
            val tx = focusX + rr + dp(11f)
            fill.color = yellow; fill.alpha = al; c.drawCircle(tx, focusY, dp(2f), fill)
            line.color = yellow; line.alpha = al; line.strokeWidth = dp(0.8f)
            for (i in 0 until 8) {
                val ra = Math.toRadians(i * 45.0)
                c.drawLine(tx + (dp(3f) * Math.cos(ra)).toFloat(), focusY + (dp(3f) * Math.sin(ra)).toFloat(),
                           tx + (dp(4.6f) * Math.cos(ra)).toFloat(), focusY + (dp(4.6f) * Math.sin(ra)).toFloat(), line)
            }
            // The paints are shared with the other marks, so full opacity is put back before the
            // next frame.
            line.alpha = 255; fill.alpha = 255
            // This keeps frames coming until the three seconds pass; focus() starts the loop.
            postInvalidateOnAnimation()
        }
    }

    private fun drawBox(yTop: Float, hH: Float, c: Canvas, kept: String, left: Float, wA: Float) {
        val box = RectF(left, yTop, left + wA, yTop + hH)
        // An alpha of 64 out of 255 is about 25% opacity.
        fill.color = Color.argb(64, 0, 0, 0)   // translucent black backing
        c.drawRoundRect(box, dp(2.4f), dp(2.4f), fill)
        line.color = green; line.strokeWidth = dp(1.2f)
        c.drawRoundRect(box, dp(2.4f), dp(2.4f), line)
        c.drawText(kept, box.centerX(), box.centerY() - (word.ascent() + word.descent()) / 2f, word)
    }

    /**
     * A missing ratio shows as "--". Otherwise 2.0 prints as "2.0X" after the lens word.
     */
    private fun boxText() = if (plain) lensWord else "$lensWord ${ratio?.let { "%.1fX".format(Locale.ROOT, it) } ?: "--"}"
    private data class Quad(val x: Float, val y: Float, val dx: Float, val dy: Float)
}
