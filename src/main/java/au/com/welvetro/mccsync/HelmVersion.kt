package au.com.welvetro.mccsync

/**
 * One digit per part: 292 gives 2.9.2. A code of 1234 gives 12.3.4.
 */
object HelmVersion
{
    /** `2.7.0` from a Helm versionCode of 270. */
    fun name(code: Int) = "${code / 100}.${(code / 10) % 10}.${code % 10}"
}
