package au.com.welvetro.mccsync

import java.lang.Math.toDegrees
import java.lang.Math.toRadians
import kotlin.math.absoluteValue
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.tan

/** In-frame guides: what to draw and where. */
object FrameGuideRules {
    const val GRID = "frame_grid"
    const val CENTRE = "frame_centre"
    const val GRID_COLOUR = "frame_grid_colour"

    // The grid colours to pick from: id to label.
    val GRID_COLOURS = listOf(
        "white" to "White", "blue" to "Blue", "yellow" to "Yellow",
        "red" to "Red", "purple" to "Purple",
    )

    /** The id if the list has it, otherwise "none". */
    fun known(id: String?, list: List<Pair<String, String>>): String =
        list.firstOrNull { it.first == id }?.first ?: "none"

    /**
     * Any other id, "white", "none" or null included, gives white.
     */
    fun gridColour(id: String?): Int = when (id) {
        "blue" -> 0xFF188FFD.toInt()
        "yellow" -> 0xFFFDCB00.toInt()
        "red" -> 0xFFE41F29.toInt()
        "purple" -> 0xFFB620E0.toInt()
        else -> 0xFFFFFFFF.toInt()
    }

    /** Grids: id to label. */
    val GRIDS = listOf(
        "none" to "None",
        "lines" to "Grid lines (DJI GO 4, DJI Fly's nine-square grid)",
        "diag" to "Diagonal lines (DJI Fly)",
        "lines_diag" to "Grid lines + diagonals (DJI GO 4, DJI Fly)",
    )
    val CENTRES = listOf("none" to "None")

    /** Normalised segments, 0..1 of the frame, each {x1,y1,x2,y2}. The caller picks the pen. */
    fun lines(grid: String): List<FloatArray> {
        // Rule of thirds
        val thirds = listOf(
            floatArrayOf(1f / 3, 0f, 1f / 3, 1f), floatArrayOf(2f / 3, 0f, 2f / 3, 1f),
            floatArrayOf(0f, 1f / 3, 1f, 1f / 3), floatArrayOf(0f, 2f / 3, 1f, 2f / 3),
        )
        val diag = listOf(
            floatArrayOf(0f, 0f, 1f, 1f), floatArrayOf(1f, 0f, 0f, 1f),
        )
        // "none" and any unknown id give no lines.
        return when (grid) {
            "lines" -> thirds
            "diag" -> diag
            "lines_diag" -> thirds + diag
            else -> emptyList()
        }
    }

    /** The green used for the primary flight display. */
    val PFD_GREEN = 0xFF00EE8B.toInt()

    /**
     * Where to draw "the way you are going", in normalised screen coordinates
     * (-1..1 from centre, matching [horizonOffset]).
     *
     * null when there is nothing to show: no velocity, slower than 0.5 m/s, no
     * field of view or heading, or the path at 89° or more off the heading.
     */
    fun flightPath(a: Attitude, aspect: Double): Pair<Double, Double>? {
        val n = a.velNorth ?: return null
        val e = a.velEast ?: return null
        val horiz = hypot(n, e)
        // A missing climb counts as level flight, for both the speed and the vertical angle.
        val speed = hypot(horiz, a.climb ?: 0.0)
        if (speed < 0.5) return null

        val hfov = a.hfovDeg ?: return null
        val heading = a.heading ?: return null
        // A missing pitch is taken as level, so the point is still drawn.
        val pitch = a.pitch ?: 0.0

        // Across the frame: where the nose points against where the aircraft moves.
        val offHeading = ((toDegrees(atan2(e, n)) - heading + 540.0) % 360.0) - 180.0
        // tan() grows without bound towards 90° and changes sign beyond it, which would put a path
        // behind the aircraft in front.
        if (offHeading.absoluteValue >= 89.0) return null  // behind you: no honest x

        // Up the frame: how far above your nose the path is.
        val offNose = toDegrees(atan2((a.climb ?: 0.0), horiz)) - pitch

        // The frame edge is at half the horizontal field of view. Example: hfov 84° gives h ≈
        // 0.900, and 20° off heading gives x ≈ 0.364 / 0.900 ≈ 0.40.
        val h = tan(toRadians(hfov / 2))
        val x = (tan(toRadians(offHeading)) / h).coerceIn(-1.0, 1.0)
        // Screen y grows downwards, hence the minus. Dividing h by the aspect gives the vertical
        // half-view, for example 0.900 / (16 / 9) ≈ 0.506.
        val y = (-tan(toRadians(offNose)) / (h / aspect)).coerceIn(-1.0, 1.0)
        return x to y
    }

    /**
     * Where the horizon sits, in normalised screen coordinates
     * (-1 = top edge, 0 = centre, +1 = bottom edge), held within -1.5..1.5.
     */
    fun horizonOffset(pitchDeg: Double, hfovDeg: Double, aspect: Double): Double {
        val h = tan(toRadians(hfovDeg / 2))
        val v = h / aspect
        // Nose up puts the horizon below centre. Example: pitch 10°, hfov 84°, 16:9 gives 0.176 /
        // 0.506 ≈ 0.35. The ±1.5 limit lets it sit just past an edge.
        return (tan(toRadians(pitchDeg)) / v).coerceIn(-1.5, 1.5)
    }

    data class Attitude(
        val pitch: Double?,      // nose up +, degrees
        val roll: Double?,       // right wing down +
        val heading: Double?,    // compass, degrees
        val gimbalYawRel: Double?,
        val gimbalPitch: Double?, // degrees, nose-up positive
        val velNorth: Double?,    // metres per second
        val velEast: Double?,
        val climb: Double?,
        val hfovDeg: Double?,
        val fpv: DjiFpv.Params? = null,
    )
}
