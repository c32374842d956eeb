package au.com.welvetro.mccsync

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView

/**
 * The helm's light and dark themes.
 *   light — white page, near-ink text, cool grey neutrals
 *   dark  — black page, pale text, blue-grey neutrals
 * The stored mode is "light", "dark" or "system" (follow the OS night mode).
 * The mode is also pushed to web pages through [deskJs].
 *
 * Layout colours are fixed at inflate time, so [recolor] walks a view tree and
 * repaints the known backgrounds and text colours for the current mode.
 */
object HelmTheme {
    const val PREFS = "ui"
    const val KEY = "theme"
    val MODES = listOf("light" to "Light", "dark" to "Dark")

    /**
     * Unset means "system".
     */
    fun mode(ctx: Context): String = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "system") ?: "system"
    fun setMode(ctx: Context, m: String) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, m).apply()
    /**
     * Anything other than "dark" or "light", including "system" and unknown strings, follows the
     * OS night flag.
     */
    fun isDark(mode: String, systemNight: Boolean): Boolean = when (mode) { "dark" -> true; "light" -> false; else -> systemNight }

    private const val DK_BG = 0xFF000000.toInt()
    private const val DK_INK = 0xFFF2F5F7.toInt()
    private const val DK_MU = 0xFFA9B7C2.toInt()
    private const val DK_LINE = 0xFF5A6470.toInt()
    private const val LT_BG = 0xFFFFFFFF.toInt()
    private const val LT_INK = 0xFF0A1620.toInt()
    private const val LT_MU = 0xFF4A5866.toInt()
    private const val LT_LINE = 0xFF9AA6B2.toInt()

    /**
     * Only resolve() changes this. Every colour getter, deskJs and webWord read it, so resolve
     * first.
     */
    @Volatile var dark = false; private set
    /** Call in onCreate/onResume. Returns whether the helm is dark now. */
    fun resolve(ctx: Context): Boolean {
        // UI_MODE_NIGHT_UNDEFINED counts as not night.
        val sys = (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        dark = isDark(mode(ctx), sys); return dark
    }

    // Colours for the current mode.
    val bg: Int get() = if (dark) DK_BG else LT_BG
    val surface: Int get() = if (dark) 0xFF1E2329.toInt() else 0xFFF1F3F5.toInt()
    val ink: Int get() = if (dark) DK_INK else LT_INK
    val muted: Int get() = if (dark) DK_MU else LT_MU
    val line: Int get() = if (dark) DK_LINE else LT_LINE
    val card: Int get() = if (dark) 0xFF14181C.toInt() else 0xFFF6F7F9.toInt()
    /**
     * Alpha 0xCC is 204/255, about 80%; 0xE6 is 230/255, about 90%.
     */
    val glass: Int get() = if (dark) 0xCC000000.toInt() else 0xE6FFFFFF.toInt()
    /**
     * Alpha 0x40 is about 25%; 0x26 is about 15%.
     */
    val faint: Int get() = if (dark) 0x40FFFFFF else 0x26000000

    /** Walk a tree, repainting colours fixed at inflate time:
     *  - ColorDrawable backgrounds at the two known light page colours, with the
     *    original colour kept in a tag.
     *  - TextViews (not plain buttons) at black, the near-black inks and the greys
     *    the layouts use, again by the original colour kept in a tag. Other text
     *    colours are left alone. */
    fun recolor(v: View) {
        // --- backgrounds ---
        (v.background as? ColorDrawable)?.let { cd ->
            val orig = (v.getTag(au.com.welvetro.mccsync.R.id.orig_bg) as? Int) ?: cd.color.also { v.setTag(au.com.welvetro.mccsync.R.id.orig_bg, it) }
            // The tag keeps the inflate-time colour. After repainting, cd.color holds bg, so a
            // second recolor after a toggle still matches the original.
            if (orig == 0xFFE9EDF1.toInt() || orig == 0xFFFFFFFF.toInt()) v.setBackgroundColor(bg)
        }
        // --- text ---
        if (v is TextView && (v !is Button || v is CompoundButton)) {
            // Same as the background: match on the original, not the current colour, or a dark
            // repaint would never switch back to light.
            val orig = (v.getTag(au.com.welvetro.mccsync.R.id.orig_text) as? Int) ?: v.currentTextColor.also { v.setTag(au.com.welvetro.mccsync.R.id.orig_text, it) }
            when (orig) {
                0xFF000000.toInt(), 0xFF0A1620.toInt(), 0xFF111111.toInt() -> v.setTextColor(ink)
                0xFF333333.toInt(), 0xFF444444.toInt(), 0xFF4A5866.toInt(), 0xFF666666.toInt() -> v.setTextColor(muted)
            }
            // hints follow the muted colour too
            (v as? EditText)?.setHintTextColor(muted)
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) recolor(v.getChildAt(i))
    }

    /**
     * Flips what is shown now, so from "system" it stores the explicit opposite of the OS setting.
     */
    fun toggle(ctx: Context) { setMode(ctx, if (dark) "light" else "dark"); resolve(ctx) }

    fun deskWord(): String = if (dark) "night" else "day"

    /** Script for a web page: stores the theme preference in localStorage and
     *  stamps it on the document; errors are swallowed. */
    fun deskJs(): String = "(function(){try{var m='${deskWord()}';localStorage.setItem('welvetroJobDeskThemePreference',m);" +
        "[document.documentElement,document.body].forEach(function(e){if(e){e.setAttribute('data-desk-theme',m);e.setAttribute('data-desk-theme-preference',m);}});" +
        // the airspace page's own key and attribute
        "localStorage.setItem('welvetroAirspaceTheme','${webWord()}');document.documentElement.setAttribute('data-theme','${webWord()}');" +
        "}catch(e){}})()"

    /** Resolve the mode, set the activity's theme, paint the window background
     *  and re-weight the fonts of the whole window. */
    fun applyTo(a: Activity) {
        // setTheme takes effect only for views inflated after it, so call this before
        // setContentView.
        a.setTheme(if (resolve(a)) au.com.welvetro.mccsync.R.style.AppThemeDark else au.com.welvetro.mccsync.R.style.AppTheme)
        try { a.window.decorView.setBackgroundColor(bg) } catch (_: Throwable) {}
        try { HelmFont.follow(a.window.decorView) } catch (_: Throwable) {}
    }

    /**
     * The airspace page's word for the mode; the desk page gets deskWord() instead.
     */
    fun webWord(): String = if (dark) "dark" else "light"
}
