package au.com.welvetro.mccsync

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import androidx.core.graphics.PathParser

/**
 * The manual-focus control: a vertical scale that moves under a fixed mark,
 * with far (mountain) and near (flower) icons at its ends. Each tick fades
 * with its distance from the mark. Dragging sends values through [hand],
 * throttled while the finger moves.
 */
class FocusSlider(context: Context, private val scale: Float, private val hand: FocusHand) :
    View(context) {

    /**
     * Pixels per dp including the view's scale; density 2 at scale 1.5 gives 3.
     */
    private val d = resources.displayMetrics.density * scale
    /** dp to pixels, including the view's own scale. */
    private fun dp(v: Float) = v * d

    /** Sets the ring to show; redraws only when it changed. */
    fun set(r: FocusRing?) {
        // Data-class equality, so an identical ring causes no redraw.
        if (r != ring) { ring = r; invalidate() }
    }

    private var ring: FocusRing? = null

    private val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(179, 30, 30, 30); style = Paint.Style.FILL
    }
    /** The faint boxes behind the end icons. */
    private val box = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(18, 255, 255, 255); style = Paint.Style.FILL
    }
    /** Scale ticks. */
    private val tick = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
    }
    /** The fixed mark the scale is read against. */
    private val mark = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFCC00.toInt(); strokeCap = Paint.Cap.ROUND
    }
    /** The end icons. */
    private val icon = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(230, 255, 255, 255); style = Paint.Style.FILL
    }
    /** The background's rounded outline, reused on every draw. */
    private val shape = Path()

    /** While dragging, the value the drag has reached. */
    private var drag: Int? = null
    /** The ring value when the press began. */
    private var startValue: Int? = null
    private var moved = false; private var downY = 0f
    /** When a value was last sent to [hand]. */
    private var lastSent = 0L

    private fun drawIcon(c: Canvas, path: String, uw: Float, uh: Float, cx: Float, cy: Float) {
        // A path that fails to parse just leaves the icon out.
        val p = try { PathParser.createPathFromPathData(path) } catch (_: Throwable) { return }
        val s = dp(1f)  // the assets are in icon-space dp
        val m = Path(p)
        val step = Matrix()
        step.setScale(s, s)
        // Scale first, then translate in pixels, so the uw×uh box is centred on (cx, cy).
        step.postTranslate(cx - uw * s / 2f, cy - uh * s / 2f)
        m.transform(step)
        // Dimmed while there is no ring to drive.
        icon.alpha = if (ring == null) 92 else 230
        c.drawPath(m, icon)
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat(); val cx = w / 2f
        val ico = dp(FocusParts.BOX)
        // One shape behind the whole control — background and end boxes clipped
        // to it, so the boxes' corners follow the rounding.
        val corner = dp(6f)
        shape.reset()
        shape.addRoundRect(RectF(0f, 0f, w, h), corner, corner, Path.Direction.CW)
        c.drawPath(shape, bg)
        // Save and restore so the clip does not reach the icons, ticks or mark.
        val save = c.save()
        c.clipPath(shape)
        c.drawRect(0f, 0f, w, ico, box)
        c.drawRect(0f, h - ico, w, h, box)
        c.restoreToCount(save)
        drawIcon(c, FocusParts.MOUNTAIN, FocusParts.MOUNTAIN_W, FocusParts.MOUNTAIN_H,
            cx, ico / 2f)
        drawIcon(c, FocusParts.FLOWER, FocusParts.FLOWER_W, FocusParts.FLOWER_H,
            cx, h - ico / 2f)
        val r = ring ?: return
        // A drag in progress shows its own value over the reported one.
        val v = drag ?: r.value ?: return
        val f = FocusRules.frac(v, r)
        if (f != null) {
            val frac = f
            // The mark stays in the middle; the scale moves under it.
            val mid = h / 2f
            // Ticks only between the icon boxes.
            val mc = c.save()
            c.clipRect(0f, ico, w, h - ico)
            // At least one pixel so ticks stay visible at low density.
            tick.strokeWidth = maxOf(dp(FocusParts.TICK_T), 1f)
            // Half-span in dp is the gap from the mark to the icon boxes, so ticks fade out at the
            // boxes. Example: h 400, box 114, d 3 gives about 28.67 dp.
            for ((off, a) in FocusRules.scaleTicks(frac, FocusParts.TRAVEL, (mid - ico) / d)) {
                tick.alpha = (a * 255).toInt()
                // The offset grows with frac, so a downward drag moves every tick down and the
                // scale follows the finger.
                val y = mid + dp(off)
                c.drawLine(cx - dp(FocusParts.TICK_HALF), y, cx + dp(FocusParts.TICK_HALF), y, tick)
            }
            c.restoreToCount(mc)
            mark.strokeWidth = dp(FocusParts.MARK_T)
            // Round caps extend half a stroke past each end; the inset keeps the mark 2 ×
            // MARK_HALF dp long overall.
            c.drawLine(cx - dp(FocusParts.MARK_HALF) + mark.strokeWidth / 2f, mid,
                cx + dp(FocusParts.MARK_HALF) - mark.strokeWidth / 2f, mid, mark)
        }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val r = ring
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Keep the parent from taking over the gesture.
                parent?.requestDisallowInterceptTouchEvent(true)
                // With no ring or no reported value, startValue is null and moves and release do
                // nothing.
                downY = e.y; moved = false; startValue = r?.value
                if (r != null && startValue != null) hand.begin() else hand.none()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_MOVE -> {
                val from = startValue ?: return true
                if (r == null) return true
                // Measured from the press, not the last move, so each destination is computed
                // afresh from startValue.
                val dy = (e.y - downY) / d
                // Nothing moves until the finger has gone past the slop; after
                // that the drag runs to its end.
                if (!moved && Math.abs(dy) >= FocusParts.SLOP) moved = true
                if (!moved) return true
                val travel = FocusParts.TRAVEL.toFloat()
                // The release always sends, ignoring the throttle, so the final value reaches
                // hand.
                if (e.actionMasked == MotionEvent.ACTION_UP) {
                    val dest = FocusRules.dragTo(from, dy, travel, r)
                    drag = null
                    // Keep the released value showing until the camera reports back.
                    ring = r.copy(value = dest)
                    lastSent = System.currentTimeMillis()
                    hand.drag(dest)
                    invalidate()
                    return true
                }

                val dest = FocusRules.dragTo(from, dy, travel, r)
                drag = dest
                val now = System.currentTimeMillis()
                // At most about five sends a second while the finger moves.
                if (now - lastSent >= SEND_EVERY_MS) {
                    lastSent = now
                    hand.drag(dest)
                }
                invalidate()
                return true
            }
            // Cancel sends nothing more; the view falls back to the ring's reported value.
            MotionEvent.ACTION_CANCEL -> { drag = null; invalidate() }
        }
        return true
    }

    companion object {
        /** Least time between sends while dragging. */
        const val SEND_EVERY_MS = 200L
    }
}
