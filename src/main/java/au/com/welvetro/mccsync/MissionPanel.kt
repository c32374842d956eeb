/*
 * Shows route progress as a vertical card. The top row holds a 48-unit Ring, which draws the
 * progress arc and the pause or play glyph. Beside it sit a text column and a chevron, and an
 * optional route-name line sits underneath. Callers push state through show(). Tapping the ring
 * reports the paused value from the last show() to pauseResume, so that callback decides what
 * happens. mapLook() swaps the background and fill colours and which header text shows. Every size
 * is multiplied by dpx.
 */
package au.com.welvetro.mccsync

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.min
import kotlin.math.roundToInt

// Run progress panel: big % + pause/resume progress ring; route name as a collapsed detail.
internal class MissionPanel(context: Context, private val dpx: Float, private val pauseResume: (paused: Boolean) -> Unit) : LinearLayout(context) {
    private val ring = Ring(context, dpx)
    private val label = TextView(context).apply { text = "Progress"; setTextColor(HelmTheme.muted); setTextSize(TypedValue.COMPLEX_UNIT_PX, 10.5f * dpx); includeFontPadding = false; isSingleLine = true }
    private val pct = TextView(context).apply { setTextColor(HelmTheme.ink); setTextSize(TypedValue.COMPLEX_UNIT_PX, 14f * dpx); typeface = Typeface.DEFAULT_BOLD; includeFontPadding = false; isSingleLine = true }
    private val name = TextView(context).apply { setTextColor(HelmTheme.ink); setTextSize(TypedValue.COMPLEX_UNIT_PX, 11.5f * dpx); maxLines = 2; visibility = GONE }
    private val title = TextView(context).apply { text = "Executing flight route..."; setTextColor(HelmTheme.ink); setTextSize(TypedValue.COMPLEX_UNIT_PX, 12f * dpx); maxLines = 2; visibility = GONE }
    /**
     * The title and chevron stay hidden until mapLook(true) is called.
     */
    private val chevron = TextView(context).apply { text = "⌄"; setTextColor(HelmTheme.muted); setTextSize(TypedValue.COMPLEX_UNIT_PX, 16f * dpx); visibility = GONE }
    /**
     * Holds the isPaused value from the latest show(); it is only read when the ring is tapped.
     */
    private var paused = false
    /**
     * Starts false to match the glass background set in init, so a first mapLook(false) call does
     * nothing.
     */
    private var mapLook = false
    /**
     * Converts design units to whole pixels. For example, with dpx 2.5, px(6f) gives 15.
     */
    private fun px(v: Float) = (v * dpx).roundToInt()

    init {
        orientation = VERTICAL
        background = GradientDrawable().apply { cornerRadius = 6 * dpx; setColor(HelmTheme.glass) }
        setPadding(px(6f), px(4f), px(10f), px(4f))
        val top = LinearLayout(context).apply { orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        top.addView(ring, LayoutParams(px(48f), px(48f)))
        // Title (shown in map look) and label (otherwise) above the percentage.
        val texts = LinearLayout(context).apply {
            orientation = VERTICAL
            // The fixed 118-unit width makes a long title wrap onto its second line rather than
            // widening the card.
            addView(title, LayoutParams(px(118f), LayoutParams.WRAP_CONTENT))
            addView(label)
            addView(pct, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = px(2f) })
        }
        top.addView(texts, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { marginStart = px(4f) })
        // Keeps the column at least 64 units wide, so short values such as "5%" don't pull the
        // chevron inward.
        texts.minimumWidth = px(64f)
        top.addView(chevron, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { marginStart = px(6f) })
        addView(top)
        addView(name, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = px(4f) })
        // Pause/resume owns the whole ring, not just its glyph. Tapping the panel
        // toggles the route-name line (only when there is a name to show).
        ring.setOnClickListener { pauseResume(paused) }
        ring.contentDescription = "Pause the route"
        // A blank name always ends up GONE. A non-blank name alternates between shown and hidden
        // on each tap.
        setOnClickListener { name.visibility = if (name.visibility == VISIBLE || name.text.isNullOrBlank()) GONE else VISIBLE }
    }

    // Re-theme for map mode (solid background, title and chevron shown, filled ring) or back (glass).
    fun mapLook(on: Boolean) {
        // Returning early on a repeat value avoids building a new background drawable for every
        // call.
        if (on == mapLook) return
        mapLook = on
        background = GradientDrawable().apply { cornerRadius = 6 * dpx; setColor(if (on) HelmTheme.bg else HelmTheme.glass) }
        title.visibility = if (on) VISIBLE else GONE
        chevron.visibility = title.visibility
        label.visibility = if (on) GONE else VISIBLE
        pct.setTextColor(HelmTheme.ink)
        name.setTextColor(pct.currentTextColor)
        ring.green(on)
    }

    fun show(fraction: Float, isPaused: Boolean, routeName: String?) {
        // Clamps and rounds the value; for example, 0.456 becomes 46.
        val p = MissionPanelRules.percent(fraction)
        // Writes the text only when it differs, because show() may be called repeatedly with the
        // same progress.
        if (pct.text.toString() != "$p%") pct.text = "$p%"
        paused = isPaused
        // The clamp keeps the arc within one full turn; for example, 1.3 draws as 1.0.
        ring.set(fraction.coerceIn(0f, 1f), isPaused)
        ring.contentDescription = if (isPaused) "Resume the route" else "Pause the route"
        // A null route name becomes an empty string, which the panel's tap toggle treats as blank.
        val n = routeName ?: ""; if (name.text.toString() != n) name.text = n
    }

    // Progress ring with a pause/resume glyph inside it.
    private class Ring(context: Context, private val dpx: Float) : View(context) {
        private var fraction = 0f; private var paused = false
        private val disc = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = HelmTheme.card }
        private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = HelmTheme.faint; style = Paint.Style.STROKE; strokeWidth = 2.5f * dpx }
        private val arc = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFF5217F.toInt(); style = Paint.Style.STROKE; strokeWidth = 2.5f * dpx; strokeCap = Paint.Cap.ROUND }
        private val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = HelmTheme.ink }
        fun green(on: Boolean) { disc.color = if (on) 0xFFF5217F.toInt() else HelmTheme.card; ink.color = if (on) Color.WHITE else HelmTheme.ink; arc.color = 0xFFF5217F.toInt(); invalidate() } // map mode: filled accent disc with a white glyph
        /**
         * Redraws only when the fraction or the paused flag actually changes.
         */
        fun set(f: Float, p: Boolean) { if (f != fraction || p != paused) { fraction = f; paused = p; invalidate() } }
        override fun onDraw(c: Canvas) {
            val cx = width / 2f; val cy = height / 2f
            // The radius is capped at 15 units and then reduced by 1.5, which is more than half
            // the 2.5-unit stroke, so the stroke is never clipped. For a 48-unit view at dpx 1,
            // the radius is 15 - 1.5 = 13.5.
            val r = min(min(width, height) / 2f, 15f * dpx) - 1.5f * dpx
            c.drawCircle(cx, cy, r, disc)
            val oval = RectF(cx - r, cy - r, cx + r, cy + r)
            c.drawArc(oval, 0f, 360f, false, track)
            // The arc starts at 12 o'clock (-90°) and sweeps clockwise. For example, 0.25 sweeps
            // 90° to 3 o'clock, and a fraction of zero draws no arc.
            if (fraction > 0f) c.drawArc(oval, -90f, 360f * fraction, false, arc)
            val g = r * 0.75f
            if (paused) { // ▶ triangle
                // The back edge sits at -0.35g and the tip at +0.5g, which puts the triangle's
                // visual centre near cx.
                val tri = Path().apply { moveTo(cx - g * 0.35f, cy - g * 0.5f); lineTo(cx + g * 0.5f, cy); lineTo(cx - g * 0.35f, cy + g * 0.5f); close() }
                c.drawPath(tri, ink)
            } else { // ❚❚ pause
                // The two bars sit 4.8 units apart (gap on each side of centre), and each is 0.9g
                // tall.
                val bw = 2.2f * dpx; val gap = 2.4f * dpx; val bh = g * 0.45f
                c.drawRoundRect(RectF(cx - gap - bw, cy - bh, cx - gap, cy + bh), 1f * dpx, 1f * dpx, ink)
                c.drawRoundRect(RectF(cx + gap, cy - bh, cx + gap + bw, cy + bh), 1f * dpx, 1f * dpx, ink)
            }
        }
    }
}
