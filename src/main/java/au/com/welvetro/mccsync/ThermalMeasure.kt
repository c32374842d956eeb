package au.com.welvetro.mccsync

/**
 * Thermal measurement taps. A tap/drag on the thermal pane maps to a point or region in
 * the thermal channel's own normalised coordinates, and back to screen space for drawing.
 */
object ThermalMeasure {
    /** Minimum normalised width and height of a region; anything smaller is not a region. */
    const val MIN = 0.02

    /** The media drawn inside [w]x[h], centred, at the media's width/height ratio [aspect].
     *  Without a usable aspect or size the whole [w]x[h] box is returned. */
    fun content(w: Float, h: Float, aspect: Double?): Box {
        // A null or non-positive aspect, or an empty box, skips letterboxing and returns the whole
        // box.
        if (aspect == null || aspect <= 0 || w <= 0f || h <= 0f) return Box(0f, 0f, w, h)
        // For w=1000, h=500 and aspect 4/3: cw = 666.7 and ch = 500. The media spans x
        // 166.7..833.3, with bars at the sides.
        val cw = minOf(w, (h * aspect).toFloat())
        val ch = minOf(h, (w / aspect).toFloat())
        return Box((w - cw) / 2, (h - ch) / 2, (w + cw) / 2, (h + ch) / 2)
    }

    /** SBS draws two panes side by side; measured taps read the LEFT half. */
    fun thermal(content: Box, sbs: Boolean): Box =
        if (sbs) Box(content.l, content.t, content.l + content.w / 2, content.b) else content

    /** A TAP mapped to thermal-normalised coordinates, or null off the thermal pane /
     *  off the video (letterbox bars) / degenerate. */
    fun point(x: Float, y: Float, content: Box, sbs: Boolean): Pair<Double, Double>? {
        val t = thermal(content, sbs)
        // Rejecting a zero width or height prevents dividing by zero below.
        if (!t.has(x, y) || t.w <= 0f || t.h <= 0f) return null
        // Clamping keeps each coordinate within 0..1 even for a tap on the pane's edge.
        return ((x - t.l) / t.w).toDouble().coerceIn(0.0, 1.0) to
               ((y - t.t) / t.h).toDouble().coerceIn(0.0, 1.0)
    }

    /** A DRAG mapped to a thermal [x, y, w, h] region, or null if it's too small or starts
     *  off the thermal pane. The end point is clamped to the pane. */
    fun area(x0: Float, y0: Float, x1: Float, y1: Float, content: Box, sbs: Boolean): List<Double>? {
        val t = thermal(content, sbs)
        if (!t.has(x0, y0) || t.w <= 0f || t.h <= 0f) return null
        // The end point may lie outside the pane. Clamping pins it to the nearest edge.
        val nx0 = areaNx(t, x0); val nx1 = areaNx(t, x1)
        val ny0 = areaNy(t, y0); val ny1 = areaNy(t, y1)
        // Taking min and max makes a drag in any direction give a non-negative width and height.
        val l = minOf(nx0, nx1); val r = maxOf(nx0, nx1)
        val top = minOf(ny0, ny1); val b = maxOf(ny0, ny1)
        val w = r - l; val h = b - top
        // MIN is a fraction of the pane: 0.02 of a 400 px pane is 8 px.
        if (w < MIN || h < MIN) return null // a tap is Spot, not Region
        return listOf(l, top, w, h)
    }

    private fun areaNx(t: Box, x: Float): Double = ((x - t.l) / t.w).toDouble().coerceIn(0.0, 1.0)
    private fun areaNy(t: Box, y: Float): Double = ((y - t.t) / t.h).toDouble().coerceIn(0.0, 1.0)

    /** A thermal-normalised region [x,y,w,h] as a screen-space rect on the pane (for drawing). */
    fun areaToScreen(a: List<Double>, content: Box, sbs: Boolean): Box? {
        // A list shorter than x, y, w, h cannot be mapped.
        if (a.size < 4) return null
        val t = thermal(content, sbs)
        // This inverts area(). For a = [0.25, 0.5, 0.5, 0.25] on a pane at 0,0 sized 400x300, the
        // result is 100,150 to 300,225.
        return Box(t.l + a[0].toFloat() * t.w, t.t + a[1].toFloat() * t.h,
                   t.l + (a[0] + a[2]).toFloat() * t.w, t.t + (a[1] + a[3]).toFloat() * t.h)
    }

    /** A thermal-normalised point [x,y] as a screen-space point on the pane (for drawing). */
    fun toScreen(p: List<Double>, content: Box, sbs: Boolean): Pair<Float, Float>? {
        // This inverts point(). A list without both coordinates returns null.
        if (p.size < 2) return null
        val t = thermal(content, sbs)
        return (t.l + p[0].toFloat() * t.w) to (t.t + p[1].toFloat() * t.h)
    }
}
