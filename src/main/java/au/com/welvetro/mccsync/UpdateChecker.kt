package au.com.welvetro.mccsync

import java.io.File
import java.io.FileInputStream
import java.io.IOException

/**
 * Finds, downloads and verifies a newer app version. Nothing here installs.
 */
class UpdateChecker(
    private val store: SyncStore,
    /** Where downloads are kept; names are "<versionCode>.apk", ".apk.part" and ".fails". */
    private val updatesDir: File,
    private val runningVersionCode: Int,
    private val userAgent: String,
    private val clock: () -> Long = System::currentTimeMillis,
    /** Called once per new version, the first time it is seen. */
    private val onReady: (AppRelease) -> Unit = {},
    /** Is this file signed by the same key as the installed Helm? */
    private val verify: (File, versionCode: Int) -> Boolean = { _, _ -> true },
    private val log: (String) -> Unit = {},
) {
    // THROTTLED, REVOKED and FAILED leave the last check time unchanged.
    enum class Outcome { THROTTLED, UP_TO_DATE, READY, REVOKED, FAILED }

    fun maybeCheck(client: MccClient): Outcome {
        // Even a throttled call sweeps old downloads.
        cleanup()
        val now = clock()
        val last = store.lastUpdateCheck()
        // A zero last time means never checked. Only a gap from 0 up to one hour throttles, so a
        // clock that stepped backwards checks again. For example, 30 min after the last check is
        // throttled, and 60 min after it checks.
        if (last > 0 && now - last in 0 until INTERVAL_MS) return Outcome.THROTTLED

        val release = when (val info = client.appInfo()) {
            is AppInfoResult.Revoked -> {
                log("update check: the site says this controller is no longer linked")
                return Outcome.REVOKED
            }
            is AppInfoResult.Ignore -> {
                // The last check time is left alone, so the next call asks again.
                log("update check: no usable answer (${info.why}), running $runningVersionCode")
                return Outcome.FAILED
            }
            is AppInfoResult.NothingPublished -> {
                // Counts as a completed check.
                store.setLastUpdateCheck(now)
                log("update check: nothing published, running $runningVersionCode")
                return Outcome.UP_TO_DATE
            }
            is AppInfoResult.Published -> info.release
        }
        // A published version equal to or older than the running one counts as up to date.
        if (!AppInfo.isNewer(release, runningVersionCode)) {
            store.setLastUpdateCheck(now)
            log("update check: up to date, running $runningVersionCode, " +
                "published ${release.versionCode} (${release.versionName})")
            return Outcome.UP_TO_DATE
        }
        // A failed fetch leaves the check time unset, so the next call retries. The per-version
        // backoff in fetch limits how often it downloads.
        if (!fetch(release, now)) return Outcome.FAILED
        store.setLastUpdateCheck(now)
        return Outcome.READY
    }

    /** Downloads and verifies [release]. False once anything fails. */
    private fun fetch(r: AppRelease, now: Long): Boolean {
        updatesDir.mkdirs()
        val dest = File(updatesDir, "${r.versionCode}.apk")
        val failsFile = File(updatesDir, "${r.versionCode}.fails")
        // A file already on disk only counts if it is the one we were promised.
        val kept = dest.isFile && dest.length() == r.size && sha(dest) == r.sha256
        if (!kept) {
            dest.delete()
            val (fails, lastFailed) = UpdateDownload.readFails(failsFile)
            val wait = UpdateDownload.backoffMs(fails)
            // A clock that stepped backwards skips the wait.
            if (fails > 0 && now >= lastFailed && now - lastFailed < wait) {
                // Remaining minutes, rounded up with at least 1. For example, a 30 min wait with
                // 10 min elapsed logs 21.
                val mins = (wait - (now - lastFailed)) / 60_000 + 1
                log("update check: ${r.versionCode} (${r.versionName}) waiting $mins min " +
                    "after $fails failed download(s)")
                return false
            }
            // Resume from a kept partial.
            val part = File(updatesDir, "${r.versionCode}.apk.part")
            // The download continues from the partial's current length.
            val resumeFrom = if (part.isFile) part.length() else 0L
            log("update check: ${r.versionCode} (${r.versionName}) published, " +
                "running $runningVersionCode; downloading " +
                (if (resumeFrom > 0) "from ${UpdateDownload.mb(resumeFrom)} " else "") +
                "of ${UpdateDownload.mb(r.size)}")
            try {
                download(r, part)
            } catch (e: IOException) {
                // The partial survives unless it is too large, so the next try resumes.
                return markFailed(part, failsFile, fails, now, r,
                    detail = e.message ?: e.javaClass.simpleName,
                    dropPartial = e is UpdateDownload.TooLarge)
            }
            // Both the size and the hash must match the published values.
            if (part.length() != r.size || sha(part) != r.sha256) {
                return markFailed(part, failsFile, fails, now, r,
                    detail = "did not match its check", dropPartial = true)
            }
            // Promote the verified partial.
            if (!part.renameTo(dest)) {
                return markFailed(part, failsFile, fails, now, r,
                    detail = "could not be kept", dropPartial = true)
            }
            // A successful download resets the failure count for this version.
            failsFile.delete()
        }
        // The signature is checked on every call, including for a file already kept.
        if (!verify(dest, r.versionCode)) {
            dest.delete()
            log("update check: ${r.versionCode} is not Helm signed as this one; deleted")
            val (signFails, _) = UpdateDownload.readFails(failsFile)
            return markFailed(dest, failsFile, signFails, now, r,
                detail = "not signed as this one", dropPartial = false)
        }
        log("update check: ${r.versionCode} (${r.versionName}) downloaded and checked, ready to install")
        store.setUpdateReady(r.versionCode, r.versionName, dest.absolutePath)
        // The notified version is stored before the callback runs, so onReady fires once per
        // version even if it throws.
        if (store.updateNotifiedVersion() != r.versionCode) {
            store.setUpdateNotifiedVersion(r.versionCode)
            try {
                onReady(r)
            } catch (e: Exception) {
                // a failing callback is ignored
            }
        }
        return true
    }

    private fun markFailed(dest: File, failsFile: File, fails: Int, now: Long,
                           r: AppRelease, detail: String, dropPartial: Boolean): Boolean {
        if (dropPartial) dest.delete()
        val f = fails + 1
        try {
            // Written as "<count> <time>". The time is read back as lastFailed to work out the
            // backoff.
            failsFile.writeText("$f $now")
        } catch (e: IOException) {
            // the failure count is best effort
        }
        log("update check: ${r.versionCode} download failed ($detail) with " +
            "${UpdateDownload.mb(if (dest.isFile) dest.length() else 0L)} kept; " +
            "next try in ${UpdateDownload.backoffMs(f) / 60_000} min")
        return false
    }

    /** Downloads [r] into [dest] with timeouts of 20 s and 60 s. */
    private fun download(r: AppRelease, dest: File) {
        UpdateDownload.fetch(r.apkUrl, dest, r.size, userAgent, 20_000, 60_000)
    }

    private fun sha(f: File): String = try {
        Records.sha256Hex(FileInputStream(f))
    } catch (e: IOException) {
        ""
    }

    /** Clears the ready report once it no longer holds, and deletes downloads
     * that are not ahead of the running version. */
    fun cleanup() {
        // The ready report is dropped once its version is not ahead of the running one or its file
        // is gone.
        store.updateReady()?.let { ready ->
            if (ready.versionCode <= runningVersionCode || !File(ready.path).isFile) {
                store.clearUpdateReady()
            }
        }
        updatesDir.listFiles()?.forEach { f ->
            // Files whose name does not start with a version code are deleted too.
            val code = f.name.substringBefore('.').toIntOrNull()
            if (code == null || code <= runningVersionCode) f.delete()
        }
    }

    companion object {
        /**
         * One hour in milliseconds.
         */
        const val INTERVAL_MS = 60 * 60 * 1000L
    }
}
