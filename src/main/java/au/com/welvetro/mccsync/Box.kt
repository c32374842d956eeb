package au.com.welvetro.mccsync

/** A rect by its edges; width and height derived. */
data class Box(val l: Float, val t: Float, val r: Float, val b: Float) {
    /**
     * Edges count as inside; if r < l, w is negative and has is never true.
     */
    val w get() = r - l; val h get() = b - t
    fun has(x: Float, y: Float) = x >= l && x <= r && y >= t && y <= b
}
