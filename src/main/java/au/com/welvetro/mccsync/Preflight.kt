package au.com.welvetro.mccsync

import java.util.Locale
import kotlin.math.asin
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The pre-flight checklists: what must be true before a route, or a manual
 * flight, is flown, and what to fix when it isn't.
 */
object Preflight {

    /** Battery below this is not ok. */
    const val MIN_BATTERY = 40

    /** Separation from home beyond which we warn. */
    const val FAR_START_M = 2000.0

    /** DJI's signal-lost action, in words. */
    fun lostWords(dji: String?): String = when (dji) {
        null -> "--"
        "GOHOME" -> "Return To Home"
        "LANDING" -> "Land"
        "HOVER" -> "Hover"
        else -> dji
    }

    /** A typed distance, if it is a whole number inside the range. */
    fun distanceTyped(typed: String, range: IntRange?): Int? =
        typed.trim().toIntOrNull()?.takeIf { range == null || it in range }

    /**
     * The low/critical pair, in one place: critical 5 to 45, low above
     * critical, at least 10 and at most 50.
     */
    fun batteryWarnings(critical: Int, low: Int): Pair<Int, Int> {
        val crit = critical.coerceIn(BAT_LO, 45)
        return crit to low.coerceIn(maxOf(10, crit + 1), BAT_HI)
    }

    /** The slider's own floor. */
    const val BAT_LO = 5

    /** The top of the shared rail, in percent. */
    const val BAT_HI = 50

    /** Appended to rows the simulator lets through. */
    const val SIM_COMPASS_NOTE =
        "(Simulator: not blocking. Fix it before a real flight.)"

    /** Kept above the route's highest point for return home. */
    const val RTH_MARGIN_M = 5

    /** The lowest RTH height worth offering. */
    const val RTH_MIN_M = 20

    /** Leave the aircraft's own return-home height as it is. */
    const val RTH_KEEP = 0

    /** CASA's line: above it needs CASA's own approval. */
    const val CASA_HEIGHT_M = 120.0

    /** The GPS level counted as strong. */
    const val MIN_GPS_LEVEL = 4

    /** Great-circle distance in metres (haversine, mean Earth radius). */
    fun distanceM(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2) * sin(dLng / 2)
        // The radius 6371008.8 m is the mean Earth radius. `a` is clamped to 0..1 because rounding
        // can push it just past 1 for points nearly opposite each other, and asin would then give
        // NaN. For example, 0.01° of latitude apart gives about 1112 m.
        return 2 * 6371008.8 * asin(sqrt(a.coerceIn(0.0, 1.0)))
    }

    /** The return-home height for a route planned above take-off, null if the aircraft can't hold it. */
    fun returnHomeHeight(route: CockpitRoute, range: IntRange?): Int? {
        // The route's top, rounded up, plus the margin, never under RTH_MIN_M. For example, maxH
        // 37.2 gives 38 + 5 = 43, and maxH 10 gives 15, which is raised to 20.
        val rth = maxOf(RTH_MIN_M, ceil(route.maxH).toInt() + RTH_MARGIN_M)
        if (range == null || rth > range.last) return null
        // Below the aircraft's minimum the height is lifted to it. For example, a range of 30..500
        // with 20 gives 30. Above range.last it returns null instead.
        return maxOf(rth, range.first)
    }

    /**
     * The return-home height to send for this route: [RTH_KEEP] to leave the
     * aircraft's own, null when no height fits or an ASL route can't be
     * measured against the take-off point.
     */
    fun rthFor(route: CockpitRoute, s: AircraftState): Int? {
        if (route.ownFile == null || route.heightMode == "takeoff") {
            return returnHomeHeight(route, s.returnHomeHeightRange)
        }
        // This is an own file whose heights are not above take-off. When aboveTakeoff gives null,
        // ASL routes return null so the failure gets reported, and every other mode returns
        // RTH_KEEP so the aircraft keeps its own height. That matches the "stays as you set it"
        // rows in run.
        val a = Pilot2Routes.aboveTakeoff(route, takeoffAsl(s)) ?: return RTH_KEEP.takeIf {
            route.heightMode != "asl"
        }
        // a.second is the highest point above take-off. It gets the same margin and floor as
        // returnHomeHeight.
        val rth = maxOf(RTH_MIN_M, ceil(a.second).toInt() + RTH_MARGIN_M)
        val range = s.returnHomeHeightRange ?: return null
        return if (rth > range.last) null else maxOf(rth, range.first)
    }

    /**
     * The take-off point's height above sea level: the aircraft's ASL
     * reading less its height above take-off.
     */
    fun takeoffAsl(s: AircraftState): Double? {
        val asl = s.asl ?: return null
        // A missing altitude counts as 0, as if the aircraft sat on the take-off point. For
        // example, asl 152.0 and altitude 30.0 give 122.0.
        return asl - (s.altitude ?: 0.0)
    }

    /**
     * This gives the reason rthFor returned null: an ASL own file can't be measured without the
     * take-off height, and otherwise the height didn't fit.
     */
    fun rthWhyNot(route: CockpitRoute, s: AircraftState): String =
        if (route.ownFile != null && route.heightMode == "asl" && takeoffAsl(s) == null) {
            notChecked("The aircraft's height above sea level")
        } else {
            "The route is higher than this aircraft's return-home height allows."
        }

    /** What the cockpit shows in RTH's slot. */
    fun rthWord(rth: Int, s: AircraftState): String =
        if (rth == RTH_KEEP) "RTH left at ${s.returnHomeHeight ?: "--"} m" else "RTH $rth m"

    /** What flies the route, and, when nothing does, the reason to show the pilot. */
    fun aircraftFor(s: AircraftState): Pair<WpmlAircraft?, String> {
        val name = s.modelName.ifBlank { "this aircraft" }

        // This is checked first, so these models get this message rather than the generic one at
        // the end.
        if (s.model in WpmlAircraftTable.unpublished) {
            return null to ("DJI hasn't published the route file details for the $name yet, " +
                "so WelveTro Helm can't build its routes yet.")
        }

        // These models fly routes only with a listed payload, so the lookup takes the camera too.
        if (s.model == "M300" || s.model == "M350") {
            val acc = WpmlAircraftTable.forModel(s.model, s.zenmuse)
            return acc to if (acc == null)
                "Fit a Zenmuse H20, H20T, H20N, H30 or H30T on the front left mount " +
                    "to fly routes from WelveTro Helm."
            else ""
        }
        // An M400 takes the payload lookup only when flown() says so. Otherwise it falls through
        // to the plain model lookup.
        if (s.model == "M400" && WpmlAircraftTable.flown(s.model)) {
            val acc = WpmlAircraftTable.forModel(s.model, s.zenmuse)
            return acc to if (acc == null)
                "Fit a Zenmuse H30 or H30T on the main mount to fly routes from WelveTro Helm."
            else ""
        }
        val acc = WpmlAircraftTable.forModel(s.model)
        // An empty string means there is no reason to show.
        return acc to if (acc == null) "WelveTro Helm can't fly routes on $name." else ""
    }

    /**
     * The checklist for flying [route] on the aircraft in [s]; [hw] formats
     * heights, the cockpit's own format when null.
     */
    fun run(
        s: AircraftState,
        route: CockpitRoute,
        hw: ((Double) -> String)? = null,
    ): List<Check> {
        val height = hw ?: FlightHud::height

        // When disconnected, nothing else can be read, so this single row is the whole list.
        if (!s.connected) {
            return listOf(
                Check(false, "Connect the aircraft: turn it on with this controller, " +
                    "and close DJI Fly and DJI Pilot 2.")
            )
        }
        val out = mutableListOf<Check>()
        out += Check(true, "${s.modelName.ifBlank { "Aircraft" }} connected")

        // The route file has to match the aircraft and camera, so wait until both are known.
        if (s.modelPending) {
            out += Check(false,
                "Checking which aircraft and camera this is, so the route " +
                    "file matches it.")
        } else {
            val (acc, why) = aircraftFor(s)
            val because = route.ownFile?.let { Pilot2Routes.block(route, acc) }
            // A missing aircraft outranks the file's own block reason in this first row.
            out += when {
                acc == null -> Check(false, why)
                because != null -> Check(false, because)
                route.ownFile != null ->
                    Check(true, "DJI Pilot 2's own route file, made for the ${acc.name}")
                else -> Check(true, "Route file made for the ${acc.name}")
            }
            // When no aircraft fits and the own file is also blocked, the when above only shows
            // the first reason, so this adds the second as its own row.
            if (acc == null && because != null) out += Check(false, because)

            if (route.ownFile != null) Pilot2Routes.pointSpeeds(route)?.let { (lo, hi) ->
                out += Check(true,
                    "Speed changes along the route, " +
                    "${WpmlRules.kmh(lo)} to ${WpmlRules.kmh(hi)} km/h, as set in DJI Pilot 2.",
                    blocking = false)
            }
        }

        when (s.missionState) {
            MissionState.NOT_SUPPORTED ->
                out += Check(false, "This aircraft doesn't fly DJI route files.")
            MissionState.UPLOADING, MissionState.PREPARING, MissionState.ENTER_WAYLINE,
            MissionState.EXECUTING, MissionState.INTERRUPTED, MissionState.RECOVERING ->
                out += Check(false, "A route is already running on the aircraft. Stop it first.")
            else -> { }
        }

        out += if (s.gpsLevel >= 4) Check(true, "GPS strong (${s.gpsSatellites} satellites)")
        else Check(false, "Wait for a strong GPS signal (level ${s.gpsLevel} of 5).")
        out += if (s.homeSet) Check(true, "Home point recorded")
        else Check(false, "Wait until the home point is recorded.")
        // In the simulator a failing sensor is a note, not a wall.
        out += sensorCheck(s.compass, "Compass").let {
            // Only a sensor that was read and failed is softened in the simulator. A sensor not
            // yet read (null) keeps its normal row.
            if (s.simulator && !it.ok && s.compass != null)
                Check(false, "${it.text} $SIM_COMPASS_NOTE", blocking = false)
            else it
        }
        out += sensorCheck(s.imu, "IMU").let {
            if (s.simulator && !it.ok && s.imu != null)
                Check(false, "${it.text} $SIM_COMPASS_NOTE", blocking = false)
            else it
        }

        // Health warnings; serious ones block, except in the simulator.
        HealthWarning.sorted(s.health).forEach { w ->
            val serious = w.serious()
            // Serious warnings stop blocking only in the simulator. Non-serious ones never block.
            out += if (serious && s.simulator) {
                Check(false, "${w.text()} $SIM_COMPASS_NOTE", blocking = false)
            } else {
                Check(false, w.text(), blocking = serious)
            }
        }

        val battery = s.batteryPercent
        // A low battery only warns, and exactly MIN_BATTERY passes.
        out += if (battery == null) Check(false, notChecked("Battery"))
        else if (battery < MIN_BATTERY) Check(false, "Battery $battery %", blocking = false)
        else Check(true, "Battery $battery %")

        // The route as it will be flown on this aircraft, for a route file Helm builds.
        val acc = if (s.modelPending || route.ownFile != null) null
            else aircraftFor(s).first
        val eff = acc?.let { WpmlRules.forAircraft(route, it) }
        eff?.let { WpmlRules.slowedLine(it, route.speed) }?.let {
            out += Check(true, it, blocking = false)
        }
        // Falls back to the planned minutes when no effective route was built.
        val forMin = eff?.route?.minutes ?: route.minutes
        // A zero or negative time gives no row. Anything under a minute shows as 1, for example
        // 0.3 → "1 min".
        if (forMin > 0) out += Check(true,
            "The route takes about ${forMin.roundToInt().coerceAtLeast(1)} min.",
            blocking = false)

        // Measured from the aircraft itself until the home point is recorded.
        val first = route.points.first()
        val home = s.homeLat ?: s.lat
        val homeLng = s.homeLng ?: s.lng
        if (home != null && homeLng != null) {
            val d = distanceM(home, homeLng, first.lat, first.lng)
            // Locale.ROOT keeps the decimal point a dot in every locale, for example 2340 m → "2.3
            // km".
            if (d > FAR_START_M) out += Check(false,
                "The route starts ${"%.1f".format(Locale.ROOT, d / 1000)} km from the home " +
                    "point. Check the aircraft can reach it and you can see it.",
                blocking = false)
        }

        // DJI Pilot 2's own file keeps its own heights: say what they are.
        if (route.ownFile != null && route.heightMode != "takeoff") {
            val lo = route.points.minOf { it.h }
            val hi = route.points.maxOf { it.h }
            // If both ends round to the same whole metre, only the low end is shown. For example,
            // 99.6 and 100.4 both round to 100.
            val span: (Double, Double, String) -> String = { l, h, unit ->
                val r = Math.round(l) to Math.round(h)
                if (r.first == r.second) "${height(l)} $unit" else "${height(l)} to ${height(h)} $unit"
            }
            when (route.heightMode) {
                "asl" -> {
                    out += Check(true,
                        "Heights above sea level, as set in DJI Pilot 2: " +
                            "${span(lo, hi, "ASL")} (EGM96)", blocking = false)
                    val alt = takeoffAsl(s)
                    val a = Pilot2Routes.aboveTakeoff(route, alt)
                    if (alt != null && a != null) {
                        out += Check(true,
                            "The take-off point is about ${height(alt)} ASL " +
                                "(the aircraft's reading).", blocking = false)
                        // Negative means below take-off. The depth is shown as a positive height.
                        if (a.first < 0) out += Check(false,
                            "The route's lowest point is ${height(-a.first)} BELOW the" +
                                " take-off point. Check the ground there.", blocking = false)
                        val top = a.second
                        // This passes at exactly 120 m and never blocks.
                        out += Check(top <= CASA_HEIGHT_M,
                            "Highest point about ${height(top)} above the take-off" +
                                " point${if (top > CASA_HEIGHT_M)
                                    ": over 120 m needs CASA approval." else "."}",
                            blocking = false)
                    } else {
                        out += Check(false, notChecked("The aircraft's height above sea level"))
                    }
                }
                "agl" -> {
                    out += Check(true,
                        "Real-time follow, as set in DJI Pilot 2: the aircraft" +
                            " holds ${span(lo, hi, "AGL")} above the ground under it.",
                        blocking = false)
                    if (hi > CASA_HEIGHT_M) out += Check(false,
                        "${height(hi)} AGL: over 120 m needs CASA approval.",
                        blocking = false)
                    val rth = s.returnHomeHeight?.let { height(it.toDouble()) } ?: "--"
                    out += Check(false,
                        "Return home height stays as you set it ($rth above the " +
                            "take-off point): this route follows the ground, so set " +
                            "it above the highest ground on the route.", blocking = false)
                }
                else -> {
                    out += Check(true,
                        "Heights as set in DJI Pilot 2: " +
                            "${span(lo, hi, "above the WGS84 ellipsoid")}. This file" +
                            " doesn't give them above sea level.", blocking = false)
                    val rth = s.returnHomeHeight?.let { height(it.toDouble()) } ?: "--"
                    out += Check(false,
                        "Return home height stays as you set it ($rth above the " +
                            "take-off point): Helm can't work out this route's height " +
                            "above the take-off point.", blocking = false)
                }
            }
        } else if (route.asl()) {
            // EGM96 is shown when the route names no datum.
            val datum = route.datum ?: "EGM96"
            out += Check(true,
                "Heights above sea level (ASL, $datum): highest point " +
                    "${height(route.maxH)} ASL", blocking = false)
            route.maxAboveGround()?.let { above ->
                out += Check(above <= CASA_HEIGHT_M,
                    "About ${height(above)} above the take-off ground" +
                        " (${height(route.aslGround!!)} ASL)${if (above > CASA_HEIGHT_M)
                            ": over 120 m needs CASA approval." else ""}",
                    blocking = false)
            }
            // ASL routes that Helm builds get this row whatever the rows above say.
            out += Check(false, "Helm can't fly routes planned above sea" +
                " level yet: fly this one with DJI Pilot 2, or plan it above take-off.")
        } else if (route.maxH > CASA_HEIGHT_M) {
            // Without a formatter, this shows whole metres rather than the cockpit's format.
            val high = if (hw == null) "${route.maxH.roundToInt()} m" else height(route.maxH)
            out += Check(false,
                "Highest point $high: over 120 m needs CASA approval.",
                blocking = false)
        }
        // The height a safe-height route climbs to before it turns for the route.
        route.safeHeight?.let { hi ->
            if (hi > CASA_HEIGHT_M) {
                val high = if (hw == null) "${hi.roundToInt()} m" else height(hi)
                out += Check(false,
                    "Safe take-off height $high: over 120 m needs CASA approval.",
                    blocking = false)
            }
        }
        val freeMb = s.sdFreeMb
        when {
            // With photos to take, this row keeps Check's default blocking. With none, it is only
            // a warning.
            s.sdInserted == false -> out += if (route.photos > 0)
                Check(false,
                    "No SD card in the aircraft. Put one in for this route's ${route.photos} photos.")
            else Check(false, "No SD card in the aircraft.", blocking = false)
            // This assumes 20 MB a photo, held as a Long so a large photo count can't overflow
            // Int. For example, 150 photos need 3000 MB, so 2500 MB free warns.
            s.sdInserted != null && freeMb != null && route.photos > 0 &&
                freeMb < route.photos * 20L -> out += Check(false,
                "The SD card may fill up: ${space(freeMb)} free for" +
                    " ${route.photos} photos.", blocking = false)
            s.sdInserted != null && freeMb != null ->
                out += Check(true, "SD card: ${space(freeMb)} free")
            else -> out += Check(false, notChecked("SD card"))
        }
        // Unknown limits can't be compared, so they get their own row.
        val limit = s.returnHomeHeightRange
        if (limit == null) {
            out += Check(false, notChecked("Return-home height limits"))
        } else if (rthFor(route, s) == null &&
            (route.ownFile == null || route.heightMode != "asl" ||
                takeoffAsl(s) != null)) {
            // An ASL own file without the take-off height is reported by its own row instead.
            val last = limit.last
            out += Check(false,
                "The route's highest point is above the most this aircraft " +
                    "allows for return home " +
                    "(${if (hw == null) "$last m" else height(last.toDouble())}).")
        }
        return out
    }

    fun notChecked(what: String) = "$what not checked yet. Waiting for the aircraft."

    /** Whole GB from a thousand MB up, MB below it. */
    fun space(mb: Long): String =
        if (mb >= 1000L) "${Math.round(mb / 1000.0)} GB" else "$mb MB"

    /** One decimal of GB from 1024 MB up, MB below it. */
    fun storageText(mb: Long): String =
        if (mb >= 1_024) "%.1f GB".format(Locale.ROOT, mb / 1_024.0) else "$mb MB"

    private fun sensorCheck(v: Sensor?, what: String): Check = when {
        v == null -> Check(false, notChecked(what))
        v.ok -> Check(true, "$what healthy")
        else -> Check(false, v.problem)
    }

    /** True if anything in the list stops the flight. */
    fun blocked(checks: List<Check>): Boolean = checks.any { !it.ok && it.blocking }

    /**
     * The next whole number up or down, forced to be a new one of at least 1;
     * null otherwise or without a number to step from.
     */
    fun alertStep(now: Double?, dir: Int): Double? {
        now ?: return null
        // Rounding lets a fractional value step to a whole one. For example, 3.6 with dir -1 gives
        // round(2.6) = 3. At 1.0 with dir -1 the result is 0, which is rejected.
        val next = Math.round(now + dir).toDouble()
        return next.takeIf { it >= 1 && it != now }
    }

    /**
     * One step for a setting, held inside the range when there is one. Null
     * without a number to step from, or when the step goes nowhere or below 1.
     */
    fun stepTo(now: Int?, range: IntRange?, by: Int): Int? {
        now ?: return null
        // At the edge of the range the clamp gives back `now`, and the check below rejects it. For
        // example, 50 in 5..50 with by +1 gives null.
        val next = if (range == null) now + by else (now + by).coerceIn(range.first, range.last)
        // Results of zero or below are rejected even when the range would allow them.
        return next.takeIf { it > 0 && it != now }
    }

    /** A height in the pilot's units, whole metres or feet. */
    fun heightShort(m: Double): String =
        if (Units.heightIsMetres(Units.kind("height"))) "${Math.round(m)} m"
        else "${Math.round(m / 0.3048)} ft"

    /** The health slot's word and its level: 0 normal, 1 notice or not connected, 2 warning. */
    fun hmsWord(s: AircraftState): Pair<String, Int> {
        // Disconnected shows as a notice level, not a warning.
        if (!s.connected) return "--" to 1
        val serious = s.health.count { it.serious() }
        return when {
            // The plural is used only above one.
            serious > 0 -> "$serious warning${if (serious <= 1) "" else "s"}" to 2
            s.health.isNotEmpty() ->
                "${s.health.size} notice${if (s.health.size <= 1) "" else "s"}" to 1
            else -> "Normal" to 0
        }
    }

    /** The checklist for a manual flight; only serious health warnings block. */
    fun manual(
        s: AircraftState,
        lim: FlightLimits?,
        hw: ((Double) -> String)? = null,
    ): List<Check> {
        // Unlike run, being disconnected doesn't block a manual flight.
        if (!s.connected) {
            return listOf(
                Check(false, "Connect the aircraft: turn it on with this controller, " +
                    "and close DJI Fly and DJI Pilot 2.", blocking = false)
            )
        }
        val out = mutableListOf<Check>()
        out += Check(true, "${s.modelName.ifBlank { "Aircraft" }} connected")
        out += if (s.gpsLevel >= MIN_GPS_LEVEL) Check(true, "GPS strong (${s.gpsSatellites} satellites)")
        else Check(false,
            "GPS weak (level ${s.gpsLevel} of 5, ${s.gpsSatellites} satellites): " +
                "wait before flying beyond sight.", blocking = false)
        out += if (s.homeSet) Check(true, "Home point recorded")
        else Check(false, "Home point not recorded yet: return home has nowhere to go.",
            blocking = false)
        // In a manual flight, sensor faults warn but never block.
        out += sensorCheck(s.compass, "Compass").copy(blocking = false)
        out += sensorCheck(s.imu, "IMU").copy(blocking = false)
        HealthWarning.sorted(s.health).forEach { w ->
            out += Check(false, w.text(), blocking = w.serious())
        }
        val battery = s.batteryPercent
        out += if (battery == null) Check(false, notChecked("Battery"), blocking = false)
        else if (battery < MIN_BATTERY) Check(false, "Battery $battery %", blocking = false)
        else Check(true, "Battery $battery %")
        out += when (s.sdInserted) {
            true -> Check(true, "Card in the camera")
            false -> Check(false, "No card in the camera: photos and video won't be saved.",
                blocking = false)
            null -> Check(false, notChecked("Camera card"), blocking = false)
        }
        if (s.avoidance?.off() == true) {
            out += Check(false, "Obstacle avoidance is off.", blocking = false)
        }
        val overCasa = " - over 120 m needs CASA approval"
        // The limits read for this flight take precedence over the state's own reading.
        val rth = lim?.rth ?: s.returnHomeHeight
        if (rth != null) {
            val shown = hw?.invoke(rth.toDouble()) ?: "$rth m"
            // A height of exactly 120 m passes.
            out += Check(rth <= 120,
                "Return home height $shown${if (rth > 120) overCasa else ""}",
                blocking = false)
        }
        lim?.maxAlt?.let { maxAlt ->
            val shown = hw?.invoke(maxAlt.toDouble()) ?: "$maxAlt m"
            out += Check(maxAlt <= 120,
                "Max altitude $shown${if (maxAlt <= 120) "" else overCasa}",
                blocking = false)
        }
        lim?.lost?.let { lost ->
            out += Check(true, "Signal lost: ${FlightHud.lostText(lost)}")
        }
        return out
    }

    /** Whether enough has come in from the aircraft to show the checklist. */
    fun readyToShow(
        gotState: Boolean,
        gotSensing: Boolean,
        gotAlerts: Boolean,
        connected: Boolean,
        limitsIn: Boolean,
        stickModeIn: Boolean,
    ): Boolean = gotState && gotSensing && gotAlerts && (!connected || limitsIn && stickModeIn)

    /** A percentage setting: its name, current value, range and setter. */
    data class Pct(
        val name: String,
        val now: Int?,
        val lo: Int,
        val hi: Int,
        val set: (Int) -> Unit,
    )
}
