package au.com.welvetro.mccsync

import android.content.Context
import java.net.URI

/** A user-supplied RTMP target. The stored url may carry credentials: [url]
 *  returns it for use, [shown] gives a log-safe form. */
object LiveCustom {
    /** Accept an rtmp/rtmps url with a host, no whitespace and at most 500 chars.
     *  Null = not a valid target. */
    fun clean(url: String?): String? {
        val u = url?.trim() ?: return null
        if (u.isEmpty() || u.length > 500) return null
        // The ends are already trimmed, so this rejects inner whitespace such as a pasted line
        // break.
        if (u.any { it.isWhitespace() }) return null
        return try {
            val parsed = URI(u)
            val scheme = parsed.scheme?.lowercase()
            if (scheme != "rtmp" && scheme != "rtmps") return null
            if (parsed.host.isNullOrBlank()) return null
            // The trimmed input is returned as typed, not a re-serialised URI.
            u
        } catch (e: Exception) { null }
    }

    /** A log-safe form of a url with credentials: scheme and host only. */
    fun shown(url: String?): String = try {
        // Userinfo, path and query are left out, so credentials or stream keys in any of them
        // never reach the result.
        val parsed = URI(url ?: "")
        "${parsed.scheme}://${parsed.host}"
    } catch (e: Exception) { "" }

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("live", Context.MODE_PRIVATE)

    /** The saved custom target, if valid; may carry credentials, never log it. */
    fun url(ctx: Context): String? =
        clean(prefs(ctx).getString("custom_url", null))

    /** Store / clear the target and whether it is switched on. */
    fun save(ctx: Context, url: String?, on: Boolean) {
        // An invalid url stores null and forces custom_on off, so "on" is never saved without a
        // usable target.
        val cleaned = clean(url)
        prefs(ctx).edit()
            .putString("custom_url", cleaned)
            .putBoolean("custom_on", on && cleaned != null)
            .apply()
    }

    /** Whether the saved target should be used; currently always false. */
    fun chosen(ctx: Context): Boolean = false
}
