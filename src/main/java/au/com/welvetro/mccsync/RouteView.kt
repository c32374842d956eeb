/*
 * Renders a route, a flown track, home and the aircraft onto a plain canvas, fitting all their
 * coordinates into the view with one scale shared by both axes. Each setter for the drawn data
 * stores the value and calls invalidate, so the next onDraw rebuilds the bounds, the transform and
 * every path from scratch. onMeasure sets the height. drawCraft draws the aircraft wedge in its
 * own translated and rotated frame, placed by the same transform.
 */
package au.com.welvetro.mccsync

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min

/**
 * Draws a flight route on a plain canvas, with no map engine behind it.
 *
 * The transform is an equirectangular cosine fit: a degree of longitude shrinks
 * with cos(lat), so it is scaled by the cosine of the mean latitude of all the
 * points before the bounds are fitted to the canvas, which keeps the picture square.
 */
class RouteView(context: Context) : View(context) {

    /**
     * Pixels per dp; every stroke width, radius, padding and text size below is multiplied by it,
     * so marks keep their physical size across screens.
     */
    private val density = resources.displayMetrics.density

    /** The route being drawn. */
    var route: CockpitRoute? = null
        set(r) {
            field = r
            invalidate()
        }

    /** The line the aircraft has flown, as (lat, lng) pairs. */
    var track: List<Pair<Double, Double>> = emptyList()
        set(t) {
            field = t
            invalidate()
        }

    /** Where the aircraft is. Null draws no aircraft. Setting it does not redraw by itself. */
    var aircraft: Pair<Double, Double>? = null

    /**
     * Index of the waypoint being flown towards, marked with a dot. -1 if unknown.
     */
    var nextWaypoint: Int = -1
        set(n) {
            field = n
            invalidate()
        }

    /** Where HOME is, drawn with the home mark. */
    var home: Pair<Double, Double>? = null
        set(h) {
            field = h
            invalidate()
        }

    /** Which way the aircraft points, in degrees, so it is drawn pointing rather than round. */
    var heading: Double? = null
        set(h) {
            field = h
            invalidate()
        }

    /**
     * Take the full height offered, rather than a strip sized from the width.
     */
    var fill: Boolean = false
        set(f) {
            field = f
            // Changing fill alters the measured height, not only the picture, so a new layout pass
            // is requested rather than a redraw.
            requestLayout()
        }

    /** The background colour of the chart. */
    var display: Int = DISPLAY
        set(c) {
            field = c
            invalidate()
        }

    /** Sets the colour of the flown track, keeping its alpha at 200. */
    fun trackColour(c: Int) {
        // setColor also replaces the paint's alpha with the colour's own, so the fixed 200 must be
        // reapplied after it, never before.
        trackPaint.setColor(c)
        trackPaint.setAlpha(200)
        invalidate()
    }

    /**
     * Stroke for the flown track, translucent so the route line drawn over it stays readable where
     * they overlap.
     */
    private val trackPaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            alpha = 200
            strokeWidth = 2f * density
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
        }

    /**
     * Stroke for the route's legs; the route, the next-waypoint dot and the aircraft fill share
     * one colour.
     */
    private val line =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = MAGENTA
            strokeWidth = 3f * density
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
        }

    private val dot =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = MAGENTA
            style = Paint.Style.FILL
        }

    private val startRing =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            strokeWidth = 2.5f * density
            style = Paint.Style.STROKE
        }

    private val craftFill =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = MAGENTA
            style = Paint.Style.FILL
        }

    private val craftRing =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            strokeWidth = 2f * density
            style = Paint.Style.STROKE
        }

    // Bold label text.
    private val white =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 12f * density
            typeface = HelmFont.of(context, 800)
        }

    override fun onMeasure(
        widthSpec: Int,
        heightSpec: Int,
    ) {
        val width = MeasureSpec.getSize(widthSpec)
        // In fill mode the parent's offered height is taken as is, whatever the spec's mode.
        // Otherwise, for a width of 1080 px at density 3, three quarters is 810 px, under the 1080
        // px cap and under 40% of a 2400 px screen (960), so 810 stays.
        if (fill) {
            setMeasuredDimension(width, MeasureSpec.getSize(heightSpec))
            return
        }
        // Three quarters of the width, capped at 360dp and at 40% of the screen height.
        setMeasuredDimension(
            width,
            (width * 0.75f).toInt()
                .coerceAtMost((360 * density).toInt())
                .coerceAtMost((resources.displayMetrics.heightPixels * 0.4f).toInt()),
        )
    }

    override fun onDraw(c: Canvas) {
        c.drawColor(display)

        val r = route
        val t = track
        // With no route and fewer than two track points there is nothing to fit bounds around, so
        // only the background is drawn.
        if (r == null && t.size < 2) return

        // Everything the bounds must contain: the route, the line that has been
        // flown, home and the aircraft, so that if the aircraft has wandered off
        // the route you can still see it.
        val pts =
            (r?.points ?: emptyList()).map { it.lat to it.lng } +
                t +
                listOfNotNull(home, aircraft)

        val north = pts.maxOfOrNull { it.first }!!
        val south = pts.minOfOrNull { it.first }!!
        // cos of the mean latitude, so a degree of longitude is drawn its true
        // ground width and the picture is not stretched sideways.
        val cosLat = cos(Math.toRadians(pts.sumOf { it.first } / pts.size))
        // West and east are in longitude times cosLat, the same ground-scaled units as latitude;
        // for points at -33 and -35 the mean is -34, cos about 0.83, so 0.01 degrees of longitude
        // counts as about 0.0083.
        val west = pts.minOfOrNull { it.second * cosLat }!!
        val east = pts.maxOfOrNull { it.second * cosLat }!!

        val pad = 24f * density
        val spanLng = east - west
        val spanLat = north - south
        // One scale for both axes, taken from the larger span, so the picture
        // keeps its shape and is centred in the space left over.
        val span = max(max(spanLng, spanLat), 1e-6)
        val scale =
            min(
                (width - 2 * pad) / span,
                (height - 2 * pad) / span,
            )
        // Example: spanLng 0.02 and spanLat 0.01 on a 1000x600 px view with a 72 px pad give scale
        // = min(856, 456) / 0.02 = 22800, w = 456 and hh = 228, so ox = 272 and oy = 186 centre
        // the shape.
        val w = spanLng * scale
        val hh = spanLat * scale
        val ox = pad + ((width - 2 * pad) - w) / 2
        val oy = pad + ((height - 2 * pad) - hh) / 2

        // Takes raw longitude and applies cosLat itself, matching how west was computed, so the
        // west-most point lands at ox.
        fun xOf(lng: Double) = (ox + (lng * cosLat - west) * scale).toFloat()

        // North is up. Screen y grows downwards and latitude grows northwards,
        // so it is flipped.
        fun yOf(lat: Double) = (oy + hh - (lat - south) * scale).toFloat()

        // The track first, so the route and the aircraft ride over it rather
        // than being hidden beneath their own history.
        if (t.size >= 2) {
            // The first point only moves the pen; each later point adds a straight segment.
            val trk = Path()
            t.forEachIndexed { i, (lat, lng) ->
                if (i == 0) trk.moveTo(xOf(lng), yOf(lat)) else trk.lineTo(xOf(lng), yOf(lat))
            }
            c.drawPath(trk, trackPaint)
        }

        // Without a route only home and the aircraft go over the track, because the route line,
        // the waypoint dot and the start ring all need r.
        if (r == null) {
            home?.let { (hl, hn) -> HomeMark.draw(c, xOf(hn), yOf(hl), 12f * density) }
            aircraft?.let { (lat, lng) ->
                drawCraft(c, xOf(lng), yOf(lat))
            }
            return
        }

        val path = Path()
        r.points.forEachIndexed { i, p ->
            if (i == 0) path.moveTo(xOf(p.lng), yOf(p.lat)) else path.lineTo(xOf(p.lng), yOf(p.lat))
        }
        c.drawPath(path, line)

        // The waypoint being flown towards, so the eye knows which leg is now.
        r.points.size.let { n ->
            if (nextWaypoint in 0 until n) {
                val p = r.points[nextWaypoint]
                c.drawCircle(xOf(p.lng), yOf(p.lat), 5f * density, dot)
            }
        }

        // The first point of the route, ringed.
        r.points.first().let { p ->
            c.drawCircle(xOf(p.lng), yOf(p.lat), 7f * density, startRing)
        }

        // Home is drawn before the aircraft, so the aircraft is never hidden under the home mark.
        home?.let { (hl, hn) -> HomeMark.draw(c, xOf(hn), yOf(hl), 12f * density) }

        aircraft?.let { (lat, lng) ->
            drawCraft(c, xOf(lng), yOf(lat))
        }
    }

    private fun drawCraft(
        c: Canvas,
        cx: Float,
        cy: Float,
    ) {
        // A wedge pointing along the heading.
        val nose = Path()
        // The wedge is built around the origin with its tip 11 dp straight up, so unrotated it
        // points north on screen.
        nose.moveTo(0f, density * -11f)
        nose.lineTo(8f * density, density * 9f)
        nose.lineTo(0f, density * 4f)
        nose.lineTo(-8f * density, density * 9f)
        nose.close()

        // save and restore confine the translate and rotate to this mark, so later drawing uses
        // the chart's own coordinates.
        c.save()
        c.translate(cx, cy)
        // Canvas rotation is clockwise in degrees, the same sense as a compass heading; a null
        // heading leaves the wedge pointing up.
        c.rotate((heading ?: 0.0).toFloat())
        craftRing.strokeJoin = Paint.Join.ROUND
        // Fill first and outline second, so the ring stays visible along the wedge's edge.
        c.drawPath(nose, craftFill)
        c.drawPath(nose, craftRing)
        c.restore()
    }

    companion object {
        const val MAGENTA = 0xFFF5217F.toInt()

        const val CYAN = 0xFF00E5FF.toInt()
        const val DISPLAY = 0xFF0A1620.toInt()
    }
}
