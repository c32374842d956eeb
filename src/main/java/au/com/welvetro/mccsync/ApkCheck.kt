/*
 * Decides whether an APK file on disk is the running app's own update. It is accepted only if it
 * has the same package name, the expected version code, and an identical non-empty set of SHA-256
 * hashes of signing certificates. ours returns that verdict, and explain builds a one-line
 * diagnostic of the same checks. Both catch any Throwable: ours then returns false, and explain
 * returns "threw" plus the class name. Signers are read from signingInfo on Android P and later
 * and from signatures before that. For the archive, a second GET_SIGNATURES parse is tried when
 * the first read yields none.
 */
package au.com.welvetro.mccsync

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.io.ByteArrayInputStream
import java.io.File

object ApkCheck {
    private fun signers(info: PackageInfo): Set<String> {
        val raw: Array<Signature> =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                info.signingInfo?.apkContentsSigners ?: emptyArray()
            else @Suppress("DEPRECATION") (info.signatures ?: emptyArray())
        // Each certificate is hashed through Records.sha256Hex; the set drops duplicates and
        // ignores order.
        return raw.map { sig -> Records.sha256Hex(ByteArrayInputStream(sig.toByteArray())) }.toSet()
    }

    /**
     * An empty set never matches, so two sources with no readable signers do not count as the
     * same.
     */
    fun same(a: Set<String>, b: Set<String>): Boolean = a.isNotEmpty() && a == b

    private fun archiveSigners(pm: PackageManager, path: String, info: PackageInfo): Set<String> {
        val fromInfo = signers(info)
        // The fallback parse runs only when the flag-based read produced no signers.
        if (fromInfo.isNotEmpty()) return fromInfo
        return pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES)?.let { ai ->
            val raw = @Suppress("DEPRECATION") (ai.signatures ?: emptyArray())
            raw.map { sig -> Records.sha256Hex(ByteArrayInputStream(sig.toByteArray())) }.toSet()
        } ?: emptySet()
    }

    fun explain(ctx: Context, apk: File, versionCode: Int): String {
        return try {
            val pm = ctx.packageManager
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
            val archive = if (apk.isFile)
                pm.getPackageArchiveInfo(apk.path, flags) else null
            val running = pm.getPackageInfo(ctx.packageName, flags)
            // -1 marks an unreadable archive, so the version check fails against any real
            // versionCode.
            val code = if (archive == null) -1L
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    archive.longVersionCode else @Suppress("DEPRECATION") archive.versionCode.toLong()
            buildString {
                append("apk readable=").append(apk.isFile)
                append(" archive info=").append(archive != null)
                append(" package ok=").append(archive?.packageName == ctx.packageName)
                append(" version ").append(code).append(" vs ").append(versionCode.toLong())
                // -1 means no archive info; 0 means the archive was read but no signers were
                // found.
                append(" archive signers=").append(archive?.let { archiveSigners(pm, apk.path, it).size } ?: -1)
                append(" running signers=").append(signers(running).size)
                append(" same=").append(archive?.let { same(archiveSigners(pm, apk.path, it), signers(running)) } ?: false)
                append(" sdk=").append(Build.VERSION.SDK_INT)
            }
        } catch (t: Throwable) {
            "threw " + t.javaClass.simpleName
        }
    }

    fun ours(ctx: Context, apk: File, versionCode: Int): Boolean {
        return try {
            val pm = ctx.packageManager
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
            val archive = if (apk.isFile) pm.getPackageArchiveInfo(apk.path, flags) else null
            val running = pm.getPackageInfo(ctx.packageName, flags)
            val code = if (archive == null) -1L
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    archive.longVersionCode else @Suppress("DEPRECATION") archive.versionCode.toLong()
            // All four checks must hold; a missing archive fails at once.
            archive != null
                && archive.packageName == ctx.packageName
                && code == versionCode.toLong()
                && same(archiveSigners(pm, apk.path, archive), signers(running))
        } catch (_: Throwable) {

            false
        }
    }
}
