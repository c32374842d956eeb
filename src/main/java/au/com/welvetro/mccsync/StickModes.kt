/*
 * Builds a settings page where the user picks one of three control-stick modes and sees what each
 * stick's vertical and horizontal axes do in that mode. sticks maps a mode number to axis labels,
 * and page lays out intro text, a row of mode buttons and a row of two stick cards. A local draw
 * function clears and rebuilds both rows from a local selected value. Each button click updates
 * that value, reports the mode through pick and redraws. Every size passes through px, which
 * multiplies by scale.
 */
package au.com.welvetro.mccsync

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/** Illustrated page explaining what each stick does in each mode. */
object StickModes {
    const val INTRO = "Set the control stick mode for when the current RC controls the flight of the aircraft"
    const val UP = "Up/Down"
    const val TURN = "Turn Left/Right"
    const val FORWARD = "Forwards/Backwards"
    const val MOVE = "Move Left/Right"

    /** Returns Pair(leftStick, rightStick), each Pair(vertical axis, horizontal axis). */
    fun sticks(mode: Int): Pair<Pair<String, String>, Pair<String, String>> = when (mode) {
        // In mode 1 the left stick's vertical axis is Forwards/Backwards and its horizontal axis
        // is Turn. Any value other than 1 or 3, including 2, 0 or 4, falls to the else layout.
        1 -> (FORWARD to TURN) to (UP to MOVE)
        3 -> (FORWARD to MOVE) to (UP to TURN)
        else -> (UP to TURN) to (FORWARD to MOVE)
    }

    /** A page: pick the mode and see which stick does what right below it. */
    fun page(ctx: Context, chosen: Int, ink: Int, muted: Int, scale: Float, pick: (Int) -> Unit): LinearLayout {
        // The result is truncated toward zero, so with scale 2.5 px(1) is 2 and px(6) is 15, and
        // with a scale below 1 px(1) can be 0.
        fun px(n: Int) = (n * scale).toInt()
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(16), px(8), px(16), px(8))
            addView(TextView(ctx).apply {
                text = INTRO; textSize = 14f; setTextColor(muted); setPadding(0, 0, 0, px(10))
            })
            // This value is captured by draw and by the click listeners, so it outlives each
            // redraw. It starts from chosen unchecked, so a chosen outside 1..3 highlights no
            // button.
            var selected = chosen
            val modeRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
            val stickRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, px(12), 0, 0) }
            fun draw() {
                // Both rows are cleared before being refilled, so repeated clicks replace the
                // buttons and cards rather than stacking duplicates.
                modeRow.removeAllViews(); stickRow.removeAllViews()
                // Mode picker: one button per mode, the selected one highlighted.
                for (m in 1..3) {
                    val b = Button(ctx).apply {
                        text = "Mode $m"; textSize = 14f
                        CockpitUi.style(this, if (m == selected) CockpitUi.Kind.PRIMARY else CockpitUi.Kind.SECONDARY, scale)
                        // selected is set before draw so the redraw highlights the clicked button.
                        // pick runs even when the already selected mode is clicked again.
                        setOnClickListener { selected = m; pick(m); draw() }
                    }
                    // Zero width with weight 1 splits the row into three equal buttons, and only
                    // modes 1 and 2 get an end margin, so gaps appear only between buttons.
                    modeRow.addView(b, LinearLayout.LayoutParams(0, px(40), 1f).also {
                        if (m < 3) it.marginEnd = px(6)
                    })
                }
                val (left, right) = sticks(selected)
                // A card per stick with both of its axes side by side, so "Forwards/Backwards"
                // under "Left Stick" reads at a glance.
                for ((i, labeled) in listOf("Left Stick" to left, "Right Stick" to right).withIndex()) {
                    val (name, pair) = labeled
                    val card = LinearLayout(ctx).apply {
                        orientation = LinearLayout.VERTICAL
                        gravity = Gravity.CENTER_HORIZONTAL
                        setPadding(px(8), px(8), px(8), px(10))
                        background = GradientDrawable().apply {
                            cornerRadius = 8f * scale
                            // Clamped to at least 1 pixel so the outline stays visible when px(1)
                            // rounds down to 0.
                            setStroke(px(1).coerceAtLeast(1), muted)
                        }
                        addView(TextView(ctx).apply {
                            text = name; textSize = 15f; setTextColor(ink); gravity = Gravity.CENTER
                        })
                        val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
                        // The first axis of each pair is the vertical one, so up is true for it
                        // and false for the horizontal axis.
                        for ((up, axis) in listOf(true to pair.first, false to pair.second)) {
                            row.addView(LinearLayout(ctx).apply {
                                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                                addView(MotionIcon(ctx, axis, ink, 0xFFF5217F.toInt()),
                                    LinearLayout.LayoutParams(px(64), px(52)))
                                // Dashed connector between the motion and the stick.
                                addView(DashLine(ctx, muted),
                                    LinearLayout.LayoutParams(px(2), px(22)).apply {
                                        topMargin = px(4); bottomMargin = px(4)
                                    })
                                addView(StickIcon(ctx, up, ink, muted, 0xFFF5217F.toInt()),
                                    LinearLayout.LayoutParams(px(52), px(52)))
                                // Let long names like "Forwards/Backwards" wrap rather than
                                // shrink to fit the half-width column.
                                addView(TextView(ctx).apply {
                                    text = axis.replace("/", "/\u200b")
                                    textSize = 13f
                                    setTextColor(ink)
                                    gravity = Gravity.CENTER
                                    setPadding(0, px(6), 0, 0)
                                })
                            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                        }
                        addView(row)
                    }
                    // Equal weights give the two cards equal widths, and only the left card gets
                    // an end margin.
                    stickRow.addView(card, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).also {
                        if (i == 0) it.marginEnd = px(8)
                    })
                }
            }
            // The rows are filled once here and then attached. Later redraws mutate these same
            // attached rows in place.
            draw()
            addView(modeRow); addView(stickRow)
        }
    }
}
