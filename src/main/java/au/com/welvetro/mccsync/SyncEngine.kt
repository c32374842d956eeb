package au.com.welvetro.mccsync

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * One full sync pass, plain Kotlin with injected dependencies so it is testable and not tied to
 * Android: ping, link check, scan eligible records, dedupe against acknowledged hashes, upload
 * newest first, persist after each ack, then send pending flight logs.
 *
 * A revocation only stops the pass once a second ping confirms it; storage full and other
 * failures are recorded and the run ends so the schedule can retry.
 */
class SyncEngine(
    /**
     * The mutating store: pairing, acknowledged hashes, last-attempt and last-success
     * timestamps, and the run's state — `setWaiting` (records waiting), `setNote` (what the
     * running sync is doing: a hold reason or Sending n of m), `setError`.
     */
    private val store: SyncStore,
    /**
     * Where records come from, evaluated fresh at the start of every run. A source that fails
     * to list is skipped for that run.
     */
    private val sources: () -> List<RecordSource>,
    /** Builds an [MccClient] for one pairing. */
    private val clientFor: (Pairing) -> MccClient,
    private val device: DeviceInfo,
    private val clock: () -> Long = System::currentTimeMillis,
    private val shouldStop: () -> Boolean = { false },
    /** Optional update check, run once per pass. Any error it throws counts as a failed check,
     * so it can never stop the file sync. Null skips the check entirely. */
    private val updates: UpdateChecker? = null,
    /**
     * Pending flight logs, sent after the records; null skips them entirely.
     */
    private val flightLogs: FlightLogStore? = null,
    /** Returns what the sync should wait for right now, or null when free to send. Re-read
     * before each item, so a hold begun or ended mid-run affects further uploads but never
     * stops one in progress. Defaults to "never hold". */
    private val holdNow: () -> String? = { null },
    /** Pause between successive record uploads; 0 (the default) means no pacing. */
    private val gapMs: Long = 0,
    /** Sleeps [ms] and returns false if interrupted, true to continue. Injected so tests never
     * block on a real sleep; the default uses a cancellable [Thread.sleep]. */
    private val pause: (Long) -> Boolean = { ms ->
        try {
            Thread.sleep(ms)
            true
        } catch (e: InterruptedException) {
            // Catching the interrupt clears the thread's interrupt flag, so the false return is
            // the only signal the caller gets.
            false
        }
    },
) {
    /**
     * Outcome of a run: [DONE] when the pass completed, [RETRY] when it ended early (offline,
     * busy, storage full, stopped), [HELD] when a hold outlasted the wait limit.
     */
    enum class Outcome { NOT_PAIRED, REVOKED, DONE, RETRY, HELD }

    /**
     * Runs one pass. The whole body runs under a process-wide lock so the same pending record
     * is never read, hashed and uploaded twice at once.
     */
    fun run(): Outcome = RUN_LOCK.withLock { runLocked() }

    /**
     * Waits [CONFIRM_PAUSE_MS] and pings again. Returns true only if the confirming ping ALSO
     * reports Revoked; any other result or an interrupted wait counts as not revoked.
     */
    private fun confirmedRevoked(client: MccClient): Boolean {
        try {
            // This sleep is not the injected pause, so it always waits for real and holds the run
            // lock for CONFIRM_PAUSE_MS (20 s by default).
            Thread.sleep(CONFIRM_PAUSE_MS)
        } catch (e: InterruptedException) {
            return false
        }
        return client.ping() is PingResult.Revoked
    }

    /**
     * Waits while something holds uploads. Returns true when cleared to send, null when the
     * hold outlasted [SyncPace.HOLD_MAX_MS] (let the schedule retry), false when stopped or
     * interrupted.
     */
    private fun waitWhileHeld(): Boolean? {
        var waited = 0L
        while (true) {
            // The hold is re-read on every tick and its reason rewritten as the note, so a changed
            // reason shows up while waiting.
            val hold = holdNow() ?: return true
            store.setNote(hold)
            // The limit is checked before sleeping: with 2 s polls and 480 s max, the loop sleeps
            // 240 times and returns null on the next held read.
            if (waited >= SyncPace.HOLD_MAX_MS) return null
            // Stop is checked before each poll, so a stop request ends the wait within one poll.
            if (shouldStop() || !pause(SyncPace.HOLD_POLL_MS)) return false
            waited += SyncPace.HOLD_POLL_MS
        }
    }

    private fun runLocked(): Outcome {
        // Without a pairing nothing is recorded, not even an attempt.
        val pairing = store.pairing() ?: return Outcome.NOT_PAIRED
        val client = clientFor(pairing)

        // Once finalized, a revocation stays until a ping succeeds again; a refused probe
        // leaves the pairing finalized.
        if (store.isRevoked()) {
            // This probe runs before recordAttempt, so a still-revoked pairing returns without
            // recording an attempt. A cleared one is pinged again below.
            if (client.ping() is PingResult.Ok) {
                store.clearRevoked()
            } else {
                return Outcome.REVOKED
            }
        }
        store.recordAttempt(clock())

        val ping = client.ping()
        when (ping) {
            // A revocation is provisional until a second ping confirms it.
            is PingResult.Revoked -> {
                // A second ping that does not confirm is reported as busy and retried, never
                // treated as a clean ping.
                if (confirmedRevoked(client)) {
                    store.markRevoked()
                } else {
                    store.setError("Mothership was busy. Trying again.")
                    return Outcome.RETRY
                }
                return Outcome.REVOKED
            }
            is PingResult.Failed -> {
                store.setError(ping.message)
                return Outcome.RETRY
            }
            is PingResult.Ok -> { }
        }
        // Errors are cleared only once a ping succeeds, so a failure stays visible until then.
        store.setError(null)
        // A null operator leaves the stored name unchanged.
        ping.operator?.let(store::updateOperatorName)
        // The product set, straight from the ping.
        store.setProducts(ping.portal, ping.portalPlus, ping.mothership)

        // Units follow every ping.
        store.setUnits(ping.units, ping.unitsEach)

        // Update check: an error counts as a failed check, but a revocation it reports must
        // first survive a fresh re-ping before it counts.
        updates?.let {
            // A thrown error maps to FAILED, which falls into the else branch and lets the pass
            // continue.
            when (val checked = try { it.maybeCheck(client) } catch (e: Exception) { UpdateChecker.Outcome.FAILED }) {
                UpdateChecker.Outcome.REVOKED -> {
                    if (confirmedRevoked(client)) {
                        store.markRevoked()
                        return Outcome.REVOKED
                    }
                    store.setError("Mothership was busy. Trying again.")
                    return Outcome.RETRY
                }
                else -> Unit
            }
        }

        // Scan every source; one that fails to list is skipped rather than failing the whole
        // scan.
        val records = buildList {
            // A source that fails drops all of its records for this pass, including ones it listed
            // before failing.
            for (source in sources()) { try { addAll(source.list()) } catch (e: Exception) { } }
        }
        // Any record seen from the Fly source marks Fly as seen.
        if (records.any { it.source == "fly" }) store.setFlySeen()
        val now = clock()
        // The same now splits eligible records from too-young ones, so one pass never mixes two
        // cut-offs.
        val selection = Records.select(records, now)

        // Resolve each record's hash through the identity-to-hash cache, hashing uncached files;
        // a file that cannot be hashed is skipped this pass.
        val index = store.loadIndex()
        val identified = HashMap<String, String>()
        val pending = mutableListOf<Pair<RecordFile, String>>()
        val queued = HashSet<String>()
        for (file in selection.eligible) {
            val identity = Records.fingerprint(file)
            // The index is keyed by fingerprint. Only files missing from it are read and hashed.
            // Files that fail to hash are also left out of the new index.
            val hash = index[identity] ?: try { Records.sha256Hex(file.opener()) } catch (e: Exception) { null }
                ?: continue
            identified[identity] = hash
            // One queued entry per distinct content per pass, skipping acknowledged and
            // too-big hashes.
            if (!store.isAcked(hash) && !store.isTooBig(hash) && queued.add(hash)) {
                pending.add(file to hash)
            }
        }
        // Replacing the index with this pass's identities drops entries whose files are gone.
        store.saveIndex(identified)

        // The waiting count: not-yet-eligible records plus this pass's unacknowledged ones.
        var waiting = selection.tooYoung.size + pending.size
        store.setWaiting(waiting)

        // Upload newest first, each send carrying the record's content hash.
        var failureSummary: String? = null
        // forEachIndexed is inline, so each return here leaves runLocked itself. index here is the
        // loop position, shadowing the hash index.
        SyncPace.newestFirst(pending).forEachIndexed { index, (file, hash) ->
            if (shouldStop()) return Outcome.RETRY
            // Pacing between sends.
            if (index > 0 && gapMs > 0 && !pause(gapMs)) return Outcome.RETRY
            when (waitWhileHeld()) {
                true -> Unit
                null -> {
                    store.setNote(null)
                    return Outcome.HELD
                }
                false -> return Outcome.RETRY
            }
            // Show the running position on the way out.
            store.setNote(SyncPace.sending(index + 1, pending.size))
            // A Rejected record is not marked, so it is queued again next pass. Only the last
            // rejection's message is kept, and the loop carries on.
            when (val result = client.upload(file, hash, device)) {
                is UploadResult.Acknowledged -> {
                    // Persisting each ack immediately means an early exit later in the pass never
                    // resends it.
                    store.markAcked(hash)
                    waiting--
                    store.setWaiting(waiting)
                }
                is UploadResult.TooBig -> {
                    // Permanent: park it so it stops retrying, and keep the pass going.
                    store.markTooBig(hash, file.name)
                    waiting--
                    store.setWaiting(waiting)
                }
                is UploadResult.Revoked -> {
                    if (confirmedRevoked(client)) {
                        store.markRevoked()
                        return Outcome.REVOKED // stop, no further uploads
                    }
                    store.setError("Mothership was busy. Trying again.")
                    return Outcome.RETRY
                }
                is UploadResult.RetryLater -> {
                    // Keep the record and end the pass; the schedule tries again later.
                    store.setNote(null)
                    // Acks already persisted this pass stay. Only the remaining records wait for
                    // the next run.
                    store.setError(result.message)
                    return Outcome.RETRY
                }
                is UploadResult.Rejected -> failureSummary = "${file.name}: ${result.message}"
            }
        }
        // Clears the last "Sending" note once the records are done.
        store.setNote(null)

        // Flight logs: acknowledged ones are marked sent, rejected or too big ones are parked
        // for good, and a retry-later answer ends the loop, noting storage full.
        var storageFullFly: String? = null
        // Flight logs get the same hold check as records, but no gap between sends.
        flightLogs?.let {
            for (log in it.pending()) {
                if (shouldStop()) return Outcome.RETRY
                when (waitWhileHeld()) {
                    true -> Unit
                    null -> {
                        store.setNote(null)
                        return Outcome.HELD
                    }
                    false -> return Outcome.RETRY
                }
                // An unreadable log is skipped without being marked, so it stays pending.
                val text = try { log.readText() } catch (e: Exception) { continue }
                when (val result = client.uploadFlightLog(text)) {
                    is UploadResult.Acknowledged -> it.markSent(log)
                    is UploadResult.Rejected -> {
                        it.markRejected(log, result.message)
                        failureSummary = "Helm flight ${log.nameWithoutExtension}: ${result.message}"
                    }
                    is UploadResult.TooBig -> it.markRejected(log, "too big to send")
                    is UploadResult.Revoked -> {
                        if (confirmedRevoked(client)) {
                            store.markRevoked()
                            return Outcome.REVOKED // stop, no further uploads
                        }
                        store.setError("Mothership was busy. Trying again.")
                        return Outcome.RETRY
                    }
                    is UploadResult.RetryLater -> {
                        // Only this exact message is kept for display. Any other retry-later ends
                        // the loop without a note.
                        if (result.message == "Storage is full. Records stay on this controller and sync once there is room.") storageFullFly = result.message
                        // break leaves only the log loop, so the pass still records success and
                        // returns DONE.
                        break // keep the log, retry next pass
                    }
                }
            }
        }
        store.setNote(null)

        // Success is recorded even when records were rejected or flight logs deferred.
        store.recordSuccess(clock())
        // A storage-full note takes precedence over the last rejection.
        storageFullFly?.let { store.setError(it) }
            ?: failureSummary?.let(store::setError)
        return Outcome.DONE
    }

    companion object {
        /**
         * Same text as the busy message set wherever an unconfirmed revocation is retried.
         */
        const val BUSY = "Mothership was busy. Trying again."

        /** How long the re-ping that confirms a revocation waits first. */
        @Volatile
        var CONFIRM_PAUSE_MS = 20_000L

        /** Serializes whole runs per process (see [run]). */
        private val RUN_LOCK = ReentrantLock()
    }
}
