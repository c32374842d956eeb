package au.com.welvetro.mccsync

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Rect
import android.os.Build
import android.util.Log
import android.view.View
import android.view.WindowManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Shows the builder's dialog full screen, through [Fullscreen.show].
 */
fun AlertDialog.Builder.showFull(): AlertDialog = Fullscreen.show(this)

/**
 * Fullscreen app: draw behind the status and navigation bars, keep them hidden.
 */
object Fullscreen {
    /** Below API 30, the bars are also kept hidden with the old system UI flags. */
    @Volatile
    var legacyBars = Build.VERSION.SDK_INT < Build.VERSION_CODES.R

    /** Hide them again and keep them that way. */
    fun keepBarsHidden(a: Activity) {
        val decor = a.window?.decorView ?: return
        // Writes only when a flag is missing, so a repeated call leaves the view as it is.
        if (decor.systemUiVisibility and LEGACY_FLAGS != LEGACY_FLAGS) {
            decor.systemUiVisibility = decor.systemUiVisibility or LEGACY_FLAGS
        }
        // The posted re-hide calls back in here; this tag makes that call only re-apply the flags.
        if (decor.getTag(TAG_BARS) != null) return   // one listener per window
        decor.setTag(TAG_BARS, true)
        decor.setOnSystemUiVisibilityChangeListener { visibility ->
            // Bars came back while the window has focus: hide them again on the next frame.
            if (barsBack(visibility) && decor.hasWindowFocus()) {
                // By the next frame the activity may be finishing or have lost focus, so both are
                // checked again.
                decor.post {
                    if (!a.isFinishing && decor.hasWindowFocus()) keepBarsHidden(a)
                }
            }
        }
    }

    /** Re-assert immersive fullscreen. Call whenever the window is (re)attached. */
    fun on(a: Activity) {
        val window = a.window ?: return
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // A swipe brings the bars back for a moment; they hide again by themselves.
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        if (legacyBars) keepBarsHidden(a)

        val content = a.findViewById<View>(android.R.id.content) ?: return
        // on() runs at every attach; the tag keeps the insets and layout listeners from stacking
        // up.
        if (content.getTag(TAG) != null) return
        content.setTag(TAG, true)
        // Remember the keyboard's inset on the content view and fit the content to it.
        ViewCompat.setOnApplyWindowInsetsListener(content) { v, insets ->
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            // This only logs; the inset is still stored and the fit below still runs.
            if (keyboardOver && ime > 0) try {
                Log.i("HelmMap", "keyboard over the screen: its $ime px not taken as padding")
            } catch (_: Throwable) {}
            // Stored first because keyboardNow() reads this tag.
            v.setTag(TAG_IME, ime)
            Keyboard.fit(v, keyboardNow(v))
            watchKeyboard(v)
            insets
        }
        // The keyboard is also re-measured on every layout, not only through the insets.
        content.viewTreeObserver.addOnGlobalLayoutListener {
            // This runs on every layout; watchKeyboard() returns at once while a watch is already
            // running or there is no padding.
            Keyboard.fit(content, keyboardNow(content))
            watchKeyboard(content)
        }
        ViewCompat.requestApplyInsets(content)
    }

    private fun visibleBottom(v: View): Int {
        val r = android.graphics.Rect()
        v.getWindowVisibleDisplayFrame(r)
        return r.bottom
    }

    /** What the tag says, interpreted; the keyboard is not always in the insets. */
    private fun keyboardNow(v: View): Int =
        Keyboard.heightFor(
            Build.VERSION.SDK_INT,
            v.getTag(TAG_IME) as? Int ?: 0,
            v.rootView.height,
            visibleBottom(v),
            v.resources.displayMetrics.heightPixels,
        )

    private const val TAG_KB_WATCH = 0x0C0C0004

    /**
     * While the content has bottom padding, re-fit it every [KB_WATCH_MS] ms;
     * stop once the padding is gone or the view is detached.
     */
    fun watchKeyboard(content: View) {
        // One timer chain per view; the tag stays set while a tick is pending.
        if (content.paddingBottom <= 0 || content.getTag(TAG_KB_WATCH) == true) return
        content.setTag(TAG_KB_WATCH, true)
        val tick = object : Runnable {
            override fun run() {
                // Clearing the tag lets a later attach start watching again.
                if (!content.isAttachedToWindow) { content.setTag(TAG_KB_WATCH, null); return }
                Keyboard.fit(content, keyboardNow(content))
                if (content.paddingBottom > 0) content.postDelayed(this, KB_WATCH_MS)
                else content.setTag(TAG_KB_WATCH, null)
            }
        }
        content.postDelayed(tick, KB_WATCH_MS)
    }

    /**
     * Whether the keyboard covers the screen rather than reserving room below it;
     * while it does, its height is not taken as padding.
     */
    @Volatile
    var keyboardOver = false

    /** Push the content above the keyboard; nothing while the keyboard is over the screen. */
    fun imePadding(seen: Int): Int =
        if (keyboardOver) 0 else maxOf(0, seen)

    /** True when either bar is no longer hidden. */
    fun barsBack(visibility: Int) = visibility and HIDE_FLAGS != HIDE_FLAGS

    /**
     * Tag keys must stay distinct. setTag(int, …) rejects keys whose top byte is below 0x02, and
     * 0x0C passes.
     */
    private const val TAG = 0x0C0C0001
    private const val TAG_BARS = 0x0C0C0003
    private const val TAG_IME = 0x0C0C0002

    const val HIDE_FLAGS = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    const val KB_WATCH_MS = 150L
    const val LEGACY_FLAGS = HIDE_FLAGS or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

    /** Gives a dialog's own window the same full-screen treatment as the activity. */
    fun dialog(d: Dialog) {
        val w = d.window ?: return
        WindowCompat.setDecorFitsSystemWindows(w, false)
        // Transparent bars: no scrim behind the status or navigation bar.
        w.statusBarColor = 0
        w.navigationBarColor = 0
        // Let the dialog draw into the cutout's short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            w.attributes = w.attributes.apply {
                layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
        // PAN: the keyboard lifts the panel rather than squashing its fields.
        w.setSoftInputMode(
            (w.attributes.softInputMode and WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE) or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        )
        val controller = WindowInsetsControllerCompat(w, w.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    fun show(b: android.app.AlertDialog.Builder): android.app.AlertDialog {
        val d = b.create()
        showDialog(d)
        return d
    }

    /** For a dialog you have built ([show] is the same, from a builder). */
    fun showDialog(d: Dialog) {
        val owner = DialogOwner.activity(d.context)
        when (DialogOwner.decide(owner?.isFinishing, owner?.isDestroyed, owner?.window?.decorView?.windowToken != null)) {
        // With 1, one retry happens a frame later on the owner's decor view, and only a 0 then
        // shows it. With no owner, nothing is shown or logged.
        1 -> if (owner != null) owner.window?.decorView?.post {
                if (DialogOwner.decide(owner.isFinishing, owner.isDestroyed, owner.window?.decorView?.windowToken != null) == 0) {
                    showDialog(d)
                } else {
                    DialogOwner.log("not shown: no window")
                }
            }
        2 -> DialogOwner.log("not shown: its screen is closed")
        else -> {
            val w = d.window
            // Not focusable while it is being shown and set up.
            w?.setFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            try { d.show() } catch (e: android.view.WindowManager.BadTokenException) {
                DialogOwner.log("refused by Android: ${e.message}") // no surface to talk to
                return
            }
            // Reached only after a successful show(); a refused show returns above.
            Fullscreen.dialog(d)
            // Typeface and ink on the dialog's own window: it draws there, not in the activity's.
            d.window?.decorView?.let { dv -> HelmFont.follow(dv); InkWords.install(dv) }
            w?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        }
        }
    }
}
