package au.com.welvetro.mccsync

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import android.util.Log
import android.webkit.WebView
import java.net.URI
import java.util.Locale

/**
 * Pure decisions behind the embedded site pages: which origins a WebView
 * may open, the site URLs derived from a pairing, and the web-inspection
 * switch.
 */
object WebPolicy {
    /** The public site: the fallback origin when a pairing gives none. */
    const val PUBLIC_SITE = "https://portal.example"

    const val INTERNAL_NOTE = "Internal test build - not for release."

    /** True when the app holds a fine or a coarse location permission. */
    fun hasLocation(ctx: Context): Boolean =
        ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
        ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /** An origin the shell will open a frame on: https anywhere, http only on a local host. */
    fun okStart(scheme: String?, host: String?): Boolean =
        !host.isNullOrBlank() && (scheme == "https" ||
            (scheme == "http" && PairingParser.isLocalHost(host)))

    /**
     * Is a navigation target one of our sites (the parent host, a
     * subdomain of it or a parent domain of it)?
     */
    fun ownSite(parentScheme: String?, parentHost: String?,
                targetScheme: String?, targetHost: String?): Boolean {
        // A blank host on either side never matches.
        if (parentHost.isNullOrBlank() || targetHost.isNullOrBlank()) return false
        // The target must itself be an allowed start origin.
        if (!okStart(targetScheme, targetHost)) return false
        // Never trade a lock away: an https parent must not navigate to an http sibling.
        if (parentScheme == "https" && targetScheme != "https") return false
        val p = parentHost.lowercase().removePrefix("www.")
        val t = targetHost.lowercase().removePrefix("www.")
        // The dot in the suffix test matters. For a parent portal.example, a.portal.example
        // matches and xportal.example does not.
        return t == p || t.endsWith(".$p") || p.endsWith(".$t")
    }

    /**
     * Same origin: scheme, host (case-insensitive) and effective port all match.
     */
    fun sameOrigin(aScheme: String?, aHost: String?, aPort: Int, bScheme: String?, bHost: String?, bPort: Int): Boolean {
        // A null scheme or a null first host never matches.
        if (aScheme == null || aScheme != bScheme || aHost == null) return false
        if (!aHost.equals(bHost, true)) return false
        // An unset port takes the scheme default, so https with port -1 equals https on port 443.
        return port(aScheme, aPort) == port(bScheme, bPort)
    }

    // The effective port: the given one, else the scheme's default.
    private fun port(s: String?, p: Int): Int = if (p >= 0) p else if (s == "https") 443 else 80

    /** Scheme, host and port of the pairing URL, or the public site when it does not parse or is not allowed. */
    fun siteBase(pairingUrl: String?): String {
        // A string that does not parse gives null and falls back to PUBLIC_SITE.
        val u = pairingUrl?.let { try { URI(it) } catch (_: Exception) { null } }
        // The port is kept only when written explicitly. The path, query and user info are
        // dropped.
        return if (u?.host != null && okStart(u.scheme, u.host))
            "${u.scheme}://${u.host}" + (if (u.port >= 0) ":${u.port}" else "")
        else PUBLIC_SITE
    }

    /**
     * The controller's own portal folder, derived from the raw pairing
     * URL: origin plus the path up to its last slash. Null when the
     * pairing does not parse or is not allowed.
     */
    fun mothershipUrl(pairingUrl: String?): String? {
        val u = pairingUrl?.let { try { URI(it) } catch (_: Exception) { null } }
        if (u?.host == null || !okStart(u.scheme, u.host)) return null
        val raw = u.rawPath.orEmpty().ifEmpty { "/" }
        val folder = raw.substring(0, raw.lastIndexOf('/') + 1).ifEmpty { "/" }
        val port = if (u.port >= 0) ":${u.port}" else ""
        return "${u.scheme}://${u.host}$port$folder"
    }

    /** The portal page for a pairing. Null when the pairing has no portal folder. */
    fun portalUrl(pairingUrl: String?): String? = mothershipUrl(pairingUrl)?.let { "${it}flight-deck.php?helm=1" }

    /**
     * The Drone Check cockpit with the app's theme and accent, and the
     * position when one is given.
     */
    fun droneCheckCockpitUrl(base: String, at: Pair<Double, Double>? = null): String {
        // Trailing slashes are trimmed, so a base with or without one yields a single slash before
        // "dronecheck".
        val b = base.trimEnd('/')
        val theme = HelmTheme.webWord()
        val accent = "#f5217f".removePrefix("#")
        val where = if (at != null)
            String.format(Locale.ROOT, "&lat=%.5f&lng=%.5f", at.first, at.second) else ""
        // Set by the debug.helm.noclip system property.
        val noclip = if (debugNoClip()) "&noclip=1" else ""
        return "$b/dronecheck/?cockpit=1&theme=$theme&accent=$accent$where$noclip"
    }

    // True when the named system property reads "1".
    fun debugProp(name: String): Boolean = try {
        @Suppress("PrivateApi")
        val sp = Class.forName("android.os.SystemProperties")
        val get = sp.getMethod("get", String::class.java, String::class.java)
        // An unset property reads as "0".
        get.invoke(null, name, "0") == "1"
    } catch (_: Throwable) { false }

    /** True when the debug.helm.noclip system property reads "1". */
    fun debugNoClip(): Boolean = try {
        @Suppress("PrivateApi")
        val sp = Class.forName("android.os.SystemProperties")
        sp.getMethod("get", String::class.java, String::class.java)
            .invoke(null, "debug.helm.noclip", "0") == "1"
    } catch (_: Throwable) { false }

    /**
     * Starts as "off", so the first call logs only when the state is not off.
     */
    @Volatile private var webDebugSaid = "off"

    /**
     * Web inspection is on for a debug build, or for an internal build
     * with the helm debug property set and the phone's USB debugging on.
     */
    fun webDebugOn(debugBuild: Boolean, internalBuild: Boolean,
                   prop: String?, usbDebuggingOn: Boolean): Boolean =
        debugBuild || (internalBuild && prop == "1" && usbDebuggingOn)

    private fun propText(name: String): String? = try {
        @Suppress("PrivateApi")
        val sp = Class.forName("android.os.SystemProperties")
        val get = sp.getMethod("get", String::class.java, String::class.java)
        // An unset property reads as "", which never equals "1".
        get.invoke(null, name, "") as? String
    } catch (_: Throwable) { null }

    // A read failure counts as off.
    @Suppress("DEPRECATION")
    private fun usbDebuggingOn(ctx: Context): Boolean = try {
        Settings.Global.getInt(
            ctx.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1
    } catch (_: Throwable) { false }

    // Logs only when the state changes.
    fun applyWebDebug(ctx: Context) {
        val prop = propText("debug.helm.webdebug")
        val enabled = webDebugOn(false, false, prop, usbDebuggingOn(ctx))
        // This switch is process-wide and covers every WebView in the app. A failure, such as
        // having no WebView, is ignored.
        try { WebView.setWebContentsDebuggingEnabled(enabled) } catch (_: Throwable) { }
        val said = when {
            enabled -> "on"
            prop == "1" -> "public"   // property set but this build carries no inspection
            else -> "off"
        }
        // Compared with the last state logged, so repeated WebView builds do not repeat the line.
        if (said != webDebugSaid) {
            webDebugSaid = said
            val text = when (said) {
                "on" -> "web inspection ON for Helm's pages (internal test build, debug.helm.webdebug set over adb) - switch it off after the look"
                "public" -> "debug.helm.webdebug is set but this is a public build: web inspection is not in it"
                "refused" -> "debug.helm.webdebug is set but Android's USB debugging setting is off: web inspection stays OFF"
                else -> "web inspection off"
            }
            Log.w("HelmWeb", text)
        }
    }

    /**
     * The Drone Check URL for a pairing, with the position added when it
     * passes RadarStart.ok.
     */
    fun droneCheckUrlAt(pairingUrl: String?, at: Pair<Double, Double>?): String {
        val base = droneCheckUrl(pairingUrl)
        // The position is added only when RadarStart.ok accepts it. Otherwise the URL carries no
        // position.
        val where = if (at != null && RadarStart.ok(at.first, at.second))
            String.format(Locale.ROOT, "&lat=%.5f&lng=%.5f", at.first, at.second)
        else ""
        // The base already carries a query, so the position starts with "&".
        return base + where
    }

    /** The Drone Check URL on the pairing's site base (siteBase). */
    fun droneCheckUrl(pairingUrl: String?): String {
        return siteBase(pairingUrl) + "/dronecheck/?accent=" + "#f5217f".removePrefix("#")
    }
}
