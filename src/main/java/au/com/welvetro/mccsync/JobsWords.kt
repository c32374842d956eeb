package au.com.welvetro.mccsync

import android.graphics.Color

/**
 * Words and colours the jobs screens use.
 */
object JobsWords {
    const val OLD_MOTHERSHIP = "Mothership needs its next update before Helm can start this job. To fly now, tap Fly without a job."
    const val END_DAY = "End the day"
    const val FINISH = "Finish the day"
    const val BACK_TO_CHECK = "Back to the Pre-flight check"
    const val NOTHING_SAVED = "Nothing is saved until you add the flight record."
    const val END_DAY_ASK = "End today's work on this job? Mothership records the stop time. Marking the job Complete stays in Mothership."

    /**
     * Measured in density-independent pixels, as the name says. Multiply by the display density
     * before passing it to any call that takes raw pixels.
     */
    const val FINISH_GAP_DP = 32

    /**
     * The badge colour pair: white and the accent when picked, the accent and white otherwise.
     */
    fun badgeColours(picked: Boolean, accent: Int): Pair<Int, Int> =
        if (picked) Color.WHITE to accent else accent to Color.WHITE
}
