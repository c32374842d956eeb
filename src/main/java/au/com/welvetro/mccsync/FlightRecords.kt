package au.com.welvetro.mccsync

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.max

import org.json.JSONArray
import org.json.JSONObject

/** Flight records for the history page: the drone picker, the heading, local
 *  and Mothership lines, flight groups and the detail rows. */
object FlightRecords {

    const val NONE_HERE = "No flights flown on this controller yet. Every flight record of the business is in Mothership."

    /**
     * For example, starts 15 s apart are the same flight, and 25 s apart are two.
     */
    const val SAME_FLIGHT_MS = 20_000L  // a local and a server flight this close are the same flight

    /** The date filters, by index. */
    val DATES = listOf("Any", "Today", "7 days", "30 days", "This year")

    /** Names that belong under the Battery heading, not the flight details. */
    val BATTERY_ROWS = setOf("Battery", "Battery serial", "Battery cycles", "Battery start",
        "Battery end", "Lowest cell", "Battery temperature", "Battery capacity")

    /** The lines that fall inside a date filter, counted from midnight in
     *  the given time zone. */
    fun inDates(lines: List<RecordLine>, which: Int, nowMs: Long,
                tz: TimeZone = TimeZone.getDefault()): List<RecordLine> {
        // An index of 0 or below means Any and keeps every line.
        if (which <= 0) return lines  // 0 = Any
        val cal = Calendar.getInstance(tz)
        cal.timeInMillis = nowMs
        cal.set(Calendar.HOUR_OF_DAY, 0); cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0)
        // An index above 4 matches no branch, so it filters like Today.
        when (which) {
            // If now is 15:00 on a Wednesday, the cutoff is midnight on the Thursday before: today
            // plus six earlier days. Adding to DAY_OF_YEAR carries across a year end.
            2 -> cal.add(Calendar.DAY_OF_YEAR, -6)   // 7 days counts today
            3 -> cal.add(Calendar.DAY_OF_YEAR, -29)  // 30 days counts today
            4 -> cal.set(Calendar.DAY_OF_YEAR, 1)    // from 1 January
            // 1 = Today: cal is already from midnight
        }
        // The cutoff has no upper bound, so lines dated after now are still kept.
        val cutoff = cal.timeInMillis
        return lines.filter { it.startMs >= cutoff }
    }

    /** One drone in the switch: the identity the server reads flights by. */
    data class Drone(val sn: String, val name: String, val count: Int?, val last: String)

    /** The serial key for matching: the letters and digits only, upper-case,
     *  first sixteen, so a serial with a dash or a letter of a different case
     *  is still the drone. */
    fun sn16(s: String?): String =
        s.orEmpty().filter { it.isLetterOrDigit() }.uppercase(Locale.US).take(16)

    /** An ISO time in UTC as epoch milliseconds; null when blank or unreadable. */
    fun parseIso(s: String?): Long? {
        val t = s?.trim().orEmpty()
        if (t.isEmpty()) return null
        // A time with fractional seconds matches neither pattern and gives null. Non-lenient
        // parsing also rejects out-of-range fields such as month 13.
        for (pattern in listOf("yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss'Z'")) {
            try {
                val fmt = SimpleDateFormat(pattern, Locale.US)
                fmt.timeZone = TimeZone.getTimeZone("UTC")
                fmt.isLenient = false
                return fmt.parse(t)?.time
            } catch (e: Exception) {
                // try the next pattern
            }
        }
        return null
    }

    /**
     * Unlike a bare optDouble, an absent, null or non-finite value comes back as null rather than
     * NaN.
     */
    private fun optFiniteDouble(json: JSONObject, key: String): Double? =
        json.takeIf { it.has(key) && !it.isNull(key) }
            ?.optDouble(key)
            ?.takeIf { it.isFinite() }

    /**
     * Unlike a bare optInt, an absent or null key gives null rather than 0.
     */
    private fun optInteger(json: JSONObject?, key: String): Int? =
        if (json?.has(key) == true && !json.isNull(key)) json.optInt(key) else null

    /** A Helm log entry as a line; null for a simulated entry or an entry we
     *  cannot date. Distance and peaks are absent where the log did not keep
     *  them. */
    fun local(json: JSONObject, path: String): RecordLine? {
        // An undatable entry is dropped before the simulated flag is read. Either way the result
        // is null.
        val start = parseIso(json.optString("started_at")) ?: return null
        if (json.optBoolean("simulated")) return null
        val a = json.optJSONObject("aircraft")
        val b = json.optJSONObject("battery")
        val rawModel = a?.optString("model") ?: ""
        // The "local:" and "server:" prefixes keep keys from the two sources from colliding. A
        // missing end becomes the start.
        return RecordLine("local:" + json.optString("id"), start,
            parseIso(json.optString("ended_at")) ?: start, "Helm", a?.optString("name")?.takeIf { it.isNotBlank() } ?: rawModel.ifBlank { "Aircraft" }, a?.optString("sn") ?: "",
            json.optDouble("air_time_s", 0.0).toInt(),
            optFiniteDouble(json, "distance_m"), optFiniteDouble(json, "max_height_m"), optFiniteDouble(json, "max_speed_ms"),
            optInteger(b, "start_pct"), optInteger(b, "end_pct"), b?.optString("sn") ?: "", localPath = path)
    }

    /** A Mothership row as a line; null for a row without an id or a start. */
    fun server(json: JSONObject): RecordLine? {
        val id = json.optString("id").ifBlank { null } ?: return null
        val start = parseIso(json.optString("start")) ?: return null
        return RecordLine("server:" + id, start, parseIso(json.optString("end")) ?: start,
            json.optString("source").ifBlank { "DJI" },
            json.optString("aircraft").ifBlank { "Aircraft" }, json.optString("sn"),
            json.optInt("air_s"), optFiniteDouble(json, "distance_m"),
            optFiniteDouble(json, "max_h_m"), optFiniteDouble(json, "max_v_ms"),
            optInteger(json, "bat_start"), optInteger(json, "bat_end"),
            json.optString("battery_sn"),
            job = json.optJSONObject("job")?.optString("title").orEmpty(), serverId = id)
    }

    /** The two lists as one, newest first: Mothership's rows, then the local
     *  flights none of them took. An uploaded Helm flight is in both, matched
     *  by time and drone, and shows once: the Mothership row, carrying the
     *  local file across. A flight logged with no serial at all is taken to be
     *  the switched drone's too; one that names a different drone is not. */
    fun merge(local: List<RecordLine>, server: List<RecordLine>?, sn: String?): List<RecordLine> {
        val key = sn16(sn)
        // The drone's own: its flights, and the ones logged without a serial.
        val own = if (key.isEmpty()) local
            else local.filter { sn16(it.sn) == key || it.sn.isBlank() }
        val out = mutableListOf<RecordLine>()
        val taken = HashSet<String>()
        for (line in server ?: emptyList()) {
            val hit = own.firstOrNull {
                // A local flight joins a Mothership row when it is not yet taken, starts within
                // SAME_FLIGHT_MS of it, and has no serial or the same sn16 key. Local 10:00:05
                // against server 10:00:20 is 15 s apart, so they are one flight. The taken set
                // keeps one local file from attaching to two rows.
                it.key !in taken && abs(it.startMs - line.startMs) <= SAME_FLIGHT_MS &&
                    (it.sn.isBlank() || sn16(it.sn) == sn16(line.sn))
            }
            // The Mothership row is kept, and only the local file path is taken from the local
            // line.
            out.add(if (hit != null) { taken.add(hit.key); line.copy(localPath = hit.localPath) } else line)
        }
        // Local flights no Mothership row took.
        for (line in own) if (line.key !in taken) out.add(line)
        // Server rows were added first and local-only flights after them, so this sort is what
        // interleaves the two newest first.
        return out.sortedByDescending { it.startMs }
    }

    /** A Mothership drone row; null without a serial. */
    fun drone(json: JSONObject): Drone? {
        val sn = json.optString("sn").ifBlank { null } ?: return null
        return Drone(sn = sn, name = json.optString("name").ifBlank { "Aircraft" },
            count = if (json.has("count")) json.optInt("count") else null,
            last = json.optString("last"))
    }

    /** The drones Helm can show flights for: Mothership's list first, then any
     *  drone in the local log that it did not name, newest first. */
    fun drones(server: List<Drone>?, local: List<RecordLine>): List<Drone> {
        val out = server?.toMutableList() ?: mutableListOf()
        // Local lines are walked newest first, so a drone added from the log takes the name from
        // its newest flight. Serials are compared by sn16.
        for (line in local.filter { it.sn.isNotBlank() }.sortedByDescending { it.startMs }) {
            if (out.none { sn16(it.sn) == sn16(line.sn) })
                out.add(Drone(line.sn, line.aircraft, null, ""))
        }
        return out
    }

    /** The drone the picker lands on: the one chosen if still listed, else
     *  the one on the line right now, else whatever is first. */
    fun pickDrone(drones: List<Drone>, connectedSn: String?, chosen: String?): String {
        if (!chosen.isNullOrBlank() && drones.any { sn16(it.sn) == sn16(chosen) })
            // Returns the listed spelling of the serial, not the chosen text.
            return drones.first { sn16(it.sn) == sn16(chosen) }.sn
        val on = connectedSn?.trim().orEmpty()
        if (on.isNotEmpty())
            // A connected serial is returned even when no listed drone has it.
            return drones.firstOrNull { sn16(it.sn) == sn16(on) }?.sn ?: on
        return drones.firstOrNull()?.sn ?: ""
    }

    /** A drone's name for the picker: its name, with a short tail of its
     *  serial where two drones share a name, so they can be told apart. */
    fun pickerName(d: Drone, all: List<Drone>): String =
        if (all.count { it.name == d.name } > 1) "${d.name} …${d.sn.takeLast(4)}" else d.name

    /** The date-filter part of the heading's words. */
    fun datesWords(dates: Int): String = when (dates) {
        1 -> " today"
        2 -> " in the last 7 days"
        3 -> " in the last 30 days"
        4 -> " this year"
        else -> ""
    }

    fun heading(n: Int, d: Drone?, linked: Boolean, reached: Boolean, connected: Boolean,
                picked: Boolean = false, older: Boolean = false,
                total: Int = n, dates: Int = 0): String {
        // Under a date filter the heading reads "n of total".
        val counted = if (dates > 0) total else n
        val count = (if (dates > 0) "$n of $total" else "$n") +
            " ${if (counted == 1) "flight" else "flights"}"
        // With no drone and no flights at all, the heading is the same text as NONE_HERE.
        if (d == null) return if (total == 0)
            "No flights flown on this controller yet. Every flight record of the business is in Mothership."
            else "$count flown with Helm on this controller${datesWords(dates)}."
        val who = "${d.name} ${d.sn}"
        val mark = when {
            connected -> " (linked now)"
            picked -> ""
            else -> " (the last drone flown with this controller)"
        } + datesWords(dates)
        return when {
            linked && reached -> {
                // When Mothership answered, the wording for an unpicked drone is the shorter "(the
                // last one flown)".
                val m = if (connected) " (linked now)" else if (picked) "" else " (the last one flown)"
                "$count of $who$m${datesWords(dates)} flown on this controller, newest first."
            }
            linked && older ->
                "$count of $who$mark flown with Helm on this controller."
            linked ->
                "$count of $who$mark flown with Helm on this controller. " +
                    "Mothership could not be reached, so its other flights are not shown; they come back when it answers."
            else ->
                "$count of $who$mark flown with Helm on this controller. " +
                    "Link Helm to Mothership to see every flight it has done with any app."
        }
    }

    /** The serial a view should read flights for: the one on the line right
     *  now, else the newest local flight's, else empty (everything). */
    fun droneSn(connectedSn: String?, local: List<RecordLine>): String {
        val on = connectedSn?.trim().orEmpty()
        if (on.isNotEmpty()) return on
        // Falls back to the serial of the newest local flight that has one.
        return local.filter { it.sn.isNotBlank() }.maxByOrNull { it.startMs }?.sn ?: ""
    }

    /** The [lat, lon] points of a record's track, without unusable ones; an
     *  empty list when there is no track. */
    fun points(json: JSONObject?): List<DoubleArray> {
        val t = json?.optJSONArray("track") ?: return emptyList()
        val out = mutableListOf<DoubleArray>()
        for (i in 0 until t.length()) {
            val p = t.optJSONArray(i) ?: continue
            val lat = p.optDouble(0); val lon = p.optDouble(1)
            // optDouble gives NaN for a missing or non-numeric value, which the finite check
            // drops. A point within 1e-6° of 0,0 is treated as having no position.
            if (lat.isFinite() && lon.isFinite() && lat in -90.0..90.0 && lon in -180.0..180.0
                && !(abs(lat) < 1e-6 && abs(lon) < 1e-6)) out.add(doubleArrayOf(lat, lon))
        }
        return out
    }

    /** The script that loads the track into the web view through
     *  window.odCockpit: drawing the track, pinning home, then centring and
     *  zooming to the flight, retried until the map accepts it and once more
     *  after a delay. */
    fun pathJs(points: List<DoubleArray>, home: Pair<Double, Double>?, widthCssPx: Int): String {
        val pts = JSONArray()
        // Rounding to seven decimals, about a centimetre, keeps the script short without moving
        // the track visibly.
        for (p in points) pts.put(JSONArray().put(Math.round(p[0] * 1e7) / 1e7).put(Math.round(p[1] * 1e7) / 1e7))
        // Without a given home, the first track point stands in for it.
        val h = home ?: points.firstOrNull()?.let { it[0] to it[1] }
        // Draw the track, pin home and clear the other layers.
        val sb = StringBuilder("(function(){var C=window.odCockpit;if(!C||typeof C.track!=='function')return false;C.track(")
            .append(if (points.isEmpty()) "null" else pts.toString()).append(");")
            .append("C.set({home:").append(h?.let { "{lat:${it.first},lng:${it.second}}" } ?: "null")
            .append(",aircraft:null,route:null,area:null});")
        // The view: centre on the track and home, choose the zoom from their
        // extent so the whole flight is framed.
        val lats = points.map { it[0] } + listOfNotNull(h?.first)
        val lons = points.map { it[1] } + listOfNotNull(h?.second)
        if (lats.isNotEmpty()) {
            val latSpan = lats.maxOrNull()!! - lats.minOrNull()!!
            val lonSpan = lons.maxOrNull()!! - lons.minOrNull()!!
            // Latitude span is weighted by 1.3. The 0.0006° floor keeps a single point or a hover
            // from dividing by zero or zooming past what the clamp allows.
            val span = max(lonSpan, max(latSpan * 1.3, 0.0006))
            // Zoom is chosen so that 70% of the view width (never under 240 px) covers the span,
            // counting 512 px per 360° at zoom 0. For example, 400 px and a span of 0.01° give 400
            // × 0.7 / 512 × 360 / 0.01 ≈ 19688, and log2 of that is about 14.27.
            val zoom = (ln(max(240, widthCssPx) * 0.7 / 512.0 * 360.0 / span) / ln(2.0))
                .coerceIn(3.0, 18.0)
            val clat = Math.round((lats.minOrNull()!! + lats.maxOrNull()!!) / 2.0 * 1e7) / 1e7
            val clon = Math.round((lons.minOrNull()!! + lons.maxOrNull()!!) / 2.0 * 1e7) / 1e7
            val placeGo = "C.placeGo($clat,$clon,${Math.round(zoom * 100) / 100.0})"
            // placeGo is retried every 250 ms until it returns true, for up to 40 retries (about
            // 10 s). It then runs once more at 1.5 s whatever the earlier result.
            sb.append("var go=function(n){if(").append(placeGo)
                .append("!==true&&n<40){setTimeout(function(){go(n+1);},250);}};go(0);")
                .append("setTimeout(function(){").append(placeGo).append(";},1500);")
        }
        // The script returns true once the calls are issued, and false earlier when
        // window.odCockpit or its track() is missing.
        sb.append("return true;})()")
        return sb.toString()
    }

    // --- Groups of flights: one farm visit, or one mapping route. ---

    /** One place's flights this drone made: a farm visit, or a mapping
     *  route. [ids] are the group's server flight ids. */
    data class RecordGroup(
        val id: String,
        val kind: String,         // "field" for a field recording
        val routeId: String,
        val number: String,
        val name: String,
        val how: String,          // how the link was made
        val ids: List<String>,
        val startMs: Long,
        val endMs: Long,
        val flights: Int,
        val airS: Int,
        val distanceM: Double,
        val batteries: Int,
        val job: String,
        val loaded: Map<String, Long> = emptyMap(),  // flight id to when its route was loaded
        val hows: Map<String, String> = emptyMap(),  // flight id to how it was found
    )

    /** One entry in the flight list: a lone flight, or a group with the
     *  flights of it that are shown. */
    sealed class Entry {
        data class Group(val group: RecordGroup, val members: List<RecordLine>) : Entry()
        data class One(val line: RecordLine) : Entry()
    }

    /** One group's record; null when missing an identity or under two flights. */
    fun group(json: JSONObject): RecordGroup? {
        val id = json.optString("id").ifBlank { null } ?: return null
        val ids = json.optJSONArray("ids") ?: return null
        // Blank ids are dropped before the two-flight check, so one real id plus a blank one gives
        // null.
        val idsList = (0 until ids.length()).map { ids.optString(it) }.filter { it.isNotBlank() }
        if (idsList.size < 2) return null
        val start = parseIso(json.optString("start")) ?: return null
        val loaded = json.optJSONObject("loaded")?.let { j ->
            j.keys().asSequence().associateWith { j.optLong(it) }.filter { it.value > 0 }
        } ?: emptyMap()
        val hows = json.optJSONObject("hows")?.let { j ->
            j.keys().asSequence().associateWith { j.optString(it) }.filter { it.value.isNotBlank() }
        } ?: emptyMap()
        return RecordGroup(
            id = id, kind = json.optString("kind"),
            routeId = json.optString("route_id"), number = json.optString("number"),
            name = json.optString("name"), how = json.optString("how"), ids = idsList,
            startMs = start, endMs = parseIso(json.optString("end")) ?: start,
            flights = json.optInt("flights", idsList.size), airS = json.optInt("air_s"),
            distanceM = json.optDouble("distance_m", 0.0).takeIf { it.isFinite() } ?: 0.0,
            batteries = json.optInt("batteries"), job = json.optJSONObject("job")?.optString("title") ?: "",
            loaded = loaded, hows = hows)
    }

    /** This drone's groups. */
    fun groups(a: JSONArray?): List<RecordGroup> {
        if (a == null) return emptyList()
        // Entries that are not objects, or that group() rejects, are skipped.
        return (0 until a.length()).mapNotNull { group(a.optJSONObject(it) ?: return@mapNotNull null) }
    }

    /** A group's name as a person reads it. Only a field recording whose name
     *  is a bare timestamp (a date, a space or T, a time) gets the time at
     *  take-off in its place; anything else is a name. */
    fun groupName(g: RecordGroup, whenText: (Long) -> String): String {
        val whenS = whenText(g.startMs)
        val n = g.name.trim()
        // A field name that is only a timestamp is replaced by the take-off time, but only when
        // that time text is not blank.
        return if (g.kind == "field" && stampName(n) && whenS.isNotBlank()) whenS
            else n.ifBlank { whenS.ifBlank { if (g.kind == "field") "SmartFarm field" else "Route" } }
    }

    /** A name that is only a timestamp: a date, then a space or T, then a time. */
    fun stampName(n: String): Boolean =
        Regex("""^\d{4}-\d{2}-\d{2}[ T]\d{1,2}:\d{2}(:\d{2})?(\.\d+)?Z?$""").matches(n.trim())

    /** "Flight N · <time>", with [i] counted from zero. */
    fun groupFlightTitle(i: Int, startMs: Long, whenText: (Long) -> String): String =
        "Flight ${i + 1} · ${whenText(startMs)}"

    /** The line that ties a flight to its group: when its route was loaded,
     *  else how it was found where that differs from the group's; null
     *  otherwise. */
    fun flightTie(g: RecordGroup, serverId: String?, timeText: (Long) -> String): String? {
        if (serverId == null) return null
        val at = g.loaded[serverId]
        if (at != null) return "Route loaded by Pilot 2 at ${timeText(at)}"
        val how = g.hows[serverId]
        // A flight's "how" is shown only when it differs from the group's own.
        return if (how.isNullOrBlank() || how == g.how) null else how
    }

    /** The group a flight belongs to; null where it has none. */
    fun groupOfFlight(serverId: String?, groups: List<RecordGroup>): RecordGroup? {
        if (serverId == null) return null
        return groups.firstOrNull { serverId in it.ids }
    }

    /** "Flown on <place>, with N other flights". */
    fun flownOnWords(g: RecordGroup, whenText: (Long) -> String): String =
        "Flown on ${groupName(g, whenText)}, with ${g.flights - 1} other " +
            (if (g.flights == 2) "flight" else "flights")

    /** The zero-based flight index of a tapped path's `{"n": k}` message, or
     *  null when it names no flight. */
    fun pathTapped(json: String?, flights: Int): Int? {
        val n = try { JSONObject(json ?: "{}").optInt("n", 0) } catch (e: Exception) { 0 }
        // The message's n is one-based, like the "n" written by pathsJs. Unreadable JSON, a
        // missing n, or one beyond flights gives null.
        return if (n in 1..flights) n - 1 else null
    }

    /** A display line from raw text: whitespace squashed, trimmed and
     *  bounded to 240 characters. */
    fun hiddenLine(raw: String?): String =
        raw.orEmpty().replace(Regex("""\s+"""), " ").trim().take(240)

    /** The list's entries in the order shown: a flight in a group brings in
     *  its group once, with the group's shown flights oldest first. */
    fun entries(shown: List<RecordLine>, groups: List<RecordGroup>): List<Entry> {
        val byFlight = HashMap<String, RecordGroup>()
        // putIfAbsent means a flight listed by two groups belongs to the first group in the list.
        for (g in groups) for (id in g.ids) byFlight.putIfAbsent(id, g)
        val members = shown.filter { it.serverId != null && byFlight[it.serverId] != null }
            .groupBy { byFlight[it.serverId]!!.id }
        val out = ArrayList<Entry>()
        val seen = HashSet<String>()
        for (line in shown) {
            val g = line.serverId?.let { byFlight[it] }
            if (g == null) {
                out.add(Entry.One(line))
                continue
            }
            // A group is placed where its first shown member falls in shown, and it appears only
            // once. Its members are listed oldest first.
            if (seen.add(g.id))
                out.add(Entry.Group(g, (members[g.id] ?: emptyList()).sortedBy { it.startMs }))
        }
        return out
    }

    /** A group's facts on one line. */
    fun groupFacts(g: RecordGroup, shownN: Int, day: (Long) -> String): String {
        val s = day(g.startMs)
        val e = day(g.endMs)
        val span = if (s == e) s else "$s to $e"
        // For example, "3 of 5 flights" when only three of the five are shown.
        val count = (if (shownN < g.flights) "$shownN of " else "") + "${g.flights} flights"
        return listOfNotNull(count, span, "${FlightHud.minSec(g.airS)} in the air",
            if (g.distanceM > 0) FlightHud.distance(g.distanceM) else null,
            if (g.batteries > 0) "${g.batteries}${if (g.batteries == 1) " battery" else " batteries"}" else null,
            g.how.takeIf { it.isNotBlank() },
        ).joinToString(" · ")
    }

    /** A group's combined numbers as label/value rows. */
    fun groupTotals(g: RecordGroup, whenText: (Long) -> String): List<Pair<String, String>> =
        listOfNotNull(
            "Flights" to g.flights.toString(),
            "First took off" to whenText(g.startMs),
            "Last landed" to whenText(g.endMs),
            dur(g.airS.toDouble())?.let { "Time in the air" to it },
            if (g.distanceM > 0) "Distance" to FlightHud.distance(g.distanceM) else null,
            if (g.batteries > 0) "Batteries" to g.batteries.toString() else null,
        )

    /** One colour per flight in the group view, by index. */
    val PATH_COLOURS = listOf("#FFB800", "#00E5FF", "#FF4FD8", "#FFFFFF", "#B9F249", "#FF8A3D")
    /**
     * floorMod wraps any index, negatives included, so the seventh flight reuses the first colour.
     */
    fun pathColour(i: Int) = PATH_COLOURS[Math.floorMod(i, PATH_COLOURS.size)]

    /** Script: every flight in the group as its own numbered path, all
     *  drawn together in a per-flight colour, fitted to the lot. Paths under
     *  two points are skipped; the others keep their numbers. */
    fun pathsJs(paths: List<List<DoubleArray>>): String {
        val arr = JSONArray()
        paths.forEachIndexed { i, pts ->
            if (pts.size < 2) return@forEachIndexed
            val p = JSONArray()
            for (q in pts) p.put(JSONArray().put(Math.round(q[0] * 1e7) / 1e7).put(Math.round(q[1] * 1e7) / 1e7))
            arr.put(JSONObject().put("points", p).put("colour", pathColour(i))
                .put("label", "${i + 1}").put("n", i + 1))
        }
        // The script returns false when the map lacks paths(). The single track is cleared first.
        return "(function(){var C=window.odCockpit;if(!C||typeof C.paths!=='function')return false;" +
            "if(typeof C.track==='function')C.track(null);" +
            "C.set({home:null,aircraft:null,route:null,area:null});" +
            "C.paths($arr,{fit:true});return true;})()"
    }

    // --- shared text helpers ---

    private fun dur(s: Double?): String? {
        if (s == null) return null
        // Zero or negative seconds give null, so the row is left out.
        val t = s.toInt(); if (t <= 0) return null
        // For example, 3725 s gives "1 h 2 min", and seconds are dropped once there are hours.
        val h = t / 3600; val m = (t % 3600) / 60; val x = t % 60
        return if (h > 0) "$h h $m min" else if (m > 0) "$m min $x s" else "$x s"
    }
    private fun num(v: Double?, unit: String, dp: Int = 1): String? {
        val d = v?.takeIf { it.isFinite() } ?: return null
        // Trailing zeros and a bare point are trimmed, so 12.50 with two places becomes "12.5 V"
        // and 12.00 becomes "12 V".
        return "%.${dp}f".format(Locale.US, d).let { if (dp > 0) it.trimEnd('0').trimEnd('.') else it } + unit
    }

    /** The ordered fact rows for an expanded entry; with [batteryBlock] the
     *  battery rows are left out. Battery details come from the server
     *  record, else from the local log. */
    fun rows(line: RecordLine, server: JSONObject?, log: JSONObject?, batteryBlock: Boolean = false,
             whenText: (Long) -> String): List<Pair<String, String>> {
        // Builds the full list and then drops the battery rows, so the order of the remaining rows
        // is unchanged.
        if (batteryBlock) return rows(line, server, log, false, whenText).filter { it.first !in BATTERY_ROWS }
        // Battery details and other sources are read from the server record first, then from the
        // local log.
        val battery = server?.optJSONObject("battery") ?: log?.optJSONObject("battery")
        val src = server ?: log
        // Keeps the four modes with the highest counts, highest first.
        val modes = src?.optJSONObject("modes")?.let { m ->
            m.keys().asSequence().toList().sortedByDescending { m.optInt(it) }.take(4).joinToString(", ")
        } ?: ""
        val batSn = line.batterySn.ifBlank { battery?.optString("sn").orEmpty() }
        val q = listOf(
            "Took off" to whenText(line.startMs),
            "Landed" to whenText(line.endMs),
            "Time in the air" to dur(line.airS.toDouble()),
            "Distance" to line.distanceM?.let { FlightHud.distance(it) },
            "Highest" to line.maxH?.let { FlightHud.height(it) },
            "Fastest" to line.maxV?.let { FlightHud.speed(it) },
            "Battery" to if (line.batStart == null && line.batEnd == null) null
                else "${line.batStart ?: "?"}% to ${line.batEnd ?: "?"}%",
            "Battery serial" to batSn.takeIf { it.isNotBlank() },
            "Battery cycles" to fnum(battery, "cycles")?.toInt()?.toString(),
            "Battery start" to num(fnum(battery, "start_v"), " V", 2),
            "Battery end" to num(fnum(battery, "end_v"), " V", 2),
            "Lowest cell" to num(fnum(battery, "min_cell_v"), " V", 3),
            "Battery temperature" to if (fnum(battery, "min_temp_c") != null && fnum(battery, "max_temp_c") != null)
                "${Math.round(fnum(battery, "min_temp_c")!!).toString()} to ${Math.round(fnum(battery, "max_temp_c")!!)} °C" else null,
            "Battery capacity" to num(fnum(battery, "full_capacity_mah"), " mAh", 0),
            "Aircraft" to line.aircraft,
            "Aircraft serial" to line.sn.takeIf { it.isNotBlank() },
            "Controller serial" to (server?.optString("rc_sn")?.takeIf { it.isNotBlank() } ?: log?.optString("rc_sn"))?.takeIf { it.isNotBlank() },
            "Camera serial" to server?.optString("camera_sn")?.takeIf { it.isNotBlank() },
            "Photos" to if (server?.has("photos") == true) server.optInt("photos").toString() else null,
            "Mapping or route flying" to dur(server?.optDouble("working_s")?.takeIf { it.isFinite() }),
            "Flight modes" to modes.takeIf { it.isNotBlank() },
            "Route" to src?.optString("route_name")?.takeIf { it.isNotBlank() },
            "Recorded by" to line.source,
            "Mothership" to when (line.job) {
                // A server line always carries a non-null job, so one without a job reads "Not on
                // a job yet".
                null -> "Not linked, or not reached"
                "" -> "Not on a job yet"
                else -> "On job: ${line.job}"
            },
        )
        // Rows whose value is null or blank are left out.
        return q.filter { !it.second.isNullOrBlank() }.map { it.first to it.second!! }
    }

    private fun fnum(j: JSONObject?, k: String): Double? =
        j?.takeIf { it.has(k) && !it.isNull(k) }?.optDouble(k)?.takeIf { it.isFinite() }
}
