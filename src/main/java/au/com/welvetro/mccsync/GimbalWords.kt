package au.com.welvetro.mccsync

import java.util.Locale
import kotlin.ranges.IntRange

object GimbalWords {
  /** the gimbal mission words */
  const val SMOOTH = "Gimbal Tilt Smooth Start/Stop"
  const val SPEED = "Max Gimbal Tilt Speed"
  const val RESET = "Reset Gimbal Parameters"
  const val ADJUST = "Adjust Gimbal"
  const val CALIBRATE = "Gimbal Calibration"
  /**
   * Both ranges are inclusive and bound stepTo, so stepping 30 up by 1 gives null.
   */
  val SMOOTH_RANGE = 0..30
  val SPEED_RANGE = 1..100
  /** one calibration step = 0.1 deg; |cal| < 0.05 displays as 0 */
  const val STEP = 0.1
  /** axis key -> display label */
  val AXES = listOf("ROLL" to "Roll", "PITCH" to "Pitch", "YAW" to "Yaw")

  /** calibration for display: ROLL as is, Pitch/Yaw negated, |v| < 0.05 shows 0.0 */
  fun shown(axis: String, v: Double?): String =
    if (v == null) "--" else {
      // Pitch and Yaw are shown negated: a stored pitch of 0.3 displays "-0.3", and 0.04 displays
      // "0.0".
      val d = if (axis == "ROLL") v else -v
      "%.1f".format(Locale.US, if (kotlin.math.abs(d) < 0.05) 0.0 else d)
    }
  /** the arrows for an axis with the delta each one applies (ROLL [<,>], Pitch [v,^], Yaw [>,<]) */
  fun arrows(axis: String): List<Pair<String, Int>> = when (axis) {
    "PITCH" -> listOf("\u25BC" to -1, "\u25B2" to 1)
    "YAW" -> listOf("\u25B6" to -1, "\u25C0" to 1)
    else -> listOf("\u25C0" to -1, "\u25B6" to 1)
  }
  /** step a value by [dir]. Returns null when there is no current value OR when the result is outside [r] */
  fun stepTo(now: Int?, dir: Int, r: IntRange) = now?.plus(dir)?.takeIf { it in r }
}
