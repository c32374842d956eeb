package au.com.welvetro.mccsync

/**
 * The aircraft serial, cleaned for upload: trimmed, and kept only when it is
 * 6–32 letters or digits; anything else uploads as empty.
 */
object LiveSerial {
    fun clean(sn: String?): String {
        val s = sn?.trim() ?: return ""
        // The check runs after trimming, so " ABC123 " uploads as "ABC123".
        return if (s.matches(Regex("^[A-Za-z0-9]{6,32}$"))) s else ""
    }
}
