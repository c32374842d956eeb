package au.com.welvetro.mccsync

/**
 * Pure rules for the focus control: positions on the ring, drag results,
 * scale ticks, and the focus report line.
 */
object FocusRules {
    /** Far focus sits at the ring's maximum. */
    const val FAR_IS_MAX = true

    /**
     * Null when the ring has no span (max <= min), which avoids dividing by zero. Out-of-ring
     * values pin to 0 or 1, e.g. 0..200 at 50 gives 0.25.
     */
    fun frac(v: Int, r: FocusRing): Float? = if (r.max <= r.min) null
        else ((v - r.min).toFloat() / (r.max - r.min)).coerceIn(0f, 1f)

    /**
     * A fraction outside 0..1 still lands on the ring. Example: ring 0..3 at 0.5 gives 1.5, which
     * rounds to 2.
     */
    fun valueAt(frac: Float, r: FocusRing): Int {
        // Round, not truncate, so a value maps back onto itself.
        return (r.min + Math.round(frac * (r.max - r.min))).coerceIn(r.min, r.max)
    }

    /** The focus column's x: centred in the second camera cell when zoom is
     *  hidden, otherwise the given position beside it. */
    fun focusRight(zoomShown: Boolean, edge: Int, camW: Int, focusW: Int, beside: Int) =
        if (!zoomShown) edge + camW + edge + (camW - focusW) / 2 else beside

    /**
     * Same span test as frac, so true here means frac never returns null.
     */
    fun canFocus(r: FocusRing?): Boolean = r != null && r.max > r.min

    /** Drag an indicator: the destination for a travel in dp, clamped to the
     *  ring. */
    fun dragTo(from: Int, dyDp: Float, travel: Float, r: FocusRing): Int {
        // On a ring with no span the value stays where it was.
        val f = frac(from, r) ?: return from
        // A downward drag (positive dy) raises the value; with travel 140, 35 dp adds 0.25.
        return valueAt((f + dyDp / travel).coerceIn(0f, 1f), r)
    }

    /**
     * The ticks near the mark, as (offset in dp, alpha) pairs. Alpha falls off
     * with the square of the distance; ticks at or beyond [half] are dropped.
     */
    fun scaleTicks(frac: Float, travel: Float, half: Float, ticks: Int = FocusParts.TICKS): List<Pair<Float, Float>> {
        // Guards the divisions by half and ticks below.
        if (half <= 0f || ticks <= 0) return emptyList()
        val out = ArrayList<Pair<Float, Float>>()
        // Inclusive range, so both ring ends get a tick: 13 ticks for 12 steps.
        for (i in 0..ticks) {
            // Example: frac 0.5, tick 7 of 12 gives (0.5 − 0.583) × 140 ≈ −11.67 dp, i.e. above
            // the mark.
            val off = (frac - i.toFloat() / ticks) * travel
            val d = Math.abs(off)
            if (d >= half) continue
            // Halfway to the edge, f is 0.5 and alpha 0.25; kept ticks never reach zero alpha.
            val f = 1f - d / half
            out.add(off to f * f)
        }
        return out
    }

    // The lens name for a camera source.
    fun lensFor(source: String?): String = when (source) {
        "INFRARED_CAMERA" -> "CAMERA_LENS_THERMAL"
        "WIDE_CAMERA" -> "CAMERA_LENS_WIDE"
        "ZOOM_CAMERA" -> "CAMERA_LENS_ZOOM"
        else -> "CAMERA_LENS_DEFAULT"
    }

    /**
     * The focus modes to offer: the camera's own list, or, when it gives none
     * but reports a mode, manual and AF plus AFC when supported or current.
     */
    fun modesOffered(range: List<String>, mode: String?, afcSupported: Boolean?): List<String> = when {
        range.isNotEmpty() -> range
        mode == null -> emptyList()
        // AFC is offered whenever it is the current mode, even if support is reported false.
        afcSupported == true || mode == "AFC" -> listOf("MANUAL", "AF", "AFC")
        else -> listOf("MANUAL", "AF")
    }

    /**
     * The one-line focus report: what the camera said, and what it refused.
     */
    fun logLine(source: String?, mode: String?, range: List<String>, afcSupported: Boolean?,
                ringMin: Int?, ringMax: Int?, ringNow: Int?, refused: List<String>,
                infinity: Int? = null): String {
        val lens = lensFor(source)
        val src = source ?: "none"
        val m = mode ?: "not said"
        val modes = range.ifEmpty { listOf("not said") }.joinToString("+")
        // Absent stays distinct from false.
        val afc = afcSupported?.toString() ?: "not said"
        // With nothing known this reads "focus CAMERA_LENS_DEFAULT (source none): mode not said,
        // modes not said, afc not said, ring ?..? now ?".
        return "focus $lens (source $src): mode $m, modes $modes, afc " +
            "$afc, ring ${ringMin ?: "?"}..${ringMax ?: "?"} now ${ringNow ?: "?"}" +
            (infinity?.let { ", calibrated infinity $it" } ?: "") +
            if (refused.isEmpty()) "" else ", refused ${refused.joinToString("; ")}"
    }

    /**
     * Whether the focus column is shown.
     */
    fun focusShown(cameraBig: Boolean, slidersOn: Boolean, focusOn: Boolean) =
        cameraBig && slidersOn && focusOn

    /** Whether the zoom column is shown. */
    fun zoomShown(cameraBig: Boolean, onZoomLens: Boolean, slidersOn: Boolean, zoomOn: Boolean) =
        cameraBig && onZoomLens && slidersOn && zoomOn
}
