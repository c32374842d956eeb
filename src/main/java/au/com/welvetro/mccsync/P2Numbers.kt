package au.com.welvetro.mccsync

import kotlin.math.abs

/**
 * Fixed-width, zero-padded number formatting, so "7.4" shows as "07.4" and "44" as "044".
 * Headings format as three digits.
 */
object P2Numbers {
    /** Zero-pads the integer part to [intDigits] with [decimals] decimals; returns [v] unchanged if it is not a number. */
    fun pad(v: String, intDigits: Int, decimals: Int): String {
        // A comma is accepted as the decimal mark. Any text that does not parse, such as "--", is
        // returned as given.
        val d = v.replace(",", ".").toDoubleOrNull() ?: return v
        // The absolute value is formatted so the sign is not counted in the padding. With
        // Locale.ROOT the separator is always ".", so the split works: "-7.4" with 2 and 1 gives
        // "-07.4".
        val s = "%.${decimals}f".format(java.util.Locale.ROOT, abs(d)).split(".")
        val (i, frac) = s[0] to (if (1 < s.size) s[1] else "")
        return (if (d < 0) "-" else "") + i.padStart(intDigits, '0') +
               (if (decimals > 0) ".$frac" else "")
    }

    /** Heading as a zero-padded 3-digit value, e.g. 44° -> "044". */
    fun heading(h: Double): String {
        // The double modulo maps negatives and full turns into 0..359. For example -10 gives 350
        // and 359.6 rounds to 360, which gives 0.
        val deg = ((Math.round(h).toInt() % 360) + 360) % 360
        return "%03d".format(java.util.Locale.ROOT, deg)
    }

    /** Speed reading: "07.4" / "--" when unknown, with its unit. */
    fun speed(ms: Double?, mode: String, intDigits: Int = 2): Pair<String, String> {
        val (f, unit) = Units.speedOne(Units.asKind(mode, "speed"))
        // The value is rounded to one decimal first and then padded; null gives "--".
        val v = ms?.let { pad("%.1f".format(java.util.Locale.ROOT, it * f), intDigits, 1) } ?: "--"
        return v to unit
    }

    /** Height reading in metres or feet: zero-padded / "--" when unknown, with its unit. */
    fun height(m: Double?, mode: String, intDigits: Int): Pair<String, String> {
        // The factor is feet per metre, so 10 m shows as "32.8" ft.
        val (f, unit) = if (Units.heightIsMetres(Units.asKind(mode, "height"))) 1.0 to "m" else 3.280839895013123 to "ft"
        val v = m?.let { pad("%.1f".format(java.util.Locale.ROOT, it * f), intDigits, 1) } ?: "--"
        return v to unit
    }

    /**
     * Short tag for the obstacle-avoidance type: BYPASS -> "APAS", BRAKE -> "BRAKE", else null.
     */
    fun avoidWord(type: String): String? = when (type) { "BYPASS" -> "APAS"; "BRAKE" -> "BRAKE"; else -> null }
}
