package au.com.welvetro.mccsync

/**
 * A page script ([JS]) that reports canvas, marker and viewport counts, and the decoder that
 * turns its result into readable text.
 */
object PageFacts {
    /** Comma-joined, no spaces; returns an empty string on any error in the page. */
    const val JS = "(function(){try{var q=function(s){return document.querySelectorAll(s).length};var f=0;try{f=(window.__odCompass&&window.__odCompass.isFollowing&&window.__odCompass.isFollowing())?1:0}catch(e){}return [q('canvas'),q('canvas.od-ac-body'),q('.maplibregl-marker,.leaflet-marker-icon'),f,Math.round(innerWidth),Math.round(innerHeight),Math.round((window.devicePixelRatio||1)*100)].join(',')}catch(e){return ''}})()"

    /**
     * Exactly seven fields of at most five digits each, so toInt cannot overflow.
     */
    private val SHAPE = Regex("""^\d{1,5}(,\d{1,5}){6}$""")

    /**
     * Decodes the raw evaluateJavascript string into a human-readable summary. Null if [raw] is
     * null or isn't the 7-field comma string that [JS] produces.
     */
    fun words(raw: String?): String? {
        // evaluateJavascript returns a JSON string literal, so the quotes are stripped. The
        // script's error result "" fails SHAPE and gives null.
        val s = raw?.trim('"') ?: return null
        if (!s.matches(SHAPE)) return null
        val f = s.split(',').map { it.toInt() }
        val turning = if (f[3] == 1) "map turning, " else ""
        // f[6] is the pixel ratio times 100, so a ratio of 2.625 reports as 263%.
        return "${f[0]} canvases, ${f[1]} aircraft canvases, ${f[2]} markers, " +
            "${turning}${f[4]}x${f[5]} at ${f[6]}%"
    }

}
