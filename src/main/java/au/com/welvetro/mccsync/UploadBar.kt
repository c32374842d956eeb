/*
 * Builds a rounded horizontal strip whose left column stacks a heading row (title plus percentage
 * text) over a thin drawn bar, with a Cancel button to the right. The bar starts empty, and only
 * show() changes it afterwards, updating both the bar's fill and the percentage text together.
 * Every size is given in dp and scaled by dpx.
 */
package au.com.welvetro.mccsync

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.roundToInt

/**
 * Upload progress strip: a "Route Uploading" heading with its percentage over
 * a thin bar, and a Cancel button beside it that invokes [cancel].
 */
class UploadBar(
    context: Context,
    private val dpx: Float,
    private val cancel: () -> Unit,
) : LinearLayout(context) {

    /**
     * Converts dp to whole pixels by rounding; with dpx 2.75, 12f gives 33.
     */
    private fun px(v: Float) = (v * dpx).roundToInt()

    private class Bar(context: Context) : View(context) {
        // Fraction of the width to fill; show() keeps it within 0 to 1.
        var f = 0f
        private val back = Paint().apply { color = HelmTheme.faint }
        private val fill = Paint().apply { color = 0xFFF5217F.toInt() }
        override fun onDraw(c: Canvas) {
            c.drawRect(0f, 0f, width.toFloat(), height.toFloat(), back)
            // The fill is painted over the full-width background, so a 300 px bar at f 0.42 shows
            // 126 px of fill.
            c.drawRect(0f, 0f, width * f, height.toFloat(), fill)
        }
    }

    private val bar = Bar(context)
    private val pct = TextView(context).apply {
        setTextColor(HelmTheme.muted)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, 11.5f * dpx)
        maxLines = 1
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        background = GradientDrawable().apply {
            cornerRadius = 6 * dpx
            setColor(HelmTheme.glass)
        }
        setPadding(px(12f), px(6f), px(6f), px(6f))
        val col = LinearLayout(context).apply { orientation = VERTICAL }
        val head = LinearLayout(context).apply { orientation = HORIZONTAL }
        head.addView(TextView(context).apply {
            text = "Route Uploading"
            setTextColor(HelmTheme.ink)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 13f * dpx)
            typeface = Typeface.DEFAULT_BOLD
            maxLines = 1
        })
        // A fixed 10 dp spacer, 1 px tall, separates the title from the percentage.
        head.addView(View(context), LinearLayout.LayoutParams(px(10f), 1))
        head.addView(pct)
        col.addView(head)
        // The bar has a fixed size of 200 dp by 3 dp, so the fill scales against that width.
        col.addView(bar, LinearLayout.LayoutParams(px(200f), px(3f)).apply { topMargin = px(6f) })
        addView(col)
        val cancelBtn = TextView(context).apply {
            text = "Cancel"
            setTextColor(HelmTheme.ink)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 13f * dpx)
            gravity = Gravity.CENTER
            maxLines = 1
            setPadding(px(14f), 0, px(14f), 0)
            background = GradientDrawable().apply {
                cornerRadius = 4 * dpx
                setColor(HelmTheme.card)
            }
            setOnClickListener { cancel() }
        }
        // The button is 48 dp tall, and its width wraps the text plus 14 dp of padding on each
        // side.
        addView(cancelBtn, LayoutParams(LayoutParams.WRAP_CONTENT, px(48f)).apply {
            marginStart = px(12f)
        })
    }

    /** Set the bar and its readout (e.g. "42%"). */
    fun show(fraction: Float) {
        // Clamping keeps the fill inside the bar, while the percentage text below is computed from
        // the unclamped fraction.
        bar.f = fraction.coerceIn(0f, 1f)
        bar.invalidate()
        pct.text = "${MissionPanelRules.percent(fraction)}%"
    }
}
