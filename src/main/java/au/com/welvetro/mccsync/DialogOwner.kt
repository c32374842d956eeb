package au.com.welvetro.mccsync

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.util.Log

/**
 * Decides whether a dialog is shown now, deferred, or skipped, from the owning Activity's state.
 */
object DialogOwner {
    const val SHOW = 0
    const val DEFER = 1
    const val SKIP = 2

    fun log(t: String) { runCatching { Log.w("HelmDialog", t) } }

    // Unknown state (either flag null): show. Finishing or destroyed: skip. Otherwise defer
    // until there is a window.
    fun decide(finishing: Boolean?, destroyed: Boolean?, hasWindow: Boolean): Int {
        // If the state is unknown, the dialog is shown rather than silently dropped.
        if (finishing == null || destroyed == null) return SHOW
        return when {
            // Skip is checked before the window, so a finishing Activity never defers.
            finishing || destroyed -> SKIP
            !hasWindow -> DEFER
            else -> SHOW
        }
    }

    // Unwraps ContextWrappers until an Activity is found; null if there is none.
    tailrec fun activity(c: Context?): Activity? =
        if (c is Activity) c else (c as? ContextWrapper)?.baseContext?.let(::activity)
}
