package au.com.welvetro.mccsync

/**
 * What an aircraft model can do:
 *   ROUTES — models that can take a flight route.
 *   LIVE   — models with live control.
 *   AR     — models with AR support.
 */
object Capabilities {
    data class Caps(val routes: Boolean, val live: Boolean, val ar: Boolean)

    /**
     * M400 and M3TA take routes only if WpmlAircraftTable.flown accepts them, checked once when
     * this object first loads.
     */
    private val ROUTES = setOf(
        "M3E", "M3T", "M3M", "M30", "M30T", "M300", "M350",
        "M4E", "M4T", "M4D", "M4TD",
    ) + listOf("M400", "M3TA").filter { WpmlAircraftTable.flown(it) }

    private val LIVE = setOf(
        "M3E", "M3T", "M3M", "M3TA",
        "M30", "M30T", "M300", "M350",
        "M4E", "M4T", "M4D", "M4TD", "M400",
        "MINI3", "MINI3PRO", "MINI4PRO",
    )

    private val AR = setOf("M3E", "M3T", "M3M")

    fun of(model: String): Caps =
        Caps(ROUTES.contains(model), LIVE.contains(model), AR.contains(model))

    /**
     * Disconnected or still-pending models get no capabilities, so a stale model name never
     * enables anything.
     */
    fun of(st: AircraftState): Caps =
        if (!st.connected || st.modelPending) Caps(false, false, false)
        else of(st.model)
}
