package au.com.welvetro.mccsync

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/**
 * Resumable download of an update file: the HTTP range contract, the retry
 * backoff and the failure stamp kept on disk.
 */
object UpdateDownload {

    class TooLarge : IOException("larger than announced")

    /**
     * Groups are start, end and total. A "*" total does not parse as a number, so it reaches
     * startAt as a null total.
     */
    private val CONTENT_RANGE = Regex("""^bytes (\d+)-(\d+)/(\d+|\*)$""")

    /**
     * Where to resume a fetch, or null when the response can't be used.
     * 200 always restarts from zero; a 206 is believed only when it agrees
     * exactly with the asked offset and the announced total.
     */
    fun startAt(code: Int, contentRange: String?, have: Long, size: Long): Long? = when {
        code == 200 -> 0L
        /**
         * A 206 with nothing on disk is refused, because no Range header was sent to ask for it.
         */
        code == 206 && have > 0 -> {
            val m = CONTENT_RANGE.find(contentRange.orEmpty().trim())
            val start = m?.groupValues?.get(1)?.toLongOrNull()
            val total = m?.groupValues?.get(3)?.toLongOrNull()
            // With have=1000 and size=5000, "bytes 1000-4999/5000" resumes at 1000, while "bytes
            // 0-4999/5000" or a total of 6000 gives null.
            if (start == have && (total == null || total == size)) have else null
        }
        else -> null
    }

    /** Five minutes, doubling per recorded failure, capped at six hours. */
    fun backoffMs(fails: Int): Long =
        if (fails <= 0) 0L else minOf(300_000L shl minOf(fails - 1, 12), 6L * 3_600_000L)

    /**
     * Fill [part] to exactly [size] bytes from [url], resuming at the file's
     * current length, returning only when the bytes are actually all there.
     * Progress is reported as a running count throughout, including completion.
     */
    @Throws(IOException::class)
    fun fetch(
        url: String,
        part: File,
        size: Long,
        userAgent: String,
        connectMs: Int,
        readMs: Int,
        progress: (bytes: Long) -> Unit = {},
    ) {
        var have = if (part.isFile) part.length() else 0L
        // A file longer than the target cannot be a prefix of it, so it starts again from empty.
        if (have > size) {
            part.delete()
            have = 0
        }
        // Already complete, so no request is made, though progress still reports the full count.
        if (have == size) {
            progress(have)
            return
        }
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = connectMs
            conn.readTimeout = readMs
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("User-Agent", userAgent)
            if (have > 0) conn.setRequestProperty("Range", "bytes=$have-")

            // Reading responseCode sends the request. Any unusable status becomes an IOException.
            val from = startAt(
                conn.responseCode,
                conn.getHeaderField("Content-Range"),
                have,
                size,
            ) ?: throw IOException("HTTP ${conn.responseCode}")

            var read = from
            // A 200 opens without append, so any stale partial bytes are truncated.
            conn.inputStream.use { input ->
                FileOutputStream(part, from > 0).use { out ->
                    val buf = ByteArray(256 * 1024)
                    progress(read)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        read += n
                        // This is checked before writing, so the file never grows past size.
                        if (read > size) throw TooLarge()
                        out.write(buf, 0, n)
                        progress(read)
                    }
                    // Bytes already written stay on disk for the next resume.
                    if (read < size) throw IOException("cut short at ${mb(read)}")
                }
            }
        } finally {
            conn.disconnect()
        }
    }

    /** Read the "<failures> <number>" stamp; defaults on any rot. */
    fun readFails(f: File): Pair<Int, Long> = try {
        // "2 12345" gives (2, 12345). A missing file, one field or a non-number falls to (0, 0).
        val parts = f.readText().trim().split(' ')
        parts[0].toInt() to parts[1].toLong()
    } catch (e: Exception) {
        0 to 0L
    }

    /** "142.3 MB" - decimal megabytes. */
    fun mb(b: Long): String =
        "%.1f MB".format(Locale.ROOT, b / 1e6)
}
