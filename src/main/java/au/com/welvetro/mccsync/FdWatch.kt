package au.com.welvetro.mccsync

import android.app.Application
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.system.Os
import android.system.OsConstants
import android.util.Log
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.lang.reflect.Method
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs

/**
 * Helm's own count of what it has open, taken from inside the process on a timer.
 *
 * A jump in the count, or a count asked for over adb, gets a line on logcat. When the count
 * passes one of [FdCensus]'s levels, a sample of what is open is written to the app's files,
 * keeping the first one and the newest others, up to [KEEP].
 */
object FdWatch {

    private const val TICK_MS = 2_000L

    private const val KEEP = 8
    private const val FILE = "fd-census.txt"
    private const val LAST_RUN = "fd-census-last-run.txt"

    /** The most sockets asked further about in one sample. */
    private const val SOCKETS_LOOKED_AT = 96

    const val TAG = "HelmFds"

    @Volatile private var started = false

    /** The screen that was in front, named by the screen itself as it opens. */
    @Volatile var screen: String = ""

    private val notes = ConcurrentHashMap<String, String>()

    /** Streams held open on purpose for the bench test, as many as asked for over adb. */
    private val load = ArrayList<FileInputStream>()

    /** The last open-file count, for the screens to read without taking a count of their
     *  own. */
    @Volatile var count = -1
        private set

    /** What Helm is busy with, by name; a null value clears it. */
    fun note(what: String, value: String?) {
        // Values are cut to 100 characters.
        if (value == null) notes.remove(what) else notes[what] = value.take(100)
    }

    private fun doing(): String {
        val parts = ArrayList<String>()
        parts.add("in front " + screen.ifEmpty { "nothing" })
        for ((thing, progress) in notes.entries.sortedBy { it.key }) {
            parts.add("$thing $progress")
        }
        return parts.joinToString(", ")
    }

    /** Last run's samples, kept across the start, cut to 9,000 characters. */
    fun lastRun(dir: File): String =
        runCatching { File(dir, LAST_RUN).takeIf { it.isFile }?.readText() }
            .getOrNull()?.take(9_000).orEmpty()

    fun start(app: Application, dir: File) {
        if (started) return
        started = true
        val t0 = SystemClock.elapsedRealtime()

        // Keep what the last run found out before this one writes over it.
        runCatching {
            val mine = File(dir, FILE)
            val old = File(dir, LAST_RUN)
            // The old copy is deleted first so the rename does not run into an existing file.
            if (mine.isFile) { old.delete(); mine.renameTo(old) }
        }

        val t = Thread({
            var last = -1
            var wrote = false
            var asked = -1
            val samples = ArrayList<String>()
            /** What the last sample counted of each kind, null until one has been taken. */
            var byTarget: Map<String, Int>? = null
            var lastAsk = 0L
            var lastWrite = 0L
            var testAdb = false
            var n = 0
            while (true) {
                try { Thread.sleep(TICK_MS) } catch (_: InterruptedException) { return@Thread }
                try {
                    // The adb switches, checked every fifth tick.
                    if (n++ % 5 == 0) {
                        testAdb = WebPolicy.debugProp("debug.helm.fds")
                        testLoad(FdCensus.loadAsked(prop("debug.helm.fdload")))
                    }

                    val fds = File("/proc/self/fd").list() ?: continue
                    val open = fds.size
                    count = open
                    val now = SystemClock.elapsedRealtime()
                    // last starts at -1, so the first tick logs once 24 or more are open. After
                    // that, going from 100 to 124 logs nothing, and 125 logs.
                    if (abs(open - last) >= 25 || (testAdb && now - lastAsk >= 10_000)) {
                        Log.i(TAG, "open $open, ${(now - t0) / 1000} s after start, ${doing()}")
                        last = open
                    }
                    val (level, due) = FdCensus.due(open, asked)
                    // The level this count is at, for the next check to compare against.
                    asked = level
                    val reason = when {
                        due -> "passed ${FdCensus.LEVELS[level]}"
                        // The first written sample comes after 12 s even if no level was passed.
                        // An adb sample does not set wrote.
                        !wrote && now - t0 >= 12_000 -> "first count"
                        testAdb && now - lastAsk >= 10_000 -> "asked over adb"
                        else -> continue
                    }
                    // Any sample resets lastAsk, so adb samples come at most every 10 s and never
                    // within 10 s of another sample.
                    lastAsk = now
                    val entries = read()
                    // Locale.ROOT keeps the digits ASCII whatever the device's language.
                    val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(Date())
                    val text = FdCensus.text(reason, stamp, (now - t0) / 1000,
                        entries, byTarget, (now - lastWrite) / 1000, doing(), threads(open))
                    // This is taken after the text, so each sample compares itself with the one
                    // before.
                    byTarget = FdCensus.counts(entries)
                    lastWrite = now
                    text.lines().forEach { if (it.isNotBlank()) Log.w(TAG, it) }
                    // A count asked for over adb goes to logcat only, not to the file.
                    if (reason != "asked over adb") {
                        wrote = true
                        samples.add(text)
                        // The first sample stays; the oldest of the rest goes.
                        while (samples.size > KEEP) samples.removeAt(1)
                        runCatching {
                            dir.mkdirs()
                            val tmp = File(dir, "$FILE.tmp")
                            tmp.writeText("Helm 2.9.2 (292), Helm's own count of what it " +
                                    "had open, newest first\n" + samples.asReversed().joinToString(""))
                            val out = File(dir, FILE)
                            // A rename onto an existing file can fail, so the old file is deleted
                            // and the rename is tried once more. Writing to the .tmp first means
                            // the full text only reaches FILE by a rename.
                            if (!tmp.renameTo(out)) { out.delete(); tmp.renameTo(out) }
                        }
                    }
                } catch (_: Throwable) {
                    // Nothing in the watch may take the app down.
                }
            }
        }, "helm-fds")
        // As a daemon, this thread never keeps the process alive.
        t.isDaemon = true
        t.start()
    }

    private fun testLoad(want: Int) {
        if (want == load.size) return
        try {
            // Opening stops with an exception once the table is full, and load.size then says how
            // many were actually held.
            while (load.size < want) load.add(FileInputStream("/dev/null"))
            // The newest streams are closed first.
            while (load.size > want) load.removeAt(load.size - 1).close()
        } catch (_: Throwable) { /* a full table is the answer, not an error */ }
        note("test load", if (load.isEmpty()) null else "${load.size} held open for a bench test (adb)")
        Log.w(TAG, "test load: ${load.size} extra open things held (debug.helm.fdload)")
    }

    /**
     * Any failure, or an unset property, gives "0".
     */
    private fun prop(name: String): String = try {
        val c = Class.forName("android.os.SystemProperties")
        c.getMethod("get", String::class.java, String::class.java)
            .invoke(null, name, "0") as? String ?: "0"
    } catch (_: Throwable) { "0" }

    /** What was open. Only sockets get asked further, at most [SOCKETS_LOOKED_AT] of them,
     *  picked by [FdCensus.sample]. */
    private fun read(): List<FdCensus.Entry> {
        val fds = File("/proc/self/fd").list() ?: return emptyList()
        val raw = ArrayList<Pair<Int, String>>(fds.size)
        for (name in fds) {
            val fd = name.toIntOrNull() ?: continue
            val target = try { Os.readlink("/proc/self/fd/$name") } catch (_: Throwable) { continue }
            raw.add(fd to target)
        }
        val sockets = raw.count { it.second.startsWith("socket:") }
        val looked = FdCensus.sample(sockets, SOCKETS_LOOKED_AT)
        var s = 0
        return raw.map { (fd, target) ->
            val detail = when {
                !target.startsWith("socket:") -> ""
                // s counts sockets only, because the first branch stops non-sockets before the
                // increment. So s is this socket's place among the sockets, 0 up to sockets - 1,
                // which is what the sample picks from.
                s++ in looked -> socket(fd)
                else -> "not looked at"
            }
            FdCensus.Entry(fd, target, detail)
        }
    }

    /** What sort a socket is, as far as the kernel will tell us. */
    private fun socket(fd: Int): String {
        // fromFd hands back a duplicate, so closing it through use leaves the process's own
        // descriptor open. The sample itself holds one extra descriptor while it reads.
        val pfd = try { ParcelFileDescriptor.fromFd(fd) } catch (_: Throwable) { return "" }
        return try {
            pfd.use {
                val fdObj = pfd.fileDescriptor
                val type = try {
                    when (sockOpt?.invoke(null, fdObj, OsConstants.SOL_SOCKET, OsConstants.SO_TYPE)
                            as? Int) {
                        OsConstants.SOCK_STREAM -> " stream"
                        OsConstants.SOCK_DGRAM -> " datagram"
                        5 /* SOCK_SEQPACKET */ -> " seqpacket"
                        null -> ""
                        else -> " other type"
                    }
                } catch (_: Throwable) { "" }
                val local = try { Os.getsockname(fdObj) } catch (_: Throwable) { null }
                val family = local?.javaClass?.simpleName.orEmpty()
                when {
                    local is InetSocketAddress -> {
                        val peer = try { Os.getpeername(fdObj) as? InetSocketAddress } catch (_: Throwable) { null }
                        val where = when {
                            peer != null -> " to port ${peer.port}"
                            local.port == 0 -> " not connected"
                            else -> " on port ${local.port}"
                        }
                        "inet$type$where"
                    }
                    local != null -> when {
                        family.contains("Unix") -> "unix$type"
                        family.contains("Netlink") -> "netlink$type"
                        else -> family.take(24) + type
                    }
                    else -> "family not read$type"
                }
            }
        } catch (_: Throwable) { "" }
    }

    // Looked up by reflection, as it is not in the public API on every release.
    private val sockOpt: Method? by lazy {
        try {
            Os::class.java.getMethod("getsockoptInt", FileDescriptor::class.java,
                    Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
        } catch (_: Throwable) { null }
    }

    /** The names of the running threads: read from /proc below 900 open, from the JVM's own
     *  list at 900 and above. */
    private fun threads(open: Int): List<String> = try {
        // Each read of a comm file opens one more descriptor per thread, so near a full table the
        // JVM's list is used, which opens none.
        if (open < 900) {
            // At most 600 threads are read.
            File("/proc/self/task").list().orEmpty().take(600).mapNotNull {
                runCatching { File("/proc/self/task/$it/comm").readText().trim() }.getOrNull()
            }
        } else {
            // Cut to 15 characters, as the names in /proc are.
            Thread.getAllStackTraces().keys.map { it.name.take(15) }
        }
    } catch (_: Throwable) { emptyList() }
}
