/*
 * Uploads route files to a remote Door by checksum negotiation. pass offers the dir and MD5 of
 * each readable route, uploads whatever the door asks for, and repeats for up to ROUNDS rounds.
 * kick runs a pass on a daemon thread, and background runs one on the caller's thread. Both share
 * running and lastMs under a lock on the object, so only one pass runs at a time and a new one
 * starts at most once every EVERY_MS.
 */
package au.com.welvetro.mccsync

import android.util.Log
import java.io.File

object Pilot2Up {
    interface Door {
        fun want(have: List<Pair<String, String>>): List<String>?

        fun wantOf(have: List<Have>): List<String>? = want(have.map { it.dir to it.md5 })

        /**
         * The default ignores the complete flag and asks as wantOf does.
         */
        fun wantAll(have: List<Have>, complete: Boolean): List<String>? = wantOf(have)

        fun put(dir: String, name: String, kmz: ByteArray): String?

        fun loads(list: List<Pilot2Routes.Load>): Boolean = false
    }

    data class Have(
        val dir: String,
        val md5: String,
        val name: String,
        val updatedMs: Long,
        val createdMs: Long = 0L,
    )

    /**
     * This caps the number of offer-and-upload rounds in one pass.
     */
    const val ROUNDS = 8

    @Volatile private var lastMs = 0L
    @Volatile private var running = false

    /**
     * With the default reader, empty files and files over 2 MiB are never offered or uploaded.
     */
    const val MAX_BYTES = 2 * 1024 * 1024
    const val EVERY_MS = 60_000L

    // Offers the routes' checksums to the door and uploads the ones it asks for, over several rounds.
    fun pass(
        entries: List<Pilot2Routes.Entry>,
        door: Door,
        whole: Boolean = false,
        stop: () -> Boolean = { false },
        read: (File) -> ByteArray? = { f ->
            try {
                val n = f.length()
                if (n in 1..MAX_BYTES) f.readBytes() else null
            } catch (e: Exception) {
                null
            }
        },
    ): Int {
        var uploaded = 0
        // Dirs already taken from a want list go here, so they drop out of later offers and are
        // put at most once per pass.
        val gone = HashSet<String>()
        repeat(ROUNDS) { round ->
            val have = ArrayList<Have>()
            for (e in entries) {
                val d = e.id.removePrefix("p2:")
                var hv: Have? = null
                if (d !in gone) {
                    val b = read(e.file)
                    if (b != null) hv = Have(d, Pilot2Routes.md5(b), e.name, e.updatedMs, e.createdMs)
                }
                if (hv != null) have.add(hv)
            }
            if (have.isEmpty()) return uploaded
            // The complete flag is true only in the first round of a whole listing when every
            // entry was readable; with five entries and one unreadable it is false.
            val want = door.wantAll(have, whole && round == 0 && have.size == entries.size)
            if (want.isNullOrEmpty()) return uploaded
            for (d in want) {
                if (stop()) return uploaded
                // Skips a dir repeated within one want list or already handled in an earlier
                // round.
                if (!gone.add(d)) continue
                val e = entries.firstOrNull { it.id == "p2:$d" } ?: continue
                val b = read(e.file) ?: continue
                // null ends the pass at once, and any other string is counted as neither new nor
                // updated.
                when (door.put(d, e.name, b)) {
                    "new", "updated" -> uploaded++
                    null -> return uploaded
                    else -> {}
                }
            }
        }
        return uploaded
    }

    fun kick(
        door: Door,
        flying: () -> Boolean,
        done: (Int) -> Unit,
        now: Long = System.currentTimeMillis(),
    ) {
        synchronized(this) {
            // The check and the claim happen under one lock, so a second caller returns without
            // starting a run.
            if (running || now - lastMs < EVERY_MS || flying()) return
            running = true
            // The timestamp is taken at the start, so a failed run still delays the next one by
            // EVERY_MS.
            lastMs = now
        }
        Thread({
            try {
                val set = Pilot2Routes.listWhole()
                val n = if (set != null) pass(set, door, whole = true) else pass(Pilot2Routes.list(), door)
                // A failure while sending loads is ignored and does not stop done from being
                // called.
                runCatching { val l = Pilot2Routes.loads(); if (l.isNotEmpty()) door.loads(l) }
                if (n > 0) done(n)
            } catch (e: Throwable) {}
            // running is cleared even after a failure, because every Throwable is caught above.
            running = false
        }, "helm-pilot2-up").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }.start()
    }

    fun background(
        door: Door,
        stop: () -> Boolean,
        now: Long = System.currentTimeMillis(),
    ): Int {
        synchronized(this) {
            if (running || now - lastMs < EVERY_MS || stop()) return 0
            running = true
            lastMs = now
        }
        var n = 0
        // Counts every put the door answered, whatever the outcome.
        val counting = object : Door by door {
            override fun put(dir: String, name: String, kmz: ByteArray): String? {
                val r = door.put(dir, name, kmz)
                if (r != null) n++
                return r
            }
        }
        var whole: List<Pilot2Routes.Entry>? = null
        var entries: List<Pilot2Routes.Entry> = emptyList()
        var uploaded = 0
        try {
            whole = Pilot2Routes.listWhole()
            entries = whole ?: Pilot2Routes.list()
            // The stop callback goes into pass, so a stop request ends the uploads between puts.
            uploaded = if (whole != null) pass(whole, counting, whole = true, stop = stop)
                   else pass(entries, counting, stop = stop)
        } catch (e: Throwable) {
            try {
                Log.i("HelmRoutes", "background pass stopped: ${e.javaClass.simpleName}")
            } catch (e1: Throwable) {}
            // running is released here because this path returns before the normal release.
            running = false
            return 0
        }
        try {
            Log.i("HelmRoutes", "background pass: folder ${Pilot2Routes.root().path}, " +
                "${entries.size} route(s) found${if (whole == null) " (read with a fault)" else ""}, " +
                "$n sent, $uploaded new or changed in Mothership")
        } catch (e: Throwable) {}
        running = false
        return uploaded
    }
}
