package au.com.welvetro.mccsync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Operation
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit

// Sends the queued photos to the paired box, piece by piece, as a WorkManager
// job. The protocol lives in MediaClient; every state an item enters and
// leaves is kept in MediaQueue.
//
// A refusal marks the photo failed and moves on to the next one; a box that
// asks to wait or to try again ends the job with a retry.
class MediaUploadWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    override fun doWork(): Result {
        val ctx = applicationContext
        val queue = MediaQueue.of(ctx)
        // With no pairing there is nothing to send to, so the job ends without a retry.
        val pairing = App.store(ctx).pairing() ?: run { queue.unlinked(); return Result.success() }
        // A null path in mark applies the stop to every photo in the queue, not just one.
        val base = MediaRules.relayUrl(pairing.url) ?: run {
            mark(queue, null, "stopped", "Photos are sent over HTTPS only.")
            return Result.success()
        }
        val client = MediaClient(base, pairing.token, "ExampleCo-Helm/2.9.2")
        // Items left in "uploading" by an interrupted run are picked up again here and resume from
        // their saved set.
        val pending = queue.all().filter { it.state == "queued" || it.state == "uploading" }
        for (item in pending) {
            if (isStopped) return Result.retry()
            // Any non-null result ends the whole job; photos after this one wait for the next run.
            sendOne(queue, client, item)?.let { return it }
        }
        return Result.success()
    }

    // Null when the job goes on with the next photo; otherwise the job's result.
    private fun sendOne(queue: MediaQueue, client: MediaClient, item: MediaItem): Result? {
        val file = File(item.path)
        if (!file.isFile) {
            queue.update(item.path) {
                it.copy(state = "failed", error = "The photo is no longer on this controller.")
            }
            return null
        }
        // A photo whose size changed since it was queued starts over in a new set.
        val size = file.length()
        // The stored item and the local copy are both reset, so no piece from the old set is
        // reused.
        val item = if (size == item.size) item else {
            queue.update(item.path) { it.copy(size = size, set = null, done = 0) }
            val resized = item.copy(size = size, set = null, done = 0)
            // The new size can break the rules, so sendability is checked again.
            if (!MediaRules.sendable(resized.name, size)) {
                queue.update(resized.path) {
                    it.copy(state = "failed", error = MediaRules.why(resized.name, size))
                }
                return null
            }
            resized
        }
        queue.update(item.path) { it.copy(state = "uploading", error = null) }

        if (item.set == null) {
            when (val a = client.newSet(item.name, size)) {
                is MediaAnswer.Ok -> {
                    val set = a.json.optString("set")
                    queue.update(item.path) { it.copy(set = set, done = 0) }
                    return sendPieces(queue, client, item.copy(set = set, done = 0), file)
                }
                is MediaAnswer.Unlinked -> {
                    queue.unlinked()
                    return Result.success()
                }
                is MediaAnswer.Stop -> queue.update(item.path) {
                    it.copy(state = "failed", error = a.message)
                }
                is MediaAnswer.Wait -> {
                    queue.update(item.path) { it.copy(state = "queued", error = a.message) }
                    return Result.retry()
                }
                is MediaAnswer.Retry -> {
                    queue.update(item.path) { it.copy(state = "queued", error = a.message) }
                    return Result.retry()
                }
            }
            return null
        } else {
            return sendPieces(queue, client, item, file)
        }
    }

    // Pieces go up in order, one at a time, starting after the last one the
    // box took. Null when the job goes on with the next photo.
    private fun sendPieces(queue: MediaQueue, client: MediaClient, item: MediaItem, file: File): Result? {
        val set = item.set ?: return null
        val total = MediaRules.pieces(item.size)
        // done is the count of pieces the box took, and pieces are numbered from 1, so done = 0
        // starts at piece 1.
        var index = item.done + 1
        try {
            RandomAccessFile(file, "r").use { raf ->
                while (index <= total) {
                    if (isStopped) return Result.retry()
                    val bytes = ByteArray(MediaRules.pieceLength(item.size, index))
                    // Pieces are 6 MiB each.
                    raf.seek((index - 1).toLong() * 6291456)
                    // A file shorter than its recorded size throws EOFException, which the
                    // IOException catch below turns into a failed photo.
                    raf.readFully(bytes)
                    when (val a = client.piece(set, item.name, item.size, index, bytes)) {
                        is MediaAnswer.Ok -> {
                            val missing = a.json.optJSONArray("missing")
                            if (missing != null && missing.length() > 0) {
                                // The box names the first piece it is still
                                // missing: go back to it.
                                index = missing.optInt(0, 1)
                            } else {
                                val sent = index
                                // done is saved after every piece the box takes, so a later run
                                // resumes at sent + 1.
                                queue.update(item.path) { it.copy(done = sent) }
                                index = sent + 1
                            }
                        }
                        is MediaAnswer.Unlinked -> {
                            queue.unlinked()
                            return Result.success()
                        }
                        is MediaAnswer.Stop -> {
                            queue.update(item.path) { it.copy(state = "failed", error = a.message) }
                            return null
                        }
                        is MediaAnswer.Wait -> {
                            queue.update(item.path) { it.copy(state = "queued", error = a.message) }
                            return Result.retry()
                        }
                        is MediaAnswer.Retry -> {
                            queue.update(item.path) { it.copy(state = "queued", error = a.message) }
                            return Result.retry()
                        }
                    }
                }
                // Reached only once the last piece is accepted without anything reported missing.
                queue.update(item.path) { it.copy(state = "sent", error = null) }
            }
        } catch (e: IOException) {
            queue.update(item.path) {
                it.copy(state = "failed", error = "The photo couldn't be read on this controller.")
            }
        }
        return null
    }

    private fun mark(queue: MediaQueue, path: String?, state: String, message: String) {
        queue.save(queue.all().map {
            if (path == null || it.path == path) it.copy(state = state, error = message) else it
        })
    }

    companion object {
        private const val NAME = "helm-media-upload"
        const val WIFI_ONLY = "upload_wifi_only"

        // Photos leave the phone only on Wi-Fi unless told otherwise.
        fun start(ctx: Context) {
            // Wi-Fi only is the default until the preference is set to false.
            val wifiOnly = ctx.getSharedPreferences("ui", Context.MODE_PRIVATE)
                .getBoolean(WIFI_ONLY, true)
            val work = OneTimeWorkRequest.Builder(MediaUploadWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(
                            if (wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED,
                        )
                        .build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // A new request runs after any chain still pending. A chain that failed or was
            // cancelled is replaced rather than blocking it.
            WorkManager.getInstance(ctx)
                .enqueueUniqueWork(NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, work)
        }

        // Pausing cancels the chain; the queue keeps every photo.
        fun pause(ctx: Context): Operation = WorkManager.getInstance(ctx).cancelUniqueWork(NAME)
    }
}
