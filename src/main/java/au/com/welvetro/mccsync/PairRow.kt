package au.com.welvetro.mccsync

import android.widget.TextView

/**
 * The two pairing buttons (paste and connect), fitted as a pair.
 */
object PairRow {

    /** Clear each button's ellipsizing, pad it 8dp on each side, and fit
     *  both as one group with [CockpitUi.fitGroup]. */
    fun fit(paste: TextView, connect: TextView, density: Float) {
        for (b in listOf(paste, connect)) {
            b.ellipsize = null
            (8 * density).toInt().let { b.setPadding(it, 0, it, 0) }
        }
        CockpitUi.fitGroup(listOf(paste, connect), 16f, 10f)
    }
}
