package au.com.welvetro.mccsync

/** Spoken alert rules derived from aircraft state transitions. */
object AlertRules {
    const val LOW = "Low battery."
    const val CRITICAL = "Critical low battery warning."
    const val RTH = "Return to home."
    const val LANDING = "Landing."
    const val HOME_UPDATED = "Home point updated. Check map to confirm."
    const val ATTI = "Attitude mode."
    const val REPEAT_MS = 15_000L
    const val MAX_ALT = "Reaching max altitude."
    const val TAKEOFF = "Taking off."
    const val TRAFFIC = "Fly with caution."
    // Waypoint mission transitions.
    const val ROUTE_BREAK = "Task paused."
    const val ROUTE_TO_BREAK = "Aircraft flies to break point."
    const val ROUTE_START = "Moving to start point."
    const val ROUTE_PAUSE = "Flight route mission paused."
    const val ROUTE_STOPPED = "Task paused. Aircraft hovering."
    const val MAX_DIST = "Max flight distance reached."
    const val SD_FULL = "SD card full."

    const val BEEP_FROM_M = 10.0

    data class Seen(
        val lowBat: Boolean = false,
        val critBat: Boolean = false,
        val home: String? = null,
        val gpsWeak: Boolean = false,
        val linkLost: Boolean = false,
        val traffic: Boolean = false,
        val obstacle: Boolean = false,
        val serious: Set<String> = emptySet(),
        val atMaxAlt: Boolean = false,
        val flying: Boolean = false,
        val homeLat: Double? = null,
        val homeLng: Double? = null,
        val atti: Boolean = false,
        // All current warning codes (any level), used to detect newly raised codes.
        val codes: Set<String> = emptySet(),
        val atMaxDist: Boolean = false,
        val sdFull: Boolean = false
    )

    // Nearest obstacle distance over the sides that are not marked "NA" by the
    // perception rules; null when none of those sides has a reading.
    fun nearestSensed(
        obstacles: Obstacles?,
        avoidance: Avoidance?,
        fcMode: String?,
        multiModes: Boolean?,
        model: String?
    ): Double? {
        /**
         * Sides whose perception status is "NA" are ignored even if they report a distance.
         */
        val unsensed = PerceptionRules.sides(avoidance, fcMode, multiModes, model)
            .filterValues { it.first == "NA" }.keys
        return ObstacleEdges.nearestBySide(obstacles)
            .filterKeys { it !in unsensed }
            .values.filterNotNull().minOrNull()
    }

    // Close-out line for a finished flight route: 1 hover, 2 land, 3 return to
    // start point, anything else return to home.
    fun routeFinished(finish: Int?) = when (finish) {
        // A null finish value gets the return-to-home line.
        1 -> "Task complete. Aircraft hovering."
        2 -> "Task complete. Preparing to land."
        3 -> "Task complete. Preparing to return to start point."
        else -> "Task complete. Preparing to return to home."
    }

    // Compares the live state with the previous one; returns the lines to speak
    // for conditions that just became true, plus the new remembered state.
    fun lines(
        prev: Seen,
        s: AircraftState,
        lowPct: Int?,
        critPct: Int?,
        maxAlt: Int?,
        trafficLine: String?,
        obstacleLine: String?,
        maxDist: Int? = null,
        // Words for a health warning code; null drops the code.
        hmsWords: (String) -> String? = { null }
    ): Pair<List<String>, Seen> {
        // A disconnect resets the remembered state, so every condition still true after
        // reconnecting is spoken again.
        if (!s.connected) return emptyList<String>() to Seen()
        val out = mutableListOf<String>()
        if (s.flying && !prev.flying) out += TAKEOFF
        // A missing percentage or a missing threshold counts as not reached.
        val crit = s.batteryPercent?.let { b -> critPct?.let { b <= it } } == true
        val low = s.batteryPercent?.let { b -> lowPct?.let { b <= it } } == true
        // Critical takes priority over low in the same pass; low is never spoken while the level
        // is also critical.
        if (s.flying && crit && !prev.critBat) out += CRITICAL
        else if (s.flying && low && !prev.lowBat && !crit) out += LOW
        if (s.homeState != prev.home) {
            if (s.homeState == "RETURNING_TO_HOME") out += RTH
            else if (s.homeState == "LANDING") out += LANDING
        }
        // Fires only when both the current home and the last remembered home are available and
        // they are more than 1 m apart.
        if (DjiGeo.available(s.homeLat, s.homeLng) && DjiGeo.available(prev.homeLat, prev.homeLng) &&
            Preflight.distanceM(prev.homeLat!!, prev.homeLng!!, s.homeLat!!, s.homeLng!!) > 1.0
        ) out += HOME_UPDATED
        val atti = s.fcFlightMode == "ATTI"
        if (atti && !prev.atti) out += ATTI
        val gpsWeak = s.flying && s.gpsLevel < 4
        if (gpsWeak && !prev.gpsWeak) out += "GPS signal weak."
        val linkLost = s.flying && s.signalQuality == 0
        if (linkLost && !prev.linkLost) out += "Signal lost."
        // Spoken only while still flying, so a landing during link loss stays silent.
        if (!linkLost && prev.linkLost && s.flying) out += "Signal restored."
        val traffic = trafficLine != null
        if (traffic && !prev.traffic) out += TRAFFIC
        // Only a reported obstacle counts, not the "Obstacle sensing" status line.
        val obstacle = obstacleLine != null && obstacleLine.startsWith("Obstacle ") &&
            !obstacleLine.startsWith("Obstacle sensing")
        if (obstacle && !prev.obstacle) out += "Obstacle."
        // Speak words for warning codes that were not present last time.
        val codes = s.health.map { it.code }.toSet()
        // Identical words from several newly raised codes are spoken once.
        val wordLines = s.health.filter { it.code !in prev.codes }
            .mapNotNull { hmsWords(it.code) }
            .distinct()
        out += wordLines
        // A newly raised serious code with no words spoken above → generic line.
        val serious = s.health.filter { it.serious() }.map { it.code }.toSet()
        // The generic line is spoken only when no code produced words in this pass, even if those
        // words came from a non-serious code.
        if (wordLines.isEmpty() && (serious - prev.serious).isNotEmpty()) out += "Check the aircraft's warnings."
        // With maxAlt 120, this fires from 119 m.
        val atMaxAlt = s.flying && s.altitude != null && maxAlt != null &&
            s.altitude >= maxAlt - 1.0
        if (atMaxAlt && !prev.atMaxAlt) out += AlertRules.MAX_ALT
        // Horizontal distance from the home point against the max distance (2 m margin).
        val hLat = s.lat; val hLng = s.lng
        // With maxDist 500, this fires from 498 m from home.
        val atMaxDist = s.flying && maxDist != null &&
            DjiGeo.available(s.homeLat, s.homeLng) && DjiGeo.available(hLat, hLng) &&
            Preflight.distanceM(s.homeLat!!, s.homeLng!!, hLat!!, hLng!!) >= maxDist - 2.0
        if (atMaxDist && !prev.atMaxDist) out += AlertRules.MAX_DIST
        // An unknown free space never counts as full.
        val sdFull = s.sdInserted == true && s.sdFreeMb != null && s.sdFreeMb <= 0L
        if (sdFull && !prev.sdFull) out += SD_FULL
        return out to Seen(
            lowBat = low, critBat = crit, home = s.homeState, gpsWeak = gpsWeak,
            linkLost = linkLost, traffic = traffic, obstacle = obstacle, serious = serious, atMaxAlt = atMaxAlt,
            flying = s.flying,
            // Remember the last available home so a transient drop can't re-fire it.
            homeLat = (if (DjiGeo.available(s.homeLat, s.homeLng)) s.homeLat else null) ?: prev.homeLat,
            homeLng = (if (DjiGeo.available(s.homeLat, s.homeLng)) s.homeLng else null) ?: prev.homeLng,
            atti = atti, codes = codes, atMaxDist = atMaxDist,
            sdFull = sdFull
        )
    }

    // Obstacle beep level: 1 = slow, 2 = medium, 3 = fast, 0 = silent (not flying,
    // avoidance off, no reading or farther than the warning distance).
    fun beepLevel(nearestM: Double?, warnM: Double, brakeM: Double, flying: Boolean, avoidanceOn: Boolean): Int {
        if (!flying || !avoidanceOn || nearestM == null || nearestM > warnM) return 0
        // Worked example with warnM 10 and brakeM 1: level 1 from 10 m down to 4.0 m, level 2 from
        // 4.0 m down to 2.5 m, and level 3 below 2.5 m. The cut points sit one third and one sixth
        // of the way from the brake distance to the warning distance.
        if (nearestM >= warnM / 3.0 + 2.0 * brakeM / 3.0) return 1
        if (nearestM >= warnM / 6.0 + brakeM * 5.0 / 6.0) return 2
        return 3
    }

    // Beep level → clip (1 slow … 3 fast).
    fun beepClip(level: Int): Int = when (level) {
        // Any other level, including 0, returns 0.
        1 -> R.raw.dji_radar_beep_1000
        2 -> R.raw.dji_radar_beep_500
        3 -> R.raw.dji_radar_beep_250
        else -> 0
    }
}
