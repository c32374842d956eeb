package au.com.welvetro.mccsync

import java.security.MessageDigest
import java.util.Locale

/** A stable name for a spoken line: the first twelve hex digits of SHA-256 over the trimmed
 *  text. */
object SpokenHash {
    /**
     * Lines differing only in surrounding whitespace share a name. Twelve hex digits keep 48 bits
     * of the digest.
     */
    fun of(line: String): String = MessageDigest
        .getInstance("SHA-256")
        .digest(line.trim().toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(Locale.ROOT, it) }
        .take(12)
}
