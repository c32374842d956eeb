package au.com.welvetro.mccsync

import java.util.Locale

/**
 * The user-facing words for the Image Transmission Settings page.
 */
object HdWords {
    /** Page title. */
    const val TITLE = "Image Transmission Settings"

    /** Channel Mode dropdown */
    const val CHANNEL_MODE = "Channel Mode"
    const val CHANNELS = "Image channel selection"
    const val ENHANCED = "Enhanced Transmission Settings"
    const val WORK_FREQUENCY = "Work Frequency"
    const val SIGNAL = "Signal Strength"
    const val TIP = "Select the channel under weak interference. " +
        "Select 10MHZ Channel when in strong interference."

    /** Radio-button label for a raw `BAND_*` firmware string. Unknown
     *  strings fall back to the raw value. */
    fun band(n: String): String = when (n) {
        "BAND_1_DOT_4G" -> "1.4G"
        "BAND_5_DOT_2G" -> "5.2G"
        "BAND_5_DOT_7G" -> "5.7G"
        "BAND_5_DOT_8G" -> "5.8G"
        "BAND_2_DOT_4G" -> "2.4G"
        "BAND_SUB_2G" -> "Sub-2G"
        "BAND_MULTI" -> "Dual Band"
        else -> n
    }

    /** Order bands: 2.4G, then 5.8G, then the rest, Dual Band last. */
    fun order(bands: List<String>): List<String> = bands.sortedBy {
        // sortedBy is stable, so bands with the same rank keep their input order.
        when (it) { "BAND_2_DOT_4G" -> 0; "BAND_5_DOT_8G" -> 1; "BAND_MULTI" -> 9; else -> 5 }
    }

    /** Signal word from a quality value, with the same cutoffs as the
     *  fallback in [HdChartRules.signalWord]. Null or negative → null. */
    fun signal(q: Int?): String? = when {
        // Unlike signalWord's fallback, a negative value gives null instead of "Weak".
        q == null || q < 0 -> null
        q > 60 -> "Strong"
        q >= 40 -> "Medium"
        else -> "Weak"
    }

    /** Bandwidth label from the raw `BANDWIDTH_*` firmware string:
     *  `BANDWIDTH_20MHZ` → `20MHZ`, `BANDWIDTH_AUTO` → `AUTO`. */
    fun bandwidth(n: String?): String? =
        n?.takeIf { it.startsWith("BANDWIDTH_") }?.removePrefix("BANDWIDTH_")

    /** Link rate label: two decimals with a `Mbps` suffix. Null or
     *  negative → null. */
    fun rate(mbps: Double?): String? =
        mbps?.takeIf { it >= 0 }?.let { "%.2fMbps".format(Locale.ROOT, it) }

    /** Label for a raw channel mode: AUTO → Auto, MANUAL → Custom. */
    fun channelMode(n: String?): String? = when (n) {
        "MANUAL" -> "Custom"
        "AUTO" -> "Auto"
        else -> null
    }
}
