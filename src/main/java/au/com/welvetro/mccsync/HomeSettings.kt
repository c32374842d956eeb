package au.com.welvetro.mccsync

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import kotlin.math.roundToInt

/** Adds the app-wide settings cog beside the theme toggle in the home screen top bar. */
object HomeSettings {

    /** Tag identifying our cog, so mounting again doesn't add a duplicate. */
    const val TAG = "home-settings"

    /** Theme toggle icon for the current theme, 26dp in size. */
    fun themeIcon(activity: Activity): ThemeIcon {
        val density = activity.resources.displayMetrics.density
        // Truncates rather than rounds, so 26dp at density 2.75 gives 71 px, not 72.
        return ThemeIcon(HelmTheme.dark, 0xFFF5217F.toInt(), (26 * density).toInt())
    }

    /** Mount the cog into [activity]'s top bar, right after `R.id.themeButton`. Returns null if the
     *  button or its bar can't be found. */
    fun mount(activity: Activity, open: () -> Unit): MapButton? {
        val theme = activity.findViewById<View>(R.id.themeButton) ?: return null
        // The cog is inserted by index and uses LinearLayout params, so a toggle whose parent is
        // any other layout type gets no cog.
        val bar = theme.parent as? LinearLayout ?: return null
        // Don't double-add if somehow called twice.
        val existing = bar.findViewWithTag<View>(TAG)
        // A view carrying the tag that is not a MapButton is left alone, and a second cog is still
        // added.
        if (existing is MapButton) {
            return existing
        }
        val density = activity.resources.displayMetrics.density
        val cog =
                MapButton(activity, "Settings").apply {
                    text = "•••"              // three U+2022 bullets
                    bgColor = android.graphics.Color.TRANSPARENT   // sits on the bar, like the theme toggle
                    tag = TAG
                    setOnClickListener { open() }
                }
        // Index + 1 puts the cog directly after the toggle. At density 3 it is 108 × 96 px.
        bar.addView(cog, bar.indexOfChild(theme) + 1, LinearLayout.LayoutParams(
            (36 * density).roundToInt(),
            (32 * density).roundToInt()
        ).apply { gravity = Gravity.CENTER_VERTICAL })
        return cog
    }

    /** Opens the settings dialog with the current controller and stick mode. [changed] fires when a
     *  setting changes. */
    fun open(activity: Activity, changed: () -> Unit = {}) {
        // Throws ClassCastException if the application object is not an App.
        val app = activity.applicationContext as App
        val st = app.aircraft.state()
        SettingsDialog.show(
                activity,
                Controls.controllerName(st.rcType),
                Controls.stickMode(st.stickMode),
                true,
        ) { changed() }
    }
}
