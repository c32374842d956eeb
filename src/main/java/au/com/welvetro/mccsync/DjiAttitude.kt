package au.com.welvetro.mccsync

import kotlin.math.atan
import kotlin.math.max

/**
 * Reconstructs horizon rotation + offset and the flight-direction point from a DJI attitude
 * sample, using camera rotation and intrinsic matrices.
 *
 * 1. The frame transform is built from yaw/pitch/roll rotation matrices and [C2I_MATRIX].
 * 2. Horizon line: two points are projected through the intrinsic matrix; the screen line between
 *    them gives the rotation (`atan` of its slope) and the vertical offset.
 * 3. Flight direction: the velocity is projected into the frame and the on-screen point is
 *    clamped to a ±half-frame bounding box.
 */
object DjiAttitude {

    const val ACTUAL_DP = 252.0f
    const val AIRCRAFT_HEADING_CIRCLE_PERCENTAGE = 0.41666666f
    const val AIRCRAFT_HEADING_VIEW_PERCENTAGE_OF_PARENT = 0.0952381f
    const val AIRCRAFT_NOSE_PERCENTAGE_OF_PARENT = 0.06349207f

    /** 3x3 camera-axis correction applied after the rotation matrix. */
    val C2I_MATRIX = floatArrayOf(
        0.0f, 0.0f, 1.0f,
        1.0f, 0.0f, 0.0f,
        0.0f, 1.0f, 0.0f,
    )

    data class Horizon(
        /** Horizon line rotation in degrees. */
        val rotate: Float,
        /** Vertical horizon shift in pixels. */
        val offsetY: Float,
    )

    /**
     * Horizon rotation + offset per frame, derived from the drone orientation.
     */
    fun horizon(
        displayWidth: Int,
        displayHeight: Int,
        yaw: Float,
        pitch: Float,
        roll: Float,
        p: DjiFpv.Params,
    ): Horizon {
        val gimbal = DjiMatrix.createRotationMatrix(yaw, pitch, roll)
        val yawMatrix = DjiMatrix.createRotationMatrix(yaw, 0f, 0f)
        val yawInv = DjiMatrix.transposeMatrix(yawMatrix)
        // The transpose of a rotation matrix is its inverse, so this multiplies gimbal by the
        // inverse of the yaw-only rotation.
        val frame = DjiMatrix.productMatrix(yawInv, gimbal)
        val drone = DjiMatrix.productMatrix(frame, C2I_MATRIX)
        val droneInv = DjiMatrix.transposeMatrix(drone)
        val intrinsic = DjiMatrix.createIntrinsicMatrix(p.focusX, p.focusY, p.centerX, p.centerY)

        // Two homogeneous points (z = 1) on the horizon, built from droneInv[0,3,6] and
        // droneInv[1,4,7]; projected through the intrinsic matrix they bracket the horizon line.
        val a = floatArrayOf(
            droneInv[0] / droneInv[6],
            droneInv[3] / droneInv[6],
            1.0f,
        )
        // If droneInv[6] + droneInv[7] is 0, these components become Infinity or NaN, and nothing
        // guards against that.
        val b = floatArrayOf(
            (droneInv[0] + droneInv[1]) / (droneInv[6] + droneInv[7]),
            (droneInv[3] + droneInv[4]) / (droneInv[6] + droneInv[7]),
            1.0f,
        )
        val p1 = DjiMatrix.rotateVector(a, intrinsic)
        val p2 = DjiMatrix.rotateVector(b, intrinsic)

        // A vertical screen line gives an infinite slope, and atan of ±Infinity yields ±90
        // degrees.
        val horizonK = (p2[1] - p1[1]) / (p2[0] - p1[0])
        val rotate = Math.toDegrees(atan(horizonK).toDouble()).toFloat()
        // Intercept of the line y = k*x + y0, scaled to the display.
        val displayIntercept = p1[1] - p1[0] * horizonK
        val rightEdgeX = displayWidth / 2f
        // Example: with horizonK = 0 and displayIntercept = p.centerY, offsetY = H/2 − 0 −
        // centerY·H/(2·centerY) = 0, meaning the horizon is centred.
        val offsetY = displayHeight / 2f -
            rightEdgeX * horizonK -
            displayIntercept * displayHeight / (2f * p.centerY)
        return Horizon(rotate, offsetY)
    }

    /**
     * Flight-direction point relative to the frame center, clamped to the half-frame box, or null
     * when the velocity rotated into the body frame has no non-negative forward component, or the
     * result is NaN.
     */
    fun speedVector(
        displayWidth: Int,
        displayHeight: Int,
        yaw: Float,
        pitch: Float,
        roll: Float,
        speedX: Float,
        speedY: Float,
        speedZ: Float,
        p: DjiFpv.Params,
    ): Pair<Float, Float>? {
        val gimbal = DjiMatrix.createRotationMatrix(yaw, pitch, roll)
        val gimbalInv = DjiMatrix.transposeMatrix(gimbal)
        val speed = floatArrayOf(speedX, speedY, speedZ)
        // Written as !(… >= 0) so that a NaN forward component also returns null. A zero forward
        // component is accepted.
        if (!(DjiMatrix.rotateVector(speed, gimbalInv)[0] >= 0f)) return null

        val drone = DjiMatrix.productMatrix(gimbal, C2I_MATRIX)
        val droneInv = DjiMatrix.transposeMatrix(drone)
        val intrinsic = DjiMatrix.createIntrinsicMatrix(p.focusX, p.focusY, p.centerX, p.centerY)
        val forward = DjiMatrix.productMatrix(intrinsic, droneInv)
        val rotated = DjiMatrix.rotateVector(speed, forward)
        // If rotated[2] is 0, the result is Infinity or NaN. The clamps below reduce Infinity to
        // the edge, and NaN is caught at the end.
        rotated[0] /= rotated[2]
        rotated[1] /= rotated[2]

        // Convert to display pixels relative to the frame center.
        var x = rotated[0] - p.centerX
        // Example: with centerX 960 on a 1920-wide display, the scale is 1 and x is in frame
        // pixels.
        x = x * displayWidth / (p.centerX * 2f)
        var y = (rotated[1] - p.centerY) * displayHeight / (p.centerY * 2f)

        val limitX = displayWidth / 2f
        val limitY = displayHeight / 2f
        // Clamping scales the other coordinate by the same ratio, so the point stays on its ray
        // from the centre. Example: x = 1920, y = 100, limitX = 960 gives (960, 50).
        if (x < -limitX || x > limitX) {
            val lim = max(x, -limitX)
            val lim2 = if (x > limitX) limitX else lim
            y *= lim2 / x
            x = lim2
        }
        if (y < -limitY || y > limitY) {
            val lim = max(y, -limitY)
            val lim2 = if (y > limitY) limitY else lim
            x = x / y * lim2
            y = lim2
        }
        if (x.isNaN() || y.isNaN()) return null
        return x to y
    }
}
