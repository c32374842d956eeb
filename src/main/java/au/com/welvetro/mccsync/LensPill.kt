package au.com.welvetro.mccsync

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.widget.TextView

/**
 * Fill and text colours of a lens pill, chosen or not.
 */
object LensPill {
    /** (fill, text) colours, testable without a View. */
    fun colours(
        chosen: Boolean,
        dark: Boolean,
        accent: Int = 0xFFF5217F.toInt(),
    ): Pair<Int, Int> {
        val onAccent = if (dark) Color.BLACK else Color.WHITE
        // Chosen gives an accent fill with black or white text; unchosen swaps the two.
        return if (chosen) accent to onAccent else onAccent to accent
    }

    fun paint(
        b: TextView,
        chosen: Boolean,
        cornerPx: Float,
    ) {
        // The default pink accent is always used here.
        val (fill, word) = colours(chosen, HelmTheme.dark)
        b.background = GradientDrawable().apply { cornerRadius = cornerPx; setColor(fill) }
        b.setTextColor(word)
    }
}
