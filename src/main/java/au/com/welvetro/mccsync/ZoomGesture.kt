package au.com.welvetro.mccsync

import kotlin.math.abs

/**
 * Pointer state for the zoom rail, kept free of UI so it can be tested directly: whether a press
 * grabs, when it turns into a drag, and whether the release is a drag, a tap, or nothing.
 */
internal class ZoomGesture(private val slop: Float) {

    /** What a finished gesture concludes. [Tap.up] tells whether the press was above the label. */
    sealed class End {
        /**
         * A tap on the label, or a press that was never taken.
         */
        object None : End()
        data class Drag(val frac: Double) : End()
        data class Tap(val up: Boolean) : End()
    }

    private var on = false
    private var dragging = false
    private var onLabel = false
    private var downY = 0f
    private var labelY = 0f
    /**
     * The fraction at press time. Drags are measured from it, not from the last move.
     */
    private var start = 0.0
    private var ladder = 1f

    /**
     * Begin a gesture, or decline it. [frac] is the current zoom fraction, null when there is none;
     * [ladderPx] is the drag extent in pixels, and a non-positive one declines the press. Presses on
     * the label or within the track are taken.
     */
    fun down(
        y: Float,
        frac: Double?,
        labelY: Float,
        labelHalf: Float,
        trackTop: Float,
        trackBottom: Float,
        ladderPx: Float,
    ): Boolean {
        // Reset first so a declined press cannot leave an earlier gesture active.
        on = false; dragging = false
        if (frac == null || ladderPx <= 0f) return false
        // The label counts within labelHalf either side of its centre, even outside the track.
        val label = abs(y - labelY) <= labelHalf
        val willGrab = label || y in trackTop..trackBottom
        if (!willGrab) return false
        on = true; onLabel = label; downY = y; this.labelY = labelY; start = frac; ladder = ladderPx
        return true
    }

    /** The zoom fraction for an active press once it has moved past the slop, else null. */
    fun move(y: Float): Double? {
        if (!on) return null
        // Once past the slop the press stays a drag, even if the pointer returns near its start.
        if (!dragging && abs(y - downY) > slop) dragging = true
        if (!dragging) return null
        return ZoomTouch.dragFrac(start, y - downY, ladder)
    }

    /** Finish the press: a drag yields its fraction, a tap off the label a [End.Tap], a tap on the
     *  label nothing. */
    fun up(y: Float): End {
        if (!on) return End.None
        // The release position goes through move, so a release past the slop with no earlier moves
        // still counts as a drag.
        val drag = move(y)
        on = false; dragging = false
        return when {
            drag != null -> End.Drag(drag)
            // A tap on the label yields nothing. Other taps report whether the press had a smaller
            // y than the label.
            onLabel -> End.None
            else -> End.Tap(downY < labelY)
        }
    }

    /** Drop the press without a result. */
    fun cancel() { on = false; dragging = false }
}
