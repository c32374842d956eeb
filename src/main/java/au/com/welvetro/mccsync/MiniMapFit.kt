package au.com.welvetro.mccsync

import kotlin.math.max

// The geometry of the full-screen mini-map, kept apart from the view that
// draws it: how the map is scaled and placed to fill its on-screen box.
object MiniMapFit {
    // The lowest scale the map is shrunk to, unless the box needs a larger one.
    const val MIN_SCALE = 0.5f

    const val FPS = 8

    data class Fit(
        val scale: Float,
        val tx: Float,
        val ty: Float,
        // The part of the map, in map pixels, that shows inside the box.
        val clipLeft: Int,
        val clipTop: Int,
        val clipRight: Int,
        val clipBottom: Int,
    )

    // Null until both sizes are known: there is nowhere sensible to put the
    // terrain before that.
    fun fit(
        mapLeft: Int, mapTop: Int, mapW: Int, mapH: Int,
        boxLeft: Int, boxTop: Int, boxW: Int, boxH: Int,
        min: Float = MIN_SCALE,
    ): Fit? {
        /**
         * This also guards the divisions below from a zero size.
         */
        if (mapW <= 0 || mapH <= 0 || boxW <= 0 || boxH <= 0) return null
        // Scale until the map covers the box both ways, no lower than min and
        // never above 1.
        val scale = max(boxW.toFloat() / mapW, max(boxH.toFloat() / mapH, min))
            .coerceAtMost(1f)
        // The centred part of the map that the box shows.
        val sx = boxW / scale
        /**
         * With scale 1 and a box larger than the map, x0 goes negative and the clip reaches past
         * the map's edges.
         */
        val sy = boxH / scale
        val x0 = (mapW - sx) / 2f
        val y0 = (mapH - sy) / 2f
        /**
         * tx and ty put map point (x0, y0) at the box's top-left corner: screenX(x0) = boxLeft.
         */
        return Fit(
            scale, boxLeft - mapLeft - scale * x0, boxTop - mapTop - scale * y0,
            Math.round(x0), Math.round(y0), Math.round(x0 + sx), Math.round(y0 + sy),
        )
    }

    // Terrain space to screen space, from the same fit.
    fun screenX(f: Fit, mapLeft: Int, x: Float): Float = mapLeft + f.tx + f.scale * x

    fun screenY(f: Fit, mapTop: Int, y: Float): Float = mapTop + f.ty + f.scale * y
}
