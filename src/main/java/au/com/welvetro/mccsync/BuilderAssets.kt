package au.com.welvetro.mccsync

import android.net.Uri

/**
 * Offline serving of the builder: its files ship in the app under
 * builder/ in assets and load over https://appassets.androidplatform.net/builder/
 */
object BuilderAssets {
    const val HOST = "appassets.androidplatform.net"
    const val START = "https://$HOST/builder/index.html"

    /** Launch URL with optional at= coordinate pair and cam= parameters. */
    fun start(at: String?, cam: Int): String {
        // Needs two signed decimals with a point, e.g. "1.5,-2.25"; "1,2" is dropped silently.
        val ok = at?.takeIf { it.matches(Regex("""^-?\d{1,3}\.\d+,-?\d{1,3}\.\d+$""")) }
        // A cam outside 1..999 is left out.
        val params = listOfNotNull(ok?.let { "at=$it" }, if (cam in 1..999) "cam=$cam" else null)
        return START + if (params.isEmpty()) "" else "?" + params.joinToString("&")
    }

    /**
     * Port -1 means no explicit port, so a ":443" form is rejected.
     */
    fun isOurs(u: Uri?) = u != null && u.scheme == "https" && u.host == HOST && u.port == -1

    // Files we serve: paths under builder/, plus route icons mapped to the vendor copy.
    // Rejects "..", paths outside builder/ and characters outside the allow-list.
    fun assetPath(u: Uri?): String? = if (!isOurs(u)) null else path(u!!.path)

    private val ICON = Regex("""^job-desk/assets/route-icons/([a-z0-9-]+)\.svg$""")

    fun path(p: String?): String? {
        // A null path becomes empty and then fails the builder/ check.
        val key = (p ?: "").removePrefix("/")
        // Checked first because icon paths lie outside builder/.
        ICON.matchEntire(key)?.let { return "builder/vendor/route-icons/${it.groupValues[1]}.svg" }
        // Any "..", even inside a name like "a..b", is rejected.
        if (!key.startsWith("builder/") || key.contains("..") || !key.matches(Regex("^[A-Za-z0-9/._-]+$"))) return null
        return key
    }

    /**
     * Case-insensitive; with no dot, the whole path is the extension and maps to octet-stream.
     */
    fun mime(p: String) = when (p.substringAfterLast('.').lowercase()) {
        "html" -> "text/html"; "js" -> "application/javascript"; "css" -> "text/css"
        "png" -> "image/png"; "svg" -> "image/svg+xml"; "json" -> "application/json"
        else -> "application/octet-stream"
    }
}
