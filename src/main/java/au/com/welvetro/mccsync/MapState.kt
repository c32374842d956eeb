package au.com.welvetro.mccsync

import org.json.JSONArray
import org.json.JSONObject

/**
 * What the map page is showing right now, read out of the page's published
 * state object. Each popup rect is null when that popup is closed or absent.
 */
data class MapState(
    val lock: Boolean = false,
    val mode3d: Boolean = false,
    val following: Boolean = true,
    val weather: Boolean = true,
    val layersOpen: Boolean = false,
    val weatherPanel: Boolean = false,
    val libraryOpen: Boolean = false,
    val popup: PopupBox? = null,      // any open canvas popup, else null
    val focus: Boolean = false,       // route-focus mode is active
    val tab: PopupBox? = null,        // the tab's label box, else null
    val planning: Boolean = false,    // the plan editor is open
    val canSave: Boolean = false,     // edits pending: the editor card offers Save
    val card: PopupBox? = null,       // the plan editor's card box, else null
    val time: PopupBox? = null,       // the time control's box, else null
) {
    /**
     * Every snippet checks that window.odCockpit and the called function exist first, so on a page
     * without them it evaluates to a falsy value instead of throwing.
     */
    companion object {
        /** Reads the page's state snapshot as a JSON string, or null when there is none. */
        const val READ_JS = "(function(){try{var c=window.odCockpit;" +
            "var s=c&&typeof c.state==='function'?c.state():null;" +
            "return s?JSON.stringify(s):null;}catch(e){return null;}})()"

        /** Diagnostic read: the published mode3d + mode. */
        const val MODE3D_JS = "(function(){try{var s=window.odCockpit&&window.odCockpit.state&&" +
            "window.odCockpit.state();return s?JSON.stringify(s.mode3d===undefined?null:s.mode3d)+" +
            "' mode='+s.mode:'no state';}catch(e){return 'error '+e;}})()"

        /** Presses the plan editor's Save inside the page; true if it saved. */
        const val PLAN_SAVE_JS = "(function(){try{var p=window.odCockpit&&window.odCockpit.plan;" +
            "return !!(p&&typeof p.save==='function'&&p.save());}catch(e){return false;}})()"

        /** Asks the page to switch to the 3D or 2D view. */
        fun modeJs(to3d: Boolean): String =
            "window.odCockpit&&typeof window.odCockpit.mode==='function'&&" +
            "window.odCockpit.mode('${if (to3d) "3d" else "2d"}')"

        /** Open or close the page's weather panel; `at` optionally places it
         *  (right, top). The boolean is the desired end state. */
        fun weatherPanelJs(open: Boolean, at: Pair<Int, Int>? = null): String {
            // Only "right,top:T" is built here; the ",right:" prefix is added below, so at = 12 to
            // 40 yields {noClose:true,right:12,top:40}.
            val pos = at?.let { "${it.first},top:${it.second}" } ?: ""
            return "window.odCockpit&&typeof window.odCockpit.weatherPanel==='function'&&" +
                "window.odCockpit.weatherPanel($open,{noClose:true" +
                (if (pos.isEmpty()) "" else ",right:$pos") + "})"
        }

        /** Set the pan lock to the desired state. */
        fun lockJs(lock: Boolean): String =
            "window.odCockpit&&typeof window.odCockpit.lock==='function'&&window.odCockpit.lock($lock)"

        /** Open or close Layers, optionally at an explicit corner (right, top). */
        fun layersJs(open: Boolean, at: Pair<Int, Int>? = null): String {
            // The corner goes in as a second argument, e.g. at = 12 to 40 gives
            // layers(true,{right:12,top:40}); with no corner only the boolean is passed.
            val pos = at?.let { ",{right:${it.first},top:${it.second}}" } ?: ""
            return "window.odCockpit&&typeof window.odCockpit.layers==='function'&&" +
                "window.odCockpit.layers($open$pos)"
        }

        /**
         * Turns the page's left/top/width/height into corner coordinates: left 10, top 20, width
         * 100, height 50 gives (10, 20, 110, 70).
         */
        private fun box(r: JSONObject?): PopupBox? {
            if (r == null) return null
            val l = r.optDouble("left", Double.NaN)
            val t = r.optDouble("top", Double.NaN)
            val w = r.optDouble("width", Double.NaN)
            val h = r.optDouble("height", Double.NaN)
            // A rect missing any of the four fields counts as no popup rather than a partial box.
            if (listOf(l, t, w, h).any { it.isNaN() }) return null
            // A zero or negative size is treated as closed.
            if (w <= 0.0 || h <= 0.0) return null
            return PopupBox(l.toFloat(), t.toFloat(), (l + w).toFloat(), (t + h).toFloat())
        }

        /**
         * Parse the snapshot read-back. Missing fields fall back to their
         * defaults, missing rects to null. Null, blank, "null" or unparseable
         * input yields null.
         */
        fun parse(v: String?): MapState? {
            // The literal text "null" is handled like a missing value.
            if (v == null || v == "null" || v.isBlank()) return null
            // A bare quoted string is not a JSONObject, so it is wrapped as a one-element array to
            // unescape it; any parse error falls to the catch and yields null.
            return try {
                // A result that arrives as a quoted JSON string is unwrapped first.
                val json = if (v.startsWith("\"")) JSONArray("[" + v + "]").getString(0) else v
                val o = JSONObject(json)
                // Without a plan object, planning and canSave are false and card is null.
                val plan = o.optJSONObject("plan")
                // mode3d comes from the "mode" string, and only "3d" in any case sets it; focus is
                // true whenever "focus" is an object, whatever it holds.
                MapState(
                    lock = o.optBoolean("lock", false),
                    mode3d = o.optString("mode", "2d").equals("3d", ignoreCase = true),
                    following = o.optBoolean("following", true),
                    weather = o.optBoolean("weather", true),
                    layersOpen = o.optBoolean("layersOpen", false),
                    weatherPanel = o.optBoolean("weatherPanel", false),
                    libraryOpen = o.optBoolean("libraryOpen", false),
                    popup = box(o.optJSONObject("popupRect")),
                    focus = o.optJSONObject("focus") != null,
                    tab = box(o.optJSONObject("tabRect")),
                    planning = plan != null && plan.optBoolean("on"),
                    canSave = plan != null && plan.optBoolean("canSave"),
                    card = box(plan?.optJSONObject("card")),
                    time = box(o.optJSONObject("timeRect")),
                )
            } catch (e: Exception) { null }
        }

    }
}
