package au.com.welvetro.mccsync

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * The client of Mothership's sync endpoint, the pairing's URL: every call is `?op=…` on it with the
 * pairing's bearer token. Synchronous; call from a background thread only. A 401 means the
 * pairing is no longer accepted.
 */
class MccClient(private val pairing: Pairing, private val userAgent: String) {

    /** The controller serial the record calls send, once known. */
    @Volatile internal var rcSerial = ""
        private set

    /** The HTTP code of the last flights request, 0 when it never answered. */
    @Volatile var lastFlightsCode = 0
        internal set

    /** The note about records kept off this controller from the last flights reply. */
    @Volatile var lastHiddenLine = ""
        internal set

    private val base = pairing.url.substringBefore('?')

    internal class Reply(val code: Int, val body: String, val etag: String?) {
        val json: JSONObject? = try { JSONObject(body) } catch (_: Exception) { null }
        val ok get() = code in 200..299 && json?.optBoolean("ok") == true
        val error get() = json?.optString("error")?.takeIf { it.isNotBlank() } ?: "Mothership didn't answer properly."
    }

    /**
     * One request to `?op=[op]`; [body] (with its length) is posted when given. Throws
     * IOException when Mothership can't be reached.
     */
    internal fun call(
        op: String, query: String = "", body: InputStream? = null, length: Long = 0,
        type: String = "application/json", etag: String? = null, readMs: Int = 30_000,
    ): Reply {
        val conn = URL("$base?op=$op$query").openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 15_000
            conn.readTimeout = readMs
            conn.instanceFollowRedirects = false
            conn.useCaches = false
            conn.setRequestProperty("Authorization", "Bearer ${pairing.token}")
            conn.setRequestProperty("User-Agent", userAgent)
            conn.setRequestProperty("Accept", "application/json")
            etag?.let { conn.setRequestProperty("If-None-Match", it) }
            if (body != null) {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setFixedLengthStreamingMode(length)
                conn.setRequestProperty("Content-Type", type)
                body.use { i -> conn.outputStream.use { i.copyTo(it) } }
            }
            val code = conn.responseCode
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            val text = stream?.use { String(it.readBytes(), Charsets.UTF_8) }.orEmpty()
            return Reply(code, text, conn.getHeaderField("ETag"))
        } finally {
            conn.disconnect()
        }
    }

    internal fun postJson(op: String, obj: JSONObject, query: String = ""): Reply {
        val bytes = obj.toString().toByteArray(Charsets.UTF_8)
        return call(op, query, bytes.inputStream(), bytes.size.toLong())
    }

    fun ping(): PingResult = try {
        val r = call("ping")
        val j = r.json
        when {
            r.code == 401 -> PingResult.Revoked
            !r.ok || j == null -> PingResult.Failed(r.error)
            else -> PingResult.Ok(
                j.optString("operator").ifBlank { null },
                bool(j, "portal"), bool(j, "portal_plus"), bool(j, "mothership"),
                j.optString("units").ifBlank { null }, j.optJSONObject("units_each")?.toString(),
            )
        }
    } catch (e: IOException) {
        PingResult.Failed(OFFLINE)
    }

    /** Best effort: tells Mothership this controller is leaving. */
    fun unlink() {
        postJson("unlink", JSONObject())
    }

    /** Sends one flight record with its hash and where it was found. */
    fun upload(file: RecordFile, hash: String, device: DeviceInfo): UploadResult = answer {
        call(
            "upload",
            "&name=${enc(file.name)}&size=${file.size}&mtime=${enc(Records.isoUtc(file.lastModified))}" +
                "&folder=${enc(file.folder)}&source=${enc(file.source)}&key=${enc(file.key)}" +
                "&sha256=${enc(hash)}&model=${enc(device.model)}&device=${enc(device.id)}" +
                "&app=${enc(device.appVersion)}&rc=${enc(rcSerial)}",
            file.opener(), file.size, "application/octet-stream", readMs = 240_000,
        )
    }

    /** Sends one Helm flight log (its JSON text). */
    fun uploadFlightLog(text: String): UploadResult = answer {
        val bytes = text.toByteArray(Charsets.UTF_8)
        call("flightlog", "&rc=${enc(rcSerial)}", bytes.inputStream(), bytes.size.toLong(), readMs = 120_000)
    }

    private fun answer(send: () -> Reply): UploadResult = try {
        val r = send()
        when {
            r.ok -> UploadResult.Acknowledged
            r.code == 401 -> UploadResult.Revoked
            r.code == 413 -> UploadResult.TooBig
            r.code == 507 -> UploadResult.RetryLater(STORAGE_FULL)
            r.code == 429 || r.code >= 500 -> UploadResult.RetryLater(r.error)
            else -> UploadResult.Rejected(r.error)
        }
    } catch (e: IOException) {
        UploadResult.RetryLater(OFFLINE)
    }

    /** The app release Mothership offers. */
    fun appInfo(): AppInfoResult = try {
        call("appinfo").let { AppInfo.parse(it.code, it.body) }
    } catch (e: IOException) {
        AppInfoResult.Ignore(OFFLINE)
    }

    /** Posts the live state; true when Mothership took it. */
    fun postLive(state: JSONObject): Boolean = try { postJson("live", state).ok } catch (e: IOException) { false }

    /** Posts the live state and hands back the reply; null when Mothership couldn't be reached. */
    fun postLiveReply(state: JSONObject): JSONObject? =
        try { postJson("live", state).takeIf { it.ok }?.json } catch (e: IOException) { null }

    /** Where this controller's live video goes. */
    internal fun cockpitStream(): CockpitResult<StreamAddress> = try {
        val r = call("stream")
        val j = r.json
        when {
            r.code == 401 -> CockpitResult.Revoked
            !r.ok || j == null -> CockpitResult.Failed(r.error)
            else -> StreamAddress.from(j.optString("path"), j.optString("rtmps"))?.let { CockpitResult.Ok(it) }
                ?: CockpitResult.Failed("Mothership gave no usable stream address.")
        }
    } catch (e: IOException) {
        CockpitResult.Failed(OFFLINE)
    }

    /** The mission marks, unless they are still [etag]. */
    fun cockpitMarks(etag: String?): MarksResult = try {
        val r = call("marks", etag = etag)
        when {
            r.code == 304 -> MarksResult.Same
            r.code == 401 -> MarksResult.Revoked
            r.code == 200 && r.json != null -> MarksResult.Ok(r.body, r.etag)
            else -> MarksResult.Failed(r.error)
        }
    } catch (e: IOException) {
        MarksResult.Failed(OFFLINE)
    }

    fun setRcSerial(sn: String) {
        rcSerial = sn
    }

    /** Deletes a cockpit route; the HTTP code, or null when unreachable. */
    fun cockpitRouteDelete(id: String): Int? = try {
        postJson("route_delete", JSONObject(), "&id=${enc(id)}").code
    } catch (e: IOException) {
        null
    }

    /** Saves a route built on this controller (its row and payload); the id Mothership keeps it
     *  under, or null when it wasn't taken. */
    fun cockpitRouteSave(row: JSONObject, route: JSONObject): String? = try {
        postJson("route_save", JSONObject().put("row", row).put("route", route)).takeIf { it.ok }?.json?.optString("id")
    } catch (e: IOException) {
        null
    }

    private fun bool(j: JSONObject, key: String): Boolean? = if (j.has(key) && !j.isNull(key)) j.optBoolean(key) else null

    companion object {
        const val OFFLINE = "No connection to Mothership right now."
        const val STORAGE_FULL = "Storage is full. Records stay on this controller and sync once there is room."

        internal fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
    }
}
