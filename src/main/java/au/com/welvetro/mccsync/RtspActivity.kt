package au.com.welvetro.mccsync

import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.roundToInt

/** Sharing the aircraft's video on this network over RTSP: the address and login while it
 *  runs, what sharing means, and start or stop. The ongoing share's notification opens it. */
class RtspActivity : Activity() {

    private lateinit var col: LinearLayout
    private var note = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        HelmTheme.applyTo(this)
        super.onCreate(savedInstanceState)
        col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(20), px(20), px(20), px(32))
        }
        setContentView(ScrollView(this).apply {
            setBackgroundColor(HelmTheme.bg)
            isFillViewport = true
            addView(col)
        })
    }

    override fun onResume() {
        super.onResume()
        Fullscreen.on(this)
        draw()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) Fullscreen.on(this)
    }

    private fun px(dp: Int) = (dp * resources.displayMetrics.density).roundToInt()

    private fun line(t: String, size: Float, bold: Boolean = false, colour: Int = HelmTheme.ink) {
        col.addView(TextView(this).apply {
            text = t; textSize = size; setTextColor(colour)
            if (bold) setTypeface(typeface, Typeface.BOLD)
            setTextIsSelectable(!bold)
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = px(10) })
    }

    /** Rebuilt from RtspShare's state on every change. */
    private fun draw() {
        col.removeAllViews()
        col.addView(CockpitUi.backButton(this, resources.displayMetrics.density) { finish() })
        line("Share video on this network", 26f, bold = true)
        val shown = RtspShare.shown()
        if (shown != null) {
            val (host, user, pass) = shown
            line("Sharing. Open this address in a video player on the same network:", 15f)
            line(RtspShare.url(host, pass, false), 18f)
            line("User: $user\nPassword: $pass", 16f)
            line("With the login in the address:\n" + RtspShare.url(host, pass, true), 14f, colour = HelmTheme.muted)
        } else line("Not sharing.", 15f)
        line(RtspShare.HELP, 15f, colour = HelmTheme.muted)
        if (note.isNotBlank()) line(note, 15f, colour = CockpitUi.RED)
        col.addView(Button(this).apply {
            textSize = 15f
            CockpitUi.style(this, if (shown == null) CockpitUi.Kind.PRIMARY else CockpitUi.Kind.SECONDARY,
                resources.displayMetrics.density)
            text = if (shown == null) "Start sharing" else "Stop sharing"
            setOnClickListener {
                note = ""
                if (shown != null) { RtspShare.stop(this@RtspActivity); draw() }
                else {
                    text = "Starting..."
                    RtspShare.start(this@RtspActivity) { why -> note = why ?: ""; if (!isFinishing) draw() }
                }
            }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, px(44)).apply { topMargin = px(16) })
    }
}
