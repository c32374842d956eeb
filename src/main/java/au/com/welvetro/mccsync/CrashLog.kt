package au.com.welvetro.mccsync

import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Keeps a record of any crash: a Java crash caught while it happens goes to
 * last-crash.txt, and on every start the system's own record of how the app ended
 * (Android 11 and up) goes to last-exits.txt and into the log. When CrashSend says a
 * send is due, both are posted, never while the aircraft is seen flying.
 */
object CrashLog {

    /**
     * Falls back to internal storage when external storage is unavailable.
     */
    private fun dir(app: Context) = File(app.getExternalFilesDir(null) ?: app.filesDir, "diag")

    /**
     * A new formatter on each call, because SimpleDateFormat is not thread-safe and this runs on
     * several threads. Locale.ROOT keeps the digits ASCII.
     */
    private fun stamp(ms: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ROOT).format(Date(ms))

    // Timestamp of the newest bad exit in the system's record, 0 if none.
    @Volatile private var newestBadExit = 0L

    fun install(app: Application) {
        startedAt = System.currentTimeMillis()
        // Worked out at install, so the crash handler needs no Context lookup while crashing.
        val dir = dir(app)
        val prior = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                dir.mkdirs()
                val sw = StringWriter()
                e.printStackTrace(PrintWriter(sw))
                File(dir, "last-crash.txt").writeText(
                    "${stamp(System.currentTimeMillis())}\n" +
                        "Helm 2.9.2 (292) on " +
                        "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}\n" +
                        "thread ${t.name}\n${sw.toString().take(24000)}"
                )
            } catch (_: Throwable) {
            }
            // The previous handler still runs after the write, so the usual crash handling goes
            // ahead. A failed write is swallowed so it never stops that chain.
            prior?.uncaughtException(t, e)
        }
        try { FdWatch.start(app, dir) } catch (_: Throwable) {}
        // Read the system's exit records off the main thread, then try a send once the
        // start has settled.
        Thread({
            try {
                exits(app, dir)
            } catch (_: Throwable) {
            }
            try {
                // Gives the app time to settle before the first send check.
                Thread.sleep(20_000L)
            } catch (_: InterruptedException) {
                return@Thread
            }
            sendIfDue(app, waitForGround = true)
        }, "helm-exits").start()
    }

    /** Starts a background send, unless one is already running or the app started
     * less than 30 seconds ago. */
    fun sendSoon(app: Application) {
        if (busy.get()) return
        if (System.currentTimeMillis() - startedAt < 30_000L) return
        Thread({ sendIfDue(app, false) }, "helm-crash-send").start()
    }

    private val busy = AtomicBoolean(false)
    @Volatile private var startedAt = 0L

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("crashlog", Context.MODE_PRIVATE)

    private fun airborne(app: Application): Boolean =
        CrashSend.airborne(true, (app as? App)?.aircraftStarted() == true) {
            (app as App).aircraft.state()
        }

    private fun crashText(d: File): String? {
        val f = File(d, "last-crash.txt")
        return if (f.isFile) runCatching { f.readText() }.getOrNull() else null
    }

    /** Sends the crash and exit records when CrashSend says a send is due. With
     * [waitForGround], a send held back because the aircraft is flying is checked again
     * once a minute, up to 60 times. One at a time per process. */
    private fun sendIfDue(app: Application, waitForGround: Boolean) {
        // Only one send runs per process. The quick check in sendSoon can race, but this swap
        // cannot. The flag is cleared in finally, so an early return or a throw never blocks later
        // sends.
        if (!busy.compareAndSet(false, true)) return
        try {
        val d = dir(app)
        val crash = crashText(d)
        val prefs = prefs(app)
        // With no crash file the fingerprint is empty.
        val hash = crash?.let { CrashSend.hash(it) } ?: ""
        // Read once, so exit_sent records the newest bad exit known when the send began, even
        // after up to an hour of waiting.
        val newestBad = newestBadExit
        var step = CrashSend.Step.SEND
        var waited = 0
        while (true) {
            step = CrashSend.step(
                true, hash,
                prefs.getString("crash_sent", "") ?: "",
                newestBad,
                CrashSend.exitSentFor(prefs.getInt("format", 1), prefs.getLong("exit_sent", 0)),
                airborne(app)
            )
            Log.i(LOG_TAG, "send: $step")
            // Stops on any step other than WAIT_FLYING, or at once without waitForGround, or after
            // 60 waits of a minute each.
            if (step != CrashSend.Step.WAIT_FLYING || !waitForGround || waited >= 60) break
            // An interrupt here lands in the outer catch and ends the send without posting.
            Thread.sleep(60_000L)
            waited++
        }
        if (step != CrashSend.Step.SEND) return
        val exits = File(d, "last-exits.txt")
            .takeIf { it.isFile }?.let { runCatching { it.readText() }.getOrNull() }
        val paired = App.store(app).pairing()
        val (connectedTo, things) = CrashSend.whose(paired?.url, paired?.token)
        val body = CrashSend.body(
            helm = "2.9.2",
            helmCode = 292,
            android = Build.VERSION.RELEASE ?: "",
            device = "${Build.MANUFACTURER} ${Build.MODEL}",
            crash = crash,
            exits = exits,
            business = connectedTo,
            link = things
        )
        val code = CrashSend.post(
            CrashSend.url(),
            body,
            App.userAgent()
        )
        Log.i(LOG_TAG, "send: answer $code")
        // tried_at and last_code are stored after every post, whatever the answer. aboutLine shows
        // a code only once tried_at exists.
        val e = prefs.edit()
            .putLong("tried_at", System.currentTimeMillis())
            .putInt("last_code", code)
        if (CrashSend.markSent(code)) {
            // Marks the crash by the fingerprint of what was sent, and the newest bad
            // exit known when the send began.
            e.putString("crash_sent", hash)
                .putLong("exit_sent", maxOf(newestBad, prefs.getLong("exit_sent", 0)))
                .putLong("sent_at", System.currentTimeMillis())
                .putInt("format", 2)
        }
        e.apply()
        CrashWatch.tell()
        } catch (_: Throwable) {
        } finally {
            busy.set(false)
        }
    }

    /** One line for the About screen on the state of crash reporting. */
    fun aboutLine(ctx: Context): String =
        try {
            val p = prefs(ctx)
            val d = dir(ctx)
            val crash = crashText(d)
            val hash = crash?.let { CrashSend.hash(it) } ?: ""
            val unsent = CrashSend.step(
                    true, hash, p.getString("crash_sent", "") ?: "",
                    newestBadExit,
                    CrashSend.exitSentFor(p.getInt("format", 1), p.getLong("exit_sent", 0)),
                    false
                ) == CrashSend.Step.SEND
            // lastCode is null when no post has ever been tried.
            CrashSend.aboutWords(
                fresh = unsent,
                sentAt = p.getLong("sent_at", 0),
                lastCode = if (p.contains("tried_at")) p.getInt("last_code", -1) else null
            )
        } catch (_: Throwable) {
            "Crash report: none"
        }

    /**
     * Logs the last crash write-up, then reads the system's record of how this app has
     * ended (Android 11 and up, the last sixteen), notes the newest bad exit and writes
     * the summary, with the first pieces of native crash and ANR traces, to
     * last-exits.txt and into the log.
     */
    private fun exits(app: Application, d: File) {
        // Kept well under the log's per-entry size limit.
        crashText(d)?.take(3500)?.let { try { Log.w(LOG_TAG, it) } catch (_: Throwable) {} }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return
        val infos = am.getHistoricalProcessExitReasons(app.packageName, 0, 16)
        // Below Android 11 or with no records, last-exits.txt is left as it was and newestBadExit
        // stays 0.
        if (infos.isEmpty()) return
        val toSend = StringBuilder()
        val native = StringBuilder()
        var newestBad = 0L
        var nativeWritten = 0
        for (info in infos) {
            if (CrashSend.isBad(reason(info.reason))) newestBad = maxOf(newestBad, info.timestamp)
            toSend.append(stamp(info.timestamp)).append("  reason ").append(reason(info.reason))
                .append("  status ").append(info.status).append("  ")
                .append(info.description ?: "").append('\n')
            if (info.reason == ApplicationExitInfo.REASON_CRASH_NATIVE ||
                info.reason == ApplicationExitInfo.REASON_ANR
            ) {
                // A trace that is missing or fails to open is skipped. Its summary line has
                // already been added above.
                val input = try { info.traceInputStream } catch (_: Throwable) { null } ?: continue
                input.use { stream ->
                    try {
                        // The first four native crashes are read in full for a summary;
                        // everything else only up to 20 000 bytes.
                        val wantSummary =
                            info.reason == ApplicationExitInfo.REASON_CRASH_NATIVE && nativeWritten < 4
                        // Up to four native crashes are read in full, to at most 24 000 000 bytes,
                        // for ExitTrace. All other traces are capped at 20 000.
                        val bound = if (wantSummary) 24_000_000 else 20_000
                        val bytes = CrashSend.readUpTo(stream, bound)
                        val total = bytes.size
                        if (wantSummary) {
                            val parsed = try { ExitTrace.read(bytes, total) } catch (_: Throwable) { null }
                            if (parsed != null) {
                                try {
                                    toSend.append(ExitTrace.summary(parsed))
                                    nativeWritten++
                                } catch (_: Throwable) {
                                }
                            }
                        }
                        // The first 20 000 bytes, plain: a native crash's record pulled
                        // apart into lines, anything else filtered to printable text.
                        val shown = minOf(total, 20_000)
                        if (shown > 0) {
                            native.append(stamp(info.timestamp))
                                .append("  the record's first pieces\n")
                            native.append(
                                if (info.reason == ApplicationExitInfo.REASON_CRASH_NATIVE) {
                                    CrashSend.nativeLines(bytes, shown)
                                } else {
                                    // ISO_8859_1 turns each byte into one char, so this is exactly
                                    // `shown` characters before newlines and printable ASCII
                                    // 32..126 are kept.
                                    bytes.copyOf(shown).toString(Charsets.ISO_8859_1)
                                        .filter { it == '\n' || it.code in 32..126 }
                                }
                            ).append('\n')
                        }
                    } catch (_: Throwable) {
                    }
                }
            }
        }
        // Set only after every record is read, so a send never sees a partial maximum.
        newestBadExit = newestBad
        CrashWatch.tell()
        val lastRun = FdWatch.lastRun(d)
        if (lastRun.isNotEmpty()) toSend.append("\n")
            .append("THE LAST RUN THAT COUNTED (before this start; each count has its own date and time) - ")
            .append(lastRun).append('\n')
        d.mkdirs()
        File(d, "last-exits.txt").writeText(toSend.toString() + "\n" + native)
        // Also into the log, the first 12 000 characters, one line at a time.
        try {
            toSend.toString().take(12000).lines().forEach {
                if (it.isNotBlank()) Log.w(LOG_TAG, it)
            }
        } catch (_: Throwable) {
        }
    }

    private const val LOG_TAG = "HelmCrash"

    private fun reason(r: Int): String = when (r) {
        ApplicationExitInfo.REASON_ANR -> "not responding"
        ApplicationExitInfo.REASON_CRASH -> "crash"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "native crash"
        ApplicationExitInfo.REASON_EXIT_SELF -> "closed itself"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "low memory"
        ApplicationExitInfo.REASON_SIGNALED -> "killed by a signal"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "closed by the user"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "too much memory or CPU"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "failed to start"
        else -> "other ($r)"
    }
}
