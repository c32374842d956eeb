// Stand-in for the Mothership web service on loopback: pairing tokens, record and flight-log uploads, records, live, marks, Pilot 2, cockpit routes, flight codes, releases, jobs, media and crash reports.
package mothership

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class Mothership(port: Int = 0) {
    /** A paired controller: its business name and whether its link was cancelled. */
    class Controller(val operator: String, @Volatile var revoked: Boolean = false, @Volatile var unlinked: Boolean = false) {
        val live = CopyOnWriteArrayList<JSONObject>()
        val camRequests = ArrayDeque<JSONObject>()
        var camN = 0
        /** What ping tells this controller of its account, its products and units; a run may put others. */
        val account: JSONObject = JSONObject().put("portal", true).put("portal_plus", false).put("mothership", true)
            .put("units", "aviation_metric").put("units_each", JSONObject().put("speed", "kmh"))
    }

    /** One uploaded flight record file. */
    class Record(val name: String, val sha: String, val bytes: ByteArray, val query: Map<String, String>)

    /** A route flight opened with a flight code, and the events logged against it. */
    class Flight(val id: String, val routeId: String, val pilot: String, val events: MutableList<String> = CopyOnWriteArrayList())

    /** An app release: a version and its APK. */
    class Release(val code: Int, val name: String, val apk: ByteArray, val notes: String = "")

    val controllers = ConcurrentHashMap<String, Controller>()
    val records = ConcurrentHashMap<String, Record>()
    val flightLogs = ConcurrentHashMap<String, JSONObject>()
    val routes = ConcurrentHashMap<String, ByteArray>()          // Pilot 2 dir → KMZ
    val routeLoads = CopyOnWriteArrayList<JSONObject>()
    val cockpitRoutes = ConcurrentHashMap.newKeySet<String>()     // route ids that may be deleted
    val routeJson = ConcurrentHashMap<String, JSONObject>()       // cockpit route id → route (with points)
    val flightCodes = ConcurrentHashMap<String, String>()         // code → pilot
    val flights = ConcurrentHashMap<String, Flight>()
    val crashes = CopyOnWriteArrayList<JSONObject>()
    val jobs = ConcurrentHashMap<String, JSONObject>()
    val ticks = CopyOnWriteArrayList<JSONObject>()
    val mediaSets = ConcurrentHashMap<String, MutableMap<Int, ByteArray>>()
    val photos = ConcurrentHashMap<String, ByteArray>()
    @Volatile var marks: JSONObject = JSONObject().put("marks", JSONArray())
    @Volatile var release: Release? = null           // what ?op=appinfo offers
    @Volatile var helmRelease: Release? = null       // /downloads/welvetro-helm.*
    /** Uploads over this many bytes are refused as too big. */
    @Volatile var maxUpload = 64L * 1024 * 1024
    /** While set, uploads answer 503 (busy) or 507 (storage full). */
    @Volatile var busy = false
    @Volatile var full = false
    @Volatile var hidden = ""
    private var seq = 0

    private val server = HttpServer.create(InetSocketAddress("localhost", port), 16).apply {
        createContext("/") { ex -> try { route(ex) } catch (e: Exception) { send(ex, 500, err(e.toString())) } finally { ex.close() } }
        executor = java.util.concurrent.Executors.newCachedThreadPool { r -> Thread(r, "mothership").apply { isDaemon = true } }
    }

    val port: Int get() = server.address.port
    /** The pairing URL of a desk on this stand-in. */
    fun url(desk: String = "desk"): String = "http://localhost:$port/$desk/sync.php"
    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    /** Pairs a controller: its bearer token is accepted from now on. */
    fun pair(token: String, operator: String = "Acme Aerial") = Controller(operator).also { controllers[token] = it }

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        val q = query(ex.requestURI.rawQuery)
        when {
            path.startsWith("/downloads/") -> download(ex, path.removePrefix("/downloads/"))
            path.endsWith("helm-crash.php") -> crash(ex)
            !path.endsWith(".php") -> send(ex, 404, err("not found"))
            else -> {
                val token = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
                val c = controllers[token]
                if (c == null || c.revoked || c.unlinked) return send(ex, 401, err("This controller is not linked."))
                when {
                    path.endsWith("controller-jobs.php") -> jobsOp(ex, q)
                    path.endsWith("controller-media.php") -> mediaOp(ex, q)
                    else -> syncOp(ex, q, c)
                }
            }
        }
    }

    private fun syncOp(ex: HttpExchange, q: Map<String, String>, c: Controller) {
        when (q["op"]) {
            "ping" -> send(ex, 200, ok().put("operator", c.operator).also { o -> c.account.keys().forEach { o.put(it, c.account.get(it)) } })
            "unlink" -> { c.unlinked = true; send(ex, 200, ok()) }
            "upload" -> upload(ex, q)
            "flightlog" -> flightLog(ex)
            "appinfo" -> appInfo(ex)
            "live" -> {
                c.live.add(JSONObject(body(ex).toString(Charsets.UTF_8)))
                val reply = ok()
                synchronized(c) { c.camRequests.firstOrNull()?.let { reply.put("cam_req", it) } }
                send(ex, 200, reply)
            }
            "stream" -> {
                val path = "h" + sha(ex.requestHeaders.getFirst("Authorization").toByteArray()).take(16)
                send(ex, 200, ok().put("path", path).put("rtmps", "rtmps://sf.streamhost.example:1936/$path?k=${sha(path.toByteArray()).take(24)}"))
            }
            "marks" -> {
                val text = marks.toString()
                val tag = "\"" + sha(text.toByteArray()).take(20) + "\""
                if (ex.requestHeaders.getFirst("If-None-Match") == tag) return send(ex, 304, null)
                ex.responseHeaders.add("ETag", tag)
                send(ex, 200, JSONObject(text))
            }
            "drones" -> send(ex, 200, ok().put("drones", JSONArray(drones())).put("unread", 0))
            "flights" -> {
                val sn = q["sn"].orEmpty()
                val mine = flightLogs.values.filter { it.optJSONObject("aircraft")?.optString("sn") == sn }
                if (mine.isEmpty() && drones().none { it.optString("sn") == sn }) return send(ex, 404, err("No such drone."))
                send(ex, 200, ok().put("flights", JSONArray(mine.sortedByDescending { it.optString("started_at") }.map(::row)))
                    .put("groups", JSONArray(groups(mine))).put("hidden", hidden))
            }
            "flight" -> {
                val f = flightLogs[q["id"].orEmpty()]?.takeIf { it.optJSONObject("aircraft")?.optString("sn") == q["sn"] }
                    ?: return send(ex, 404, err("No such flight."))
                send(ex, 200, ok().put("flight", f))
            }
            "p2want" -> {
                val have = JSONObject(body(ex).toString(Charsets.UTF_8)).optJSONArray("have") ?: JSONArray()
                val want = (0 until have.length()).map { have.getJSONObject(it) }
                    .filter { h -> routes[h.optString("dir")]?.let { md5(it) } != h.optString("md5") }.map { it.optString("dir") }
                send(ex, 200, ok().put("want", JSONArray(want)))
            }
            "p2put" -> {
                val kmz = body(ex)
                if (kmz.size > 2 * 1024 * 1024) return send(ex, 413, err("Route file too big."))
                val old = routes.put(q["dir"].orEmpty(), kmz)
                cockpitRoutes.add(q["dir"].orEmpty())
                send(ex, 200, ok().put("result", if (old == null) "new" else if (old.contentEquals(kmz)) "same" else "updated"))
            }
            "p2loads" -> {
                val a = JSONObject(body(ex).toString(Charsets.UTF_8)).optJSONArray("loads") ?: JSONArray()
                for (i in 0 until a.length()) routeLoads.add(a.getJSONObject(i))
                send(ex, 200, ok())
            }
            "routes" -> send(ex, 200, ok().put("can_fly", true).put("why", "").put("routes", JSONArray(routeJson.values.map { r ->
                JSONObject().put("id", r.optString("id")).put("name", r.optString("name")).put("type", r.optString("type"))
                    .put("points", r.optJSONArray("points")?.length() ?: 0).put("photos", r.optInt("photos"))
                    .put("minutes", r.optDouble("minutes", 0.0)).put("length_m", r.optDouble("length_m", 0.0)).put("by", c.operator)
            })))
            "route" -> send(ex, 200, ok().put("route", routeJson[q["id"].orEmpty()] ?: return send(ex, 404, err("No such route."))))
            "route_delete" -> {
                body(ex)
                val id = q["id"].orEmpty()
                if (id.isBlank()) return send(ex, 422, err("No route named."))
                routes.remove(id)
                routeJson.remove(id)
                send(ex, if (cockpitRoutes.remove(id)) 200 else 404, ok())
            }
            "route_save" -> {
                val j = JSONObject(body(ex).toString(Charsets.UTF_8))
                val row = j.optJSONObject("row") ?: JSONObject()
                val r = j.optJSONObject("route")?.takeIf { (it.optJSONArray("points")?.length() ?: 0) >= 2 }
                    ?: return send(ex, 422, err("The route has no points."))
                // A route this service holds is updated under its id; any other gets a new one.
                val id = row.optString("id").takeIf { routeJson.containsKey(it) } ?: java.util.UUID.randomUUID().toString().replace("-", "").take(16)
                routeJson[id] = r.put("id", id).put("name", row.optString("name")).put("type", row.optString("type"))
                cockpitRoutes.add(id)
                send(ex, 200, ok().put("id", id))
            }
            "flight_start" -> {
                val j = JSONObject(body(ex).toString(Charsets.UTF_8))
                val code = j.optString("code")
                val pilot = if (code.isEmpty()) c.operator.takeIf { j.optBoolean("rpic") } else flightCodes[code]
                if (pilot == null) return send(ex, 403, err("That flight code isn't valid."))
                val f = Flight("f" + synchronized(this) { ++seq }, j.optString("route_id"), pilot)
                flights[f.id] = f
                send(ex, 200, ok().put("flight", f.id).put("pilot", pilot))
            }
            "flight_log" -> {
                val j = JSONObject(body(ex).toString(Charsets.UTF_8))
                val f = flights[j.optString("flight")] ?: return send(ex, 404, err("No such flight."))
                f.events.add(j.optString("event") + ": " + j.optString("detail"))
                send(ex, 200, ok())
            }
            else -> send(ex, 400, err("Unknown op."))
        }
    }

    private fun upload(ex: HttpExchange, q: Map<String, String>) {
        val length = ex.requestHeaders.getFirst("Content-Length")?.toLongOrNull() ?: 0L
        if (length > maxUpload) return send(ex, 413, err("That record is too big."))
        if (full) return send(ex, 507, err("Storage is full."))
        if (busy) return send(ex, 503, err("Mothership is busy."))
        val bytes = body(ex)
        if (q["size"]?.toLongOrNull() != bytes.size.toLong()) return send(ex, 400, err("The size doesn't match."))
        // The client's hash may be empty; the stand-in keys records by the content's own hash.
        val own = sha(bytes)
        val given = q["sha256"].orEmpty()
        if (given.isNotEmpty() && given != own) return send(ex, 422, err("The record's hash doesn't match."))
        val duplicate = records.containsKey(own)
        records.putIfAbsent(own, Record(q["name"].orEmpty(), own, bytes, q))
        send(ex, 200, ok().put("duplicate", duplicate))
    }

    private fun flightLog(ex: HttpExchange) {
        if ((ex.requestHeaders.getFirst("Content-Length")?.toLongOrNull() ?: 0L) > maxUpload) return send(ex, 413, err("Too big."))
        if (full) return send(ex, 507, err("Storage is full."))
        if (busy) return send(ex, 503, err("Mothership is busy."))
        val j = try { JSONObject(body(ex).toString(Charsets.UTF_8)) } catch (e: Exception) { return send(ex, 400, err("Not a flight log.")) }
        val id = j.optString("id")
        if (id.isBlank() || j.optString("started_at").isBlank()) return send(ex, 422, err("The flight log has no id or start."))
        val duplicate = flightLogs.putIfAbsent(id, j) != null
        send(ex, 200, ok().put("duplicate", duplicate))
    }

    private fun drones(): List<JSONObject> = flightLogs.values.groupBy { it.optJSONObject("aircraft")?.optString("sn").orEmpty() }
        .filterKeys { it.isNotBlank() }.map { (sn, logs) ->
            val newest = logs.maxBy { it.optString("started_at") }
            JSONObject().put("sn", sn).put("name", newest.optJSONObject("aircraft")?.optString("name")).put("count", logs.size)
                .put("last", newest.optString("started_at"))
        }

    /** A flight log as a flights row. */
    private fun row(j: JSONObject): JSONObject {
        val a = j.optJSONObject("aircraft") ?: JSONObject()
        val b = j.optJSONObject("battery") ?: JSONObject()
        return JSONObject().put("id", j.optString("id")).put("start", j.optString("started_at")).put("end", j.optString("ended_at"))
            .put("source", "Helm").put("aircraft", a.optString("name").ifBlank { a.optString("model") }).put("sn", a.optString("sn"))
            .put("air_s", j.optDouble("air_time_s", 0.0).toInt()).putOpt("distance_m", j.opt("distance_m"))
            .putOpt("max_h_m", j.opt("max_height_m")).putOpt("max_v_ms", j.opt("max_speed_ms"))
            .putOpt("bat_start", b.opt("start_pct")).putOpt("bat_end", b.opt("end_pct")).put("battery_sn", b.optString("sn"))
    }

    /** Flights of the same route, two or more, make a group. */
    private fun groups(logs: List<JSONObject>): List<JSONObject> = logs.filter { it.optString("route_id").isNotBlank() }
        .groupBy { it.optString("route_id") }.filterValues { it.size >= 2 }.map { (rid, fs) ->
            val sorted = fs.sortedBy { it.optString("started_at") }
            JSONObject().put("id", "g-$rid").put("kind", "route").put("route_id", rid).put("name", sorted[0].optString("route_name"))
                .put("ids", JSONArray(sorted.map { it.optString("id") })).put("start", sorted.first().optString("started_at"))
                .put("end", sorted.last().optString("ended_at")).put("flights", sorted.size)
                .put("air_s", sorted.sumOf { it.optDouble("air_time_s", 0.0) }.toInt())
                .put("distance_m", sorted.sumOf { it.optDouble("distance_m", 0.0) })
                .put("batteries", sorted.map { it.optJSONObject("battery")?.optString("sn") }.distinct().size)
        }

    private fun appInfo(ex: HttpExchange) {
        val r = release ?: return send(ex, 200, ok().put("version_code", 0))
        send(ex, 200, ok().put("version_code", r.code).put("version_name", r.name)
            .put("apk_url", "http://localhost:$port/downloads/helm-${r.code}.apk").put("sha256", sha(r.apk)).put("size", r.apk.size))
    }

    private fun download(ex: HttpExchange, name: String) {
        val helm = helmRelease
        val apk = when {
            name == "welvetro-helm.json" && helm != null -> return send(ex, 200, JSONObject().put("version_code", helm.code)
                .put("version_name", helm.name).put("sha256", sha(helm.apk)).put("size", helm.apk.size).put("notes", helm.notes))
            name == "welvetro-helm.apk" -> helm?.apk
            name == "helm-${release?.code}.apk" -> release?.apk
            else -> null
        } ?: return send(ex, 404, err("not found"))
        // A resumed download asks for the rest with Range: bytes=N-.
        val from = ex.requestHeaders.getFirst("Range")?.let { Regex("""^bytes=(\d+)-$""").find(it)?.groupValues?.get(1)?.toInt() }
        if (from != null && from in 1 until apk.size) {
            ex.responseHeaders.add("Content-Range", "bytes $from-${apk.size - 1}/${apk.size}")
            ex.sendResponseHeaders(206, (apk.size - from).toLong())
            ex.responseBody.write(apk, from, apk.size - from)
        } else {
            ex.sendResponseHeaders(200, apk.size.toLong())
            ex.responseBody.write(apk)
        }
    }

    private fun crash(ex: HttpExchange) {
        if (ex.requestMethod != "POST") return send(ex, 405, err("POST only."))
        val j = try { JSONObject(body(ex).toString(Charsets.UTF_8)) } catch (e: Exception) { return send(ex, 422, err("Not JSON.")) }
        crashes.add(j)
        // The reply key is the one CrashSend.post reads.
        send(ex, 200, JSONObject().put("", true))
    }

    private fun jobsOp(ex: HttpExchange, q: Map<String, String>) {
        when (q["op"]) {
            "list" -> {
                val list = JSONArray(jobs.values.sortedBy { it.optString("id") }.map { j ->
                    JSONObject().put("id", j.optString("id")).put("status", j.optString("status")).put("ref", j.optString("ref"))
                        .put("title", j.optString("title")).put("client", j.optString("client")).put("place", j.optString("place"))
                        .put("sites", j.optJSONArray("sites")?.length() ?: 0).put("rev", j.optInt("rev"))
                })
                val tag = sha(list.toString().toByteArray()).take(16)
                if (ex.requestHeaders.getFirst("If-None-Match") == tag) return send(ex, 304, null)
                send(ex, 200, ok().put("etag", tag).put("jobs", list))
            }
            "job" -> send(ex, 200, ok().put("can_write", true).put("job", jobs[q["id"]] ?: return send(ex, 404, err("No such job."))))
            "tick" -> {
                val t = JSONObject(body(ex).toString(Charsets.UTF_8))
                val job = jobs[t.optString("id")] ?: return send(ex, 404, err("No such job."))
                synchronized(job) {
                    if (t.optInt("rev") != job.optInt("rev")) return send(ex, 200, ok().put("stale", true))
                    ticks.add(t)
                    job.put("rev", job.optInt("rev") + 1)
                }
                send(ex, 200, ok().put("stale", false))
            }
            // A site's day: "begin" starts the job, then the site's first day; "start" and "add_day"
            // start the site's first or next day on a job in progress. The running site gets its
            // record path, and the answer says whether no other site of the job was running.
            "begin", "start", "add_day" -> {
                val t = JSONObject(body(ex).toString(Charsets.UTF_8))
                val job = jobs[t.optString("id")] ?: return send(ex, 404, err("No such job."))
                synchronized(job) {
                    val sites = job.optJSONArray("sites") ?: JSONArray()
                    val all = (0 until sites.length()).map { sites.getJSONObject(it) }
                    val site = all.firstOrNull { it.optString("key") == t.optString("site") } ?: return send(ex, 404, err("No such site."))
                    val status = job.optString("status")
                    when {
                        status == "complete" || status == "archived" -> return send(ex, 409, err("This job is closed."))
                        q["op"] == "begin" && status == "in_progress" -> return send(ex, 409, err("This job has begun."))
                        q["op"] != "begin" && status != "in_progress" -> return send(ex, 409, err("Begin the job first."))
                        site.optBoolean("running") -> return send(ex, 409, err("This site's day is running."))
                    }
                    val first = all.none { it.optBoolean("running") }
                    val day = if (q["op"] == "add_day") site.optInt("day") + 1 else 1
                    site.put("running", true).put("day", day)
                        .put("record_url", "/dronecheck/?job=${job.optString("id")}&site=${site.optString("key")}&day=$day&auto_record=1")
                    job.put("status", "in_progress").put("rev", job.optInt("rev") + 1)
                    send(ex, 200, ok().put("first_of_day", first).put("day", day))
                }
            }
            else -> send(ex, 400, err("Unknown op."))
        }
    }

    private fun mediaOp(ex: HttpExchange, q: Map<String, String>) {
        val piece = 6_291_456
        when (q["op"]) {
            "new" -> {
                val j = JSONObject(body(ex).toString(Charsets.UTF_8))
                if (j.optLong("size") > maxUpload) return send(ex, 400, err("That photo is too big.").put("stop", true))
                val set = "s" + synchronized(this) { ++seq }
                mediaSets[set] = ConcurrentHashMap()
                send(ex, 200, ok().put("set", set))
            }
            "have", "piece" -> {
                val parts = mediaSets[q["set"]] ?: return send(ex, 404, err("No such set."))
                val data = body(ex)
                if (q["op"] == "have") return send(ex, 200, ok().put("have", JSONArray(parts.keys.sorted())))
                if (data.size > piece) return send(ex, 400, err("Piece too big."))
                val size = q["size"]?.toLongOrNull() ?: 0L
                val total = ((size + piece - 1) / piece).toInt()
                val part = q["part"]?.toIntOrNull() ?: 0
                if (part !in 1..total) return send(ex, 400, err("No such piece."))
                parts[part] = data
                val missing = (1 until part).filter { it !in parts }
                if (missing.isEmpty() && part == total) {
                    photos[q["name"].orEmpty()] = (1..total).fold(ByteArray(0)) { acc, k -> acc + parts.getValue(k) }
                }
                send(ex, 200, ok().apply { if (missing.isNotEmpty()) put("missing", JSONArray(missing)) })
            }
            else -> send(ex, 400, err("Unknown op."))
        }
    }

    private fun ok() = JSONObject().put("ok", true)
    private fun err(m: String) = JSONObject().put("ok", false).put("error", m)

    private fun send(ex: HttpExchange, code: Int, j: JSONObject?) {
        val b = j?.toString()?.toByteArray() ?: ByteArray(0)
        if (j != null) ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, if (b.isEmpty()) -1 else b.size.toLong())
        if (b.isNotEmpty()) ex.responseBody.write(b)
    }

    private fun body(ex: HttpExchange): ByteArray = ex.requestBody.readBytes()

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    companion object {
        fun sha(b: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
        fun md5(b: ByteArray): String = MessageDigest.getInstance("MD5").digest(b).joinToString("") { "%02x".format(it) }

        /** Runs the stand-in as its own process: `[port] [token] [release APK]`. */
        @JvmStatic fun main(args: Array<String>) {
            val m = Mothership(args.getOrNull(0)?.toInt() ?: 8480)
            val c = m.pair(args.getOrNull(1) ?: "dev-token")
            // -Dping='{"units":"imperial","units_each":{},"portal":false}' answers with that account instead.
            System.getProperty("ping")?.let { p -> JSONObject(p).let { o -> o.keys().forEach { c.account.put(it, o.get(it)) } } }
            args.getOrNull(2)?.let { f -> File(f).readBytes().let { m.release = Release(9999, "dev", it); m.helmRelease = Release(9999, "dev", it) } }
            m.start()
            println("Mothership stand-in: pairing URL ${m.url()} token ${args.getOrNull(1) ?: "dev-token"}")
        }
    }
}
