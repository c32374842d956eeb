/*
 * Supplies display labels, colours and rules for gain and expo settings held in GainRow values. It
 * maps an expo value to a response curve, formats values and min~max ranges for display, and
 * computes bounded -/+ steps; expo uses two-decimal precision, other rows whole numbers.
 */
package au.com.welvetro.mccsync

import java.util.Locale
import kotlin.math.abs
import kotlin.math.pow

object GainExpoRules {
    val MODES = listOf("NORMAL" to "Normal", "SPORT" to "Sport", "TRIPOD" to "Tripod")

    /**
     * linkedMapOf keeps insertion order, so rows iterate in the listed order.
     */
    val ROWS = linkedMapOf(
        "hspeed" to "Max Horizontal Speed(m/s)",
        "up" to "Max Ascent Speed(m/s)",
        "down" to "Max Descent Speed(m/s)",
        "yawrate" to "Max Angular Velocity(°/s)",
        "yawbuffer" to "Yaw Smoothness(°)",
        "brake" to "Brake Sensitivity(°)",
    )

    val EXPO = linkedMapOf("pr" to "Pitch/Roll", "yaw" to "Yaw", "throttle" to "Up/Down")

    val CURVE = mapOf(
        "pr" to 0xFFD32029.toInt(),
        "yaw" to 0xFF007BFF.toInt(),
        "throttle" to 0xFF35C759.toInt(),
    )
    val DOT = mapOf(
        "pr" to 0xFFD32029.toInt(),
        "yaw" to 0xFF007BFF.toInt(),
        "throttle" to 0xFF0AEE8B.toInt(),
    )

    const val EXPO_NOTE =
        "When the stick is pushed, the X-axis shows the output on the control " +
            "stick while the Y-axis shows the actual output on the aircraft"

    /** Aircraft output for stick position [x] under expo [e] (at least 0.05). */
    fun curve(e: Double, x: Double): Double {
        // Exponent example: e=0.25 gives d=2, so x=0.5 maps to 0.25; e=0.5 gives a linear
        // response. The clamp caps d at 10.
        val d = 1.0 / (e.coerceAtLeast(0.05) * 2.0)
        // Multiplying by the sign mirrors negative stick positions.
        return kotlin.math.sign(x) * abs(x).pow(d)
    }

    /**
     * Rounds half up to a whole number.
     */
    fun shown(v: Double?): String = if (v == null) "--" else Math.round(v).toString()

    fun expoShown(v: Double?): String {
        if (v == null) return "--"
        // Locale.ROOT keeps '.' as the separator so trimming works, turning "0.50" into "0.5" and
        // "1.00" into "1".
        return String.format(Locale.ROOT, "%.2f", v)
            .trimEnd('0').trimEnd('.')
    }

    fun range(r: GainRow, expo: Boolean): String? {
        val lo = r.min ?: return null
        val hi = r.max ?: return null
        return if (expo) "${expoShown(lo)}~${expoShown(hi)}" else "${shown(lo)}~${shown(hi)}"
    }

    /**
     * Result of one -/+ press, rounded to the step size, or null if there is
     * no value or the result would leave [min, max].
     */
    fun step(r: GainRow, dir: Int, expo: Boolean): Double? {
        val old = r.value ?: return null
        val quantum = if (expo) 0.01 else 1.0
        // Rounding to the step removes drift, e.g. 0.37 plus 0.01 gives 0.38.
        val v = Math.round((old + dir * quantum) / quantum) * quantum
        // The 1e-9 tolerance lets values equal to a bound pass despite floating-point error.
        if (r.min != null && v < r.min - 1e-9) return null
        if (r.max != null && v > r.max + 1e-9) return null
        return v
    }
}
