/*
 * Checks MsdkAircraft, the Aircraft built over the DJI SDK, by writing values through KeyManager
 * and driving the waypoint mission and FlySafe managers directly, then reading the aircraft's
 * state, its callbacks and the logs it stores. Keys set before an MsdkAircraft is built test its
 * first read; keys set afterwards test what it hears while listening. Each test sets the
 * connection and flying keys it relies on rather than trusting earlier values. The last test
 * drives the flight-log thread that startDji starts by idling that thread's looper on
 * Robolectric's clock, with real sleeps covering the recorder's wall-clock minimums.
 */
package au.com.welvetro.mccsync

import android.os.HandlerThread
import androidx.work.Configuration
import androidx.work.WorkManager
import dji.sdk.keyvalue.key.BatteryKey
import dji.sdk.keyvalue.key.CameraKey
import dji.sdk.keyvalue.key.DJIKeyInfo
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.KeyTools
import dji.sdk.keyvalue.key.RemoteControllerKey
import dji.sdk.keyvalue.value.camera.GeneratedMediaFileInfo
import dji.sdk.keyvalue.value.camera.MediaFileType
import dji.sdk.keyvalue.value.common.ComponentIndexType
import dji.sdk.keyvalue.value.common.LocationCoordinate3D
import dji.sdk.keyvalue.value.flightcontroller.GoHomeState
import dji.v5.common.error.StandInError
import dji.v5.manager.KeyManager
import dji.v5.manager.aircraft.flysafe.FlyZoneManager
import dji.v5.manager.aircraft.flysafe.info.*
import dji.sdk.keyvalue.value.common.LocationCoordinate2D
import dji.v5.manager.aircraft.waypoint3.WaypointMissionManager
import dji.v5.manager.aircraft.waypoint3.model.WaypointMissionExecuteState
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// The package named below holds no class: it only gives this class a sandbox of its own, so the
// flight log that startDji starts here is this class's (CockpitFlightLog starts once per process).
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class, instrumentedPackages = ["au.com.welvetro.mccsync.aircrafttest"])
class MsdkAircraftTest {
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * The same KeyManager instance the code under test reads, so values set here are what
     * MsdkAircraft sees.
     */
    private val km = KeyManager.getInstance()
    private val wm = WaypointMissionManager.getInstance()
    /**
     * A fixed byte payload used as the mission file; the upload test only checks that it arrives
     * in the manager byte for byte.
     */
    private val kmz = "PK\u0003\u0004 wpmz".toByteArray()

    /**
     * Builds the key with a component index only when one is given, so camera keys can target
     * LEFT_OR_MAIN while the other keys use the plain key.
     */
    private fun <T> set(info: DJIKeyInfo<T>, v: T, index: ComponentIndexType? = null) =
        km.setValue(if (index == null) KeyTools.createKey(info) else KeyTools.createKey(info, index), v, null)

    /** The position is first read, flying is heard as it changes. */
    @Test fun stateReportsTheFlyingAircraftsPosition() {
        set(FlightControllerKey.KeyConnection, true)
        set(FlightControllerKey.KeyIsFlying, false)
        set(FlightControllerKey.KeyAircraftLocation3D, LocationCoordinate3D(-32.62, 115.88, 42.0))
        // Built after the position but before flying turns true, so the state needs both the first
        // read and the change event to pass.
        val a: Aircraft = MsdkAircraft(app)
        set(FlightControllerKey.KeyIsFlying, true)
        val s = a.state()
        assertTrue(s.connected && s.flying)
        // The state keeps the position's latitude, longitude and altitude in that order.
        assertEquals(listOf(-32.62, 115.88, 42.0), listOf(s.lat, s.lng, s.altitude))
    }

    @Test fun aKmzUploadedAndStartedRunsOnTheAircraftWithItsEvents() {
        set(FlightControllerKey.KeyConnection, true)
        val a: Aircraft = MsdkAircraft(app)
        // Each callback appends to its own list, so the checks below also cover the order and the
        // number of events.
        val states = ArrayList<MissionState>(); val wps = ArrayList<Int>(); val progress = ArrayList<Double>()
        val said = ArrayList<String?>()
        a.onMission { states += it }; a.onWaypoint { wps += it }
        // The last lambda receives the result text, and null means no error, as the check on said
        // shows.
        a.upload("north", kmz, { progress += it }) { said += it }
        // The manager stores the uploaded bytes under the mission name "north".
        assertArrayEquals(kmz, wm.missions()["north"])
        // Progress arrives in quarter steps and ends at 1.0.
        assertEquals(listOf(0.0, 0.25, 0.5, 0.75, 1.0), progress)
        a.start("north") { said += it }
        // Makes the manager report waypoint 2, as the aircraft would on arriving there.
        wm.reachWaypoint(2)
        assertEquals(listOf(null, null), said)
        // Upload gives UPLOADING then READY, and start gives PREPARING then EXECUTING.
        assertEquals(listOf(MissionState.UPLOADING, MissionState.READY, MissionState.PREPARING, MissionState.EXECUTING), states)
        // Waypoint 0 is reported once the mission starts, then the 2 raised above.
        assertEquals(listOf(0, 2), wps)
        // The state keeps the last waypoint reported.
        assertEquals(2, a.state().djiWaypoint)
        a.stop("north") { }
    }

    @Test fun pauseResumeStopAndReturnHomeChangeTheAircraft() {
        set(FlightControllerKey.KeyConnection, true); set(FlightControllerKey.KeyIsFlying, true)
        val a: Aircraft = MsdkAircraft(app)
        val said = ArrayList<String?>()
        // Upload and start come first, since pause and resume act on a running mission.
        a.upload("south", kmz, { }) { said += it }; a.start("south") { said += it }
        a.pause { said += it }
        // Pause shows as INTERRUPTED both in the manager and in the aircraft's own state.
        assertEquals(WaypointMissionExecuteState.INTERRUPTED, wm.state())
        assertEquals(MissionState.INTERRUPTED, a.state().missionState)
        a.resume { said += it }
        assertEquals(WaypointMissionExecuteState.EXECUTING, wm.state())
        a.stop("south") { said += it }
        // Stop leaves the manager READY.
        assertEquals(WaypointMissionExecuteState.READY, wm.state())
        a.returnHome { said += it }
        // Return home is seen in the go-home status key and as that value's name in the state.
        assertEquals(GoHomeState.RETURNING_TO_HOME, km.getValue(KeyTools.createKey(FlightControllerKey.KeyGoHomeStatus)))
        assertEquals("RETURNING_TO_HOME", a.state().homeState)
        // Six commands ran (upload, start, pause, resume, stop, return home) and each reported
        // null.
        assertEquals(List(6) { null }, said)
    }

    /** The SDK's refusal reaches the caller as its description; with none, its hint, then its code. */
    @Test fun aRefusalComesBackAsErrsText() {
        set(FlightControllerKey.KeyConnection, true); set(FlightControllerKey.KeyIsFlying, false)
        val a = MsdkAircraft(app)
        var said: String? = null
        // The aircraft isn't flying, so the SDK refuses, and the caller gets the refusal's
        // description.
        a.returnHome { said = it }
        assertEquals("The aircraft isn't flying.", said)
        assertEquals("E7", a.err(StandInError("E7", "")))
    }

    /** A FlySafe warning the aircraft gives becomes the state's notice, with its zones. */
    @Test fun aFlySafeWarningBecomesTheStatesNotice() {
        set(FlightControllerKey.KeyConnection, true)
        val a: Aircraft = MsdkAircraft(app)
        // A circular enhanced-warning zone with a 3000 radius, under which a take-off warning is
        // raised below.
        val zone = FlyZoneInformation("Jandakot", FlyZoneShape.CIRCLE, FlyZoneCategory.ENHANCED_WARNING, LocationCoordinate2D(-32.1, 115.88), 3000.0, emptyList())
        // Raised after the aircraft is built, so it is heard by the listener MsdkAircraft set up.
        FlyZoneManager.getInstance().raise(FlySafeWarningInformation(FlySafeWarningEvent.TAKE_OFF_IN_ENHANCED_WARNING_ZONE, 0, listOf(zone), ""))
        val n = a.state().flySafe!!
        assertTrue(n.shown() && n.asksToUnlock())
        // Each zone becomes its name paired with its category's name.
        assertEquals(listOf("Jandakot" to "ENHANCED_WARNING"), n.zones)
    }

    /** Take-off to landing through the flight log thread startDji starts: serials, the shot
     *  tied to its file, the track in the log and on the map. The recorder times the flight on
     *  the wall clock (5 s in the air at least, 5 s on the ground), so this takes ~11 s. */
    @Test fun aFlightFromTakeOffToLandingIsLogged() {
        // The executor drops every task, so work enqueued during the test never runs; runCatching
        // ignores the error WorkManager throws once it has already been set up.
        runCatching { WorkManager.initialize(app, Configuration.Builder().setExecutor { }.build()) }
        set(FlightControllerKey.KeyConnection, true); set(FlightControllerKey.KeyIsFlying, false)
        set(FlightControllerKey.KeyAreMotorsOn, false); set(FlightControllerKey.KeyGPSSatelliteCount, 14)
        set(FlightControllerKey.KeySerialNumber, "1581F5BK"); set(BatteryKey.KeySerialNumber, "4ERPL7")
        set(RemoteControllerKey.KeySerialNumber, "5YSZ9")
        set(BatteryKey.KeyVoltage, 15480); set(BatteryKey.KeyBatteryTemperature, 41.5)
        set(FlightControllerKey.KeyAircraftLocation3D, LocationCoordinate3D(-32.62, 115.88, 0.0))
        // Every key is in place before startDji, so the recorder's first reads see the serials,
        // the battery and the take-off fix.
        app.startDji()
        // The recorder's thread is found by its name; its looper is then run only by the ticks
        // below.
        val looper = Thread.getAllStackTraces().keys.filterIsInstance<HandlerThread>().first { it.name == "cockpit-flight-log" }.looper
        // Advances that looper's clock by s seconds and runs every message due by then.
        fun tick(s: Long = 1) = shadowOf(looper).idleFor(Duration.ofSeconds(s))
        tick(2) // the first tick, on the ground: the shots are watched from here

        set(FlightControllerKey.KeyAreMotorsOn, true); set(FlightControllerKey.KeyIsFlying, true)
        set(FlightControllerKey.KeyAircraftLocation3D, LocationCoordinate3D(-32.62, 115.88, 30.0))
        // The first tick in the air, at 30 m over the take-off fix.
        tick()
        set(CameraKey.KeyIsShootingPhoto, true, ComponentIndexType.LEFT_OR_MAIN)
        set(CameraKey.KeyNewlyGeneratedMediaFile, GeneratedMediaFileInfo(MediaFileType.JPEG, 7, null), ComponentIndexType.LEFT_OR_MAIN)
        set(CameraKey.KeyIsShootingPhoto, false, ComponentIndexType.LEFT_OR_MAIN)
        // Runs the shot events now, before the aircraft moves, so the shot takes the take-off
        // position.
        shadowOf(looper).idle() // the shot events, placed where the aircraft is now
        set(FlightControllerKey.KeyAircraftLocation3D, LocationCoordinate3D(-32.621, 115.881, 40.0))
        // The real 5.1 s sleep covers the minimum time in the air; the tick then records the moved
        // fix.
        Thread.sleep(5_100); tick()

        set(FlightControllerKey.KeyIsFlying, false); set(FlightControllerKey.KeyAreMotorsOn, false)
        // One tick to notice the landing, a 5.1 s sleep for the minimum time on the ground, and a
        // tick that closes the log.
        tick(); Thread.sleep(5_100); tick()

        val logs = CockpitFlightLog.store(app).all()
        // Exactly one log, still "waiting", since the work executor drops every task.
        assertEquals("waiting", logs.single().second)
        val j = JSONObject(logs.single().first.readText())
        assertEquals(listOf("1581F5BK", "4ERPL7", "5YSZ9"),
            listOf(j.getJSONObject("aircraft").getString("sn"), j.getJSONObject("battery").getString("sn"), j.getString("rc_sn")))
        // A voltage of 15480 becomes 15.48 in the log, and the highest temperature seen is 41.5.
        assertEquals(listOf(15.48, 41.5), listOf(j.getJSONObject("battery").getDouble("start_v"), j.getJSONObject("battery").getDouble("max_temp_c")))
        val shot = j.getJSONArray("shots").getJSONArray(0)
        // The shot holds the take-off position at indices 0 and 1 and the file index 7 at index 3.
        assertEquals(listOf(-32.62, 115.88, 7), listOf(shot.getDouble(0), shot.getDouble(1), shot.getInt(3)))
        val track = j.getJSONArray("track")
        // Two track points: the take-off fix and the fix after the move.
        assertEquals(2, track.length())
        assertEquals(-32.621, track.getJSONArray(1).getDouble(0), 0.0)
        // The last map point is the latest fix.
        assertEquals(-32.621 to 115.881, MapTrack.all().last())
        // The map track starts at the take-off fix, as the log's track does.
        val map = org.json.JSONArray(java.io.File(app.filesDir, "track.json").readText()).getJSONArray(0)
        assertEquals(listOf(-32.62, 115.88), listOf(map.getDouble(0), map.getDouble(1)))
        assertEquals(-32.62, track.getJSONArray(0).getDouble(0), 0.0)
    }
}
