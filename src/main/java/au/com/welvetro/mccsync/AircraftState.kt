package au.com.welvetro.mccsync

import kotlin.ranges.IntRange

/**
 * One live-data snapshot of the aircraft. Fields that aren't reported are left null.
 */
data class AircraftState(
    val connected: Boolean = false,
    val model: String = "",
    /** The SDK model enum name. */
    val modelName: String = "",
    val zenmuse: String? = null,
    val gpsSatellites: Int = 0,
    val gpsLevel: Int = 0,
    val homeSet: Boolean = false,
    val homeLat: Double? = null,
    val homeLng: Double? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val batteryPercent: Int? = null,
    val compass: Sensor? = null,
    val imu: Sensor? = null,
    val flying: Boolean = false,
    val modelPending: Boolean = false,
    val sdInserted: Boolean? = null,
    val sdFreeMb: Long? = null,
    val sdTotalMb: Long? = null,
    val missionState: MissionState = MissionState.IDLE,
    val returnHomeHeight: Int? = null,
    /** Supported return-home height range, or null when unknown. */
    val returnHomeHeightRange: IntRange? = null,
    val simulator: Boolean = false,
    val motorsOn: Boolean = false,
    val altitude: Double? = null,
    val horizontalSpeed: Double? = null,
    val verticalSpeed: Double? = null,
    val gimbalPitch: Double? = null,
    val flightMode: String? = null,
    val fcFlightMode: String? = null,
    val rcFlightMode: String? = null,
    val signalQuality: Int? = null,
    val health: List<HealthWarning> = emptyList(),
    val videoMode: Boolean? = null,
    val recording: Boolean = false,
    /** Zoom ratio, or null when not reported. */
    val zoomRatio: Double? = null,
    /** Zoom factors of the camera; empty = not a zooming camera. */
    val zoomGears: List<Int> = emptyList(),
    /** Mission waypoint currently being executed, else null. */
    val djiWaypoint: Int? = null,
    /** Raw flying-state name (e.g. RETURNING_TO_HOME, LANDING), null when unknown. */
    val homeState: String? = null,
    /** Aircraft heading in degrees. */
    val heading: Double? = null,
    /** Wind speed in decimetres/s, or null when wind data is unavailable. */
    val windDms: Int? = null,
    /** Wind direction, or null when wind data is unavailable. */
    val windDirection: String? = null,
    /** Wind warning reason, or null when absent. */
    val windWarning: String? = null,
    /** Obstacle ranges in metres. */
    val obstacles: Obstacles? = null,
    /** Obstacle-avoidance limits in metres. */
    val obstacleLimits: ObstacleLimits = ObstacleLimits(),
    /** Altitude above sea level in metres, or null when unsupported. */
    val asl: Double? = null,
    /** Aircraft attitude in degrees, or null when unsupported. */
    val pitch: Double? = null,
    val roll: Double? = null,
    /** Gimbal attitude components in degrees, or null when the gimbal doesn't report them. */
    val gimbalYaw: Double? = null,
    val gimbalRoll: Double? = null,
    /** RTK enabled state, or null when unsupported. */
    val rtkEnabled: Boolean? = null,
    /** RTK fix type name, or null when unsupported. */
    val rtkFix: String? = null,
    val rtkSatellites: Int? = null,
    /** Uplink/downlink quality, or null when unsupported. */
    val upLink: Int? = null,
    val downLink: Int? = null,
    /** Battery detail: pack voltage mV, pack temperature °C, flight time left in seconds,
     *  return-home and landing battery levels. */
    val batteryMv: Int? = null,
    val batteryTempC: Double? = null,
    val flightTimeLeftS: Int? = null,
    val rthBatteryPercent: Int? = null,
    val landBatteryPercent: Int? = null,
    /** Obstacle-avoidance state. */
    val avoidance: Avoidance? = null,
    val iso: Int? = null,
    val shutter: String? = null,
    /** Current lens aperture; null when unavailable. */
    val aperture: String? = null,
    /** Current EV compensation; null when unavailable. */
    val ev: String? = null,
    val photosLeft: Int? = null,
    val videoLeftS: Int? = null,
    /** Laser ranging, in metres. hasLaser = the camera has a rangefinder;
     *  laserM = the current reading, null when there is none. */
    val hasLaser: Boolean = false,
    val laserM: Double? = null,
    /** Ground velocity components, metres/second. */
    val velNorth: Double? = null,
    val velEast: Double? = null,
    /** Remote-controller position. */
    val rcLat: Double? = null,
    val rcLng: Double? = null,
    /** Controller type. */
    val rcType: String? = null,
    /** RC stick mode. */
    val stickMode: String? = null,
    /** Nearby traffic. */
    val traffic: List<Traffic> = emptyList(),
    /** Gimbal yaw relative to the aircraft body, degrees. */
    val gimbalYawRel: Double? = null,
    /** Rangefinder target coordinates, or null when unavailable. */
    val laserLat: Double? = null,
    val laserLng: Double? = null,
    val laserAlt: Double? = null,
    /** Aircraft firmware version. */
    val firmware: String? = null,
    /** FlySafe zone notice for the panel. Null = nothing. */
    val flySafe: FlySafeNotice? = null,
) {
    /** RTH in progress (either return phase). */
    fun goingHome(): Boolean = homeState == "RETURNING_TO_HOME" || homeState == "LANDING"
    /** Metres between the aircraft and the recorded home point; null until both are known. */
    fun distanceHome(): Double? =
        if (DjiGeo.available(lat, lng) && DjiGeo.available(homeLat, homeLng))
            // The non-null assertions depend on DjiGeo.available returning false whenever either
            // coordinate it is given is null. The null check happens inside that call, so the
            // compiler cannot smart-cast here and the assertions are needed. If available ever
            // returned true for a null value, this line would throw a NullPointerException instead
            // of returning null. Only the coordinates are checked, not homeSet, so a home position
            // that is present but not flagged as set still yields a distance. The home point is
            // passed first and the aircraft position second. Keep that order if distanceM's
            // parameters change.
            Preflight.distanceM(homeLat!!, homeLng!!, lat!!, lng!!) else null
    /** True while the aircraft is on the ground with motors off. */
    fun landedAndStill(): Boolean = !flying && !motorsOn
}
