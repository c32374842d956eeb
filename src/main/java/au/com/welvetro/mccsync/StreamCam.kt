package au.com.welvetro.mccsync

import org.json.JSONObject

/** Decides which camera the live stream shows after a camera request from Portal. */
object StreamCam {
    const val MAIN = "LEFT_OR_MAIN"
    private val EXTRAS = listOf("VISION_ASSIST", "FPV")
    const val GAP_MS = 10_000L        // min ms between switches

    /** Selectable stream cameras as (id, label): the main camera first, then each extra camera
     *  this drone has; vision cameras are labelled "Vision". */
    fun choices(extraCameras: List<String>, visionDirs: List<String> = emptyList()): List<Pair<String, String>> =
        listOf(MAIN to "Camera") + EXTRAS.filter { it in extraCameras }
            .map { id -> id to (if (StreamFollow.isVision(id, extraCameras, visionDirs)) "Vision" else VideoSources.cameraLabel(id) ?: id) }

    /** Display name of a stream camera, falling back to its id. */
    fun label(id: String): String = if (id == MAIN) "Camera" else VideoSources.cameraLabel(id) ?: id

    data class Req(val n: Long, val id: String, val by: String)

    /** Pull a request out of a status payload; null if absent / malformed / invalid camera. */
    fun parse(j: JSONObject?): Req? {
        val o = j?.optJSONObject("cam_req") ?: return null
        val n = o.optLong("n", 0)
        val id = o.optString("id", "")
        /**
         * Keeps only letters, digits, spaces and . ' ( ) @ _ -, then trims and caps at 60
         * characters. An empty result becomes "Portal".
         */
        val by = o.optString("by", "").replace(Regex("[^A-Za-z0-9 .'()@_-]"), "").trim().take(60)
        /**
         * A missing or non-positive n (optLong defaults to 0) or an unknown camera id rejects the
         * whole request.
         */
        if (n <= 0 || (id != MAIN && id !in EXTRAS)) return null
        return Req(n, id, by.ifEmpty { "Portal" })
    }

    /**
     * What to do with a pending request; returns one of:
     *  off | locked | no_camera | already | too_soon | ok.
     */
    fun decide(on: Boolean, req: Req, choices: List<String>, current: String, locked: Boolean, lastAt: Long, now: Long): String = when {
        // Checks run in order and the first match wins, so a locked switch reports "locked" even
        // for a camera that isn't available.
        !on        -> "off"
        locked     -> "locked"
        req.id !in choices -> "no_camera"
        req.id == current  -> "already"
        // Example: lastAt 5000 and now 12000 give 7000 < 10000, so "too_soon".
        now - lastAt < GAP_MS -> "too_soon"
        else       -> "ok"
    }

    /** Notice text for a camera switch requested from Portal. */
    fun notice(by: String, id: String) = "Live stream now shows ${label(id)} - switched by $by in Portal."
}
