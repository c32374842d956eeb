/*
 * Drives a DJI aircraft through the Mobile SDK v5 key manager and its other managers, behind the
 * Aircraft interface. At construction, watch() builds one Watched per key: it starts a listener on
 * the key and asks once for its value. Readers such as state(), thermal() and flightLimits() then
 * just pick up the latest v fields and make no SDK call. Commands go through act(), set() or
 * camSet(), which turn a throw into the exception's class name and hand the SDK a completion
 * callback built by done(). The init blocks hook mission, FlySafe, LTE, RTK, perception and health
 * listeners that write volatile fields read the same way, while obstacle distances are walked one
 * direction per call and the dock sticks are polled on the main looper. Property initializers and
 * init blocks run in textual order, so a field must sit below anything its initializer uses, such
 * as lens or gainSetters.
 */
package au.com.welvetro.mccsync

import android.os.Handler
import android.os.Looper
import dji.sdk.keyvalue.key.AirLinkKey
import dji.sdk.keyvalue.key.BatteryKey
import dji.sdk.keyvalue.key.CameraKey
import dji.sdk.keyvalue.key.DJIKey
import dji.sdk.keyvalue.key.DJIActionKeyInfo
import dji.sdk.keyvalue.key.DJIKeyInfo
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.GimbalKey
import dji.sdk.keyvalue.key.KeyTools
import dji.sdk.keyvalue.key.ProductKey
import dji.sdk.keyvalue.key.RemoteControllerKey
import dji.sdk.keyvalue.value.camera.DateTime
import dji.sdk.keyvalue.value.common.ComponentIndexType
import dji.sdk.keyvalue.value.common.EmptyMsg
import dji.sdk.keyvalue.value.common.LocationCoordinate2D
import dji.sdk.keyvalue.value.common.LocationCoordinate3D
import dji.sdk.keyvalue.value.common.MultiControlChannel
import dji.sdk.keyvalue.value.flightcontroller.LookAtInfo
import dji.sdk.keyvalue.value.gimbal.GimbalAngleRotation
import dji.sdk.keyvalue.value.gimbal.GimbalAngleRotationMode
import dji.sdk.keyvalue.value.gimbal.GimbalResetType
import dji.sdk.keyvalue.value.flightcontroller.FailsafeAction
import dji.sdk.keyvalue.value.flightcontroller.GoHomePathMode
import dji.sdk.keyvalue.value.remotecontroller.ControlMode
import dji.sdk.keyvalue.value.remotecontroller.RcCalibrateState
import dji.sdk.keyvalue.value.rtkbasestation.RTKReferenceStationSource
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.manager.KeyManager
import dji.v5.manager.aircraft.flysafe.FlyZoneManager
import dji.v5.manager.aircraft.lte.LTEManager
import dji.v5.manager.aircraft.perception.PerceptionManager
import dji.v5.manager.aircraft.perception.data.PerceptionDirection
import dji.v5.manager.aircraft.perception.listener.ObstacleDataListener
import dji.v5.manager.aircraft.perception.listener.PerceptionInformationListener
import dji.v5.manager.aircraft.rtk.RTKCenter
import dji.v5.manager.aircraft.upgrade.UpgradeManager
import dji.v5.manager.aircraft.waypoint3.WaylineExecutingInfoListener
import dji.v5.manager.aircraft.waypoint3.WaypointMissionExecuteStateListener
import dji.v5.manager.aircraft.waypoint3.WaypointMissionManager
import dji.v5.manager.aircraft.waypoint3.model.BreakPointInfo
import dji.v5.manager.aircraft.lte.LTEAuthenticationInfo
import dji.v5.manager.aircraft.lte.LTELinkInfo
import dji.v5.manager.datacenter.MediaDataCenter
import dji.v5.manager.diagnostic.DJIDeviceHealthInfo
import dji.v5.manager.diagnostic.DJIDeviceHealthInfoChangeListener
import dji.v5.manager.diagnostic.DeviceHealthManager
import dji.v5.manager.datacenter.livestream.LiveStreamSettings
import dji.v5.manager.datacenter.livestream.LiveStreamType
import dji.v5.manager.datacenter.livestream.settings.RtmpSettings
import dji.v5.manager.datacenter.media.MediaFile
import dji.v5.manager.datacenter.media.PullMediaFileListParam
import dji.v5.manager.interfaces.ICameraStreamManager
import dji.v5.manager.interfaces.IMediaManager
import dji.sdk.keyvalue.value.airlink.WlmDongleInfo
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Calendar
import java.util.concurrent.CopyOnWriteArrayList

/** The aircraft through the DJI Mobile SDK v5: keys are listened to and first read once, missions
 *  go through the waypoint manager, and every command reports null or the SDK's error text. */
class MsdkAircraft(private val app: App) : Aircraft {

    /** One listened key: its last value, or why the first read failed. */
    class Watched<T>(val key: DJIKey<T>) {
        /**
         * Only non-null values reach put() from the listener in watch(), so once a key has been
         * heard, v holds the last value and never drops back to null.
         */
        @Volatile var v: T? = null
        /**
         * Holds the exception's class name when watch() couldn't register the key; put() clears
         * it, so a later value wipes an earlier failure.
         */
        @Volatile var why: String? = null
        fun put(t: T) { v = t; why = null }
    }

    /** One key asked in turn by the dock-sticks poll: last value and when it came, with counts. */
    class DockKey<T>(val key: DJIKey<T>) {
        /**
         * Filled by the dock poll's DockKeyAskCallback; dockSticksReading() reads only v and at,
         * casting v to the type its slot in the dock list expects.
         */
        @Volatile var v: T? = null
        /**
         * Compared with the reading's own timestamp, this lets the dock tell a fresh stick value
         * from a stale one.
         */
        @Volatile var at = 0L
        @Volatile var answered = 0L
        @Volatile var heard = 0
        @Volatile var refused = 0
        @Volatile var why: String? = null
    }

    /**
     * Fetched from the SDK singleton on every use rather than held, so no instance is captured
     * while this class is being built.
     */
    private val km: KeyManager get() = KeyManager.getInstance()
    /**
     * Same pattern as km: the waypoint manager is looked up again on each access.
     */
    private val wm: WaypointMissionManager get() = WaypointMissionManager.getInstance()
    /**
     * Runs the dock-sticks poll; dockAsk is posted here and re-posts itself every
     * DockSticks.ASK_MS while docking is true.
     */
    private val main = Handler(Looper.getMainLooper())

    /** The SDK's error as text for the pilot; never null, so it never reads as success. */
    fun err(e: IDJIError): String =
        listOf(e.description(), e.hint(), e.errorCode()).firstOrNull { !it.isNullOrBlank() } ?: "The aircraft refused."

    /**
     * Wraps a result lambda as the SDK's completion callback. Inside a command, done(done)
     * resolves to this member, because the lambda parameter can't take a function as its argument.
     */
    fun done(cb: (String?) -> Unit): CommonCallbacks.CompletionCallback = DoneCallback(cb, this)

    /**
     * Builds a plain key when no component is named, otherwise one bound to that component, such
     * as the main camera's LEFT_OR_MAIN.
     */
    private fun <T> key(info: DJIKeyInfo<T>, index: ComponentIndexType? = null): DJIKey<T> =
        if (index == null) KeyTools.createKey(info) else KeyTools.createKey(info, index)

    /**
     * The action-key twin of key(): same choice between plain and component-bound creation, typed
     * by the action's parameter and result.
     */
    private fun <P, R> akey(info: DJIActionKeyInfo<P, R>, index: ComponentIndexType? = null): DJIKey.ActionKey<P, R> =
        if (index == null) KeyTools.createKey(info) else KeyTools.createKey(info, index)

    /**
     * Sets up one reading; the field initializers below call this once per key, so every Watched
     * exists from construction onwards.
     */
    private fun <T> watch(info: DJIKeyInfo<T>, index: ComponentIndexType? = null): Watched<T> {
        // The key is created before the try, so even a failed registration still yields a Watched
        // whose key a setter can use.
        val w = Watched(key(info, index))
        try {
            // Listening comes before the first read, so a change that lands while that read is
            // pending is still caught; a null notification is ignored and v keeps its last value.
            km.listen(w.key, this, CommonCallbacks.KeyListener<T> { _, n -> if (n != null) w.put(n) })
            // The one-off read fills v for keys that may not change for a long time, such as
            // firmware versions or ranges, which a listener alone might never report.
            km.getValue(w.key, WatchedAskCallback(w, this))
        } catch (t: Throwable) { w.why = t.javaClass.simpleName }
        // Returned even on failure, with why set, so readers just see v as null.
        return w
    }

    /** A command with no answer but done or failed; a throw reports the exception's class name. */
    private fun act(done: (String?) -> Unit, call: () -> Unit) {
        // Only a synchronous throw is reported here; an SDK failure arrives later through the
        // callback that call() handed the SDK. Either way done is expected to hear once per
        // command.
        try { call() } catch (t: Throwable) { done(t.javaClass.simpleName) }
    }

    /**
     * Writes one plain key; the value is boxed as is, so range checks are left to the aircraft,
     * which refuses through done.
     */
    private fun <T> set(info: DJIKeyInfo<T>, v: T, done: (String?) -> Unit) =
        act(done) { km.setValue(key(info), v, done(done)) }

    // Flight controller, product, battery, camera and gimbal readings.
    private val connection = watch(FlightControllerKey.KeyConnection)
    /**
     * Its name, with the camera type's name, is what AircraftModels.identify() uses in state() to
     * tell the model.
     */
    private val product = watch(ProductKey.KeyProductType)
    /**
     * Camera keys in this class mostly use the main camera index; fields further down use the lens
     * alias for it.
     */
    private val camera = watch(CameraKey.KeyCameraType, ComponentIndexType.LEFT_OR_MAIN)
    private val satellites = watch(FlightControllerKey.KeyGPSSatelliteCount)
    private val gpsLevel = watch(FlightControllerKey.KeyGPSSignalLevel)
    private val homeSet = watch(FlightControllerKey.KeyIsHomeLocationSet)
    private val home = watch(FlightControllerKey.KeyHomeLocation)
    private val location = watch(FlightControllerKey.KeyAircraftLocation3D)
    private val battery = watch(BatteryKey.KeyChargeRemainingInPercent)
    private val compassError = watch(FlightControllerKey.KeyCompassHasError)
    private val compassStates = watch(FlightControllerKey.KeyCompassState)
    private val imuStates = watch(FlightControllerKey.KeyIMUStatus)
    private val imuWarming = watch(FlightControllerKey.KeyIsIMUWarmingUp)
    private val flying = watch(FlightControllerKey.KeyIsFlying)
    private val motorsOn = watch(FlightControllerKey.KeyAreMotorsOn)
    private val rthHeight = watch(FlightControllerKey.KeyGoHomeHeight)
    /**
     * Turned into an IntRange in state() and flightLimits(), and only when both min and max were
     * read.
     */
    private val rthRange = watch(FlightControllerKey.KeyGoHomeHeightRange)
    private val simulator = watch(FlightControllerKey.KeyIsSimulatorStarted)
    private val velocity = watch(FlightControllerKey.KeyAircraftVelocity)
    private val attitude = watch(FlightControllerKey.KeyAircraftAttitude)
    private val flightMode = watch(FlightControllerKey.KeyFlightModeString)
    /**
     * Reported in state() by enum name as homeState.
     */
    private val goHome = watch(FlightControllerKey.KeyGoHomeStatus)
    private val firmwareVersion = watch(FlightControllerKey.KeyFirmwareVersion)
    private val gimbal = watch(GimbalKey.KeyGimbalAttitude, ComponentIndexType.LEFT_OR_MAIN)
    private val recording = watch(CameraKey.KeyIsRecording, ComponentIndexType.LEFT_OR_MAIN)
    // The controller (its type and GPS), the flight controller's battery reckoning, wind, flight
    // modes and AirSense, and the gimbal's yaw from the nose.
    private val rcType = watch(RemoteControllerKey.KeyRemoteControllerType)
    /**
     * Used in state() only while isValid isn't false, so a reading with unknown validity still
     * counts.
     */
    private val rcGps = watch(RemoteControllerKey.KeyRcGPSInfo)
    /**
     * One reading yields three state values: flight time left and the battery percentages needed
     * to go home and to land.
     */
    private val rthInfo = watch(FlightControllerKey.KeyLowBatteryRTHInfo)
    private val windSpeed = watch(FlightControllerKey.KeyWindSpeed)
    private val windDirection = watch(FlightControllerKey.KeyWindDirection)
    private val windWarning = watch(FlightControllerKey.KeyWindWarning)
    private val fcMode = watch(FlightControllerKey.KeyFCFlightMode)
    private val rcMode = watch(FlightControllerKey.KeyRemoteControllerFlightMode)
    /**
     * Its airplaneStates become the state's traffic list.
     */
    private val airSense = watch(FlightControllerKey.KeyAirSenseSystemInformation)
    private val gimbalYawRel = watch(GimbalKey.KeyYawRelativeToAircraftHeading, ComponentIndexType.LEFT_OR_MAIN)

    /**
     * Updated only by the mission listener in the init below; stays IDLE when the waypoint manager
     * couldn't be reached.
     */
    @Volatile private var missionState = MissionState.IDLE
    /**
     * The wayline's current waypoint index; set to null when the mission goes idle or finishes, so
     * a stale index isn't shown after a run.
     */
    @Volatile private var waypoint: Int? = null
    /**
     * Copy-on-write lists, so the SDK's callback thread can iterate while another thread adds or
     * removes a listener, with no ConcurrentModificationException.
     */
    private val missionListeners = CopyOnWriteArrayList<(MissionState) -> Unit>()
    private val waypointListeners = CopyOnWriteArrayList<(Int) -> Unit>()

    /**
     * Registers the two waypoint-manager listeners once per instance; any throw is swallowed and
     * mission state then stays IDLE.
     */
    init {
        try {
            wm.addWaypointMissionExecuteStateListener(WaypointMissionExecuteStateListener { st ->
                val ms = MissionState.values().firstOrNull { it.name == st?.name } ?: MissionState.IDLE
                missionState = ms
                // Clearing here means state() reports no djiWaypoint until the next run reports
                // one.
                if (ms == MissionState.IDLE || ms == MissionState.FINISHED) waypoint = null
                // Every mission state report is passed on, repeats included; only the waypoint
                // listener filters duplicates.
                missionListeners.forEach { it(ms) }
            })
            wm.addWaylineExecutingInfoListener(object : WaylineExecutingInfoListener {
                // The parameter type is written in full because the model package isn't imported.
                override fun onWaylineExecutingInfoUpdate(info: dji.v5.manager.aircraft.waypoint3.model.WaylineExecutingInfo?) {
                    // An update without an index, or a null update, is dropped and the last
                    // waypoint stays.
                    val i = info?.currentWaypointIndex ?: return
                    // Only a change is passed on: reports of 3, 3, 4 reach the listeners as 3 then
                    // 4.
                    if (waypoint == i) return
                    waypoint = i
                    waypointListeners.forEach { it(i) }
                }
            })
        } catch (_: Throwable) {}
    }

    /**
     * Builds a snapshot from the latest watched values; a key never heard gives null, 0 or false
     * in its field, and nothing here waits on the SDK.
     */
    override fun state(): AircraftState {
        // Uses enum names, so an unread product or camera type reaches identify() as null and
        // shows as a pending model.
        val id = AircraftModels.identify(product.v?.name, camera.v?.name)
        // Location, velocity and attitude are read once into locals so each field below takes its
        // parts from the same reading.
        val loc = location.v
        val vel = velocity.v
        val att = attitude.v
        // Latitude and longitude come from the same location reading as altitude, so the three
        // stay consistent.
        val lat = loc?.latitude; val lng = loc?.longitude
        // Derived fields: horizontal speed is hypot(x, y), so x 3 and y 4 give 5; vertical speed
        // is z with its sign flipped; ISO "ISO_400" gives 400 and a name without a number gives
        // null; a traffic level "LEVEL_2" gives 2, anything else 0; video mode is true when the
        // camera mode's name starts with VIDEO.
        return AircraftState(
            connected = connection.v == true,
            model = id.model,
            modelName = id.name,
            zenmuse = id.zenmuse,
            modelPending = id.pending,
            gpsSatellites = satellites.v ?: 0,
            gpsLevel = gpsLevel.v?.value() ?: 0,
            homeSet = homeSet.v == true,
            homeLat = home.v?.latitude, homeLng = home.v?.longitude,
            lat = lat, lng = lng,
            altitude = loc?.altitude,
            batteryPercent = battery.v,
            compass = AircraftModels.compass(compassError.v, compassStates.v?.map { it.compassSensorState?.name ?: "UNKNOWN" }),
            imu = AircraftModels.imu(imuStates.v?.map { it.accelerometerState?.name ?: "UNKNOWN" }, imuWarming.v),
            flying = flying.v == true,
            motorsOn = motorsOn.v == true,
            missionState = missionState,
            djiWaypoint = waypoint,
            returnHomeHeight = rthHeight.v,
            returnHomeHeightRange = rthRange.v?.let { r -> val lo = r.min; val hi = r.max; if (lo != null && hi != null) lo..hi else null },
            simulator = simulator.v == true,
            horizontalSpeed = vel?.let { v -> val x = v.x; val y = v.y; if (x != null && y != null) Math.hypot(x, y) else null },
            verticalSpeed = vel?.z?.let { -it },
            velNorth = vel?.x, velEast = vel?.y,
            heading = att?.yaw, pitch = att?.pitch, roll = att?.roll,
            gimbalPitch = gimbal.v?.pitch, gimbalYaw = gimbal.v?.yaw, gimbalRoll = gimbal.v?.roll,
            flightMode = flightMode.v,
            homeState = goHome.v?.name,
            recording = recording.v == true,
            firmware = firmwareVersion.v,
            obstacleLimits = limits,
            sdInserted = sdInserted.v, sdFreeMb = sdFree.v?.toLong(), sdTotalMb = sdTotal.v?.toLong(),
            videoMode = camMode.v?.let { it.name.startsWith("VIDEO") },
            zoomRatio = camZoom.v, zoomGears = camZoomRange.v?.gears?.toList().orEmpty(),
            iso = camIso.v?.name?.removePrefix("ISO_")?.toIntOrNull(), shutter = camShutter.v?.name, ev = camEv.v?.name,
            obstacles = seen, avoidance = avoiding,
            health = health,
            rcType = rcType.v?.name, stickMode = controlMode.v?.name,
            rcLat = rcGps.v?.takeIf { it.isValid != false }?.location?.latitude,
            rcLng = rcGps.v?.takeIf { it.isValid != false }?.location?.longitude,
            flightTimeLeftS = rthInfo.v?.remainingFlightTime, rthBatteryPercent = rthInfo.v?.batteryPercentNeededToGoHome,
            landBatteryPercent = rthInfo.v?.batteryPercentNeededToLand,
            batteryMv = voltage.v, batteryTempC = batteryTemp.v,
            gimbalYawRel = gimbalYawRel.v,
            windDms = windSpeed.v, windDirection = windDirection.v?.name, windWarning = windWarning.v?.name,
            fcFlightMode = fcMode.v?.name, rcFlightMode = rcMode.v?.name,
            signalQuality = linkQuality.v,
            traffic = airSense.v?.airplaneStates.orEmpty().map { p ->
                Traffic(p.code.orEmpty(), p.warningLevel?.name?.removePrefix("LEVEL_")?.toIntOrNull() ?: 0, p.distance,
                    p.latitude, p.longitude, p.altitude, p.heading)
            },
            flySafe = flySafe,
        )
    }

    // FlySafe: the last notice the aircraft gave, whatever its kind (a tip is kept but not shown).
    @Volatile private var flySafe: FlySafeNotice? = null
    /**
     * Records the latest FlySafe notice of any level, replacing the one before; the level string
     * says which listener method sent it.
     */
    private fun zoneNotice(level: String, event: Enum<*>?, text: String?, zones: List<dji.v5.manager.aircraft.flysafe.info.FlyZoneInformation>?,
                           height: Int?, countdown: Int?) {
        // A missing event becomes "UNKNOWN"; a height limit of 0 or less becomes null; each zone
        // is kept as a (name, category) pair with blanks for missing parts; the time is when this
        // controller heard it.
        flySafe = FlySafeNotice(level, event?.name ?: "UNKNOWN", text.orEmpty(), zones.orEmpty().map { (it.name ?: "") to (it.category?.name ?: "") },
            height?.takeIf { it > 0 }, countdown, System.currentTimeMillis())
    }
    /**
     * Subscribes once to FlySafe notices; a throw is swallowed and flySafe then stays null.
     */
    init {
        try {
            FlyZoneManager.getInstance().addFlySafeNotificationListener(object : dji.v5.manager.aircraft.flysafe.FlySafeNotificationListener {
                // Tips are stored like the rest, so a later tip replaces a warning still in
                // flySafe.
                override fun onTipNotificationUpdate(i: dji.v5.manager.aircraft.flysafe.info.FlySafeTipInformation) =
                    zoneNotice("tip", i.event, i.description, i.flyZoneInformation, i.heightLimit, null)
                override fun onWarningNotificationUpdate(i: dji.v5.manager.aircraft.flysafe.info.FlySafeWarningInformation) =
                    zoneNotice("warning", i.event, i.description, i.flyZoneInformation, i.heightLimit, null)
                // Only serious warnings carry a countdown into the notice.
                override fun onSeriousWarningNotificationUpdate(i: dji.v5.manager.aircraft.flysafe.info.FlySafeSeriousWarningInformation) =
                    zoneNotice("serious", i.event, i.description, i.flyZoneInformation, i.heightLimit, i.countdown)
                // Return-home notices carry neither zones nor a height limit.
                override fun onReturnToHomeNotificationUpdate(i: dji.v5.manager.aircraft.flysafe.info.FlySafeReturnToHomeInformation) =
                    zoneNotice("rth", i.event, i.description, null, null, null)
                // The surrounding-zone list isn't kept here; geoZones() asks for zones itself.
                override fun onSurroundingFlyZonesUpdate(zones: List<dji.v5.manager.aircraft.flysafe.info.FlyZoneInformation>) {}
            })
        } catch (_: Throwable) {}
    }

    // Missions: the KMZ is written to a file named for the mission and pushed; the manager runs it.
    override fun onMission(listener: (MissionState) -> Unit) { missionListeners.add(listener) }
    /**
     * Removal relies on the same lambda instance that was added, since lambdas compare by
     * identity.
     */
    override fun offMission(listener: (MissionState) -> Unit) { missionListeners.remove(listener) }
    override fun onWaypoint(listener: (Int) -> Unit) { waypointListeners.add(listener) }
    override fun offWaypoint(listener: (Int) -> Unit) { waypointListeners.remove(listener) }

    /**
     * Writes the KMZ under the cache's wpmz folder as "<missionName>.kmz", replacing any earlier
     * file of that name, then pushes that path to the aircraft.
     */
    override fun upload(missionName: String, kmz: ByteArray, progress: (Double) -> Unit, done: (String?) -> Unit) = act(done) {
        // mkdirs() returns false when the folder already exists, which is fine; a failure surfaces
        // when writeBytes throws, and act reports it.
        val f = File(File(app.cacheDir, "wpmz").apply { mkdirs() }, "$missionName.kmz")
        f.writeBytes(kmz)
        // Progress and the final result both go through UploadCallback; start() later names the
        // mission by the same missionName.
        wm.pushKMZFileToAircraft(f.path, UploadCallback(progress, done, this))
    }
    /**
     * Starts the mission pushed under that name.
     */
    override fun start(missionName: String, done: (String?) -> Unit) = act(done) { wm.startMission(missionName, done(done)) }
    /**
     * Starts part way through, at the given waypoint and the fraction of the way along it, both
     * wrapped in a BreakPointInfo.
     */
    override fun startFrom(missionName: String, waypoint: Int, fraction: Double, done: (String?) -> Unit) = act(done) {
        // The fraction is passed as given; it isn't clamped here.
        wm.startMission(missionName, BreakPointInfo(0, waypoint, fraction), done(done))
    }
    /**
     * Stopping needs the mission's name; pause and resume act on whatever is running.
     */
    override fun stop(missionName: String, done: (String?) -> Unit) = act(done) { wm.stopMission(missionName, done(done)) }
    override fun pause(done: (String?) -> Unit) = act(done) { wm.pauseMission(done(done)) }
    override fun resume(done: (String?) -> Unit) = act(done) { wm.resumeMission(done(done)) }
    /**
     * Return home is an action key with no parameter; its outcome arrives through
     * ReturnHomeCallback.
     */
    override fun returnHome(done: (String?) -> Unit) = act(done) {
        km.performAction(akey(FlightControllerKey.KeyStartGoHome), ReturnHomeCallback(done, this))
    }
    /**
     * The height in metres goes straight to the go-home height key; rthRange in flightLimits()
     * shows the limits the aircraft allows.
     */
    override fun setReturnHomeHeight(metres: Int, done: (String?) -> Unit) = set(FlightControllerKey.KeyGoHomeHeight, metres, done)
    /**
     * Sends the given coordinates as the parameter of the home-from-controller action.
     */
    override fun setHomeFromController(lat: Double, lng: Double, done: (String?) -> Unit) = act(done) {
        km.performAction(akey(FlightControllerKey.KeyHomeLocationUsingCurrentRemoteControllerLocation),
            LocationCoordinate2D(lat, lng), SetHomeFromControllerCallback(done, this))
    }

    /**
     * Asks for fly zones around one point; a throw at call time reports null zones and the
     * exception's class name.
     */
    override fun geoZones(lat: Double, lng: Double, done: (List<GeoZone>?, String?) -> Unit) {
        // GeoZonesCallback gets done, so the zone list or the error reaches the caller from there.
        try { FlyZoneManager.getInstance().getFlyZonesInSurroundingArea(LocationCoordinate2D(lat, lng), GeoZonesCallback(done, this)) }
        catch (t: Throwable) { done(null, t.javaClass.simpleName) }
    }

    // Shots: the shutter state and each new media file, as the camera reports them.
    override fun watchShots(shooting: (Boolean, Long) -> Unit, file: (String, Int, Long) -> Unit): Boolean = try {
        // The shutter state arrives with the time this controller heard it; null updates are
        // ignored.
        km.listen(key(CameraKey.KeyIsShootingPhoto, ComponentIndexType.LEFT_OR_MAIN), this,
            CommonCallbacks.KeyListener<Boolean> { _, n -> if (n != null) shooting(n, System.currentTimeMillis()) })
        // Each new media file is reported by type name, blank when unknown, and index, -1 when
        // missing, with the time heard.
        km.listen(key(CameraKey.KeyNewlyGeneratedMediaFile, ComponentIndexType.LEFT_OR_MAIN), this,
            CommonCallbacks.KeyListener { _, n -> if (n != null) file(n.type?.name ?: "", n.index ?: -1, System.currentTimeMillis()) })
        // True once both listeners are set; a throw on either gives false, even if the first
        // listener was already registered.
        true
    } catch (_: Throwable) { false }

    /**
     * These watched battery and flight-controller keys feed p2Settings() and, for voltage and
     * temperature, state() as well.
     */
    private val voltage = watch(BatteryKey.KeyVoltage)
    private val batteryTemp = watch(BatteryKey.KeyBatteryTemperature)
    private val cells = watch(BatteryKey.KeyCellVoltages)
    private val cycles = watch(BatteryKey.KeyNumberOfDischarges)
    private val batterySerial = watch(BatteryKey.KeySerialNumber)
    private val multipleModes = watch(FlightControllerKey.KeyMultipleFlightModeEnabled)
    private val coordinatedTurn = watch(FlightControllerKey.KeyCoordinatedTurnEnabled)
    private val imuCount = watch(FlightControllerKey.KeyIMUCount)
    private val compassCount = watch(FlightControllerKey.KeyCompassCount)
    /**
     * Reported by enum name in p2Settings().
     */
    private val compassCal = watch(FlightControllerKey.KeyCompassCalibrationStatus)

    /**
     * Written with its package in full because FlightAssistantKey isn't imported.
     */
    private val landingProtection = watch(dji.sdk.keyvalue.key.FlightAssistantKey.KeyLandingProtectionEnabled)

    /**
     * A snapshot of the watched settings; unread keys are null and an unread cell list becomes
     * empty.
     */
    override fun p2Settings(): P2SettingsState = P2SettingsState(
        multipleFlightModes = multipleModes.v,
        coordinatedTurn = coordinatedTurn.v,
        landingProtection = landingProtection.v,
        compassError = compassError.v,
        compassCalibration = compassCal.v?.name,
        imuCount = imuCount.v,
        compassCount = compassCount.v,
        batteryMv = voltage.v,
        batteryTempC = batteryTemp.v,
        cellsMv = cells.v.orEmpty(),
        batteryCycles = cycles.v,
        batterySerial = batterySerial.v,
    )
    /**
     * The next three setters each write one boolean key; the watched value changes only when the
     * aircraft reports back.
     */
    override fun setMultipleFlightModes(on: Boolean, done: (String?) -> Unit) = set(FlightControllerKey.KeyMultipleFlightModeEnabled, on, done)
    override fun setCoordinatedTurn(on: Boolean, done: (String?) -> Unit) = set(FlightControllerKey.KeyCoordinatedTurnEnabled, on, done)
    /**
     * The same key that landingProtection watches, so its state follows once the aircraft reports
     * the change.
     */
    override fun setLandingProtection(on: Boolean, done: (String?) -> Unit) =
        set(dji.sdk.keyvalue.key.FlightAssistantKey.KeyLandingProtectionEnabled, on, done)

    // Firmware: the upgrade manager's components, checked on request.
    override fun checkFirmware() { try { UpgradeManager.getInstance().checkUpgradeableComponents(null) } catch (_: Throwable) {} }
    /**
     * Same as checkFirmware(): it asks the upgrade manager for a fresh check with no callback.
     */
    override fun recheckFirmware() = checkFirmware()
    /**
     * Lists whatever components the upgrade manager holds now; until a check has finished, the
     * list may be empty.
     */
    override fun firmware(): List<FirmwareInfo> = try {
        // Missing component types or states show as "UNKNOWN"; versions and release notes stay
        // null when absent.
        UpgradeManager.getInstance().upgradeableComponents.orEmpty().map { c ->
            FirmwareInfo(c.componentType?.name ?: "UNKNOWN", c.state?.name ?: "UNKNOWN",
                c.firmwareInformation?.version, c.latestFirmwareInformation?.version,
                c.latestFirmwareInformation?.releaseNote)
        }
    } catch (_: Throwable) { emptyList() }

    /**
     * These lifetime totals feed deviceRecord().
     */
    private val totalFlights = watch(FlightControllerKey.KeyAircraftTotalFlightTimes)
    private val totalSeconds = watch(FlightControllerKey.KeyAircraftTotalFlightDuration)
    private val totalDistance = watch(FlightControllerKey.KeyAircraftTotalFlightDistance)

    /**
     * Null while the flight controller isn't reported connected, so disconnected readings aren't
     * taken as the aircraft's totals; the discharge count doubles as the battery figure.
     */
    override fun deviceRecord(): DeviceRecord? =
        if (connection.v != true) null
        else DeviceRecord(null, null, totalFlights.v, totalSeconds.v, totalDistance.v, cycles.v)

    // The controller: pairing, its multi-control channel, linking.
    private val pairing = watch(RemoteControllerKey.KeyPairingStatus)
    /**
     * Its channel name is mapped to the A or B role in rcRole().
     */
    private val channel = watch(RemoteControllerKey.KeyMultiControlChannel)
    /**
     * Reported as read, null until the controller answers.
     */
    private val multiControl = watch(RemoteControllerKey.KeyMultiControlIsSupported)

    /**
     * Null until the pairing status is read; any status other than PAIRED gives false.
     */
    override fun rcPaired(): Boolean? = pairing.v?.let { it.name == "PAIRED" }
    /**
     * CHANNEL_A gives "A" and CHANNEL_B gives "B"; any other channel, or none read, gives null.
     */
    override fun rcRole(): String? = when (channel.v?.name) { "CHANNEL_A" -> "A"; "CHANNEL_B" -> "B"; else -> null }
    override fun multiControlSupported(): Boolean? = multiControl.v
    /**
     * Any role but "B" asks for channel A, so "a", "" or "C" all request channel A.
     */
    override fun linkAsRole(role: String, done: (String?) -> Unit) = act(done) {
        km.performAction(akey(RemoteControllerKey.KeyMultiControlRequestPairing),
            if (role == "B") MultiControlChannel.CHANNEL_B else MultiControlChannel.CHANNEL_A, LinkAsRoleCallback(done, this))
    }
    /**
     * Starts the controller's own pairing; stopLinking ends it with the matching stop action.
     */
    override fun startLinking(done: (String?) -> Unit) = act(done) {
        km.performAction(akey(RemoteControllerKey.KeyRequestPairing), ActCallback(done, this))
    }
    override fun stopLinking(done: (String?) -> Unit) = act(done) {
        km.performAction(akey(RemoteControllerKey.KeyStopPairing), ActCallback(done, this))
    }

    // IMU calibration and reboot.
    private val imuCal = watch(FlightControllerKey.KeyIMUCalibrationInfo)
    /**
     * Null until the calibration info is read; the orientations still to do and those done are
     * kept as enum names.
     */
    override fun imuCalibration(): ImuCal? = imuCal.v?.let { c ->
        ImuCal(c.calibrationState?.name,
            c.orientationsToCalibrate.orEmpty().map { it.name },
            c.orientationsCalibrated.orEmpty().map { it.name })
    }
    /**
     * The calibration's progress shows up through imuCalibration(), from the watched info key.
     */
    override fun startImuCalibration(done: (String?) -> Unit) = act(done) {
        km.performAction(akey(FlightControllerKey.KeyStartIMUCalibration), ActCallback(done, this))
    }
    /**
     * Reboots through the flight controller's action key; the answer comes through ActCallback.
     */
    override fun rebootAircraft(done: (String?) -> Unit) = act(done) {
        km.performAction(akey(FlightControllerKey.KeyRebootDevice), ActCallback(done, this))
    }

    // Controller sticks: listened for calibration, asked in turn for the dock.
    private val stickLv = watch(RemoteControllerKey.KeyStickLeftVertical)
    /**
     * These four sticks and two dials are listened to for calibration, separately from the dock
     * list, which asks for the same keys itself.
     */
    private val stickLh = watch(RemoteControllerKey.KeyStickLeftHorizontal)
    private val stickRv = watch(RemoteControllerKey.KeyStickRightVertical)
    private val stickRh = watch(RemoteControllerKey.KeyStickRightHorizontal)
    private val dialL = watch(RemoteControllerKey.KeyLeftDial)
    private val dialR = watch(RemoteControllerKey.KeyRightDial)

    /**
     * Null only when none of the four sticks has been heard; dials may still be null in a reading
     * that has sticks.
     */
    override fun rcCalReading(): RcCalReading? =
        if (listOf(stickLv, stickLh, stickRv, stickRh).all { it.v == null }) null
        else RcCalReading(stickLv.v, stickLh.v, stickRv.v, stickRh.v, dialL.v, dialR.v)
    /**
     * The state must be an RcCalibrateState name; an unknown one makes valueOf throw, and done
     * then gets null and "IllegalArgumentException".
     */
    override fun rcCalibrateStep(state: String, done: (String?, String?) -> Unit) {
        try {
            // The step's answer reaches done through RcCalibrateStepCallback with a value and an
            // error, the same pair as the catch.
            km.performAction(akey(RemoteControllerKey.KeyRcCalibrateChannels), RcCalibrateState.valueOf(state),
                RcCalibrateStepCallback(done, this))
        } catch (t: Throwable) { done(null, t.javaClass.simpleName) }
    }

    /**
     * Lazy, so the keys are made on the first poll. The order is fixed: 0 to 3 are left
     * horizontal, left vertical, right horizontal and right vertical, 4 and 5 the dials, 6 the
     * controller's connection and 7 the aircraft's; dockSticksReading() indexes by these
     * positions.
     */
    private val dock: List<DockKey<*>> by lazy {
        listOf(RemoteControllerKey.KeyStickLeftHorizontal, RemoteControllerKey.KeyStickLeftVertical,
            RemoteControllerKey.KeyStickRightHorizontal, RemoteControllerKey.KeyStickRightVertical,
            RemoteControllerKey.KeyLeftDial, RemoteControllerKey.KeyRightDial).map { DockKey(key(it)) } +
            DockKey(key(RemoteControllerKey.KeyConnection)) + DockKey(key(FlightControllerKey.KeyConnection))
    }
    /**
     * The poll's on switch; dockAsk checks it on each run, so clearing it stops the loop even if a
     * run is already queued.
     */
    @Volatile private var docking = false
    /**
     * One object re-posts itself, so there is at most one pending run, as long as
     * dockSticksStart() doesn't post a second.
     */
    private val dockAsk = object : Runnable {
        override fun run() {
            // Checked before asking, so a run already queued when stop is called does nothing and
            // doesn't re-post.
            if (!docking) return
            // Each run asks all eight keys at once, without waiting for answers; every answer
            // lands in its own DockKey.
            dock.forEach { ask(it) }
            // Posted after the asks are sent, so the spacing between runs is ASK_MS plus the time
            // the asks take to send.
            main.postDelayed(this, DockSticks.ASK_MS)
        }
        // Generic so each DockKey's key and callback keep the same value type.
        private fun <T> ask(k: DockKey<T>) {
            // A throw on one key is kept in its why, and the other keys are still asked.
            try { km.getValue(k.key, DockKeyAskCallback(k, this@MsdkAircraft)) } catch (t: Throwable) { k.why = t.javaClass.simpleName }
        }
    }
    /**
     * Posting only when not already docking keeps a second call from starting a second loop that
     * would double the asks.
     */
    override fun dockSticksStart() { if (!docking) { docking = true; main.post(dockAsk) } }
    /**
     * Removing the pending run, as well as clearing the flag, stops the poll without waiting for
     * one more run.
     */
    override fun dockSticksStop() { docking = false; main.removeCallbacks(dockAsk) }
    /**
     * Null while the poll is off; otherwise a fresh object of whatever values the last answers
     * left, which may be null before the first answers arrive.
     */
    override fun dockSticksReading(): DockSticksReading? {
        if (!docking) return null
        // Read once, so all slots come from the same list.
        val d = dock
        // A slot whose answer never came, or whose value isn't an Int, gives null.
        fun int(i: Int) = d[i].v as? Int
        // Sticks follow the dock order: left horizontal, left vertical, right horizontal, right
        // vertical, then their four answer times, the two dials with their times, the two
        // connections and the stick mode by name.
        return DockSticksReading(System.currentTimeMillis(), int(0), int(1), int(2), int(3),
            (0..3).map { d[it].at }, int(4), int(5), listOf(d[4].at, d[5].at),
            d[6].v as? Boolean, d[7].v as? Boolean, controlMode.v?.name)
    }

    // Camera settings and thermal: photo ratio and format, video size and format and white balance,
    // each offered from the camera's own range and named by CamWords; the storage format action; the
    // infrared palette, gain, display, isotherm, measuring, scene and FFC.
    private val photoRatio = watch(CameraKey.KeyPhotoRatio, ComponentIndexType.LEFT_OR_MAIN)
    /**
     * Each "…Range" key here lists what the camera offers; choice() turns the range into the
     * options of a settings row.
     */
    private val photoRatios = watch(CameraKey.KeyPhotoRatioRange, ComponentIndexType.LEFT_OR_MAIN)
    private val photoFormat = watch(CameraKey.KeyPhotoFileFormat, ComponentIndexType.LEFT_OR_MAIN)
    private val photoFormats = watch(CameraKey.KeyPhotoFileFormatRange, ComponentIndexType.LEFT_OR_MAIN)
    private val videoSize = watch(CameraKey.KeyVideoResolutionFrameRate, ComponentIndexType.LEFT_OR_MAIN)
    private val videoSizes = watch(CameraKey.KeyVideoResolutionFrameRateRange, ComponentIndexType.LEFT_OR_MAIN)
    private val videoFormat = watch(CameraKey.KeyVideoFileFormat, ComponentIndexType.LEFT_OR_MAIN)
    private val videoFormats = watch(CameraKey.KeyVideoFileFormatRange, ComponentIndexType.LEFT_OR_MAIN)
    private val whiteBalance = watch(CameraKey.KeyWhiteBalance, ComponentIndexType.LEFT_OR_MAIN)
    private val whiteBalances = watch(CameraKey.KeyCameraWhiteBalanceRange, ComponentIndexType.LEFT_OR_MAIN)

    /** A choice row of the camera's range as [word] names it; none when it names nothing there. */
    private fun choice(id: String, tab: String, label: String, now: String?, range: List<String>?, word: (String) -> String?): CamSetting? =
        range.orEmpty().mapNotNull { n -> word(n)?.let { n to it } }.takeIf { it.isNotEmpty() }?.let { CamSetting(id, tab, label, "choice", it, now) }
    /**
     * A resolution and frame rate become one string "RESOLUTION/RATE", using enum names;
     * setCamSetting() splits it back at the first '/'.
     */
    private fun size(v: dji.sdk.keyvalue.value.camera.VideoResolutionFrameRate) = "${v.resolution?.name}/${v.frameRate?.name}"

    /**
     * Empty while the flight controller isn't connected. Otherwise each choice row that CamWords
     * can name anything in, plus the format action, which is always listed.
     */
    override fun camSettings(): List<CamSetting> =
        if (connection.v != true) emptyList()
        else listOfNotNull(
            choice("ratio", "photo", "Photo ratio", photoRatio.v?.name, photoRatios.v?.map { it.name }, CamWords::ratio),
            choice("photo_format", "photo", "Photo format", photoFormat.v?.name, photoFormats.v?.map { it.name }, CamWords::photoFormat),
            choice("video_size", "video", "Video resolution", videoSize.v?.let(this::size), videoSizes.v?.map(this::size)) {
                // The word function gets both halves of the size string, so CamWords can name a
                // resolution and frame rate together.
                CamWords.video(it.substringBefore('/'), it.substringAfter('/')) },
            choice("video_format", "video", "Video format", videoFormat.v?.name, videoFormats.v?.map { it.name }, CamWords::videoFormat),
            choice("white_balance", "more", "White balance", whiteBalance.v?.whiteBalanceMode?.name, whiteBalances.v?.map { it.name }, CamWords::whiteBalance),
            CamSetting("format", "more", "Format the SD card", "action",
                confirm = "Everything on the aircraft's SD card will be erased."))
    /**
     * Ids match camSettings() rows; each value is an enum name from that row's range, or "go" for
     * the format action.
     */
    override fun setCamSetting(id: String, value: String, done: (String?) -> Unit) = act(done) {
        // An unknown id, or "format" with anything but "go", reports that the camera has no such
        // setting and changes nothing.
        when (id) {
            "format" -> if (value == "go") km.performAction(akey(CameraKey.KeyFormatStorage, ComponentIndexType.LEFT_OR_MAIN),
                dji.sdk.keyvalue.value.camera.CameraStorageLocation.SDCARD, SetCamSettingCallback(done, this)) else done("This camera has no setting $id.")
            "ratio" -> camSet(CameraKey.KeyPhotoRatio, { dji.sdk.keyvalue.value.camera.PhotoRatio.valueOf(value) }, done)
            "photo_format" -> camSet(CameraKey.KeyPhotoFileFormat, { dji.sdk.keyvalue.value.camera.PhotoFileFormat.valueOf(value) }, done)
            "video_size" -> camSet(CameraKey.KeyVideoResolutionFrameRate, { dji.sdk.keyvalue.value.camera.VideoResolutionFrameRate(
                dji.sdk.keyvalue.value.camera.VideoResolution.valueOf(value.substringBefore('/')),
                dji.sdk.keyvalue.value.camera.VideoFrameRate.valueOf(value.substringAfter('/'))) }, done)
            "video_format" -> camSet(CameraKey.KeyVideoFileFormat, { dji.sdk.keyvalue.value.camera.VideoFileFormat.valueOf(value) }, done)
            "white_balance" -> camSet(CameraKey.KeyWhiteBalance, { dji.sdk.keyvalue.value.camera.CameraWhiteBalanceInfo(
                dji.sdk.keyvalue.value.camera.CameraWhiteBalanceMode.valueOf(value), whiteBalance.v?.colorTemperature) }, done)
            else -> done("This camera has no setting $id.")
        }
    }

    /**
     * Thermal keys on the main camera, read by thermal() and written through setThermal().
     */
    private val palette = watch(CameraKey.KeyThermalPalette, ComponentIndexType.LEFT_OR_MAIN)
    private val palettes = watch(CameraKey.KeyThermalPaletteRange, ComponentIndexType.LEFT_OR_MAIN)
    private val gain = watch(CameraKey.KeyThermalGainMode, ComponentIndexType.LEFT_OR_MAIN)
    private val thermalDisplay = watch(CameraKey.KeyThermalDisplayMode, ComponentIndexType.LEFT_OR_MAIN)
    private val thermalPip = watch(CameraKey.KeyThermalPIPPosition, ComponentIndexType.LEFT_OR_MAIN)
    private val isotherm = watch(CameraKey.KeyThermalIsothermEnabled, ComponentIndexType.LEFT_OR_MAIN)
    private val isoUnit = watch(CameraKey.KeyThermalIsothermUnit, ComponentIndexType.LEFT_OR_MAIN)
    private val isoUpper = watch(CameraKey.KeyThermalIsothermUpperValue, ComponentIndexType.LEFT_OR_MAIN)
    private val isoMiddle = watch(CameraKey.KeyThermalIsothermMiddleValue, ComponentIndexType.LEFT_OR_MAIN)
    private val isoLower = watch(CameraKey.KeyThermalIsothermLowerValue, ComponentIndexType.LEFT_OR_MAIN)
    private val measureMode = watch(CameraKey.KeyThermalTemperatureMeasureMode, ComponentIndexType.LEFT_OR_MAIN)
    private val scene = watch(CameraKey.KeyThermalScene, ComponentIndexType.LEFT_OR_MAIN)
    private val sceneExists = watch(CameraKey.KeyThermalSceneExisted, ComponentIndexType.LEFT_OR_MAIN)
    /**
     * Null when no palette has been read and the stream sources don't list an infrared camera, so
     * the thermal panel is shown only for a camera that has one.
     */
    override fun thermal(): ThermalControls? {
        // sources is declared further down; that's fine here because thermal() is only called
        // after construction.
        if (palette.v == null && sources.v.orEmpty().none { it.name == "INFRARED_CAMERA" }) return null
        // The gain list is every ThermalGainMode the SDK defines, not a range the camera reported;
        // the area needs all four of x, y, width and height, or it's null.
        return ThermalControls(palettes.v.orEmpty().map { it.name },
            palette.v?.name, gain.v?.name, thermalDisplay.v?.name, isotherm.v,
            gains = dji.sdk.keyvalue.value.camera.ThermalGainMode.values().map { it.name },
            pip = thermalPip.v?.name,
            isoUpper = isoUpper.v, isoMiddle = isoMiddle.v, isoLower = isoLower.v, isoUnit = isoUnit.v?.name,
            measure = measureMode.v?.name,
            scene = scene.v?.name, sceneExists = sceneExists.v,
            spot = xy(spotAt.v), spotC = spotTemp.v, zoom = irZoom.v?.name,
            area = areaAt.v?.let { r -> listOfNotNull(r.x, r.y, r.width, r.height).takeIf { it.size == 4 } },
            areaAvgC = areaTemp.v?.averageAreaTemperature, areaMinC = areaTemp.v?.minAreaTemperature, areaMaxC = areaTemp.v?.maxAreaTemperature,
            areaMinAt = xy(areaTemp.v?.minTemperaturePoint), areaMaxAt = xy(areaTemp.v?.maxTemperaturePoint))
    }
    /**
     * Same id scheme as setCamSetting(); a bad enum name or number throws inside act or camSet and
     * reaches done as the exception's class name.
     */
    override fun setThermal(id: String, value: String, done: (String?) -> Unit) = act(done) {
        // "isotherm" is true only for "on"; the iso values must be whole numbers, so "12.5"
        // reports "NumberFormatException".
        when (id) {
            "palette" -> km.setValue(key(CameraKey.KeyThermalPalette, ComponentIndexType.LEFT_OR_MAIN),
                dji.sdk.keyvalue.value.camera.CameraThermalPalette.valueOf(value), done(done))
            "gain" -> km.setValue(key(CameraKey.KeyThermalGainMode, ComponentIndexType.LEFT_OR_MAIN),
                dji.sdk.keyvalue.value.camera.ThermalGainMode.valueOf(value), done(done))
            "display" -> camSet(CameraKey.KeyThermalDisplayMode, { dji.sdk.keyvalue.value.camera.ThermalDisplayMode.valueOf(value) }, done)
            "pip" -> camSet(CameraKey.KeyThermalPIPPosition, { dji.sdk.keyvalue.value.camera.ThermalPIPPosition.valueOf(value) }, done)
            "isotherm" -> camSet(CameraKey.KeyThermalIsothermEnabled, { value == "on" }, done)
            "iso_unit" -> camSet(CameraKey.KeyThermalIsothermUnit, { dji.sdk.keyvalue.value.camera.ThermalIsothermUnit.valueOf(value) }, done)
            "iso_upper" -> camSet(CameraKey.KeyThermalIsothermUpperValue, { value.toInt() }, done)
            "iso_middle" -> camSet(CameraKey.KeyThermalIsothermMiddleValue, { value.toInt() }, done)
            "iso_lower" -> camSet(CameraKey.KeyThermalIsothermLowerValue, { value.toInt() }, done)
            "measure" -> camSet(CameraKey.KeyThermalTemperatureMeasureMode, { dji.sdk.keyvalue.value.camera.ThermalTemperatureMeasureMode.valueOf(value) }, done)
            "scene" -> camSet(CameraKey.KeyThermalScene, { dji.sdk.keyvalue.value.camera.ThermalScene.valueOf(value) }, done)
            else -> done("This camera has no setting $id.")
        }
    }
    /**
     * FFC is triggered through the main camera's action key, with no parameter.
     */
    override fun triggerFfc(done: (String?) -> Unit) = act(done) {
        km.performAction(akey(CameraKey.KeyThermalTriggerFFC, ComponentIndexType.LEFT_OR_MAIN), ActCallback(done, this))
    }

    // Lenses: the main camera's stream sources, the infrared one labelled IR.
    private val source = watch(CameraKey.KeyCameraVideoStreamSource, ComponentIndexType.LEFT_OR_MAIN)
    /**
     * The main camera's stream sources, as listed in its range.
     */
    private val sources = watch(CameraKey.KeyCameraVideoStreamSourceRange, ComponentIndexType.LEFT_OR_MAIN)
    /**
     * Ids look like "lens:WIDE_CAMERA"; selectVideoSource() strips the prefix. Names other than
     * the three known ones are lowercased with spaces, so "A_B" becomes "a b"; the entry equal to
     * the current source is marked.
     */
    override fun videoSources(): List<VideoSource> = sources.v.orEmpty().map { s ->
        VideoSource("lens:${s.name}", when (s.name) {
            "INFRARED_CAMERA" -> "IR"; "WIDE_CAMERA" -> "Wide"; "ZOOM_CAMERA" -> "Zoom"
            else -> s.name.lowercase().replace('_', ' ')
        }, s == source.v)
    }
    /**
     * One connection watch per extra camera position, in the fixed order RIGHT, UP, FPV.
     */
    private val extraConnected = listOf(ComponentIndexType.RIGHT, ComponentIndexType.UP, ComponentIndexType.FPV)
        .map { it to watch(CameraKey.KeyConnection, it) }
    /**
     * Names of positions reported connected, in that order; attachExtra() uses the first one.
     */
    override fun extraCameras(): List<String> = extraConnected.filter { it.second.v == true }.map { it.first.name }
    @Volatile private var vision: String? = null
    override fun visionDirections(): List<String> = emptyList()
    override fun visionDirection(): String? = vision

    // Live stream: RTMP to the given URL, RTSP served on this controller.
    private val lm get() = MediaDataCenter.getInstance().liveStreamManager
    /**
     * Holds the last live-stream start error; a successful start sets it back to null.
     */
    @Volatile private var liveError: String? = null
    /**
     * Null when the live manager can't be reached.
     */
    override fun liveStatus(): LiveStatus? = try {
        val q = lm
        // While streaming: 30 and the bitrate divided by 1000, so 4,000,000 becomes 4000; when not
        // streaming, both are 0.
        LiveStatus(q.isStreaming, if (q.isStreaming) 30 else 0, if (q.isStreaming) q.liveVideoBitrate / 1000 else 0, liveError)
    } catch (_: Throwable) { null }
    /**
     * Settings are set before starting, so the stream goes to this URL and not to any RTMP URL set
     * before.
     */
    override fun startLive(url: String, done: (String?) -> Unit) = act(done) {
        lm.setLiveStreamSettings(LiveStreamSettings.Builder().setLiveStreamType(LiveStreamType.RTMP)
            .setRtmpSettings(RtmpSettings.Builder().setUrl(url).build()).build())
        // The wrapper records the error in liveError before passing it on, so liveStatus() can
        // show why a start failed.
        lm.startStream(done { e -> liveError = e; done(e) })
    }
    /**
     * The stop result goes straight to done.
     */
    override fun stopLive(done: (String?) -> Unit) = act(done) { lm.stopStream(done(done)) }
    /**
     * The name must be a ComponentIndexType name; success is reported at once, as no callback is
     * given for the switch.
     */
    override fun setLiveCamera(name: String, done: (String?) -> Unit) = act(done) {
        lm.setCameraIndex(ComponentIndexType.valueOf(name)); done(null)
    }
    /**
     * Stops any running stream first; StartRtspCallback gets the manager, credentials, port and
     * done to go on from there.
     */
    override fun startRtsp(user: String, password: String, port: Int, done: (String?) -> Unit) = act(done) {
        val l = lm
        l.stopStream(StartRtspCallback(l, user, password, port, this, done))
    }

    // Media on the aircraft's camera.
    val mm: IMediaManager get() = MediaDataCenter.getInstance().mediaManager
    /**
     * mediaThumb() and mediaDownload() take positions in this list, so an index is only good for
     * the list it came from.
     */
    @Volatile var mediaFiles: List<MediaFile> = emptyList()

    /**
     * Builds a local time from the camera's date fields; null without a year. A missing month or
     * day becomes 1, other missing parts 0.
     */
    fun takenMs(d: DateTime?): Long? {
        val y = d?.year ?: return null
        // The device's default time zone is used, since Calendar.getInstance() is created without
        // one.
        return Calendar.getInstance().apply {
            // clear() zeroes every field first, milliseconds included; months are zero-based in
            // Calendar, so camera month 7 is set as 6.
            clear(); set(y, (d.month ?: 1) - 1, d.day ?: 1, d.hour ?: 0, d.minute ?: 0, d.second ?: 0)
        }.timeInMillis
    }
    /**
     * Media access must be enabled before the list can be pulled, so the pull runs only in the
     * enable callback and only on success.
     */
    override fun mediaList(done: (List<AircraftMedia>?, String?) -> Unit) {
        try {
            // An enable error goes straight back as (null, error); the list itself reaches done
            // through MediaListSuccessCallback.
            mm.enable(done { e ->
                if (e != null) done(null, e)
                else mm.pullMediaFileListFromCamera(PullMediaFileListParam.Builder().build(), MediaListSuccessCallback(this, done))
            })
        } catch (t: Throwable) { done(null, t.javaClass.simpleName) }
    }
    /**
     * Disabling media access ends the session; any throw is ignored.
     */
    override fun mediaClose() { try { mm.disable(MediaCloseCallback()) } catch (_: Throwable) {} }
    /**
     * A position past the end, or a list refreshed since, gives null and no call.
     */
    override fun mediaThumb(index: Int, done: (android.graphics.Bitmap?) -> Unit) {
        val f = mediaFiles.getOrNull(index) ?: return done(null)
        // The thumbnail's outcome goes through MediaThumbCallback; a throw here gives null.
        try { f.pullThumbnailFromCamera(MediaThumbCallback(done)) } catch (_: Throwable) { done(null) }
    }
    /**
     * The download is written to "<target>.part", and MediaDownloadListener gets both the part
     * file and the target.
     */
    override fun mediaDownload(index: Int, to: File, progress: (Double) -> Unit, done: (String?) -> Unit) {
        // An index no longer in mediaFiles gives a message and no file is created.
        val f = mediaFiles.getOrNull(index) ?: return done("That file is no longer on the camera.")
        val part = File(to.path + ".part")
        act(done) {
            // Opened inside act, so a missing folder reports "FileNotFoundException" through done.
            val out = BufferedOutputStream(FileOutputStream(part))
            // Pulls the original file from the start of it, offset 0, with progress, stream and
            // files handed to the listener.
            f.pullOriginalMediaFileFromCamera(0L, MediaDownloadListener(progress, out, part, to, done, this))
        }
    }

    // Gimbal.
    override fun gimbalReset(type: String, done: (String?) -> Unit) = act(done) {
        // The type must be a GimbalResetType name; a bad one throws IllegalArgumentException,
        // reported through done.
        km.performAction(akey(GimbalKey.KeyGimbalReset, ComponentIndexType.LEFT_OR_MAIN), GimbalResetType.valueOf(type),
            GimbalResetCallback(type, done, this))
    }
    /**
     * The plain reset centres pitch and yaw together.
     */
    override fun resetGimbal(done: (String?) -> Unit) = gimbalReset("PITCH_YAW", done)
    /**
     * Rotates the main gimbal to an absolute pitch over a duration of 1.0.
     */
    override fun setGimbalPitch(degrees: Double, done: (String?) -> Unit) = act(done) {
        // Only pitch is set in the rotation, which is in absolute-angle mode.
        km.performAction(akey(GimbalKey.KeyRotateByAngle, ComponentIndexType.LEFT_OR_MAIN),
            GimbalAngleRotation().apply { mode = GimbalAngleRotationMode.ABSOLUTE_ANGLE; pitch = degrees; duration = 1.0 },
            SetGimbalPitchCallback(done, this))
    }
    /**
     * Points the aircraft at a 3D location through the flight controller's look-at action.
     */
    override fun lookAt(lat: Double, lng: Double, alt: Double, done: (String?) -> Unit) = act(done) {
        // The three coordinates are passed unchanged as a LocationCoordinate3D.
        km.performAction(akey(FlightControllerKey.KeyLookAt),
            LookAtInfo().apply { location = LocationCoordinate3D(lat, lng, alt) }, LookAtCallback(done, this))
    }

    // LTE and network RTK, kept from their managers' listeners.
    @Volatile var lteAuth: LTEAuthenticationInfo? = null
    /**
     * These LTE fields and rtkService are written by the listener classes registered in the init
     * below, and read by lte() and rtk().
     */
    @Volatile var lteLink: LTELinkInfo? = null
    /**
     * Dongle lists for the aircraft and the controller; lte() reads only the first entry of each.
     */
    @Volatile var lteAir: List<WlmDongleInfo> = emptyList()
    @Volatile var lteRc: List<WlmDongleInfo> = emptyList()
    /**
     * Set by RtkServiceListener; rtk() treats a non-null value as RTK being known.
     */
    @Volatile var rtkService: String? = null

    /**
     * Registers the LTE listeners as a group and the RTK listener on its own, so a failure in one
     * doesn't stop the other.
     */
    init {
        try {
            LTEManager.getInstance().apply {
                addLTEAuthenticationInfoListener(LteAuthenticationInfoListener(this@MsdkAircraft))
                addLTELinkInfoListener(LteLinkInfoListener(this@MsdkAircraft))
                addLTEDongleInfoListener(LteDongleInfoListener(this@MsdkAircraft))
            }
        } catch (_: Throwable) {}
        // The network RTK service info comes from the custom RTK manager.
        try { RTKCenter.getInstance().customRTKManager.addNetworkRTKServiceInfoListener(RtkServiceListener(this)) }
        catch (_: Throwable) {}
    }

    /**
     * Null until some LTE info has arrived.
     */
    override fun lte(): LteState? {
        // All four sources are checked, so any one of them is enough for a state.
        if (lteAuth == null && lteLink == null && lteAir.isEmpty() && lteRc.isEmpty()) return null
        // The link flag is true for OCU_SYNC_LTE, false for another known type and null for
        // UNKNOWN; the last flag is true only when authentication is available and not yet done.
        return LteState(lteAir.isNotEmpty(), lteRc.isNotEmpty(),
            lteAir.firstOrNull()?.isSimCardInserted, lteRc.firstOrNull()?.isSimCardInserted,
            lteLink?.getLTELinkType()?.let { if (it.name == "UNKNOWN") null else it.name == "OCU_SYNC_LTE" }, lteAir.firstOrNull()?.deviceNetworkQuality?.value(),
            lteAuth?.let { it.isLTEAuthenticationAvailable && !it.isLTEAuthenticated } == true)
    }
    /**
     * Null until either the service or the source is known; the last field is always null here.
     */
    override fun rtk(): RtkState? = if (rtkService == null && rtkSource == null) null
        else RtkState(rtkOn, rtkSource, rtkService, null)
    /**
     * rtkOn changes only when setRtkEnabled() succeeds, so it stays null until that happens.
     */
    @Volatile private var rtkOn: Boolean? = null
    /**
     * Set by startNetworkRtk() alone, before the SDK answers.
     */
    @Volatile private var rtkSource: String? = null
    /**
     * Chooses the custom network service as the reference source; StartNetworkRtkCallback gets the
     * login and RTK centre to go on from there.
     */
    override fun startNetworkRtk(l: NtripLogin, done: (String?) -> Unit) = act(done) {
        val rc = RTKCenter.getInstance()
        // Recorded before the call, so rtk() shows the custom source even when setting it fails.
        rtkSource = RTKReferenceStationSource.CUSTOM_NETWORK_SERVICE.name
        rc.setRTKReferenceStationSource(RTKReferenceStationSource.CUSTOM_NETWORK_SERVICE, StartNetworkRtkCallback(rc, this, done, l))
    }
    /**
     * Stops the custom network service and reports the result.
     */
    override fun stopNetworkRtk(done: (String?) -> Unit) = act(done) {
        RTKCenter.getInstance().customRTKManager.stopNetworkRTKService(done(done))
    }
    /**
     * The same stop as above, with the result ignored.
     */
    override fun clearNetworkRtk() {
        try { RTKCenter.getInstance().customRTKManager.stopNetworkRTKService(ClearNetworkRtkCallback()) } catch (_: Throwable) {}
    }
    /**
     * The module switch is recorded only when the aircraft accepts it; on error rtkOn keeps its
     * old value.
     */
    override fun setRtkEnabled(on: Boolean, done: (String?) -> Unit) = act(done) {
        RTKCenter.getInstance().setAircraftRTKModuleEnabled(on, done { e -> if (e == null) rtkOn = on; done(e) })
    }

    // Obstacle sensing: warning distances per direction, and the limits the state reports.
    private val pm get() = PerceptionManager.getInstance()
    /**
     * Replaced whole by refreshObstacleLimitsNext() once all six reads are done, so readers never
     * see a half-filled set.
     */
    @Volatile internal var limits = ObstacleLimits()

    /**
     * Reads one direction's warning distance and moves on through AlertDistancesCallback, which
     * gets the next index; out is filled in direction order.
     */
    fun alertDistancesNext(dirs: List<String>, out: LinkedHashMap<String, Double?>, i: Int, done: (Map<String, Double?>) -> Unit) {
        // Past the last direction, the map built so far goes to done.
        if (i >= dirs.size) return done(out)
        // A bad direction name, or a throw, skips that direction and goes on at once, so that
        // direction gets no entry.
        try { pm.getObstacleAvoidanceWarningDistance(PerceptionDirection.valueOf(dirs[i]), AlertDistancesCallback(out, dirs, i, done, this)) }
        catch (_: Throwable) { alertDistancesNext(dirs, out, i + 1, done) }
    }
    /**
     * Walks every PerceptionDirection from index 0, then drops directions whose distance came back
     * null.
     */
    override fun alertDistances(done: (Map<String, Double>) -> Unit) =
        alertDistancesNext(PerceptionDirection.values().map { it.name }, LinkedHashMap(), 0) { m ->
            done(m.filterValues { it != null }.mapValues { it.value!! })
        }
    /**
     * The direction must be a PerceptionDirection name; m is the warning distance.
     */
    override fun setAlertDistance(direction: String, m: Double, done: (String?) -> Unit) = act(done) {
        pm.setObstacleAvoidanceWarningDistance(m, PerceptionDirection.valueOf(direction), done(done))
    }
    /**
     * Starts the six-step read with a slot per row, all null; limits changes only when the chain
     * reaches its end.
     */
    override fun refreshObstacleLimits() {
        refreshObstacleLimitsNext(this, arrayOfNulls(LIMIT_ROWS.size), LIMIT_ROWS, 0)
    }

    companion object {
        /** The six reads behind ObstacleLimits, in its order: warn/brake for horizontal, up, down. */
        private val LIMIT_ROWS = listOf("HORIZONTAL", "HORIZONTAL", "UPWARD", "UPWARD", "DOWNWARD", "DOWNWARD")

        /**
         * One step per call: each step starts one read, and ObstacleLimitCallback is handed the
         * array, index and directions to carry on from.
         */
        fun refreshObstacleLimitsNext(a: MsdkAircraft, got: Array<Double?>, dirs: List<String>, index: Int) {
            if (index >= dirs.size) {
                // The slots go to ObstacleLimits by position: 0 and 1 are horizontal warn and
                // brake, 2 and 3 upward, 4 and 5 downward.
                a.limits = ObstacleLimits(got[0], got[1], got[2], got[3], got[4], got[5])
                return
            }
            try {
                val d = PerceptionDirection.valueOf(dirs[index])
                val cb = ObstacleLimitCallback(got, index, a, dirs)
                // Even indexes read the warning distance and odd ones the braking distance, so
                // index 3, "UPWARD", asks the upward braking distance into slot 3.
                if (index % 2 == 0) a.pm.getObstacleAvoidanceWarningDistance(d, cb)
                else a.pm.getObstacleAvoidanceBrakingDistance(d, cb)
            } catch (_: Throwable) { refreshObstacleLimitsNext(a, got, dirs, index + 1) }
        }
    }

    // The settings sheet's pages: stick mode, sensors, flight limits and battery, return-home path,
    // compass calibration, the aircraft's name and the image-transmission channels.
    private val controlMode = watch(RemoteControllerKey.KeyControlMode)
    /**
     * Answers at once from the watched control mode; nothing is read from the SDK here.
     */
    override fun readStickMode(done: (String?, String?) -> Unit) {
        val m = controlMode.v
        // Without a value, the reason is the watch's failure, or a fixed message when it simply
        // hasn't answered.
        if (m != null) done(m.name, null) else done(null, controlMode.why ?: "The controller hasn't said its stick mode.")
    }
    /**
     * Takes the mode number 1, 2 or 3 and maps it to a ControlMode name.
     */
    override fun setStickMode(mode: Int, done: (String?) -> Unit) = act(done) {
        // Any other number reports an error and leaves the block through return@act, so no key is
        // written.
        val m = when (mode) { 1 -> ControlMode.JP; 2 -> ControlMode.USA; 3 -> ControlMode.CH; else -> return@act done("There is no stick mode $mode.") }
        km.setValue(key(RemoteControllerKey.KeyControlMode), m, done(done))
    }

    /**
     * Null only when neither IMU nor compass states have been read.
     */
    override fun sensorStatus(): SensorStatus? {
        val imus = imuStates.v; val compasses = compassStates.v
        if (imus == null && compasses == null) return null
        // Each reading's index falls back to its position in the list; a negative compass sensor
        // value becomes null.
        return SensorStatus(
            imus.orEmpty().mapIndexed { i, s -> ImuReading(s.index ?: i, s.accelerometerState?.name, s.accelerometerBias, s.gyroscopeState?.name, s.gyroscopeBias) },
            compasses.orEmpty().mapIndexed { i, s -> CompassReading(s.index ?: i, s.compassSensorState?.name, s.compassSensorValue?.takeIf { it >= 0 }) },
            null, null)
    }

    private val heightLimit = watch(FlightControllerKey.KeyHeightLimit)
    private val heightLimitRange = watch(FlightControllerKey.KeyHeightLimitRange)
    private val distanceLimit = watch(FlightControllerKey.KeyDistanceLimit)
    private val distanceLimitRange = watch(FlightControllerKey.KeyDistanceLimitRange)
    private val distanceLimitOn = watch(FlightControllerKey.KeyDistanceLimitEnabled)
    private val failsafe = watch(FlightControllerKey.KeyFailsafeAction)
    /**
     * Only a range with both min and max read is given; otherwise null.
     */
    private fun range(r: dji.sdk.keyvalue.value.common.IntValueConfig?): IntRange? {
        val lo = r?.min; val hi = r?.max
        return if (lo != null && hi != null) lo..hi else null
    }
    /**
     * All values as read; unread keys show as null and the failsafe action by its enum name.
     */
    override fun flightLimits(): FlightLimits = FlightLimits(rthHeight.v, range(rthRange.v), heightLimit.v, range(heightLimitRange.v),
        distanceLimit.v, range(distanceLimitRange.v), distanceLimitOn.v, failsafe.v?.name)
    override fun setMaxAltitude(m: Int, done: (String?) -> Unit) = set(FlightControllerKey.KeyHeightLimit, m, done)
    override fun setMaxDistance(m: Int, done: (String?) -> Unit) = set(FlightControllerKey.KeyDistanceLimit, m, done)
    override fun setDistanceLimitOn(on: Boolean, done: (String?) -> Unit) = set(FlightControllerKey.KeyDistanceLimitEnabled, on, done)
    /**
     * The name must be a FailsafeAction name; a bad one is reported through done.
     */
    override fun setLostAction(name: String, done: (String?) -> Unit) = act(done) {
        km.setValue(key(FlightControllerKey.KeyFailsafeAction), FailsafeAction.valueOf(name), done(done))
    }

    private val lowBattery = watch(FlightControllerKey.KeyLowBatteryWarningThreshold)
    private val seriousBattery = watch(FlightControllerKey.KeySeriousLowBatteryWarningThreshold)
    private val smartRth = watch(FlightControllerKey.KeyLowBatteryRTHEnabled)
    private val dischargeDays = watch(BatteryKey.KeyBatterySelfDischargeInDays)
    /**
     * Low and serious battery thresholds, smart return home and self-discharge days, as read.
     */
    override fun batterySettings(): BatterySettings = BatterySettings(lowBattery.v, seriousBattery.v, smartRth.v, dischargeDays.v)
    override fun setSelfDischargeDays(days: Int, done: (String?) -> Unit) = set(BatteryKey.KeyBatterySelfDischargeInDays, days, done)
    override fun setLowBattery(pct: Int, done: (String?) -> Unit) = set(FlightControllerKey.KeyLowBatteryWarningThreshold, pct, done)
    override fun setSeriousLowBattery(pct: Int, done: (String?) -> Unit) = set(FlightControllerKey.KeySeriousLowBatteryWarningThreshold, pct, done)
    override fun setSmartRth(on: Boolean, done: (String?) -> Unit) = set(FlightControllerKey.KeyLowBatteryRTHEnabled, on, done)

    private val rthPath = watch(FlightControllerKey.KeyGoHomePathMode)
    override fun rthPathMode(): String? = rthPath.v?.name
    /**
     * The mode must be a GoHomePathMode name.
     */
    override fun setRthPathMode(mode: String, done: (String?) -> Unit) = act(done) {
        km.setValue(key(FlightControllerKey.KeyGoHomePathMode), GoHomePathMode.valueOf(mode), done(done))
    }

    /**
     * Compass calibration start and stop use separate action keys, each reporting through
     * ActCallback.
     */
    override fun startCompassCalibration(done: (String?) -> Unit) = act(done) {
        km.performAction(akey(FlightControllerKey.KeyStartCompassCalibration), ActCallback(done, this))
    }
    override fun stopCompassCalibration(done: (String?) -> Unit) = act(done) {
        km.performAction(akey(FlightControllerKey.KeyStopCompassCalibration), ActCallback(done, this))
    }

    private val name = watch(FlightControllerKey.KeyAircraftName)
    /**
     * The name as read, null until the aircraft answers.
     */
    override fun aircraftName(): String? = name.v
    /**
     * The parameter shadows the name field, so set() gets the new text, not the watched value.
     */
    override fun setAircraftName(name: String, done: (String?) -> Unit) = set(FlightControllerKey.KeyAircraftName, name, done)

    /**
     * Interference readings and the link's frequency settings, all read by hdChart().
     */
    private val interference = watch(AirLinkKey.KeyFrequencyInterference)
    private val frequencyPoint = watch(AirLinkKey.KeyFrequencyPoint)
    private val frequencyPointRange = watch(AirLinkKey.KeyFrequencyPointRange)
    private val frequencyBand = watch(AirLinkKey.KeyFrequencyBand)
    private val bandwidth = watch(AirLinkKey.KeyBandwidth)
    private val channelMode = watch(AirLinkKey.KeyChannelSelectionMode)
    /**
     * Also reported in state() as signalQuality.
     */
    private val linkQuality = watch(AirLinkKey.KeyLinkSignalQuality)
    /**
     * Null until the interference list is read; entries missing a frequency bound or an RSSI are
     * dropped.
     */
    override fun hdChart(): HdChart? {
        val got = interference.v ?: return null
        val ranges = got.mapNotNull { f ->
            val lo = f.frequencyFrom; val hi = f.frequencyTo; val r = f.rssi
            if (lo != null && hi != null && r != null) Interference(lo, hi, r) else null
        }
        // The frequency point range, only when both ends are read.
        val pr = frequencyPointRange.v?.let { r -> val lo = r.min; val hi = r.max; if (lo != null && hi != null) lo..hi else null }
        // A JSON copy of this reading; org.json's put drops a key whose value is null, so unread
        // point, band or bandwidth fields are left out.
        val raw = org.json.JSONObject().put("at", System.currentTimeMillis()).put("point", frequencyPoint.v)
            .put("band", frequencyBand.v?.name).put("bandwidth", bandwidth.v?.name)
            .put("interference", org.json.JSONArray(ranges.map { org.json.JSONArray(listOf(it.fromMHz, it.toMHz, it.rssiDbm)) })).toString()
        // Chart points are the middle of each band with its RSSI, so 5720 to 5740 plots at 5730;
        // the mean RSSI is null when no band has one.
        return HdChart(ranges.map { (it.fromMHz + it.toMHz) / 2 to it.rssiDbm }, ranges, frequencyPoint.v, pr,
            if (ranges.isEmpty()) null else ranges.sumOf { it.rssiDbm } / ranges.size,
            frequencyBand.v?.name, bandwidth.v?.name, channelMode.v?.name, raw, linkQ = linkQuality.v)
    }
    /**
     * Sets the frequency point directly; the range from hdChart() shows what the link allows.
     */
    override fun setFrequencyPoint(p: Int, done: (String?) -> Unit) = set(AirLinkKey.KeyFrequencyPoint, p, done)

    // Landing prompts: the flight controller's landing state, why it lands, and the ground below.
    private val inLanding = watch(FlightControllerKey.KeyIsInLandingMode)
    /**
     * These landing keys feed LandingRules.ask() in landingAsk().
     */
    private val landingConfirm = watch(FlightControllerKey.KeyIsLandingConfirmationNeeded)
    private val landingHeight = watch(FlightControllerKey.KeyConfirmLandingHeight)
    private val autoReason = watch(FlightControllerKey.KeyAutoRTHReason)
    private val landingGround = watch(dji.sdk.keyvalue.key.FlightAssistantKey.KeyLandingProtectionState)
    /**
     * A forced landing is one whose auto-return reason is in LandingRules.FORCED; the height goes
     * in tenths, rounded, so 0.57 becomes 6.
     */
    override fun landingAsk(): LandingAsk? = LandingRules.ask(inLanding.v == true, landingConfirm.v == true,
        autoReason.v?.name in LandingRules.FORCED, landingGround.v?.name, landingHeight.v?.let { Math.round(it * 10).toInt() })
    /**
     * Confirms landing through the flight controller's action, used when landingAsk() asks for it.
     */
    override fun confirmLanding(done: (String?) -> Unit) = act(done) {
        km.performAction(akey(FlightControllerKey.KeyConfirmLanding), ActCallback(done, this))
    }

    // The simulator: started at the given place with a full sky of satellites, stopped on request.
    override fun startSimulator(lat: Double, lng: Double, done: (String?) -> Unit) = act(done) {
        // The simulator starts at the given coordinates with the satellite count given as 12.
        km.performAction(akey(FlightControllerKey.KeyStartSimulator),
            dji.sdk.keyvalue.value.flightcontroller.SimulatorInitializationSettings(lat, lng, 12), ActCallback(done, this))
    }
    /**
     * Stopping the simulator reports through ActCallback.
     */
    override fun stopSimulator(done: (String?) -> Unit) = act(done) {
        km.performAction(akey(FlightControllerKey.KeyStopSimulator), ActCallback(done, this))
    }

    // The SD card in the main camera: whether one is in, and its free space in MB.
    private val sdInserted = watch(CameraKey.KeyCameraSDCardInserted, ComponentIndexType.LEFT_OR_MAIN)
    /**
     * Sent to state() as sdFreeMb after conversion to Long.
     */
    private val sdFree = watch(CameraKey.KeySDCardRemainSpace, ComponentIndexType.LEFT_OR_MAIN)
    // The flight and camera view: video surfaces, lenses, zoom, focus, exposure, capture and thermal
    // measuring on the main camera; the battery and flight limits the alerts speak from; what the
    // obstacle sensors see.
    private val lens = ComponentIndexType.LEFT_OR_MAIN
    /**
     * Uses lens, so these fields must stay below its declaration: initializers run in textual
     * order, and above it lens would still be null.
     */
    private val camMode = watch(CameraKey.KeyCameraMode, lens)
    /**
     * The zoom ratio and the gears from its range feed state().
     */
    private val camZoom = watch(CameraKey.KeyCameraZoomRatios, lens)
    private val camZoomRange = watch(CameraKey.KeyCameraZoomRatiosRange, lens)
    /**
     * Exposure mode, ISO, shutter, EV and their ranges feed cameraControls() by enum name.
     */
    private val camExposure = watch(CameraKey.KeyExposureMode, lens)
    private val camExposures = watch(CameraKey.KeyExposureModeRange, lens)
    private val camIso = watch(CameraKey.KeyISO, lens)
    private val camIsos = watch(CameraKey.KeyISORange, lens)
    private val camShutter = watch(CameraKey.KeyShutterSpeed, lens)
    private val camShutters = watch(CameraKey.KeyShutterSpeedRange, lens)
    private val camEv = watch(CameraKey.KeyExposureCompensation, lens)
    private val camEvs = watch(CameraKey.KeyExposureCompensationRange, lens)
    private val camAeLock = watch(CameraKey.KeyAELockEnabled, lens)
    private val camFocus = watch(CameraKey.KeyCameraFocusMode, lens)
    private val camFocuses = watch(CameraKey.KeyCameraFocusModeRange, lens)
    /**
     * The focus ring's min and max must both be read before focusRing() gives anything.
     */
    private val camRingMin = watch(CameraKey.KeyCameraFocusRingMinValue, lens)
    private val camRingMax = watch(CameraKey.KeyCameraFocusRingMaxValue, lens)
    private val camRing = watch(CameraKey.KeyCameraFocusRingValue, lens)
    private val camPhotoMode = watch(CameraKey.KeyShootPhotoMode, lens)
    private val camPhotoModes = watch(CameraKey.KeyShootPhotoModeRange, lens)
    /**
     * Rebuilt by the obstacle listener in the init below and read by state().
     */
    @Volatile private var seen: Obstacles? = null
    /**
     * Rebuilt by the perception listener in the init below and read by state() and sensing().
     */
    @Volatile private var avoiding: Avoidance? = null
    /**
     * The last focus-mode or focus-ring error, null after a success; read by focusRefusal().
     */
    @Volatile private var focusWhy: String? = null

    /**
     * Hooks the obstacle-data and perception listeners; any throw is swallowed, leaving seen and
     * avoiding null.
     */
    init {
        try {
            // Each update replaces seen whole with the horizontal distances and angle interval and
            // the upward and downward distances.
            pm.addObstacleDataListener(ObstacleDataListener { d ->
                seen = Obstacles.from(d.horizontalObstacleDistance, d.horizontalAngleInterval, d.upwardObstacleDistance, d.downwardObstacleDistance)
            })
            // Each update replaces avoiding with the type, the overall and per-axis switches, and
            // a per-direction map of which sensors are working.
            pm.addPerceptionInformationListener(PerceptionInformationListener { i ->
                avoiding = Avoidance(i.obstacleAvoidanceType?.name, i.isOverallObstacleAvoidanceEnabled, i.isHorizontalObstacleAvoidanceEnabled,
                    i.isUpwardObstacleAvoidanceEnabled, i.isDownwardObstacleAvoidanceEnabled, mapOf(
                        "FRONT" to i.forwardObstacleAvoidanceWorking, "RIGHT" to i.rightSideObstacleAvoidanceWorking,
                        "BACK" to i.backwardObstacleAvoidanceWorking, "LEFT" to i.leftSideObstacleAvoidanceWorking,
                        "UP" to i.upwardObstacleAvoidanceWorking, "DOWN" to i.downwardObstacleAvoidanceWorking))
            })
        } catch (_: Throwable) {}
    }

    private val streams get() = MediaDataCenter.getInstance().cameraStreamManager
    /**
     * Shows the main camera scaled to fit inside the surface; a throw is ignored and the surface
     * stays blank.
     */
    override fun attachCamera(surface: android.view.Surface, width: Int, height: Int) {
        try { streams.putCameraStreamSurface(lens, surface, width, height, ICameraStreamManager.ScaleType.CENTER_INSIDE) } catch (_: Throwable) {}
    }
    /**
     * Removing goes by surface, so the same call serves the main and the extra camera.
     */
    override fun detachCamera(surface: android.view.Surface) { try { streams.removeCameraStreamSurface(surface) } catch (_: Throwable) {} }
    /**
     * Uses the first connected extra camera from extraCameras(); with none, nothing is attached.
     */
    override fun attachExtra(surface: android.view.Surface, width: Int, height: Int) {
        val extra = extraCameras().firstOrNull() ?: return
        try { streams.putCameraStreamSurface(ComponentIndexType.valueOf(extra), surface, width, height, ICameraStreamManager.ScaleType.CENTER_INSIDE) } catch (_: Throwable) {}
    }
    /**
     * Delegates to detachCamera(), since removal doesn't depend on the camera.
     */
    override fun detachExtra(surface: android.view.Surface) = detachCamera(surface)
    /**
     * Takes the ids from videoSources(): "lens:INFRARED_CAMERA" sets the source INFRARED_CAMERA.
     */
    override fun selectVideoSource(id: String, done: (String?) -> Unit) = act(done) {
        km.setValue(key(CameraKey.KeyCameraVideoStreamSource, lens),
            dji.sdk.keyvalue.value.camera.CameraVideoStreamSourceType.valueOf(id.removePrefix("lens:")), done(done))
    }

    /**
     * The value is built inside act, so a bad enum name or number throws there and reaches done as
     * the exception's class name.
     */
    private fun <T> camSet(info: DJIKeyInfo<T>, v: () -> T, done: (String?) -> Unit) = act(done) { km.setValue(key(info, lens), v(), done(done)) }
    /**
     * The ratio goes as given; the zoom range from state() shows the gears the camera offers.
     */
    override fun setZoom(ratio: Double, done: (String?) -> Unit) = camSet(CameraKey.KeyCameraZoomRatios, { ratio }, done)
    override fun setExposureMode(name: String, done: (String?) -> Unit) =
        camSet(CameraKey.KeyExposureMode, { dji.sdk.keyvalue.value.camera.CameraExposureMode.valueOf(name) }, done)
    override fun setIso(name: String, done: (String?) -> Unit) = camSet(CameraKey.KeyISO, { dji.sdk.keyvalue.value.camera.CameraISO.valueOf(name) }, done)
    override fun setShutter(name: String, done: (String?) -> Unit) =
        camSet(CameraKey.KeyShutterSpeed, { dji.sdk.keyvalue.value.camera.CameraShutterSpeed.valueOf(name) }, done)
    override fun setEv(name: String, done: (String?) -> Unit) =
        camSet(CameraKey.KeyExposureCompensation, { dji.sdk.keyvalue.value.camera.CameraExposureCompensation.valueOf(name) }, done)
    override fun setAeLock(on: Boolean, done: (String?) -> Unit) = camSet(CameraKey.KeyAELockEnabled, { on }, done)
    /**
     * Null while the flight controller isn't connected; focus modes come from each range item's
     * value name, and items without one are dropped.
     */
    override fun cameraControls(): CameraControls? = if (connection.v != true) null else CameraControls(
        camExposures.v.orEmpty().map { it.name }, camExposure.v?.name, camIsos.v.orEmpty().map { it.name }, camIso.v?.name,
        camShutters.v.orEmpty().map { it.name }, camShutter.v?.name, camEvs.v.orEmpty().map { it.name }, camEv.v?.name,
        camAeLock.v, camFocuses.v.orEmpty().mapNotNull { it.value?.name }, camFocus.v?.name)
    /**
     * The error is kept in focusWhy before it is passed on, and null after a success, so
     * focusRefusal() shows the last answer.
     */
    override fun setFocusMode(name: String, done: (String?) -> Unit) =
        camSet(CameraKey.KeyCameraFocusMode, { dji.sdk.keyvalue.value.camera.CameraFocusMode.valueOf(name) }) { e -> focusWhy = e; done(e) }
    /**
     * Null unless both ring bounds are read; the current value may still be null.
     */
    override fun focusRing(): FocusRing? {
        val lo = camRingMin.v ?: return null; val hi = camRingMax.v ?: return null
        return FocusRing(lo, hi, camRing.v)
    }
    /**
     * Errors are recorded like setFocusMode().
     */
    override fun setFocusRing(value: Int, done: (String?) -> Unit) = camSet(CameraKey.KeyCameraFocusRingValue, { value }) { e -> focusWhy = e; done(e) }
    override fun focusRefusal(): String? = focusWhy
    /**
     * The point is passed as given with no range check.
     */
    override fun focusAt(x: Double, y: Double, done: (String?) -> Unit) =
        camSet(CameraKey.KeyCameraFocusTarget, { dji.sdk.keyvalue.value.common.DoublePoint2D(x, y) }, done)

    /**
     * true picks VIDEO_NORMAL and false PHOTO_NORMAL.
     */
    override fun setVideoMode(video: Boolean, done: (String?) -> Unit) = camSet(CameraKey.KeyCameraMode,
        { if (video) dji.sdk.keyvalue.value.camera.CameraMode.VIDEO_NORMAL else dji.sdk.keyvalue.value.camera.CameraMode.PHOTO_NORMAL }, done)
    /**
     * Capture and recording start and stop are action keys on the main lens, each answering
     * through ActCallback.
     */
    override fun takePhoto(done: (String?) -> Unit) = act(done) { km.performAction(akey(CameraKey.KeyStartShootPhoto, lens), ActCallback(done, this)) }
    override fun stopPhotos(done: (String?) -> Unit) = act(done) { km.performAction(akey(CameraKey.KeyStopShootPhoto, lens), ActCallback(done, this)) }
    override fun startRecording(done: (String?) -> Unit) = act(done) { km.performAction(akey(CameraKey.KeyStartRecord, lens), ActCallback(done, this)) }
    override fun stopRecording(done: (String?) -> Unit) = act(done) { km.performAction(akey(CameraKey.KeyStopRecord, lens), ActCallback(done, this)) }
    /**
     * Null until the photo-mode range is read; the burst count is reported only when it's one of
     * bursts, so 5 gives 5 and 2 gives null; the last three fields are always null.
     */
    override fun photoModes(): PhotoModes? = camPhotoModes.v?.let { m ->
        PhotoModes(m.map { it.name }, camPhotoMode.v?.name, bursts, camBurst.v?.value()?.takeIf { it in bursts },
            camInterval.v?.interval, camInterval.v?.count, null, null, null)
    }
    /**
     * The name must be a CameraShootPhotoMode name.
     */
    override fun setPhotoMode(name: String, done: (String?) -> Unit) =
        camSet(CameraKey.KeyShootPhotoMode, { dji.sdk.keyvalue.value.camera.CameraShootPhotoMode.valueOf(name) }, done)

    /**
     * Same path as setThermal("palette", …).
     */
    override fun setPalette(name: String, done: (String?) -> Unit) = setThermal("palette", name, done)
    /**
     * Sets the spot-measure point at the given image position.
     */
    override fun setThermalSpot(x: Double, y: Double, done: (String?) -> Unit) =
        camSet(CameraKey.KeyThermalSpotMetersurePoint, { dji.sdk.keyvalue.value.common.DoublePoint2D(x, y) }, done)
    /**
     * Sets the area box from x, y, width and height; areaAt reads the box back.
     */
    override fun setThermalArea(x: Double, y: Double, w: Double, h: Double, done: (String?) -> Unit) =
        camSet(CameraKey.KeyThermalRegionMetersureArea, { dji.sdk.keyvalue.value.common.DoubleRect(x, y, w, h) }, done)
    // The region's read-back box and temperatures, and the thermal camera's digital zoom.
    private val areaAt = watch(CameraKey.KeyThermalRegionMetersureArea, lens)
    /**
     * Gives the area's average, minimum and maximum temperatures and where the extremes are.
     */
    private val areaTemp = watch(CameraKey.KeyThermalRegionMetersureTemperature, lens)
    private val irZoom = watch(CameraKey.KeyThermalDigitalZoomFactor, lens)
    /**
     * A point only when both coordinates are present; otherwise null.
     */
    private fun xy(p: dji.sdk.keyvalue.value.common.DoublePoint2D?): List<Double>? = listOfNotNull(p?.x, p?.y).takeIf { it.size == 2 }
    /**
     * The name must be a ThermalDigitalZoomFactor name.
     */
    override fun setThermalZoom(name: String, done: (String?) -> Unit) =
        camSet(CameraKey.KeyThermalDigitalZoomFactor, { dji.sdk.keyvalue.value.camera.ThermalDigitalZoomFactor.valueOf(name) }, done)

    // Burst count and interval shooting, the SD card's size, the spot's read-back temperature, and
    // the controller's buttons as they go down and up.
    private val camBurst = watch(CameraKey.KeyPhotoBurstCount, lens)
    /** The burst counts the camera's burst setting offers, continuous left out. */
    private val bursts = listOf(3, 5, 7, 10, 14)
    /**
     * setIntervalSeconds() reuses the count from here, so the count stays as it was when only the
     * interval changes.
     */
    private val camInterval = watch(CameraKey.KeyPhotoIntervalShootSettings, lens)
    /**
     * Sent to state() as sdTotalMb.
     */
    private val sdTotal = watch(CameraKey.KeySDCardTotalSpace, lens)
    private val spotAt = watch(CameraKey.KeyThermalSpotMetersurePoint, lens)
    /**
     * Becomes spotC in thermal().
     */
    private val spotTemp = watch(CameraKey.KeyThermalSpotMetersureTemperature, lens)
    /**
     * PhotoBurstCount.find(n) turns the count into the SDK's value; the list in bursts shows which
     * counts are offered.
     */
    override fun setBurstCount(n: Int, done: (String?) -> Unit) =
        camSet(CameraKey.KeyPhotoBurstCount, { dji.sdk.keyvalue.value.camera.PhotoBurstCount.find(n) }, done)
    /**
     * Keeps the current count, which is null if it was never read, and sets the new interval in
     * seconds.
     */
    override fun setIntervalSeconds(s: Double, done: (String?) -> Unit) =
        camSet(CameraKey.KeyPhotoIntervalShootSettings, { dji.sdk.keyvalue.value.camera.PhotoIntervalShootSettings(camInterval.v?.count, s) }, done)

    /**
     * Names of buttons now held down; a concurrent set, since the SDK's listener threads add and
     * remove while heldButtons() copies it.
     */
    private val held = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
    /**
     * The edge listener, or null for none; press() calls whatever is set at the time.
     */
    @Volatile private var edge: ((String, Boolean) -> Unit)? = null
    /**
     * Lazy, so the button listeners are registered once, on the first onControllerButtonEdge()
     * call; its value is just Unit.
     */
    private val buttonsHeard by lazy {
        // Each button key reports down as true; null or false counts as released.
        fun hear(info: DJIKeyInfo<Boolean>, name: String) = km.listen(key(info), this, CommonCallbacks.KeyListener<Boolean> { _, n -> press(name, n == true) })
        try {
            hear(RemoteControllerKey.KeyPauseButtonDown, "PAUSE"); hear(RemoteControllerKey.KeyGoHomeButtonDown, "RTH")
            hear(RemoteControllerKey.KeyShutterButtonDown, "SHUTTER"); hear(RemoteControllerKey.KeyRecordButtonDown, "RECORD")
            hear(RemoteControllerKey.KeyCustomButton1Down, "C1"); hear(RemoteControllerKey.KeyCustomButton2Down, "C2")
            hear(RemoteControllerKey.KeyCustomButton3Down, "C3")
            // The five-way key reports all five directions at once, so each update calls press()
            // for all five, and only those that changed produce an edge.
            km.listen(key(RemoteControllerKey.KeyFiveDimensionPressedStatus), this, CommonCallbacks.KeyListener { _, n ->
                press("5D_UP", n?.upwards == true); press("5D_DOWN", n?.downwards == true); press("5D_LEFT", n?.leftwards == true)
                press("5D_RIGHT", n?.rightwards == true); press("5D_PRESS", n?.middlePressed == true)
            })
        } catch (_: Throwable) {}
    }
    /**
     * Gives an edge only when the held set really changes: two "down" reports in a row give one
     * edge, and an "up" for a button not held gives none.
     */
    private fun press(name: String, down: Boolean) {
        // The if chooses add or remove, and the call's own result, whether the set changed,
        // decides the edge.
        if (if (down) held.add(name) else held.remove(name)) edge?.invoke(name, down)
    }
    /**
     * A copy, so callers can't see later changes or alter the set.
     */
    override fun heldButtons(): Set<String> = held.toSet()
    /**
     * Touches buttonsHeard to start the listeners; passing null stops edges, but the listeners
     * stay and held keeps updating.
     */
    override fun onControllerButtonEdge(listener: ((String, Boolean) -> Unit)?) { buttonsHeard; edge = listener }

    // Health messages: DJI's list as it changes, Pilot 2's ignored codes left out and its levels
    // (in flight or on the ground) put before DJI's own.
    @Volatile var health: List<HealthWarning> = emptyList()

    /**
     * Turns DJI's health list into warnings; null input gives an empty list.
     */
    fun healthOf(list: List<DJIDeviceHealthInfo>?): List<HealthWarning> = list.orEmpty().mapNotNull { h ->
        val code = h.informationCode() ?: return@mapNotNull null
        // Codes that Pilot2Hms ignores are dropped.
        if (Pilot2Hms.ignored(code)) return@mapNotNull null
        // Pilot 2's level for this code and flight state wins; without one, DJI's own level is
        // mapped, and an entry that has neither is dropped.
        val level = Pilot2Hms.level(code, flying.v == true) ?: HealthWarning.level(h.warningLevel()?.name) ?: return@mapNotNull null
        // Missing titles and descriptions become blank.
        HealthWarning(code, level, h.title().orEmpty(), h.description().orEmpty(), h.componentId())
    }

    /**
     * Subscribes to health changes, then seeds health from the current list, so warnings already
     * there show before the first change.
     */
    init {
        try {
            DeviceHealthManager.getInstance().apply {
                addDJIDeviceHealthInfoChangeListener(DJIDeviceHealthInfoChangeListener { l -> health = healthOf(l) })
                health = healthOf(currentDJIDeviceHealthInfos)
            }
        } catch (_: Throwable) {}
    }

    // The settings sheet's obstacle sensing, LEDs, gimbal and LTE: avoidance type, vision positioning
    // and precision landing through the perception manager, as its listener reports them; the lights
    // and the gimbal's tuning through their keys; enhanced transmission through the LTE manager.
    @Volatile private var perception: dji.v5.manager.aircraft.perception.data.PerceptionInfo? = null
    /**
     * Keeps the raw perception info for sensing(); this is a second perception listener beside the
     * one that builds avoiding.
     */
    init { try { pm.addPerceptionInformationListener(PerceptionInformationListener { i -> perception = i }) } catch (_: Throwable) {} }
    /**
     * Starts a fresh obstacle-limit read, but that finishes later, so the limits passed here are
     * from the previous refresh.
     */
    override fun sensing(done: (Sensing?) -> Unit) {
        refreshObstacleLimits()
        // Null until the perception listener has reported once.
        val i = perception ?: return done(null)
        done(Sensing(avoiding, limits, i.isVisionPositioningEnabled, i.isPrecisionLandingEnabled))
    }
    /**
     * The name must be an ObstacleAvoidanceType name.
     */
    override fun setAvoidance(name: String, done: (String?) -> Unit) = act(done) {
        pm.setObstacleAvoidanceType(dji.v5.manager.aircraft.perception.data.ObstacleAvoidanceType.valueOf(name), done(done))
    }
    override fun setVisionPositioning(on: Boolean, done: (String?) -> Unit) = act(done) { pm.setVisionPositioningEnabled(on, done(done)) }
    override fun setPrecisionLanding(on: Boolean, done: (String?) -> Unit) = act(done) { pm.setPrecisionLandingEnabled(on, done(done)) }

    private val leds = watch(FlightControllerKey.KeyLEDsSettings)
    private val topLight = watch(dji.sdk.keyvalue.key.FlightAssistantKey.KeyTopAuxiliaryLightMode)
    private val bottomLight = watch(dji.sdk.keyvalue.key.FlightAssistantKey.KeyBottomAuxiliaryLightMode)
    override fun beacon(): BeaconLights? = if (leds.v == null && topLight.v == null && bottomLight.v == null) null
        else BeaconLights(leds.v?.navigationLEDsOn, topLight.v?.name, bottomLight.v?.name)
    /**
     * Writes all four LED flags together, copying the others from the last reading so only the
     * navigation LEDs change.
     */
    override fun setBeacon(on: Boolean, done: (String?) -> Unit) = act(done) {
        // With no reading yet, the copied flags are null.
        val was = leds.v
        km.setValue(key(FlightControllerKey.KeyLEDsSettings), dji.sdk.keyvalue.value.flightcontroller.LEDsSettings().apply {
            frontLEDsOn = was?.frontLEDsOn; statusIndicatorLEDsOn = was?.statusIndicatorLEDsOn; rearLEDsOn = was?.rearLEDsOn; navigationLEDsOn = on
        }, done(done))
    }
    /**
     * true picks the top auxiliary light and false the bottom; the mode must be an
     * AuxiliaryLightMode name.
     */
    override fun setAuxLight(top: Boolean, mode: String, done: (String?) -> Unit) = act(done) {
        km.setValue(key(if (top) dji.sdk.keyvalue.key.FlightAssistantKey.KeyTopAuxiliaryLightMode else dji.sdk.keyvalue.key.FlightAssistantKey.KeyBottomAuxiliaryLightMode),
            dji.sdk.keyvalue.value.flightassistant.AuxiliaryLightMode.valueOf(mode), done(done))
    }

    private val gimbalSmooth = watch(GimbalKey.KeyPitchSmoothingFactor, lens)
    private val gimbalSpeed = watch(GimbalKey.KeyPitchMaxSpeed, lens)
    private val gimbalRollCal = watch(GimbalKey.KeyFineTuneRollTotalDegree, lens)
    private val gimbalPitchCal = watch(GimbalKey.KeyFineTunePitchTotalDegree, lens)
    private val gimbalYawCal = watch(GimbalKey.KeyFineTuneYawTotalDegree, lens)
    /**
     * Null only when none of the five tuning keys has been read.
     */
    override fun gimbalSettings(): GimbalSettings? =
        if (listOf(gimbalSmooth, gimbalSpeed, gimbalRollCal, gimbalPitchCal, gimbalYawCal).all { it.v == null }) null
        else GimbalSettings(gimbalSmooth.v, gimbalSpeed.v, gimbalRollCal.v, gimbalPitchCal.v, gimbalYawCal.v)
    /**
     * Smoothing and max speed are written through camSet with the main lens index, since they are
     * gimbal keys on that component.
     */
    override fun setGimbalSmooth(v: Int, done: (String?) -> Unit) = camSet(GimbalKey.KeyPitchSmoothingFactor, { v }, done)
    override fun setGimbalMaxSpeed(v: Int, done: (String?) -> Unit) = camSet(GimbalKey.KeyPitchMaxSpeed, { v }, done)
    /**
     * Calibration uses the gimbal's action key on the main lens.
     */
    override fun calibrateGimbal(done: (String?) -> Unit) = act(done) {
        km.performAction(akey(GimbalKey.KeyGimbalCalibrate, lens), ActCallback(done, this))
    }
    /** One fine-tune step on an axis (ROLL, PITCH, YAW), in degrees, through the gimbal's fine-tune actions. */
    override fun fineTuneGimbal(axis: String, deg: Double, done: (String?) -> Unit) = act(done) {
        // ROLL, PITCH and YAW pick their fine-tune action; any other axis reports an error and
        // sends nothing.
        val k = when (axis) {
            "ROLL" -> GimbalKey.KeyFineTuneRollInDegrees; "PITCH" -> GimbalKey.KeyFineTunePitchInDegrees
            "YAW" -> GimbalKey.KeyFineTuneYawInDegrees; else -> return@act done("The gimbal has no axis $axis.")
        }
        // The step in degrees is the action's parameter.
        km.performAction(akey(k, lens), deg, ActCallback(done, this))
    }

    // The About screen's versions: each part's firmware version key, and the mounted camera's type.
    private val productVersion = watch(ProductKey.KeyFirmwareVersion)
    /**
     * Each part's firmware version as read; aboutVersions() also names the mounted camera by its
     * type.
     */
    private val rcVersion = watch(RemoteControllerKey.KeyFirmwareVersion)
    private val gimbalVersion = watch(GimbalKey.KeyFirmwareVersion, lens)
    private val cameraVersion = watch(CameraKey.KeyFirmwareVersion, lens)
    private val batteryVersion = watch(BatteryKey.KeyFirmwareVersion)
    override fun aboutVersions(): AboutVersions =
        AboutVersions(productVersion.v, rcVersion.v, gimbalVersion.v, camera.v?.name, cameraVersion.v, batteryVersion.v)

    /**
     * true asks for OCU_SYNC_LTE and false for plain OCU_SYNC.
     */
    override fun setLte(on: Boolean, done: (String?) -> Unit) = act(done) {
        LTEManager.getInstance().setLTEEnhancedTransmissionType(
            if (on) dji.v5.manager.aircraft.lte.LTELinkType.OCU_SYNC_LTE else dji.v5.manager.aircraft.lte.LTELinkType.OCU_SYNC, done(done))
    }

    // Gain and expo per flight mode (N, S, T by the mode's first letter): GainExpoRules.ROWS' six
    // gain rows and the pitch/roll, yaw and throttle curves, each with its range.
    private val gainSetters = HashMap<() -> GainRow, Pair<String, (Double, (String?) -> Unit) -> Unit>>()
    /**
     * Watches a gain key and its range, returns a lambda that builds the row from the latest
     * values, and files a setter under that same lambda in gainSetters.
     */
    private fun gainRow(id: String, v: DJIKeyInfo<Double>, r: DJIKeyInfo<dji.sdk.keyvalue.value.common.DoubleValueConfig>): () -> GainRow {
        val wv = watch(v); val wr = watch(r)
        // Lambdas compare by identity, so this exact instance, kept in gains, is the key setGain()
        // looks up.
        val row = { GainRow(id, wv.v, wr.v?.min, wr.v?.max, wr.v?.defaultValue) }
        // The setter writes the watched key with the value as given.
        gainSetters[row] = id to { x, d -> km.setValue(wv.key, x, done(d)) }
        return row
    }
    /**
     * The Int version: values and range are shown as Double, and the setter rounds back, so 2.6 is
     * written as 3.
     */
    private fun gainInt(id: String, v: DJIKeyInfo<Int>, r: DJIKeyInfo<dji.sdk.keyvalue.value.common.IntValueConfig>): () -> GainRow {
        val wv = watch(v); val wr = watch(r)
        val row = { GainRow(id, wv.v?.toDouble(), wr.v?.min?.toDouble(), wr.v?.max?.toDouble(), wr.v?.defaultValue?.toDouble()) }
        gainSetters[row] = id to { x, d -> km.setValue(wv.key, Math.round(x).toInt(), done(d)) }
        return row
    }
    /**
     * Must come after gainSetters, since each gainRow or gainInt call writes into it while this
     * map is built.
     */
    private val gains: Map<Char, List<() -> GainRow>> = mapOf(
        'N' to listOf(gainRow("hspeed", FlightControllerKey.KeyMaxHorizontalSpeedInNormal, FlightControllerKey.KeyMaxHorizontalSpeedInNormalRange),
            gainRow("up", FlightControllerKey.KeyVertVelUpInNormal, FlightControllerKey.KeyVertVelUpInNormalRange),
            gainRow("down", FlightControllerKey.KeyVertVelDownInNormal, FlightControllerKey.KeyVertVelDownInNormalRange),
            gainInt("yawrate", FlightControllerKey.KeyFCYawRateInNormal, FlightControllerKey.KeyFCYawRateInNormalRange),
            gainInt("yawbuffer", FlightControllerKey.KeyFCYawBufferInNormal, FlightControllerKey.KeyFCYawBufferInNormalRange),
            gainInt("brake", FlightControllerKey.KeyBrakeSensitivityInNormal, FlightControllerKey.KeyBrakeSensitivityInNormalRange)),
        'S' to listOf(gainRow("hspeed", FlightControllerKey.KeyMaxHorizontalSpeedInSport, FlightControllerKey.KeyMaxHorizontalSpeedInSportRange),
            gainRow("up", FlightControllerKey.KeyVertVelUpInSport, FlightControllerKey.KeyVertVelUpInSportRange),
            gainRow("down", FlightControllerKey.KeyVertVelDownInSport, FlightControllerKey.KeyVertVelDownInSportRange),
            gainInt("yawrate", FlightControllerKey.KeyFCYawRateInSport, FlightControllerKey.KeyFCYawRateInSportRange),
            gainInt("yawbuffer", FlightControllerKey.KeyFCYawBufferInSport, FlightControllerKey.KeyFCYawBufferInSportRange),
            gainInt("brake", FlightControllerKey.KeyBrakeSensitivityInSport, FlightControllerKey.KeyBrakeSensitivityInSportRange)),
        'T' to listOf(gainRow("hspeed", FlightControllerKey.KeyMaxHorizontalSpeedInTripod, FlightControllerKey.KeyMaxHorizontalSpeedInTripodRange),
            gainRow("up", FlightControllerKey.KeyVertVelUpInTripod, FlightControllerKey.KeyVertVelUpInTripodRange),
            gainRow("down", FlightControllerKey.KeyVertVelDownInTripod, FlightControllerKey.KeyVertVelDownInTripodRange),
            gainInt("yawrate", FlightControllerKey.KeyFCYawRateInTripod, FlightControllerKey.KeyFCYawRateInTripodRange),
            gainInt("yawbuffer", FlightControllerKey.KeyFCYawBufferInTripod, FlightControllerKey.KeyFCYawBufferInTripodRange),
            gainInt("brake", FlightControllerKey.KeyBrakeSensitivityInTripod, FlightControllerKey.KeyBrakeSensitivityInTripodRange)))
    /**
     * Expo rows need no setter map; setGain() writes their value key directly.
     */
    private val expo: Map<Char, List<Triple<String, Watched<Double>, Watched<dji.sdk.keyvalue.value.common.DoubleValueConfig>>>> = mapOf(
        'N' to listOf(Triple("pr", watch(FlightControllerKey.KeyNormalModePitchRollExp), watch(FlightControllerKey.KeyNormalModePitchRollExpRange)),
            Triple("yaw", watch(FlightControllerKey.KeyNormalModeYawExp), watch(FlightControllerKey.KeyNormalModeYawExpRange)),
            Triple("throttle", watch(FlightControllerKey.KeyNormalModeThrottleExp), watch(FlightControllerKey.KeyNormalModeThrottleExpRange))),
        'S' to listOf(Triple("pr", watch(FlightControllerKey.KeySportModePitchRollExp), watch(FlightControllerKey.KeySportModePitchRollExpRange)),
            Triple("yaw", watch(FlightControllerKey.KeySportModeYawExp), watch(FlightControllerKey.KeySportModeYawExpRange)),
            Triple("throttle", watch(FlightControllerKey.KeySportModeThrottleExp), watch(FlightControllerKey.KeySportModeThrottleExpRange))),
        'T' to listOf(Triple("pr", watch(FlightControllerKey.KeyTripodModePitchRollExp), watch(FlightControllerKey.KeyTripodModePitchRollExpRange)),
            Triple("yaw", watch(FlightControllerKey.KeyTripodModeYawExp), watch(FlightControllerKey.KeyTripodModeYawExpRange)),
            Triple("throttle", watch(FlightControllerKey.KeyTripodModeThrottleExp), watch(FlightControllerKey.KeyTripodModeThrottleExpRange))))
    /**
     * The mode's first letter, upper-cased, picks the set, so "sport" gives 'S'; an empty or
     * unknown mode gives null.
     */
    override fun gainExpo(mode: String): GainExpo? {
        val m = mode.firstOrNull()?.uppercaseChar()
        val rows = expo[m] ?: return null
        // Each row lambda is called, so the gains reflect the latest watched values.
        val gain = gains[m].orEmpty().map { it() }
        // Null when neither a gain nor an expo value has been read for this mode.
        if (rows.all { it.second.v == null } && gain.all { it.value == null }) return null
        // Expo rows are built here the same way, with their ranges and default values.
        return GainExpo(gain, rows.map { (id, v, r) -> GainRow(id, v.v, r.v?.min, r.v?.max, r.v?.defaultValue) })
    }
    /**
     * Gain ids are looked up first: "up" in sport mode writes the sport vertical-up speed.
     */
    override fun setGain(mode: String, id: String, v: Double, done: (String?) -> Unit) {
        // Finds the setter filed for each of this mode's row lambdas, then the one whose id
        // matches.
        val set = gains[mode.firstOrNull()?.uppercaseChar()].orEmpty().mapNotNull { gainSetters[it] }.firstOrNull { it.first == id }
        // The setter runs inside act, so a throw from the key manager still reaches done.
        if (set != null) return act(done) { set.second(v, done) }
        // Falls back to the expo rows, so "pr", "yaw" or "throttle" reach their curve key; an
        // unknown id, or mode, reports that the aircraft has no such setting.
        val row = expo[mode.firstOrNull()?.uppercaseChar()]?.firstOrNull { it.first == id } ?: return done("This aircraft has no setting $id.")
        act(done) { km.setValue(row.second.key, v, done(done)) }
    }
}
