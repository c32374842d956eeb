package au.com.welvetro.mccsync

import java.io.File
import java.io.FileInputStream
import java.util.Locale

/**
 * Enumerates flight records straight off a path the user pointed at (an SD card in a USB
 * reader, or a copied folder), reading it as a plain folder.
 *
 * Checks the known DJI folders first, then optionally falls back to a bounded search for any
 * record-named folder under the chosen root. Files are filtered by [Records.isFlightRecordName].
 * A depth and a directory-count cap bound the search.
 */
class DirectFolderSource(
    private val roots: List<File>,
    private val searchFallback: Boolean = true,
    private val maxDepth: Int = 6,
    private val maxDirs: Int = 4000,
    // If set, the fallback search skips any `data/<ownPackage>` folder two levels below a root.
    private val ownPackage: String? = null,
    // Canonical folder paths (without trailing '/') whose records are skipped outright.
    private val excludeDirs: Set<String> = emptySet(),
) : RecordSource {

    // Top-level folders the fallback search never descends into.
    private val skipTopLevel = setOf(
        "dcim", "pictures", "movies", "music", "ringtones", "alarms",
        "notifications", "podcasts", "audiobooks", "recordings",
    )

    /**
     * A folder found both as a known folder and by the search is kept once, because File equality
     * compares the path.
     */
    override fun list(): List<RecordFile> {
        val folders = mutableSetOf<File>()
        for (root in roots) {
            for (rel in Records.KNOWN_FOLDERS) {
                val d = File(root, rel.replace('/', File.separatorChar))
                if (d.isDirectory) folders.add(d)
            }
            // Bounded fallback: look for any record-named folder under the chosen root.
            if (searchFallback) search(root, folders)
        }
        val out = ArrayList<RecordFile>()
        val seen = HashSet<String>()
        for (folder in folders) {
            // Skip any folder the caller has explicitly excluded.
            val canonical = try { folder.canonicalPath } catch (e: Exception) { folder.absolutePath }
            // Trimming '/' lets "x/" and "x" match, so entries in excludeDirs must not end in '/'.
            if (canonical.trimEnd('/') in excludeDirs) continue
            // listFiles returns null for an unreadable folder or a non-directory, and such a
            // folder contributes nothing.
            val children = folder.listFiles() ?: continue
            for (f in children) {
                if (!f.isFile) continue
                if (!Records.isFlightRecordName(f.name)) continue
                // A file reached through two folder entries with the same absolute path is listed
                // once.
                if (!seen.add(f.absolutePath)) continue
                // size and lastModified are read now, but the stream opens only when opener is
                // called.
                out += RecordFile(
                    folder = folder.absolutePath,
                    name = f.name,
                    size = f.length(),
                    lastModified = f.lastModified(),
                    source = Records.classify(folder.absolutePath),
                    opener = { FileInputStream(f) },
                    key = f.absolutePath,
                )
            }
        }
        return out
    }

    /** BFS for directories whose name marks a record folder; never descends into record folders
     *  and skips well-known non-DJI top-level folders so they don't eat the maxDirs budget. */
    private fun search(root: File, found: MutableSet<File>) {
        val queue = ArrayDeque<Pair<File, Int>>()
        queue.add(root to 0)
        var visited = 0
        // visited also counts directories whose listing fails, so the scan stops after maxDirs
        // dequeues even if directories are still queued.
        while (queue.isNotEmpty() && visited < maxDirs) {
            val (dir, depth) = queue.removeFirst()
            visited++
            val kids = dir.listFiles() ?: continue
            for (k in kids) {
                if (!k.isDirectory) continue
                val name = k.name
                if (name.startsWith(".")) continue
                // Top-level skip of well-known non-DJI folders.
                if (depth == 0 && skipTopLevel.contains(name.lowercase(Locale.ROOT))) continue
                // Android/obb holds only app-specific data; never searched.
                if (depth == 1 && dir.name.equals("Android", ignoreCase = true)
                    && name.equals("obb", ignoreCase = true)) continue
                // Skip the app's own folder: a folder named like ownPackage whose parent is `data`,
                // two levels below the root.
                if (ownPackage != null && depth == 2 && name.equals(ownPackage, ignoreCase = true)
                    && dir.name.equals("data", ignoreCase = true)) continue
                if (Records.isRecordFolderName(name)) {
                    // Only count it if it actually holds a flight record.
                    val kids2 = k.listFiles() ?: continue
                    if (kids2.any { it.isFile && Records.isFlightRecordName(it.name) }) {
                        found.add(k)
                    }
                    continue // a record folder is a leaf; don't descend further
                }
                // With maxDepth 6, folders at depths 0 to 5 are listed, so record folders are
                // found down to depth 6.
                if (depth + 1 < maxDepth) queue.add(k to depth + 1)
            }
        }
    }
}
