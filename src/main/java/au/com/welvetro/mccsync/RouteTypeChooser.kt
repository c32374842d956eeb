/*
 * Shows a full-screen, semi-transparent overlay that centres a grid of route-type tiles and calls
 * close when the backdrop is tapped. Tapping a tile passes the tile's start to pick. The grid is
 * rebuilt whenever the overlay's laid-out size changes, using the rows, columns, tile size and gap
 * from MapRoutesRules.tileGrid. Tiles that have a RouteHelp entry carry a help mark. The mark
 * opens a RouteHelpSheet on top of the grid, and closeHelp removes it.
 */
package au.com.welvetro.mccsync

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.roundToInt

/** Route type chooser: a grid of tiles sized by MapRoutesRules.tileGrid.
 * Tapping the scrim closes it. */
class RouteTypeChooser(context: Context, private val dpx: Float, private val tiles: List<RouteTypeTile>,
    close: () -> Unit, private val pick: (String) -> Unit) : FrameLayout(context) {
    private val grid = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    /**
     * The size the grid was last built for, so build runs again only when the width or height
     * actually changes.
     */
    private var builtW = 0; private var builtH = 0
    private var help: RouteHelpSheet? = null
    /** the open help sheet's help, or null */
    val helpOpen get() = help?.help

    /**
     * Returns without doing anything if the type has no help. Otherwise it closes any open sheet
     * first, so at most one sheet is ever attached.
     */
    fun showHelp(type: String) {
        val h = RouteHelp.forType(type) ?: return
        closeHelp()
        help = RouteHelpSheet(context, dpx, h, { closeHelp() }).also { addView(it, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)) }
    }
    /**
     * Returns true only when a sheet was open and has been removed, which lets a caller tell
     * whether there was anything to dismiss.
     */
    fun closeHelp(): Boolean {
        val h = help ?: return false
        removeView(h); help = null; return true
    }

    init {
        setBackgroundColor(if (HelmTheme.dark) Color.argb(0xB2, 0, 0, 0) else Color.argb(0xB2, 0xFF, 0xFF, 0xFF))
        // The overlay is clickable, so taps on the backdrop are consumed here and do not reach the
        // views underneath.
        translationZ = 4000f
        isClickable = true; contentDescription = "Close"
        setOnClickListener { close() }
        addView(grid, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        // The rebuild is posted, so it runs after the current layout pass rather than changing
        // children during it.
        addOnLayoutChangeListener { _, l, t, r, b, _, _, _, _ ->
            if (r - l != builtW || b - t != builtH) post { build(width, height) }
        }
    }
    private fun build(w: Int, h: Int) {
        // Skips zero sizes from before the first layout, and repeated calls at an unchanged size.
        if (w <= 0 || h <= 0 || (w == builtW && h == builtH)) return
        builtW = w; builtH = h
        grid.removeAllViews()
        val g = MapRoutesRules.tileGrid(w.toFloat(), h.toFloat(), tiles.size)
        for (r in 0 until g.rows) {
            val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
            for (c in 0 until g.cols) {
                // Tiles fill the grid row by row, and break ends a row once the tiles run out. For
                // example, with 5 tiles and 2 columns, the third row holds only the tile at index
                // 4.
                val t = tiles.getOrNull(r * g.cols + c) ?: break
                row.addView(tile(t, g), LinearLayout.LayoutParams(g.tileW, g.tileH).apply { if (c > 0) leftMargin = g.gap })
            }
            grid.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { if (r > 0) topMargin = g.gap })
        }
    }
    private fun tile(t: RouteTypeTile, g: MapRoutesRules.TileGrid) = FrameLayout(context).apply {
        val bg = if (HelmTheme.dark) Color.argb(0x99, 0x14, 0x14, 0x14) else Color.argb(0x99, 0xFF, 0xFF, 0xFF)
        if (t.ringed) {
            background = GradientDrawable().apply {
                setColor(bg)
                // The ring is 2 dp wide, but never thinner than 2 px.
                setStroke((2 * dpx).roundToInt().coerceAtLeast(2), 0xFFF5217F.toInt())
            }
        } else {
            setBackgroundColor(bg)
        }
        isClickable = true
        // When two tiles share a title, the hint (or the start, if there is no hint) is appended
        // so screen readers can tell the tiles apart.
        contentDescription = t.title + if (tiles.count { it.title == t.title } > 1) " (${t.hint ?: t.start})" else ""
        setOnClickListener { pick(t.start) }
        val fg = if (HelmTheme.dark) Color.WHITE else HelmTheme.ink
        // glyph
        RouteIcons.drawable(context, t.start, fg, (g.tileW * 0.35539216f).roundToInt())?.let { d ->
            val icon = ImageView(context).apply { setImageDrawable(d) }
            addView(icon, LayoutParams((g.tileW * 0.35539216f).roundToInt(), (g.tileW * 0.35539216f).roundToInt(), Gravity.TOP or Gravity.CENTER_HORIZONTAL)
                .apply { topMargin = (g.tileH * 0.17380953f).roundToInt() })
        }
        // title
        addView(TextView(context).apply {
            text = t.title
            setTextSize(TypedValue.COMPLEX_UNIT_PX, g.tileW * 0.085784316f)
            setTextColor(fg); gravity = Gravity.CENTER_HORIZONTAL; maxLines = 1
        }.also { HelmFont.keep(it, 400) }, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP)
            .apply { topMargin = (g.tileH * 0.57857144f).roundToInt(); leftMargin = (4 * dpx).roundToInt(); rightMargin = (4 * dpx).roundToInt() })
        if (RouteHelp.forType(t.start) != null) {
            // Help mark placed from the title's measured text (MapRoutesRules.helpMark).
            val title = getChildAt(childCount - 1) as TextView
            title.paint.textSize = g.tileW * 0.085784316f
            val m = MapRoutesRules.helpMark(g.tileW.toFloat(), g.tileH * 0.57857144f, title.paint.measureText(t.title),
                -title.paint.fontMetrics.top, g.tileW * 0.085784316f, 48 * dpx)
            // The mark's centre is passed relative to its own box. Being clickable, it takes the
            // tap itself, so it opens help instead of calling pick.
            addView(HelpMark(context, fg, if (HelmTheme.dark) Color.rgb(0x14, 0x14, 0x14) else Color.WHITE, m.d, m.cx - m.left, m.cy - m.top).apply {
                contentDescription = "${t.title} help"
                isClickable = true
                setOnClickListener { showHelp(t.start) }
            }, LayoutParams(m.box.roundToInt(), m.box.roundToInt(), Gravity.START or Gravity.TOP)
                .apply { leftMargin = m.left.roundToInt(); topMargin = m.top.roundToInt() })
        }
        // hint
        t.hint?.let { h -> addView(TextView(context).apply {
            // The hint sits below the title, in grey, and can wrap over at most three lines.
            text = h; setTextSize(TypedValue.COMPLEX_UNIT_PX, g.tileW * 0.068627454f)
            setTextColor(if (HelmTheme.dark) 0xFF959595.toInt() else 0xFF5F5F5F.toInt())
            gravity = Gravity.CENTER_HORIZONTAL; maxLines = 3; includeFontPadding = false
        }.also { HelmFont.keep(it, 400) }, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP)
            .apply { topMargin = (g.tileH * 0.7214286f).roundToInt(); leftMargin = (4 * dpx).roundToInt(); rightMargin = (4 * dpx).roundToInt() }) }
    }
}
