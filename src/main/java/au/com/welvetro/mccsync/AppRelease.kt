/*
 * Holds one published release, built by AppInfo.parse only after every field is validated.
 */
package au.com.welvetro.mccsync

/**
 * As parsed, versionCode and size are positive, and isNewer compares only versionCode.
 */
data class AppRelease(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,   // 64 lowercase hex
    val size: Long,
)
