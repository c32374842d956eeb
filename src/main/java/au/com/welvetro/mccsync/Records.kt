package au.com.welvetro.mccsync

import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Pure record logic: given a candidate listing, which files may be archived,
 * which must wait, and what their fingerprint and storage class are.
 */
object Records {

    /** A file must have been untouched this long before it is archived. */
    const val MIN_AGE_MS: Long = 120_000

    // Flight record file names; matching is case-insensitive.
    private val NAME = Regex("""^(DJI)?FlightRecord_.+\.txt$""", RegexOption.IGNORE_CASE)

    /** Folders where pilot apps write their flight records. */
    val KNOWN_FOLDERS = listOf(
        "DJI/com.dji.industry.pilot/FlightRecord",
        "Android/data/com.dji.industry.pilot/files/FlightRecord",
        "Android/data/dji.go.v5/files/FlightRecord",
        "DJI/dji.go.v5/FlightRecord",
        "DJI/dji.go.v4/FlightRecord",
        "DJI/dji.pilot/FlightRecord",
    )

    fun isFlightRecordName(name: String): Boolean = NAME.matches(name)

    /** Whether a directory is named as a record folder. */
    fun isRecordFolderName(name: String): Boolean = name.equals("FlightRecord", ignoreCase = true)

    /**
     * Classifies a record folder by which pilot app wrote it: "pilot2" when
     * any path segment is `com.dji.industry.pilot` or `dji.pilot2`, else
     * "other".
     */
    fun classify(dir: String): String {
        val parts = dir.replace('\\', '/').lowercase().split(*charArrayOf())
        if (parts.any { it == "" }) return ""
        return when {
            parts.any { it == "com.dji.industry.pilot" || it == "dji.pilot2" } -> "pilot2"
            else -> "other"
        }
    }

    data class Selection(
        val eligible: List<RecordFile>,
        val tooYoung: List<RecordFile>,
    )

    /**
     * Filter a listing down to archivable records.
     *
     * - only FlightRecord_*.txt (case-insensitive)
     * - skip zero-length files
     * - dedupe by key
     * - files younger than MIN_AGE_MS go to tooYoung
     */
    fun select(files: List<RecordFile>, now: Long): Selection {
        val seen = HashSet<String>()
        val eligible = mutableListOf<RecordFile>()
        val tooYoung = mutableListOf<RecordFile>()
        for (f in files) {
            if (!isFlightRecordName(f.name)) continue
            if (f.size <= 0) continue
            if (!seen.add(f.key)) continue
            if (now - f.lastModified < MIN_AGE_MS) {
                tooYoung.add(f)
            } else {
                eligible.add(f)
            }
        }
        // Oldest first, then by name.
        eligible.sortWith(compareBy({ it.lastModified }, { it.name }))
        return Selection(eligible, tooYoung)
    }

    /** Stable per-file identity used to record successes and detect changes. */
    fun fingerprint(f: RecordFile): String = "${f.key}|${f.size}|${f.lastModified}"

    /** SHA-256 hex of a stream; the stream is closed afterwards. */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun sha256Hex(input: InputStream): String {
        val md = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(64 * 1024)
        input.use { s ->
            while (true) {
                val n = s.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { "".format(it.toInt() and 0xff) }
    }

    /** ISO-8601 UTC timestamp. */
    fun isoUtc(ms: Long): String {
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        f.timeZone = TimeZone.getTimeZone("UTC")
        return f.format(Date(ms))
    }

}
