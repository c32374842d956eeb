package au.com.welvetro.mccsync

/**
 * The rules for the DJI simulator.
 */
object Simulator {
    /** The reason given for refusing to switch the simulator off while flying. */
    const val WAIT_FOR_LANDING = "The aircraft is flying in the simulator. Wait until it has landed and the motors " +
        "have stopped, then switch the simulator off."

    /** The one time it is safe to turn it off from here: on the ground, motors still. */
    fun mayStop(s: AircraftState): Boolean = s.landedAndStill()
}
