package au.com.welvetro.mccsync

import kotlin.math.cos
import kotlin.math.sin

/**
 * 3x3 matrix maths for [DjiAttitude]: row-major FloatArrays of 9, angles in degrees.
 */
object DjiMatrix {

    /** The yaw-pitch-roll (Z-Y-X) rotation Rz(yaw)·Ry(pitch)·Rx(roll). */
    fun createRotationMatrix(yaw: Float, pitch: Float, roll: Float): FloatArray {
        val y = Math.toRadians(yaw.toDouble()); val p = Math.toRadians(pitch.toDouble()); val r = Math.toRadians(roll.toDouble())
        val cy = cos(y); val sy = sin(y); val cp = cos(p); val sp = sin(p); val cr = cos(r); val sr = sin(r)
        return doubleArrayOf(
            cy * cp, cy * sp * sr - sy * cr, cy * sp * cr + sy * sr,
            sy * cp, sy * sp * sr + cy * cr, sy * sp * cr - cy * sr,
            -sp, cp * sr, cp * cr,
        ).map { it.toFloat() }.toFloatArray()
    }

    fun transposeMatrix(m: FloatArray): FloatArray = FloatArray(9) { m[(it % 3) * 3 + it / 3] }

    /** a·b. */
    fun productMatrix(a: FloatArray, b: FloatArray): FloatArray =
        FloatArray(9) { i -> (0 until 3).fold(0f) { s, k -> s + a[i / 3 * 3 + k] * b[k * 3 + i % 3] } }

    fun createIntrinsicMatrix(fx: Float, fy: Float, cx: Float, cy: Float): FloatArray =
        floatArrayOf(fx, 0f, cx, 0f, fy, cy, 0f, 0f, 1f)

    /** m·v, as a new array. */
    fun rotateVector(v: FloatArray, m: FloatArray): FloatArray =
        FloatArray(3) { i -> m[i * 3] * v[0] + m[i * 3 + 1] * v[1] + m[i * 3 + 2] * v[2] }
}
