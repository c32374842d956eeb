/*
 * Defines the contract the app uses to drive an aircraft backend. It covers mission control and
 * progress listeners, mission upload, and many camera, gimbal, thermal, radio, RTK, safety-limit
 * and controller operations. Members with no body must be written by every backend: state,
 * onMission, onWaypoint, start, stop, pause, resume, returnHome, setReturnHomeHeight and upload.
 * Actions report through a callback taking a nullable String: most defaults pass a fixed
 * unavailability message, and a few stop-style defaults pass null. Queries fall back to null, an
 * empty collection or false, and every default calls its callback synchronously before returning,
 * so callers must cope with an immediate reply.
 */
package au.com.welvetro.mccsync

import android.graphics.Bitmap
import android.view.Surface
import java.io.File

// Defaults refuse with a message or report nothing, so a backend implements only what it supports.
interface Aircraft {
    /**
     * Has no body, so every implementation must produce a snapshot on demand. Nothing here caches
     * it between calls.
     */
    fun state(): AircraftState
    /**
     * Registration is abstract, but the matching offMission default does nothing. A backend that
     * overrides only onMission keeps every added listener attached after offMission is called.
     */
    fun onMission(listener: (MissionState) -> Unit)
    fun offMission(listener: (MissionState) -> Unit) {}
    /**
     * Same pairing as onMission: the offWaypoint default below ignores its argument, so removal
     * depends entirely on the backend.
     */
    fun onWaypoint(listener: (Int) -> Unit)
    fun offWaypoint(listener: (Int) -> Unit) {}
    /**
     * The startFrom default below forwards its missionName and done here unchanged. With that
     * default, done fires exactly as this call would fire it.
     */
    fun start(missionName: String, done: (String?) -> Unit)

    // start the mission part-way along the given waypoint's leg; backends that can't
    // just start it from the beginning.
    fun startFrom(missionName: String, waypoint: Int, fraction: Double, done: (String?) -> Unit) = start(missionName, done)
    fun stop(missionName: String, done: (String?) -> Unit)
    fun pause(done: (String?) -> Unit)
    fun resume(done: (String?) -> Unit)
    fun returnHome(done: (String?) -> Unit)
    // return-to-home altitude, in metres.
    fun setReturnHomeHeight(metres: Int, done: (String?) -> Unit)
    /**
     * The default ignores lat and lng and refuses at once; setHomeFromAircraft below behaves the
     * same way.
     */
    fun setHomeFromController(lat: Double, lng: Double, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun setHomeFromAircraft(done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    /**
     * A null result means the backend reports no mode. The setRthPathMode default refuses whatever
     * mode string it receives, so the two stay consistent.
     */
    fun rthPathMode(): String? = null
    fun setRthPathMode(mode: String, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    /**
     * Abstract: the whole KMZ arrives as one in-memory ByteArray, and progress is reported before
     * done. Each backend decides how often progress is called.
     */
    fun upload(missionName: String, kmz: ByteArray, progress: (Double) -> Unit, done: (String?) -> Unit)

    /**
     * These status getters share one rule: null is what every default returns, so callers must
     * treat null as no data rather than as an error.
     */
    fun sensorStatus(): SensorStatus? = null
    fun flightLimits(): FlightLimits? = null
    fun batterySettings(): BatterySettings? = null
    fun lte(): LteState? = null
    fun maintenance(): Maintenance? = null
    fun rtk(): RtkState? = null
    /**
     * Unlike the getters around it, this never returns null. The default builds a new
     * AboutVersions with all six fields null on every call.
     */
    fun aboutVersions(): AboutVersions = AboutVersions(null, null, null, null, null, null)
    /**
     * Firmware defaults are inert: the list is empty, and checkFirmware and recheckFirmware do
     * nothing, so no refreshed list appears later.
     */
    fun firmware(): List<FirmwareInfo> = emptyList()
    fun checkFirmware() {}
    fun controllerBattery(): Int? = null
    fun deviceRecord(): DeviceRecord? = null
    fun airLink(): AirLinkSettings? = null
    /**
     * Two-value callback: the default passes a null list together with the message, so a null
     * first argument goes with the reason in the second.
     */
    fun mediaList(done: (List<AircraftMedia>?, String?) -> Unit) {
        done(null, "The camera isn't available in this copy of Kestrel Flight.")
    }
    fun mediaClose() {}
    /**
     * The default passes a null bitmap and gives no reason, unlike mediaList, which explains its
     * refusal.
     */
    fun mediaThumb(index: Int, done: (android.graphics.Bitmap?) -> Unit) { done(null) }
    // download one item to disk, reporting progress as it goes.
    fun mediaDownload(index: Int, to: File, progress: (Double) -> Unit, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun aircraftName(): String? = null
    fun setAircraftName(name: String, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun camSettings(): List<CamSetting> = emptyList()
    fun setCamSetting(id: String, value: String, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    /**
     * The callback carries (value, error); the default sends a null value with the message.
     * rcCalibrateStep below follows the same shape.
     */
    fun readStickMode(done: (String?, String?) -> Unit) {
        done(null, "The camera isn't available in this copy of Kestrel Flight.")
    }
    fun setStickMode(mode: Int, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun rcCalReading(): RcCalReading? = null
    fun rcCalibrateStep(state: String, done: (String?, String?) -> Unit) {
        done(null, "The camera isn't available in this copy of Kestrel Flight.")
    }
    /**
     * A nullable Boolean gives three states. The default null differs from a definite false, so
     * callers should not turn null into false.
     */
    fun rcPaired(): Boolean? = null
    fun rcRole(): String? = null
    /**
     * With the defaults, no buttons are reported held and the two listener setters ignore whatever
     * is passed, including null.
     */
    fun heldButtons(): Set<String> = emptySet()
    fun onControllerButton(listener: ((String) -> Unit)?) {}
    fun onControllerButtonEdge(listener: ((String, Boolean) -> Unit)?) {}
    fun cameraControls(): CameraControls? = null
    /**
     * The camera and extra-surface attach and detach defaults are no-ops, so nothing is drawn on a
     * Surface unless a backend overrides them. Detach receives the same Surface that was attached.
     */
    fun attachCamera(surface: Surface, width: Int, height: Int) {}
    fun detachCamera(surface: Surface) {}
    fun attachExtra(surface: Surface, width: Int, height: Int) {}
    fun detachExtra(surface: Surface) {}
    fun extraCameras(): List<String> = emptyList()
    /**
     * extra is nullable, so a backend can route a main stream alone; the default ignores both
     * arguments.
     */
    fun routeStreams(main: String, extra: String?) {}
    fun videoSources(): List<VideoSource> = emptyList()
    fun selectVideoSource(id: String, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun visionDirection(): String? = null
    fun visionDirections(): List<String> = emptyList()
    fun setVisionDirection(name: String, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun setVideoMode(video: Boolean, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun takePhoto(done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    /**
     * The default returns false and never calls either listener. A true result can only come from
     * an overriding backend.
     */
    fun watchShots(shooting: (Boolean, Long) -> Unit, file: (String, Int, Long) -> Unit): Boolean = false
    fun liveStatus(): LiveStatus? = null
    fun startLive(url: String, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    /**
     * Stopping reports no error by default, so a stopLive after a refused startLive still
     * completes without a message.
     */
    fun stopLive(done: (String?) -> Unit) {
        done(null)
    }
    fun setLiveCamera(name: String, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun startRtsp(user: String, password: String, port: Int, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    /**
     * The zoom ratio is a Double, and the default does no range check before refusing.
     */
    fun setZoom(ratio: Double, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun setExposureMode(name: String, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun setIso(name: String, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun setShutter(name: String, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun setEv(name: String, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun setFocusMode(name: String, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun focusRing(): FocusRing? = null
    fun setFocusRing(value: Int, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    // the reason the last camera setting was refused, if any.
    fun focusRefusal(): String? = null
    fun focusAt(x: Double, y: Double, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun setAeLock(on: Boolean, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun triggerFfc(done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun hdChart(): HdChart? = null
    fun gimbalSettings(): GimbalSettings? = null
    /**
     * The default returns null rather than a Pair, so callers must check for null before reading
     * either component.
     */
    fun gimbalCalibration(): Pair<String, Int>? = null
    fun calibrateGimbal(done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun resetGimbal(done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    /**
     * Separate from resetGimbal above: overriding one leaves the other refusing with the default
     * message.
     */
    fun gimbalReset(type: String, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun lookAt(lat: Double, lng: Double, alt: Double, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun fineTuneGimbal(axis: String, deg: Double, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun setGimbalPitch(degrees: Double, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun setGimbalSmooth(v: Int, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun setGimbalMaxSpeed(v: Int, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun thermal(): ThermalControls? = null
    fun setPalette(name: String, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    /**
     * Overloads the three-argument setGain(mode, id, v) further down. A backend must override each
     * one it supports, or the other keeps refusing.
     */
    fun setGain(name: String, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun setThermalDisplay(name: String, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun setIsotherm(on: Boolean, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun setThermal(id: String, value: String, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun setThermalSpot(x: Double, y: Double, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun setThermalArea(x: Double, y: Double, w: Double, h: Double, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun setThermalZoom(name: String, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun startCompassCalibration(done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun stopCompassCalibration(done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    /**
     * Like mediaList, the default pairs a null list with the message, and lat and lng are ignored.
     */
    fun geoZones(lat: Double, lng: Double, done: (List<GeoZone>?, String?) -> Unit) {
        done(null, "The camera isn't available in this copy of Kestrel Flight.")
    }
    fun unlockEnhancedWarningZones(done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun lights(): Lights? = null
    fun setLights(l: Lights, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun beacon(): BeaconLights? = null
    fun setBeacon(on: Boolean, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun setAuxLight(top: Boolean, mode: String, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    /**
     * False is the default, so the extra LED page applies only where a backend overrides this.
     */
    fun pilot2LedPage(): Boolean = false
    fun motion(): Motion? = null
    fun p2Settings(): P2SettingsState? = null
    /**
     * The dock-stick defaults are inert: start and stop do nothing and dockSticksReading stays
     * null, so readings appear only from an overriding backend.
     */
    fun dockSticksStart() {}
    fun dockSticksStop() {}
    fun dockSticksReading(): DockSticksReading? = null
    fun setLte(on: Boolean, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun recheckFirmware() {}
    fun setRtkEnabled(on: Boolean, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun startNetworkRtk(l: NtripLogin, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun stopNetworkRtk(done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    /**
     * No callback: the default returns having done nothing, unlike startNetworkRtk and
     * stopNetworkRtk, which refuse through done.
     */
    fun clearNetworkRtk() {}
    fun setFrequencyBand(name: String, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun setChannelMode(name: String, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun setFrequencyPoint(p: Int, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun setLostAction(name: String, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    /**
     * The default passes null with no message, since this callback has no error argument.
     */
    fun sensing(done: (Sensing?) -> Unit) {
        done(null)
    }
    fun setAvoidance(name: String, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun setVisionPositioning(on: Boolean, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun setPrecisionLanding(on: Boolean, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun setWarningDistance(m: Double, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun setBrakingDistance(m: Double, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    /**
     * A null result means no diagnostic text is available.
     */
    fun controlDiag(): String? = null
    fun rebootAircraft(done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun landingAsk(): LandingAsk? = null
    fun confirmLanding(done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    /**
     * This default uses its own simulator message, while stopSimulator below reports null, so
     * stopping never refuses by default.
     */
    fun startSimulator(lat: Double, lng: Double, done: (String?) -> Unit) {
        done("The simulator isn't available in this copy of Kestrel Flight.")
    }
    fun stopSimulator(done: (String?) -> Unit) {
        done(null)
    }
    fun startLinking(done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun stopLinking(done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun linkAsRole(role: String, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    /**
     * Like rcPaired, null here means unknown rather than unsupported-false.
     */
    fun multiControlSupported(): Boolean? = null
    /**
     * The percentages are Ints with no range check in the defaults; setSeriousLowBattery below
     * takes the same form.
     */
    fun setLowBattery(pct: Int, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun setSeriousLowBattery(pct: Int, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun setMaxAltitude(m: Int, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun setMaxDistance(m: Int, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun setDistanceLimitOn(on: Boolean, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun setSmartRth(on: Boolean, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun setLandingProtection(on: Boolean, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun setSelfDischargeDays(days: Int, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    /**
     * The default passes an empty map, not null, so a caller iterating it simply sees no
     * directions.
     */
    fun alertDistances(done: (Map<String, Double>) -> Unit) {
        done(emptyMap())
    }
    fun setAlertDistance(direction: String, m: Double, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    /**
     * Returns null per mode by default; the matching setter is the setGain overload below.
     */
    fun gainExpo(mode: String): GainExpo? = null
    fun setGain(mode: String, id: String, v: Double, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun setMultipleFlightModes(on: Boolean, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun setCoordinatedTurn(on: Boolean, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun setFindMyDrone(on: Boolean, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun photoModes(): PhotoModes? = null
    fun setBurstCount(n: Int, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun setIntervalSeconds(s: Double, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    /**
     * Null by default, and startImuCalibration below refuses, so no calibration progress is ever
     * reported without an override.
     */
    fun imuCalibration(): ImuCal? = null
    fun startImuCalibration(done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    /**
     * A no-op by default, with no callback to say whether anything was refreshed.
     */
    fun refreshObstacleLimits() {}
    fun setPhotoMode(name: String, done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun startRecording(done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    fun stopRecording(done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
    /**
     * Unlike stopLive and stopSimulator, this stop-style default refuses with the message instead
     * of reporting null.
     */
    fun stopPhotos(done: (String?) -> Unit) {
        done("The camera isn't available in this copy of Kestrel Flight.")
    }
}

/**
 * A top-level constant, so any code in this package can refer to it by name without an Aircraft
 * instance.
 */
const val NO_CAMERA = "The camera isn't available in this copy of Example Pilot."
