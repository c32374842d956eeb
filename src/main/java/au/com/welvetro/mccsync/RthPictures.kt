/*
 * Draws two plane outlines inside a bounding box given by the caller, using the caller's Paint, so
 * the style, color and stroke width all come from the caller. Every point is placed at fractions
 * of that box, so each shape stretches with it. In this code, smallPlane is drawn by
 * RthModePicture and bigPlane by RthRoutePicture.
 */
package au.com.welvetro.mccsync

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path

/** Point at the given fractions of the small plane's bounding box. */
private fun smallPoint(left: Float, w: Float, top: Float, h: Float,
                       fx: Float, fy: Float): FloatArray = floatArrayOf(left + w * fx, top + h * fy)

/**
 * Draws a closed five-point outline whose tip p1 lies on the right edge at 0.607 of the height,
 * plus two lines from inside the left part to that tip. For a box from (0,0) to (10,10), p1 is
 * (10, 6.07) and p2 is (3.8, 10).
 */
internal fun smallPlane(canvas: Canvas, paint: Paint, left: Float, top: Float, right: Float, bottom: Float) {
    val w = right - left; val h = bottom - top
    val p0 = smallPoint(left, w, top, h, 0f, 0f); val p1 = smallPoint(left, w, top, h, 1f, 0.607f)
    val p2 = smallPoint(left, w, top, h, 0.38f, 1f); val p3 = smallPoint(left, w, top, h, 0.24f, 0.55f)
    val p4 = smallPoint(left, w, top, h, 0.09f, 0.84f)
    val shape = Path(); shape.moveTo(p0[0], p0[1]); shape.lineTo(p1[0], p1[1]); shape.lineTo(p2[0], p2[1])
    shape.lineTo(p3[0], p3[1]); shape.lineTo(p4[0], p4[1]); shape.close(); canvas.drawPath(shape, paint)
    val u0 = smallPoint(left, w, top, h, 0.1f, 0.15f); val u1 = smallPoint(left, w, top, h, 0.2f, 0.5f)
    canvas.drawLine(u0[0], u0[1], p1[0], p1[1], paint); canvas.drawLine(u1[0], u1[1], p1[0], p1[1], paint)
}

/** Point at the given fractions of the larger plane's bounding box. */
private fun bigPoint(left: Float, w: Float, top: Float, h: Float,
                     fx: Float, fy: Float): FloatArray = floatArrayOf(left + w * fx, top + h * fy)

/**
 * Draws a closed six-point outline, then three lines: u0 to p2, u1 to p6, and p4 to p6. p6 lies
 * inside the outline and is not one of its corners.
 */
internal fun bigPlane(canvas: Canvas, paint: Paint, left: Float, top: Float, right: Float, bottom: Float) {
    val w = right - left; val h = bottom - top
    val p0 = bigPoint(left, w, top, h, 0f, 0f); val p1 = bigPoint(left, w, top, h, 1f, 0.278f)
    val p2 = bigPoint(left, w, top, h, 0.806f, 0.487f); val p3 = bigPoint(left, w, top, h, 0.677f, 1f)
    val p4 = bigPoint(left, w, top, h, 0.533f, 0.8f); val p5 = bigPoint(left, w, top, h, 0.387f, 0.928f)
    val p6 = bigPoint(left, w, top, h, 0.656f, 0.608f)
    val shape = Path(); shape.moveTo(p0[0], p0[1]); shape.lineTo(p1[0], p1[1]); shape.lineTo(p2[0], p2[1])
    shape.lineTo(p3[0], p3[1]); shape.lineTo(p4[0], p4[1]); shape.lineTo(p5[0], p5[1]); shape.close()
    canvas.drawPath(shape, paint)
    val u0 = bigPoint(left, w, top, h, 0.065f, 0.106f); val u1 = bigPoint(left, w, top, h, 0.3f, 0.21f)
    canvas.drawLine(u0[0], u0[1], p2[0], p2[1], paint)
    canvas.drawLine(u1[0], u1[1], p6[0], p6[1], paint)
    canvas.drawLine(p4[0], p4[1], p6[0], p6[1], paint)
}
