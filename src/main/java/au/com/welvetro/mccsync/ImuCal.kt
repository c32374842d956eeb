package au.com.welvetro.mccsync

/**
 * The IMU calibration step worth showing: the current state and which orientations are pending
 * and done.
 *
 * @param toDo the orientations to place
 * @param done the orientations already completed
 */
data class ImuCal(
        val state: String?,
        val toDo: List<String>,
        val done: List<String>,
)
