/*
 * Reads a protobuf-encoded exit record from a byte buffer with a hand-written wire-format walker,
 * each, which read and fd reuse at every nesting level. read makes one pass over the top-level
 * fields. It keeps the process and thread ids, the uptime, the abort text and the signal, maps
 * each thread's byte range by its thread id, and gathers fd records per field number. Only after
 * that pass does it reopen the failed thread's range for its name and frames, because the thread
 * list may come before the tid. summary turns the resulting Read into text and relies on FdCensus
 * for the fd counts and thread-name line.
 */
package au.com.welvetro.mccsync

/**
 * Read Android's OWN record of a closed process: the named functions of the
 * thread that failed and the full list of open files, sockets and other
 * handles it held when it closed.
 */
object ExitTrace {

    /**
     * Walks the protobuf fields in [start, end): calls [f] with
     * (field, wire, value, from, to) for varints (wire 0, value) and for
     * length-delimited fields (wire 2, bytes from..to); fixed 64- and 32-bit
     * fields are skipped. False when the bytes are not well formed.
     */
    private inline fun each(
        b: ByteArray, start: Int, end: Int,
        f: (field: Int, wire: Int, value: Long, from: Int, to: Int) -> Unit,
    ): Boolean {
        // i only moves forward, and each branch below checks it against end, so a callback span
        // never leaves [start, end).
        var i = start
        while (i < end) {
            var tag = 0L
            var shift = 0
            var done = false
            // The tag varint stops after at most ten bytes; running out of bytes before a byte
            // below 128 leaves done false and fails the walk.
            while (i < end && shift <= 63) {
                val x = b[i++].toInt() and 0xff
                tag = tag or ((x and 0x7f).toLong() shl shift)
                if (x < 128) { done = true; break }
                shift += 7
            }
            if (!done) return false
            // The low three bits are the wire type and the rest is the field number; a single byte
            // 0x2A (42) gives field 5, wire 2.
            val field = (tag ushr 3).toInt()
            val wire = (tag and 7L).toInt()
            // Field number 0 is not valid protobuf, so it is treated as corruption rather than
            // skipped.
            if (field <= 0) return false
            when (wire) {
                0 -> {
                    var v = 0L
                    shift = 0; done = false
                    while (i < end && shift <= 63) {
                        val x = b[i++].toInt() and 0xff
                        v = v or ((x and 0x7f).toLong() shl shift)
                        if (x < 128) { done = true; break }
                        shift += 7
                    }
                    if (!done) return false
                    f(field, 0, v, 0, 0)
                }
                // Fixed 64-bit values are stepped over unread; if the eight bytes pass end, the
                // walk fails.
                1 -> { i += 8; if (i > end) return false }
                2 -> {
                    var len = 0L
                    shift = 0; done = false
                    // A length may take at most six varint bytes, and a length reaching past end
                    // is rejected, so to never exceeds end.
                    while (i < end && shift <= 35) {
                        val x = b[i++].toInt() and 0xff
                        len = len or ((x and 0x7f).toLong() shl shift)
                        if (x < 128) { done = true; break }
                        shift += 7
                    }
                    if (!done || len < 0 || len > end - i) return false
                    val from = i
                    i += len.toInt()
                    f(field, 2, 0L, from, i)
                }
                5 -> { i += 4; if (i > end) return false }
                else -> return false
            }
        }
        // False can come after callbacks have already run for earlier fields, so callers keep
        // whatever was gathered before the bad byte.
        return true
    }

    // at most max readable chars: control chars and broken UTF-8 are dropped
    private fun str(bytes: ByteArray, from: Int, to: Int, max: Int = 300): String =
        String(bytes, from, minOf(to - from, max * 3), Charsets.UTF_8)
            .filter { it >= ' ' && it != '\u007f' && it != '\ufffd' }
            .take(max)

    // one open-file record: 1 number, 2 path, 3 owner, 4 tag
    private fun fd(bytes: ByteArray, from: Int, to: Int): FdCensus.Entry? {
        // The -1 default makes a record with no field 1 fail the range check below.
        var f = -1
        var path = ""
        var o = ""
        var tag = 0L
        var ok = true
        // Any field other than 1 to 4, or one of them with the other wire type, marks the whole
        // record as not an fd entry.
        val whole = each(bytes, from, to) { field, wire, v, s, e ->
            if (wire == 0) {
                if (field == 1) f = v.toInt()
                else if (field == 4) tag = v
                else ok = false
            } else {
                if (field == 2) path = str(bytes, s, e)
                else if (field == 3) o = str(bytes, s, e, 60)
                else ok = false
            }
        }
        if (!whole) return null
        if (!ok || f < 0 || f > 1_000_000) return null
        // a real fd names a path or a kind; reject anything else as junk
        if (path.isNotEmpty() && !path.startsWith("/") && !KIND_RE.containsMatchIn(path)) return null
        // With owner "native object X", tag 0 gives "no owner" and tag 7 gives "owned by native
        // object X".
        val owner = when {
            o.isEmpty() -> "no owner"
            tag == 0L && o.startsWith("native object") -> "no owner"
            else -> "owned by $o"
        }
        return FdCensus.Entry(f, path, owner)
    }

    // what an fd points at: a file path, or a kind such as a socket
    private val KIND_RE = Regex("^[a-z_]{2,16}:")

    /** one frame of the failed thread's stack: function name and file name. */
    data class Frame(val function: String, val file: String)

    /**
     * uptimeS is -1 when field 20 is absent; threads counts distinct thread ids indexed, not the
     * names list.
     */
    class Read(
        val pid: Int,
        val tid: Int,
        val uptimeS: Int,
        val abort: String,
        val signal: String,
        val thread: String,
        val threads: Int,
        val frames: List<Frame>,
        val fds: List<FdCensus.Entry>,
        val threadNames: List<String> = emptyList(),
    )

    /**
     * n is the count of valid bytes in b; anything past it or past b.size is ignored.
     */
    fun read(b: ByteArray, n: Int): Read? {
        val size = minOf(n, b.size)
        // Inputs under eight bytes are rejected without parsing.
        if (size < 8) return null
        // The -1 defaults survive into Read when a field is absent; summary prints the uptime only
        // when it is not negative.
        var pid = -1; var tid = -1; var uptime = -1
        var abort = ""; var signal = ""
        val map = HashMap<Int, IntArray>()
        val names = ArrayList<String>()
        val fdLists = HashMap<Int, ArrayList<FdCensus.Entry>>()
        // The walk result is ignored, so a malformed tail still leaves the fields parsed before
        // it.
        each(b, 0, size) { field, wire, v, s, e ->
            if (wire == 0) {
                when (field) {
                    5 -> pid = v.toInt()
                    6 -> tid = v.toInt()
                    20 -> uptime = v.toInt()
                }
            } else {
                when (field) {
                    14 -> abort = str(b, s, e)
                    // field 10: the signal, described by its fields 2 and 4
                    10 -> each(b, s, e) { f, w, _, s2, e2 ->
                        if (w == 2 && (f == 2 || f == 4))
                            // Fields 2 and 4 are joined with one space, and trim drops the leading
                            // space the first time round.
                            signal = (signal + " " + str(b, s2, e2, 40)).trim()
                    }
                    // field 16: one thread, key 1 the thread id, value 2 the thread
                    16 -> {
                        // nm and nl stay 0 when no field 2 appears, which the nl > nm check then
                        // rejects.
                        var tt = -1; var nm = 0; var nl = 0
                        each(b, s, e) { f, w, v2, s2, e2 ->
                            if (w == 0) {
                                if (f == 1) tt = v2.toInt()
                            } else if (f == 2) {
                                nm = s2; nl = e2
                            }
                        }
                        if (tt >= 0 && nl > nm) {
                            // A repeated thread id overwrites the earlier range, so only its last
                            // entry is used for frames.
                            map[tt] = intArrayOf(nm, nl)
                            // also collect every thread's name
                            if (names.size < 2000) each(b, nm, nl) { f, w, _, s3, e3 ->
                                if (w == 2 && f == 2) names.add(str(b, s3, e3, 24))
                            }
                        }
                    }
                    else -> if (field > 16) fd(b, s, e)?.let {
                        // Lists are kept per field number so that field 19 can be preferred over
                        // the others.
                        fdLists.getOrPut(field) { ArrayList() }.add(it)
                    }
                }
            }
        }
        // the open-file list is field 19; failing that, take the largest
        // list of fd records with at least 3 named targets
        val open = fdLists[19]?.takeIf { it.isNotEmpty() } ?: fdLists.values
            .filter { it.count { e -> e.target.isNotEmpty() } >= 3 }
            .maxByOrNull { it.size } ?: emptyList()
        // the failed thread: its name (field 2) and its frames (field 4)
        var thread = ""; val frames = ArrayList<Frame>()
        // With tid unset (-1) or not among the keys, thread stays empty and frames stays empty.
        map[tid]?.let { (a, e) ->
            each(b, a, e) { f, w, _, s, x ->
                if (w == 2) {
                    if (f == 2) thread = str(b, s, x, 40)
                    else if (f == 4 && frames.size < 64) {
                        // frame: function name (4), file (6)
                        var name = ""; var dso = ""
                        each(b, s, x) { f2, w2, _, s2, e2 ->
                            if (w2 == 2) {
                                if (f2 == 4) name = str(b, s2, e2, 160)
                                else if (f2 == 6) dso = str(b, s2, e2, 200)
                            }
                        }
                        // Only the last path segment is kept, so "/system/lib64/libc.so" becomes
                        // "libc.so".
                        frames.add(Frame(name, dso.substringAfterLast('/')))
                    }
                }
            }
        }
        // null only when the record held neither threads nor a usable fd list; a missing tid alone
        // does not reject it.
        if (map.isEmpty() && open.isEmpty()) return null
        return Read(pid, tid, uptime, abort, signal, thread, map.size, frames, open, names)
    }

    /** the record in a handful of lines, cut at [max] chars. */
    fun summary(r: Read, max: Int = 3200): String {
        val b = StringBuilder()
        b.append("  ANDROID'S RECORD READ WHOLE - the thread that failed: ")
            .append(r.thread.ifEmpty { "not found in the record" })
            .append(" (one of ").append(r.threads).append(" threads)")
        // The negative uptime check hides the -1 placeholder.
        if (r.uptimeS >= 0) b.append(", ").append(r.uptimeS).append(" s after Helm started")
        if (r.signal.isNotEmpty()) b.append(", ").append(r.signal)
        b.append('\n')
        // the first 20 frames of the failed thread
        for ((k, fr) in r.frames.take(20).withIndex())
            // Indices are zero-padded to two digits, so k = 3 prints "#03".
            b.append("    #").append(k.toString().padStart(2, '0')).append(' ')
                .append(fr.function.ifEmpty { "(no name)" }.take(120))
                .append("  ").append(fr.file).append('\n')
        if (r.fds.isEmpty()) b.append("  OPEN THINGS not in this record\n")
        else {
            // Counts entries numbered 1024 or above, separately from the total.
            val many = r.fds.count { it.fd >= 1024 }
            b.append("  OPEN THINGS ").append(r.fds.size)
                .append(" when it closed (Android's own list), highest number ")
                .append(r.fds.maxOf { it.fd }).append(", ").append(many)
                .append(" numbered 1024 or more\n")
            for (line in FdCensus.lines(FdCensus.counts(r.fds), 18)) b.append(line).append('\n')
        }
        if (r.threadNames.isNotEmpty())
            b.append("  threads ").append(r.threadNames.size).append(" ")
                .append(FdCensus.threadLine(r.threadNames, 8)).append('\n')
        // The cut keeps exactly max chars and then adds the marker, so the result can be a little
        // longer than max.
        return if (b.length > max) b.substring(0, max) + "\n  [cut]\n" else b.toString()
    }
}
