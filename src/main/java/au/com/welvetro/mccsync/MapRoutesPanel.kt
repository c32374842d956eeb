package au.com.welvetro.mccsync

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.roundToInt

/**
 * The "Flight routes" panel: a routes list with "Build a new route" and, opened
 * from a row, the route detail (back arrow + title, the route totals strip, the
 * status checks, the optional [showRoute] `sim` view and the slide-to-start control).
 */
internal class MapRoutesPanel(context: Context, private val dpx: Float) : LinearLayout(context) {

    /**
     * Rounds to whole pixels. For example, 10f at dpx 2.75 gives 27.5, which rounds to 28.
     */
    private fun Float.dp(): Int = (this * dpx).roundToInt()

    /** The panel's content column (everything inside the shared scroll). */
    private val body = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    init {
        orientation = VERTICAL
        background = GradientDrawable().apply {
            cornerRadius = 8 * dpx
            setColor(if (HelmTheme.dark) Color.argb(240, 0, 0, 0) else Color.argb(245, 255, 255, 255))
        }
        setPadding(10f.dp(), 8f.dp(), 10f.dp(), 10f.dp())
        isClickable = true   // consume taps on the panel background
        addView(ScrollView(context).apply {
            isVerticalScrollBarEnabled = false
            addView(body)
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    // ---- small view helpers ----

    /** A text view sized in pixels ([sp] scaled by [dpx]). */
    private fun text(s: String, sp: Float, col: Int = HelmTheme.ink, bold: Boolean = false): TextView =
        TextView(context).apply {
            // The size is in pixels (sp times dpx), so the system font-scale setting does not
            // change it.
            text = s; setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * dpx); setTextColor(col)
            if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
        }

    /** A panel header: the drawn-arrow back button (0xFFF5217F) + a bold title. */
    private fun header(title: String, back: (() -> Unit)?) {
        body.addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            if (back != null) addView(
                android.view.View(context).apply {
                    background = CockpitUi.BackArrow(0xFFF5217F.toInt(), dpx); contentDescription = "Back"
                    isClickable = true; setOnClickListener { back() }
                }, LayoutParams(40f.dp(), 44f.dp()))
            // The header is a fixed 44dp high, so a two-line title has to fit that height.
            addView(text(title, 14f, HelmTheme.ink, bold = true).apply { maxLines = 2 })
        }, LayoutParams(LayoutParams.MATCH_PARENT, 44f.dp()))
    }

    /** One row in the routes list: a typed route-part glyph, name, and a sub-line; tap opens the detail. */
    private fun row(icon: String?, title: String, sub: String, go: () -> Unit) {
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; isClickable = true
            setOnClickListener { go() }
            setPadding(8f.dp(), 6f.dp(), 8f.dp(), 6f.dp()); minimumHeight = 48f.dp()
            background = GradientDrawable().apply { cornerRadius = 6 * dpx; setColor(HelmTheme.card) }
        }
        // A null icon is passed as "". When no drawable comes back, no image view is added and the
        // text starts at the row's padding.
        RouteIcons.drawable(row.context, icon ?: "", 0xFFF5217F.toInt(), 20f.dp())?.let { glyph ->
            row.addView(ImageView(row.context).apply { setImageDrawable(glyph) },
                LinearLayout.LayoutParams(22f.dp(), 22f.dp()).apply { marginEnd = 10f.dp() })
        }
        row.addView(LinearLayout(row.context).apply {
            orientation = LinearLayout.VERTICAL
            // Up to three lines so long names/descriptions wrap.
            addView(text(title, 13f, HelmTheme.ink, bold = true).apply { maxLines = 3 })
            // A blank sub-line adds no view, so the row holds only the title.
            if (sub.isNotBlank()) addView(text(sub, 11f, HelmTheme.muted).apply { maxLines = 3 })
        }, LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        body.addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = 6f.dp() })
    }

    private fun button(label: String, primary: Boolean, go: () -> Unit) {
        body.addView(text(label, 13f, if (primary) 0xFFFFFFFF.toInt() else HelmTheme.ink, bold = true).apply {
            gravity = Gravity.CENTER; maxLines = 1; isClickable = true; setOnClickListener { go() }
            background = GradientDrawable().apply { cornerRadius = 22 * dpx; setColor(if (primary) 0xFFF5217F.toInt() else HelmTheme.card) }
        }, LayoutParams(LayoutParams.MATCH_PARENT, 48f.dp()).apply { topMargin = 8f.dp() })
    }

    /**
     * The status lines (pass/fail, blocking/warning), updated in place: rows
     * are added or removed to match [checks], and each row's text and colour
     * are only set when they differ.
     */
    fun drawChecks(box: LinearLayout, checks: List<Check>) {
        // Extra rows are dropped from the end, so the remaining rows keep their positions and
        // their current text.
        while (box.childCount > checks.size) box.removeViewAt(box.childCount - 1)
        while (box.childCount < checks.size)
            // New rows start empty and green. The loop below sets the real text and colour.
            box.addView(text("", 11.5f, 0xFF1DCB6E.toInt()).apply { maxLines = 3 },
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = 3f.dp() })
        checks.forEachIndexed { i, c ->
            val tv = box.getChildAt(i) as TextView
            // ok is tested first, so a passing check shows ✓ even when it is marked blocking.
            val mark = when { c.ok -> "✓  "; c.blocking -> "✗  "; else -> "!  " }
            val desc = mark + c.text
            val col = when { c.ok -> 0xFF1DCB6E.toInt(); c.blocking -> 0xFFE5322C.toInt(); else -> 0xFFF0961E.toInt() }
            // Text and colour are set only on change, so repeated updates with the same checks
            // leave the rows untouched.
            if (tv.text.toString() != desc) tv.text = desc
            if (tv.currentTextColor != col) tv.setTextColor(col)
        }
    }

    /** The routes list: "Build a new route", an optional [note], then the saved routes (tap a row to open it). */
    fun showList(
        routes: List<Triple<CockpitRouteSummary, Boolean, String>>,
        note: String?,
        open: (CockpitRouteSummary, Boolean) -> Unit,
        build: () -> Unit,
    ) {
        body.removeAllViews()
        header("Flight routes", null)
        button("Build a new route", true, build)
        if (!note.isNullOrBlank()) body.addView(text(note, 11.5f, 0xFFF0961E.toInt()),
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = 6f.dp() })
        // The build button still shows above this text when there are no routes.
        if (routes.isEmpty()) body.addView(text("No routes yet.", 12f, HelmTheme.muted).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = 8f.dp() }
        })
        // The Boolean is passed through to open unchanged alongside the summary.
        routes.forEach { (s, isCache, sub) ->
            row(s.type, s.name, sub) { open(s, isCache) }
        }
    }

    /**
     * The opened-route detail: back + title, the route totals, the checks box
     * (returned), then [sim] if given, then [slide].
     */
    fun showRoute(
        r: CockpitRoute,
        back: () -> Unit,
        slide: SlideToStart,
        sim: android.view.View? = null,
    ): LinearLayout {
        // The rebuild detaches the previous checks box. A box from an earlier call no longer shows
        // on screen after this or showList.
        body.removeAllViews()
        header(r.name, back)

        // Route totals: one label/value column per RouteTotals.cells entry.
        body.addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            // Each column has weight 1 and width 0, so the cells share the width equally. Four
            // cells get a quarter each.
            RouteTotals.cells(r).forEach { (label, value) ->
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    // One line each.
                    addView(text(label, 10f, HelmTheme.muted).apply { maxLines = 1 })
                    addView(text(value, 12.5f, HelmTheme.ink, bold = true).apply { maxLines = 1 })
                }, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            }
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = 4f.dp() })

        val checksBox = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        body.addView(checksBox, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = 6f.dp() })

        // Re-parent [sim] (when given) and [slide] into the panel, under the checks.
        sim?.let { view ->
            (view.parent as? ViewGroup)?.removeView(view)
            body.addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = 6f.dp() })
        }
        (slide.parent as? ViewGroup)?.removeView(slide)
        body.addView(slide, LayoutParams(LayoutParams.MATCH_PARENT, 52f.dp()).apply { topMargin = 6f.dp() })
        return checksBox
    }
}
