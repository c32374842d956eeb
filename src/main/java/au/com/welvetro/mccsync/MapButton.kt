/*
 * A custom View that paints one square map-control tile: a card whose corners round according to
 * its position in a stack, with an optional outline and divider, then one content layer. That
 * layer is a bitmap if one is set, otherwise vector paths, otherwise a text label. Callers choose
 * content through icon, iconStyled, glyph or extraIcon, which parse SVG path strings into Path
 * objects on a 24-unit grid. onDraw scales those paths to the tile each time it runs. Every public
 * property setter stores the value and invalidates only when the value changed, so repeated
 * assignments cost no redraw.
 */
package au.com.welvetro.mccsync

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import androidx.core.graphics.PathParser
import kotlin.math.min

class MapButton(context: Context, label: String) : View(context) {

    private val density = resources.displayMetrics.density

    // Colours resolve at draw time. An unset background follows the theme (black when dark, white otherwise).
    var bgColor: Int? = null
        set(v) { if (field != v) { field = v; invalidate() } }
    /**
     * Null falls back in onDraw to the fixed accent colour; it is ignored entirely while the
     * button is on.
     */
    var iconColor: Int? = null
        set(v) { if (field != v) { field = v; invalidate() } }

    // Pressed state: the card fills orange and the glyph takes the theme's page colour.
    var on = false
        set(v) {
            if (field == v) return
            field = v
            // Mirrors the flag into the View's selected state so state-aware consumers see the
            // same value.
            isSelected = v
            invalidate()
        }

    // An idle button draws its glyph at reduced alpha (unless it is on).
    var idle = false
        set(v) {
            if (field == v) return
            field = v
            invalidate()
        }

    /**
     * ALONE through BOTTOM are the values for place; MIDDLE rounds no corners and still gets the
     * divider.
     */
    companion object {
        const val ALONE = 0
        const val TOP = 1
        const val MIDDLE = 2
        const val BOTTOM = 3
        const val EDGE = 7.0f
        const val GAP = 8.0f
        const val ICON = 24.0f
        const val IDLE_ALPHA = 89
        const val RADIUS = 12.833333f
        const val RADIUS_RATIO = 0.29166666f
        const val SIZE = 44.0f
        const val TOP_GAP = 9.0f

        /**
         * Path-data strings on the 24-unit grid, ready for icon or iconStyled. LOCKED and UNLOCKED
         * share their first three paths and differ only in the last one.
         */
        val LOCKED = arrayOf("M8.5 7.5V2.5l4 5V2.5", "M10.5 9.5l2.6 6-2.6 6-2.6-6z", "M15 17h6v5h-6z",
            "M16.2 17v-1.4a1.8 1.8 0 0 1 3.6 0V17")
        val UNLOCKED = arrayOf("M8.5 7.5V2.5l4 5V2.5", "M10.5 9.5l2.6 6-2.6 6-2.6-6z", "M15 17h6v5h-6z",
            "M16.2 17v-1.4a1.8 1.8 0 0 1 3.5-0.6")
        val LAYERS = arrayOf("M12 4l8 4-8 4-8-4z", "M4.5 13.5l7.5 4 7.5-4")
        val ERASER = arrayOf("M14.5 4.5l5 5-8.5 8.5H6.5l-3-3z", "M9.5 9.5l5 5", "M11 19.5h9")
        val FOLLOW_ON = arrayOf("M12 3l6.5 16-6.5-3.6L5.5 19z")
        val FOLLOW_OFF = arrayOf("M10.2 4a6.2 6.2 0 1 1 0 12.4a6.2 6.2 0 1 1 0-12.4z",
            "M10.2 7.9v4.6M7.9 10.2h4.6", "M14.9 14.9L20 20")
        val RECENTRE = arrayOf("M12 6.5a5.5 5.5 0 1 1 0 11a5.5 5.5 0 1 1 0-11z",
            "M12 2.5v3M12 18.5v3M2.5 12h3M18.5 12h3", "M12 10.8a1.2 1.2 0 1 1 0 2.4a1.2 1.2 0 1 1 0-2.4z")
        val PINPOINT = arrayOf("M12 3.5a7.5 7.5 0 1 1 0 15a7.5 7.5 0 1 1 0-15z",
            "M12 9.8a1.2 1.2 0 1 1 0 2.4a1.2 1.2 0 1 1 0-2.4z", "M9.6 21.5L12 17.5l2.4 4z")
        val SATELLITE = arrayOf("M9.2 9.2l3.6 3.6-2.4 2.4-3.6-3.6z", "M4.4 6.8L6.8 4.4l2.4 2.4-2.4 2.4z",
            "M12.8 15.2l2.4-2.4 2.4 2.4-2.4 2.4z", "M14.5 5.5a4 4 0 0 1 4 4", "M14.5 2.5a7 7 0 0 1 7 7", "M8 16l-3 3")
        val WORK = arrayOf("M14 6V4h-4v2h4zM4 8v11h16V8H4zm16-2c1.11 0 2 .89 2 2v11c0 1.11-.89 2-2 2H4c-1.11 0-2-.89-2-2l.01-11c0-1.11.88-2 1.99-2h4V4c0-1.11.89-2 2-2h4c1.11 0 2 .89 2 2v2h4z")
        val P2_PINPOINT = arrayOf("M12 3.5l5 8.5-5 8.5-5-8.5z")
        val P2_SAVE = arrayOf("M5 3h11l3 3v13a2 2 0 0 1-2 2H7a2 2 0 0 1-2-2Z", "M8 3v5h7V3",
            "M12 17.5a2.5 2.5 0 1 0 0-5 2.5 2.5 0 0 0 0 5Z")
        val P2_PINPOINT_ARCS = arrayOf("M18 19.4a2.4 2.4 0 0 0 1.6-1.8",
            "M17.6 22.4a5.4 5.4 0 0 0 4.8-4.6")
        val P2_ROUTE = arrayOf("M15.5 5.5H8.2a2.4 2.4 0 0 0 0 4.8h8.6a2.6 2.6 0 0 1 0 5.2H8.4a2.2 2.2 0 0 0-1.6 3.7",
            "M5.6 21.3a1.7 1.7 0 1 0 0-3.4 1.7 1.7 0 0 0 0 3.4z", "M15.6 2.4l6.6 2.6-6.6 2.8.9-2.7z")
        val PLAYBACK = arrayOf("M3.5 6h17v12h-17z", "M10 9v6l5-3z")
        val PHOTO_MODE = arrayOf("M3.5 6.5h17v11h-17z")
        val VIDEO_MODE = arrayOf("M3.5 7h11v10h-11z", "M14.5 10.5l6-3.5v10l-6-3.5")
        val SLIDERS = arrayOf("M4 6h16M4 12h16M4 18h16", "M9 4v4M15 10v4M8 16v4")
        val WEATHER = arrayOf("M7.5 19h9a3.5 3.5 0 0 0 .4-7 5 5 0 0 0-9.6 1.2A2.9 2.9 0 0 0 7.5 19z",
            "M9 5.5V4M4.6 7.4l-1-1M13.4 7.4l1-1")
    }

    // Which corners of the card are rounded: ALONE rounds all four, TOP the upper pair, BOTTOM the lower
    // pair. Anything not at the bottom gets a divider line along its lower edge.
    var place: Int = ALONE
        set(v) { if (field != v) { field = v; invalidate() } }

    // Optional coloured outline drawn just inside the card's bounds.
    var edge: Int? = null
        set(v) { if (field != v) { field = v; invalidate() } }
    private val edgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    private val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 2f
        strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val word = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER; textSize = 15f * density
        typeface = HelmFont.of(context, 800)
    }
    var text: String = ""
        set(v) { if (field != v) { field = v; invalidate() } }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(64, 255, 255, 255); strokeWidth = 1f }

    // A bitmap drawn in place of the stroke icon.
    var picture: Bitmap? = null
        set(v) { if (field != v) { field = v; invalidate() } }
    private val picPaint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)

    var textDp: Float = 15f
        set(v) { if (field != v) { field = v; word.textSize = v * density; invalidate() } }

    // A second glyph laid over the main one on the same tile.
    private var extra: List<Path> = emptyList()
    private var extraColor = 0xFFFFFFFF.toInt()
    private var extraFill = false
    fun extraIcon(color: Int, fillIt: Boolean, vararg svg: String) {
        // Strings that fail to parse are dropped silently, so a bad entry loses only that
        // sub-path.
        extra = svg.mapNotNull { runCatching { PathParser.createPathFromPathData(it) }.getOrNull() }
        extraColor = color; extraFill = fillIt; invalidate()
    }

    // Greys the glyph, disables the button and updates its spoken description.
    fun greyed(on: Boolean, said: String) {
        if (idle != on) idle = on
        // Sets enabled to the opposite of on only when it differs; for example, greyed(true, s) on
        // an enabled button turns isEnabled false.
        if (isEnabled == on) isEnabled = !on
        if (contentDescription != said) contentDescription = said
    }

    private var paths: List<Path> = emptyList()
    private var filled = false
    private var strokeUnits = 2f
    fun icon(vararg svg: String) {
        // Resets fill and stroke to the defaults, so any styling from glyph or iconStyled does not
        // carry over.
        paths = svg.mapNotNull { runCatching { PathParser.createPathFromPathData(it) }.getOrNull() }
        filled = false; strokeUnits = 2f; invalidate()
    }

    // A single path from another viewport, rescaled to the 24-unit grid. A stroke of 0 or less fills it.
    fun glyph(d: String, viewport: Float, translateY: Float, stroke: Float = 0f) {
        // An unparsable string leaves the current icon untouched.
        val p = runCatching { PathParser.createPathFromPathData(d) }.getOrNull() ?: return
        // The path is translated first, then scaled, so translateY is given in the source
        // viewport's units; with viewport 48 every coordinate halves.
        p.transform(Matrix().apply { setTranslate(0f, translateY); postScale(24f / viewport, 24f / viewport) })
        paths = listOf(p); filled = stroke <= 0f
        // Keeps the visual stroke width after rescaling; for example, stroke 4 in a 48-unit
        // viewport becomes 2 grid units.
        strokeUnits = if (stroke > 0f) stroke * 24f / viewport else 0f
        // Cleared because a picture takes precedence over paths in onDraw and would hide the
        // glyph.
        picture = null
        invalidate()
    }

    fun iconStyled(fill: Boolean, stroke: Float, vararg svg: String) {
        // Must run before the overrides below, because icon resets filled and strokeUnits.
        icon(*svg)
        filled = fill; strokeUnits = stroke; invalidate()
    }

    fun label(l: String) {
        contentDescription = l
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        bg.color = if (on) 0xFFF5217F.toInt() else (bgColor ?: if (HelmTheme.dark) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
        // The radius tracks the shorter side; a 44-unit square gives 44 × 0.29166666 ≈ 12.83.
        val r = min(w, h) * 0.29166666f
        val top = place == TOP || place == ALONE
        val bot = place == BOTTOM || place == ALONE
        // addRoundRect takes x/y radius pairs clockwise from the top-left, so the first four
        // values shape the upper corners and the last four the lower ones.
        c.drawPath(Path().apply { addRoundRect(RectF(0f, 0f, w, h),
            floatArrayOf(if (top) r else 0f, if (top) r else 0f, if (top) r else 0f, if (top) r else 0f,
                if (bot) r else 0f, if (bot) r else 0f, if (bot) r else 0f, if (bot) r else 0f),
            Path.Direction.CW) }, bg)
        edge?.let { c2 ->
            val sw = 1.5f * density
            edgePaint.color = c2; edgePaint.strokeWidth = sw
            // Inset by half the stroke width so the whole outline stays inside the view instead of
            // being clipped at the edges.
            val i = sw / 2f
            c.drawRoundRect(RectF(i, i, w - i, h - i), r, r, edgePaint)
        }
        // This replaces the colour the paint was created with on every draw.
        line.color = HelmTheme.faint
        // Divider between stacked buttons.
        if (!bot) c.drawLine(w * 0.15f, h - 0.5f, w * 0.85f, h - 0.5f, line)
        val onInk = if (on) HelmTheme.bg else (iconColor ?: 0xFFF5217F.toInt())
        val pic = picture
        if (pic != null) {
            // The bitmap is capped at 30dp or 86% of the shorter side, whichever is smaller, and
            // centred.
            val s = min(30f * density, min(w, h) * 0.86f)
            val bx = (w - s) / 2f; val by = (h - s) / 2f
            c.drawBitmap(pic, null, RectF(bx, by, bx + s, by + s), picPaint)
        } else if (paths.isNotEmpty()) {
            // Paths live on a 24-unit grid; scale them to the tile and centre them.
            val target = min(24f * density, min(w, h) * 0.8f)
            // At density 2 on an 88-pixel tile, target = min(48, 70.4) = 48, so scale is 2 and a
            // 2-unit stroke draws 4 pixels wide.
            val scale = target / 24f
            val m = Matrix().apply { setScale(scale, scale); postTranslate((w - target) / 2f, (h - target) / 2f) }
            // Drawing into one layer and compositing it at alpha 89 of 255 (about 35%) fades
            // overlapping strokes as a whole, rather than darkening where they cross. The value -1
            // marks that no layer was saved.
            val rebelar = if (idle && !on) c.saveLayerAlpha(RectF(0f, 0f, w, h), IDLE_ALPHA) else -1
            ink.color = onInk; ink.strokeWidth = strokeUnits * scale
            ink.style = if (filled) Paint.Style.FILL else Paint.Style.STROKE
            // Each draw transforms a copy, so the stored grid-space paths are never altered.
            paths.forEach { p -> c.drawPath(Path(p).apply { transform(m) }, ink) }
            // Restores the stroke style the paint was created with after a filled icon.
            ink.style = Paint.Style.STROKE
            if (extra.isNotEmpty()) {
                val pt = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    // While on, the overlay takes the same pressed colour as the main glyph so
                    // both stay visible on the filled card.
                    color = if (on) onInk else extraColor
                    style = if (extraFill) Paint.Style.FILL else Paint.Style.STROKE
                    strokeWidth = 2f * scale; strokeCap = Paint.Cap.ROUND
                }
                extra.forEach { p -> c.drawPath(Path(p).apply { transform(m) }, pt) }
            }
            // Restores only when a layer was actually pushed, which keeps the canvas save stack
            // balanced.
            if (rebelar >= 0) c.restoreToCount(rebelar)
        } else if (text.length > 0) {
            word.color = onInk
            // Ascent is negative, so this shifts the baseline to centre the glyph box; for
            // example, ascent −14 and descent 4 move it down by 5.
            c.drawText(text, w / 2f, h / 2f - (word.descent() + word.ascent()) / 2f, word)
        }
    }

    init {
        // The constructor label becomes the initial spoken description; label() and greyed() can
        // replace it later.
        contentDescription = label
        isClickable = true
        isFocusable = true
    }
}
