package au.com.welvetro.mccsync

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/** The zoom ladder control. Every length is in the control's own unit (1/ZoomParts.H of its height), so the art is the same
 * shape at any size.
 *
 * A drag moves the pill and sends the zoom ratio under it (throttled while dragging, and once more on release); a tap steps to
 * the next zoom stop up or down (see ZoomTouch.tap). */
@SuppressLint("ViewConstructor")
class ZoomSlider(context: Context, private val scale: Float, private val send: (Double) -> Unit) : View(context) {

  /** The gears that define the zoom range. */
  private var gears: List<Int> = emptyList()
  /** The last known zoom ratio. */
  private var ratio: Double? = null
  /** The ratio under the finger while dragging; null otherwise. */
  private var dragRatio: Double? = null
  /**
   * Starting at 0 lets the first drag move send at once.
   */
  private var lastSent = 0L
  private val gesture = ZoomGesture(ViewConfiguration.get(context).scaledTouchSlop.toFloat())

  private val box = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = 0xE62A2A2A.toInt(); style = Paint.Style.FILL } // 90%
  private val rung = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = 0xFFFFFFFF.toInt() }
  /** The pill: a solid white rounded rect carrying "Zoom" and the value. */
  private val pill = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = 0xFFFFFFFF.toInt(); style = Paint.Style.FILL }
  private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = 0xFF8C8C8C.toInt(); textAlign = Paint.Align.CENTER; typeface = HelmFont.of(context, 800) }
  private val shape = Path()

  /** Sets the gears, the current ratio and availability; the control is only enabled when the gears give a zoom range. */
  fun set(g: List<Int>, r: Double?, enabled: Boolean) {
    this.gears = g
    this.ratio = r
    isEnabled = enabled && FlightHud.zoomRange(g) != null // no range -> nothing to grab -> grey out + ignore touch
    // A disabled control never keeps a drag: it ends with nothing sent, and the pill shows the ratio.
    if (!isEnabled) { gesture.cancel(); dragRatio = null }
    invalidate()
  }

  /* The control's unit in pixels. */
  private val u get() = height / ZoomParts.H

  override fun onDraw(c: Canvas) {
    // One unit is height/180 px, so a 360 px tall view draws with u = 2.
    val u = u
    val w = width.toFloat()
    val h = height.toFloat()
    val cx = w / 2
    val left = (w - ZoomParts.COL_W * u) / 2
    val right = w - left
    val r = ZoomParts.RADIUS * u

    // The boxes: the top end rounds only its top corners, the bottom end only its bottom ones, the middle is a plain rect.
    shape.reset()
    shape.addRoundRect(RectF(left, 0f, right, ZoomParts.BOX * u), floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f), Path.Direction.CW)
    c.drawPath(shape, box)
    c.drawRect(left, ZoomParts.MID_TOP * u, right, ZoomParts.MID_BOTTOM * u, box)
    shape.reset()
    shape.addRoundRect(RectF(left, ZoomParts.MINUS_TOP * u, right, h), floatArrayOf(0f, 0f, 0f, 0f, r, r, r, r), Path.Direction.CW)
    c.drawPath(shape, box)

    // Disabled: everything from here on is drawn faded.
    val views = ZoomParts.RUNGS
    val points = views
    val live = isEnabled
    var saved = -1
    // The layer is about 40% opaque (102 of 255). The boxes are drawn before it, so they stay at
    // full strength.
    if (!live) saved = c.saveLayerAlpha(0f, 0f, w, h, 102)

    // The ladder: white rungs on the column's centreline.
    for (i in 0 until points) {
      val heavy = ZoomParts.heavy(i)
      val y = ZoomParts.rungY(i) * u
      rung.alpha = if (heavy) 255 else 128 // every rung 50%; the two ends solid
      // At least 1 px, so that thin rungs don't vanish on a short view. For example, 0.5 × u at u
      // = 1 would be half a pixel.
      rung.strokeWidth = max(1f, (if (heavy) ZoomParts.HEAVY_T else ZoomParts.RUNG_T) * u)
      c.drawLine(cx - ZoomParts.RUNG_HALF * u, y, cx + ZoomParts.RUNG_HALF * u, y, rung)
    }

    // The handle: follows the drag while one is in progress, otherwise the known ratio.
    val shown = dragRatio ?: ratio
    // Without a ratio or a range there is no fraction, so the pill rests at the bottom.
    val py = ZoomParts.labelY(FlightHud.zoomFrac(shown, gears) ?: 0.0) * u
    // The pill is never wider than the view.
    val hw = min(w, ZoomParts.LABEL_W * u) / 2
    val hh = ZoomParts.LABEL_H * u / 2
    c.drawRoundRect(RectF(cx - hw, py - hh, cx + hw, py + hh), ZoomParts.LABEL_RADIUS * u, ZoomParts.LABEL_RADIUS * u, pill)
    text.textSize = ZoomParts.TEXT * u
    // Locale.ROOT keeps a dot as the decimal mark on every device, so 2.0 shows as "2.0X".
    val value = if (shown != null) String.format(Locale.ROOT, "%.1fX", shown) else "--"
    c.drawText("Zoom", cx, py - hh + ZoomParts.LINE_1 * u, text)
    c.drawText(value, cx, py - hh + ZoomParts.LINE_2 * u, text)
    // saved stays -1 when no layer was pushed, so only a pushed layer is restored.
    if (saved >= 0) c.restoreToCount(saved)
  }

  override fun onTouchEvent(e: MotionEvent): Boolean {
    // Disabled: not consumed, so the touch goes to the parent.
    if (!isEnabled) return false
    val u = u
    return when (e.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        val startFrac = FlightHud.zoomFrac(ratio, gears)
        // Returning false on a down leaves the touch unconsumed, so the view gets no further
        // events for that gesture.
        if (!gesture.down(e.y, startFrac, ZoomParts.labelY(startFrac ?: 0.0) * u, ZoomParts.LABEL_H * u / 2,
                ZoomParts.MID_TOP * u, ZoomParts.MID_BOTTOM * u, ZoomParts.TRAVEL * u)) return false
        // Keeps the parent from taking over the touch once it has been grabbed here.
        parent?.requestDisallowInterceptTouchEvent(true)
        true
      }
      MotionEvent.ACTION_MOVE -> {
        gesture.move(e.y)?.let { frac ->
          FlightHud.zoomAt(frac, gears)?.let { r ->
            dragRatio = r
            val now = System.currentTimeMillis()
            // The zoom is sent at most once per 200 ms while dragging, but the pill is redrawn on
            // every move.
            if (now - lastSent >= SEND_EVERY_MS) {
              lastSent = now
              send(r)
            }
            invalidate()
          }
        }
        true
      }
      MotionEvent.ACTION_UP -> {
        // A drag lands on the ratio under the pill; a tap steps to the next stop up or down.
        val fired = gesture.up(e.y)
        val target = when (fired) {
          is ZoomGesture.End.Drag -> FlightHud.zoomAt(fired.frac, gears)
          is ZoomGesture.End.Tap -> ZoomTouch.tap(gears, ratio, fired.up)
          ZoomGesture.End.None -> null
        }
        // Cleared first, so the pill falls back to ratio and no longer follows the finger.
        dragRatio = null
        if (target != null) {
          // Set locally so the pill sits on the target at once, without waiting for the next set.
          ratio = target
          // Counts as a send, so the throttle also spaces a following drag's first send from this
          // one.
          lastSent = System.currentTimeMillis()
          send(target)
        }
        invalidate()
        true
      }
      MotionEvent.ACTION_CANCEL -> {
        // A cancel sends nothing, and the pill returns to the last known ratio.
        gesture.cancel()
        dragRatio = null
        invalidate()
        true
      }
      else -> true
    }
  }

  companion object {
    const val SEND_EVERY_MS = 200L // the throttled live send during a drag
  }
}
