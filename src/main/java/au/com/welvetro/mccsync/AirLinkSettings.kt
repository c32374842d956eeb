package au.com.welvetro.mccsync

/** The link as it's configured; missing values stay null. */
data class AirLinkSettings(
    /** Transmission bands the hardware offers. */
    val bands: List<String>,
    /** The band in effect, or null when the hardware doesn't report one. */
    val band: String?,
    /** The channel mode, or null where the hardware doesn't expose the choice. */
    val channelMode: String?,
    val signalQuality: Int? = null,
    val bandwidth: String? = null,
    val dataRateMbps: Double? = null,
    val interference: List<Interference> = emptyList(),
)
