package au.com.welvetro.mccsync

/** One IMU's accelerometer and gyroscope states and biases. */
data class ImuReading(
    val index: Int,
    val accState: String?,
    val accBias: Double?,
    val gyroState: String?,
    val gyroBias: Double?,
)
