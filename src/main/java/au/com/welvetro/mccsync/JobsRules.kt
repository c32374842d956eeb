package au.com.welvetro.mccsync

import org.json.JSONArray
import org.json.JSONObject

/**
 * The created jobs Helm can start, read from Mothership.
 */
object JobsRules {
    // A tap within this long after the list moved does not count.
    const val STEADY_TAP_MS = 300L

    // A tap counts when the list never moved or moved at least STEADY_TAP_MS ago.
    fun tapCounts(now: Long, listMovedAt: Long): Boolean =
        listMovedAt <= 0L || now - listMovedAt >= STEADY_TAP_MS

    private fun objs(arr: JSONArray?): List<JSONObject> {
        if (arr == null) return emptyList()
        // Entries that are not objects are skipped, so positions in the result may not match the
        // array.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
    }

    private fun strings(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
    }

    /** Reads first_of_day from the answer; true when it is missing or unreadable. */
    fun firstOfDay(answer: String?): Boolean =
        try { JSONObject(answer ?: "{}").optBoolean("first_of_day", true) } catch (_: Exception) { true }

    /** Pairing URL without its query → the jobs controller beside it. Null = no safe target. */
    fun url(pairingUrl: String?): String? {
        val base = pairingUrl?.takeUnless { it.isBlank() } ?: return null
        val noQuery = base.substringBefore('?')
        val dir = noQuery.substring(0, noQuery.lastIndexOf('/') + 1)
        if (dir.isEmpty()) return null
        val out = "${dir}controller-jobs.php"
        // The built URL must still pass MediaRules.safe, otherwise the caller gets null rather
        // than an unchecked target.
        return if (MediaRules.safe(out)) out else null
    }

    /** The client, else the client named in an enquiry title, else the title, else the ref. */
    fun jobName(client: String, title: String, ref: String): String =
        client.trim().ifBlank {
            enquiryClient(title) ?: title.trim().ifBlank { ref.trim() }
        }

    /**
     * Matches titles like "Site enquiry - Acme Pty - AB-123" and returns "Acme Pty". The last part
     * must be two or more letters, a dash, then capitals, digits or dashes.
     */
    fun enquiryClient(title: String): String? =
        Regex("^.+?\\benquiry\\s+-\\s+(.+?)\\s+-\\s+[A-Z]{2,}-[0-9A-Z-]+$", RegexOption.IGNORE_CASE)
            .find(title.trim())?.groupValues?.get(1)?.trim()?.takeIf { it.isNotBlank() }

    /** Client from the matching job detail, else from the matching list row. */
    fun clientFrom(job: JSONObject?, list: JSONObject?, id: String): String? =
        job?.let(::parseJob)?.takeIf { it.id == id }?.client?.trim()?.takeIf { it.isNotBlank() }
            ?: list?.let(::parseList)?.firstOrNull { it.id == id }?.client?.trim()?.takeIf { it.isNotBlank() }

    /** Job text that is not the big head contributes detail, never a second title. */
    fun jobSmall(name: String, ref: String, first: String = ""): String =
        listOf(first.trim(), ref.trim())
            .filter { it.isNotBlank() && it != name.trim() }.joinToString(" · ")

    /** Status (unless a day is running), ref and place, without blanks or the name. */
    fun listSmall(j: JobRow, name: String): String =
        listOf(if (j.dayRunning) "" else statusText(j), j.ref, j.place)
            .map { it.trim() }.filter { it.isNotBlank() && it != name.trim() }
            .joinToString(" · ")

    /** Human status words: Day 2 running, Booked, In progress, New, Complete. */
    fun statusText(j: JobRow): String {
        // A running day with no readable number shows as Day 1.
        if (j.dayRunning) return "Day ${j.dayN ?: 1} running"
        return when (j.status) {
            "in_progress" -> "In progress"
            "booked" -> "Booked"
            "new", "replied" -> "New"
            "complete" -> "Complete"
            else -> j.status.replace('_', ' ').replaceFirstChar { it.uppercase() }
        }
    }

    /**
     * The list → my job first, then the running days, then the rest; each group keeps the list's order.
     */
    fun ordered(l: List<JobRow>, mine: String? = null): List<JobRow> {
        // Every row whose id equals mine goes first. A null mine matches none of the rows
        // parseList builds, since optString never gives null.
        val m = l.filter { it.id == mine }
        val run = l.filter { it.id != mine && it.dayRunning }
        val rest = l.filter { it.id != mine && !it.dayRunning }
        return m + run + rest
    }

    fun parseList(o: JSONObject): List<JobRow> = objs(o.optJSONArray("jobs")).map { j ->
        val day = j.optJSONObject("day")
        JobRow(
            id = j.optString("id"), status = j.optString("status"), ref = j.optString("ref"),
            title = j.optString("title"), client = j.optString("client"), place = j.optString("place"),
            sites = j.optInt("sites"), dayRunning = day?.optBoolean("running") == true,
            dayN = day?.optInt("n")?.takeIf { it > 0 }, rev = j.optInt("rev")
        )
    }

    fun parseJob(o: JSONObject): JobDetail? {
        val j = o.optJSONObject("job") ?: return null
        val sites = objs(j.optJSONArray("sites")).map { s ->
            val pf = s.optJSONObject("preflight"); val pof = s.optJSONObject("postflight")
            JobSite(
                key = s.optString("key"),
                number = s.optInt("number"),
                name = s.optString("name"),
                workTypes = strings(s.optJSONArray("work_types")),
                lat = s.optDouble("lat").let { if (it.isNaN()) null else it },
                lng = s.optDouble("lng").let { if (it.isNaN()) null else it },
                running = s.optBoolean("running"),
                day = s.optInt("day").takeIf { it > 0 },
                preDone = pf?.optInt("done") ?: 0,
                preOf = pf?.optInt("of") ?: 0,
                postDone = pof?.optInt("done") ?: 0,
                postOf = pof?.optInt("of") ?: 0,
                // Only a path RecordRules accepts is kept.
                recordUrl = s.optString("record_url").takeIf { RecordRules.okPath(it) } ?: "",
                briefed = s.optBoolean("briefed")
            )
        }
        val routes = objs(j.optJSONArray("routes")).map {
            JobRoute(it.optString("id"), it.optString("name"), it.optString("type"))
        }
        return JobDetail(
            id = j.optString("id"), status = j.optString("status"), ref = j.optString("ref"),
            title = j.optString("title"), client = j.optJSONObject("client")?.optString("name") ?: j.optString("client"),
            notes = j.optString("notes"), rev = j.optInt("rev"), sites = sites, routes = routes,
            canWrite = o.optBoolean("can_write")
        )
    }

    fun parseChecklist(o: JSONObject): Checklist = Checklist(
        kind = o.optString("kind"), title = o.optString("title"),
        day = o.optInt("day").takeIf { it > 0 }, running = o.optBoolean("running"),
        sections = objs(o.optJSONArray("sections")).map { it.optString("title") to strings(it.optJSONArray("items")) },
        checked = strings(o.optJSONArray("checked")), rev = o.optInt("rev")
    )

    /** The day row: what the button offers for a site. Null when nothing is open or offerable. */
    fun dayAction(jobStatus: String, s: JobSite): Pair<String, String>? {
        // Closed jobs never offer a button, even with a record path.
        if (jobStatus == "complete" || jobStatus == "archived") return null
        if (s.recordUrl.isBlank()) {
            if (s.running) return null
            return if (jobStatus == "in_progress") {
                // No earlier day means the first start. After day 2 the button reads Start day 3.
                val last = s.day ?: 0
                if (last > 0) "add_day" to "Start day ${last + 1}" else "start" to "Start the day"
            } else "begin" to "Begin the job"
        }
        // A running site with a record path offers nothing once briefed.
        if (s.running) return if (s.briefed) null else "record" to "Add to flight records"
        return if (!live(jobStatus)) "record" to "Start job" else "record" to "Add flight record"
    }

    /** A job that is in progress or ongoing. */
    fun live(jobStatus: String): Boolean = jobStatus == "in_progress" || jobStatus == "ongoing"

    /** A running site on a live job. */
    fun started(jobStatus: String, s: JobSite): Boolean = live(jobStatus) && s.running

    /** The started site to work: the picked site wins, else the first started one. */
    fun runningSite(jd: JobDetail, pickedSite: String?): JobSite? {
        val sites = jd.sites.filter { started(jd.status, it) }
        // A picked key that is not among the started sites falls back to the first started one. No
        // started site gives null.
        return sites.firstOrNull { it.key == pickedSite } ?: sites.firstOrNull()
    }
}
