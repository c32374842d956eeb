package au.com.welvetro.mccsync

/** the gimbal tuning values */
data class GimbalSettings(
  val smooth: Int?, /* tilt smooth start/stop 0-30 */
  val maxSpeed: Int?, /* max tilt speed 1-100 */
  val roll: Double?, /* roll calibration */
  val pitch: Double?, /* pitch calibration */
  val yaw: Double?, /* yaw calibration */
)
