package au.com.welvetro.mccsync

/** Helm — the IMU-calibration arc: which photo, which page and which words to show for the
 *  calibration status. */
object ImuCalRules {
    /** Safety instructions shown before calibration starts. */
    val PREPARE = listOf(
        "Dismount Propellers first.",
        "Follow the instruction and indication to calibrate. " +
            "Do not move the aircraft unless to overturn the aircraft as indicated.",
        "Ensure the aircraft is powered on. Do not start motor.",
    )

    /** The instruction behind every placement picture. */
    val PROCESS = listOf(
        "Place the aircraft on dry and plain ground as indicated.",
        "Ensure the aircraft is powered on. Do not start motor.",
    )

    /** The next orientation to place: first of [ImuCal.toDo] not yet in [ImuCal.done]. Null once
     *  all are done. */
    fun current(c: ImuCal): String? = c.toDo.firstOrNull { it !in c.done }

    /** Page label "n/total"; null when there are no orientations at all. */
    fun page(c: ImuCal): String? {
        val total = c.toDo.size + c.done.size
        return if (total == 0) null else "${minOf(c.done.size + 1, total)}/$total"
    }

    /** Completed orientations as a percentage, for the progress bar. */
    fun progress(c: ImuCal): Int {
        val total = c.toDo.size + c.done.size
        return if (total == 0) 0 else 100 * c.done.size / total
    }

    /** The M3E picture for [orientation]; the ready picture when it is null or unknown. */
    fun m3ePicture(orientation: String?): Int = when (orientation) {
        "TAIL_DOWN" -> R.drawable.dji_imucali_front_m3e
        "RIGHT_DOWN" -> R.drawable.dji_imucali_right_m3e
        "NOSE_DOWN" -> R.drawable.dji_imucali_front_m3e
        "TOP_DOWN" -> R.drawable.dji_imucali_underside_m3e
        "LEFT_DOWN" -> R.drawable.dji_imucali_left_m3e
        "BOTTOM_DOWN" -> R.drawable.dji_imucali_top_m3e
        else -> R.drawable.dji_imucali_ready_m3e
    }

    /** Whether the DJI pictures may be shown; only for the M3E. */
    fun djiPictures(model: String): Boolean =
        model == "M3E"
    /** How the drone is lying, in words a pilot reads without turning the screen. */
    fun sideWords(orientation: String?): String = when (orientation) {
        "TAIL_DOWN" -> "Tail down"
        "NOSE_DOWN" -> "Nose down"
        "LEFT_DOWN" -> "Left side down"
        "RIGHT_DOWN" -> "Right side down"
        "BOTTOM_DOWN" -> "Feet down, level"
        "TOP_DOWN" -> "Upside down"
        else -> ""
    }

    // Control labels and result messages of the calibration screen.
    const val TITLE = "IMU Calibration"
    const val CALIBRATE = "Calibrate IMU"
    const val START = "Start"
    const val RETRY = "Retry"
    const val RESTART = "Restart aircraft"
    const val SUCCESS = "IMU Calibration Success"
    const val FAIL = "IMU Calibration Failed. Please retry."
    const val MOTORS = "Motors Spinning. Cannot Calibrate IMU."
}
