package au.com.welvetro.mccsync

import android.text.StaticLayout
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.widget.TextViewCompat

/**
 * Sizes the home card's row: picks a text size that fits the row on one line
 * if possible, then sets the row's height and margin and the column's bottom
 * margin from the number of lines and the connection flags.
 */
object HomeCardRows {
    fun apply(fl: TextView, col: View, connected: Boolean, lineShown: Boolean, d: Float) {
        // Two lines with no auto-size, so the sizes set below stick and the line counts are
        // measured at those sizes.
        fl.isSingleLine = false
        fl.maxLines = 2
        fl.ellipsize = null
        TextViewCompat.setAutoSizeTextTypeWithDefaults(
            fl,
            TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE,
        )
        // Before layout the row's width is 0, so the width of the column's parent is used instead.
        val avail = (
            if (fl.width > 0) {
                fl.width
            } else {
                (col.parent as? View)?.width ?: 0
            }
            ) - fl.paddingLeft - fl.paddingRight
        // The biggest of these sizes that fits the text on ONE line.
        val pick = listOf(13f, 12f, 11f, 10f, 9f).firstOrNull {
            // An unknown width counts as one line, so an unmeasured row takes 13sp.
            linesAt(fl, avail, it) == 1
        }
        val lines: Int
        if (pick != null) {
            fl.setTextSize(TypedValue.COMPLEX_UNIT_SP, pick)
            lines = 1
        } else {
            // When nothing fits on one line, the text is set to 12sp and given two lines. The
            // count returned here is not needed.
            linesAt(fl, avail, 12f)
            lines = 2
        }
        // The row's own height and bottom margin, scaled by density.
        (fl.layoutParams as? ViewGroup.MarginLayoutParams)?.let { lp ->
            val h = (lines * HomeCardRows.LINE_DP * d).toInt()
            val mb = ((if (connected) HomeCardRows.UP_CONNECTED else HomeCardRows.UP_ALONE) * d).toInt()
            // Reassigning the params requests a new layout, so it is done only when a value
            // changes.
            if (lp.height != h || lp.bottomMargin != mb) {
                lp.height = h
                lp.bottomMargin = mb
                fl.layoutParams = lp
            }
        }
        // The column above lifts with the row's lines.
        (col.layoutParams as? ViewGroup.MarginLayoutParams)?.let { lp ->
            val up = when {
                // For example, one connected line gives 22 + 6 + 8 + 68 = 104 dp.
                connected -> lines * HomeCardRows.LINE_DP + 6 + 8 + 68
                // With the line shown, one line gives 36 dp. Otherwise the margin is a flat 8.
                lineShown -> lines * HomeCardRows.LINE_DP + 8 + 6
                else -> 8
            }
            // toInt truncates, so a fractional pixel is dropped.
            val mb = (up * d).toInt()
            if (lp.bottomMargin != mb) {
                lp.bottomMargin = mb
                col.layoutParams = lp
            }
        }
    }

    /** Sets the text size and returns how many lines the text takes at width [w]. */
    private fun linesAt(fl: TextView, w: Int, sp: Float): Int {
        fl.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        return if (w <= 0) {
            1
        } else {
            StaticLayout.Builder.obtain(fl.text, 0, fl.text.length, fl.paint, w).build().lineCount
        }
    }

    const val LINE_DP = 22

    const val GAP = 6

    /** The row's bottom margin, in dp, while connected. */
    const val UP_CONNECTED = 76

    /** The row's bottom margin, in dp, while not connected. */
    const val UP_ALONE = 8
}
