package au.com.welvetro.mccsync

import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Back-button arrow geometry for the header: where the arrow's ink
 * starts and ends inside its box, and the gaps that follow from it.
 */
object HeaderGap {
    /** Start offset at which [gap] equals [leftGap]. */
    fun jobStart(boxH: Float): Float = leftGap(boxH) - (BACK_W - arrowInkRight(BACK_W.toFloat(), boxH))

    /** Back-button box width. */
    const val BACK_W = 48

    /** The arrow's right ink edge in a box of the given size. */
    fun arrowInkRight(boxW: Float, boxH: Float): Float {
        // Example: a 48 box gives ah 20, aw 10.4, hy 10, so the right ink edge is about 29.79.
        val ah = minOf(boxH * 0.6f, 20f); val aw = 0.52f * ah; val hy = ah / 2f
        return boxW / 2f + aw / 2f + 0.85f * hy / hypot(aw, hy)
    }

    /** The arrow's left ink edge in a box of the given size. */
    fun arrowInkLeft(boxW: Float, boxH: Float): Float {
        val ah = minOf(boxH * 0.6f, 20f); val aw = 0.52f * ah
        // sin(atan2(hy, aw)) equals hy / hypot(aw, hy). In a 48 box the left ink edge is about
        // 17.57.
        return boxW / 2f - aw / 2f - 0.85f / sin(atan2(ah / 2f, aw))
    }

    /** 7 plus the arrow's left ink edge in a [BACK_W] box. */
    fun leftGap(boxH: Float): Float =
        7 + arrowInkLeft(BACK_W.toFloat(), boxH)

    /** Space right of the arrow's ink in a [BACK_W] box, plus [jobStart]. */
    fun gap(jobStart: Float, boxH: Float): Float =
        BACK_W - arrowInkRight(BACK_W.toFloat(), boxH) + jobStart
}
