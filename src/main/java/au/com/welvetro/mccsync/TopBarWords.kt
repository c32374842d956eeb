package au.com.welvetro.mccsync

// The top-bar status cluster's wording and colour.
internal object TopBarWords {
    // Grey used for the positioning terms.
    const val STATUS_GREY = 0xFFC1C1C1.toInt()

    // "Normal" while connected, "N/A" otherwise.
    fun systemStatus(connected: Boolean): String = if (connected) "Normal" else "N/A"

    // Words for a flight-controller mode; null for modes without wording.
    fun fcWords(fc: String?): String? = when (fc) {
        "MOTOR_START" -> "Preparing to take off"
        "TAKEOFF" -> "Auto takeoff"
        "ASSISTED_TAKE_OFF" -> "Ready to go"
        "AUTO_TAKE_OFF" -> "Auto takeoff"
        "QUICKTAKEOFF_ASSIST" -> "RTK data converging..."
        "AUTO_LANDING" -> "Landing"
        "ATTI_LANDING" -> "Landing"
        "NAVI_GO_NEW", "NAVI_GO" -> "Executing flight route"
        "NAVI_SUBMODE_TA" -> "ActiveTrack"
        "BACKUP_GO_HOME" -> "Returning to home"
        "ADSB_ACTION" -> "Auto avoidance"
        "FAULT_TOLERANT" -> "Forced landing"
        "PANO" -> "Pano in progress"
        "APAS" -> "APAS"
        "CABLE_FOLLOW" -> "Power Line Follow"
        "ACTIVE_TRACK" -> "ActiveTrack"
        "VISION_POI", "GPS_HOTPOINT" -> "POI"
        "GO_HOME" -> "Returning to home"
        "VISUAL_EXPLORATION" -> "Dock site selection in progress"
        else -> null
    }

    // Status text plus whether it is the warning case (vision positioning). The flight-controller mode
    // wins while the motors are on or the aircraft is flying, and also for MOTOR_START /
    // ASSISTED_TAKE_OFF; then the home state, a running route, and finally the positioning state,
    // prefixed with the RC mode letter when there is one.
    fun flightStatus(
        connected: Boolean,
        flightMode: String?,
        flying: Boolean,
        motorsOn: Boolean,
        homeState: String?,
        homeSet: Boolean,
        satellites: Int,
        routeRunning: Boolean,
        rcMode: String?,
        fcMode: String? = null,
    ): Pair<String, Boolean> {
        if (!connected) return "Aircraft disconnected" to false
        // When fcWords has no wording for the mode, this falls through even while flying or with
        // the motors on.
        if ((motorsOn || flying || fcMode in setOf("MOTOR_START", "ASSISTED_TAKE_OFF")) && fcWords(fcMode) != null)
            // The !! holds because the line above already checked that fcWords is not null.
            return fcWords(fcMode)!! to false
        return when {
            // Home state is checked before routeRunning, so landing or returning hides a running
            // route.
            homeState == "LANDING" -> "Landing" to false
            homeState == "RETURNING_TO_HOME" -> "Returning to home" to false
            routeRunning -> "Executing flight route" to false
            else -> {
                val mode = LiveExtras.modeLetter(rcMode)
                val prefix = if (mode == null) "" else "$mode mode - "
                when {
                    // OPTI comes before flying, so vision positioning is shown and flagged as a
                    // warning even in flight.
                    flightMode == "OPTI" -> "${prefix}Vision Positioning" to true
                    flying -> "${prefix}Manual flight" to false
                    // no satellites: positioning falls back to vision
                    satellites == 0 -> "${prefix}Vision Positioning" to true
                    // "Ready to go" has no mode prefix. It is reached only with a nonzero
                    // satellite count, negatives included.
                    homeSet -> "Ready to go" to false
                    else -> "${prefix}Standby" to false
                }
            }
        }
    }
}
