package au.com.welvetro.mccsync

/**
 * IMU and compass readings, plus the 1-based index of the IMU and compass in use
 * (null when unknown).
 */
data class SensorStatus(
  val imus: List<ImuReading>,
  val compasses: List<CompassReading>,
  val imuInUse: Int?,
  val compassInUse: Int?,
)
