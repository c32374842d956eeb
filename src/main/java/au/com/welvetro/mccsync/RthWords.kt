/*
 * Holds the labels and descriptions shown for the two return modes and converts between a label
 * and a mode name. mode() turns a selected label into a name, and choice() turns a name back into
 * a label. The label constants are also the values that mode() compares against and choice()
 * returns, so converting either label to a name and back gives the same label.
 */
package au.com.welvetro.mccsync

// Return-to-home mode wording and the mapping between the shown choice and the RTH mode name.
object RthWords {
    const val TITLE = "Return to Home"
    const val PRESET = "Preset"
    const val PRESET_DES = "When lighting is sufficient and environment is suitable for vision system to work properly, aircraft will automatically fly to open area, ascend to preset altitude, and fly an optimal RTH route"
    const val PRESET_ALT = "When aircraft is farther than 50 m from Home Point, aircraft will automatically calculate RTH route, fly to open area, ascend to preset altitude, and return to home\nWhen aircraft is 5 to 50 m from Home Point, aircraft will fly planned route and return to home at current altitude\nWhen aircraft is less than 5 m from Home Point, aircraft will land automatically\nIf lighting is insufficient or environment is not suitable for vision system to work properly, such as direct sunlight at dusk or weak or no light at night, aircraft will fly to Home Point in straight line at preset altitude"
    const val OPTIMAL = "Optimal"
    const val OPTIMAL_DES = "Aircraft will automatically fly an optimal RTH route in adequate lighting conditions or ascend to a preset altitude and return to home in low light"
    const val OPTIMAL_ALT = "Aircraft will automatically calculate optimal RTH route. If lighting is insufficient or environment is not suitable for vision system to work properly, such as direct sunlight at dusk or weak or no light at night, aircraft will fly to Home Point in straight line at preset altitude"

    /**
     * Any string other than OPTIMAL, including an unknown one, maps to HEIGHT_FIXED.
     */
    fun mode(choice: String): String = if (choice == OPTIMAL) "HEIGHT_NEAR_GROUND" else "HEIGHT_FIXED"
    /**
     * Returns null for null or for any unrecognized name, so a caller must handle a mode that has
     * no label.
     */
    fun choice(mode: String?): String? = when (mode) {
        "HEIGHT_NEAR_GROUND" -> OPTIMAL
        "HEIGHT_FIXED" -> PRESET
        else -> null
    }
}
