/*
 * Immutable value with an id, distance in km, optional bearing and heights, and a threat flag.
 */
package au.com.welvetro.mccsync

data class RadarPlane(
    val id: String,
    val km: Double,
    val bearing: Int?,
    val ft: Int?,
    val ftRef: String,
    val relFt: Int?,
    val rel: String,
    val threat: Boolean,
)
