package au.com.welvetro.mccsync

// The pill width: the text plus padding on both sides, never less than the even share.
object PillFit {
    /**
     * The text width is rounded up first, e.g. 41.2px text, pad 8 and share 50 give 58.
     */
    fun width(textPx: Float, padPx: Int, sharePx: Int): Int =
        kotlin.math.max(kotlin.math.ceil(textPx).toInt() + padPx * 2, sharePx)
}
