package au.com.welvetro.mccsync

/**
 * A battery's cumulative record. Every field may be absent; [DeviceRecordWords.rows] drops the
 * absent ones.
 */
data class DeviceRecord(
    val careProtected: Boolean?,
    val careSupported: Boolean?,
    val flights: Int?,
    val flightSeconds: Double?,
    val distanceM: Double?,
    val batteryCycles: Int?,
)
