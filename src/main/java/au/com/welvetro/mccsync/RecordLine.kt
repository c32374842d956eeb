package au.com.welvetro.mccsync

/** Summary of one recorded flight. */
data class RecordLine(
    val key: String, val startMs: Long, val endMs: Long,
    val source: String, val aircraft: String, val sn: String, val airS: Int,
    val distanceM: Double?, val maxH: Double?, val maxV: Double?,
    /** Battery at the start and end, if known. */
    val batStart: Int?, val batEnd: Int?,
    val batterySn: String,
    val job: String? = null,
    val serverId: String? = null,
    val localPath: String? = null,
)
