/*
 * Keeps in-memory tables of health codes, filled from two asset text files or replaced outright
 * through the setters: a set of codes to ignore, two severity levels per code and two flags per
 * code. Each lookup normalizes the code with norm first, so asset rows and queried codes match
 * despite case or surrounding spaces. Until load or a setter runs, lookups find nothing, returning
 * null or false. A file that fails to open or read leaves the earlier tables in place.
 */
package au.com.welvetro.mccsync

import android.content.Context

object Pilot2Hms {
    @Volatile private var ignored: Set<String> = emptySet()

    @Volatile private var levels: Map<String, Pair<Int?, Int?>> = emptyMap()
    @Volatile private var imminent: Map<String, Pair<Boolean, Boolean>> = emptyMap()

    fun parse(text: String): Set<String> =
        text.lineSequence().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
            .map(::norm).toSet()

    /**
     * A hex prefix stays lowercase while the rest is uppercased, so "0xab1f" becomes "0xAB1F" and
     * " e12 " becomes "E12".
     */
    fun norm(code: String): String {
        val c = code.trim()
        return if (c.startsWith("0x") || c.startsWith("0X")) "0x" + c.substring(2).uppercase()
        else c.uppercase()
    }

    fun load(ctx: Context) {
        runCatching {
            ignored = parse(ctx.assets.open("pilot2-hms-ignored.txt").bufferedReader().use { it.readText() })
        }
        runCatching {
            val text = ctx.assets.open("pilot2-hms-levels.txt").bufferedReader().use { it.readText() }
            levels = parseLevels(text)
            imminent = parseImminent(text)
        }
    }

    /**
     * The first column is the level used in flight and the second is the level used on the ground;
     * a non-numeric or missing column yields null.
     */
    fun parseLevels(text: String): Map<String, Pair<Int?, Int?>> =
        rows(text).mapValues { (_, v) -> v.getOrNull(0)?.toIntOrNull() to v.getOrNull(1)?.toIntOrNull() }

    /**
     * A flag is true only for the exact text "1", so a row with just two columns gets false for
     * both flags.
     */
    fun parseImminent(text: String): Map<String, Pair<Boolean, Boolean>> =
        rows(text).mapValues { (_, v) -> (v.getOrNull(2) == "1") to (v.getOrNull(3) == "1") }

    // Each row: code followed by whitespace-separated columns; rows with fewer than three fields are skipped.
    private fun rows(text: String): Map<String, List<String>> =
        text.lineSequence().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
            .mapNotNull { line -> line.split(Regex("\\s+")).takeIf { it.size >= 3 }?.let { norm(it[0]) to it.drop(1) } }
            .toMap()

    fun setLevels(m: Map<String, Pair<Int?, Int?>>) { levels = m }
    fun setImminent(m: Map<String, Pair<Boolean, Boolean>>) { imminent = m }

    /**
     * Only the second flag matters here, and never while flying.
     */
    fun unableToTakeOff(codes: List<String>, flying: Boolean): Boolean {
        if (flying) return false
        return codes.any { imminent[norm(it)]?.second == true }
    }

    /**
     * For a row "E1 2 0" this returns WARNING when flying and NOTICE on the ground; any value
     * outside 0..3 gives null.
     */
    fun level(code: String, flying: Boolean): HealthLevel? {
        val e = levels[norm(code)] ?: return null
        return when (if (flying) e.first else e.second) {
            0 -> HealthLevel.NOTICE
            1 -> HealthLevel.CAUTION
            2 -> HealthLevel.WARNING
            3 -> HealthLevel.SERIOUS
            else -> null
        }
    }

    /**
     * Blank codes never count as ignored.
     */
    fun ignored(code: String): Boolean = code.isNotBlank() && norm(code) in ignored

    fun use(codes: Set<String>) { ignored = codes.map { norm(it) }.toSet() }
}
