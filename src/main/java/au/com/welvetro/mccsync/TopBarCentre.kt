package au.com.welvetro.mccsync

// Side paddings that centre the captions on the bar between the inner edges `left` and `right`.
// Falls back to `minPad` on both sides when there is no room around the centre or `need` does not fit.
internal object TopBarCentre {
    /**
     * Falls back to minPad on a zero or negative bar width, or when the inner edges leave no gap.
     */
    fun pads(barW: Int, left: Int, right: Int, minPad: Int, need: Int = 0): Pair<Int, Int> {
        if (barW <= 0 || right <= left) return minPad to minPad
        val icons = minOf(barW / 2 - left, right - barW / 2) - minPad
        if (icons <= 0 || need > 2 * icons) return minPad to minPad
        // E.g. barW 100, left 20, right 90, minPad 5: icons 25, pads 5 and 15, centring 50 px.
        return (barW / 2 - icons - left) to (right - (barW / 2 + icons))
    }
}
