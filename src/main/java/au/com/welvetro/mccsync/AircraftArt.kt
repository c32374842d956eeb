package au.com.welvetro.mccsync

import android.app.AlertDialog
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.widget.Toast
import androidx.core.content.ContextCompat

/**
 * Which aircraft or controller photo to show, and the person's choice of aircraft model.
 */
object AircraftArt {
    /** The photo family for an SDK model name; null when there is none. */
    fun family(model: String?): String? = when (model?.trim()?.uppercase()) {
        "M3E" -> "mavic3e"
        "M3T", "M3TA" -> "mavic3t"
        "M3M" -> "mavic3m"
        "M30" -> "m30"
        "M30T" -> "m30t"
        "M300" -> "m300"
        "M350" -> "m350"
        "M4E" -> "m4"
        "M4T" -> "m4t"
        "M4D", "M4TD" -> "m4td"
        "M400" -> "m400"
        "MINI3" -> "mini3"
        "MINI3PRO" -> "mini3pro"
        "MINI4PRO" -> "mini"
        else -> null
    }

    /** The photo family for a remote controller type; null when there is none. */
    fun controllerFamily(rcType: String?): String? = when (rcType) {
        "RCN1C" -> "rcn1"
        "DJI_RC_N1_M", "DJI_RC_N1_S", "DJI_RC_N1_P" -> "rcn1"
        "DJI_RC_N2", "DJI_RC_N3" -> "rcn3"
        "DJI_RC_PRO" -> "rcpro"
        "M300_RTK_RC" -> "smartcontroller"
        "DJI_RC_PLUS" -> "rcplus"
        "DJI_RC_PLUS_2" -> "rcplus2"
        "RC331" -> "rc2"
        else -> null
    }

    /** The drawable resource name for a family; null when there is no family. */
    fun resName(family: String?): String? = family?.let { "aircraft_photo_$it" }

    private fun drawableIdOf(ctx: Context, family: String?): Int {
        val name = resName(family) ?: return 0
        // getIdentifier returns 0 when no drawable has this name.
        return ctx.resources.getIdentifier(name, "drawable", ctx.packageName)
    }

    /**
     * Scaled to fit [widthPx] x [heightPx], keeping its aspect ratio.
     *
     * A connected aircraft shows its own photo; with none, the chosen model, or else the controller.
     */
    fun drawable(ctx: Context, st: AircraftState, widthPx: Int, heightPx: Int, chosen: String? = null): Drawable? {
        // A connected aircraft always wins; the picker's choice counts only while disconnected.
        val family = if (st.connected) family(st.model)
        else if (chosen != null) pictureOf(chosen) else controllerFamily(st.rcType)
        val id = drawableIdOf(ctx, family)
        // An id of 0 means no photo; a failure while loading also gives no picture instead of an
        // exception.
        val d = if (id != 0) try { ContextCompat.getDrawable(ctx, id) } catch (e: Exception) { null } else null
        // A non-positive intrinsic size gives no ratio to scale by, so no picture is returned
        // rather than bounds of zero or less.
        if (d == null || d.intrinsicWidth <= 0 || d.intrinsicHeight <= 0) return null
        // Uniform scale set by the tighter side, e.g. a 400x300 photo into 200x200 gives min(0.5,
        // 0.667) = 0.5, so bounds are 200x150.
        val s = minOf(widthPx.toFloat() / d.intrinsicWidth, heightPx.toFloat() / d.intrinsicHeight)
        d.setBounds(0, 0, (d.intrinsicWidth * s).toInt(), (d.intrinsicHeight * s).toInt())
        return d
    }

    // --- The aircraft model the person picked. ---

    const val PREFS = "ui"
    const val CHOSEN = "chosen_aircraft"

    /** The models offered in the picker: stored key to display name. */
    val MODELS: List<Pair<String, String>> = listOf(
        "mavic3e" to "Mavic 3E", "mavic3t" to "Mavic 3T", "mavic3m" to "Mavic 3M", "m3ta" to "Mavic 3TA",
        "m30" to "Matrice 30", "m30t" to "Matrice 30T", "m300" to "Matrice 300 RTK", "m350" to "Matrice 350 RTK",
        "m4" to "Matrice 4E", "m4t" to "Matrice 4T", "m4d" to "Matrice 4D", "m4td" to "Matrice 4TD", "m400" to "Matrice 400",
        "mini3" to "Mini 3", "mini3pro" to "Mini 3 Pro", "mini" to "Mini 4 Pro",
    )

    /** The SDK model names that [family] knows. */
    val MODEL_KEYS = listOf(
        "M3E", "M3T", "M3TA", "M3M", "M30", "M30T", "M4E", "M4T", "M4D", "M4TD",
        "M300", "M350", "M400", "MINI3", "MINI3PRO", "MINI4PRO",
    )

    /** Remote controller type names. */
    val RC_TYPES = listOf(
        "NONE", "INSPIRE", "PHANTOM3_XOR3S", "PHANTOM3_C", "LIGHT_BRIDGE", "PHANTOM3_XW", "SDR", "IN2", "TOMATOPRO",
        "SPARK_RC", "DATALINK3", "GL300I", "PHANTOM3_SE", "IN2_PROFESSIONAL", "NOT_SUPPORTED_0", "GL300L",
        "MAVIC_2_SERIES_RC", "MAVIC_2_ENTERPRISE_SERIES_RC", "T16", "T20", "MAVIC_MINI_RC", "DJI_RC_N1_P",
        "DJI_RC_N1_S", "M300_RTK_RC", "SMART_CONTROLLER", "NOT_SUPPORTED_1", "NOT_SUPPORTED_2", "MG", "DJI_FPV_SS",
        "DJI_FPV_JS", "DJI_MINI_2_RC", "DJI_RC_PRO", "DJI_RC_N1_M", "NOT_SUPPORTED_4", "NOT_SUPPORTED_5",
        "NOT_SUPPORTED_6", "DJI_RC_N2", "RC331", "RC221", "RC171", "RCN1C", "DJI_RC_N3", "DJI_RC_PLUS",
        "DJI_RC_PLUS_2", "EA220", "EA230", "EA600", "UNKNOWN",
    )

    /** A picker choice becomes the photo family it shows. */
    fun pictureOf(choice: String?): String? = family(CHOICE_MODEL[choice])

    // The SDK model name each picker entry stands for.
    val CHOICE_MODEL = mapOf(
        "mavic3e" to "M3E", "mavic3t" to "M3T", "mavic3m" to "M3M", "m3ta" to "M3TA",
        "m30" to "M30", "m30t" to "M30T", "m300" to "M300", "m350" to "M350",
        "m4" to "M4E", "m4t" to "M4T", "m4d" to "M4D", "m4td" to "M4TD", "m400" to "M400",
        "mini3" to "MINI3", "mini3pro" to "MINI3PRO", "mini" to "MINI4PRO",
    )

    /** The stored choice, or null when none is stored or it isn't one of [MODELS]. */
    fun chosen(ctx: Context): String? {
        val s = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A stored key no longer among MODELS reads as no choice.
        return (s.getString(CHOSEN, null))?.takeIf { key -> MODELS.any { it.first == key } }
    }

    fun choose(ctx: Context, family: String?) {
        // Null removes the key so chosen() returns null; apply() saves in the background.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .apply { if (family == null) remove(CHOSEN) else putString(CHOSEN, family) }.apply()
    }

    /** The label to show under the picture. */
    fun modelName(family: String?): String? = MODELS.firstOrNull { it.first == family }?.second

    /**
     * What shows under the picture: the connected aircraft's name (or a stand-in when it is blank),
     * otherwise the chosen model's name.
     */
    fun nameUnder(connected: Boolean, connectedName: String, chosen: String?): String? =
        if (connected) connectedName.ifBlank { "Aircraft connected" } else modelName(chosen)

    /**
     * Lets the person pick a model among those that have a photo, or none ("This controller").
     */
    fun pick(ctx: Context, done: () -> Unit): AlertDialog {
        // Only models whose family resolves to a drawable in this package are offered, so every
        // pick has a photo.
        val listed = MODELS.filter { m ->
            resName(pictureOf(m.first))?.let { ctx.resources.getIdentifier(it, "drawable", ctx.packageName) != 0 } == true
        }
        val items = (listOf("This controller") + listed.map { it.second }).toTypedArray()
        val cur = chosen(ctx)
        // indexOfFirst gives -1 when the stored choice is null or has no photo in the list, so +1
        // yields 0 and "This controller" is highlighted; otherwise +1 skips that leading entry.
        val hilite = (listed.indexOfFirst { it.first == cur } + 1).takeIf { it > 0 } ?: 0
        return AlertDialog.Builder(ctx).setTitle("Select aircraft model")
            .setSingleChoiceItems(items, hilite) { d, which ->
                choose(ctx, if (which == 0) null else listed[which - 1].first)
                d.dismiss(); done()
            }.setNegativeButton("Cancel", null).showFull()
    }

    /** Identifies what the picture shows, so a caller can tell when it needs redrawing. */
    fun key(st: AircraftState, chosen: String? = null): String =
        if (st.connected) "a:${family(st.model)}" else chosen?.let { "m:$it" } ?: "c:${controllerFamily(st.rcType)}"

    /**
     * Shown instead of a photo: the role letter in [colour], then a smaller, muted "Controller".
     */
    fun controllerWords(colour: Int, muted: Int, small: Float = 0.55f, role: String = "A"): CharSequence {
        val ssb = SpannableStringBuilder("${role.take(1)}\nController")
        // Offset 2 skips the single role character from take(1) and the newline, so only
        // "Controller" is shrunk, unbolded and muted.
        ssb.setSpan(RelativeSizeSpan(small), 2, ssb.length, 0)
        ssb.setSpan(StyleSpan(Typeface.NORMAL), 2, ssb.length, 0)
        ssb.setSpan(ForegroundColorSpan(muted), 2, ssb.length, 0)
        // Only the role character at index 0 takes the main colour.
        ssb.setSpan(ForegroundColorSpan(colour), 0, 1, 0)
        return ssb
    }

    /**
     * Asks to confirm, then starts linking this controller to an aircraft and reports the outcome.
     */
    fun link(ctx: Context) {
        // The application context must be App, or this cast throws.
        val aircraft = (ctx.applicationContext as App).aircraft
        AlertDialog.Builder(ctx)
            .setTitle("Link to an aircraft?")
            .setMessage("This controller stops flying the aircraft it is linked to now. " +
                "Then press the aircraft's link button, as its manual shows.")
            .setPositiveButton("Link") { _, _ ->
                aircraft.startLinking { err ->
                    Handler(Looper.getMainLooper()).post {
                        // A null error means linking started.
                        Toast.makeText(ctx, err?.let { "Linking didn't start: $it" }
                            ?: "Linking: press the aircraft's link button", Toast.LENGTH_LONG).show()
                    }
                }
            }.setNegativeButton("Cancel", null).showFull()
    }
}
