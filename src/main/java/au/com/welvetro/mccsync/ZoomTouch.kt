package au.com.welvetro.mccsync

import kotlin.ranges.coerceIn

/** Zoom touch rules: the stops a tap steps between, the tap itself, and how a drag maps to a fraction. */
object ZoomTouch {
  /** Drag scale: pixel displacement times FOLLOW, relative to the ladder length. */
  const val FOLLOW = 0.23

  /** Fixed stops added to the gears' own, where they fall inside the zoom range. */
  val PILOT2_STOPS = listOf(2.0, 4.0, 7.0, 14.0)

  /** The distinct zoom stops, low -> high: the positive gears plus the fixed stops inside the zoom range; empty without a range. */
  fun stops(gears: List<Int>): List<Double> {
    // With no zoom range there are no stops, so a tap then does nothing.
    val (lo, hi) = FlightHud.zoomRange(gears) ?: return emptyList()
    // Zero and negative gears are dropped. distinct keeps a shared value once, so gear 2 and stop
    // 2.0 give one stop.
    return (gears.filter { it > 0 }.map { it.toDouble() } + PILOT2_STOPS.filter { it in lo..hi }).distinct().sorted()
  }

  /** The stop a tap moves to: the next one above (up) or below the current ratio, with a 0.05 tolerance; null without a ratio
   * or a stop in that direction. */
  fun tap(gears: List<Int>, ratio: Double?, up: Boolean): Double? {
    val stops = stops(gears)
    // With stops [2.0, 4.0] and ratio 1.98, up skips 2.0 because it is not above 2.03, and lands
    // on 4.0.
    return if (ratio == null) null
    else if (up) stops.firstOrNull { it > ratio + 0.05 } else stops.lastOrNull { it < ratio - 0.05 }
  }

  /** The fraction after a drag of dyPx pixels over a ladder ladderPx long, clamped to 0..1. */
  fun dragFrac(startFrac: Double, dyPx: Float, ladderPx: Float): Double =
    (startFrac - dyPx * FOLLOW / ladderPx).coerceIn(0.0, 1.0)
}
