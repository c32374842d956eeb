/*
 * Stores the whole pin list as one JSON string under the "pins" key, with Pins converting it both
 * ways.
 */
package au.com.welvetro.mccsync

import android.content.Context
import android.content.SharedPreferences

/** Local-only pin storage in shared preferences. */
class PinStore(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("pins", Context.MODE_PRIVATE)
    /**
     * Returns an empty list before the first save, and drops stored pins whose coordinates are
     * invalid.
     */
    fun all(): List<Pin> = Pins.fromJson(prefs.getString("pins", null))
    fun save(l: List<Pin>) { prefs.edit().putString("pins", Pins.toJson(l)).apply() }
}
