package au.com.welvetro.mccsync

import java.util.Locale
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.round
import kotlin.math.roundToLong

/** The speed range, shown and entered in the helm's unit. Knots and mph are handled in whole
 *  numbers; other units to one decimal. */
object SpeedRange {
    const val LOW_MPS = 1.0
    const val HIGH_MPS = 15.0

    private fun whole(unit: String): Boolean = unit == "kt" || unit == "mph"

    /** Convert a value to the unit and write it. For whole units, [edge] -1 rounds up and 1 rounds
     *  down, so a range's ends stay inside it; any other edge rounds to nearest. The epsilon keeps
     *  conversion error from pushing an exact value over a whole number. */
    fun text(
        mps: Double,
        perMps: Double,
        unit: String,
        edge: Int = 0,
    ): String {
        val v = mps * perMps
        return if (whole(unit)) {
            val n =
                when (edge) {
                    -1 -> ceil(v - 1e-9)
                    // For knots, 1 to 15 m/s is 1.94 to 29.16, written as 2 and 29. The epsilon
                    // keeps an exact 2.0000000001 from becoming 3.
                    1 -> floor(v + 1e-9)
                    else -> round(v)
                }
            n.toInt().toString()
        } else {
            // Locale.ROOT keeps the decimal point a dot whatever the device locale.
            String.format(Locale.ROOT, "%.1f", v)
        }
    }

    /** The accepted range as text, e.g. "(lo~hiunit)", with both ends kept inside it. */
    fun range(
        perMps: Double,
        unit: String,
        lo: Double = LOW_MPS,
        hi: Double = HIGH_MPS,
    ): String = "(${text(lo, perMps, unit, -1)}~${text(hi, perMps, unit, 1)}$unit)"

    /** Metres per second out of whatever was typed, clamped into the range. For whole units the
     *  bounds are the whole numbers of the unit inside the range, matching [range]; otherwise the
     *  result is rounded to one decimal. */
    fun toMps(
        typed: Double,
        perMps: Double,
        unit: String,
        lo: Double = LOW_MPS,
        hi: Double = HIGH_MPS,
    ): Double = if (whole(unit)) {
        (typed / perMps).coerceIn(ceil(lo * perMps - 1e-9) / perMps, floor(hi * perMps + 1e-9) / perMps)
    } else {
        (typed / perMps).coerceIn(lo, hi).let { (it * 10).roundToLong() / 10.0 }
    }
}
