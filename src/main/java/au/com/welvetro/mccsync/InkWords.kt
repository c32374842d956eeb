package au.com.welvetro.mccsync

import android.view.View

/** Keeps the words of a screen in the theme's ink: views added after inflation are repainted
 *  by [HelmTheme.recolor] on every layout pass. */
object InkWords {
    /** Installs once per root (tagged [R.id.ink_words]). Best-effort: failures are swallowed. */
    fun install(root: View) {
        if (root.getTag(R.id.ink_words) != null) return
        root.setTag(R.id.ink_words, true)
        root.viewTreeObserver.addOnGlobalLayoutListener {
            try { HelmTheme.recolor(root) } catch (_: Throwable) {}
        }
    }
}
