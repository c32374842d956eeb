package au.com.welvetro.mccsync

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.Layout
import android.text.TextPaint
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Shared UI helpers: button styling, the shared palette, the drawn back arrow
 * ([BackArrow]) and the word-fit label sizing.
 */
internal object CockpitUi {
    const val MOTHERSHIP_RED: Int = 0xFFE4002B.toInt()
    const val PORTAL_BLUE: Int = 0xFF0032A0.toInt()
    const val RED = 0xFFB00020.toInt()
    const val GREY = 0xFFE8EDF1.toInt()
    const val ACCENT = 0xFFF5217F.toInt()               // brand rose -- #f5217f
    const val ACCENT_HEX = "#f5217f"                    // the accent as a hex string
    const val RADAR_GREEN = 0xFF00AA00.toInt()
    const val INK = 0xFF0A1620.toInt()                  // dark ink

    enum class Kind { PRIMARY, SECONDARY, DANGER }

    // View tag key holding the text [wordFit] last applied to a view.
    private const val FIT = 0x0C0C0F03

    fun style(b: Button, kind: Kind, density: Float) {
        b.isAllCaps = false
        centre(b)
        // Clearing the tint lets the GradientDrawable's own colour show.
        b.backgroundTintList = null
        val bg = GradientDrawable().apply {
            cornerRadius = 12 * density
            when (kind) {
                Kind.PRIMARY -> setColor(ACCENT)
                Kind.SECONDARY -> {
                    setColor(HelmTheme.surface)
                    // At density 1, 1.5dp truncates to 1px, so the stroke is raised to 2px.
                    setStroke((1.5f * density).toInt().coerceAtLeast(2), HelmTheme.line)
                }

                Kind.DANGER -> setColor(RED)
            }
        }
        b.background = bg
        b.setTextColor(if (kind == Kind.SECONDARY) HelmTheme.ink else Color.WHITE)
    }

    // In-flight buttons: heavy weight, solid fill in the flight palette (grey, accent or red).
    fun styleFlight(b: Button, kind: Kind, density: Float) {
        b.isAllCaps = false
        b.typeface = HelmFont.of(b.context, 800)
        centre(b)
        b.background = GradientDrawable().apply {
            cornerRadius = 12 * density
            setColor(
                when (kind) {
                    Kind.PRIMARY -> ACCENT
                    Kind.SECONDARY -> GREY
                    Kind.DANGER -> RED
                }
            )
        }
        b.setTextColor(if (kind == Kind.SECONDARY) INK else Color.WHITE)
    }

    fun centre(b: TextView) {
        noWordBreak(b)
        b.gravity = Gravity.CENTER
        // Center the glyph in the hit target, not the font's line box (an unadjusted label's text sits high).
        b.includeFontPadding = false
        // With no vertical padding, minHeight alone sets the height.
        b.setPadding(b.paddingLeft, 0, b.paddingRight, 0)
        b.stateListAnimator = null // no elevation shadow
    }

    // Back button, 48x40dp, with no shadow. The glyph is drawn by [BackArrow]; [backArrow]
    // clears the label to "" and sets a content description for TalkBack.
    fun backButton(ctx: Context, density: Float, text: String = "‹ Back", go: () -> Unit): Button =
        Button(ctx).apply {
            this.text = text
            textSize = 15f
            minHeight = (40 * density).toInt()
            // TextView and View each keep a minimum height, so both are set.
            minimumHeight = minHeight
            minWidth = (48 * density).toInt()
            minimumWidth = minWidth
            setPadding(0, 0, 0, 0)
            backArrow(this, density)
            layoutParams = LinearLayout.LayoutParams(minWidth, minHeight)
            setOnClickListener { go() }
        }

    // Replaces a button's label with the drawn accent-coloured arrow.
    fun backArrow(b: Button, density: Float) {
        b.text = ""
        b.contentDescription = "Back"
        b.stateListAnimator = null // no elevation shadow, as in centre()
        b.background = BackArrow(ACCENT, density)
    }

    // The back button's chevron, drawn with a Path instead of a font glyph.
    // Its height is 0.6x the bounds' height, capped at 20dp.
    internal class BackArrow(private val color: Int, private val density: Float) : Drawable() {
        private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = this@BackArrow.color
            strokeCap = Paint.Cap.BUTT
            strokeJoin = Paint.Join.MITER
        }

        override fun draw(c: Canvas) {
            val r = bounds
            // A 40dp-tall button at density 2 gives min(48, 40), so the chevron is 40px tall and
            // 20.8px wide.
            val s = minOf(r.height() * 0.6f, 20 * density)
            val cx = r.exactCenterX()
            val cy = r.exactCenterY()
            p.strokeWidth = 1.7f * density
            val path = Path()
            path.moveTo(cx + 0.52f * s / 2f, cy - s / 2f)
            path.lineTo(cx - 0.52f * s / 2f, cy)
            path.lineTo(cx + 0.52f * s / 2f, cy + s / 2f)
            c.drawPath(path, p)
        }

        override fun setAlpha(alpha: Int) {
            p.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            p.colorFilter = colorFilter
        }

        @Deprecated("Deprecated in Java")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }

    // Labels never break inside a word.
    fun noWordBreak(t: TextView) {
        // These setters exist only from API 23. On older platforms the call throws, and the label
        // keeps the default breaking.
        try {
            t.breakStrategy = Layout.BREAK_STRATEGY_SIMPLE
            t.hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NONE
        } catch (_: Throwable) {
        }
    }

    // Coupled group sizing: every label in the group takes ONE size -- the
    // largest <= maxSp at which ALL of the visible ones fit one word per line.
    // Re-fits after every layout change of the first label.
    fun fitGroup(buttons: List<TextView>, maxSp: Float, minSp: Float) {
        val ref = buttons.firstOrNull() ?: return
        var last = ""
        fun fit() {
            // The font is applied before measuring, so t.paint carries the typeface that will be
            // drawn.
            buttons.forEach(HelmFont::apply) // re-apply the font first
            val vis = buttons.filter { it.visibility == View.VISIBLE && it.width > 0 }
            if (vis.isEmpty()) return
            // Skip the pass when widths and texts are unchanged since the last one.
            val sig = vis.joinToString(",") { "${it.width}${it.text}" }
            // This ends the loop that the textSize change would start: the resulting relayout
            // fires the listener again, and because the widths and texts are the same, the pass
            // stops here.
            if (sig == last) return
            last = sig
            val density = ref.resources.displayMetrics.scaledDensity
            // Leading whitespace gives an empty first piece, which is dropped.
            val words = { t: TextView -> Regex("\\s+").split(t.text.toString(), limit = 0).filter { it.isNotBlank() } }
            val fits = { sp: Float ->
                vis.all { t ->
                    val pp = TextPaint(t.paint).apply { textSize = sp * density }
                    val w = t.width - t.paddingLeft - t.paddingRight
                    words(t).all { pp.measureText(it) <= w }
                }
            }
            val sp = fitSp(maxSp, minSp, fits)
            buttons.forEach { it.textSize = sp }
        }
        // The fit is posted rather than run inside the callback, because setting textSize during a
        // layout pass would request another layout. Only the first label's layout changes trigger
        // a re-fit.
        ref.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> ref.post(::fit) }
        ref.post(::fit)
    }

    // Steps down from maxSp in 0.5sp steps until [fits] accepts the size, never below minSp.
    fun fitSp(maxSp: Float, minSp: Float, fits: (Float) -> Boolean): Float {
        var sp = maxSp
        // With maxSp 16 and minSp 12, it tries 16, 15.5, … 12.5 and then returns 12 without
        // testing it, so minSp is returned even if nothing fits.
        while (sp > minSp && !fits(sp)) sp -= 0.5f
        // If maxSp is below minSp, or minSp is off the 0.5 grid (for example 12.2), minSp is
        // returned.
        return maxOf(sp, minSp)
    }

    // Sets [full] on the view, then after layout trims trailing words (adding an ellipsis)
    // until the text fits the view's inner width. The tag skips repeats of the same text
    // and drops a posted pass whose text has since been replaced.
    fun wordFit(t: TextView, full: String) {
        // The full string is kept in the tag because the view's text may be a trimmed copy of it.
        if (t.getTag(FIT) == full) return
        t.setTag(FIT, full)
        t.text = full
        t.post {
            // Another wordFit call has replaced the text since this pass was posted.
            if (t.getTag(FIT) != full) return@post
            val avail = (t.width - t.paddingLeft - t.paddingRight).toFloat()
            // A zero width before the first layout leaves the full text in place.
            if (avail <= 0) return@post
            t.text = fitWords(full, avail) { s -> t.paint.measureText(s) }
        }
    }

    // Longest word prefix (with an ellipsis) that measures within width; falls back to the first word.
    fun fitWords(full: String, width: Float, measure: (String) -> Float): String {
        if (measure(full) <= width) return full
        val words = full.split(" ")
        // Stopping at 1 keeps at least one word. "Return to home" tries "Return to…" and then
        // "Return…".
        for (i in words.size - 1 downTo 1) {
            val t = words.take(i).joinToString(" ") + "…"
            if (measure(t) <= width) return t
        }
        // This single word has no ellipsis and may still be wider than width.
        return words.first()
    }

    // Gate an action button: a disabled Button takes no clicks, and the fade makes the gate legible.
    fun enable(b: Button, on: Boolean) {
        b.isEnabled = on
        b.alpha = if (on) 1f else 0.4f
    }
}
