package au.com.welvetro.mccsync

// Whether a three-column grid of tiles, with gaps and the optional other-actions
// row, fits in the screen height left after the chrome.
object HmsFit
{
    const val ROW_MIN_DP = 104
    const val GAP_DP = 8
    const val CHROME_DP = 68
    const val OTHER_DP = 32
    // Ceiling division: 7 tiles need 3 rows.
    fun rows(tiles: Int) = (tiles + 2) / 3
    // 7 tiles with the other row need 3×104 + 2×8 + 32 = 360 dp, so the screen must be at least
    // 428 dp.
    fun fits(screenHeightDp: Int, tiles: Int, other: Boolean = false) =
        rows(tiles) * ROW_MIN_DP + (rows(tiles) - 1).coerceAtLeast(0) * GAP_DP + (if (other) OTHER_DP else 0) <= screenHeightDp - CHROME_DP
}
