package au.com.welvetro.mccsync

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.view.View

/**
 * A palette's colour ramp drawn as a bar, from ThermalRules.paletteRamp.
 * When there is no ramp, the palette's word is drawn on a dark bar instead.
 */
class PaletteBar(context: Context) : View(context) {
    var palette: String? = null
        set(v) { if (field != v) { field = v; invalidate() } }
    private val density = resources.displayMetrics.density
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val edge = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.argb(153, 255, 255, 255)
        strokeWidth = 1f
    }
    // 9dp, weight 800, centred on the bar
    private val word = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textAlign = Paint.Align.CENTER
        textSize = 9f * density; typeface = HelmFont.of(context, 800)
    }

    init {
        contentDescription = "Palette" // text drawn on the canvas is not read by TalkBack
    }

    override fun onDraw(c: Canvas) {
        val r = RectF(0.5f, 0.5f, width - 0.5f, height - 0.5f)
        val ramp = ThermalRules.paletteRamp(palette)
        if (ramp != null) {
            fill.shader = LinearGradient(r.left, 0f, r.right, 0f, ramp[0], ramp[1],
                Shader.TileMode.CLAMP)
            c.drawRect(r, fill)
            fill.shader = null
        } else {
            fill.color = Color.argb(153, 0, 0, 0)
            c.drawRect(r, fill)
            palette?.let {
                c.drawText(IrWords.palette(it), r.centerX(),
                    r.centerY() - (word.ascent() + word.descent()) / 2f, word)
            }
        }
        c.drawRect(r, edge)
    }
}
