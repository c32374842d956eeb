/*
 * Builds the collapsible per-unit settings block inside a caller's LinearLayout and the
 * single-choice dialogs its buttons lead to. No state is kept here: the caller passes whether the
 * block is open and the current kind for each key, and it learns of taps through the toggle, pick
 * and pickDirection callbacks. The caller must rebuild the block for any change to show. Both
 * dialogs dismiss themselves before passing the chosen key to their callback.
 */
package au.com.welvetro.mccsync

import android.app.AlertDialog
import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.roundToInt

/**
 * The "Set each unit" block: a collapsible header that expands into one row
 * per unit, each showing the unit's current choice on a button that opens
 * that unit's picker, plus an optional direction row.
 */
object UnitsSettings {

    /** Header text and the direction row's label and dialog title. */
    const val TOGGLE = "Set each unit"
    const val DIRECTION = "Direction"

    /** Appends the block to [box]. */
    fun addRows(
        ctx: Context, box: LinearLayout, open: Boolean,
        kinds: Map<String, String>, ink: Int,
        toggle: () -> Unit,
        pick: (String) -> Unit,
        /** null leaves the direction row out. */
        direction: String? = null, rows: List<Pair<String, String>> = Units.NAMES,
        tagPrefix: String = "units", pickDirection: () -> Unit = {},
    ) {
        val dp = ctx.resources.displayMetrics.density
        box.addView(TextView(ctx).apply {
            // The arrow only reflects the open flag passed in, so toggle() has to lead to a
            // rebuild with the flag flipped.
            text = TOGGLE + if (open) "  ▴" else "  ▾"
            textSize = 15f
            setTextColor(ink)
            setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER_VERTICAL
            minHeight = px(dp, 44)
            contentDescription = TOGGLE
            // Tags are built from tagPrefix, such as "units-toggle" and "units-row-<key>", so two
            // blocks in one layout can be told apart.
            tag = "$tagPrefix-toggle"
            setOnClickListener { toggle() }
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
        ))
        // When collapsed, only the header is added.
        if (!open) return

        fun row(rowTag: String, label: String, shown: String, description: String, onTap: () -> Unit) {
            val r = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, px(dp, 4), 0, px(dp, 4))
                tag = rowTag
            }
            r.addView(TextView(ctx).apply {
                text = label
                textSize = 15f
                setTextColor(ink)
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            r.addView(Button(ctx).apply {
                text = shown
                textSize = 14f
                isAllCaps = false
                contentDescription = description
                // The minimum heights are cleared here and set again after the style call, so they
                // end at 36 dp whatever that call sets.
                minHeight = 0
                minimumHeight = 0
                minWidth = px(dp, 84)
                setPadding(px(dp, 12), 0, px(dp, 12), 0)
                CockpitUi.style(this, CockpitUi.Kind.SECONDARY, dp)
                setOnClickListener { onTap() }
                minimumHeight = px(dp, 36); minHeight = px(dp, 36)
                maxWidth = px(dp, 260)
            })
            box.addView(r, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
            ))
        }

        for ((key, label) in rows) {
            // The button shows the display label for the current kind, or the raw kind if it has
            // no label, or empty text if kinds has no entry for this key.
            row("$tagPrefix-row-$key", label, Units.LABEL[kinds[key]] ?: kinds[key] ?: "",
                "$label units") { pick(key) }
        }
        if (direction != null) {
            row("$tagPrefix-row-direction", DIRECTION, Units.directionLabel(direction),
                "Direction display") { pickDirection() }
        }
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel; for example, 44 dp at density 2.75
     * gives 121.
     */
    private fun px(dp: Float, v: Int) = (v * dp).roundToInt()

    /** The direction display picker. */
    fun directionDialog(ctx: Context, current: String, chosen: (String) -> Unit) {
        val keys = Units.DIRECTIONS.map { it.first }
        // A current value not in the list gives index -1, so no item starts checked.
        AlertDialog.Builder(ctx)
            .setTitle(DIRECTION)
            .setSingleChoiceItems(Units.DIRECTIONS.map { it.second }.toTypedArray(),
                keys.indexOf(current)) { dlg, i -> dlg.dismiss(); chosen(keys[i]) }
            .setNegativeButton("Cancel", null)
            .showFull()
    }

    /** The picker for one unit. */
    fun pickDialog(ctx: Context, k: String, current: String,
                   only: List<String>? = null, chosen: (String) -> Unit) {
        // The only list replaces the default choices for k; with neither available, no dialog
        // opens.
        val opts = only ?: Units.CHOICES[k] ?: return
        // The title is the unit's display name from Units.NAMES, or k itself when it has none.
        AlertDialog.Builder(ctx)
            .setTitle(Units.NAMES.find { it.first == k }?.second ?: k)
            .setSingleChoiceItems(opts.map { Units.LABEL[it] ?: it }.toTypedArray(),
                opts.indexOf(current)) { dlg, i -> dlg.dismiss(); chosen(opts[i]) }
            .setNegativeButton("Cancel", null)
            .showFull()
    }
}
