package au.com.welvetro.mccsync

/**
 * Only Published carries a release; isNewer still decides whether to act.
 */
sealed class AppInfoResult {
    /** A release is published — still subject to the newer-than check. */
    data class Published(val release: AppRelease) : AppInfoResult()
    /** 401: the pairing is dead. */
    object Revoked : AppInfoResult()
    /** No release published yet. */
    object NothingPublished : AppInfoResult()
    /** Read it, can't act on it: a shape, flag, or URL we don't trust. */
    data class Ignore(val why: String) : AppInfoResult()
}
