package au.com.welvetro.mccsync

/** Version rows for the About screen; the payload row takes the mounted camera's name. */
object AboutRules {
    const val TITLE = "About"
    const val CHECK = "Check for Updates"

    /** App first, then whatever each part reports. Parts that report nothing are left out. */
    fun rows(app: String, v: AboutVersions): List<Pair<String, String>> = listOfNotNull(
        "App" to app,
        v.aircraft?.let { "Aircraft Version" to it },
        v.rc?.let { "Remote Controller" to it },
        v.gimbal?.let { "Gimbal" to it },
        v.payload?.let { payloadName(v.cameraType) to it },
        v.battery?.let { "Battery" to it }
    )

    /**
     * Payload labelled by what is actually mounted, without the "ZENMUSE_"
     * prefix and with underscores as spaces.
     */
    fun payloadName(cameraType: String?): String = when {
        // Null, blank and the two placeholder types all get the bare label.
        cameraType.isNullOrBlank() -> "Payload"
        // Anything else is shown, e.g. "ZENMUSE_P1" becomes "Payload P1"; a type without the
        // prefix keeps every word.
        cameraType == "UNKNOWN" || cameraType == "NOT_SUPPORTED" -> "Payload"
        else -> "Payload " + cameraType.removePrefix("ZENMUSE_").replace('_', ' ')
    }
}
