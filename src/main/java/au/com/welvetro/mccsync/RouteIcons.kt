package au.com.welvetro.mccsync

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

// Per-method route-icon resources, drawn as tinted drawables so they take
// the caller's colour.
object RouteIcons {
    // Method name → icon asset name.
    private val NAMES = mapOf(
        "area" to "area",
        "oblique" to "oblique",
        "linear" to "linear",
        "orbit" to "orbit",
        "facade" to "facade",
        "waypoint" to "waypoint",
        "imported" to "import", // the "imported" method uses the import icon
    )

    /** The icon asset name for a method, or null when the method has none. */
    fun name(type: String?): String? = NAMES[type?.trim()?.lowercase()]

    /**
     * Goes through name(), so the "imported" method resolves to route_import, and case and
     * surrounding spaces are ignored.
     */
    private fun res(type: String?): Int? = when (name(type)) {
        "area" -> R.drawable.route_area
        "oblique" -> R.drawable.route_oblique
        "linear" -> R.drawable.route_linear
        "orbit" -> R.drawable.route_orbit
        "facade" -> R.drawable.route_facade
        "waypoint" -> R.drawable.route_waypoint
        "import" -> R.drawable.route_import
        else -> null
    }

    /**
     * The icon for a method tinted [colour], sized to [sizePx] square, for
     * an ImageView or a TextView Start/End drawable; null when the method
     * has no icon.
     */
    fun drawable(ctx: Context, type: String?, colour: Int, sizePx: Int): Drawable? =
        res(type)?.let { ContextCompat.getDrawable(ctx, it)?.mutate()?.apply {
            // mutate() keeps this tint from changing other users of the same drawable resource.
            setTint(colour)
            // Bounds are set here because a drawable used as a TextView compound drawable is drawn
            // at its bounds.
            setBounds(0, 0, sizePx, sizePx)
        } }
}
