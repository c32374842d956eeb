/*
 * Turns aircraft telemetry, enum-style names and settings into short display texts and numbers for
 * the flight screen. It also works out screen helpers such as angles relative to the nose, stepper
 * values, zoom rail positions and button states. The methods hold no state of their own. Unit
 * choices are read from Units.kind on each call, so a changed setting shows on the next format.
 * Speed, climb and wind all go through speedKmh, which builds every unit variant from km/h and
 * picks one. Most methods return "--" or null for missing input instead of throwing.
 */
package au.com.welvetro.mccsync

import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

object FlightHud {

    /**
     * Returned for null by bandText and lostText; the other methods write the same "--" text
     * directly.
     */
    const val NO_VALUE: String = "--"

    const val WIND_DIRECTION_IS_FROM: Boolean = true

    private fun formatOneDecimal(v: Double): String = java.lang.String.format(java.util.Locale.ROOT, "%.1f", v)

    /**
     * Rounds in two steps, first to one decimal as text and then to an integer, so whole numbers
     * agree with the one-decimal text. For example, 2.46 becomes "2.5" and then 3, where rounding
     * 2.46 directly would give 2.
     */
    fun whole(v: Double): Int = formatOneDecimal(v).toDouble().roundToInt()

    fun altText(st: AircraftState): String {
        // Altitude follows the height unit setting; a null altitude shows "--".
        return height(st.altitude)
    }

    fun height(m: Double?): String {
        if (m == null) return "--"
        // "ft_m" shows feet first and then metres; any other kind, including an unrecognised one,
        // gives feet alone. For example, 100 m is 328.08 ft, shown as "328 ft".
        return when (Units.kind("height")) {
            "m" -> "${formatOneDecimal(m)} m"
            "ft_m" -> "${whole(m / 0.3048)} ft / ${formatOneDecimal(m)} m"
            else -> "${whole(m / 0.3048)} ft"
        }
    }

    fun speed(ms: Double?): String {
        if (ms == null) return "--"
        // Converts m/s to km/h because speedKmh derives every unit from km/h. For example, 10 m/s
        // is 36 km/h, shown as 19 kt (36 / 1.852 = 19.44).
        return speedKmh(ms * 3.6, "")
    }

    /**
     * The sign is placed before each unit's number, so climb can show direction while passing only
     * the size of the rate.
     */
    private fun speedKmh(kmh: Double, sign: String): String {
        val kt = "$sign${whole(kmh / 1.852)} kt"
        val kph = "$sign${whole(kmh)} km/h"
        val mph = "$sign${whole(kmh / 1.609344)} mph"
        // An unrecognised kind falls to knots with km/h; "ms" converts back from km/h and keeps
        // one decimal.
        return when (Units.kind("speed")) {
            "kmh" -> kph
            "mph" -> mph
            "kt_mph" -> "$kt / $mph"
            "ms" -> "$sign${formatOneDecimal(kmh / 3.6)} m/s"
            else -> "$kt / $kph"
        }
    }

    fun climb(ms: Double?): String {
        if (ms == null) return "--"
        val kmh = ms * 3.6
        // The sign comes from the rounded km/h value. A rate of 0.1 m/s is 0.36 km/h, which rounds
        // to 0, so it shows no sign.
        val sign = when {
            kmh.roundToInt() > 0 -> "+"
            kmh.roundToInt() < 0 -> "-"
            else -> ""
        }
        // abs makes the number positive, so the minus appears only once, through sign.
        return speedKmh(abs(kmh), sign)
    }

    /**
     * kind defaults to the current distance setting, but a caller can pass another kind to format
     * in a different unit.
     */
    fun distance(m: Double?, kind: String = Units.kind("distance")): String {
        if (m == null) return "--"
        // Imperial shows feet below one mile (5280 ft), then miles to two decimals. For example,
        // 2000 m is 6561.7 ft, which is shown as "1.24 mi".
        if (Units.distanceImperial(kind)) {
            val ft = m / 0.3048
            return if (ft < 5280) "${ft.roundToInt()} ft"
            else "${java.lang.String.format(java.util.Locale.ROOT, "%.2f", m / 1609.344)} mi"
        }
        // "nm" switches to nautical miles at 1852 m and shows shorter distances in feet. Any other
        // kind is metric: metres under 1000, then km to two decimals.
        return if (kind == "nm") {
            if (m >= 1852) "${java.lang.String.format(java.util.Locale.ROOT, "%.2f", m / 1852)} NM"
            else "${(m / 0.3048).roundToInt()} ft"
        } else {
            if (m < 1000) "${m.roundToInt()} m" else "${java.lang.String.format(java.util.Locale.ROOT, "%.2f", m / 1000.0)} km"
        }
    }

    /**
     * Moves a value by dir in half-unit steps below 2 and whole steps from there up. For example,
     * now 2.0 with dir -1 gives 2 - 0.5 = 1.5, which is below 2, so the step is 0.5 and the result
     * is 1.5. Now 3.0 with dir +1 steps by 1 to 4.0.
     */
    fun intervalStep(now: Double?, dir: Int, min: Double?, max: Double?): Double? {
        if (now == null) return null
        val step = if (now + dir * 0.5 < 2) 0.5 else 1.0
        // Snaps the result to the nearest half. For example, 2.3 stepped up by 1 gives 3.3,
        // doubled 6.6, rounded 7, halved 3.5.
        val next = Math.round((now + dir * step) * 2) / 2.0
        // The 1e-9 tolerance lets a value equal to a bound pass despite floating error. A result
        // out of range returns null, so the caller keeps the old value.
        if (min != null && next < min - 1e-9) return null
        if (max != null && next > max + 1e-9) return null
        // Zero or negative results are refused with null.
        return if (next > 0) next else null
    }

    fun secondsText(s: Double?): String {
        if (s == null) return "--"
        // Whole seconds drop the decimal: 3.0 gives "3 s" and 2.5 gives "2.5 s".
        return if (s % 1.0 == 0.0) "${s.toInt()} s" else java.lang.String.format(java.util.Locale.ROOT, "%.1f s", s)
    }

    /**
     * Maps a level name to 0..5 bars. "LEVEL_3" gives 3, "LEVEL_9" is clamped to 5, and a name
     * whose rest is not a number gives null.
     */
    fun lteBars(level: String?): Int? {
        if (level == "NO_SIGNAL") return 0
        if (level == null || level == "UNKNOWN") return null
        return level.removePrefix("LEVEL_").toIntOrNull()?.coerceIn(0, 5)
    }

    fun lteUsable(s: LteState?): Boolean {
        // Only the two dongle flags are checked here; the SIM and phone-check conditions appear
        // only in lteWhyNot.
        return s != null && s.aircraftDongle && s.rcDongle
    }

    /**
     * The checks run in order, so the first missing piece is the one reported. A SIM counts as
     * missing only when its flag is exactly false; null passes.
     */
    fun lteWhyNot(s: LteState): String? = when {
        !s.aircraftDongle -> "Mobile data needs a DJI Cellular Dongle on the aircraft too."
        !s.rcDongle -> "Mobile data needs a DJI Cellular Dongle on the controller too."
        s.aircraftSim == false || s.rcSim == false -> "Put a SIM card in each DJI Cellular Dongle."
        s.authNeeded -> "DJI asks for a phone check before mobile data can be used. Do it once in DJI Pilot 2."
        else -> null
    }

    fun rtkText(r: RtkState): String {
        // Only an explicit false shows "RTK off"; a null enabled flag falls through to the service
        // state.
        if (r.enabled == false) return "RTK off"
        // A service name not listed below is shown lowercased with spaces, so "NEW_STATE" reads
        // "new state".
        return when (val service = r.service) {
            // No service state, or a live one: show the fix.
            null, "TRANSMITTING", "READY", "RTCM_NORMAL", "RTCM_CONNECTED" -> when (r.fix) {
                "FIXED_POINT" -> "RTK fixed"
                "FLOAT" -> "RTK float (not fixed yet)"
                "SINGLE_POINT" -> "GNSS only (no RTK correction yet)"
                else -> "waiting for RTK"
            }
            "RTCM_CONNECTING", "CONNECTING" -> "connecting to the caster"
            "SERVER_NOT_REACHABLE" -> "can't reach the caster"
            "NETWORK_NOT_REACHABLE" -> "no internet on the controller"
            "RTCM_AUTH_FAILED", "LOGIN_FAILURE", "ACCOUNT_ERROR" -> "the caster refused the login"
            "AIRCRAFT_DISCONNECTED" -> "aircraft not connected"
            "DISCONNECTED", "DISABLED" -> "network RTK stopped"
            else -> service.lowercase().replace('_', ' ')
        }
    }

    /**
     * Band names not listed are shown as they are.
     */
    fun bandText(n: String?): String = when (n) {
        null -> NO_VALUE
        "BAND_2_DOT_4G" -> "2.4 GHz"
        "BAND_5_DOT_7G" -> "5.7 GHz"
        "BAND_5_DOT_8G" -> "5.8 GHz"
        "BAND_5_DOT_2G" -> "5.2 GHz"
        "BAND_1_DOT_4G" -> "1.4 GHz"
        "BAND_SUB_2G" -> "Sub-2 GHz"
        "BAND_MULTI" -> "Dual-band"
        else -> n
    }

    /**
     * Keeps the part before the first " / ", so "19 kt / 36 km/h" gives "19 kt"; text without that
     * separator is returned whole.
     */
    fun primary(s: String): String = s.substringBefore(" / ")

    fun gimbal(deg: Double?): String = if (deg == null) "--" else "${deg.roundToInt()}\u00B0"

    fun battery(p: Int?): String = if (p == null) "--" else "$p %"
    // Whole numbers unless the ratio is genuinely in between.
    fun zoom(r: Double?): String =
        if (r == null) "--" else
            (if (abs(r - r.roundToInt()) < 0.05) "${r.roundToInt()}" else formatOneDecimal(r)) + "x"

    fun wind(dms: Int?): String {
        if (dms == null) return "--"
        // dms * 0.36 equals dms / 10 * 3.6, so the value is treated as tenths of a metre per
        // second: 50 becomes 18 km/h.
        val kmh = dms * 0.36
        return speedKmh(kmh, "")
    }

    fun windFrom(name: String?): String? {
        if (name == null) return null
        if (name == "WINDLESS") return "calm"
        // Shortens a direction name to its initials, so "NORTH_EAST" gives "NE"; "WINDLESS" reads
        // "calm".
        return name.split('_').joinToString("") { it.take(1) }
    }

    /**
     * Unlisted names, WINDLESS among them, give null, so there is no arrow angle.
     */
    fun windDeg(name: String?): Double? = when (name) {
        "NORTH" -> 0.0;  "NORTH_EAST" -> 45.0; "EAST" -> 90.0;  "SOUTH_EAST" -> 135.0
        "SOUTH" -> 180.0; "SOUTH_WEST" -> 225.0; "WEST" -> 270.0; "NORTH_WEST" -> 315.0
        else -> null
    }

    /**
     * LEVEL_2 uses the same colour value that barColor uses for red; null and any other level get
     * the value barColor uses for white.
     */
    fun windColor(level: String?): Int = when (level) {
        "LEVEL_1" -> 0xFFF97316.toInt(); "LEVEL_2" -> 0xFFEF4444.toInt(); else -> 0xFFFFFFFF.toInt()
    }

    fun obstacleText(m: Double?): String = if (m == null) "--" else "${String.format(Locale.ROOT, "%.1f", m)} m"

    fun shutterText(name: String?): String {
        if (name == null || name == "UNKNOWN") return "--"
        if (name == "SHUTTER_SPEED_AUTO") return "Auto"
        // After the prefix is removed and DOT becomes a point, a leading "1_" marks a fraction.
        // "SHUTTER_SPEED1_1000" gives "1/1000", and "SHUTTER_SPEED2DOT5" gives 2.5 with a seconds
        // mark.
        val s = name.removePrefix("SHUTTER_SPEED").replace("DOT", ".")
        return if (s.startsWith("1_")) "1/" + s.substring(2) else "${s}\""
    }

    fun apertureText(name: String?): String {
        if (name == null || name == "UNKNOWN") return "--"
        if (name == "F_AUTO") return "Auto"
        // "F2_8" gives "f/2.8".
        return "f/" + name.removePrefix("F").replace('_', '.')
    }

    fun evText(name: String?): String {
        if (name == null || name == "UNKNOWN" || name == "FIXED") return "--"
        // Matches names such as "NEG_1P3EV", which gives "-1.3", and "POS_0P7EV", which gives
        // "+0.7". Only one digit after P is accepted.
        val m = Regex("""^(NEG|POS)_([0-9]+)P([0-9])EV$""").find(name)
        if (m != null) {
            val (sign, whole, tenth) = m.destructured
            return "${if (sign == "NEG") "-" else "+"}$whole.$tenth"
        }
        // The zero step has no P part, so it is matched on its own; any other unmatched name shows
        // "--".
        return if (name == "NEG_0EV") "0" else "--"
    }

    /**
     * An ISO of zero or below counts as no value.
     */
    fun isoText(iso: Int?): String = if (iso == null || iso <= 0) "--" else "$iso"

    fun minSec(s: Int?): String =
        if (s == null || s < 0) "--" else "%d:%02d".format(java.util.Locale.ROOT, s / 60, s % 60)

    fun voltage(mv: Int?): String =
        if (mv == null || mv <= 0) "--" else "%.1f V".format(java.util.Locale.ROOT, mv / 1000.0)

    fun temperature(c: Double?): String {
        if (c == null) return "--"
        // Converts to Fahrenheit before rounding: 20 °C gives 68 °F.
        return if (Units.tempIsF(Units.kind("temp"))) {
            "${(c * 9 / 5 + 32).roundToInt()} \u00B0F"
        } else {
            "${c.roundToInt()} \u00B0C"
        }
    }

    fun positionText(st: AircraftState): String {
        // A disconnected aircraft shows "GPS --". When RTK is on, the line shows the fix and the
        // RTK satellite count, otherwise the GPS satellite count.
        if (!st.connected) return "GPS --"
        return if (st.rtkEnabled == true) {
            val fix = when (val rtkFix = st.rtkFix) {
                null -> "no fix"
                "FIXED_POINT" -> "FIX"
                "FLOAT" -> "FLOAT"
                "SINGLE_POINT" -> "single"
                "NONE" -> "no fix"
                else -> rtkFix.lowercase()
            }
            "RTK $fix ${st.rtkSatellites ?: "--"}"
        } else {
            "GPS ${st.gpsSatellites}"
        }
    }

    /**
     * Uses 20-point bands: 79 gives 4 bars, 1 gives 1 bar, and 0, a negative value or null gives 0
     * bars.
     */
    fun bars(q: Int?): Int {
        if (q == null || q <= 0) return 0
        return when {
            q >= 80 -> 5
            q >= 60 -> 4
            q >= 40 -> 3
            q >= 20 -> 2
            else -> 1
        }
    }

    fun linkText(up: Int?, down: Int?): String {
        val u = up?.toString() ?: "--"
        val d = down?.toString() ?: "--"
        // Up value, then down value; a missing side shows "--".
        return "\u2191$u \u2193$d"
    }

    fun avoidanceText(a: Avoidance?): String = when {
        a == null -> "--"
        // off() is checked before type, so a switched-off setting reads "Off" whatever its type.
        a.off() -> "Off"
        a.type == "BYPASS" -> "Avoid"
        a.type == "BRAKE" -> "Brake"
        else -> "--"
    }

    fun storageText(st: AircraftState): String {
        // Only an explicit false shows "No card"; a null flag moves on to the time or photo count.
        if (st.sdInserted == false) return "No card"
        // A null or false videoMode counts as photo mode. Video time shows hours and minutes from
        // 3600 s up: 5400 gives "1h 30m" and 1800 gives "30m".
        if (st.videoMode == true) {
            st.videoLeftS?.let { s ->
                return if (s >= 3600) "${s / 3600}h ${(s % 3600) / 60}m" else "${s / 60}m"
            }
        } else {
            st.photosLeft?.let { return "$it" }
        }
        return "--"
    }

    fun degrees(v: Double?): String = if (v == null) "--" else "${v.roundToInt()}\u00B0"

    /**
     * Null means no laser is fitted, so the caller can hide the field; a zero or negative reading
     * shows "--". The default unit kind comes from InstrumentUnits, not Units.
     */
    fun laserText(st: AircraftState, kind: String = InstrumentUnits.kind("height")): String? {
        if (!st.hasLaser) return null
        val m = st.laserM
        return if (m == null || m <= 0) "--" else "${ChecklistUnits.alertNum(m, kind)} ${ChecklistUnits.heightUnit(kind)}"
    }

    /**
     * Initial great-circle bearing from point 1 to point 2, clockwise from north. atan2 gives
     * -180..180, and adding 360 then taking % 360 folds that into 0..360. For example, a point due
     * east on the equator gives 90.
     */
    fun bearing(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val p1 = Math.toRadians(lat1)
        val p2 = Math.toRadians(lat2)
        val d = Math.toRadians(lng2 - lng1)
        val y = Math.sin(d) * Math.cos(p2)
        val x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(d)
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360
    }

    /**
     * Subtracts the heading from the home bearing to place home relative to the nose: a bearing of
     * 90 with a heading of 30 gives 60. The double modulo fixes negatives: 10 - 350 = -340, which
     * becomes 20.
     */
    fun homeOnCompass(st: AircraftState): Double? {
        val h = st.heading ?: return null
        val lat = st.lat ?: return null
        val lng = st.lng ?: return null
        val hlat = st.homeLat ?: return null
        val hlng = st.homeLng ?: return null
        // Both positions must pass DjiGeo.available before any bearing is computed.
        if (!DjiGeo.available(lat, lng) || !DjiGeo.available(hlat, hlng)) return null
        // Below about a metre the bearing is noise.
        if (Preflight.distanceM(lat, lng, hlat, hlng) < 1.0) return null
        return ((bearing(lat, lng, hlat, hlng) - h) % 360 + 360) % 360
    }

    // Bearing from the aircraft to a point, relative to the nose. The same sum as
    // homeOnCompass with the given point instead of home.
    fun onCompass(st: AircraftState, lat: Double?, lng: Double?): Double? {
        val h = st.heading ?: return null
        val alat = st.lat ?: return null
        val alng = st.lng ?: return null
        if (lat == null || lng == null) return null
        if (!DjiGeo.available(alat, alng) || !DjiGeo.available(lat, lng)) return null
        // A point closer than one metre gives null, as in homeOnCompass.
        if (Preflight.distanceM(alat, alng, lat, lng) < 1.0) return null
        return ((bearing(alat, alng, lat, lng) - h) % 360 + 360) % 360
    }

    // Where the craft is heading, with the nose on 0, the same compass frame as the
    // home pointer.
    fun velocityOnCompass(st: AircraftState): Double? {
        // Track comes from atan2(east, north), so vn 0 and ve 2 give 90. A combined speed below
        // 0.5 gives null.
        val vn = st.velNorth ?: return null
        val ve = st.velEast ?: return null
        val h = st.heading ?: return null
        if (Math.hypot(vn, ve) < 0.5) return null
        val track = Math.toDegrees(Math.atan2(ve, vn))
        return ((track - h) % 360 + 360) % 360
    }

    // Gimbal pitch as a position in the span from 35 degrees up (0.0) to straight
    // down (1.0). Null pitch gives null.
    fun gimbalScale(pitch: Double?): Double? =
        pitch?.let { ((35.0 - it.coerceIn(-90.0, 35.0)) / 125.0) }

    /**
     * The controller marker is shown only when its position is known and it lies more than 5 m
     * from home. If home is unknown or unavailable, the marker is shown anyway.
     */
    fun rcShown(st: AircraftState): Boolean {
        val rlat = st.rcLat ?: return false
        val rlng = st.rcLng ?: return false
        if (!DjiGeo.available(rlat, rlng)) return false
        val hlat = st.homeLat
        val hlng = st.homeLng
        if (hlat != null && hlng != null) {
            if (!DjiGeo.available(hlat, hlng)) return true
            return Preflight.distanceM(rlat, rlng, hlat, hlng) > 5.0
        }
        return true
    }

    /**
     * Percentages for the bar and its marks; levels that are missing are passed as 0.
     */
    data class FlightTimeBar(
        val charge: Int,
        val toLand: Int,
        val toGoHome: Int,
        val seriousLow: Int,
        val low: Int,
        val text: String,
    )

    // Landing and going-home levels on the same scale as the charge, with the
    // remaining flight time while flying.
    fun flightTimeBar(st: AircraftState, seriousLow: Int?, low: Int?): FlightTimeBar? {
        /**
         * With no battery percent there is no bar. Only the charge is clamped to 0..100; the other
         * levels pass through as given.
         */
        val charge = st.batteryPercent ?: return null
        return FlightTimeBar(
            charge = charge.coerceIn(0, 100),
            toLand = st.landBatteryPercent ?: 0,
            toGoHome = st.rthBatteryPercent ?: 0,
            seriousLow = seriousLow ?: 0,
            low = low ?: 0,
            text = if (st.flying) flightTimeText(st.flightTimeLeftS ?: 0) else "--:--",
        )
    }

    /**
     * Above 59 minutes, hours are added: 3725 gives "1:02:05" and 125 gives "02:05".
     */
    fun flightTimeText(s: Int): String = if (s / 60 > 59) {
        "%01d:%02d:%02d".format(java.util.Locale.ROOT, s / 3600, (s % 3600) / 60, (s % 3600) % 60)
    } else {
        "%02d:%02d".format(java.util.Locale.ROOT, s / 60, s % 60)
    }

    /**
     * fill and home are fractions from 0 to 1; home is null when there is no usable mark.
     */
    data class BatteryBar(val fill: Float, val home: Float?, val color: Int)

    // The charge, and the mark where you must still be able to go home from.
    fun batteryBar(st: AircraftState): BatteryBar? {
        val p = st.batteryPercent ?: return null
        /**
         * A return level outside 1..100 is dropped, which also removes the mark.
         */
        val rth = st.rthBatteryPercent?.takeIf { it in 1..100 }
        /**
         * At or below the return level the colour is the red value. Within 10 points above it
         * comes the second value: charge 30 with return level 25 gets it. Without a usable return
         * level, 15% or less is red.
         */
        val color = when {
            rth != null && p <= rth -> 0xFFEF4444.toInt()
            rth != null && p <= rth + 10 -> 0xFFF97316.toInt()
            p <= 15 -> 0xFFEF4444.toInt()
            else -> 0xFF22C55E.toInt()
        }
        return BatteryBar(
            fill = p.coerceIn(0, 100) / 100f,
            home = rth?.let { it / 100f },
            color = color,
        )
    }

    // The most urgent crewed-aircraft alert in range, named, or null.
    fun trafficLine(t: List<Traffic>): String? {
        // Only warning and caution tiers count, and the highest level wins; with neither present
        // the result is null.
        val top = t.filter { it.tier() == "warning" || it.tier() == "caution" }
            .maxByOrNull { it.level } ?: return null
        // A blank code is left out, and the distance uses the current distance unit.
        val who = top.code.takeIf { it.isNotBlank() }?.let { " $it" } ?: ""
        val far = top.distanceM?.let { " ${distance(it.toDouble())} away" } ?: ""
        return if (top.tier() == "warning") "Collision risk: crewed aircraft$who$far - climb or descend now"
        else "Crewed aircraft nearby:$who$far - fly with caution"
    }

    // Steps by 10, clamped to the range when one is known; null when nothing
    // would change.
    fun limitStep(now: Int?, range: IntRange?, dir: Int): Int? {
        // For example, 120 going up in range 20..500 gives 130. At 500 going up, the clamped value
        // equals the current one, so the result is null. With no range, a result of zero or below
        // is refused.
        val cur = now ?: return null
        val next = cur + dir * 10
        if (range == null) return if (next > 0) next else null
        return next.coerceIn(range.first, range.last).takeIf { it != cur }
    }

    // Null when the step leaves floor..ceil or changes nothing.
    fun batStep(now: Int?, dir: Int, step: Int, floor: Int, ceil: Int): Int? {
        // For example, 20 with step 5, dir -1 and floor 10 gives 15; a step below the floor or
        // above the ceiling gives null.
        val cur = now ?: return null
        val next = cur + dir * step
        if (next !in floor..ceil || next == cur) return null
        return next
    }

    /**
     * Names not listed are shown as they are.
     */
    fun lostText(n: String?): String = when (n) {
        null -> NO_VALUE
        "GOHOME" -> "Return home"
        "LANDING" -> "Land"
        "HOVER" -> "Hover"
        else -> n
    }

    fun split(s: String): Pair<String, String> {
        // Splits at the last space, so "19 kt / 36 km/h" gives ("19 kt / 36", "km/h"). Text with
        // no space gives (text, "").
        val i = s.lastIndexOf(' ')
        return if (i < 0) Pair(s, "") else Pair(s.substring(0, i), s.substring(i + 1))
    }

    fun modeText(n: String?): String = when (n) {
        null -> "--"; "PROGRAM" -> "Auto"; "APERTURE_PRIORITY" -> "A"
        "SHUTTER_PRIORITY" -> "S"; "MANUAL" -> "M"; else -> n
    }

    fun isoName(n: String?): String = when {
        n == null -> "--"; n == "ISO_AUTO" -> "Auto"; n.startsWith("ISO_") -> n.removePrefix("ISO_")
        else -> n
    }

    fun focusText(n: String?): String = when (n) {
        null -> "--"; "AF" -> "AFS"; "AFC" -> "AFC"; "MANUAL" -> "MF"; "FINE_TUNE" -> "Fine"
        else -> n
    }

    fun step(list: List<String>, now: String?, dir: Int): String? {
        // Moves dir places through the list with no wrap-around; null if now is not in the list or
        // the move goes past either end.
        val i = list.indexOf(now)
        if (i < 0) return null
        return list.getOrNull(i + dir)
    }

    // A touch in the view mapped into the letterboxed frame as 0..1 coordinates.
    // Null when it lands in the bars rather than clamping to an edge.
    fun framePoint(tx: Float, ty: Float, viewW: Int, viewH: Int, aspect: Double): Pair<Double, Double>? {
        // Fits the frame inside the view at the given aspect. For example, a 2000x1000 view with
        // aspect 1.5 gives a 1500x1000 frame with 250 px bars at the sides. A tap at tx 250 maps
        // to x 0, and a tap at tx 100 gives null.
        if (viewW <= 0 || viewH <= 0) return null
        val vW = viewW.toDouble()
        val vH = viewH.toDouble()
        val (fw, fh) = if (vW / vH > aspect) Pair(vH * aspect, vH) else Pair(vW, vW / aspect)
        val x = ((tx - (vW - fw) / 2) / fw)
        val y = ((ty - (vH - fh) / 2) / fh)
        if (x < 0.0 || x > 1.0 || y < 0.0 || y > 1.0) return null
        return Pair(x, y)
    }

    fun headingText(h: Double?): String =
        if (h == null) "--" else "${((h.roundToInt() % 360) + 360) % 360}"

    fun status(s: FlightStatus?, st: AircraftState): String {
        return when (s) {
            // With no route activity, a live landing or return-home state shows first, then the
            // last result, then connection and flight state. Done text is cut at its first period.
            null, FlightStatus.Idle, is FlightStatus.Done, is FlightStatus.Failed -> when {
                st.connected && st.homeState == "LANDING" -> "Landing"
                st.connected && st.homeState == "RETURNING_TO_HOME" -> "Returning home"
                s is FlightStatus.Done -> s.text.substringBefore('.')
                s is FlightStatus.Failed -> "Not started"
                !st.connected -> "Aircraft not connected"
                st.flying -> "Flying"
                else -> "On the ground"
            }
            is FlightStatus.Working -> s.text
            is FlightStatus.Uploading -> "Sending route ${(s.fraction * 100).roundToInt()}%"
            FlightStatus.Uploaded -> "Route on the aircraft. Tap Start."
            is FlightStatus.Flying -> "Waypoint ${s.waypoint + 1} of ${s.of}"
            FlightStatus.Paused -> "Paused, hovering"
            // Switches to "Landing" once the aircraft reports it is landing.
            FlightStatus.Returning -> if (st.homeState == "LANDING") "Landing" else "Returning home"
        }
    }

    // The reason the go-back button is doing nothing, or null when it would take the
    // first press.
    fun whyNotLeave(st: AircraftState, s: FlightStatus?): String? {
        // Sending blocks leaving even when disconnected. Otherwise a disconnected aircraft lets
        // the user leave. A connected one must be landed and still, and no route may be flying,
        // paused or returning.
        val running = s is FlightStatus.Working || s is FlightStatus.Uploading
        return when {
            running -> CANT_LEAVE_SENDING
            !st.connected -> null
            !st.landedAndStill() -> CANT_LEAVE
            s is FlightStatus.Flying || s is FlightStatus.Paused || s is FlightStatus.Returning -> CANT_LEAVE
            else -> null
        }
    }

    const val CANT_LEAVE: String = "You can go back once the aircraft has landed and the motors have stopped."
    const val CANT_LEAVE_SENDING: String = "You can go back once the route has finished sending."

    fun zoomStep(gears: List<Int>, ratio: Double?, up: Boolean): Double? {
        // Positive gears, without duplicates, in ascending order. The next gear must be more than
        // 0.05 past the current ratio. With gears 1, 2 and 4, going up from 1.98 skips 2 (it is
        // not above 2.03) and gives 4. At the top the result is null.
        val g = gears.filter { it > 0 }.distinct().sorted()
        if (g.isEmpty()) return null
        if (ratio == null) return g.first().toDouble()  // no ratio yet: the lowest gear
        val next = if (up) g.firstOrNull { it > ratio + 0.05 }
                   else g.lastOrNull { it < ratio - 0.05 }
        return next?.toDouble()
    }

    // Lowest and highest positive gear; null when the gear list means the camera
    // does not zoom.
    fun zoomRange(gears: List<Int>): Pair<Double, Double>? {
        // With a single distinct gear, hi equals lo, so the result is null.
        val g = gears.filter { it > 0 }
        if (g.isEmpty()) return null
        val lo = g.minOrNull()!!.toDouble()
        val hi = g.maxOrNull()!!.toDouble()
        return if (hi > lo) Pair(lo, hi) else null
    }

    fun zoomFrac(ratio: Double?, gears: List<Int>): Double? {
        // Log position on the rail: with gears 1 to 4, ratio 2 gives ln2 / ln4 = 0.5. The ratio is
        // clamped to the range first.
        val (lo, hi) = zoomRange(gears) ?: return null
        if (ratio == null) return null
        val r = ratio.coerceIn(lo, hi)
        return kotlin.math.ln(r / lo) / kotlin.math.ln(hi / lo)
    }

    // Pixel to ratio on the same log scale, so 2x sits halfway on a 1x to 4x rail
    // instead of at a quarter. Snapped to a tenth.
    fun zoomAt(frac: Double, gears: List<Int>): Double? {
        // The inverse of zoomFrac: frac 0.5 with gears 1 to 4 gives 1 * 4^0.5 = 2.0.
        val (lo, hi) = zoomRange(gears) ?: return null
        val f = frac.coerceIn(0.0, 1.0)
        val r = lo * Math.pow(hi / lo, f)
        return (Math.round(r * 10) / 10.0).coerceIn(lo, hi)
    }

    data class RouteButtons(val pause: Boolean, val resume: Boolean, val stop: Boolean, val returnHome: Boolean)

    // Each control's state on its own.
    fun routeButtons(s: FlightStatus?, st: AircraftState): RouteButtons {
        /**
         * Return home needs a connection and either flight or an active or paused route. It stays
         * off while the route is returning or the aircraft reports it is going home.
         */
        val go = s is FlightStatus.Flying
        val paused = s == FlightStatus.Paused
        return RouteButtons(
            pause = go,
            resume = paused,
            stop = go || paused,
            returnHome = st.connected && (st.flying || go || paused) && s != FlightStatus.Returning && !st.goingHome(),
        )
    }

    fun barColor(level: Int): Int =
        if (level >= 3) 0xFFFFFFFF.toInt()      // White: 3 bars or more
        else if (level == 2) 0xFFFACC15.toInt() // Yellow: 2 bars
        else 0xFFEF4444.toInt()                  // Red: fewer than 2 bars
}
