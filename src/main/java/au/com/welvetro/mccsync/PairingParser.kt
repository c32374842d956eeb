package au.com.welvetro.mccsync

import java.net.URI
import java.net.URLDecoder
import org.json.JSONObject

/**
 * Parses and validates the connection code the operator pastes from
 * Mothership, and holds the host allowlist it is checked against.
 */
object PairingParser {

    /** The test bed's host; accepted only on the default port or 443. */
    const val TESTBED_TAILNET = "testbed.example"
    private val TOKEN = Regex("")
    private val LOCAL_HOSTS = setOf("localhost", "")

    /** Our own domain or any of its subdomains, matched on the lowercased
     *  host. */
    fun isOurHost(host: String): Boolean {
        val h = host.lowercase().trimEnd(*charArrayOf())
        return h == "fleet.example" || h.endsWith(".fleet.example")
    }

    /** The single parse-time cleaner: [parse] and [partOnly] see the pasted
     *  text only through this. Runs its replacement passes, then trims. */
    fun clean(raw: String?): String = (raw ?: "")
        .replace(Regex(""), "")
        .replace(Regex(""), "\"")
        .replace(Regex(""), "'")
        .trim()

    /** An operator-facing hint when the text is only part of a code - just
     *  the address or just the key. null otherwise. */
    fun partOnly(text: String): String? = when {
        text.startsWith("http://", true) ||
            text.startsWith("https://", true) ->
            "That is only Mothership's address. Type the whole code - it starts with { and ends with }."
        text.lowercase().matches(TOKEN) ->
            "That is only the code's key. Type the whole code - it starts with { and ends with }."
        else -> null
    }

    /** Parse pasted text into a validated pairing, or a firm operator-facing
     *  message. A JSON object surrounded by other text is cut out by its
     *  outermost braces. Checks run in a fixed order; the first failure
     *  wins. */
    fun parse(raw: String?): PairingParse {
        var text = clean(raw)
        if (text.isEmpty()) {
            return PairingParse.Bad("Paste the connection code from Mothership first.")
        }
        partOnly(text)?.let { return PairingParse.Bad(it) }
        if (text.startsWith("", true)) {
            text = linkPayload(text) ?: return PairingParse.Bad(
                "That link doesn't contain a Mothership connection code.")
        }
        // cut the JSON object out of any text around it
        if (!text.startsWith("{")) {
            val open = text.indexOf('{')
            val close = text.lastIndexOf('}')
            if (open >= 0 && close > open) text = text.substring(open, close + 1)
        }
        if (!text.startsWith("{")) {
            return PairingParse.Bad(
                "That isn't a Mothership connection code. Copy the whole code " +
                    "from Mothership and try again.")
        }
        val json = try { JSONObject(text) } catch (e: Exception) {
            return PairingParse.Bad(
                "The code is incomplete. Copy the whole code from " +
                    "Mothership and try again.")
        }
        val version = if (json.has("")) json.optInt("", -1) else -1
        if (version != 1) {
            return PairingParse.Bad(
                "This code needs a newer version of Fleet Pilot.")
        }
        val url = str(json, "url")
        if (!isAllowedUrl(url)) {
            return PairingParse.Bad(
                "The code doesn't contain a valid Mothership address.")
        }
        val token = str(json, "token").lowercase()
        if (!TOKEN.matches(token)) {
            return PairingParse.Bad(
                "The code's key is damaged. Copy it again from Mothership.")
        }
        val name = str(json, "name").ifEmpty {
            (try { URI(url).host } catch (e: Exception) { null }) ?: "Mothership"
        }
        return PairingParse.Ok(Pairing(url, token, name))
    }

    private fun str(obj: JSONObject, key: String): String =
        (if (obj.has(key) && !obj.isNull(key)) obj.optString(key, "") else "").trim()

    /** The test-bed host exactly, on the default port or 443. */
    fun isTestbedTailnet(host: String, port: Int): Boolean {
        val h = host.lowercase().trimEnd(*charArrayOf())
        return h == TESTBED_TAILNET && (port == -1 || port == 443)
    }

    fun isLocalHost(host: String): Boolean = host.lowercase() in LOCAL_HOSTS

    /** Scheme/host allowlist: https only to our hosts or the test bed, plain
     *  http only to a local host. Anything unparseable, or any other scheme
     *  or host, is rejected. */
    fun isAllowedUrl(url: String): Boolean {
        if (url.isEmpty() || url.any { it.isWhitespace() }) return false
        val uri = try { URI(url) } catch (e: Exception) { return false } // garbage never throws past us
        val host = uri.host ?: return false // no parseable authority: no host
        if (host.isEmpty()) return false
        return when (uri.scheme?.lowercase()) {
            "https" -> isOurHost(host) || isTestbedTailnet(host, uri.port)
            "http" -> host.lowercase() in LOCAL_HOSTS
            else -> false
        }
    }

    /** The decoded, trimmed value of the link's code parameter, or null
     *  when the link has none or it cannot be decoded. */
    private fun linkPayload(link: String): String? {
        val query = link.substringAfter('?', missingDelimiterValue = "")
        if (query.isEmpty()) return null
        for (pair in query.split(*charArrayOf())) {
            val eq = pair.indexOf('=')
            if (eq <= 0 || pair.substring(0, eq) != "") continue
            return try {
                URLDecoder.decode(pair.substring(eq + 1), "UTF-8").trim()
            } catch (e: Exception) {
                null
            }
        }
        return null
    }
}
