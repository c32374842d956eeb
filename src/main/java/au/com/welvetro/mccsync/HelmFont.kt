package au.com.welvetro.mccsync

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * Helm type: the bundled Montserrat variable font, asked at the weight each view needs.
 *
 * On API 26+ the wght axis is set per weight; older devices get the font at its default
 * weight. If the asset cannot be loaded, the platform default (bold from 600 up) stands in.
 */
object HelmFont {
    private const val PATH = "fonts/Montserrat-wght.ttf"
    /**
     * Only touched inside the synchronized of(), so each weight's face is built once per process.
     */
    private val cache = HashMap<Int, Typeface>()

    /** The face at a weight, cached per weight. */
    @Synchronized
    fun of(ctx: Context, weight: Int): Typeface {
        cache[weight]?.let { return it }
        val made = try {
            if (Build.VERSION.SDK_INT >= 26) Typeface.Builder(ctx.applicationContext.assets, PATH)
                .setFontVariationSettings("'wght' $weight").build() ?: Typeface.DEFAULT
            else Typeface.createFromAsset(ctx.applicationContext.assets, PATH)
        } catch (_: Throwable) { if (weight >= 600) Typeface.DEFAULT_BOLD else Typeface.DEFAULT }
        // Fallback faces are cached too, so a failed load is not retried for that weight.
        cache[weight] = made
        return made
    }

    // Per view tags: DONE marks a view already given its weight (reset() clears it
    // so a later apply corrects the view); a view tagged FLIGHT is only touched
    // by a flight apply.
    private const val DONE = 0x0C0C_0F01
    // SCALED marks a view whose text a flight apply has already scaled; reset() keeps it.
    private const val SCALED = 0x0C0C_0F03
    const val FLIGHT = 0x0C0C_0F02
    const val FLIGHT_SCALE = 0.9f // text size factor for views re-weighted in flight

    /** Re-weight every TextView in the tree; a flight apply also scales the
     *  text by [FLIGHT_SCALE], once. Idempotent. */
    fun apply(v: View, flight: Int? = null) {
        // Returning here also skips the children, so a whole FLIGHT-tagged subtree waits for a
        // flight apply.
        if (flight == null && v.getTag(FLIGHT) != null) return // flight views are left to flight applies
        if (v is TextView && v.getTag(DONE) == null) {
            // Views built bold stay bold.
            val bold = v.typeface?.isBold == true
            v.typeface = of(v.context, flight ?: (if (bold) 700 else 500))
            // Runs only while SCALED is unset, so the size shrinks once per view: 20px becomes 18px.
            flight?.let {
                if (v.getTag(SCALED) == null) {
                    v.setTextSize(TypedValue.COMPLEX_UNIT_PX, v.textSize * FLIGHT_SCALE)
                    v.setTag(SCALED, true)
                }
            }
            v.setTag(DONE, true)
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) apply(v.getChildAt(i), flight)
    }

    /** apply() now, and again on every global layout of the root, so views
     *  added later get their weight too. */
    fun follow(root: View, flight: Int? = null) {
        apply(root, flight)
        // Each follow() adds another listener, and every global layout walks the whole tree again;
        // marked TextViews are skipped.
        root.viewTreeObserver.addOnGlobalLayoutListener { apply(root, flight) }
    }

    /** Set one view's weight explicitly and mark it so apply/follow leave it alone. */
    fun keep(t: TextView, weight: Int) { t.typeface = of(t.context, weight); t.setTag(DONE, true) }

    /** Forget the mark so a later apply re-weights the view. */
    fun reset(t: TextView) { t.setTag(DONE, null) }
}
