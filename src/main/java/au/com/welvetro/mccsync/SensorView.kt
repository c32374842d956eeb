/*
 * Renders one block of sensor rows, either IMUs or compasses depending on the compass flag,
 * followed by a centred colour legend. The status comes from the read callback, first at
 * construction and then once a second while the view is attached. Each tick compares row counts,
 * stores the new status, re-measures only when the count differs, and always redraws. onMeasure
 * and onDraw both size the rows with rows(), so the measured height and the drawn layout stay in
 * step. SensorRules supplies each row's bars, and drawBar turns each bar's value, fill fraction
 * and colour into a label and a rounded track.
 */
package au.com.welvetro.mccsync

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import kotlin.math.max

/**
 * Draws the IMU or compass status rows with a legend underneath. The head row
 * (column headers) differs between the two views, so one parameterised view draws
 * either.
 *
 * Re-reads [read] every second and only re-lays-out when the number of rows
 * actually changes.
 */
class SensorView(
  ctx: Context,
  private val read: () -> SensorStatus,
  private val compass: Boolean,
  private val ink: Int,
  private val muted: Int,
) : View(ctx) {

  private var s: SensorStatus? = read()

  private val d = resources.displayMetrics.density
  private val sp = resources.displayMetrics.scaledDensity
  private val text = Paint(Paint.ANTI_ALIAS_FLAG)
  private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
  private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

  init {
    contentDescription = if (compass) "Compass status" else "IMU status"
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Clearing any pending tick first keeps a repeated attach from starting a second once-a-second
    // chain.
    removeCallbacks(tick)
    postDelayed(tick, 1000)
  }
  override fun onDetachedFromWindow() {
    removeCallbacks(tick)
    super.onDetachedFromWindow()
  }

  /**
   * Reposts itself every 1000 ms, so the loop only stops when onDetachedFromWindow removes it.
   */
  private val tick = object : Runnable {
    override fun run() {
      val n = read()
      // The counts are compared before s is overwritten, because afterwards both sides would read
      // the new status.
      val rowsChanged = rows(n) != rows(s)
      s = n
      if (rowsChanged) requestLayout()
      invalidate()
      postDelayed(this, 1000)
    }
  }

  /**
   * Never below 1, so a null status or an empty list still reserves one row; for example, 0
   * compasses gives 1 and 3 gives 3.
   */
  private fun rows(x: SensorStatus?) =
    max(1, (if (compass) x?.compasses?.size else x?.imus?.size) ?: 0)
  private fun head() = if (compass) COMPASS_HEAD_DP else HEAD_DP

  /**
   * Height in px is (header + rows × 38 + 40) × density; for example, 2 IMUs at density 2 gives
   * (64 + 76 + 40) × 2 = 360.
   */
  override fun onMeasure(w: Int, h: Int) =
    setMeasuredDimension(
      MeasureSpec.getSize(w),
      (((head() + rows(s) * ROW_DP) + LEGEND_DP) * d).toInt(),
    )

  // Columns are laid out against a 432-unit reference width.
  private fun col(f: Float) = width * f / 432.0f

  override fun onDraw(c: Canvas) {
    // The draw pass reads this one snapshot of the status throughout.
    val s = s
    text.textAlign = Paint.Align.LEFT

    val heads = if (compass) listOf<String>("Interference", "Note") else listOf<String>("Accelerometer", "Gyroscope")

    text.color = muted; text.textSize = 13f * sp
    if (!compass) {
      text.color = ink; c.drawText(heads[0], col(112f), 22f * d, text); c.drawText(heads[1], col(271f), 22f * d, text)
      text.color = muted; text.textSize = 13f * sp
      c.drawText("Bias", col(112f), 52f * d, text); c.drawText("Bias", col(271f), 52f * d, text)
    } else {
      c.drawText(heads[0], col(112f), 22f * d, text); c.drawText(heads[1], col(271f), 22f * d, text)
    }

    var y = head() * d

    if (compass) {
      val rows = s?.compasses ?: emptyList()
      rows.forEachIndexed { i, cm ->
        val cy = y + ROW_DP * d * i + (1.0f * ROW_DP * d) / 2
        // The in-use index is 1-based, so row i is marked when it equals i + 1.
        name(c, SensorRules.compassName(i, rows.size), cy,
          (s?.compassInUse == i + 1))
        val b = SensorRules.compass(cm.state, cm.value)
        drawBar(c, b, col(112f), col(139f), col(237f), cy)
        b.words?.let { w ->
          text.color = muted; text.textSize = 10f * sp
          c.drawText(w.take(60), col(271f), cy + 4 * sp, text)
        }
      }
    } else {
      val imus = s?.imus ?: emptyList()
      imus.forEachIndexed { i, im ->
        val cy = y + ROW_DP * d * i + (1.0f * ROW_DP * d) / 2
        name(c, SensorRules.imuName(i), cy,
          (s?.imuInUse == i + 1))
        drawBar(c, SensorRules.imu(im.accState, im.accBias, false), col(112f), col(139f), col(237f), cy)
        drawBar(c, SensorRules.imu(im.gyroState, im.gyroBias, true), col(271f), col(298f), col(391f), cy)
      }
    }

    // Advances by rows(s), not by the list size, so with no rows the legend still lands where
    // onMeasure reserved it.
    y += ROW_DP * d * rows(s)

    // ── Legend ──
    val cy2 = y + (1.0f * LEGEND_DP * d) / 2
    text.textSize = 12f * sp; text.color = ink
    // (label, bar colour) — a null colour draws the In Use dot instead of a bar.
    val legend = listOf<Pair<String, Int?>>(
      "In Use" to null, "Excellent" to 0xFF00EE8B.toInt(), "Good" to 0xFFFF9F0A.toInt(), "Poor" to 0xFFE41F29.toInt(),
    )
    val barW = 20f * d; val gap = 18f * d
    // In Use takes a 12 dp dot slot plus its text, and each coloured entry takes its text plus 10
    // dp plus a 20 dp bar; gaps fall only between entries.
    val totalW = legend.sumOf { (l, colour) ->
      (text.measureText(l) + (if (colour == null) 12f * d else barW + 10f * d)).toDouble()
    }.toFloat() + gap * (legend.size - 1)
    var lx = width / 2f - totalW / 2
    for ((label, colour) in legend) {
      if (colour == null) {
        fill.color = 0xFFFFC51B.toInt(); c.drawCircle(lx + 3f * d, cy2, 3f * d, fill)
        c.drawText(label, lx + 12f * d, cy2 + 5f * sp, text); lx += 12f * d + text.measureText(label) + gap
      } else {
        c.drawText(label, lx, cy2 + 5f * sp, text); lx += text.measureText(label) + 10f * d
        fill.color = colour; c.drawRoundRect(RectF(lx, cy2 - 3.5f * d, lx + barW, cy2 + 3.5f * d), 2f * d, 2f * d, fill)
        lx += barW + gap
      }
    }
  }

  private fun name(c: Canvas, n: String, cy: Float, inUse: Boolean) {
    if (inUse) { // the In Use dot
      fill.color = 0xFFFFC51B.toInt(); c.drawCircle(col(13f), cy, 3f * d, fill)
    }
    text.color = ink; text.textSize = 12f * sp
    c.drawText(n, col(24f), cy + 5f * sp, text)
  }

  private fun drawBar(c: Canvas, b: SensorRules.Bar, vx: Float, x0: Float, x1: Float, cy: Float) {
    text.textSize = 10f * sp; text.color = ink
    val v = b.value
    if (v == null) {
      // Compass words are already drawn in the Note column by onDraw, so here only the IMU view
      // shows them in place of a missing value.
      if (!compass) {
        b.words?.let {
          text.color = muted
          c.drawText(it, vx, cy + 4 * sp, text)
        }
      }
      return
    }
    c.drawText(v, vx, cy + 4 * sp, text)
    val h = 3.2f * d; val r = 2f * d
    val track = RectF(x0, cy - h, x1, cy + h)
    if (b.fill > 0f) {
      fill.color = b.colour
      // The filled width has a 2 dp floor, so a tiny positive fill stays visible; for example, a
      // 200 px track at fill 0.005 gives 1 px, which is raised to 2 × density.
      c.drawRoundRect(RectF(track.left, track.top, track.left + max(track.width() * b.fill, 2f * d), track.bottom), r, r, fill)
    }
    line.color = 0xFF848382.toInt(); line.strokeWidth = 0.6f * d
    // The outline is drawn after the fill so it sits on top of it.
    c.drawRoundRect(track, r, r, line)
  }

  companion object {
    const val COMPASS_HEAD_DP = 34f
    const val HEAD_DP = 64f
    const val HEAD_SP = 13f
    const val LEGEND_DP = 40f
    const val NAME_SP = 12f
    const val NUM_SP = 10f
    const val ROW_DP = 38f
  }
}
