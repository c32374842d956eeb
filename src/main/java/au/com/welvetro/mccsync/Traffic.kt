package au.com.welvetro.mccsync

// One aircraft from the traffic snapshot (null fields when unknown); absAltM / altSrc are an
// absolute altitude and its source.
data class Traffic(
    val code: String,
    val level: Int,
    val distanceM: Int?,
    val lat: Double?,
    val lng: Double?,
    val altM: Double?,
    val heading: Double?,
    val absAltM: Double? = null,
    val altSrc: String? = null,
) {
    // Level 3 and above => warning, 2 => caution, 1 => notice, otherwise none. Colours are ARGB ints.
    fun tier(): String? = when {
        // Checked from highest first, so any level of 3 or more is a warning. Zero and negative
        // levels get no tier.
        level >= 3 -> "warning"
        level == 2 -> "caution"
        level == 1 -> "notice"
        else -> null
    }
    /**
     * Notice and no tier share the same blue.
     */
    fun color(): Int = when (tier()) {
        "warning" -> 0xFFEF4444.toInt()
        "caution" -> 0xFFF97316.toInt()
        else -> 0xFF3B82F6.toInt()
    }
}
