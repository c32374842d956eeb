package au.com.welvetro.mccsync

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * History of HdChart replies, appended as raw lines to the app's
 * getExternalFilesDir("hdlog"), one file per day.
 *
 * Writes are throttled to one line per [EVERY_MS].
 */
object HdLog {
    const val EVERY_MS = 2_000L

    /** Size cap per daily file: once reached, further lines for that day
     *  are dropped. */
    const val MAX_BYTES = 5L * 1024 * 1024

    /**
     * Set on the caller's thread and read by later callers.
     */
    @Volatile
    private var last = 0L

    /**
     * Null when external storage is unavailable. The write is then skipped.
     */
    fun file(ctx: Context, day: String): File? =
        ctx.getExternalFilesDir("hdlog")?.let { File(it, "hd-$day.jsonl") }

    fun write(ctx: Context, c: HdChart?) {
        val now = System.currentTimeMillis()
        // The first call always passes, since last starts at 0. A null reply does not restart the
        // wait.
        if (c == null || now - last < EVERY_MS) return
        last = now
        // Uses the device's default time zone. Locale.ROOT keeps the digits ASCII.
        val day = SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(Date(now))
        Thread {
            try {
                val f = file(ctx, day) ?: return@Thread
                // The size is checked before appending, so one line can take a file past the cap.
                // Later lines that day are dropped.
                if (f.length() < MAX_BYTES) f.appendText(c.raw + "\n")
            } catch (e: Throwable) {
                // Only the exception class is logged.
                Log.w("HelmHd", "log write failed: ${e.javaClass.simpleName}")
            }
        }.start()
    }

    /** Cadence gate: a line is due [EVERY_MS] after the last write. */
    fun due(now: Long, lastAt: Long) = now - lastAt >= EVERY_MS
}
