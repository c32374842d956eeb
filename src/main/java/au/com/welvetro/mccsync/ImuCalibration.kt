/*
 * Runs the IMU calibration dialog by building its views once and then polling the aircraft every
 * 500 ms to redraw one of four screens: prepare, calibrating, success or failed. render picks the
 * screen from air.imuCalibration() alone. startCalibration and render share the started flag,
 * which decides whether a terminal state is shown. Every aircraft callback is posted to a
 * main-looper Handler before it touches views or shows a toast. Polling starts when the dialog is
 * shown and stops when it is dismissed. showSide switches between a bitmap picture and the drawn
 * ImuSidePicture, depending on the model.
 */
package au.com.welvetro.mccsync

import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/**
 * The IMU calibration dialog: a prepare screen with a reference picture and the steps, then the
 * current side and progress while calibrating, ending in an aircraft restart on success or a retry
 * on failure.
 */
object ImuCalibration {

    fun show(ctx: Context, air: Aircraft) {
        // This is decided once, when the dialog opens, so a model change while it is open does not
        // switch the kind of picture.
        val dji = ImuCalRules.djiPictures(air.state().model)
        val d = ctx.resources.displayMetrics.density
        val ink = HelmTheme.ink

        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            setPadding(px(d, 20), px(d, 12), px(d, 20), px(d, 12))
        }
        // Both picture views stay in the layout, and render and showSide toggle their visibility
        // so that at most one of them is visible.
        val picture = ImuSidePicture(ctx, "BOTTOM_DOWN")
        val pictureDji = ImageView(ctx).apply {
            adjustViewBounds = true; scaleType = ImageView.ScaleType.FIT_CENTER
            setImageResource(ImuCalRules.m3ePicture(null))
        }
        val pageLabel = TextView(ctx).apply {                    // page + side words
            textSize = 15f; setTextColor(ink); gravity = Gravity.CENTER
        }
        // With max at 100, ProgressBar clamps any progress value outside 0..100 to the nearest
        // end.
        val bar = ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
        val body = TextView(ctx).apply { textSize = 14f; setTextColor(ink) }
        val go = Button(ctx).apply {
            textSize = 15f; CockpitUi.style(this, CockpitUi.Kind.PRIMARY, d)
        }
        root.addView(pictureDji, LinearLayout.LayoutParams(px(d, 300), ViewGroup.LayoutParams.WRAP_CONTENT))
        root.addView(picture)
        root.addView(pageLabel)
        root.addView(bar, LinearLayout.LayoutParams(px(d, 240), ViewGroup.LayoutParams.WRAP_CONTENT))
        root.addView(body, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = px(d, 8)
        })
        root.addView(go, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, px(d, 42)).apply {
            topMargin = px(d, 12)
        })

        // The Close button has a null listener, so it only dismisses the dialog, and the dismiss
        // listener then stops the polling.
        val dlg = AlertDialog.Builder(ctx)
            .setTitle("IMU Calibration")
            .setView(ScrollView(ctx).apply { addView(root) })
            .setNegativeButton("Close", null)
            .create()
        // Aircraft callbacks are posted through this handler so that views and toasts are only
        // touched on the main thread.
        val handler = Handler(Looper.getMainLooper())
        // Only show a terminal screen (Success/Failed) that came from a calibration started here,
        // not a stale one left over from earlier.
        var started = false

        // Sets started before the async request so that the next terminal state counts as this
        // run's. The flag is cleared again only if the request reports an error.
        fun startCalibration() {
            if (air.state().motorsOn) {
                Toast.makeText(ctx, "Motors Spinning. Cannot Calibrate IMU.", Toast.LENGTH_LONG).show(); return
            }
            started = true
            air.startImuCalibration { err ->
                handler.post { if (err != null) {
                    started = false
                    Toast.makeText(ctx, "IMU calibration didn't start: $err", Toast.LENGTH_LONG).show()
                } }
            }
        }

        // Reapplies every text, visibility and click listener on each tick, so calling it
        // repeatedly is harmless. A CALIBRATING state is shown whatever the value of started, and
        // a null calibration falls through to the prepare screen.
        fun render() {
            val cal = air.imuCalibration()
            when {
                cal?.state == "CALIBRATING" -> {
                    val side = ImuCalRules.current(cal)
                    showSide(dji, pictureDji, picture, side)
                    val pg = ImuCalRules.page(cal)
                    // If page is null, the label is three spaces followed by the side words.
                    pageLabel.text = (pg ?: "") + "   " + ImuCalRules.sideWords(side)
                    pageLabel.visibility = View.VISIBLE
                    bar.progress = ImuCalRules.progress(cal)
                    bar.visibility = View.VISIBLE
                    body.text = ImuCalRules.PROCESS.joinToString("\n") { "•  $it" }
                    go.visibility = View.GONE
                }
                cal?.state == "SUCCESSFUL" && started -> {
                    picture.visibility = View.GONE; pictureDji.visibility = View.GONE; bar.visibility = View.GONE
                    pageLabel.text = "IMU Calibration Success"; body.text = ""
                    go.text = "Restart aircraft"; go.visibility = View.VISIBLE
                    // Sends the reboot and dismisses the dialog without waiting for the reply. An
                    // error still raises a toast on ctx after the dialog has closed.
                    go.setOnClickListener {
                        air.rebootAircraft { err -> handler.post {
                            if (err != null) Toast.makeText(ctx, "The aircraft didn't restart: $err", Toast.LENGTH_LONG).show()
                        } }
                        dlg.dismiss()
                    }
                }
                cal?.state == "FAILED" && started -> {
                    picture.visibility = View.GONE; pictureDji.visibility = View.GONE; bar.visibility = View.GONE
                    pageLabel.text = "IMU Calibration Failed. Please retry."; body.text = ""
                    go.text = "Retry"; go.visibility = View.VISIBLE
                    // Retry keeps started true, so this screen stays up until the aircraft reports
                    // a state other than FAILED.
                    go.setOnClickListener { startCalibration() }
                }
                else -> {   // prepare screen (fresh, or a stale terminal from a previous calibration)
                    // When bitmap pictures are used, this restores the reference picture
                    // m3ePicture(null). Otherwise it shows the drawn picture bottom-down.
                    if (dji) { pictureDji.setImageResource(ImuCalRules.m3ePicture(null)); pictureDji.visibility = View.VISIBLE; picture.visibility = View.GONE }
                    else { showSide(dji, pictureDji, picture, "BOTTOM_DOWN") }
                    pageLabel.visibility = View.GONE; bar.visibility = View.GONE
                    body.text = ImuCalRules.PREPARE.joinToString("\n") { "•  $it" }
                    go.text = "Start"; go.visibility = View.VISIBLE
                    go.setOnClickListener { startCalibration() }
                }
            }
        }

        val tick = object : Runnable {
            // The tick stops rescheduling itself once the dialog is no longer showing, which backs
            // up the removeCallbacks in the dismiss listener.
            override fun run() { if (dlg.isShowing) { render(); handler.postDelayed(this, 500) } }
        }
        // Renders once immediately, so the first screen appears without waiting 500 ms.
        dlg.setOnShowListener { render(); handler.postDelayed(tick, 500) }
        dlg.setOnDismissListener { handler.removeCallbacks(tick) }
        Fullscreen.showDialog(dlg)
    }

    /**
     * A null side is passed unchanged to m3ePicture, but the drawn picture falls back to
     * BOTTOM_DOWN. The invalidate is needed because side is a plain var whose assignment does not
     * redraw the view.
     */
    private fun showSide(dji: Boolean, djiPic: ImageView, pic: ImuSidePicture, side: String?) {
        if (dji) { djiPic.setImageResource(ImuCalRules.m3ePicture(side)); djiPic.visibility = View.VISIBLE; pic.visibility = View.GONE }
        else { pic.side = side ?: "BOTTOM_DOWN"; pic.invalidate(); pic.visibility = View.VISIBLE; djiPic.visibility = View.GONE }
    }

    /**
     * Converts dp to pixels and truncates the result, so at density 2.75, 42 dp becomes 115.5 and
     * then 115.
     */
    private fun px(d: Float, v: Int) = (v * d).toInt()
}
