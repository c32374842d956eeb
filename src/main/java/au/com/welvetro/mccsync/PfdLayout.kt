package au.com.welvetro.mccsync

// Placement of the SPEED and ALT flight tapes, as fractions of the frame width.
object PfdLayout {
    // SPEED (left) & ALT (right) tape scale offsets from the centre, and the tape height.
    const val SPEED_AT = 0.276f
    const val ALT_AT = 0.275f
    const val TAPE_H = 0.30785996f

    val TAPE_K get() = TAPE_H / DjiTape.Spec.SPEED.frameworkHeight            // tape scale factor
    val SPD_REACH get() = DjiTape.Spec.SPEED.reach * TAPE_K                   // notch reach, frame-w fraction
    val ALT_REACH get() = DjiTape.Spec.ALT.reach * TAPE_K

    // How far the scales must step inward so both tapes (full reach each side) fit between
    // roomL and roomR; 0 when they already fit.
    private fun pull(cx: Float, w: Float, roomL: Float, roomR: Float): Float =
        maxOf(0f,
            SPEED_AT * w - (cx - roomL - SPD_REACH * w),
            ALT_AT * w - (roomR - cx - ALT_REACH * w)
        )

    /**
     * The same pull moves both scales inward by equal amounts, so they stay symmetric about cx;
     * whichever side is tighter lands exactly on its room edge.
     */
    fun speedScaleX(cx: Float, w: Float, roomL: Float, roomR: Float): Float =
        cx - SPEED_AT * w + pull(cx, w, roomL, roomR)
    fun altScaleX(cx: Float, w: Float, roomL: Float, roomR: Float): Float =
        ALT_AT * w + cx - pull(cx, w, roomL, roomR)

    // The min/max x the tapes span, notch reach included.
    fun extent(cx: Float, w: Float, roomL: Float, roomR: Float): Pair<Float, Float> {
        val l = speedScaleX(cx, w, roomL, roomR); val r = altScaleX(cx, w, roomL, roomR)
        // The left edge adds the speed notch reach and the right edge adds the alt notch reach.
        // After a pull, one of them equals roomL or roomR.
        return (l - SPD_REACH * w) to (r + ALT_REACH * w)
    }
}
