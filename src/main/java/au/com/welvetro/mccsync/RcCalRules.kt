/*
 * Turns raw stick and dial readings into percentages, labels and colours for the calibration page,
 * and picks the action button's caption and enabled state from the machine's mode. It also holds
 * the page's colours and text. percent is the base the other readings go through: dial splits its
 * result by sign, while labels and barColour take percentages that callers have already computed.
 */
package au.com.welvetro.mccsync

import android.graphics.Color
import kotlin.math.abs

/**
 * The Remote Controller Calibration page's arithmetic, colours and text,
 * kept apart from the views so it can be checked without a controller.
 */
object RcCalRules {

    /** A raw stick or dial reading as a percentage of full travel; a missing
     *  reading counts as 0. */
    fun percent(raw: Int?): Int = ((raw ?: 0) / 6.6f).toInt()

    /** The four figures printed under a stick for its horizontal and
     *  vertical position, `"0%"` for a direction it isn't pushed. */
    fun labels(h: Int, v: Int) = listOf(
        if (h > 0) "${abs(h)}%" else "0%",
        if (h > 0) "0%" else "${abs(h)}%",
        if (v > 0) "${abs(v)}%" else "0%",
        if (v <= 0) "${abs(v)}%" else "0%",
    )

    /** Green once a stick is at the end of its travel, white until it gets
     *  there. */
    fun barColour(p: Int): Int =
        if (abs(p) == 100) AT_END else Color.WHITE

    /** A dial's reading split into how far it is turned each way. */
    fun dial(raw: Int?): Pair<Int, Int> {
        // The divisor truncates toward zero, so raw 100 gives 15 (15.15) and raw -100 gives -15.
        val p = percent(raw)
        // Negative turns go to the first slot and positive to the second, so p = -15 gives (15, 0)
        // and p = 15 gives (0, 15).
        return (if (p < 0) -p else 0) to if (p > 0) p else 0
    }

    /** The button's caption and whether it is live, given the machine's mode
     *  and whether the sticks and dials are done. */
    fun button(mode: String, sticksDone: Boolean, dialsDone: Boolean): Pair<String, Boolean> =
        when (mode) {
            "RECORDCENTER" -> IN_PROGRESS to false
            "EXIT" -> DONE to true
            "LIMITVALUE" -> IN_PROGRESS to (sticksDone && dialsDone)
            else -> CALIBRATE to true
        }

    /**
     * Packed ARGB colours; .toInt() is needed because these literals are larger than
     * Int.MAX_VALUE.
     */
    const val DIAL_FILL: Int = 0xFF00D8FF.toInt()

    const val DIAL_TRACK: Int = 0xFF727272.toInt()

    /**
     * barColour returns this only when a reading's absolute value is exactly 100.
     */
    const val AT_END: Int = 0xFF00FF00.toInt()

    /**
     * The button caption for every mode that button does not name, such as "UNKNOWN".
     */
    const val CALIBRATE = "Calibrate"

    const val DIAL = "Dial"
    /**
     * Used in both RECORDCENTER, where the button is disabled, and LIMITVALUE, where it is enabled
     * only once sticks and dials are both done.
     */
    const val IN_PROGRESS = "Follow the instructions to proceed."
    const val DONE = "Done"

    const val LEFT_DIAL = "Left Dial Calibration"
    const val RIGHT_DIAL = "Right Dial Calibration"

    const val TITLE = "Remote Controller Calibration"
    const val STICKS = "Control Sticks"

    const val DIAL_DES = "Turn the left and right dials to the maximum repeatedly."
    const val STICK_DES = "Slowly move both control sticks through their entire range of motion"
    const val AIRCRAFT_ON = "Power off the aircraft, then calibrate the remote controller."
    const val TIP = "Center both control sticks before pressing Start. Follow the prompts on screen to calibrate."

    const val TIME_OUT = "The last remote controller calibration has been time out, the calibration state will be reset."

    const val WAITS = "Calibrating comes once Helm's steps are checked against Pilot 2's on this controller. The sticks and dials above are live."
}
