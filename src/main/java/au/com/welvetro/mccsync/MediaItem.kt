/*
 * Holds one upload-queue entry as an immutable value and converts it to and from a flat JSON
 * object, so a list of entries can be stored and read back.
 */
package au.com.welvetro.mccsync

import org.json.JSONObject

/** One queue entry. `set` is null until an id has been assigned. */
data class MediaItem(
    val path: String,
    val name: String,
    val size: Long,
    val set: String? = null,
    val done: Int = 0,
    val state: String = "queued",   // queued | uploading | stopped | failed | sent
    val error: String? = null,
) {
    /**
     * A null set or error is written as JSON null, so every key is always present.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("path", path).put("name", name).put("size", size)
        .put("set", set ?: JSONObject.NULL).put("done", done)
        .put("state", state).put("error", error ?: JSONObject.NULL)

    companion object {
        // Blank or literal "null" text reads back as null; a missing state reads as queued.
        fun of(o: JSONObject) = MediaItem(
            path = o.optString("path"),
            name = o.optString("name"),
            size = o.optLong("size"),
            set = o.optString("set").takeIf { it.isNotBlank() && it != "null" },
            done = o.optInt("done"),
            state = o.optString("state", "queued"),
            error = o.optString("error").takeIf { it.isNotBlank() && it != "null" },
        )
    }
}
