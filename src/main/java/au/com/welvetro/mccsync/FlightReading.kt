/*
 * Holds one timestamped snapshot of aircraft state as plain fields, most of them nullable. The
 * companion's of builds it from an AircraftState, and the caller supplies the time rather than the
 * state.
 */
package au.com.welvetro.mccsync

/**
 * One flight frame from the aircraft, taken from its state at a given time.
 */
data class FlightReading(
    val atMs: Long,
    val connected: Boolean,
    val flying: Boolean,
    val motorsOn: Boolean,
    val simulator: Boolean,
    val lat: Double?,
    val lng: Double?,
    val heightM: Double?,
    val speedMs: Double?,
    val batteryPct: Int?,
    val batteryMv: Int?,
    val batteryTempC: Double?,
    val homeLat: Double?,
    val homeLng: Double?,
    val working: Boolean,
    val mode: String?,
    // Which aircraft this frame came from.
    val model: String,
    val modelName: String
) {
    companion object {
        /**
         * Copies fields across mostly one to one, renaming altitude to heightM and horizontalSpeed
         * to speedMs. Home coordinates become null unless homeSet is true, so an unset home never
         * appears as a position. working is true when the mission state is EXECUTING or recording
         * is on, and either one alone is enough.
         */
        fun of(s: AircraftState, atMs: Long) =
            FlightReading(
                atMs = atMs,
                connected = s.connected,
                flying = s.flying,
                motorsOn = s.motorsOn,
                simulator = s.simulator,
                lat = s.lat,
                lng = s.lng,
                heightM = s.altitude,
                speedMs = s.horizontalSpeed,
                batteryPct = s.batteryPercent,
                batteryMv = s.batteryMv,
                batteryTempC = s.batteryTempC,
                homeLat = if (s.homeSet) s.homeLat else null,
                homeLng = if (s.homeSet) s.homeLng else null,
                working = s.missionState == MissionState.EXECUTING || s.recording,
                mode = s.flightMode,
                model = s.model,
                modelName = s.modelName
            )
    }
}
