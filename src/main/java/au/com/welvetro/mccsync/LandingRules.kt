/*
 * Maps landing state to the prompt to show: ask returns null unless a landing is in progress,
 * prefers a confirmation over an unsafe-area warning, and carries the height in metres. The string
 * constants hold the wording for those prompts.
 */
package au.com.welvetro.mccsync

object LandingRules {
    /** Metres, used when no landing height is reported. */
    const val LAND_HEIGHT_M = 0.5

    const val STICK = "Or push the throttle stick all the way down and hold for one second."

    const val CONFIRM_TITLE = "Continue Landing?"

    const val CONFIRM_MESSAGE = "Aircraft has descended to %s."

    const val CONFIRM = "Confirm"

    const val GAP = "\n\n"

    const val UNSAFE_TITLE = "Not suitable for landing."

    const val UNSAFE_MESSAGE = "Area is not suitable for landing. Please move to a safer location."

    val FORCED =
        setOf(
            "WARNING_POWER_LANDING",
            "SMART_POWER_LANDING",
            "LOW_VOLTAGE_LANDING",
            "SERIOUS_LOW_VOLTAGE_LANDING",
            "NO_FLY_ZONE_LANDING",
            "BATTERY_FORCE_LANDING",
        )

    /**
     * What to ask for, if anything. [limitDm] is decimetres, with
     * Int.MIN_VALUE for "not known".
     */
    fun ask(
        inLanding: Boolean,
        confirmNeeded: Boolean,
        forced: Boolean,
        protection: String?,
        limitDm: Int?,
    ): LandingAsk? {
        if (!inLanding) return null
        // A null or Int.MIN_VALUE limit falls back to LAND_HEIGHT_M; otherwise decimetres become
        // metres, so 7 gives about 0.7.
        val m = limitDm?.takeIf { it != Int.MIN_VALUE }?.times(0.1) ?: LAND_HEIGHT_M
        return when {
            confirmNeeded -> LandingAsk("CONFIRM", m)
            // A forced landing never gets the unsafe warning, and a needed confirmation is chosen
            // before this check.
            !forced && protection == "NOT_SAFE_TO_LAND" -> LandingAsk("UNSAFE", m)
            else -> null
        }
    }
}
