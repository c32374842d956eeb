/*
 * Carries a verdict's level, label, lines, NOTAMs and ready flag; rows default to empty, traffic
 * and height to null.
 */
package au.com.welvetro.mccsync

data class RadarVerdict(
    val level: String,
    val label: String,
    val lines: List<String>,
    val notams: List<String>,
    val notamStatus: String,
    val ready: Boolean,
    val rows: List<RadarRow> = emptyList(),
    val aircraft: RadarTraffic? = null,
    val height: RadarHeight? = null,
)
