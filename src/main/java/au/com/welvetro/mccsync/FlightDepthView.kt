/*
 * Builds a vertical panel from a FlightDepth with up to four sections: charts, battery cards, a
 * flight-mode band and a message list, each added in the order the init block calls them. Each
 * heading is stored in sections under a fixed key. Every chart title row gets a reading TextView,
 * kept in reads by chart id, and each ChartView is kept in charts. A tap or horizontal scrub on
 * any chart is turned into a moment index through depth.at. show() then moves every chart's cursor
 * and rewrites every reading for that moment, and onPick receives the same index.
 */
package au.com.welvetro.mccsync

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The depth of a flight — charts of every signal over the whole flight, its
 * batteries, the modes it flew in and every message.
 *
 * Touching any chart drops a cursor that steps every chart and reading to one
 * moment, and reports that moment through [onPick].
 */
class FlightDepthView(
    ctx: Context,
    private val dp: Float,
    private val depth: FlightDepth,
    /** Formats a flight time for display. */
    private val clock: (Double) -> String,
    /** Called with the index of the moment picked on a chart. */
    private val onPick: (Int) -> Unit,
) : LinearLayout(ctx) {

    /**
     * Filled by charts() and walked by show(); the local val of the same name in charts() shadows
     * it, which is why that method writes this.charts.
     */
    private val charts = mutableListOf<ChartView>()
    /**
     * Keyed by chart id; show() fetches depth.reading(id, at) for each entry, so a reading stays
     * empty until show() first runs.
     */
    private val reads = HashMap<String, TextView>()
    /**
     * A LinkedHashMap keeps the headings in the order the sections were built, and only sections
     * that have content get an entry.
     */
    val sections = LinkedHashMap<String, View>()

    init {
        orientation = VERTICAL
        // The order of these three calls is the order the sections appear on screen, because every
        // builder appends to this layout as it goes.
        charts()
        batteries()
        modesAndMessages()
    }

    /**
     * Converts dp to whole pixels; with dp 2.75, px(12) is 33.
     */
    private fun px(v: Int) = (v * dp).roundToInt()

    private fun batteries() {
        val ctx = context
        // With no batteries there is no heading, no section entry and no cards.
        if (depth.batteries.isEmpty()) return

        // The key is always "Battery"; the heading reads "Batteries (3)" for three packs.
        sections["Battery"] = heading(if (depth.batteries.size == 1) "Battery" else "Batteries (${depth.batteries.size})")
        depth.batteries.forEachIndexed { idx, battery ->
            addView(LinearLayout(ctx).apply {
                orientation = VERTICAL
                setPadding(px(12), px(10), px(12), px(10))
                background = GradientDrawable().apply {
                    cornerRadius = 12 * dp; setColor(HelmTheme.card)
                    // Keeps the border at least one pixel wide; with dp 0.75 the product truncates
                    // to 0 and is raised to 1.
                    setStroke((1 * dp).toInt().coerceAtLeast(1), HelmTheme.line)
                }
                // Named by serial number, or by position when there is none.
                addView(TextView(ctx).apply {
                    text = if (battery.sn.isNotBlank()) "Battery ${battery.sn}"
                           else "Battery ${idx + 1}"
                    textSize = 15f; setTypeface(typeface, Typeface.BOLD)
                    setTextColor(HelmTheme.ink)
                })
                // Readings laid three to a row so a dozen of them take four
                // lines rather than twelve.
                var current: LinearLayout? = null
                val rows = FlightDepth.batteryRows(battery)
                // A new row starts at indexes 0, 3, 6 and so on, so current is always set before
                // the !! below runs.
                rows.forEachIndexed { i, (name, value) ->
                    if (i % 3 == 0) current = LinearLayout(ctx).apply {
                        orientation = HORIZONTAL
                    }.also { addView(it) }
                    // Every cell has weight 1 and zero width, so the three cells of a row share
                    // its width equally.
                    current!!.addView(LinearLayout(ctx).apply {
                        orientation = VERTICAL
                        setPadding(0, px(6), px(8), 0)
                        addView(TextView(ctx).apply {
                            text = name; textSize = 12f
                            setTextColor(HelmTheme.muted)
                        })
                        addView(TextView(ctx).apply {
                            text = value; textSize = 16f
                            setTypeface(typeface, Typeface.BOLD)
                            setTextColor(HelmTheme.ink)
                        })
                    }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
                }
                // Balance the last row so its columns line up with the rest.
                val n = rows.size
                // For seven readings the last row holds one cell, so two empty one-pixel fillers
                // of weight 1 keep that cell a third wide; with no readings nothing is padded.
                if (n % 3 != 0) repeat(3 - n % 3) {
                    current!!.addView(android.view.View(ctx),
                        LayoutParams(0, 1, 1f))
                }
            }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = px(8) })
        }
    }

    private fun charts() {
        val ctx = context
        // With no charts there is no heading, no hint and no readings, and show() only updates the
        // clock side of nothing.
        val charts = depth.charts()
        if (charts.isEmpty()) return

        sections["Charts"] = heading("Over the flight")
        addView(TextView(ctx).apply {
            text = "Touch a chart to see where the aircraft was."
            textSize = 13f; setTextColor(HelmTheme.muted)
        })
        for (c in charts) {
            row {
                setPadding(0, px(12), 0, px(4))
                addView(TextView(ctx).apply {
                    text = c.title; textSize = 14f
                    setTypeface(typeface, Typeface.BOLD)
                    setTextColor(HelmTheme.ink)
                }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
                val read = TextView(ctx).apply {
                    textSize = 13f; setTextColor(HelmTheme.muted)
                    gravity = android.view.Gravity.END
                }
                reads[c.id] = read
                // Weights 1 and 1.6 give the title about 38% of the row and the reading about 62%.
                addView(read, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.6f))
            }
            val chart = ChartView(ctx, c)
            this.charts += chart
            addView(chart, LayoutParams(LayoutParams.MATCH_PARENT, px(96)))
            // A colour key is added only when a chart has more than one line.
            if (c.lines.size > 1) addView(keys(c.lines.map { it.name to it.colour }))
        }
    }

    private fun modesAndMessages() {
        val ctx = context
        val bands = depth.bands()
        // Needs a positive end, because BandView scales every band by it and draws nothing
        // otherwise.
        if (bands.isNotEmpty() && depth.end > 0) {
            sections["Flight modes"] = heading("Flight modes")
            addView(BandView(ctx, bands),
                LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, px(22)).apply { topMargin = px(6) })
            // One key per distinct mode, in order of first appearance; getOrNull passes null to
            // FlightDepth.words for a mode outside modeNames. floorMod keeps the colour index in
            // range even for negative modes: with five colours, mode 7 takes colour 2 and mode -1
            // takes colour 4.
            addView(keys(bands.map { it.mode }.distinct().map {
                FlightDepth.words(depth.modeNames.getOrNull(it)) to
                    FlightDepth.MODE_COLOURS[Math.floorMod(it, FlightDepth.MODE_COLOURS.size)]
            }))
        }

        if (depth.events.isNotEmpty()) {
            sections["Messages"] = heading("Messages and warnings")
            // Only the first MAX_EVENTS messages get rows.
            val shown = depth.events.take(MAX_EVENTS)
            for (e in shown) {
                row {
                    setPadding(0, px(5), 0, px(5))
                    addView(TextView(ctx).apply {
                        text = clock(e.t); textSize = 13f
                        setTextColor(HelmTheme.muted)
                        setPadding(0, 0, px(10), 0)
                    }, LayoutParams(px(96), LayoutParams.WRAP_CONTENT))
                    addView(TextView(ctx).apply {
                        text = e.text; textSize = 14f
                        // Warnings get a fixed colour of their own and bold type.
                        setTextColor(if (e.warn) 0xFF8A5A00.toInt() else HelmTheme.ink)
                        if (e.warn) setTypeface(typeface, Typeface.BOLD)
                    }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
                }
            }
            // With 420 messages, 300 are listed and this line reads "and 120 more".
            if (depth.events.size > shown.size) {
                addView(TextView(ctx).apply {
                    text = "and ${depth.events.size - shown.size} more in " +
                        "Mothership's Flight records"
                    textSize = 13f; setTextColor(HelmTheme.muted)
                })
            }
        }
    }

    /**
     * Appends the heading to this layout as soon as it is made, then returns it so the caller can
     * store it in sections.
     */
    private fun heading(s: String) = TextView(context).apply {
        text = s; textSize = 17f; setTypeface(typeface, Typeface.BOLD)
        setTextColor(HelmTheme.ink)
        setPadding(0, px(18), 0, px(2))
        addView(this)
    }

    /**
     * Returns the key strip without adding it, so the caller places it; each entry is a 10dp
     * rounded swatch followed by its name.
     */
    private fun keys(items: List<Pair<String, Int>>) = HorizontalScrollView(context).apply {
        isHorizontalScrollBarEnabled = false
        addView(LinearLayout(context).apply {
            orientation = HORIZONTAL
            setPadding(0, px(4), 0, 0)
            for ((name, colour) in items) {
                addView(android.view.View(context).apply {
                    background = GradientDrawable().apply {
                        cornerRadius = 2 * dp; setColor(colour)
                    }
                }, LayoutParams(px(10), px(10)).apply {
                    rightMargin = px(5); gravity = Gravity.CENTER_VERTICAL
                })
                addView(TextView(context).apply {
                    text = name; textSize = 12f; setTextColor(HelmTheme.muted)
                    setPadding(0, 0, px(12), 0)
                })
            }
        })
    }

    /**
     * Appends a full-width horizontal row at once, then lets block fill it.
     */
    private fun row(block: LinearLayout.() -> Unit) {
        addView(LinearLayout(context).apply {
            orientation = HORIZONTAL
            this.block()
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    /** Step every chart and reading to moment [i]. */
    fun show(i: Int) {
        // Without this guard, coerceIn below would throw, because its upper bound would be -1.
        if (depth.size == 0) return
        // Out-of-range indexes are clamped; with 500 moments, 600 becomes 499.
        val at = i.coerceIn(0, depth.size - 1)
        for (c in charts) { c.cursor = at; c.invalidate() }
        for ((id, read) in reads) {
            val v = depth.reading(id, at)
            val t = clock(depth.t[at])
            // When a chart has no value at that moment, only the time is shown.
            read.text = if (v.isNotBlank()) "$t · $v" else t
        }
    }

    // ---- charts ------------------------------------------------------------

    private inner class ChartView(ctx: Context, val c: FlightDepth.Chart) : View(ctx) {

        /**
         * -1 means no cursor; onDraw draws a line only for an index within depth.size.
         */
        var cursor = -1

        private val pen = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 2 * dp
            strokeJoin = Paint.Join.ROUND
        }
        private val box = Paint(Paint.ANTI_ALIAS_FLAG)
        private val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 11 * dp }
        /**
         * A null range disables the chart: onSizeChanged builds no paths and onDraw returns before
         * drawing anything.
         */
        private val range = c.range()
        private val hi = range?.let { c.label(it.second) } ?: ""
        private val lo = range?.let { c.label(it.first) } ?: ""

        // The lines as paths, built once for each size so a scrub only has to
        // redraw them.
        private val paths = ArrayList<Pair<Path, Int>>()

        override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
            super.onSizeChanged(w, h, ow, oh)
            paths.clear()
            val range = range ?: return
            // Falls back to 1.0 so a zero or negative end never divides x by zero.
            val end = depth.end.takeIf { it > 0 } ?: 1.0
            val padY = 4 * dp
            for (line in c.lines) {
                val p = Path()
                var drawing = false
                for (i in line.values.indices) {
                    val v = line.values[i]
                    // A NaN value ends the current stroke, and the next real value starts a new
                    // one with moveTo, which leaves a gap.
                    if (v.isNaN()) { drawing = false; continue }
                    // x is proportional to time: t 300 of end 600 on a 1000px view gives 500.
                    val x = (w * (depth.t[i] / end)).toFloat()
                    // Values are clamped into the range and mapped with padY kept free above and
                    // below. With h 264, padY 11 and range 0..100, the value 100 lands at 11 and
                    // the value 0 at 253.
                    val y = (h - padY - (v.coerceIn(range.first, range.second) - range.first)
                        / (range.second - range.first) * (h - 2 * padY)).toFloat()
                    if (drawing) p.lineTo(x, y) else p.moveTo(x, y)
                    drawing = true
                }
                paths += p to line.colour
            }
        }

        override fun onDraw(cv: Canvas) {
            val w = width.toFloat(); val h = height.toFloat()
            val range = range ?: return

            // One Paint serves both fill and border, so its style and colour are set before each
            // draw.
            box.style = Paint.Style.FILL; box.color = HelmTheme.card
            cv.drawRoundRect(0f, 0f, w, h, 8 * dp, 8 * dp, box)
            box.style = Paint.Style.STROKE; box.strokeWidth = 1 * dp; box.color = HelmTheme.line
            cv.drawRoundRect(0f, 0f, w, h, 8 * dp, 8 * dp, box)

            for ((path, colour) in paths) { pen.color = colour; cv.drawPath(path, pen) }

            // Labels for the top and bottom of the range.
            ink.color = HelmTheme.muted
            cv.drawText(hi, 6 * dp, 14 * dp, ink)
            cv.drawText(lo, 6 * dp, h - 6 * dp, ink)

            // Where the rest of the screen is looking.
            val end = depth.end.takeIf { it > 0 } ?: 1.0
            if (cursor in 0 until depth.size) {
                // Uses the same time-to-x mapping as the paths, so the cursor lands on the plotted
                // point.
                val x = (depth.t[cursor] / end * w).toFloat()
                box.color = HelmTheme.ink; box.strokeWidth = 1.5f * dp
                cv.drawLine(x, 0f, x, h, box)
            }
        }

        // Whether a touch is a scrub or the panel being dragged is only
        // decided once the finger has moved, so the decision waits until then.
        private var downX = 0f
        private var downY = 0f
        private var scrubbing = false

        override fun onTouchEvent(e: MotionEvent): Boolean {
            val slop = ViewConfiguration.get(context).scaledTouchSlop
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = e.x; downY = e.y; scrubbing = false; return true
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = abs(e.x - downX); val dy = abs(e.y - downY)
                    // A move becomes a scrub only once horizontal travel passes the touch slop and
                    // exceeds vertical travel. From then on, ancestors are told not to intercept,
                    // so a vertical drag can still scroll the parent.
                    if (!scrubbing && dx > slop && dx > dy) {
                        scrubbing = true
                        parent?.requestDisallowInterceptTouchEvent(true)
                    }
                    if (scrubbing) pick(e, this)
                    return true
                }
                MotionEvent.ACTION_UP -> {
                    // A tap or the end of a scrub picks; a drag that never
                    // became a scrub picks nothing.
                    if (scrubbing || (abs(e.x - downX) < slop && abs(e.y - downY) < slop)) pick(e, this)
                    scrubbing = false
                    // Lets ancestors intercept touches again for the next gesture.
                    parent?.requestDisallowInterceptTouchEvent(false)
                    return true
                }
                MotionEvent.ACTION_CANCEL -> {
                    scrubbing = false
                    parent?.requestDisallowInterceptTouchEvent(false)
                    return true
                }
            }
            return super.onTouchEvent(e)
        }

        private fun pick(e: MotionEvent, v: View) {
            // Position across the view, clamped to 0..1 so a finger past either edge picks the
            // first or last moment; width is floored at 1 to avoid dividing by zero.
            val frac = (e.x / v.width.coerceAtLeast(1)).coerceIn(0f, 1f)
            val i = depth.at(frac * depth.end)
            // show() updates this chart too, then the caller learns the same index.
            show(i); onPick(i)
        }
    }

    // ---- modes -------------------------------------------------------------

    private inner class BandView(ctx: Context, val bands: List<FlightDepth.Band>)
        : View(ctx) {
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        override fun onDraw(cv: Canvas) {
            val w = width.toFloat(); val h = height.toFloat()
            // Without a positive end no band is drawn.
            val end = depth.end.takeIf { it > 0 } ?: return
            for (b in bands) {
                p.color = FlightDepth.MODE_COLOURS[Math.floorMod(b.mode, FlightDepth.MODE_COLOURS.size)]
                val x = (b.from / end * w).toFloat()
                // Each band is at least 0.3dp wide, so a very brief mode still shows as a sliver.
                val x2 = maxOf((b.to / end * w).toFloat(), x + 0.3f * dp)
                cv.drawRect(x, 0f, x2, h, p)
            }
        }
    }

    companion object {
        /** The most messages listed; the rest are only counted. */
        const val MAX_EVENTS = 300
    }
}
