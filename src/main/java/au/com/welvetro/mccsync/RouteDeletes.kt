package au.com.welvetro.mccsync

import java.io.File
import org.json.JSONArray

/**
 * The route deletes the Helm still owes the mothership. A route deleted
 * while the mothership does not answer stays owed until it does.
 *
 * It is a file of request ids ("route-deletes.json"), kept as a set,
 * not a queue.
 */
class RouteDeletes(private val file: File) {

    /** What came back from one delete POST, mapped to what the Helm
     *  does with the file. */
    enum class Outcome {
        /** Settled: 200 deleted, 404 unknown, 422 already gone.
         *  Any of them drops the id from the file. */
        DONE,
        /** 403: not the owner, an admin or a pilot. Dropped from the
         *  file and reported, never retried. */
        REFUSED,
        /** No answer or any other code: keep the id for the next try. */
        RETRY,
    }

    /** Request ids the mothership is owed. Entries that are not valid
     *  ids are skipped; an unreadable file reads as empty. */
    @Synchronized
    fun all(): Set<String> {
        return try {
            // A missing file means nothing is owed.
            if (!file.isFile) return emptySet()
            JSONArray(file.readText())
                .let { arr -> (0 until arr.length()).map { arr.optString(it) } }
                .filter { ID.matches(it) }
                .toSet()
        } catch (e: Exception) { emptySet() }
    }

    /** Adds the valid ids among [ids] to the owed set. */
    @Synchronized
    fun add(ids: Collection<String>) = write(all() + ids.filter { ID.matches(it) })

    /** That id is settled: forget it and write the rest. */
    @Synchronized
    fun remove(id: String) = write(all() - id)

    /** Writes the whole set through a temporary file, or deletes the
     *  file when the set is empty. Failures are swallowed. */
    private fun write(owed: Set<String>) {
        try {
            // With no file left, all() reads the set as empty, which means nothing is owed.
            if (owed.isEmpty()) {
                file.delete()
                return
            }
            file.parentFile?.mkdirs()
            val tmp = File(file.path + ".tmp")
            // Sorting keeps the file the same for the same set.
            tmp.writeText(JSONArray(owed.sorted()).toString())
            // renameTo may fail while the file already exists, so the old file is deleted and the
            // rename tried once more.
            if (!tmp.renameTo(file)) {
                file.delete()
                tmp.renameTo(file)
            }
        } catch (e: Exception) {}
    }

    /**
     * Sends each owed id once and settles the file from its [Outcome].
     * Returns the ids the mothership refused.
     */
    fun flush(
        log: (String) -> Unit = {},
        send: (String) -> Int?,
    ): List<String> {
        val refused = ArrayList<String>()
        // This loops over a snapshot. remove() rereads the file each time, so ids added during the
        // flush stay owed.
        for (id in all()) {
            val code = send(id)
            log("route delete $id sent: ${code?.let { "Mothership answered $it" } ?: "no answer from the delete door, kept for the next try"}")
            when (outcome(code)) {
                Outcome.DONE -> remove(id)
                Outcome.REFUSED -> { remove(id); refused.add(id) }
                // A retry keeps the id in the file for the next flush.
                Outcome.RETRY -> Unit
            }
        }
        return refused
    }

    companion object {
        const val FILE = "route-deletes.json"

        /** The words shown when the mothership refuses a delete (403). */
        const val REFUSED_WORDS = "Only the owner, an admin or a pilot can delete routes. The route is back in the list."

        /**
         * One delete POST's status code, read as far as the Helm needs it.
         *
         * ```kotlin
         * outcome(200) == Outcome.DONE
         * outcome(404) == Outcome.DONE
         * outcome(403) == Outcome.REFUSED
         * outcome(500) == Outcome.RETRY
         * ```
         */
        fun outcome(code: Int?): Outcome = when (code) {
            200, 404, 422 -> Outcome.DONE
            403 -> Outcome.REFUSED
            else -> Outcome.RETRY
        }

        /**
         * The routes to show: [routes] minus those whose delete is
         * still pending.
         */
        fun visible(routes: List<CockpitRouteSummary>, pending: Set<String>): List<CockpitRouteSummary> =
            if (pending.isEmpty()) routes else routes.filter { it.id !in pending }

        /**
         * Only 8 to 64 lowercase hex characters pass: "0a1b2c3d" is kept, "0A1B2C3D" is skipped.
         */
        private val ID = Regex("^[a-f0-9]{8,64}$")
    }
}
