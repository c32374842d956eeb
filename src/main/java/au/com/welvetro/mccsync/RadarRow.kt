/*
 * Plain value of three strings; data-class equality compares all three fields.
 */
package au.com.welvetro.mccsync

data class RadarRow(
    val s: String,
    val t: String,
    val d: String,
)
