package au.com.welvetro.mccsync

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds completed flight-log entries from live telemetry.
 *
 * A flight opens when a connected aircraft reports it is flying and closes
 * once the aircraft has been on the ground with motors off for a few seconds,
 * or after a long loss of connection. The grace period keeps one sortie from
 * being split into several entries.
 */
class FlightLogRecorder(private val newId: () -> String = { "cfl-" + UUID.randomUUID().toString() }) {

    companion object {
        const val GROUND_MS = 5_000L
        const val LOST_MS = 120_000L // close a flight after this long without connection
        const val MIN_AIR_S = 5.0    // shorter flights are not logged

        /**
         * Seven decimals keep about a centimetre of precision at the equator.
         */
        private fun roundCoordinate(degrees: Double) = Math.round(degrees * 1e7) / 1e7

        fun iso(ms: Long): String {
            // A new formatter per call means no SimpleDateFormat instance is shared between
            // callers. Output has whole seconds; milliseconds are dropped.
            val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            f.timeZone = TimeZone.getTimeZone("UTC")
            return f.format(Date(ms))
        }

        fun metres(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
            val r = 6371008.8 // mean Earth radius
            val lat1Rad = Math.toRadians(lat1)
            val lat2Rad = Math.toRadians(lat2)
            val sinLat = sin((lat2Rad - lat1Rad) / 2)
            val sinLng = sin(Math.toRadians(lng2 - lng1) / 2)
            // Haversine. Example: one degree of latitude along a meridian gives about 111,195 m
            // with this radius.
            val a = sinLat * sinLat +
                cos(lat1Rad) * cos(lat2Rad) *
                (sinLng * sinLng)
            // Rounding can push sqrt(a) just above 1, which asin would turn into NaN.
            return 2 * r * asin(min(1.0, sqrt(a)))
        }
    }

    /** Aircraft, controller and battery serials written into each log. */
    var serials: MsdkSerials.Serials = MsdkSerials.Serials("", "", "")
    /** Battery cycle count, set by the caller. */
    var batteryCycles: Int? = null

    /** Route and flight identity written into the log when set; the waypoint
     *  range is only written together with a route id. */
    var routeName: String = ""
    var routeId: String = ""
    var wpFirst: Int = -1
    var wpLast: Int = -1
    var flightToken: String = ""
    var appVersion: String = ""

    var shotsWatched: Boolean = false

    private class Flight(val id: String, val startMs: Long) {
        var lastMs: Long = startMs
        var simulated = false
        val track = ArrayList<DoubleArray>() // [lat, lng, altM, pastS, working(0/1)]
        var model = ""
        var modelName = ""

        // energy — first positive start, latest positive end
        var batStart: Int? = null
        var batEnd: Int? = null
        var vStart: Double? = null
        var vEnd: Double? = null
        var tMin: Double? = null
        var tMax: Double? = null

        var maxH = 0.0
        var maxV = 0.0
        var distance = 0.0
        var home: Pair<Double, Double>? = null
        var takeoff: Pair<Double, Double>? = null
        var landing: Pair<Double, Double>? = null
        val modes = LinkedHashMap<String, Int>()

        var lastPointSec = -1L
        var groundSinceMs = 0L
        var lostSinceMs = 0L

        val shots = ShotTracker()
    }

    private var active: Flight? = null

    val recording: Boolean get() = active != null

    // ── photo / video timestamps ─────────────────────────────────────────────

    /** Shooting switched on or off; null when no flight is recording. */
    fun shooting(on: Boolean, atMs: Long, lat: Double?, lng: Double?): Shot? =
        active?.shots?.shooting(on, atMs, lat, lng)

    /** A photo or video file taken at [atMs]; null when no flight is recording. */
    fun shotFile(photo: Boolean, index: Int?, atMs: Long, lat: Double?, lng: Double?): Shot? =
        active?.shots?.file(photo, index, atMs, lat, lng)

    /** Feed one telemetry reading. Returns the completed flight-log JSON the
     *  moment a flight closes (or is abandoned), otherwise null. */
    fun feed(r: FlightReading): JSONObject? {
        val fl = active
        if (fl == null) {
            // The opening reading is fed straight in, so takeoff and the first track point come
            // from it.
            if (r.connected && r.flying) {
                val nf = Flight(newId(), r.atMs)
                active = nf
                return feedFlight(nf, r)
            }
            return null
        }
        return feedFlight(fl, r)
    }

    private fun feedFlight(fl: Flight, r: FlightReading): JSONObject? {
        if (!r.connected) {
            // Timer starts at the first disconnected reading; reconnecting resets it, so only an
            // unbroken LOST_MS outage closes the flight.
            if (fl.lostSinceMs == 0L) fl.lostSinceMs = r.atMs
            return if (r.atMs - fl.lostSinceMs >= LOST_MS) finish(fl) else null
        }
        fl.lostSinceMs = 0L

        if (r.simulator) fl.simulated = true
        if (r.model.isNotBlank()) {
            fl.model = r.model
            fl.modelName = r.modelName
        }

        // A fix within 1e-4 degrees of 0,0 on both axes counts as no position.
        val pos = r.lat != null && r.lng != null && (abs(r.lat) > 1e-4 || abs(r.lng) > 1e-4)

        // latest-known identity / aggregates, captured at every state
        if (r.homeLat != null && r.homeLng != null) fl.home = r.homeLat to r.homeLng

        // Zero readings are skipped so the first non-zero value becomes the start figure.
        r.batteryPct?.takeIf { it > 0 }?.let {
            if (fl.batStart == null) fl.batStart = it
            fl.batEnd = it
        }
        r.batteryMv?.takeIf { it > 0 }?.let { mv ->
            val v = mv / 1000.0
            if (fl.vStart == null) fl.vStart = v
            fl.vEnd = v
        }
        // A 0.0 temperature is treated as no reading and never widens the range.
        r.batteryTempC?.takeIf { it != 0.0 }?.let {
            fl.tMin = minOf(fl.tMin ?: it, it)
            fl.tMax = maxOf(fl.tMax ?: it, it)
        }

        r.mode?.takeIf { it.isNotBlank() }?.let {
            fl.modes[it] = (fl.modes[it] ?: 0) + 1
        }

        if (r.flying) {
            fl.groundSinceMs = 0L
            fl.lastMs = r.atMs
            r.heightM?.let { fl.maxH = max(fl.maxH, it) }
            r.speedMs?.let { fl.maxV = max(fl.maxV, it) }

            if (pos) {
                val point = r.lat!! to r.lng!!
                if (fl.takeoff == null) fl.takeoff = point
                fl.landing = point
                // one track point + one distance sample per whole second
                val sec = (r.atMs - fl.startMs) / 1000
                if (sec != fl.lastPointSec) {
                    fl.track.lastOrNull()?.let {
                        // Distance is the sum of straight great-circle hops between kept points,
                        // so movement inside a second is not counted.
                        fl.distance += metres(it[0], it[1], point.first, point.second)
                    }
                    fl.track += doubleArrayOf(
                        point.first, point.second, r.heightM ?: 0.0,
                        (r.atMs - fl.startMs) / 1000.0, if (r.working) 1.0 else 0.0
                    )
                    fl.lastPointSec = sec
                }
            }
            return null
        } else if (pos && fl.track.isNotEmpty()) {
            fl.landing = r.lat!! to r.lng!! // close to where it finally set down
        }

        // not flying — while props still spin we're mid-landing / on the
        // ground, not done; once they stop, run out the grace window.
        if (r.motorsOn) {
            fl.groundSinceMs = 0L
            return null
        }
        if (fl.groundSinceMs == 0L) fl.groundSinceMs = r.atMs
        // Any flying reading also zeroes groundSinceMs, so a bounce back into the air keeps one
        // entry.
        return if (r.atMs - fl.groundSinceMs >= GROUND_MS) finish(fl) else null
    }

    /** Partial JSON of the flight in progress, or null when nothing is recording. */
    fun snapshot(): JSONObject? {
        // Builds JSON without closing, so recording continues.
        val fl = active ?: return null
        return toJson(fl, partial = true)
    }

    /** Close out whatever's recording and return its log if it qualifies. */
    fun close(): JSONObject? {
        val fl = active ?: return null
        return finish(fl)
    }

    private fun finish(fl: Flight): JSONObject? {
        // Cleared before the qualification check, so a flight that is too short or simulated is
        // dropped for good rather than kept open.
        active = null
        // lastMs only advances on flying readings, so ground grace and connection loss never count
        // as air time. Example: start 1,000 ms, last flying 5,500 ms gives 4.5 s, under MIN_AIR_S,
        // so no log.
        val airS = (fl.lastMs - fl.startMs) / 1000.0
        if (fl.simulated || airS < MIN_AIR_S) return null
        return toJson(fl, partial = false)
    }

    private fun toJson(fl: Flight, partial: Boolean): JSONObject {
        val j = JSONObject()
        j.put("v", 1)
        j.put("id", fl.id)
        j.put("started_at", iso(fl.startMs))
        j.put("ended_at", iso(fl.lastMs))
        // Milliseconds to tenths of a second. Example: 12,345 ms becomes 123 tenths, then 12.3.
        j.put("air_time_s", Math.round((fl.lastMs - fl.startMs) / 100.0) / 10.0)
        j.put("simulated", fl.simulated)
        if (partial) j.put("partial", true)

        j.put("aircraft", JSONObject()
            .put("sn", serials.aircraft)
            .put("model", fl.modelName.ifBlank { fl.model })
            .put("name", fl.modelName))

        j.put("rc_sn", serials.controller)

        j.put("battery", JSONObject()
            .put("sn", serials.battery)
            .putOpt("start_pct", fl.batStart).putOpt("end_pct", fl.batEnd)
            .putOpt("start_v", fl.vStart).putOpt("end_v", fl.vEnd)
            .putOpt("min_temp_c", fl.tMin).putOpt("max_temp_c", fl.tMax)
            .putOpt("cycles", batteryCycles))

        fun point(p: Pair<Double, Double>?) = p?.let {
            JSONObject().put("lat", it.first).put("lng", it.second)
        }
        point(fl.home)?.let { j.put("home", it) }
        point(fl.takeoff)?.let { j.put("takeoff", it) }
        point(fl.landing)?.let { j.put("landing", it) }

        j.put("max_height_m", Math.round(fl.maxH * 10) / 10.0)
        j.put("max_speed_ms", Math.round(fl.maxV * 10) / 10.0)
        j.put("distance_m", Math.round(fl.distance * 10) / 10.0)

        // top 8 flight modes by number of readings
        val modes = JSONObject()
        // The sort is stable, so modes with equal counts keep first-seen order from the
        // LinkedHashMap.
        fl.modes.entries.sortedByDescending { it.value }.take(8)
            .forEach { modes.put(it.key, it.value) }
        j.put("modes", modes)

        // Route and flight identity, only written when set.
        if (routeName.isNotBlank()) j.put("route_name", routeName)
        if (routeId.isNotBlank()) {
            j.put("route_id", routeId)
            // -1 means unset; waypoint bounds appear only alongside a route id.
            if (wpFirst >= 0) j.put("wp_first", wpFirst)
            if (wpLast >= 0) j.put("wp_last", wpLast)
        }
        if (flightToken.isNotBlank()) j.put("flight", flightToken)
        if (appVersion.isNotBlank()) j.put("app_version", appVersion)

        // [latDeg, lngDeg, altM, pastS, working] — coordinates to 7 decimals,
        // height and time to 0.1.
        val track = JSONArray()
        for (p in fl.track) {
            track.put(JSONArray()
                .put(roundCoordinate(p[0])).put(roundCoordinate(p[1]))
                .put(Math.round(p[2] * 10) / 10.0).put(Math.round(p[3] * 10) / 10.0).put(p[4].toInt()))
        }
        j.put("track", track)

        // Photo/video timestamps, only present when shots are watched.
        if (shotsWatched) {
            j.put("shots", ShotLog.toJson(fl.shots.shots, fl.startMs))
        }

        return j
    }
}
