package au.com.welvetro.mccsync

import kotlin.ranges.coerceIn

/** The zoom control's fixed numbers, shared by the drawing and the touch handling. An 18-rung ladder whose two end rungs are
 * heavy. Every length and offset is in the control's own unit, 1/H of its height, so the art is the same shape at any size. */
object ZoomParts {
  /* The ladder: 18 rungs STEP units apart, each RUNG_HALF either side of the centreline. */
  const val STEP = 5f
  const val RUNGS = 18
  const val RUNG_HALF = 9.4f
  const val RUNG_T = 0.5f
  const val HEAVY_T = 1.2f
  const val HAIRLINE = 1f

  /**
   * Only the first and last rungs are heavy, drawn thicker and fully opaque.
   */
  fun heavy(i: Int): Boolean = i == 0 || i == RUNGS - 1

  /**
   * Rungs run from 46.2 (i = 0) to 131.2 (i = 17), so the ladder is 85 units long.
   */
  fun rungY(i: Int): Float = 46.2f + i * STEP
  val top get() = rungY(0)
  val bottom get() = rungY(RUNGS - 1)

  /* The handle's text: "Zoom" and the value, at these baselines below the pill's top. */
  const val TEXT = 11f
  const val LINE_1 = 12.6f
  const val LINE_2 = 25.4f
  const val SIGN = 24f

  /* The pill (the handle). */
  const val LABEL_W = 43.2f
  const val LABEL_H = 28.8f
  const val LABEL_RADIUS = 3.2f

  /* The dark boxes: a top end BOX tall, a middle section from MID_TOP to MID_BOTTOM, and a bottom end from MINUS_TOP down,
   * all COL_W wide. */
  const val BOX = 39f
  const val COL_W = 39.2f

  /* The geometry the hit detection and the handle placement share. TRAVEL is how far the pill's centre can move. */
  const val FIRST = 6.2f
  /**
   * Equal to labelBottom - labelTop (125.6 - 54.4), so the pill's centre covers exactly its
   * allowed range.
   */
  const val TRAVEL = 71.2f
  const val MID_TOP = 40f
  const val MID_H = 100f
  const val MID_BOTTOM = MID_TOP + MID_H
  const val RADIUS = 6f
  const val MINUS_TOP = 141f
  const val H = 180f

  /* The pill centre's range: the pill stays inside the middle section. */
  val labelTop get() = MID_TOP + LABEL_H / 2
  /**
   * This is 140 - 14.4 = 125.6, the centre at fraction 0. labelTop is 54.4, at fraction 1.
   * Fraction 0.5 puts the centre at 90.0.
   */
  val labelBottom get() = MID_BOTTOM - LABEL_H / 2

  /** The handle centre y for a fraction (1 = top), clamped to 0..1. */
  fun labelY(frac: Double): Float = (labelBottom - TRAVEL * frac.coerceIn(0.0, 1.0)).toFloat()

  /** The fraction under a pill centre y, clamped to 0..1; the inverse of labelY. */
  fun fracAt(y: Float): Double = ((labelBottom - y) / TRAVEL).toDouble().coerceIn(0.0, 1.0)
}
