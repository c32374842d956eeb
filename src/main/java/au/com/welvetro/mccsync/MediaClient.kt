package au.com.welvetro.mccsync

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.text.Charsets
import org.json.JSONObject

/**
 * Turns the three photo requests into HTTP and nothing else. Everything it needs arrives as an
 * argument and everything it learned comes back as a [MediaAnswer].
 *
 * @param base   the photo endpoint, no query.
 * @param token  the bearer token sent with every request.
 * @param userAgent the User-Agent header to send.
 */
class MediaClient(
    private val base: String,
    private val token: String,
    private val userAgent: String,
) {
    /** One POST, with the server's answer classified. */
    private fun call(query: String, body: ByteArray, type: String): MediaAnswer {
        // Photos only ever go over HTTPS.
        if (!MediaRules.safe(base)) {
            return MediaAnswer.Stop("Photos are sent over HTTPS only.")
        }
        var conn: HttpURLConnection? = null
        try {
            conn = (URL("$base?$query").openConnection() as HttpURLConnection).apply {
                connectTimeout = 20_000
                readTimeout = 240_000
                // Redirects are not followed, so a 3xx answer is classified by the branches below
                // like any other code.
                instanceFollowRedirects = false
                useCaches = false
                requestMethod = "POST"
                doOutput = true
                // The body is streamed with a Content-Length of body.size and no buffering; have
                // sends zero bytes.
                setFixedLengthStreamingMode(body.size)
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("User-Agent", userAgent)
                setRequestProperty("Content-Type", type)
                setRequestProperty("Accept", "application/json")
            }
            conn.outputStream.use { it.write(body) }
            val code = conn.responseCode
            // For codes of 400 and above, inputStream would throw, so the error body is read
            // instead; a missing stream gives empty text, which fails to parse and leaves j null.
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            val j = try {
                JSONObject(text)
            } catch (_: Exception) {
                null
            }
            val err = j?.optString("error")?.takeIf { j != null && it.isNotBlank() }
                ?: "The photo server didn't answer properly."
            return when {
                // 401: the token is no longer accepted.
                code == 401 -> MediaAnswer.Unlinked

                // 429: stop if the server says so, otherwise wait for Retry-After (30 s default).
                code == 429 -> if (j != null && j.optBoolean("stop")) MediaAnswer.Stop(err)
                else MediaAnswer.Wait(
                    conn.getHeaderField("Retry-After")?.toIntOrNull() ?: 30, err,
                )

                // 503: wait five minutes.
                code == 503 -> MediaAnswer.Wait(300, err)

                // A 2xx answer without "ok": true falls through and becomes Stop when "stop" is
                // set, otherwise Retry.
                code in 200..299 && j?.optBoolean("ok") == true -> MediaAnswer.Ok(j)
                j?.optBoolean("stop") == true || code == 400 || code == 403 || code == 404 ->
                    MediaAnswer.Stop(err)

                // Anything else is treated as transient.
                else -> MediaAnswer.Retry(err)
            }
        } catch (e: IOException) {
            return MediaAnswer.Retry("No connection to Mothership right now.")
        } finally {
            // Runs on every path, including the early returns inside the try.
            conn?.disconnect()
        }
    }

    /** Open a set. */
    fun newSet(name: String, size: Long): MediaAnswer {
        val body = JSONObject().put("name", name).put("size", size).toString().toByteArray()
        return call("op=new", body, "application/json")
    }

    /** Asks what the server already holds of [set]. */
    fun have(set: String): MediaAnswer =
        call("op=have&set=${enc(set)}", ByteArray(0), "application/json")

    /** Send one piece. Every parameter goes in the query string, the bytes are the body as they are. */
    fun piece(set: String, name: String, size: Long, part: Int, data: ByteArray): MediaAnswer =
        call(
            "op=piece&set=${enc(set)}&name=${enc(name)}&size=$size&part=$part",
            data,
            "application/octet-stream",
        )

    /**
     * Form encoding turns spaces into "+". size and part are plain numbers and go in unencoded.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
}
