package au.com.welvetro.mccsync

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * HTTP client for Mothership's Jobs API. Construct+call [get]/[post]/[queueTick]/[flush] from a
 * background thread only.
 *
 * [flush] drains [queueFile] in order: offline ticks queue and go out on connectivity; a tick the
 * server reports as `stale` is replayed once against the server's current rev; ticks the server
 * refuses are dropped.
 *
 * HTTP and connection failures come back as a [JobsAnswer] rather than an exception.
 */
class JobsClient(private val ctx: Context) {

    /**
     * Created up front so the queue and cache writes, including the companion's, find their
     * directory.
     */
    private val dir = File(ctx.filesDir, "jobs").apply { mkdirs() }
    private val queueFile = File(dir, "tick-queue.json")
    private fun cacheFile(key: String) = JobsClient.cacheFile(ctx, key)

    private fun base(): String? = JobsRules.url(App.store(ctx).pairing()?.url)
    private fun token(): String? = App.store(ctx).pairing()?.token

    /** GET [query]; a successful answer is cached under [query] as last-known-good. */
    fun get(query: String): JobsAnswer {
        val base = base() ?: return JobsAnswer.Refused("Jobs need Mothership over HTTPS.")
        val token = token() ?: return JobsAnswer.Unlinked
        val cache = cacheFile(query)
        val cached = runCatching { if (cache.isFile) JSONObject(cache.readText()) else null }.getOrNull()
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL("$base?$query").openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000; readTimeout = 30000
                instanceFollowRedirects = false
                useCaches = false
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Accept", "application/json")
                // The ETag is read from the cached body's "etag" field, not from a stored response
                // header.
                cached?.optString("etag")?.takeIf { it.isNotBlank() }?.let {
                    setRequestProperty("If-None-Match", it)
                }
            }
            val code = conn.responseCode
            // Without a cached copy, a 304 falls through to the body parsing below and usually
            // ends up as Refused.
            if (code == 304 && cached != null) return JobsAnswer.Ok(cached)
            // errorStream may be null; the empty body then fails to parse and yields Refused.
            val body = (if (code >= 400) conn.errorStream else conn.inputStream)
                ?.use { String(it.readBytes(), Charsets.UTF_8) }.orEmpty()
            val json = runCatching { JSONObject(body) }.getOrNull()
            when {
                // This is checked before the body, so a 401 is Unlinked whatever the server sent.
                code == 401 -> JobsAnswer.Unlinked
                code !in 200..299 || json == null || !json.optBoolean("ok") ->
                    JobsAnswer.Refused(json?.optString("error")?.takeIf { it.isNotBlank() }
                        ?: "Mothership didn't answer properly.")
                else -> {
                    // A failed cache write is ignored, and the answer is still Ok.
                    runCatching { cache.writeText(json.toString()) }  // last-known-good for outages
                    JobsAnswer.Ok(json)
                }
            }
        } catch (e: IOException) {
            // A cached answer is returned flagged as stale, stamped with the cache file's
            // modification time.
            if (cached != null) JobsAnswer.Ok(cached, true, cache.lastModified())
            else JobsAnswer.Offline("No connection to Mothership right now.")
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * POST [body] to `?op=[op]` and hand back the body JSON. HTTP 4xx/5xx, non-JSON bodies and
     * connection failures come back as a Refused/Offline/Unlinked [JobsAnswer].
     */
    fun post(op: String, body: JSONObject): JobsAnswer {
        val base = base() ?: return JobsAnswer.Refused("Jobs need Mothership over HTTPS.")
        val token = token() ?: return JobsAnswer.Unlinked
        var conn: HttpURLConnection? = null
        return try {
            val bytes = body.toString().toByteArray(Charsets.UTF_8)
            conn = (URL("$base?op=$op").openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000; readTimeout = 30000
                instanceFollowRedirects = false     // a 3xx is what it is — never chase hops
                useCaches = false
                requestMethod = "POST"
                doOutput = true
                // The length is the UTF-8 byte count, not the character count.
                setFixedLengthStreamingMode(bytes.size)
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
            }
            conn.outputStream.use { it.write(bytes) }
            val code = conn.responseCode
            val raw = (if (code >= 400) conn.errorStream else conn.inputStream)
                ?.use { String(it.readBytes(), Charsets.UTF_8) }.orEmpty()
            val json = runCatching { JSONObject(raw) }.getOrNull()
            when {
                code == 401 -> JobsAnswer.Unlinked
                code !in 200..299 || json == null || !json.optBoolean("ok") ->
                    JobsAnswer.Refused(json?.optString("error")?.takeIf { it.isNotBlank() }
                        ?: "Mothership didn't take that.")
                else -> JobsAnswer.Ok(json)
            }
        } catch (e: IOException) {
            JobsAnswer.Offline("No connection to Mothership right now.")
        } finally {
            conn?.disconnect()
        }
    }

    /** Queue a tick for [flush]; a newer tick for the same (id, site, kind) replaces the queued one. */
    @Synchronized
    fun queueTick(id: String, site: String, kind: String, checked: List<String>, rev: Int) {
        val arr = runCatching { if (queueFile.isFile) JSONArray(queueFile.readText()) else JSONArray() }
            .getOrDefault(JSONArray())
        val kept = JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            if (!(o.optString("id") == id && o.optString("site") == site && o.optString("kind") == kind)) kept.put(o)
        }
        // The new tick goes at the end, so a replaced tick moves behind ticks queued after it.
        kept.put(JSONObject().put("id", id).put("site", site).put("kind", kind)
            .put("checked", JSONArray(checked)).put("rev", rev))
        // A write failure throws to the caller, and the queue keeps its previous contents.
        queueFile.writeText(kept.toString())
    }

    /**
     * An unreadable queue counts as 0.
     */
    @Synchronized
    fun pending(): Int = runCatching { if (queueFile.isFile) JSONArray(queueFile.readText()).length() else 0 }.getOrDefault(0)

    /**
     * Drain the tick queue in order. A tick that comes back `stale` is replayed once with the
     * job's current rev from the server; if still stale, or offline/unlinked, it stays queued.
     * Refused ticks are dropped. Returns the last error message for the UI, or null.
     */
    @Synchronized
    fun flush(): String? {
        // A missing queue file returns null from flush itself, and an unparseable one also returns
        // null; either way the file is left as it is.
        val arr = runCatching { if (queueFile.isFile) JSONArray(queueFile.readText()) else return null }
            .getOrElse { return null }
        val keep = JSONArray()
        var lastError: String? = null
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // The lock is held across network calls, so queueTick and pending wait until the flush
            // finishes.
            var ans = post("tick", o)
            // One conflict refresh: stale means the server is ahead of our queued rev — take its
            // current rev for that job and replay once. If THAT's stale too, keep queued.
            if (ans is JobsAnswer.Ok && ans.json.optBoolean("stale")) {
                // An Ok served from the offline cache also counts here, so the replay may use the
                // cached rev. This GET also refreshes that job's cache entry.
                val refreshed = (get("op=job&id=" + enc(o.optString("id"))) as? JobsAnswer.Ok)
                    ?.json?.optJSONObject("job")?.optInt("rev")
                // If no rev comes back, ans stays the stale Ok and the tick is kept below.
                if (refreshed != null) { o.put("rev", refreshed); ans = post("tick", o) }
            }
            when (ans) {
                is JobsAnswer.Ok -> if (ans.json.optBoolean("stale")) keep.put(o)  // changed again: later
                is JobsAnswer.Offline -> { keep.put(o); lastError = ans.message }  // comms dipped: keep
                is JobsAnswer.Unlinked -> { keep.put(o); lastError = "Not linked to Mothership." }
                is JobsAnswer.Refused -> lastError = ans.message   // server will never take this: drop
            }
        }
        // The whole queue is rewritten with only the kept ticks. queueTick shares this lock, so no
        // tick can be queued between the read and this write.
        queueFile.writeText(keep.toString())
        return lastError
    }

    /**
     * Spaces are encoded as '+' and '&' as "%26", so an id can't inject extra query parameters.
     */
    fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    companion object {
        /** The cache file a GET for [key] reads/writes, shared by the client and [cached]. */
        fun cacheFile(ctx: Context, key: String): File =
            File(File(ctx.filesDir, "jobs"), key.replace(Regex("[^A-Za-z0-9_.-]"), "_") + ".json")

        /**
         * Synchronous last-known-good read for [key] from the local cache. Null when nothing was
         * ever cached or the file is unreadable.
         */
        fun cached(ctx: Context, key: String): JSONObject? =
            runCatching { cacheFile(ctx, key).takeIf { it.isFile }?.let { JSONObject(it.readText()) } }.getOrNull()
    }
}
