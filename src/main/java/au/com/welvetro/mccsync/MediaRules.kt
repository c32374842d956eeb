package au.com.welvetro.mccsync

import java.net.URL

/**
 * Pure rules for the media uploader, kept apart from Android plumbing:
 * relay derivation, offset math and the file filter.
 */
object MediaRules {

    /**
     * 6 × 1024 × 1024.
     */
    const val PIECE = 6_291_456          // 6 MiB
    const val MIN_SIZE = 100 * 1024L     // below this, not a camera photo
    const val MAX_SIZE = 64 * 1024 * 1024L // largest photo that is sent

    /**
     * Derive the relay URL from the saved pairing URL: same directory as the
     * pairing URL, controller-media.php as the file name. The query string is
     * stripped. Null unless the result is a SAFE url.
     */
    fun relayUrl(pairingUrl: String?): String? {
        if (pairingUrl.isNullOrBlank()) return null
        val noQuery = pairingUrl.substringBefore('?')
        val slash = noQuery.lastIndexOf('/')
        if (slash < 0) return null
        val url = noQuery.substring(0, slash + 1) + "controller-media.php"
        return if (safe(url)) url else null
    }

    /** https, or http to a private-network host. */
    fun safe(url: String): Boolean = try {
        // A malformed URL or any other protocol gives false.
        val u = URL(url)
        when (u.protocol) {
            "https" -> true
            "http" -> privateHost(u.host ?: "")
            else -> false
        }
    } catch (_: Exception) { false }

    fun privateHost(h: String): Boolean = when {
        // URL.host keeps the brackets on IPv6 literals, so both forms of ::1 are listed.
        h == "localhost" || h == "::1" || h == "[::1]" || h == "127.0.0.1" -> true
        else -> {
            // Every label has to be a numeric octet.
            val labels = h.split('.')
            // The digit-only check rejects signs and empty labels that toIntOrNull or split would
            // let through. A label too long for an Int becomes null and fails the count of 4.
            val numeric = labels.all { l -> l.isNotEmpty() && l.all { it in '0'..'9' } }
            val octets = if (numeric) labels.mapNotNull { it.toIntOrNull() } else emptyList()
            if (labels.size != 4 || octets.size != 4 || octets.any { it !in 0..255 }) false
            else {
                octets[0] == 10 ||
                    (octets[0] == 172 && octets[1] in 16..31) ||
                    (octets[0] == 192 && octets[1] == 168) ||
                    octets[0] == 127
            }
        }
    }

    /**
     * Rounds up: 13_000_000 bytes gives 3 pieces, and 0 bytes gives 0.
     */
    fun pieces(size: Long): Int = ((size + PIECE - 1) / PIECE).toInt()

    /**
     * part counts from 1. Part 3 of 13_000_000 is 13_000_000 − 12_582_912 = 417_088.
     */
    fun pieceLength(size: Long, part: Int): Int =
        minOf(PIECE.toLong(), size - (part - 1).toLong() * PIECE).toInt()

    /** Only camera photos (JPG) within the size limits. */
    fun sendable(name: String, size: Long): Boolean {
        val n = name.lowercase()
        val jpg = n.endsWith(".jpg") || n.endsWith(".jpeg")
        // Both limits are inclusive: 102_400 and 67_108_864 bytes are sent.
        return jpg && size in MIN_SIZE..MAX_SIZE
    }

    /**
     * Returns null exactly when sendable is true. The extension is checked before the size.
     */
    fun why(name: String, size: Long): String? {
        val n = name.lowercase()
        return when {
            !n.endsWith(".jpg") && !n.endsWith(".jpeg") ->
                "Only photos (JPG) are sent to Portal for now."
            size < MIN_SIZE -> "That photo is too small to be a camera photo."
            size > MAX_SIZE -> "That photo is over 64 MB."
            else -> null
        }
    }
}
