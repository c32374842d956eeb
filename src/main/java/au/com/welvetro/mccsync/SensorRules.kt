package au.com.welvetro.mccsync

import java.util.Locale

/**
 * What one IMU or compass row of [SensorView] shows: row names, and a bar per sensor coloured as
 * the view's legend (Excellent, Good, Poor) and filled on the view's own scale.
 */
object SensorRules {

    /** [value] null draws no bar; [fill] is 0..1 of the track. */
    data class Bar(val value: String?, val words: String?, val fill: Float, val colour: Int)

    const val EXCELLENT = 0xFF00EE8B.toInt()
    const val GOOD = 0xFFFF9F0A.toInt()
    const val POOR = 0xFFE41F29.toInt()

    /** Full-scale bias: gyroscope 0.05, accelerometer 0.1. */
    const val GYRO_FULL = 0.05
    const val ACC_FULL = 0.1
    /** Full-scale interference. */
    const val COMPASS_FULL = 999f

    /** "Compass" when there is only one, else "Compass 1", "Compass 2"… */
    fun compassName(i: Int, count: Int): String = if (count <= 1) "Compass" else "Compass ${i + 1}"

    fun imuName(i: Int): String = "IMU ${i + 1}"

    fun compass(state: String?, value: Int?): Bar {
        val colour = when (state) {
            "NORMAL_MODULUS" -> EXCELLENT
            "WEAK_MODULUS" -> GOOD
            "SERIOUS_MODULUS" -> POOR
            else -> return Bar(null, words(state), 0f, POOR)
        }
        if (value == null) return Bar(null, words(state), 0f, colour)
        return Bar(value.toString(), words(state), (value / COMPASS_FULL).coerceIn(0f, 1f), colour)
    }

    fun imu(state: String?, bias: Double?, gyro: Boolean): Bar {
        val colour = when (state) {
            "NORMAL_BIAS" -> EXCELLENT
            "MEDIUM_BIAS" -> GOOD
            "LARGE_BIAS" -> POOR
            else -> return Bar(null, words(state), 0f, POOR)
        }
        if (bias == null) return Bar(null, words(state), 0f, colour)
        val full = if (gyro) GYRO_FULL else ACC_FULL
        return Bar("%.3f".format(Locale.ROOT, bias), null, (bias / full).toFloat().coerceIn(0f, 1f), colour)
    }

    /** A short phrase for a state; null for the healthy ones. */
    fun words(state: String?): String? = when (state) {
        "NORMAL_MODULUS", "NORMAL_BIAS" -> null
        "WEAK_MODULUS" -> "Weak interference"
        "SERIOUS_MODULUS" -> "Strong interference. Move away and calibrate."
        "MEDIUM_BIAS" -> null
        "LARGE_BIAS" -> "Calibrate the IMU"
        "DISCONNECTED" -> "Disconnected"
        "CALIBRATING" -> "Calibrating"
        "UNCALIBRATED" -> "Not calibrated"
        "CALIBRATION_FAILED" -> "Calibration failed"
        "DATA_EXCEPTION" -> "Data error"
        "DIRECTION_EXCEPTION" -> "Direction error"
        "WARMING_UP" -> "Warming up"
        "IN_MOTION" -> "Keep still"
        else -> "No reading"
    }
}
