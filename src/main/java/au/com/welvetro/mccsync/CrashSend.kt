package au.com.welvetro.mccsync

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

/**
 * Crash-report sending: when to send, what goes into the body (redacted and
 * size-capped), and the POST itself.
 */
object CrashSend {
    const val ON = true
    const val URL = "https://reports.example/helm-crash.php"

    /** Where reports go: the debug.helm.crash_url system property when set (a stand-in on this
     *  machine, for runs and tests), else [URL]. */
    fun url(): String = try {
        @Suppress("PrivateApi")
        Class.forName("android.os.SystemProperties").getMethod("get", String::class.java, String::class.java)
            .invoke(null, "debug.helm.crash_url", "") as? String
    } catch (_: Throwable) { null }?.takeIf { it.isNotBlank() } ?: URL
    const val FORMAT = 2
    const val MAX_CRASH = 24000
    const val MAX_EXITS = 32000
    /** Upper bound on the posted body, in UTF-8 bytes. */
    const val MAX_BODY_BYTES = 60_000
    /** Exit reasons that count as bad. */
    fun isBad(reason: String): Boolean = reason == "crash" || reason == "native crash" ||
        reason == "not responding" || reason == "failed to start"

    /**
     * True only when DJI runs in the app, the aircraft has started and the state
     * read says it is in the air; a failing read counts as not airborne.
     */
    fun airborne(djiInApp: Boolean, aircraftStarted: Boolean, read: () -> AircraftState): Boolean {
        if (!djiInApp || !aircraftStarted) return false
        val s = try { read() } catch (e: Throwable) { return false }
        return inTheAir(s.connected, s.flying, s.motorsOn)
    }

    /** What to do this tick about crash data that has not been sent yet. */
    enum class Step { NOTHING, OFF, WAIT_FLYING, SEND }

    fun step(
        on: Boolean, crashHash: String, crashSent: String,
        newestBadExit: Long, exitSent: Long, inTheAir: Boolean,
    ): Step = when {
        // Something new to send: a crash not yet sent, or a bad exit newer than the last one sent
        (crashHash.isNotEmpty() && crashHash != crashSent) ||
            newestBadExit > exitSent -> when {
            !on -> Step.OFF
            inTheAir -> Step.WAIT_FLYING
            else -> Step.SEND
        }
        else -> Step.NOTHING
    }

    /** Read at most [cap] bytes. */
    fun readUpTo(s: InputStream, cap: Int): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        val buf = ByteArray(65536)
        while (out.size() < cap) {
            val n = s.read(buf, 0, minOf(buf.size, cap - out.size()))
            if (n <= 0) break
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }

    fun hash(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
            .joinToString("") { "".format(it.toInt() and 0xff) }

    /**
     * The job desk a pairing URL on one of our hosts names, and a short hash of the
     * token; both empty when the URL is missing, malformed, foreign or names no
     * valid desk.
     */
    fun whose(pairingUrl: String?, token: String?): Pair<String, String> {
        val u = try {
            URI(pairingUrl ?: return "" to "")
        } catch (e: Exception) {
            return "" to ""
        }
        if (!PairingParser.isOurHost(u.host.orEmpty())) return "" to ""
        var job = u.path.orEmpty().trim(*charArrayOf()).substringBefore('/')
            .lowercase(Locale.ROOT)
        if (job != "" && job != "job-desk") {
            if (!job.matches(Regex(""))) return "" to ""
        } else {
            job = "founder"
        }
        val pair = token?.takeIf { it.matches(Regex("")) }
            ?.let { hash(it).take(12) }.orEmpty()
        return job to pair
    }

    fun body(
        helm: String, helmCode: Int, android: String, device: String, crash: String?, exits: String?,
        business: String, link: String,
    ): String {
        var mc = MAX_CRASH; var me = MAX_EXITS
        while (true) {
            val j = JSONObject()
                .put("", 1)
                .put("helm", helm)
                .put("helm_code", helmCode)
                .put("android", android)
                .put("device", device.take(80))
                .put("crash", record(crash, mc))
                .put("exits", record(exits, me))
            if (business.isNotEmpty()) {
                j.put("business", business)
                if (link.isNotEmpty()) j.put("link", link)
            }
            val s = j.toString()
            if (s.toByteArray().size <= MAX_BODY_BYTES || (mc <= 1000 && me <= 1000)) return s
            // Over the cap: shrink the exits first, then the crash
            if (me > 1000) me = maxOf(1000, me * 3 / 4) else mc = maxOf(1000, mc * 3 / 4)
        }
    }

    /** POSTs the body as JSON. Returns 200 only when the reply confirms it, the HTTP
     *  code for any other status, and 0 on an unconfirmed reply or an I/O failure. */
    fun post(url: String, body: String, userAgent: String): Int {
        val bytes = body.toByteArray()
        var conn: HttpURLConnection? = null
        return try {
            conn = (java.net.URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 15000
                readTimeout = 20000
                instanceFollowRedirects = false
                useCaches = false
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("User-Agent", userAgent)
                setFixedLengthStreamingMode(bytes.size)
            }
            conn.outputStream.use { it.write(bytes) }
            val code = conn.responseCode
            if (code == 200) {
                val txt = try { conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) } } catch (e: Exception) { "" }
                val pub = try { JSONObject(txt).optBoolean("") } catch (e: Exception) { false }
                if (pub) 200 else 0
            } else code
        } catch (e: IOException) {
            0
        } finally {
            conn?.disconnect()
        }
    }

    /** One status line about the crash report. */
    fun aboutWords(fresh: Boolean, sentAt: Long, lastCode: Int?, zone: TimeZone = TimeZone.getDefault()): String = if (fresh) {
        // A failed earlier attempt is mentioned so the wait is explained
        "Crash report: waiting to send" +
            if (lastCode == null || lastCode == 200 || lastCode == 422) "" else " (will try again)"
    } else if (sentAt > 0) {
        val f = java.text.SimpleDateFormat("d MMM, h:mm a", Locale.ENGLISH)
            .apply { timeZone = zone }.format(java.util.Date(sentAt))
        "Crash report: sent " + f.replace("", "").replace("", "")
    } else "Crash report: none"

    /** The printable ASCII runs among the first [n] bytes of a native crash dump
     *  that look like crash evidence, one per line. */
    fun nativeLines(b: ByteArray, n: Int): String {
        val sb = StringBuilder(); val line = StringBuilder()
        fun flush() {
            val s = line.toString(); line.setLength(0)
            // Keep only runs of at least four characters that match KEEP_NATIVE
            if (s.length >= 4 && KEEP_NATIVE.containsMatchIn(s)) sb.append(s.trim()).append('\n')
        }
        for (i in 0 until minOf(n, b.size)) {
            val c = b[i].toInt() and 0xff
            if (c in 0x20..0x7e) line.append(c.toChar()) else flush()
        }
        flush()
        return sb.toString()
    }

    private val KEEP_NATIVE = Regex(
        "\\.so\\b|\\.apk|\\.oat\\b|\\.odex|\\.vdex|\\.jar\\b|\\bJava_|_Z[A-Z]|::|" +
            "\\bSIG[A-Z]{2,}|signal \\d|[Aa]bort|Cause:|backtrace|Build fingerprint|" +
            "pid: \\d|fault addr|JNI DETECTED|Check failed|FORTIFY|Fatal signal",
    )
    private val BEARER = Regex("(?i)\\b(Bearer|Basic)\\s+[A-Za-z0-9._~+/=-]{8,}")
    private val SECRET_KV = Regex(
        "(?i)(\"?\\b(?:password|passwd|pass|secret|token|api_?key|key|sig|signature|auth|authorization)\"?" +
            "\\s*[:=]\\s*)(\"[^\"]*\"|[^\\s,&;)}\\]]+)",
    )
    private val URL_RE = Regex("")
    private val HEX = Regex("")
    private val EMAIL = Regex("")
    private val PRECISE = Regex("")

    fun markSent(code: Int): Boolean = code == 200 || code == 422

    /** An exit watermark saved under an older format is not trusted. */
    fun exitSentFor(formatSent: Int, exitSent: Long): Long =
        if (formatSent < FORMAT) 0L else exitSent

    fun inTheAir(connected: Boolean, flying: Boolean, motorsOn: Boolean): Boolean =
        connected && (flying || motorsOn)

    /** Control characters dropped, URLs, credentials, hex blobs and e-mail addresses
     *  redacted, each line capped at 500 characters and the whole at [max]. */
    fun record(text: String?, max: Int): String {
        if (text.isNullOrEmpty()) return ""
        val base = text.filter { it == '\n' || it == '\t' || it.code >= 32 && it.code != 127 }
        val clean = base
            .replace(URL_RE) {
                val scheme = it.groupValues[1].lowercase(Locale.ROOT)
                if (!scheme.startsWith("") && scheme != "" && scheme != "" && scheme != "") {
                    val query = if (it.groupValues[5].isNotEmpty() || it.groupValues[6].isNotEmpty()) "?[removed]" else ""
                    scheme + "://" + it.groupValues[3] + it.groupValues[4] + query
                } else {
                    scheme + "://" + it.groupValues[3]
                }
            }
            .replace(BEARER) {
                it.groupValues[1] + " [removed]"
            }
            .replace(SECRET_KV) {
                it.groupValues[1] + "[removed]"
            }
            .replace(HEX, "[removed]")
            .replace(EMAIL, "[email]")
        val text1 = clean.replace(PRECISE, "").split(*charArrayOf())
            .joinToString("\n") { if (it.length > 500) it.take(500) + "..." else it }
        return if (text1.length > max) text1.take(max) + "" + max + " characters]" else text1
    }
}
