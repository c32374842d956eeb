package au.com.welvetro.mccsync

import java.util.Locale
import org.json.JSONObject

/**
 * Parses the app-release reply. Anything whose shape, flag or URL is not
 * understood becomes Ignore: nothing is guessed.
 */
object AppInfo {

    fun parse(code: Int, body: String?): AppInfoResult {
        // 401 is decided before the body is looked at.
        if (code == 401) return AppInfoResult.Revoked
        if (code != 200) return AppInfoResult.Ignore("HTTP $code")
        // A null body is parsed as "", which fails and gives Ignore.
        val j = try { JSONObject((body ?: "").trim()) }
                catch (e: Exception) { return AppInfoResult.Ignore("not JSON") }
        if (!j.optBoolean("ok")) return AppInfoResult.Ignore("ok is not true")
        // A missing, null or non-positive version_code wins over a bad URL or hash, since it is
        // checked first.
        val code2 = if (j.isNull("version_code")) 0 else j.optInt("version_code", 0)
        if (code2 <= 0) return AppInfoResult.NothingPublished
        val url = if (j.isNull("apk_url")) "" else j.optString("apk_url", "").trim()
        if (!PairingParser.isAllowedUrl(url)) return AppInfoResult.Ignore("bad apk_url")
        // Lowercased before the regex, so uppercase hex is accepted.
        val sha = (if (j.isNull("sha256")) "" else j.optString("sha256", "").trim())
            .lowercase(Locale.ROOT)
        if (!SHA.matches(sha)) return AppInfoResult.Ignore("bad sha256")
        val size = if (j.isNull("size")) 0L else j.optLong("size", 0L)
        if (size <= 0L) return AppInfoResult.Ignore("bad size")
        val name = (if (j.isNull("version_name")) "" else j.optString("version_name", "").trim())
            .ifEmpty { code2.toString() }
        return AppInfoResult.Published(AppRelease(code2, name, url, sha, size))
    }

    /** A release beats this build only when it is strictly newer by the
     *  versionCode. */
    fun isNewer(release: AppRelease, runningVersionCode: Int): Boolean =
        release.versionCode > runningVersionCode

    private val SHA = Regex("^[0-9a-f]{64}$")
}
