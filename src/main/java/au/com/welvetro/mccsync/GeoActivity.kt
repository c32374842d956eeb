/*
 * Builds a screen for DJI GEO zones: DJI account sign-in and sign-out, the connected aircraft's
 * unlock licences with on/off switches, a licence download, and the GEO database name with an
 * update button. The whole view tree is rebuilt by draw() from three fields (licences, dbLine,
 * note) plus connection, motor and account state read fresh on each pass. Results from GeoWords
 * and the DJI SDK arrive in callbacks that post onto the main handler, update a field, then
 * redraw. Every change to the aircraft is checked against motor state twice: once when the control
 * is drawn, which enables or disables it, and again when it is used. The database listener is
 * added in onCreate and removed, together with any pending posts, in onDestroy.
 */
package au.com.welvetro.mccsync

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import androidx.fragment.app.FragmentActivity
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.manager.account.UserAccountManager
import dji.v5.manager.aircraft.flysafe.FlySafeDatabaseListener
import dji.v5.manager.aircraft.flysafe.FlySafeDatabaseState
import dji.v5.manager.aircraft.flysafe.FlyZoneManager
import dji.v5.manager.aircraft.flysafe.info.FlySafeDatabaseInfo
import kotlin.math.roundToInt

/**
 * GEO zones: DJI account sign-in, the aircraft's unlock licences and the
 * GEO database. Licences and the database change only with the motors off.
 */
class GeoActivity : FragmentActivity() {

    /**
     * Every callback result goes through this main-looper handler, so the state fields and views
     * are only touched on the UI thread; onDestroy empties its queue.
     */
    private val main = Handler(Looper.getMainLooper())
    override fun onCreate(savedInstanceState: Bundle?) {
        (application as App).startDji()
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays, which matters
        // because the screen shows the signed-in account.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // root is lateinit and draw() starts by clearing it, so it must be assigned before the
        // first draw() below.
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(20), px(14), px(20), px(20))
        }
        setContentView(ScrollView(this).apply {
            setBackgroundColor(Color.WHITE)
            isFillViewport = true
            addView(root)
        })
        // The listener and the licence read start before the first draw, which therefore shows the
        // "Reading the aircraft's licences..." text because licences is still null.
        watchDatabase()
        readLicences()
        draw()
    }

    override fun onResume() {
        super.onResume()
        Fullscreen.on(this)
        // draw() reads connection, motor and account state on every pass, so redrawing here picks
        // up changes made while the screen was hidden.
        draw()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Fullscreen is reapplied whenever focus returns, for example after DJI's sign-in page
        // closes.
        if (hasFocus) Fullscreen.on(this)
    }

    /** Motors off, and that we can see it. Unknown is not off. */
    private fun motorsOff(): Boolean = try {
        // Any exception from the state read counts as motors not off, so controls end up disabled
        // rather than enabled.
        val s = (application as App).aircraft.state()
        s.connected && !s.motorsOn
    } catch (_: Throwable) { false }

    private fun connected(): Boolean = try {
        (application as App).aircraft.state().connected
    } catch (_: Throwable) { false }

    /**
     * Checks motor state when the action runs, not when the screen was drawn, because the motors
     * may have started since the last draw() set the button's enabled state.
     */
    private fun ifMotorsOff(go: () -> Unit) {
        if (motorsOff()) go() else say(
            "Turn the motors off first. Licences and the GEO database change " +
                "only with the motors off."
        )
    }

    // -- The state -----------------------------------------------------------

    private var licences: List<GeoWords.Licence>? = null
    /**
     * Stays null until the database listener reports a usable line; draw() then shows a
     * placeholder.
     */
    private var dbLine: String? = null
    /**
     * The latest status message; a blank note is not shown.
     */
    private var note = ""

    /**
     * Replaces the note and rebuilds the whole screen, so it must run on the main thread; callers
     * inside callbacks post to main first.
     */
    fun say(t: String) {
        note = t
        draw()
    }

    private fun readLicences() {
        // Whichever thread the callback runs on, the list is stored and drawn on the main thread.
        GeoWords.licences { list ->
            main.post {
                licences = list
                draw()
            }
        }
    }

    /**
     * lazy gives one listener instance, so the object removed in onDestroy is the same one added
     * in watchDatabase.
     */
    private val dbListener by lazy {
        object : FlySafeDatabaseListener {
            override fun onFlySafeDatabaseInfoUpdate(
                info: FlySafeDatabaseInfo?
            ) {
                // A null info, or a null line from databaseLine, keeps whatever line was shown
                // before.
                if (info == null) return
                val line = GeoWords.databaseLine(
                    info.databaseName,
                    info.databaseTimeStamp,
                    info.component?.name,
                )
                main.post {
                    if (line != null) {
                        dbLine = line
                        draw()
                    }
                }
            }

            /**
             * Only info updates change the display; state updates are ignored.
             */
            override fun onFlySafeDatabaseStateUpdate(
                state: FlySafeDatabaseState?
            ) {
            }
        }
    }

    private fun watchDatabase() {
        // If registration throws, the screen keeps the "hasn't said" placeholder.
        try {
            FlyZoneManager.getInstance()
                .addFlySafeDatabaseListener(dbListener)
        } catch (_: Throwable) {
        }
    }

    override fun onDestroy() {
        try {
            FlyZoneManager.getInstance()
                .removeFlySafeDatabaseListener(dbListener)
        } catch (_: Throwable) {}
        // Drops posts still queued, so no callback can redraw after the activity is destroyed.
        main.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    // -- The layout ----------------------------------------------------------

    private lateinit var root: LinearLayout
    private val density get() = resources.displayMetrics.density
    /**
     * Converts dp to pixels and rounds, e.g. px(20) at density 2.75 gives 55.
     */
    private fun px(v: Int) = (v * density).roundToInt()

    fun draw() {
        // Each call discards every view and rebuilds from current state, so the order of the calls
        // below is the order on screen.
        root.removeAllViews()

        root.addView(LinearLayout(root.context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(CockpitUi.backButton(context, density) { finish() })
            addView(TextView(context).apply {
                text = "GEO zones"
                textSize = 26f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(0xFF0A1620.toInt())
                setPadding(px(14), 0, 0, 0)
            })
        })

        text(
            "Unlocking a DJI GEO zone is not an airspace approval. You still need " +
                "any CASA approval the airspace requires.",
            15f, 0xFF0A1620.toInt(), bold = true,
        )
        if (note.isNotBlank()) text(note, 14f, 0xFF8A5A00.toInt())

        // -- Account -------------------------------------------------------
        head("DJI account")
        // Read on every draw, so the redraw that say() triggers after sign-in or sign-out shows
        // the new account.
        val acct = GeoWords.account()
        if (acct != null) {
            text("Signed in as $acct", 15f, 0xFF0A1620.toInt())
            button("Sign out of DJI", CockpitUi.Kind.SECONDARY) {
                GeoWords.signOut { ok ->
                    main.post { say(if (ok) "Signed out of DJI." else "DJI didn't sign out. Try again.") }
                }
            }
        } else {
            text(
                "Sign in with your DJI account to download your unlock licences. " +
                    "The sign-in is DJI's own page.",
                14f, RoutesActivity.MUTED,
            )
            button("Sign in to DJI", CockpitUi.Kind.PRIMARY) {
                try {
                    UserAccountManager.getInstance()
                        .logInDJIUserAccount(
                            this,
                            false,
                            object : CommonCallbacks.CompletionCallback {
                                override fun onSuccess() {
                                    main.post { say("Signed in to DJI.") }
                                }

                                override fun onFailure(error: IDJIError) {
                                    main.post { say("Not signed in to DJI.") }
                                }
                            },
                        )
                } catch (_: Throwable) {
                    say("DJI's sign-in couldn't open on this controller.")
                }
            }
        }

        // -- Unlock licences -------------------------------------------------
        head("Unlock licences")
        // With no connection the cached licence list is not shown, and there is no download or
        // switch.
        if (!connected()) {
            text("Turn on the aircraft to see and change its unlock licences.", 14f, RoutesActivity.MUTED)
        } else {
            // Captured once per draw and used for the notice, the switches and the download
            // button.
            val off = motorsOff()
            if (!off) {
                text(
                    "Licences can be changed only with the motors off.",
                    14f, 0xFF8A5A00.toInt(),
                )
            }
            // null means the read has not answered yet; an empty list means it answered with no
            // licences.
            when (val l = licences) {
                null -> text("Reading the aircraft's licences...", 14f, RoutesActivity.MUTED)
                else -> if (l.isEmpty()) {
                    text("No unlock licences on this aircraft.", 14f, RoutesActivity.MUTED)
                } else {
                    l.forEach { lic ->
                        val card = LinearLayout(root.context).apply {
                            orientation = LinearLayout.VERTICAL
                            setPadding(px(14), px(10), px(14), px(10))
                            background = GradientDrawable().apply {
                                cornerRadius = 12f * density
                                setColor(0xFFF2F5F7.toInt())
                            }
                        }
                        card.addView(TextView(root.context).apply {
                            text = lic.title
                            textSize = 16f
                            setTypeface(typeface, Typeface.BOLD)
                            setTextColor(0xFF0A1620.toInt())
                        })
                        card.addView(TextView(root.context).apply {
                            text = lic.detail
                            textSize = 13f
                            setTextColor(RoutesActivity.MUTED)
                        })
                        card.addView(Switch(root.context).apply {
                            text = if (lic.valid) "On" else "Expired or not yet valid"
                            textSize = 14f
                            setTextColor(0xFF0A1620.toInt())
                            // isChecked is set before the listener is attached, so showing the
                            // current state does not send a change to the aircraft.
                            isChecked = lic.enabled
                            // An expired or not-yet-valid licence cannot be toggled, and no
                            // licence can be toggled while the motors run.
                            isEnabled = off && lic.valid
                            setOnCheckedChangeListener { btn, checked ->
                                if (!motorsOff()) {
                                    // If the motors started after drawing, the toggle is reverted
                                    // and ifMotorsOff, whose check fails again, shows the
                                    // motors-off message.
                                    btn.isChecked = !checked
                                    ifMotorsOff {}
                                    return@setOnCheckedChangeListener
                                }
                                // The licences are re-read whether or not the change worked, so
                                // the next draw shows the aircraft's actual state.
                                GeoWords.setEnabled(lic.id, checked) { ok ->
                                    main.post {
                                        readLicences()
                                        say(
                                            when {
                                                !ok -> "The licence didn't change."
                                                checked -> "Licence on."
                                                else -> "Licence off."
                                            }
                                        )
                                    }
                                }
                            }
                        })
                        root.addView(
                            card,
                            LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                            ).apply { topMargin = px(8) },
                        )
                    }
                }
            }
            // Downloading is offered only when signed in; the button is disabled while the motors
            // run.
            if (acct != null) {
                button(
                    "Download my licences and send them to the aircraft",
                    CockpitUi.Kind.SECONDARY, enabled = off,
                ) {
                    ifMotorsOff {
                        say("Downloading from DJI...")
                        // Whatever message GeoWords returns is shown, and the licences are re-read
                        // to show what was pushed.
                        GeoWords.downloadAndPush { msg -> main.post { readLicences(); say(msg) } }
                    }
                }
            }
        }

        // -- GEO database --------------------------------------------------
        head("GEO database")
        text(dbLine ?: "DJI hasn't said which database is on this controller yet.", 14f, 0xFF0A1620.toInt())
        // The update button appears only with an aircraft connected; its enabled state is taken
        // when the screen is drawn.
        if (connected()) {
            button(
                "Update the aircraft's GEO database",
                CockpitUi.Kind.SECONDARY, enabled = motorsOff(),
            ) {
                ifMotorsOff {
                    say("Updating the aircraft's GEO database...")
                    GeoWords.pushDatabase { msg -> main.post { say(msg) } }
                }
            }
        }
    }

    /**
     * Section heading, with extra top padding to separate it from the section above.
     */
    private fun head(t: String) {
        root.addView(TextView(this).apply {
            text = t
            textSize = 18f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(0xFF0A1620.toInt())
            setPadding(0, px(18), 0, px(4))
        })
    }

    private fun text(t: String, size: Float, color: Int, bold: Boolean = false) {
        root.addView(TextView(this).apply {
            text = t
            textSize = size
            setTextColor(color)
            if (bold) setTypeface(typeface, Typeface.BOLD)
            setPadding(0, px(4), 0, px(4))
        })
    }

    /**
     * Appends a button of fixed 44 dp height; enabled is applied through CockpitUi.enable, and the
     * click runs go.
     */
    private fun button(
        t: String,
        kind: CockpitUi.Kind,
        enabled: Boolean = true,
        go: () -> Unit,
    ) {
        root.addView(
            Button(this).apply {
                text = t
                textSize = 15f
                CockpitUi.style(this, kind, density)
                CockpitUi.enable(this, enabled)
                setOnClickListener { go() }
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                px(44),
            ).apply { topMargin = px(6) },
        )
    }
}
