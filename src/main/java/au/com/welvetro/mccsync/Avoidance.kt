package au.com.welvetro.mccsync

/**
 * Obstacle avoidance state. [horizontal]/[up]/[down] are the per-direction
 * sense switches. [working] is the sensor-health snapshot keyed by direction;
 * a false value there means that sensor is not working.
 */
data class Avoidance(val type: String?, val overall: Boolean, val horizontal: Boolean, val up: Boolean, val down: Boolean, val working: Map<String, Boolean?> = emptyMap()) {
    /** Directions whose sensor reports not working. */
    fun unavailable(): Set<String> = working.filterValues { it == false }.keys
    /** Off when the type is CLOSE, or when overall is off and the type is not BYPASS. */
    fun off() = type == "CLOSE" || (!overall && type != "BYPASS")
}
