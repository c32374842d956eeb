/*
 * Builds the remote controller calibration page and keeps its progress in a Session that outlives
 * the views. While the page is attached, a main-thread poll runs every 50 ms. Each poll reads the
 * controller, feeds the stick and dial pictures, advances the Session with step, shows any pending
 * timeout or error toast, and calls render. render redraws only when the Session's summary string
 * changes. The Session's machine sends each step to the aircraft and posts the answer back to the
 * main thread, so the polls, the clicks and the answers all change Session state on that one
 * thread.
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
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/**
 * Remote Controller Calibration, with live sticks and dials.
 */
object RcCalibration {

    /** The calibration machine and what the sticks and dials have been seen
     *  doing, advanced one step a poll. */
    class Session(val air: Aircraft) {
        /**
         * Makes machine answers and errors land on the main thread, where the poll and the clicks
         * also run.
         */
        private val main = Handler(Looper.getMainLooper())
        /**
         * The machine hands over a state and a delay. The aircraft's reply is handled delay
         * milliseconds after it arrives.
         */
        val machine: RcCalMachine = RcCalMachine { st, delay ->
            air.rcCalibrateStep(st) { ok, err ->
                main.postDelayed({
                    // A failed step is kept for the page to report; otherwise
                    // the machine is told the answer.
                    if (err != null) error = err else machine.answered(ok)
                }, delay)
            }
        }

        /**
         * Set by a failed step. The poll shows it once as a toast and then clears it.
         */
        var error: String? = null

        /**
         * Set only once the machine reaches RECORDCENTER, so stick travel before the centre is
         * recorded never marks the sticks done.
         */
        var armed = false

        /**
         * Latched by step on TIMEOUT_EXIT and cleared by the poll after its toast.
         */
        var timedOut = false
        var sticksDone = false
        /**
         * Record the stick percentages seen since the last reset; sticks count as done only when
         * all() holds for both.
         */
        val left = RcStickLimits()
        val right = RcStickLimits()
        /**
         * Either "STICKS" or "DIAL". It is changed by step and by the tab buttons.
         */
        var tab = "STICKS"

        /**
         * Derived from the machine's mode rather than stored, so leaving EXIT clears it by itself.
         */
        fun dialsDone(): Boolean = machine.mode == "EXIT"

        /** One poll's worth of what the aircraft says it's doing. Returns
         *  whether the ticks or the tab changed. */
        fun step(r: RcCalReading?): Boolean {
            // Snapshot used to report whether this poll changed the ticks or the tab.
            val before = Triple(sticksDone, dialsDone(), tab)
            // RECORDCENTER resets both limits on every poll while the machine stays in it, so
            // travel is recorded only after that mode ends.
            when (machine.mode) {
                "UNKNOWN" -> if (!machine.started) clear()
                "RECORDCENTER" -> { left.reset(); right.reset(); armed = true }
                "TIMEOUT_EXIT" -> {
                    timedOut = true
                    clear()
                    // Returns the machine to its start so the user can calibrate again.
                    machine.reset()
                }
            }
            // A null reading leaves the limits untouched, but the mode handling and the tab rules
            // still run.
            if (r != null) {
                left.see(RcCalRules.percent(r.leftH), RcCalRules.percent(r.leftV))
                right.see(RcCalRules.percent(r.rightH), RcCalRules.percent(r.rightV))
            }
            // sticksDone stays true until clear runs. For example, in LIMITVALUE with both sticks'
            // all() true, it becomes true and the tab moves to DIAL.
            if (armed && !sticksDone && left.all() && right.all()) {
                sticksDone = true
                if (!dialsDone()) tab = "DIAL"
            }
            // Dials have just finished while the sticks still aren't done:
            // go back to the sticks.
            if (dialsDone() && !before.second && !sticksDone) tab = "STICKS"
            // Compares ticks and tab with the snapshot. Mode changes that don't alter them return
            // false.
            return Triple(sticksDone, dialsDone(), tab) != before
        }

        /**
         * Resets stick progress only. Dial progress follows the machine's mode.
         */
        private fun clear() {
            left.reset(); right.reset(); armed = false
            sticksDone = false
        }
    }

    // The tip dialog is shown once per process.
    @Volatile
    private var tipShown = false

    /**
     * Progress lives in s, so a page built again for the same Session shows where calibration
     * stood.
     */
    fun page(ctx: Context, s: Session): View {
        val d = ctx.resources.displayMetrics.density
        // Converts dp to pixels, for example px(24) is 48 at density 2.0.
        fun px(v: Int) = (v * d).toInt()

        val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

        val tabs = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, px(6), 0, px(6))
        }
        // The keys match Session.tab's values, so render and the click listeners compare against
        // them directly.
        val tabButtons = listOf("STICKS", "DIAL").map { key ->
            key to Button(ctx).apply {
                // Both minimums are zeroed so the 36 dp height given in the layout params is not
                // raised by a default minimum.
                textSize = 14f; minHeight = 0; minimumHeight = 0; isAllCaps = false
            }
        }

        val sticks = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER }
        val leftStick = RcStickPicture(ctx)
        val rightStick = RcStickPicture(ctx)
        sticks.addView(leftStick, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = px(24) })
        sticks.addView(rightStick)

        val dials = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        val leftDial = RcDialPicture(ctx, RcCalRules.LEFT_DIAL)
        val rightDial = RcDialPicture(ctx, RcCalRules.RIGHT_DIAL)
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        dials.addView(leftDial, LinearLayout.LayoutParams(-1, -2))
        dials.addView(rightDial, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(28) })

        val desc = TextView(ctx).apply {
            setTextSize(14f); setTextColor(0xFFA0A0A0.toInt()); gravity = Gravity.CENTER
        }
        val go = Button(ctx).apply { textSize = 15f; isAllCaps = false }
        CockpitUi.style(go, CockpitUi.Kind.PRIMARY, d)

        // Everything the page draws follows from this string, so the views
        // are only touched when it changes.
        var shown = ""
        fun render() {
            // Includes the mode because the button's caption and enabled state depend on it, not
            // only on the ticks and tab.
            val now = "${s.tab} ${s.sticksDone} ${s.dialsDone()} ${s.machine.mode}"
            if (now == shown) return
            shown = now
            for ((key, pill) in tabButtons) {
                val done = if (key == "STICKS") s.sticksDone else s.dialsDone()
                val label = (if (key == "STICKS") "Control Sticks" else "Dial")
                // Text is assigned only when it differs.
                if (pill.text.toString() != label) pill.text = label
                // setCompoundDrawables draws with the drawable's own bounds, so the bounds must be
                // set first, here 25 dp square.
                val mark = if (done) ctx.getDrawable(R.drawable.dji_rccal_done)?.also {
                    it.setBounds(0, 0, px(25), px(25))
                } else null
                pill.setCompoundDrawables(null, null, mark, null)
                CockpitUi.style(pill, if (s.tab == key) CockpitUi.Kind.PRIMARY else CockpitUi.Kind.SECONDARY, d)
            }
            sticks.setVisibility(if (s.tab == "STICKS") View.VISIBLE else View.GONE)
            dials.setVisibility(if (s.tab == "DIAL") View.VISIBLE else View.GONE)
            desc.text = if (s.tab == "STICKS") RcCalRules.STICK_DES else RcCalRules.DIAL_DES
            // For example, in LIMITVALUE with the sticks done but the dials not, this gives
            // IN_PROGRESS and disabled.
            val (caption, enabled) = RcCalRules.button(s.machine.mode, s.sticksDone, s.dialsDone())
            if (go.text.toString() != caption) go.text = caption
            CockpitUi.enable(go, enabled)
        }

        tabButtons.forEach { (key, pill) ->
            pill.setOnClickListener { if (s.tab != key) { s.tab = key; render() } }
            // A zero width with weight 1 gives each tab an equal share of the row.
            tabs.addView(pill, LinearLayout.LayoutParams(0, px(36), 1f).apply { marginEnd = px(4) })
        }

        // Only UNKNOWN starts the machine and only EXIT finishes it. In any other mode a click
        // just re-renders.
        go.setOnClickListener {
            when (s.machine.mode) {
                "UNKNOWN" -> s.machine.start()
                "EXIT" -> s.machine.finish()
            }
            // Redraws at once so the caption follows the click without waiting for the next poll.
            render()
        }

        root.addView(tabs)
        root.addView(sticks, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(4) })
        root.addView(dials, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(4) })
        root.addView(desc, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(10) })
        // A one-pixel divider in translucent white above the button.
        root.addView(View(ctx).apply { setBackgroundColor(0x33FFFFFF) },
            LinearLayout.LayoutParams(-1, px(1)).apply { topMargin = px(12) })
        root.addView(go, LinearLayout.LayoutParams(-1, px(44)).apply { topMargin = px(8) })

        val handler = Handler(Looper.getMainLooper())
        // Polls the controller every 50 ms while the page is attached.
        val tick = object : Runnable {
            override fun run() {
                // Returning without reposting ends the loop once the page is detached.
                if (!root.isAttachedToWindow) return
                // May be null, in which case the sticks show 0 and the dials receive null.
                val r = s.air.rcCalReading()
                leftStick.set(RcCalRules.percent(r?.leftH), RcCalRules.percent(r?.leftV))
                rightStick.set(RcCalRules.percent(r?.rightH), RcCalRules.percent(r?.rightV))
                leftDial.set(r?.leftDial); rightDial.set(r?.rightDial)
                // Its return value is unused, because render does its own change check.
                s.step(r)
                if (s.timedOut) {
                    s.timedOut = false
                    Toast.makeText(ctx, RcCalRules.TIME_OUT, Toast.LENGTH_LONG).show()
                }
                // Each error is shown once, since it is cleared before the toast.
                s.error?.let { it0 -> s.error = null; Toast.makeText(ctx, "Calibration didn't go on: $it0", Toast.LENGTH_LONG).show() }
                render()
                // The next poll is queued only after this one has finished.
                handler.postDelayed(this, 50)
            }
        }
        root.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            // Attaching starts polling and detaching removes the pending poll, so a page attached
            // again resumes.
            override fun onViewAttachedToWindow(v: View) { handler.post(tick) }
            override fun onViewDetachedFromWindow(v: View) { handler.removeCallbacks(tick) }
        })

        // Draws once before the first poll so the page is not blank while it waits to be attached.
        render()

        // The tip is process-wide: later pages and Sessions in the same process skip it.
        if (!tipShown) {
            tipShown = true
            AlertDialog.Builder(ctx)
                .setMessage(RcCalRules.TIP)
                .setPositiveButton("OK", null)
                .showFull()
        }
        return root
    }
}
