/*
 * Holds a height as optional feet and metres, display text, and steps (empty by default).
 */
package au.com.welvetro.mccsync

data class RadarHeight(
    val ft: Int?,
    val m: Int?,
    val text: String,
    val steps: List<RadarStep> = emptyList(),
)
