package au.com.welvetro.mccsync

/**
 * Where leaving a flight takes the controller.
 */
object LeaveFlight {
    /** The home menu. */
    const val HOME = "home"

    /** The list. */
    const val LIST = "list"

    /** The picked route. */
    const val ROUTE = "route"

    fun to(
        libraryFirst: Boolean,
        cameraOnly: Boolean,
        routePicked: Boolean,
    ): String =
        when {
            // Library-first and camera-only go home even when a route is picked.
            libraryFirst || cameraOnly -> HOME
            routePicked -> ROUTE
            else -> LIST
        }
}
