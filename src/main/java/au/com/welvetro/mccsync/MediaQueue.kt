package au.com.welvetro.mccsync

import android.content.Context
import org.json.JSONArray
import java.io.File

/**
 * The upload queue, persisted as a small flat JSON file.
 */
class MediaQueue(private val file: File) {

    /**
     * A missing, unreadable or unparsable file reads as an empty queue, and the next save
     * overwrites it.
     */
    @Synchronized fun all(): List<MediaItem> = try {
        if (!file.isFile) emptyList() else {
            val arr = JSONArray(file.readText())
            (0 until arr.length()).map { MediaItem.of(arr.getJSONObject(it)) }
        }
    } catch (_: Exception) { emptyList() }

    @Synchronized fun save(list: List<MediaItem>) {
        // The list is written to a side file and then renamed, so an interrupted write leaves the
        // previous queue intact.
        val tmp = File(file.path + ".tmp")
        val arr = JSONArray(); for (i in list) arr.put(i.toJson())
        tmp.writeText(arr.toString())
        // If the rename fails, the old file is deleted and the rename is tried once more.
        if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
    }

    /**
     * Enqueue the sendable files (photos only, right size).
     * A path already queued and not yet sent is left alone: re-queueing must
     * not duplicate what the gallery picked up twice. A path whose earlier
     * upload was sent is added again as a new entry.
     */
    @Synchronized fun add(files: List<File>): Int {
        val list = all().toMutableList()
        var added = 0
        for (f in files) {
            if (!MediaRules.sendable(f.name, f.length())) continue
            // Sent entries are never matched, so a sent path gets a new entry instead of reopening
            // the old one.
            val i = list.indexOfFirst { it.path == f.path && it.state != "sent" }
            if (i >= 0) {
                // Already pending: stopped/failed items are queued again.
                // But a file whose SIZE CHANGED under its name must not ride
                // on a set that described the old bytes: fresh set, zeroed
                // progress.
                val cur = list[i]
                val changed = cur.size != f.length()
                // Built before the skip check so the size comparison and the reset agree. For
                // example, an uploading item at 5_000_000 bytes that is now 6_000_000 loses its
                // set and goes back to 0 done, queued.
                val replaced = cur.copy(
                    size = f.length(), set = if (changed) null else cur.set,
                    done = if (changed) 0 else cur.done,
                    state = "queued", error = null)
                // A queued or uploading item with an unchanged size is skipped and not counted.
                if (cur.state != "failed" && cur.state != "stopped" &&
                    cur.size == f.length()) continue  // same file, no change
                list[i] = replaced
                added++
                continue
            }
            list.add(MediaItem(path = f.path, name = f.name, size = f.length()))
            added++
        }
        save(list)
        // Counts both new entries and entries queued again.
        return added
    }

    /**
     * Applies to every entry with this path, including sent ones.
     */
    @Synchronized fun update(path: String, change: (MediaItem) -> MediaItem) =
        save(all().map { if (it.path == path) change(it) else it })

    /** Unlinked mid-flight: every open item stops visibly and loses its set
     *  and progress. */
    @Synchronized fun unlinked() = save(all().filter { it.state != "sent" }.map {
        // Sent entries are dropped here, not kept.
        it.copy(set = null, done = 0, state = "stopped", error = "Not linked to Mothership: uploads stopped.")
    })

    /** Queues stopped and failed items again. */
    @Synchronized fun retryStopped() = save(all().map {
        // Unlike unlinked, this keeps set and done, so an upload resumes where it was.
        if (it.state == "stopped" || it.state == "failed")
            it.copy(state = "queued", error = null) else it
    })

    @Synchronized fun clearSent() = save(all().filter { it.state != "sent" })

    fun left(): Int = all().count {
        it.state == "queued" || it.state == "uploading"
    }

    /**
     * Entries are replaced in place and appended when new, so the last match is the newest.
     */
    fun stateOf(path: String): MediaItem? = all().lastOrNull { it.path == path }

    companion object {
        fun of(ctx: Context) = MediaQueue(File(ctx.filesDir, "media-queue.json"))
    }
}
