/*
 * Builds the About screen in code as a scrolling vertical column of text lines, an update status
 * text with its button, a crash line and credit entries, two of which open licence text read from
 * bundled assets in a dialog. onCreate builds the views once and keeps the crash TextView in
 * crashLine. onStart registers crashChanged with CrashWatch and refreshes that line, and onStop
 * unregisters it, so crash updates reach the screen only between those two calls. Fullscreen.on is
 * applied again on resume and whenever the window regains focus. showUpd redraws the update area
 * after each check result.
 */
package au.com.welvetro.mccsync

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Typeface
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.roundToInt

/**
 * The About screen: version, update check, SDK state, the recorded-crash
 * line and credits.
 */
class AboutActivity : Activity() {

    /** The recorded-crash line, refreshed the moment a crash is recorded. */
    private var crashLine: TextView? = null
    /**
     * The refresh is posted to the UI thread, so the callback may come from any thread, and it is
     * skipped once the activity is finishing.
     */
    private val crashChanged: () -> Unit = {
        runOnUiThread { if (!isFinishing) crashLine?.text = CrashLog.aboutLine(this) }
    }

    override fun onResume() {
        super.onResume()
        Fullscreen.on(this)
    }

    override fun onStart() {
        super.onStart()
        // This is paired with the removal in onStop. The refresh after it picks up any crash
        // recorded while the screen was stopped, because no listener was attached then.
        CrashWatch.add(crashChanged)
        crashLine?.text = CrashLog.aboutLine(this)
    }

    override fun onStop() {
        // The listener is removed before super.onStop, so CrashWatch stops holding a lambda that
        // refers to this activity.
        CrashWatch.remove(crashChanged)
        super.onStop()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) Fullscreen.on(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // This runs before super.onCreate, so whatever it sets is in place before the window and
        // any view are created.
        HelmTheme.applyTo(this)
        super.onCreate(savedInstanceState)
        val d = resources.displayMetrics.density
        // This converts dp to pixels. At density 2.75, px(20) is 55, px(44) is 121, and px(10) is
        // 27.5, which roundToInt makes 28.
        val px = { dp: Int -> (dp * d).roundToInt() }
        val scroll = ScrollView(this).apply {
            setBackgroundColor(HelmTheme.bg)
            // This stretches the column to the full screen height when the content is shorter than
            // the screen.
            isFillViewport = true
        }
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(20), px(20), px(20), px(32))
        }
        scroll.addView(col)

        col.addView(CockpitUi.backButton(this, d) { finish() })

        // Each call appends one TextView to col with a 10 dp top margin. The size is in sp,
        // because the textSize setter takes sp.
        fun line(text: String, size: Float, bold: Boolean = false,
                 colour: Int = RoutesActivity.INK) {
            col.addView(TextView(this@AboutActivity).apply {
                this.text = text
                textSize = size
                setTextColor(colour)
                if (bold) setTypeface(typeface, Typeface.BOLD)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = px(10) }
            })
        }

        line("About", 26f, bold = true)
        line("WelveTro Helm 2.9.2", 18f, bold = true)
        // The version each part of the aircraft reports, after the app's own.
        for ((part, v) in AboutRules.rows(HelmVersion.name(292), (application as App).aircraft.aboutVersions()))
            line("$part: $v", 15f)

        val status = TextView(this).apply {
            textSize = 15f
            setTextColor(RoutesActivity.INK)
            setPadding(0, px(6), 0, px(6))
        }
        val update = Button(this).apply {
            textSize = 15f
            CockpitUi.style(this, CockpitUi.Kind.SECONDARY, d)
            setPadding(px(16), 0, px(16), 0)
        }
        col.addView(status)
        col.addView(
            update,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                px(44)
            )
        )
        // Offers the update only when the known release is newer than this build (292).
        fun showUpd(textview: TextView, button: Button, activity: AboutActivity) {
            // newer is non-null only when a latest release is known and its versionCode is above
            // 292. For example, 293 gives "Update Helm", while 292 or no release gives "Check for
            // updates".
            val newer = HelmUpdate.latest?.takeIf { it.versionCode > 292 }
            textview.text = HelmUpdate.aboutWords(HelmUpdate.latest,
                292, HelmUpdate.checked)
            button.text = if (newer != null) "Update Helm" else "Check for updates"
            // The listener is replaced on every redraw and captures the newer value from that
            // moment. After a manual check, the checkNow callback calls showUpd again, which
            // installs a listener with the fresh result.
            button.setOnClickListener {
                if (newer != null) HelmUpdate.run(activity) else {
                    textview.text = "Checking..."
                    HelmUpdate.checkNow(activity) {
                        activity.runOnUiThread { showUpd(textview, button, activity) }
                    }
                }
            }
        }
        // This draws at once from the cached HelmUpdate state, then draws again on the UI thread
        // when the check's callback runs.
        showUpd(status, update, this)
        HelmUpdate.check(this) { runOnUiThread { showUpd(status, update, this) } }

        line("DJI SDK: " + Msdk.state, 15f, colour = RoutesActivity.MUTED)

        // Says whether a crash has been recorded.
        val crash = TextView(this).apply {
            text = CrashLog.aboutLine(context)
            textSize = 15f
            setTextColor(RoutesActivity.MUTED)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = px(10) }
        }
        col.addView(crash)
        // crashLine is set only here. It is the view that onStart and crashChanged refresh, and
        // both stay null-safe through the ?. call.
        crashLine = crash

        line("DJI Mobile SDK", 16f, bold = true)
        line(
            "Portions copyright (c) 2014\u2013Present DJI. All rights reserved.",
            15f
        )

        line("Open source", 16f, bold = true)
        line(
            "ZXing Android Embedded (QR code scanning), Apache License 2.0.",
            15f
        )
        line(
            "sherpa-onnx speech engine, Apache License 2.0. Voice: Piper VCTK model, speaker p326.",
            15f
        )
        line(
            "Voice data: CSTR VCTK Corpus, University of Edinburgh, CC BY 4.0",
            15f
        )
        line(
            "Pronunciations: CMU Pronouncing Dictionary, Carnegie Mellon University, BSD-style licence.",
            15f
        )
        // The licence text ships inside the APK, so the screen can show it
        // rather than a bare name.
        col.addView(TextView(this).apply {
            text = "Montserrat font, copyright The Montserrat Project Authors, " +
                "SIL Open Font License 1.1. Tap to read the licence."
            textSize = 15f
            setTextColor(HelmTheme.ink)
            setOnClickListener {
                // A missing or unreadable asset, or any other exception, falls back to a message
                // instead of failing. use closes the reader either way.
                val text = try {
                    assets.open("licences/Montserrat-OFL.txt")
                        .bufferedReader().use { it.readText() }
                } catch (e: Exception) {
                    "The licence file is missing."
                }
                AlertDialog.Builder(this@AboutActivity)
                    .setTitle("SIL Open Font License 1.1")
                    .setMessage(text)
                    .setPositiveButton("Close", null)
                    .showFull()
            }
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = px(10) }
        })
        // These assets are from DJI's Mobile SDK V5 sample, MIT licensed, so
        // the licence ships inside the APK and shows here, whole.
        col.addView(TextView(this).apply {
            text = "Obstacle display, warning sounds and the IMU and controller " +
                "calibration pictures from DJI's Mobile SDK V5 sample code, copyright DJI, " +
                "MIT License. Tap to read the licence."
            textSize = 15f
            setTextColor(HelmTheme.ink)
            setOnClickListener {
                // This follows the same read-or-fallback path as the font licence, but with the
                // MIT licence asset.
                val text = try {
                    assets.open("licences/DJI-Mobile-SDK-V5-sample-MIT.txt")
                        .bufferedReader().use { it.readText() }
                } catch (e: Exception) {
                    "The licence file is missing."
                }
                AlertDialog.Builder(this@AboutActivity)
                    .setTitle("MIT License")
                    .setMessage(text)
                    .setPositiveButton("Close", null)
                    .showFull()
            }
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = px(10) }
        })

        // The content view is set only after the whole tree has been built and the update check
        // has started.
        setContentView(scroll)
    }

    /**
     * DJI_NOTICE holds the same wording as the DJI credit line that onCreate writes out as a
     * literal.
     */
    companion object {
        /** The DJI copyright notice shown on this screen. */
        const val DJI_NOTICE = "Portions copyright (c) 2014\u2013Present DJI. All rights reserved."
    }
}
