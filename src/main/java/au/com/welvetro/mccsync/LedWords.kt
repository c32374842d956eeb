package au.com.welvetro.mccsync

/**
 * What the LED panel says, and offers.
 */
object LedWords {
    const val TITLE = "LED Settings"

    const val BEACON = "Navigation Beacon On/Off"

    /**
     * Row label for the bottom light. Its choices are BOTTOM_MODES, where each value and label are
     * the same string.
     */
    const val BOTTOM = "Bottom Auxiliary Light"

    /** Shown when the bottom auxiliary light is turned off. */
    const val BOTTOM_OFF_TIP =
        "Turning off the bottom auxiliary light disables the downward vision sensing system when landing in low ambient light. Fly with caution."

    /** The bottom light's modes, as (value, label). */
    val BOTTOM_MODES =
        listOf(
            "AUTO" to "AUTO",
            "ON" to "ON",
            "OFF" to "OFF",
        )
}
