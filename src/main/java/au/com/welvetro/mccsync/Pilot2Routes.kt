/*
 * Finds DJI Pilot 2 route folders on storage, lists the newest copy of each route, and turns a
 * route's kmz into a CockpitRoute by reading its waylines.wpml and template.kml with regexes.
 * root() picks the KML directory, read() walks its route folders, and timesOf() reads each kmz's
 * create and update times, caching them by path, size and mtime. parse() builds the points plus a
 * RouteFile that keeps the raw bytes and their SHA-256. sameAsFile() and block() later reparse
 * those bytes to refuse routes whose settings, height mode or aircraft don't match. fromServer()
 * checks size and hash before parsing.
 */
package au.com.welvetro.mccsync

import java.io.ByteArrayInputStream
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipInputStream
import org.json.JSONObject

object Pilot2Routes {

    const val DIR = "/sdcard/DJI/Mission/KML"

    val MODES_FLOWN = setOf("relativeToStartPoint", "WGS84", "realTimeFollowSurface")

    /**
     * Compared with the aircraft's droneEnum in block(): a realTimeFollowSurface route needs this
     * value together with a droneSub from 0 to 2.
     */
    const val M3_SERIES = 77

    const val FOLLOW_M3_ONLY =
        "This DJI Pilot 2 route follows the ground in real time. " +
        "DJI flies that only on the Mavic 3E, 3T and 3M."

    const val HEIGHTS_FLOWN = "relativeToStartPoint"

    val MODES = setOf("relativeToStartPoint", "WGS84", "realTimeFollowSurface")

    const val HEIGHTS_NOT_YET =
        "Helm doesn't fly this DJI Pilot 2 route's height mode yet. Fly this one with DJI Pilot 2."

    const val CHANGED =
        "A DJI Pilot 2 route flies exactly as Pilot 2 saved it. " +
        "Change its settings in DJI Pilot 2, then open it here again."

    const val NOT_WHOLE = "That DJI Pilot 2 route's file didn't arrive whole. Try again."

    const val NO_EDIT =
        "This is a DJI Pilot 2 route: it flies exactly as Pilot 2 saved it. Change it in DJI Pilot 2."

    /**
     * Returns null when the route may fly, otherwise the message to show. The checks run in order:
     * height mode, then unchanged settings, then aircraft. With no aircraft known, the aircraft
     * checks are skipped.
     */
    fun block(r: CockpitRoute, a: WpmlAircraft?): String? {
        val f = r.ownFile ?: return null
        if (f.heights !in MODES_FLOWN) {
            return if (f.heights in MODES)
                HEIGHTS_NOT_YET
            else
                "This DJI Pilot 2 route uses a height mode Helm doesn't know " +
                "(${f.heights}). Fly it with DJI Pilot 2."
        }
        // Any edit to speed, finish action, safe height, transit speed or points since parsing
        // shows up here because the stored bytes are parsed again.
        if (!sameAsFile(r)) return CHANGED
        if (a == null) return null
        if (f.heights == "realTimeFollowSurface" &&
            (a.droneEnum != M3_SERIES || a.droneSub !in 0..2)) {
            return FOLLOW_M3_ONLY
        }
        val sameAircraft =
            f.droneEnum == a.droneEnum && (f.droneSub ?: 0) == a.droneSub &&
            f.payloadEnum == a.payloadEnum
        if (sameAircraft) return null
        // When the table has no name for the file's drone, the message says "another aircraft".
        val made = WpmlAircraftTable.nameOf(f.droneEnum, f.droneSub)?.let { "the $it" } ?: "another aircraft"
        return "This DJI Pilot 2 route was made for $made, not the ${a.name}. " +
            "Change the aircraft in DJI Pilot 2 to fly it on this one."
    }

    /**
     * id is PREFIX plus the route folder name. createdMs and updatedMs come from template.kml and
     * stay 0 when unread.
     */
    data class Entry(
        val id: String,
        val name: String,
        val file: File,
        val updatedMs: Long,
        val createdMs: Long = 0,
        val fileMs: Long = 0 // the kmz's file mtime
    )

    const val PREFIX = "p2:"

    /**
     * Only the default base path uses the cache. Another base always rescans and never writes the
     * cache. A scan at minute 0 is reused until minute 10. With no KML folder found, DIR is
     * returned.
     */
    fun root(base: File = File("/sdcard/DJI"), now: Long = System.currentTimeMillis()): File {
        rootCache?.let { (at, dir) ->
            if (now - at < ROOT_TTL_MS && base.path == "/sdcard/DJI") return dir
        }
        // the root holding the most route folders wins
        val found = roots(base).maxByOrNull { d -> d.listFiles()?.count { it.isDirectory } ?: 0 } ?: File(DIR)
        if (base.path == "/sdcard/DJI") rootCache = now to found
        return found
    }

    /**
     * Volatile, so each thread sees the newest time and folder pair, which is always replaced as a
     * whole.
     */
    @Volatile
    private var rootCache: Pair<Long, File>? = null
    private const val ROOT_TTL_MS = 10 * 60 * 1000L

    /**
     * Looks for Mission/KML under base, each child and each grandchild. Folders named Mission are
     * not descended into. An exception stops the scan and keeps the folders found so far.
     */
    fun roots(base: File): List<File> {
        val out = mutableListOf<File>()
        fun at(r: File) { File(File(r, "Mission"), "KML").takeIf { it.isDirectory }?.let { out += it } }
        runCatching {
            at(base)
            base.listFiles()?.forEach { child ->
                if (!child.isDirectory || child.name == "Mission") return@forEach
                at(child)
                child.listFiles()?.forEach { g ->
                    if (g.isDirectory && g.name != "Mission") at(g)
                }
            }
        }
        return out
    }

    fun isPilot2(id: String?) = id != null && id.startsWith(PREFIX)

    /**
     * dir is the route folder name, cache the cached kmz name without ".kmz", atMs its mtime, name
     * the route's own kmz name.
     */
    data class Load(val dir: String, val cache: String, val atMs: Long, val name: String = "")

    fun loadsDue(flying: Boolean, paired: Boolean, loads: List<Load>) = !flying && paired && loads.isNotEmpty()

    /**
     * Gathers the kmz files in every route folder's cache subfolder, oldest first. Files with
     * mtime 0 are left out, and any exception gives an empty list.
     */
    fun loads(dir: File = root()): List<Load> = try {
        val all = mutableListOf<Load>()
        dir.listFiles().orEmpty().filter { it.isDirectory }.forEach { m ->
            val routeName = m.listFiles().orEmpty()
                .firstOrNull { it.isFile && it.name.endsWith(".kmz", true) }?.name?.dropLast(4).orEmpty()
            File(m, "cache").listFiles().orEmpty()
                .filter { it.isFile && it.name.endsWith(".kmz", true) && it.lastModified() > 0 }
                .forEach { all += Load(m.name, it.name.dropLast(4), it.lastModified(), routeName) }
        }
        all.sortedBy { it.atMs }
    } catch (e: Exception) {
        emptyList()
    }

    /**
     * Returns created then updated. A missing template or tag gives 0.
     */
    fun times(kmz: ByteArray): Pair<Long, Long> {
        val t = inside(kmz, "template.kml") ?: return 0L to 0L
        return timesMs(t, "createTime") to timesMs(t, "updateTime")
    }

    /**
     * Takes the first 10 to 14 digit value of the tag.
     */
    private fun timesMs(s: String, tag: String): Long =
        Regex("<wpml:$tag>\\s*(\\d{10,14})\\s*<").find(s)?.groupValues?.get(1)?.toLongOrNull() ?: 0L

    private fun timesOf(f: File): Pair<Long, Long> {
        // Size and mtime in the key make a rewritten file read again.
        val key = "${f.path}|${f.length()}|${f.lastModified()}"
        timesRead[key]?.let { return it }
        val computed = try {
            // Empty files and files over 2 shl 20 = 2,097,152 bytes give zeros without being read.
            if (f.length() !in 1L..(2L shl 20)) 0L to 0L else times(f.readBytes())
        } catch (e: Exception) {
            0L to 0L
        }
        // Above 2000 keys the whole map is dropped rather than trimmed.
        if (timesRead.size > 2000) timesRead.clear() // bounded (self-cleaning)
        timesRead[key] = computed
        return computed
    }
    private val timesRead = ConcurrentHashMap<String, Pair<Long, Long>>()

    fun copies(dir: File = root()): List<Entry> = read(dir)?.first.orEmpty()

    /**
     * Null when any route folder could not be listed, so callers can tell a partial listing from a
     * complete one.
     */
    fun copiesWhole(dir: File = root()): List<Entry>? = read(dir)?.let { (es, whole) ->
        if (whole) es else null
    }

    /**
     * Null when dir can't be listed or anything throws. A folder without a kmz is skipped but
     * still counts as whole.
     */
    private fun read(dir: File): Pair<List<Entry>, Boolean>? {
        return try {
            val children = dir.listFiles() ?: return null
            var whole = true
            val entries = children.filter { it.isDirectory }.mapNotNull { m ->
                val e = m.listFiles() ?: run { whole = false; return@mapNotNull null }
                val kmz = e.firstOrNull { it.isFile && it.name.endsWith(".kmz", true) }
                    ?: return@mapNotNull null
                val (createdMs, updatedMs) = timesOf(kmz)
                Entry("$PREFIX${m.name}", kmz.name.dropLast(4), kmz, updatedMs, createdMs, kmz.lastModified())
            }
            entries to whole
        } catch (e: Exception) {
            null
        }
    }

    fun listWhole(dir: File = root()): List<Entry>? = copiesWhole(dir)?.let { current(it) }

    /**
     * Copies with createdMs 5 and updatedMs 10 and 20 keep the one at 20. Ties fall to fileMs,
     * then id. The result is newest first, by updatedMs, or by fileMs when updatedMs is 0.
     */
    fun current(all: List<Entry>): List<Entry> {
        val ageOf = compareBy<Entry>({ it.updatedMs }, { it.fileMs }, { it.id })
        // copies of one route share createdMs (or the name when it is missing); the newest copy stays
        return all.groupBy { if (it.createdMs > 0) "t" + it.createdMs else "n" + it.name }
            .values.mapNotNull { copies -> copies.maxWithOrNull(ageOf) }
            .sortedWith(compareByDescending<Entry> { it.updatedMs.takeIf { m -> m > 0 } ?: it.fileMs }
                .thenBy { it.id })
    }

    fun list(dir: File = root()): List<Entry> = current(copies(dir))

    /**
     * Searches every copy, not just the current ones, so an older copy's id still resolves.
     */
    fun entry(id: String, dir: File = root()): Entry? =
        if (!isPilot2(id)) null else copies(dir).firstOrNull { it.id == id }

    /**
     * Lowercase hex, two digits per byte.
     */
    private fun hex(algo: String, b: ByteArray): String =
        MessageDigest.getInstance(algo).digest(b).joinToString("") { "%02x".format(it) }

    fun sha256(b: ByteArray) = hex("SHA-256", b)

    fun md5(b: ByteArray) = hex("MD5", b)

    /**
     * Reads the first zip entry whose name ends with the given ending, decoded with the platform
     * default charset. A bad zip gives null.
     */
    private fun inside(kmz: ByteArray, ending: String): String? = try {
        ZipInputStream(ByteArrayInputStream(kmz)).use { z ->
            generateSequence { z.nextEntry }
                .firstOrNull { it.name.endsWith(ending) }
                ?.let {
                    String(z.readBytes())
                }
        }
    } catch (e: Exception) {
        null
    }

    fun waylines(kmz: ByteArray): String? = inside(kmz, "waylines.wpml")

    /**
     * Any other templateType, including null, is "waypoint".
     */
    private fun type(t: String?) = when (t) {
        "mappingObject" -> "oblique"
        "mapping2d" -> "area"
        "mappingStrip" -> "linear"
        else -> "waypoint"
    }

    /**
     * Only the first occurrence counts, trimmed of whitespace.
     */
    private fun tag(s: String, t: String) =
        Regex("<wpml:$t>\\s*([^<]*?)\\s*</wpml:$t>").find(s)?.groupValues?.get(1)

    /**
     * NaN and infinite values count as missing.
     */
    private fun num(s: String, t: String): Double? =
        tag(s, t)?.toDoubleOrNull()?.takeIf { it.isFinite() }

    /**
     * Returns null when any point lacks coordinates or executeHeight, or is out of range. It also
     * returns null with fewer than two points, an unknown finishAction, or autoFlightSpeed missing
     * or not positive.
     */
    fun parse(id: String, name: String, kmz: ByteArray): CockpitRoute? {
        val waylines = waylines(kmz) ?: return null
        val template = inside(kmz, "template.kml")

        val pms = Regex("<Placemark>(.*?)</Placemark>", RegexOption.DOT_MATCHES_ALL)
            .findAll(waylines).map { it.groupValues[1] }.toList()
        val heights = pms.map { s ->
            val c = Regex("<coordinates>\\s*([-0-9.]+)\\s*,\\s*([-0-9.]+)").find(s) ?: return null
            val lng = c.groupValues[1].toDoubleOrNull() ?: return null
            val lat = c.groupValues[2].toDoubleOrNull() ?: return null
            val alt = num(s, "executeHeight") ?: return null
            if (lat !in -90.0..90.0 || lng !in -180.0..180.0) return null
            // all hover seconds at this point, null when there are none
            val hoverS = Regex("<wpml:hoverTime>\\s*([0-9.]+)").findAll(s)
                .sumOf { it.groupValues[1].toDoubleOrNull() ?: 0.0 }.takeIf { it > 0.0 }
            // the heading angle only counts when the point turns smoothly to it
            val faceAt =
                if (tag(s, "waypointHeadingMode") != "smoothTransition") null
                else num(s, "waypointHeadingAngle")
            RoutePoint(
                lat = lat, lng = lng, h = alt,
                pitch = num(s, "gimbalPitchRotateAngle"),
                heading = faceAt,
                photo = s.contains(">takePhoto<"),
                hover = hoverS,
                videoStart = s.contains(">startRecord<"),
                videoStop = s.contains(">stopRecord<"),
                speed = num(s, "waypointSpeed")
            )
        }
        if (heights.size < 2) return null

        val act = tag(waylines, "finishAction") ?: return null
        val finish = WpmlRules.FINISH.indexOf(act).takeIf { it >= 0 } ?: return null
        // Counts opening Folder tags, at least 1.
        val wpmlFolders = Regex("<Folder>").findAll(waylines).count().coerceAtLeast(1)
        val modes = Regex("<wpml:executeHeightMode>\\s*(\\w+)")
            .findAll(waylines).map { it.groupValues[1] }.toSet()
        // Several distinct modes give "mixed", none gives relativeToStartPoint, and {WGS84} gives
        // WGS84.
        val heightMode = if (modes.size > 1) "mixed" else modes.firstOrNull() ?: HEIGHTS_FLOWN

        val speed = num(waylines, "autoFlightSpeed")?.takeIf { it > 0 } ?: return null
        val flown = heights.zipWithNext().sumOf { (a, b) ->
            Preflight.distanceM(a.lat, a.lng, b.lat, b.lng)
        }
        // Positive sums of the file's distance and duration tags win. Otherwise the straight-line
        // distance is used, and 600 m at 5 m/s gives 120 s, which is 2.0 min.
        val distance = parseSum(waylines, "distance") ?: flown
        val duration = parseSum(waylines, "duration") ?: (distance / speed)
        val durationMin = duration / 60.0

        val own = RouteFile(kmz, sha256(kmz), heightMode,
            num(waylines, "droneEnumValue")?.toInt(),
            num(waylines, "droneSubEnumValue")?.toInt(),
            num(waylines, "payloadEnumValue")?.toInt(),
            wpmlFolders
        )

        val tpMarks = template?.let {
            Regex("<Placemark>(.*?)</Placemark>", RegexOption.DOT_MATCHES_ALL)
                .findAll(it).map { m -> m.groupValues[1] }.toList()
        }.orEmpty()
        // Template heights pair with points by index, so they are used only when the placemark
        // counts match and the template's heightMode is EGM96.
        val tpHeights = if (heightMode == "WGS84" &&
            template?.let { tag(it, "heightMode") } == "EGM96" && tpMarks.size == heights.size)
            tpMarks.map { num(it, "height") } else emptyList()

        // with EGM96 template heights for every point, fly those and keep each point's offset to them
        val lifted = if (heightMode == "WGS84" &&
            tpHeights.size == heights.size && tpHeights.all { it != null }
        ) {
            "asl" to
            heights.mapIndexed { i, p ->
                val asl = tpHeights[i]!!
                // The EGM96 template height becomes the flown height, and n keeps the file's own
                // height minus it. For example, executeHeight 152.0 and template height 130.0 give
                // h 130.0 and n 22.0.
                p.copy(h = asl, n = p.h - asl)
            }
        } else if (heightMode == "WGS84") {
            "ellipsoid" to heights
        } else if (heightMode == "realTimeFollowSurface") {
            "agl" to heights
        } else "takeoff" to heights

        // Taken after lifting, so in asl mode it is the highest EGM96 height.
        val top = lifted.second.maxOf { it.h }
        return CockpitRoute(
            id, name, type(template?.let { tag(it, "templateType") }),
            speed,
            top,
            durationMin,
            distance, Regex(">takePhoto<").findAll(waylines).count(),
            top,
            lifted.second,
            num(waylines, "takeOffSecurityHeight"),
            num(waylines, "globalTransitionalSpeed"),
            finish,
            heightMode =
                lifted.first,
            datum = if (lifted.first == "asl") "EGM96" else null,
            ownFile = own)
    }

    /**
     * Needs a file object and a non-blank id. The byte count must equal size, and a missing size
     * reads as -1 and fails. The SHA-256 must also match, ignoring case. A blank name becomes
     * "Flight route".
     */
    fun fromServer(route: JSONObject, bytes: ByteArray?): CockpitRoute? {
        val f = route.optJSONObject("file") ?: return null
        val id = route.optString("id").trim()
        if (bytes == null || id.isEmpty() ||
            bytes.size.toLong() != f.optLong("size", -1) ||
            !sha256(bytes).equals(f.optString("sha256"), ignoreCase = true)) return null
        return parse(id, route.optString("name", "Flight route").ifBlank { "Flight route" }, bytes)
    }

    /**
     * Takeoff heights are already relative. Asl heights of 130 to 150 with takeoff at 100 give 30
     * to 50. Other modes, or asl with no takeoffAsl, give null.
     */
    fun aboveTakeoff(r: CockpitRoute, takeoffAsl: Double?): Pair<Double, Double>? = when (r.heightMode) {
        "takeoff" -> r.points.minOf { it.h } to r.points.maxOf { it.h }
        "asl" -> takeoffAsl?.let { r.points.minOf { p -> p.h } - it to r.points.maxOf { p -> p.h } - it }
        else -> null
    }

    /**
     * Null unless every point has a speed and they differ. For example, 5, 8, 5 gives 5 to 8, and
     * all 6 gives null.
     */
    fun pointSpeeds(r: CockpitRoute): Pair<Double, Double>? {
        val s = r.points.mapNotNull { it.speed }
        return if (s.isEmpty() || s.size != r.points.size) null
        else s.min().let { lo -> s.max().takeIf { it != lo }?.let { lo to it } }
    }

    /**
     * A route with no own file passes. Distance, duration and height mode are not compared.
     */
    fun sameAsFile(r: CockpitRoute): Boolean {
        val f = r.ownFile ?: return true
        if (sha256(f.bytes) != f.sha256) return false
        val now = parse(r.id, r.name, f.bytes) ?: return false
        return now.speed == r.speed && now.finish == r.finish && now.safeHeight == r.safeHeight &&
            now.transitSpeed == r.transitSpeed && now.points == r.points
    }

    /**
     * Sums every numeric value of the tag, so distance tags of 300 and 250 give 550. No values, or
     * a sum of 0, give null.
     */
    private fun parseSum(s: String, tag: String): Double? =
        Regex("<wpml:$tag>\\s*([0-9.]+)").findAll(s).mapNotNull { it.groupValues[1].toDoubleOrNull() }
            .toList().takeIf { it.isNotEmpty() }?.sum()?.takeIf { it > 0 }
}
