package au.com.welvetro.mccsync

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

/**
 * A log of the HMS warnings that were showing and have since gone. Each
 * warning is filed at the moment it disappears. The log is kept in a private
 * preferences file, newest first, one entry per code, capped at [MAX].
 */
class HmsHistory(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("hms_history", Context.MODE_PRIVATE)

    data class Item(val code: String, val text: String, val serious: Boolean, val at: Long)

    var items: List<Item> = load()
        private set

    /** The warnings showing at the last [note], keyed by code. */
    private var showing: Map<String, HealthWarning> = emptyMap()

    /** Warnings just read off the board: anything that was showing and isn't now is filed. */
    fun note(now: List<HealthWarning>, t: Long) {
        val cur = now.associateBy { it.code }
        // A code is filed only when a later call no longer shows it. On the first call nothing is
        // showing yet, so nothing is filed.
        val gone = showing.values.filter { it.code !in cur }
        // The board is recorded before the early return, so the next call compares against this
        // one even when nothing left.
        showing = cur
        if (gone.isEmpty()) return
        items = HmsHistoryRules.add(
            items,
            gone.map { w -> Item(w.code, w.text(), w.serious(), t) },
            MAX,
        )
        save()
    }

    private fun load(): List<Item> =
        try {
            // A missing key reads as an empty array. A file that fails to parse gives an empty log
            // rather than failing the constructor.
            val a = JSONArray(prefs.getString("items", "[]") ?: "[]")
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map {
                // A field missing from an entry reads as "", false or 0. The entry is kept, not
                // dropped.
                Item(it.optString("code"), it.optString("text"), it.optBoolean("serious"), it.optLong("at"))
            }
        } catch (_: Exception) {
            emptyList()
        }

    private fun save() {
        val a = JSONArray()
        items.forEach {
            a.put(
                JSONObject().put("code", it.code).put("text", it.text)
                    .put("serious", it.serious).put("at", it.at),
            )
        }
        try {
            // apply() writes in the background. A failed save is ignored and the in-memory log
            // stays as it is.
            prefs.edit().putString("items", a.toString()).apply()
        } catch (_: Exception) {
        }
    }

    companion object {
        const val MAX = 20
    }
}
