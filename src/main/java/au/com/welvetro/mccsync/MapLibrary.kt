package au.com.welvetro.mccsync

import org.json.JSONArray
import org.json.JSONObject

/** Pure helpers around the library sheet - no Android. */
object MapLibrary {

    /** Sets window.HELM_CAN, the capability flags the page reads. */
    const val CAN_JS = "window.HELM_CAN={importRoute:1,tabStep:1};"

    /** Relays odcockpit:* window events to the native app, once per page. */
    const val LISTEN_JS =
        CAN_JS + "(function(){if(window.__helmLib)return;window.__helmLib=1;" +
        "['route','fly','library','plan','mission','path'].forEach(function(k){" +
        "window.addEventListener('odcockpit:'+k,function(e){try{HelmCockpit.event(k,JSON.stringify(e.detail||{}))}catch(x){}})})})()"

    /** Marks the active work site. `siteJson` is JSON, or null. */
    fun workSiteJs(siteJson: String?): String =
        "window.odCockpit&&typeof window.odCockpit.workSite==='function'&&window.odCockpit.workSite($siteJson)"

    /** Opens or closes the library sheet, optionally anchored at the given position. */
    fun libraryJs(open: Boolean, at: Pair<Int, Int>?): String {
        // Builds the optional second argument, so at = (12, 80) turns the call into
        // library(true,{right:12,top:80}) and null leaves library(true).
        val anchor = if (at != null) ",{right:${at.first},top:${at.second}}" else ""
        // Kotlin renders the Boolean as the JS literal true or false; the guard makes the script
        // evaluate falsy instead of throwing when the page has no library function yet.
        return "window.odCockpit&&typeof window.odCockpit.library==='function'&&window.odCockpit.library($open$anchor)"
    }

    /** Selects and brings one route on screen; null clears the selection. */
    fun showRouteJs(id: String?): String =
        "window.odCockpit&&typeof window.odCockpit.showRoute==='function'&&window.odCockpit.showRoute(${id?.let { JSONObject.quote(it) } ?: "null"})"


    /** Opens the route editor; the script evaluates to whether it opened. */
    fun editRouteJs(routeJson: String, inset: MapRoutesRules.Inset): String =
        "(function(){try{var p=window.odCockpit&&window.odCockpit.plan;" +
        "return !!(p&&typeof p.editRoute==='function'&&" +
        "p.editRoute($routeJson,{inset:{top:${inset.top},right:${inset.right},bottom:${inset.bottom},left:${inset.left}}}));" +
        "}catch(e){return false;}})()"

    /** A library route's display shape. Waypoints and area are kept as coordinate pairs. */
    fun routeJson(
        id: String,
        name: String,
        waypoints: List<Pair<Double, Double>>,
        area: List<List<Pair<Double, Double>>>,
        lengthM: Double,
        minutes: Double,
        photos: Int,
        gsdCm: Double?,
        areaHa: Double?,
        aircraft: String?,
        camera: String?,
        heightM: Double? = null,
        heights: List<Double>? = null,
        heightMode: String? = null,
        type: String? = null,
        updatedMs: Long? = null,
        favorite: Boolean = false,
        waypointCount: Int? = null,
        copyable: Boolean = false,
        breakpoint: JSONObject? = null,
    ): JSONObject = JSONObject()
        .put("breakpoint", breakpoint ?: JSONObject.NULL)
        .put("copyable", copyable)
        .put("id", id).put("name", name)
        .put("type", type ?: JSONObject.NULL)
        .put("updated", updatedMs ?: JSONObject.NULL)
        .put("created", JSONObject.NULL)
        .put("rc", JSONObject.NULL)
        .put("tags", JSONArray())
        .put("favorite", favorite)
        .put("waypoint_count", waypointCount ?: if (waypoints.size > 0) waypoints.size else JSONObject.NULL)
        .put(
            "waypoints",
            JSONArray().also { outer ->
                waypoints.forEachIndexed { index, inner ->
                    outer.put(JSONArray().apply {
                        // Each waypoint becomes [first, second], plus a third number when heights
                        // has an entry at the same index.
                        put(inner.first)
                        put(inner.second)
                        // Heights shorter than waypoints leave later points as pairs: two
                        // waypoints with heights [40.0] give [[a,b,40.0],[c,d]].
                        heights?.getOrNull(index)?.let { put(it) }
                    })
                }
            },
        )
        .put("height_mode", heightMode ?: JSONObject.NULL)
        .put(
            "area",
            if (area.isEmpty()) JSONObject.NULL else JSONArray().also { outer ->
                area.forEach { ring ->
                    outer.put(JSONArray().also { r -> ring.forEach { p -> r.put(JSONArray().put(p.first).put(p.second)) } })
                }
            },
        )
        .put("length_m", lengthM)
        .put("minutes", minutes)
        .put("photos", photos)
        .put("gsd_cm", gsdCm ?: JSONObject.NULL)
        .put("area_ha", areaHa ?: JSONObject.NULL)
        .put("aircraft", aircraft ?: JSONObject.NULL)
        .put("camera", camera ?: JSONObject.NULL)
        .put("height_m", heightM ?: JSONObject.NULL)

    /**
     * Reads the "ids" array from an event body, dropping blank entries; any parse failure yields
     * an empty list rather than an exception.
     */
    fun ids(json: String): List<String> = try {
        // A missing or non-array "ids" also means no ids.
        val arr = JSONObject(json).optJSONArray("ids") ?: return emptyList()
        (0 until arr.length()).mapNotNull { arr.optString(it).takeIf { s -> s.isNotBlank() } }
    } catch (e: Exception) {
        emptyList()
    }

    /** The mission view the renderer tracks. photos is a two-number array, or null. */
    fun missionJson(id: String, state: String, phase: String?, progress: Int, etaS: Int?, photos: Pair<Int, Int>?): String =
        JSONObject()
            .put("id", id).put("state", state)
            .put("phase", phase ?: JSONObject.NULL)
            .put("progress", progress)
            .put("etaS", etaS ?: JSONObject.NULL)
            .put("photos", if (photos == null) JSONObject.NULL else JSONArray().put(photos.first).put(photos.second))
            .toString()

    /** Reads one bridged odcockpit:* event: id + action. Blank values become
     *  null, and anything malformed collapses to (null, null). */
    fun event(json: String): Pair<String?, String?> = try {
        val o = JSONObject(json)
        // optString gives "" for a missing key, so absent and blank values both end up null.
        val id = o.optString("id").takeIf { it.isNotBlank() }
        val action = o.optString("action").takeIf { it.isNotBlank() }
        id to action
    } catch (e: Exception) {
        null to null
    }
}
