package au.com.welvetro.mccsync

/**
 * Sizes and icon paths for the manual-focus control, in icon-space dp.
 *
 * No text appears anywhere; every symbol is a vector path and the scale's
 * position is read against a fixed mark. The paths are in user-unit
 * coordinates.
 */
object FocusParts {
    /** Far-focus (mountain) icon. */
    const val MOUNTAIN = "M0 8.4L4.9 0L10 8.4ZM9.7 4L11.7 2.7L14.8 8.4L12.3 8.4Z"
    /**
     * Extent of MOUNTAIN in user units; drawIcon centres a box this size on its anchor point.
     */
    const val MOUNTAIN_W = 14.8f; const val MOUNTAIN_H = 8.4f

    /** The macro (flower) icon: close focus. */
    const val FLOWER = "M1 1.2L2.6 2.7L4 0L5.4 2.7L7 1.2L7 4.2A3 3 0 0 1 1 4.2ZM3.5 6.8H4.5V10.2H3.5ZM4 10.8C2 10.8 0.4 9.8 0.2 8C2 8 3.6 8.8 4 10.8ZM4 10.8C6 10.8 7.6 9.8 7.8 8C6 8 4.4 8.8 4 10.8Z"
    /**
     * Extent of FLOWER in user units, used the same way to centre it.
     */
    const val FLOWER_W = 8f; const val FLOWER_H = 10.8f

    /** Corner radius of the control's background. */
    const val RADIUS = 6f
    /** Movement in dp before a press counts as a drag. */
    const val SLOP = 4f
    const val TICK_T = 1f; const val MARK_T = 2f       // stroke widths of the ticks and the mark
    const val TICK_HALF = 4.9f     // half the length of a scale tick
    /** The fixed mark's half-length. */
    const val MARK_HALF = 11f
    /** Number of tick steps across the ring. */
    const val TICKS = 12
    /** Drag travel in dp across the whole ring. */
    const val TRAVEL = 140f
    /** Spacing between ticks: 140 / 12 ≈ 11.67 dp. */
    const val TICK_GAP = TRAVEL / TICKS
    /** Height of the icon box at each end of the scale. */
    const val BOX = 38f
}
