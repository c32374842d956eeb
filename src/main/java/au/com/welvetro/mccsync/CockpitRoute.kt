package au.com.welvetro.mccsync

/**
 * An MCC-cockpit mission: one altitude, one speed, one interval, flat points.
 *
 * Immutable; changes are made by replacing it with a new value.
 */
data class CockpitRoute(
    val id: String,
    val name: String,
    val type: String,
    val speed: Double,
    val height: Double,
    val minutes: Double,
    val lengthM: Double,
    val photos: Int,
    val maxH: Double,
    val points: List<RoutePoint>,
    val safeHeight: Double? = null,   // cruise/corridor height; null when no transit alt
    val transitSpeed: Double? = null, // single transit speed; null when none
    val finish: Int? = null,          // finish action; null when none
    val lost: Int? = null,            // lost action; null when default
    val timed: Boolean = false,
    val interval: Double? = null,
    /**
     * How the points' height is referenced. Defaults to `takeoff`.
     */
    val heightMode: String = "takeoff",
    /** Datum the ASL/ellipsoid heights are against. */
    val datum: String? = null,
    val aslGround: Double? = null,    // ground elevation ASL
    val geoidN: Double? = null,       // mission-wide geoid height
    val area: List<List<Pair<Double, Double>>> = emptyList(),
    /**
     * The route file this mission was read from, if any.
     */
    val ownFile: RouteFile? = null,
    /**
     * The generator's plan reference, if any.
     */
    val plan: String? = null,
) {
    /**
     * Exact, case-sensitive match on "asl". Any other mode, including an unrecognised one, leaves
     * heights unchanged in ellipsoidH and maxAboveGround. When true, ellipsoidH throws
     * IllegalStateException for a point with no resolvable geoid height, so check aslWritable
     * first. For example, h 100 with N 20 gives 120. maxAboveGround with maxH 150 and aslGround 30
     * gives 120, or null without aslGround.
     */
    fun asl() = heightMode == "asl"

    /** Designator appended to a height that isn't relative to takeoff. */
    fun heightLabel() = when (heightMode) {
        "agl" -> " AGL"
        "asl" -> " ASL"
        "ellipsoid" -> " (WGS84)"
        else -> ""
    }

    /**
     * The geoid height for [p] — the point's own, else the mission's.
     * Null when neither exists, which makes any ASL height on it unresolvable.
     */
    fun nAt(p: RoutePoint): Double? = p.n ?: geoidN

    /** True when the route is ASL and every point's geoid height can be resolved. */
    fun aslWritable(): Boolean =
        heightMode == "asl" && points.all { nAt(it) != null }

    /**
     * A point's height as the ellipsoid height: under `asl` the geoid height is added.
     */
    fun ellipsoidH(p: RoutePoint): Double =
        if (asl()) p.h + (nAt(p) ?: error("no geoid N")) else p.h

    /**
     * The mission ceiling above ground; under `asl` only when the ground elevation is known.
     */
    fun maxAboveGround(): Double? =
        if (!asl()) maxH else aslGround?.let { maxH - it }
}
