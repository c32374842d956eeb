package au.com.welvetro.mccsync

import android.content.Context
import android.system.Os
import java.io.File

object CaBundle {
    private val SYSTEM_DIRS = listOf(
        "/apex/com.android.conscrypt/cacerts",
        "/system/etc/security/cacerts",
    )

    // True when the system roots were exported to a PEM bundle; the file is
    // only rewritten when its contents change.
    fun install(ctx: Context): Boolean = runCatching {
        val dir = SYSTEM_DIRS.map { File(it) }
            .firstOrNull { it.isDirectory && !it.listFiles().isNullOrEmpty() } ?: return@runCatching false
        // Sorted by name so the bundle text is stable and an unchanged set skips the rewrite.
        val files = dir.listFiles()!!.filter { it.isFile }.sortedBy { it.name }
        val bundle = build(files.map { it.readText() })
        if (bundle.isEmpty()) return@runCatching false
        val out = File(File(ctx.filesDir, "ca").apply { mkdirs() }, "cert.pem")
        if (!out.isFile || out.readText() != bundle) {
            // Written beside the target and renamed, so readers never see a half-written bundle.
            val tmp = File(out.path + ".tmp")
            tmp.writeText(bundle)
            // If the rename can't replace the old bundle, delete it and try again.
            if (!tmp.renameTo(out)) {
                out.delete()
                tmp.renameTo(out)
            }
        }
        // Points native code in this process that reads these variables at the bundle and the
        // source directory.
        Os.setenv("SSL_CERT_FILE", out.absolutePath, true)
        Os.setenv("SSL_CERT_DIR", dir.absolutePath, true)
        true
    }.getOrDefault(false)

    fun build(files: List<String>): String {
        val pem = Regex("-----BEGIN CERTIFICATE-----[A-Za-z0-9+/=\\s]+?-----END CERTIFICATE-----")
        return files
            .flatMap { pem.findAll(it).map { m -> m.value.trim() }.toList() }
            .distinct()
            .joinToString("\n", postfix = "\n")
            .ifBlank { "" }
    }
}
