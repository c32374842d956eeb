package au.com.welvetro.mccsync

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import kotlin.math.max
import kotlin.math.min

/**
 * A slide-to-confirm control, drawn and touched entirely by this view. [onSlid] fires when the
 * knob is released near the far end.
 *
 * Enabling or disabling it only changes its alpha; it keeps its place in the layout.
 */
class SlideToStart(context: Context, private val onSlid: () -> Unit) : View(context) {
    private val density = resources.displayMetrics.density
    private val track =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFE8EDF1.toInt()
        }
    private val fill =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFF5217F.toInt()
            // ~35%: there, but under the text
            alpha = 89
        }

    private val knob =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFF5217F.toInt()
        }
    private val ring =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFFFFFF.toInt()
            style = Paint.Style.STROKE
            strokeWidth = 4 * density
        }
    private val text =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF0A1620.toInt()
            textSize =
                15 * density *
                    resources.configuration.fontScale
            textAlign = Paint.Align.CENTER
            typeface = HelmFont.of(context, 800)
        }
    var label = "Slide to start"
        set(v) {
            field = v
            invalidate()
        }

    /** Knob offset from the left, in pixels. */
    private var x = 0f
    private var grab: Float? = null
    private var back: ValueAnimator? = null
    /**
     * At least 1, so progress() never divides by zero before layout or when the view is no wider
     * than it is tall.
     */
    private fun maxX() = max(1f, width - height.toFloat())
    fun progress() = x / maxX()

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        alpha = if (enabled) 1f else 0.4f
        // A disabled control never keeps a half-slid knob.
        if (!enabled) reset()
    }

    /** Go back to the start, cancelling any return animation and drag in progress. */
    fun reset() {
        back?.cancel()
        grab = null
        x = 0f
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        // The knob is a circle as tall as the view, so its radius is half the height and its
        // travel is width minus height.
        val r = height / 2f
        c.drawRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), r, r, track)
        // The fill runs to the knob's centre, so no gap shows behind the knob.
        c.drawRoundRect(RectF(0f, 0f, min(width.toFloat(), x + r), height.toFloat()), r, r, fill)
        // Fade by progress running ahead of position, so the words are gone before the knob
        // arrives and never meet it.
        text.alpha = (255 * (1.2f - progress() * 8f).coerceIn(0f, 1f)).toInt()
        // Text alpha is full up to 2.5% progress and reaches 0 at 15%, after which the label is
        // not drawn.
        if (text.alpha > 0) {
            c.drawText(
                label,
                width / 2f,
                r -
                    (
                        text.descent() +
                            text.ascent()
                    ) / 2,
                text,
            )
        }
        c.drawCircle(x + r, r, r, knob)
        // The ring is inset by half its stroke so it stays inside the knob's edge.
        c.drawCircle(x + r, r, r - ring.strokeWidth / 2, ring)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A press only grabs when it lands on the knob, allowing 8dp either side.
                if (e.x< x -8 *density || e.x> x +height +8 *density) return false
                back?.cancel()
                // Keeps where the finger sits within the knob, so the knob does not jump under the
                // finger.
                grab = e.x -x
                // Stops a scrolling parent from taking the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                val g = grab ?: return false
                x = (e.x -g).coerceIn(0f, maxX())
                invalidate()
                return true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (grab == null) return false
                grab = null
                // CANCEL never confirms, even past FULL. It always springs back.
                if (e.actionMasked == MotionEvent.ACTION_UP && x >= maxX() * FULL) {
                    // Snaps to the end and stays there until reset(). No return animation runs.
                    x = maxX()
                    invalidate()
                    onSlid()
                    return true
                }
                // Kept in back so a new press, reset() or disabling stops the 220 ms return.
                back = ValueAnimator
                    .ofFloat(
                        x,
                        0f,
                    ).apply {
                        duration = 220
                        addUpdateListener {
                            x = it.animatedValue as Float
                            invalidate()
                        }
                        start()
                    }
                return true
            }
        }
        return false
    }

    companion object {
        /** Where release counts as a start. Far enough that it isn't accident; short enough that
         *  landing exactly on the end isn't demanded. */
        const val FULL = 0.96f
    }
}
