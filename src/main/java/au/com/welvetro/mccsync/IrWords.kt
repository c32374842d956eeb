/*
 * Formats thermal-imaging values for display: palette names, temperatures in the user's chosen
 * unit, gain descriptions and zoom factors, with zoom stepping cycling through STEPS.
 */
package au.com.welvetro.mccsync

/** Imaging words and helpers, kept out of the panel. */
internal object IrWords {
    /**
     * Lowercases, splits on underscores and capitalises each word, so IRON_RED becomes Iron Red.
     */
    fun palette(name: String): String =
        name.lowercase().split('_').joinToString(" ") {
            it.replaceFirstChar { ch -> ch.uppercase() } // locale-independent
        }

    fun isF(): Boolean = Units.tempIsF(Units.kind("temp"))

    /**
     * Converts from Celsius only when the temperature unit is Fahrenheit, rounding half up: 20.0
     * gives 68 °F, otherwise 20 °C.
     */
    fun temp(c: Double): String =
        if (Units.tempIsF(Units.kind("temp"))) "${Math.round(c * 9.0 / 5.0 + 32).toLong()} °F"
        else "${Math.round(c).toLong()} °C"

    fun tempNum(c: Double): String =
        (if (Units.tempIsF(Units.kind("temp"))) c * 9.0 / 5.0 + 32 else c).let { Math.round(it).toString() }

    const val HIGH_GAIN = "High gain: more accurate temperatures, -20 to 150 °C. The range is only a theoretical value; beyond it the value may deviate substantially."
    const val LOW_GAIN = "Low gain: a wider range, 0 to 500 °C. The range is only a theoretical value; beyond it the value may deviate substantially."

    /**
     * FACTOR_X8 becomes 8x; a value whose remainder after the prefix is not all digits comes back
     * unchanged.
     */
    fun zoomText(f: String): String =
        f.removePrefix("FACTOR_X").let { n -> if (n.all { it.isDigit() }) "${n}x" else f }

    /**
     * An unknown value (index -1) or the last step FACTOR_X64 wraps to FACTOR_X1; any other step
     * advances by one.
     */
    fun nextZoom(f: String): String =
        STEPS.let { it[(it.indexOf(f).let { i -> if (i in 0 until it.size - 1) i + 1 else 0 })] }

    private val STEPS = listOf(
        "FACTOR_X1", "FACTOR_X2", "FACTOR_X4", "FACTOR_X8",
        "FACTOR_X16", "FACTOR_X32", "FACTOR_X64",
    )
}
