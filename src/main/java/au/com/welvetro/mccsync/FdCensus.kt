package au.com.welvetro.mccsync

/**
 * Pure logic for the open-things census. It names what a process is HOLDING (what each open
 * handle points at), not its memory, by shapes and folder-level places.
 */
object FdCensus {

    const val SELECT_LIMIT = 1024

    /**
     * Must stay ascending: level() takes the last entry the count reaches.
     */
    val LEVELS = intArrayOf(300, 600, 900, 1200, 1500, 2000, 3000, 5000)

    private val INODE = Regex("\\[\\d+\\]")
    private val DIGITS = Regex("\\d+")
    private val APP_DIR = Regex("^/data/app/[^/]+/[^/]+")
    private val LONG_NAME = Regex("[A-Za-z0-9_=-]{24,}")

    /** The shape of what an open thing is. Folder and shape only, never a value. */
    fun kind(target: String): String {
        // An unlinked file is counted with its live form.
        val t = target.removeSuffix(" (deleted)")

        return when {
            t.startsWith("socket:") -> "socket"
            t.startsWith("pipe:") -> "pipe"
            // The anon_inode name may come bracketed (anon_inode:[dmabuf]) or bare.
            t.startsWith("anon_inode:") -> {
                val inode = t.removePrefix("anon_inode:").trim('[', ']')
                // A dmabuf anon inode is counted with the other dmabufs.
                if (inode.startsWith("dmabuf")) "dmabuf" else DIGITS.replace(inode, "#")
            }
            t.startsWith("/dmabuf") -> "dmabuf"
            t.startsWith("/dev/ashmem") -> "ashmem"
            t.startsWith("/memfd:") -> "memfd " +
                    DIGITS.replace(t.removePrefix("/memfd:"), "#").take(40)
            t.startsWith("/dev/") -> DIGITS.replace(t, "#").take(60)
            t.startsWith("/proc/") -> "/proc file"
            // Must stay after the /dmabuf, /dev, /memfd and /proc checks, since any absolute path
            // matches here.
            t.startsWith("/") -> "file " + place(t)
            t.isEmpty() -> "unknown"
            else -> DIGITS.replace(INODE.replace(t, ""), "#").take(40)
        }
    }

    /** Folder-level place: long names collapsed so one folder is one key, the file kept as
     *  its extension. */
    fun place(path: String): String {
        // Every installed app version has its own directory under /data/app; one key for all.
        val comparable = APP_DIR.replace(path, "/data/app/(app)")
        val last = comparable.lastIndexOf('/')
        // Both a root-level path and one with no slash (last -1) give folder "/".
        val folder = if (last <= 0) "/" else comparable.substring(0, last)
        val name = comparable.substring(last + 1)
        val dot = name.lastIndexOf('.')
        val ext = if (dot > 0 && name.length - dot <= 8 &&
            name.substring(dot + 1).all { it.isLetterOrDigit() }
        ) name.substring(dot) else ""
        // Runs of 24 or more id-like characters collapse, so generated folder names share one key.
        return LONG_NAME.replace(folder, "(id)").take(120) + "/*" + ext
    }

    /** kind plus the entry's extra text, for one table row; the ", " is dropped when the
     *  extra is empty. */
    fun label(e: Entry): String {
        val tail = if (e.extra.isNotEmpty()) ", ${e.extra}" else ""
        return (kind(e.target) + tail).take(150)
    }

    fun counts(entries: List<Entry>): Map<String, Int> = entries.groupingBy { label(it) }.eachCount()

    /** Counted lines, biggest first, the long tail folded into one remainder line. */
    fun lines(map: Map<String, Int>, top: Int = 16): List<String> {
        // Ties are ordered by key, so equal counts list in a stable order.
        val sorted = map.entries.sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
        val r = sorted.take(top).map { "  ${it.value} ${it.key}" }.toMutableList()
        if (sorted.size > top) r.add("  ${sorted.drop(top).sumOf { it.value }} of ${sorted.size - top} other kinds")
        return r
    }

    /** What grew by at least 5 since the count before, biggest growth first. */
    fun grew(before: Map<String, Int>, now: Map<String, Int>, top: Int = 6): List<String> =
        now.entries.map { it.key to (it.value - (before[it.key] ?: 0)) }.filter { it.second >= 5 }
            .sortedWith(compareByDescending<Pair<String, Int>> { it.second }.thenBy { it.first })
            .take(top).map { "+${it.second} ${it.first}" }

    /** The deepest LEVELS entry at or below the count, or -1 when the count is under the first. */
    fun level(count: Int): Int = LEVELS.indexOfLast { count >= it }

    /** Tiered reporting. Returns (new last level, fire). Fires when the count climbs to a
     *  higher level; a drop below 70% of the last reported level re-arms it. */
    fun due(count: Int, last: Int): Pair<Int, Boolean> {
        val now = level(count)
        return when {
            // Starting from last -1, the first count at or above 300 fires.
            now > last -> now to true
            // A drop below 70% of the last reported level re-arms by lowering last to the current
            // level, so a later climb fires again. Example: last 3 (1200), count 800 is under 840,
            // so last becomes 1 (600) and reaching 900 fires.
            last >= 0 && count < LEVELS[last] * 7 / 10 -> now to false
            else -> last to false
        }
    }

    /** The requested number clamped to 0..3000, or 0 when missing or unreadable. */
    fun loadAsked(raw: String?): Int = raw?.trim()?.toIntOrNull()?.coerceIn(0, 3000) ?: 0

    /** Up to [max] indexes out of [n]. Under the cap it is all of them; over it, evenly
     *  spread, so the shape of the population survives the cap. */
    fun sample(n: Int, max: Int): Set<Int> =
        if (n <= max) (0 until n).toSet()
        else (0 until max).map { (it.toLong() * n / max).toInt() }.toSet()

    /** The threads named by SHAPE: digits are cut to "#" and the commonest kinds listed. */
    fun threadLine(names: List<String>, top: Int = 6): String =
        names.groupingBy { DIGITS.replace(it.trim(), "#") }.eachCount().entries
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            .take(top).joinToString("; ") { "${it.value} ${it.key}" }

    /** The log text: a headline naming the count, the highest handle number, the wall clock
     *  and how long Helm had run, then the breakdown, then any that grew since the count
     *  before with the seconds between the two reads, then the thread summary. */
    fun text(
        why: String,
        clock: String,
        sinceStartS: Long,
        entries: List<Entry>,
        before: Map<String, Int>?,
        beforeAgoS: Long,
        doing: String,
        threads: List<String>,
    ): String {
        val map = counts(entries)
        // An empty census reports -1 as the highest number.
        val sb = StringBuilder("OPEN THINGS ${entries.size} ($why) highest number ${entries.maxOfOrNull { it.fd } ?: -1}, at $clock, ${sinceStartS} s after Helm started\n")
        if (doing.isNotEmpty()) sb.append("  doing ${doing.take(300)}\n")
        for (row in lines(map)) sb.append(row).append('\n')
        if (before != null) {
            val changed = grew(before, map)
            if (changed.isNotEmpty()) {
                sb.append("  grew in the ${beforeAgoS} s since the count before\n")
                for (row in changed) sb.append("    ").append(row).append('\n')
            }
        }
        if (threads.isNotEmpty()) sb.append("  threads ${threads.size} ${threadLine(threads)}\n")
        return sb.toString()
    }

    data class Entry(val fd: Int, val target: String, val extra: String = "")
}
