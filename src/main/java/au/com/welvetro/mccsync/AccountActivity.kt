/*
 * Builds the Settings screen in code: onCreate makes a fixed header with a back button, a divider
 * and a scrolling body, and each onResume refills that body through draw. draw reads the account
 * name from GeoWords and shows either that name with a Sign out button or a tappable Sign In row,
 * followed by three navigation rows. The sign-in and sign-out callbacks post to the main-thread
 * handler, show a toast and call draw again, so the body shows the latest account state. The
 * window is marked secure and made fullscreen again whenever it regains focus.
 */
package au.com.welvetro.mccsync

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.manager.account.UserAccountManager
import kotlin.math.roundToInt

/** The Settings screen: the signed-in DJI account (or Sign In), and plain rows
 *  (into the flight record, into About), under a fixed header. */
class AccountActivity : FragmentActivity() {

    /**
     * Set in onCreate and emptied and refilled by draw; the onCreate-before-onResume lifecycle
     * order makes sure it exists before draw first runs.
     */
    private lateinit var body: LinearLayout
    /**
     * Result callbacks post through this handler so toasts and view rebuilding happen on the main
     * thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private val density get() = resources.displayMetrics.density
    /**
     * Converts dp to whole pixels by rounding, for example px(40) at density 2.75 gives 110.
     */
    private fun px(v: Int) = (v * density).roundToInt()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate, the point at which Android expects an
        // activity's theme to be set.
        HelmTheme.applyTo(this)
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and display on non-secure screens, so the account name
        // shown here is not captured.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE,
        )
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(HelmTheme.bg)
        }
        // The 60dp header is a FrameLayout, so the centred title fills its whole width and the
        // back button sits on top of it at the start edge.
        root.addView(
            FrameLayout(this).apply {
                addView(
                    TextView(this@AccountActivity).apply {
                        text = "Settings"; textSize = 18f; setTypeface(typeface, Typeface.BOLD)
                        setTextColor(HelmTheme.ink); gravity = Gravity.CENTER
                    },
                    FrameLayout.LayoutParams(-1, -1),
                )
                addView(
                    CockpitUi.backButton(this@AccountActivity, density) { finish() },
                    FrameLayout.LayoutParams(-2, px(40), Gravity.START or Gravity.CENTER_VERTICAL)
                        .apply { marginStart = px(12) },
                )
            },
            LinearLayout.LayoutParams(-1, px(60)),
        )
        root.addView(line())
        body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // A height of 0 with weight 1 lets the scroll view take all the space below the header and
        // divider.
        root.addView(ScrollView(this).apply { addView(body) }, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
    }

    override fun onResume() {
        // draw runs on every resume, so coming back from the sign-in flow or another screen shows
        // the current account.
        super.onResume(); Fullscreen.on(this); draw()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Fullscreen is applied again whenever focus returns, for example after a dialog closes.
        if (hasFocus) Fullscreen.on(this)
    }

    private fun line(): View = View(this).apply {
        setBackgroundColor(HelmTheme.line)
        // The divider is kept at least one pixel tall: at density 0.4, px(1) rounds to 0 and is
        // raised to 1.
        layoutParams = LinearLayout.LayoutParams(-1, 1.coerceAtLeast(px(1)))
    }

    private fun draw() {
        // Clears the earlier rows so that repeated calls to draw replace the content instead of
        // adding to it.
        body.removeAllViews()
        // A null account means nobody is signed in and picks the Sign In layout; otherwise the
        // name is shown with a Sign out button.
        val account = GeoWords.account()

        // The signed-in identity — icon, who, sign out.
        body.addView(
            LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(px(24), px(16), px(24), px(16))
                addView(
                    ImageView(this@AccountActivity).apply {
                        setImageDrawable(P2Icon(P2Icon.Kind.PERSON, HelmTheme.muted, px(36)))
                        scaleType = ImageView.ScaleType.CENTER
                        background = GradientDrawable().apply {
                            shape = GradientDrawable.OVAL; setColor(HelmTheme.card)
                            setStroke(px(1).coerceAtLeast(1), HelmTheme.line)
                        }
                    },
                    LinearLayout.LayoutParams(px(64), px(64)).apply { marginEnd = px(16) },
                )
                addView(
                    TextView(this@AccountActivity).apply { text = account ?: "Sign In"; textSize = 17f; setTypeface(typeface, Typeface.BOLD); setTextColor(HelmTheme.ink) },
                    LinearLayout.LayoutParams(0, -2, 1f),
                )
                if (account != null) {
                    addView(
                        Button(this@AccountActivity).apply {
                            text = "Sign out"; textSize = 14f
                            CockpitUi.style(this, CockpitUi.Kind.SECONDARY, density)
                            setOnClickListener {
                                AlertDialog.Builder(this@AccountActivity)
                                    .setMessage("Sign out of your DJI account on this controller?")
                                    .setPositiveButton("Sign out") { _, _ ->
                                        GeoWords.signOut { ok -> main.post { say(if (ok) "Signed out of DJI." else "DJI didn't sign out. Try again."); draw() } }
                                    }
                                    .setNegativeButton("Cancel", null).showFull()
                            }
                        },
                        LinearLayout.LayoutParams(-2, px(40)),
                    )
                }
                // Only the signed-out identity row is clickable, and a tap anywhere on it starts
                // sign-in.
                if (account == null) setOnClickListener { signIn() }
            },
        )
        body.addView(line())

        drawRow("GEO Zones") { startActivity(Intent(this, GeoActivity::class.java)) }
        drawRow("Flight Record") { startActivity(Intent(this, RecordsActivity::class.java)) }
        drawRow("About Helm") { startActivity(Intent(this, AboutActivity::class.java)) }
    }

    private fun drawRow(label: String, onClick: () -> Unit) {
        body.addView(
            LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(px(24), 0, px(20), 0)
                // The whole 56dp row takes the tap, not just its label.
                setOnClickListener { onClick() }
                addView(
                    TextView(this@AccountActivity).apply { text = label; textSize = 17f; setTextColor(HelmTheme.ink) },
                    LinearLayout.LayoutParams(0, -2, 1f),
                )
                addView(TextView(this@AccountActivity).apply { text = "›"; textSize = 22f; setTextColor(HelmTheme.muted) })
            },
            LinearLayout.LayoutParams(-1, px(56)),
        )
        body.addView(line())
    }

    private fun signIn() {
        (application as App).startDji()
        // Any Throwable from opening the SDK sign-in is caught and only shown as a toast; draw is
        // not called because the account state did not change.
        try {
            UserAccountManager.getInstance().logInDJIUserAccount(this, false, object : CommonCallbacks.CompletionCallback {
                override fun onSuccess() { main.post { say("Signed in to DJI."); draw() } }
                override fun onFailure(error: IDJIError) { main.post { say("Not signed in to DJI."); draw() } }
            })
        } catch (e: Throwable) { say("DJI's sign-in couldn't open on this controller.") }
    }

    private fun say(t: String) = Toast.makeText(this, t, Toast.LENGTH_LONG).show()
}
