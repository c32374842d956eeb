package au.com.welvetro.mccsync

/**
 * What the routes page learns: the routes, whether flying is allowed, and why.
 */
data class RoutesAnswer(
    val routes: List<CockpitRouteSummary>,
    val canFly: Boolean,
    val why: String,
)
