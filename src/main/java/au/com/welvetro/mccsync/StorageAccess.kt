package au.com.welvetro.mccsync

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.Settings
import java.io.File

/**
 * What the app is allowed to read, and the intents that obtain that permission: grant storage
 * first, allow the DJI Fly data folder second.
 */
object StorageAccess {
    const val PILOT_PKG = "com.dji.industry.pilot"
    const val FLY_PKG = "dji.go.v5"

    // Authority of the external storage documents provider.
    private const val EXT_AUTHORITY = "com.android.externalstorage.documents"

    enum class Need { READ_PERMISSION, ALL_FILES, FLY_FOLDER }

    /** CAN we read? API 30+ needs all-files access; older builds use the READ permission. */
    fun canReadFiles(ctx: Context): Boolean = if (Build.VERSION.SDK_INT >= 30) {
        Environment.isExternalStorageManager()
    } else {
        ctx.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    /** The next thing to do to get reading working, or null when it already works. */
    fun need(ctx: Context): Need? {
        // Up to API 29 only the runtime READ permission is needed and no folder grant is asked
        // for.
        if (Build.VERSION.SDK_INT <= 29) return if (canReadFiles(ctx)) null else Need.READ_PERMISSION
        // From API 30 all-files access must come first; the folder picker is offered only after it
        // is on.
        if (!Environment.isExternalStorageManager()) return Need.ALL_FILES
        // Up to API 32, ask for the folder grant when DJI Fly is installed and its data folder isn't granted yet.
        if (Build.VERSION.SDK_INT <= 32 && isInstalled(ctx, FLY_PKG) && !hasFolderGrant(ctx, FLY_PKG)) return Need.FLY_FOLDER
        // On API 33+ this never returns FLY_FOLDER; flyBlocked covers DJI Fly there.
        return null
    }

    /** True on Android 13+ when DJI Fly is installed. */
    fun flyBlocked(ctx: Context): Boolean = Build.VERSION.SDK_INT >= 33 && isInstalled(ctx, FLY_PKG)

    fun isInstalled(ctx: Context, pkg: String): Boolean =
        try { ctx.packageManager.getPackageInfo(pkg, 0); true } catch (_: PackageManager.NameNotFoundException) { false }

    /** A persisted read grant whose tree document sits inside the given package's data folder. */
    private fun hasFolderGrant(ctx: Context, pkg: String): Boolean = ctx.contentResolver.persistedUriPermissions.any { p ->
        p.isReadPermission && runCatching { DocumentsContract.getTreeDocumentId(p.uri).contains("Android/data/$pkg") }.getOrDefault(false)
    }

    /** Step 1: the all-files access settings page for this app. */
    fun allFilesIntent(ctx: Context): Intent = Intent(
        Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:${ctx.packageName}"))

    /** The general all-files access settings list, for when the per-app page can't be opened. */
    fun allFilesFallbackIntent(): Intent = Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)

    /** Step 2: the folder grant, preselected on the DJI Fly data folder. Only reachable once all-files is on. */
    fun flyFolderIntent(): Intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
        // The document ID "primary:Android/data/<pkg>" matches the "Android/data/<pkg>" text
        // hasFolderGrant looks for in granted trees.
        putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentsContract.buildDocumentUri(
            EXT_AUTHORITY, "primary:Android/data/$FLY_PKG"))
        // The persistable flag lets the resulting grant be kept, so it can later show up in
        // persistedUriPermissions.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
    }

    /**
     * Every storage volume root: the primary external storage, plus each volume's root derived
     * from the app's external files dirs by cutting the path at "/Android/data/".
     */
    fun roots(ctx: Context): List<File> {
        // Keyed on the absolute path so each root appears once, in insertion order with primary
        // storage first.
        val found = LinkedHashMap<String, File>()
        fun add(f: File) { found.putIfAbsent(f.absolutePath, f) }
        add(Environment.getExternalStorageDirectory())
        for (d in ctx.getExternalFilesDirs(null)) {
            // Entries are null for volumes that aren't currently available.
            if (d == null) continue
            val p = d.absolutePath
            // "/storage/emulated/0/Android/data/x/files" becomes "/storage/emulated/0", which
            // duplicates the primary root and is dropped by putIfAbsent. Here, i > 0 skips paths
            // without the marker or starting with it.
            val i = p.indexOf("/Android/data/")
            if (i > 0) add(File(p.substring(0, i)))
        }
        return found.values.toList()
    }

    /**
     * Everywhere worth looking with the permissions we have: the cockpit's own records source,
     * then plain file access over the storage roots, then any folder granted through the picker.
     */
    fun sources(ctx: Context): List<RecordSource> = buildList {
        // The cockpit's own source, when there is one, is always listed first.
        CockpitRecords.source(ctx)?.let { add(it) }
        // The cockpit's own folder is excluded from the direct scan.
        if (canReadFiles(ctx)) add(DirectFolderSource(
            roots(ctx),
            ownPackage = ctx.packageName,
            excludeDirs = setOfNotNull(
                CockpitRecords.dir(ctx)?.let { d -> runCatching { d.canonicalPath }.getOrDefault(d.absolutePath).trimEnd('/') })))
        // Each persisted read grant becomes its own tree source; grants without read are skipped,
        // and below API 30 none are added.
        if (Build.VERSION.SDK_INT >= 30) ctx.contentResolver.persistedUriPermissions
            .filter { it.isReadPermission }.forEach { add(SafTreeSource(ctx, it.uri)) }
    }
}
