package au.com.welvetro.mccsync

/**
 * The tiles down the left rail: their order, places and state.
 */
object LeftTiles {
    const val ROUTES = "routes"

    const val PIN = "pin"

    const val SAVE_TILE = true

    const val JOB = "job"

    // Rail geometry, in dp.
    const val FIRST_ROW = 49
    /**
     * Tile size 44 plus gap 8.
     */
    const val ROW_STEP = 52

    const val GAP = 8
    const val SIZE = 44
    const val LEFT = 7

    /**
     * A factor of 7/24, so a 48 px tile gets 14 px corners.
     */
    fun corner(tilePx: Int): Float = tilePx * 0.29166666f

    /** The placed tiles, top first. */
    val ORDER = listOf(ROUTES, PIN)

    /** Every tile key, the job tile last. */
    val KEYS = ORDER + JOB

    /** Each placed tile's (left, top). */
    val PLACES: Map<String, Pair<Int, Int>> =
        ORDER.withIndex().associate { (i, key) -> key to (LEFT to FIRST_ROW + i * ROW_STEP) }

    /** Bottom of the last placed tile. */
    val FOOT = FIRST_ROW + (ORDER.size - 1) * ROW_STEP + SIZE

    /** Top of the row below the placed tiles. */
    val LENS_TOP = FIRST_ROW + ORDER.size * ROW_STEP

    /**
     * PIN is second in ORDER, so this is 49 + 52 = 101 dp whatever [lenses] is.
     */
    fun pinTop(lenses: Int): Int = PLACES.getValue(PIN).second

    fun state(
        aircraft: Boolean,
        onGround: Boolean,
        jobs: Boolean,
        planning: Boolean = false,
        canSave: Boolean = false,
    ): Map<String, Tile> {
        // While planning the routes tile becomes Save.
        val routes = if (planning) Tile(canSave, if (canSave) "Save" else "Save - nothing to save yet") else {
            Tile(true, "Flight routes")
        }
        val pin = Tile(aircraft, if (aircraft) "PinPoint" else "PinPoint - no aircraft linked")
        val job =
            when {
                // No jobs is reported before the flying state.
                !jobs -> Tile(false, "Job - this controller's business has no Mothership jobs")
                !onGround -> Tile(false, "Job - not while the aircraft is flying")
                else -> Tile(true, "Job")
            }
        // A linked map keeps the order routes, pin, job. Pin and job are hidden while planning.
        return linkedMapOf(ROUTES to routes, PIN to pin.copy(shown = !planning), JOB to job.copy(shown = !planning))
    }

    /** One tile: whether it can be tapped, what it says, and whether it is drawn. */
    data class Tile(
        val enabled: Boolean,
        val said: String,
        val shown: Boolean = true,
    )
}
