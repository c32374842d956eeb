package au.com.welvetro.mccsync

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import kotlin.math.max
import kotlin.math.min

/**
 * Transparent overlay on the thermal (left/only) pane for tap/drag measurement.
 *
 * In SPOT mode a tap reports a point through [set]; in REGION mode a drag reports an area.
 * CENTRAL_POINT_METERING only draws the centre mark. mode=null disables all input.
 * The marks and readings are drawn from [ThermalControls].
 */
class ThermalMeasureView(
    context: Context,
    private val set: (point: Pair<Double, Double>?, area: List<Double>?) -> Unit,
) : View(context) {

    /**
     * Stroke, text and mark sizes are given in dp and multiplied by this.
     */
    private val density = resources.displayMetrics.density
    var mode: String? = null
        private set
    private var content = Box(0f, 0f, 0f, 0f) // media rect in view px — see [ThermalMeasure.content]
    private var sbs = false
    private var controls: ThermalControls? = null
    /**
     * True only between a REGION move and the following up or cancel. It selects the live
     * rectangle over the readback box.
     */
    private var dragging = false
    private var dragX = 0f; private var dragY = 0f
    private var downX = 0f; private var downY = 0f

    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = 0xFFFFFFFF.toInt(); strokeWidth = 1.5f * density
        // The dark shadow keeps white strokes visible over bright thermal pixels.
        setShadowLayer(2f, 0f, 0f, 0xCC000000.toInt())
    }
    // Fill colours of the area's max (hot) and min (cold) markers
    private val hot = 0xFFE01828.toInt(); private val cold = 0xFF1E88E5.toInt()
    private val word = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt(); textSize = 11f * density
        typeface = HelmFont.of(context, 800)
        setShadowLayer(2f, 0f, 0f, 0xCC000000.toInt())
    }

    fun show(mode: String?, content: Box, sbs: Boolean, t: ThermalControls?) {
        // Any other mode string becomes null, which disables touch and drawing.
        val m = mode?.takeIf { it == "SPOT" || it == "REGION" || it == "CENTRAL_POINT_METERING" }
        // Unchanged inputs return early, avoiding a redraw and reassigning accessibility state.
        if (m == this.mode && content == this.content && sbs == this.sbs && t == this.controls) return
        this.mode = m; this.content = content; this.sbs = sbs; this.controls = t
        // Spot and Region take touch input; central metering is display-only.
        isClickable = m == "SPOT" || m == "REGION"
        contentDescription = when (m) {
            "SPOT" -> "Thermal picture: tap to measure a spot"
            "REGION" -> "Thermal picture: drag a box to measure an area"
            else -> null
        }
        invalidate()
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Returning false while not measuring lets touches reach the views underneath.
        val m = mode ?: return false
        if (m != "SPOT" && m != "REGION") return false
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A touch outside the thermal pane (e.g. in the letterbox bars) is ignored.
                if (!ThermalMeasure.thermal(content, sbs).has(e.x, e.y)) return false
                // The down point anchors the region, and dragging is cleared until the finger
                // moves.
                downX = e.x; downY = e.y; dragX = e.x; dragY = e.y; dragging = false; return true
            }
            MotionEvent.ACTION_MOVE -> {
                dragX = e.x; dragY = e.y
                // In SPOT, moves are tracked but nothing is drawn. The point reported comes from
                // the release position.
                if (m == "REGION") { dragging = true; invalidate() } // no live preview in SPOT
            }
            MotionEvent.ACTION_UP -> {
                if (m == "SPOT") {
                    // A release off the pane reports nothing, and performClick fires only when a
                    // point was sent.
                    ThermalMeasure.point(e.x, e.y, content, sbs)?.let { set(it, null); performClick() }
                } else {
                    // REGION: once released, the box is drawn from the controls' readback.
                    ThermalMeasure.area(downX, downY, e.x, e.y, content, sbs)?.let { set(null, it); performClick() }
                }
                // This clears the live rectangle. Until new controls arrive through show(), the
                // previous readback box is drawn.
                dragging = false; invalidate()
            }
            // A cancelled gesture reports nothing and discards the live rectangle.
            MotionEvent.ACTION_CANCEL -> { dragging = false; invalidate() }
        }
        // Once a gesture starts on the pane, all of its events are consumed.
        return true
    }

    // Measuring counts as a click, for accessibility.
    override fun performClick(): Boolean { super.performClick(); return true }

    private fun label(c: Canvas, text: String, x: Float, y: Float) {
        // The label sits 6 dp right of and above the mark.
        c.drawText(text, x + 6f * density, y - 6f * density, word)
    }

    override fun onDraw(c: Canvas) {
        // Without controls or a mode, nothing is drawn.
        val ctl = controls ?: return
        val m = mode ?: return
        // A missing reading gives a null label, which is skipped.
        fun txt(v: Double?) = v?.let { IrWords.temp(it) }

        when (m) {
            "SPOT", "CENTRAL_POINT_METERING" -> {
                // Crosshair at the read-back spot for Spot, at the pane centre for central metering.
                val pair = when (m) {
                    "SPOT" -> ctl.spot?.let { ThermalMeasure.toScreen(it, content, sbs) }
                    else -> ThermalMeasure.thermal(content, sbs).let { it.l + it.w / 2 to it.t + it.h / 2 }
                }
                // For SPOT this is null until a spot has been read back, so no crosshair is drawn.
                pair?.let { (cx, cy) ->
                    val r = 9f * density
                    c.drawLine(cx - r, cy, cx + r, cy, line)
                    c.drawLine(cx, cy - r, cx, cy + r, line)
                    c.drawCircle(cx, cy, 4f * density, line)
                    txt(ctl.spotC)?.let { label(c, it, cx, cy) }
                }
            }
            "REGION" -> {
                if (dragging) {
                    // The live rectangle uses raw view pixels and is not clamped to the pane,
                    // unlike the area reported on release.
                    c.drawRect(min(downX, dragX), min(downY, dragY), max(downX, dragX), max(downY, dragY), line)
                } else ctl.area?.let { area ->
                    // Outside a drag, the box comes from the readback only
                    ThermalMeasure.areaToScreen(area, content, sbs)?.let { b ->
                        c.drawRect(b.l, b.t, b.r, b.b, line)
                        // Missing readings are dropped, so the remaining lines stack without gaps.
                        val lines = listOfNotNull(txt(ctl.areaMaxC)?.let { "Max $it" }, txt(ctl.areaMinC)?.let { "Min $it" },
                            txt(ctl.areaAvgC)?.let { "Avg $it" })
                        // Lines stack upward from the box top. With three lines they sit 34, 20
                        // and 6 dp above it, last line lowest.
                        lines.forEachIndexed { i, s -> c.drawText(s, b.l + 4 * density, b.t - 6 * density - (lines.size - 1 - i) * 14 * density, word) }
                        // Max/min markers
                        listOf(ctl.areaMaxAt to hot, ctl.areaMinAt to cold).forEach { (at, color) ->
                            at?.let { ThermalMeasure.toScreen(it, content, sbs) }?.let { (ax, ay) ->
                                val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
                                // The colour fill goes first and the white ring on top, so the
                                // marker reads on any background.
                                c.drawCircle(ax, ay, 4f * density, dot); c.drawCircle(ax, ay, 4f * density, line)
                            }
                        }
                    }
                }
            }
        }
    }
}
