/*
 * Builds the in-map location search as one vertical card. It has a field row with a clear mark and
 * Cancel, and below it a scrollable list of result rows. Typing feeds the text watcher, which
 * toggles the clear mark and reports the query through onText. The caller answers by passing rows
 * to show, which rebuilds the list and sizes it. open and close reset the query and list, and
 * paintTheme re-reads HelmTheme each time the bar opens. Keyboard focus and visibility are handled
 * here, while search logic and highlight ranges come from MapSearchRules.
 */
package au.com.welvetro.mccsync

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.roundToInt

/**
 * In-map search: a floating text field (with a clear control and a Cancel) plus a results list card
 * below it, one pin per row; the list scrolls once it is taller than [maxResultsH]. Callers wire
 * [onSearchKey]/[onText]/[onPick]/[onCancel]; this owns the open/close show-hide, keyboard focus,
 * and list rendering.
 */
class MapSearchBar(context: Context) : LinearLayout(context) {

    /** Fired when the user commits the search (IME search action, or the Enter key). */
    var onSearchKey: (() -> Unit)? = null

    /** Fired as the query text changes (for typeahead). */
    var onText: ((String) -> Unit)? = null

    /** Fired when a result row is tapped. */
    var onPick: ((MapSearchRules.Row) -> Unit)? = null

    /** Fired when Cancel is tapped. */
    var onCancel: (() -> Unit)? = null

    /** Max results-list height in dp before it scrolls. */
    var maxResultsH: Float = 200f

    /**
     * Cached screen density, used by every dp and text-size conversion below.
     */
    private val density = resources.displayMetrics.density
    /**
     * Rounds to the nearest pixel, so 44 dp at density 2.625 gives 115.5, which becomes 116 px.
     */
    private fun dpToPx(v: Float): Int = (v * density).roundToInt()
    /**
     * Each call makes a new drawable, so paintTheme can give the bar and the results their own
     * backgrounds. The stroke is 1 raw pixel, not 1 dp.
     */
    private fun card(c: Int): GradientDrawable = GradientDrawable().apply {
        setColor(c); cornerRadius = 12.833333f * density; setStroke(1, HelmTheme.faint)
    }

    /** Clickable "✕" glyph: a filled circle with a cross knocked out in the background colour. */
    private class ClearMark(context: Context) : android.view.View(context) {
        private val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
        override fun onDraw(c: android.graphics.Canvas) {
            // The radius is 27% of the shorter side. At 36 px square that is 9.72 px, giving a
            // cross stroke of about 2.14 px and a half-arm of about 4.08 px.
            val r = minOf(width, height) * 0.27f
            val cx = width / 2f; val cy = height / 2f
            // Colours are read from HelmTheme on every draw, so invalidate alone picks up a theme
            // change.
            paint.style = android.graphics.Paint.Style.FILL; paint.color = HelmTheme.muted
            c.drawCircle(cx, cy, r, paint)
            // Cross stroked in the background colour over the circle.
            paint.style = android.graphics.Paint.Style.STROKE
            paint.strokeWidth = r * 0.22f; paint.strokeCap = android.graphics.Paint.Cap.ROUND
            paint.color = HelmTheme.bg
            val a = r * 0.42f
            c.drawLine(cx - a, cy - a, cx + a, cy + a, paint)
            c.drawLine(cx - a, cy + a, cx + a, cy - a, paint)
        }
    }

    /** Map-pin for result rows, stroked from the [MapSearchRules.PIN] path data on a 24-unit grid. */
    private class PinMark(context: Context) : android.view.View(context) {
        private val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
            .apply { style = android.graphics.Paint.Style.STROKE; strokeJoin = android.graphics.Paint.Join.ROUND; strokeCap = android.graphics.Paint.Cap.ROUND }
        /**
         * Parsed once when the view is built. Any path string that throws is dropped rather than
         * failing the row.
         */
        private val paths: List<android.graphics.Path> = MapSearchRules.PIN.mapNotNull {
            try { androidx.core.graphics.PathParser.createPathFromPathData(it) } catch (_: Throwable) { null }
        }
        override fun onDraw(c: android.graphics.Canvas) {
            // Maps the 24-unit grid onto the view. A 22 dp view at density 2 is 44 px, so s is
            // about 1.83 and the stroke is about 3.3 px.
            val s = minOf(width, height) / 24f
            val m = android.graphics.Matrix().apply { setScale(s, s) }
            paint.color = HelmTheme.ink
            paint.strokeWidth = 1.8f * s
            // Each path is copied before scaling so the stored paths stay in grid units for the
            // next draw.
            for (p in paths) { val q = android.graphics.Path(p); q.transform(m); c.drawPath(q, paint) }
        }
    }

    private val bar = LinearLayout(context)
    /**
     * Public so callers can read or set the query directly. Setting its text fires the watcher and
     * therefore onText.
     */
    val field = EditText(context)
    private val clear = ClearMark(context) // ✕ to wipe the query
    private val divider = View(context)
    private val cancel = TextView(context)
    private val results = ScrollView(context)
    private val list = LinearLayout(context)

    /**
     * The whole bar starts hidden, and the results pane starts hidden with zero height until show
     * sizes it.
     */
    init {
        orientation = VERTICAL
        visibility = View.GONE

        bar.orientation = HORIZONTAL
        bar.gravity = Gravity.CENTER_VERTICAL
        field.hint = "Search location"
        field.setSingleLine(true); field.maxLines = 1; field.ellipsize = TextUtils.TruncateAt.END
        // These flags stop landscape keyboards from covering the map with a full-screen editor.
        field.imeOptions = EditorInfo.IME_ACTION_SEARCH or EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_FLAG_NO_FULLSCREEN
        field.inputType = InputType.TYPE_CLASS_TEXT
        field.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15f * density)
        field.typeface = HelmFont.of(context, 600)
        field.background = null
        field.setPadding(dpToPx(14f), 0, dpToPx(6f), 0)
        // Returning true consumes the action. Both the IME search button and a hardware Enter key
        // press go to onSearchKey.
        field.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)) {
                onSearchKey?.invoke(); true
            } else false
        }
        field.addTextChangedListener(object : android.text.TextWatcher {
            override fun afterTextChanged(s: android.text.Editable?) {
                // The clear mark appears only while there is text, so clearing the field hides it
                // again.
                clear.visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
                onText?.invoke(s?.toString() ?: "")
            }
            override fun beforeTextChanged(s: CharSequence?, i: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, i: Int, b: Int, c: Int) {}
        })
        // A weight of 1 with zero width lets the field take all space left by the clear mark,
        // divider and Cancel.
        bar.addView(field, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))

        clear.visibility = View.GONE
        clear.contentDescription = "Clear"
        clear.isClickable = true
        // Clearing refocuses and reopens the keyboard. The setText call also fires onText with an
        // empty string.
        clear.setOnClickListener { field.setText(""); field.requestFocus(); keyboard(true) }
        bar.addView(clear, LayoutParams(dpToPx(36f), dpToPx(36f)).apply { marginEnd = dpToPx(4f) })

        bar.addView(divider, LayoutParams(dpToPx(1f), dpToPx(22f)))
        cancel.text = "Cancel"; cancel.isSingleLine = true; cancel.gravity = Gravity.CENTER
        cancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15f * density)
        cancel.typeface = HelmFont.of(context, 700)
        cancel.setPadding(dpToPx(14f), 0, dpToPx(14f), 0)
        cancel.isClickable = true
        cancel.setOnClickListener { onCancel?.invoke() }
        bar.addView(cancel, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
        addView(bar, LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(44f)))

        list.orientation = VERTICAL
        results.addView(list, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        results.visibility = View.GONE
        // Keep the vertical scrollbar so the list reads as scrollable.
        results.isVerticalScrollBarEnabled = true
        // The height starts at 0 and is replaced by show on every render.
        val lp = LayoutParams(LayoutParams.MATCH_PARENT, 0).apply { topMargin = dpToPx(10f) }
        addView(results, lp)
    }

    /**
     * Re-apply the CURRENT HelmTheme to the card surfaces, field, divider, Cancel and clear mark,
     * so a bar built under one theme picks up a later theme switch.
     */
    fun paintTheme() {
        // Fresh drawables take the colours of the theme in force at this moment.
        bar.background = card(HelmTheme.bg)
        results.background = card(HelmTheme.bg)
        field.setTextColor(HelmTheme.ink)
        field.setHintTextColor(HelmTheme.muted)
        divider.setBackgroundColor(HelmTheme.faint)
        // The same fixed colour is used for highlighted title text in row.
        cancel.setTextColor(0xFFF5217F.toInt())
        // ClearMark reads theme colours in onDraw, so a redraw is all it needs.
        clear.invalidate()
    }

    fun open() {
        paintTheme()
        // The list is cleared first. setText then runs the watcher, which hides the clear mark and
        // calls onText with an empty string.
        show(emptyList(), null); field.setText("")
        visibility = View.VISIBLE
        // The keyboard request is posted, so it runs after this visibility change has been
        // processed.
        field.requestFocus(); keyboard(true)
    }

    fun close() {
        // The keyboard is hidden while the field still has its window token, before the bar is
        // hidden.
        keyboard(false); field.clearFocus()
        // Resetting the text here also delivers onText with an empty string after the bar has
        // closed.
        visibility = View.GONE; field.setText(""); show(emptyList(), null)
    }

    /**
     * Derived only from this view's own visibility, which open and close set.
     */
    val isOpen: Boolean get() = visibility == View.VISIBLE

    fun keyboard(on: Boolean) {
        // If the input service is unavailable, nothing happens.
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        // Showing is posted to the field's queue so focus is settled first. Hiding happens at
        // once.
        if (on) field.post { field.requestFocus(); imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT) }
        else imm.hideSoftInputFromWindow(field.windowToken, 0)
    }

    /** Render [rows]; [query] highlights the matched part of each title. */
    fun show(rows: List<MapSearchRules.Row>, query: String?, none: Boolean = false) {
        // Every call rebuilds all row views from scratch, and stale rows are never reused.
        list.removeAllViews()
        // An empty list normally collapses the pane. Passing none as true instead shows the "No
        // place found" line.
        if (rows.isEmpty() && !none) { results.visibility = View.GONE; return }
        if (rows.isEmpty()) list.addView(line("No place found", HelmTheme.muted),
            LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(52f)))
        // Dividers go only between rows, so three rows get two dividers. They are indented to line
        // up with the text column after the pin.
        for ((i, r) in rows.withIndex()) {
            list.addView(row(r, query ?: ""), LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(52f)))
            if (i < rows.size - 1) list.addView(
                View(context).apply { setBackgroundColor(HelmTheme.faint) },
                LayoutParams(LayoutParams.MATCH_PARENT, 1).apply {
                    marginStart = dpToPx(46f)
                    marginEnd = dpToPx(12f)
                },
            )
        }
        // Size for at least one row, up to maxResultsH, then scroll.
        val desired = (if (rows.isNotEmpty()) rows.size * 52f else 52f).coerceAtMost(maxResultsH).coerceAtLeast(0f)
        (results.layoutParams as LayoutParams).height = dpToPx(desired)
        // Reassigning the same params object makes the view lay out again with the new height.
        results.layoutParams = results.layoutParams
        results.visibility = if (desired > 0f) View.VISIBLE else View.GONE
        // Each new result set starts at the top rather than keeping the previous scroll offset.
        results.scrollTo(0, 0)
    }

    /**
     * The left padding of 46 dp matches the pin's margins plus its width, so the message lines up
     * with row titles.
     */
    private fun line(t: String, c: Int) = TextView(context).apply {
        text = t; setTextColor(c); setTextSize(TypedValue.COMPLEX_UNIT_PX, 14f * density)
        typeface = HelmFont.of(context, 600); gravity = Gravity.CENTER_VERTICAL
        setPadding(dpToPx(46f), 0, dpToPx(12f), 0); isSingleLine = true
    }

    private fun row(r: MapSearchRules.Row, q: String): View {
        val row = LinearLayout(context).apply {
            orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            isClickable = true; isFocusable = true
            // The screen-reader label joins title and subtitle with a comma, and leaves out the
            // comma when there is no subtitle.
            contentDescription = r.title + (if (r.subtitle.isNotEmpty()) ", " + r.subtitle else "")
            setOnClickListener { onPick?.invoke(r) }
        }
        row.addView(PinMark(context), LayoutParams(dpToPx(22f), dpToPx(22f)).apply { marginStart = dpToPx(12f); marginEnd = dpToPx(12f) })
        val col = LinearLayout(context).apply { orientation = VERTICAL }
        val title = android.text.SpannableString(r.title)
        // Each range is inclusive, but setSpan takes an exclusive end, hence last + 1.
        MapSearchRules.highlight(r.title, q).forEach {
            title.setSpan(android.text.style.ForegroundColorSpan(0xFFF5217F.toInt()), it.first, it.last + 1,
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        col.addView(TextView(context).apply {
            text = title; setTextColor(HelmTheme.ink)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 15f * density); typeface = HelmFont.of(context, 700)
            isSingleLine = true; ellipsize = TextUtils.TruncateAt.END
        })
        // A row without a subtitle has only the title line, centred vertically in the 52 dp row.
        if (r.subtitle.isNotEmpty()) col.addView(TextView(context).apply {
            text = r.subtitle; setTextColor(HelmTheme.muted)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 12.5f * density); typeface = HelmFont.of(context, 500)
            isSingleLine = true; ellipsize = TextUtils.TruncateAt.END
        })
        // A weight of 1 lets the text column fill the rest of the row, so long titles are cut off
        // with an ellipsis rather than pushing past the edge.
        row.addView(col, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dpToPx(12f) })
        return row
    }
}
