package au.com.welvetro.mccsync

import java.io.File
import org.json.JSONObject

/**
 * Flight logs kept on the phone: waiting to be sent, sent, or set aside
 * as not filed, plus the flight that is running right now.
 */
class FlightLogStore(val root: File) {

    private val pending = File(root, "pending")
    private val sent = File(root, "sent")
    private val rejected = File(root, "rejected")

    private val current = File(root, "current.json")

    /**
     * The flight that is running right now, saved so it can be picked up
     * again if the app dies mid flight. Null clears it.
     */
    fun saveCurrent(log: JSONObject?) {
        if (log == null) {
            current.delete()
        } else {
            root.mkdirs()
            write(current, log.toString())
        }
    }

    /**
     * A flight that was running when the app last died. Null when there
     * is nothing to recover, when it was simulated, or when its air time
     * is under five seconds. The saved copy is removed either way.
     */
    fun takeLeftover(): JSONObject? {
        if (!current.isFile) return null
        val log = try { JSONObject(current.readText()) } catch (e: Exception) { null }
        // Removed before the content is judged, so an unreadable, simulated or too short leftover
        // is never offered again on a later start.
        current.delete()
        if (log == null) return null
        if (log.optBoolean("simulated")) return null
        if (log.optDouble("air_time_s", 0.0) < 5) return null
        // The recovered log is returned without its "partial" key.
        log.remove("partial")
        return log
    }

    /** Queued for sending, one file per log id. */
    fun add(log: JSONObject) {
        pending.mkdirs()
        write(File(pending, "${log.getString("id")}.json"), log.toString())
    }

    /** Still waiting, sorted by file name. */
    fun pending(): List<File> =
        pending.listFiles { f -> f.isFile && f.name.endsWith(".json") }
            ?.sortedBy { it.name } ?: emptyList()

    fun markSent(f: File) {
        moveTo(f, sent)

        // Keep only the 50 most recently modified sent files.
        sent.listFiles()?.sortedBy { it.lastModified() }?.dropLast(50)?.forEach { it.delete() }
    }

    /** Moves the log aside as not filed, with the reason next to it. */
    fun markRejected(f: File, why: String) {
        moveTo(f, rejected)
        // The reason file ends in ".why.txt", so rejectedCount and all, which only look at ".json"
        // names, never count it.
        write(File(rejected, "${f.name}.why.txt"), why)
    }

    fun rejectedCount(): Int = rejected.listFiles { f -> f.name.endsWith(".json") }?.size ?: 0

    private fun moveTo(f: File, dir: File) {
        dir.mkdirs()
        val dest = File(dir, f.name)
        // An earlier file of the same name is replaced.
        if (dest.exists()) dest.delete()
        // If a plain rename fails, copy and delete instead, which ends the same way.
        if (!f.renameTo(dest)) {
            f.copyTo(dest, overwrite = true)
            f.delete()
        }
    }

    /** Every stored log file with its status: waiting, sent, then not filed. */
    fun all(): List<Pair<File, String>> {
        val out = mutableListOf<Pair<File, String>>()
        listOf(pending to "waiting", sent to "sent", rejected to "not filed")
            .forEach { (dir, status) ->
                dir.listFiles { f -> f.isFile && f.name.endsWith(".json") }
                    ?.forEach { out += it to status }
            }
        return out
    }

    // Writes through a temp file, then renames it into place.
    private fun write(f: File, s: String) {
        // Until the rename, the old file is untouched, so a crash mid write never leaves half
        // written text under the real name.
        val tmp = File(f.path + ".tmp")
        tmp.writeText(s)
        // If rename will not replace an existing file, delete it and try once more.
        if (!tmp.renameTo(f)) {
            f.delete()
            tmp.renameTo(f)
        }
    }
}
