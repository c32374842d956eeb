/*
 * Holds one radar step as three strings: class, vertical and text.
 */
package au.com.welvetro.mccsync

data class RadarStep(
    val cls: String,
    val vertical: String,
    val text: String,
)
