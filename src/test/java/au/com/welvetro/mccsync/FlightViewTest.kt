/*
 * Robolectric tests that fly the cockpit's camera view in a landscape 1280 by 720 window against
 * aircraft values seeded through KeyManager. Each test starts from the flying() state, opens
 * RoutesActivity (or WebScreenActivity for the portal) and advances it with tick() and the main
 * looper. It then acts through touches, clicks or changed key values. Checks run against the
 * values written back to KeyManager, actions recorded in km.acted, spoken text, SoundPool
 * playbacks, loaded web pages and drawn text. Several tests also save PNG pictures under target/
 * for looking at by eye.
 */
package au.com.welvetro.mccsync

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.view.MotionEvent
import android.view.View
import dji.sdk.keyvalue.key.AirLinkKey
import dji.sdk.keyvalue.key.CameraKey
import dji.sdk.keyvalue.key.DJIKeyInfo
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.BatteryKey
import dji.sdk.keyvalue.key.GimbalKey
import dji.sdk.keyvalue.key.KeyTools
import dji.sdk.keyvalue.key.RemoteControllerKey
import dji.sdk.keyvalue.value.camera.*
import dji.sdk.keyvalue.value.common.Attitude
import dji.sdk.keyvalue.value.common.DoublePoint2D
import dji.sdk.keyvalue.value.common.LocationCoordinate3D
import dji.sdk.keyvalue.value.common.Velocity3D
import dji.sdk.keyvalue.value.flightcontroller.*
import dji.sdk.keyvalue.value.remotecontroller.ControlMode
import dji.v5.manager.KeyManager
import dji.v5.manager.aircraft.flysafe.FlyZoneManager
import dji.v5.manager.aircraft.flysafe.info.FlySafeTipEvent
import dji.v5.manager.aircraft.flysafe.info.FlySafeTipInformation
import dji.v5.manager.aircraft.flysafe.info.FlySafeWarningEvent
import dji.v5.manager.aircraft.flysafe.info.FlySafeWarningInformation
import dji.v5.manager.aircraft.perception.PerceptionManager
import dji.v5.manager.aircraft.perception.data.ObstacleData
import java.io.File
import java.io.FileOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech

/** The cockpit's flight and camera view against the DJI stand-in's aircraft, flying. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class FlightViewTest {
    /**
     * The application is cast to App so tests can call startDji() and read app.aircraft.
     */
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * One KeyManager instance holds the values that both the tests and the app read and write.
     */
    private val km = KeyManager.getInstance()
    /**
     * Writes a value under the key built from the info, passing null as the third argument to
     * setValue.
     */
    private fun <T> put(info: DJIKeyInfo<T>, v: T) = km.setValue(KeyTools.createKey(info), v, null)
    /**
     * Reads back the key's current value, for example what a control just wrote; null when nothing
     * is set.
     */
    private fun <T> get(info: DJIKeyInfo<T>): T? = km.getValue(KeyTools.createKey(info))

    /**
     * Runs before every test, so each test starts from an aircraft flying with GPS, a full link
     * and a camera in normal photo mode.
     */
    @Before fun flying() {
        // Gives Robolectric an external storage directory named sdcard.
        ShadowEnvironment.addExternalDir("sdcard")
        // WorkManager is set up with an executor whose body is empty, so queued work is handed
        // over but never runs; runCatching keeps a throw from initialize from failing the setup.
        runCatching { androidx.work.WorkManager.initialize(app, androidx.work.Configuration.Builder()
            .setExecutor(java.util.concurrent.Executor { }).build()) }
        put(FlightControllerKey.KeyConnection, true); put(FlightControllerKey.KeyIsFlying, true); put(FlightControllerKey.KeyAreMotorsOn, true)
        put(FlightControllerKey.KeyGPSSatelliteCount, 18)
        // The aircraft sits at -32.62, 115.88 at 52 m, the position that the weather, radar and
        // look-at tests expect.
        put(FlightControllerKey.KeyAircraftLocation3D, LocationCoordinate3D(-32.62, 115.88, 52.0))
        put(FlightControllerKey.KeyAircraftAttitude, Attitude(0.0, 0.0, 90.0))
        // A horizontal velocity of 3 and 4 gives a ground speed of sqrt(9 + 16) = 5, the 5.0 the
        // readouts test expects.
        put(FlightControllerKey.KeyAircraftVelocity, Velocity3D(3.0, 4.0, 0.0))
        put(BatteryKey.KeyChargeRemainingInPercent, 80)
        // The 80 % charge is above the low threshold of 30; the low-battery test later drops it to
        // 25, between 30 and the serious threshold of 15.
        put(FlightControllerKey.KeyLowBatteryWarningThreshold, 30); put(FlightControllerKey.KeySeriousLowBatteryWarningThreshold, 15)
        put(FlightControllerKey.KeyHeightLimit, 120)
        // The theBatteryBarShowsTheFlightTimeLeftAndTheHomeAndLandingMarks test expects these
        // three numbers to show as 25, 10 and 15:00.
        put(FlightControllerKey.KeyLowBatteryRTHInfo, LowBatteryRTHInfo(25, 10, 900))
        put(FlightControllerKey.KeyWindSpeed, 41); put(FlightControllerKey.KeyWindDirection, WindDirection.SOUTH_WEST)
        put(FlightControllerKey.KeyWindWarning, WindWarning.LEVEL_1)
        put(FlightControllerKey.KeyRemoteControllerFlightMode, RemoteControllerFlightMode.P); put(FlightControllerKey.KeyFCFlightMode, FCFlightMode.GPS_ATTI)
        // The multiple-flight-modes flag set here is what the ATTI test relies on to silence the
        // obstacle beep.
        put(AirLinkKey.KeyLinkSignalQuality, 100); put(FlightControllerKey.KeyMultipleFlightModeEnabled, true)
        put(FlightControllerKey.KeyAirSenseSystemInformation, AirSenseSystemInformation(AirSenseWarningLevel.LEVEL_0, emptyList()))
        put(CameraKey.KeyCameraMode, CameraMode.PHOTO_NORMAL)
        // The zoom range lists 1, 2, 4 and 8, and the current ratio is 2.0;
        // cameraControlsReachTheCamera checks only that a touch moves it off 2.0.
        put(CameraKey.KeyCameraZoomRatiosRange, ZoomRatiosRange(false, intArrayOf(1, 2, 4, 8)))
        put(CameraKey.KeyCameraZoomRatios, 2.0)
        put(CameraKey.KeyCameraFocusMode, CameraFocusMode.MANUAL)
        put(CameraKey.KeyCameraFocusRingMinValue, 0); put(CameraKey.KeyCameraFocusRingMaxValue, 1000); put(CameraKey.KeyCameraFocusRingValue, 500)
        // Each range is a two- or three-entry list, so a control that steps through it reaches a
        // known next value, for example PROGRAM to MANUAL.
        put(CameraKey.KeyExposureModeRange, listOf(CameraExposureMode.PROGRAM, CameraExposureMode.MANUAL))
        put(CameraKey.KeyExposureMode, CameraExposureMode.PROGRAM)
        put(CameraKey.KeyExposureCompensationRange, listOf(CameraExposureCompensation.NEG_0P3EV, CameraExposureCompensation.NEG_0EV, CameraExposureCompensation.POS_0P3EV))
        put(CameraKey.KeyExposureCompensation, CameraExposureCompensation.NEG_0EV)
        put(CameraKey.KeyShootPhotoModeRange, listOf(CameraShootPhotoMode.NORMAL, CameraShootPhotoMode.BURST))
        put(CameraKey.KeyShootPhotoMode, CameraShootPhotoMode.NORMAL)
        put(CameraKey.KeyCameraVideoStreamSourceRange, listOf(CameraVideoStreamSourceType.WIDE_CAMERA, CameraVideoStreamSourceType.ZOOM_CAMERA))
        put(CameraKey.KeyCameraVideoStreamSource, CameraVideoStreamSourceType.WIDE_CAMERA)
        // The camera-view test expects the card label built from the 30000 free space and to end
        // in " / 128G".
        put(CameraKey.KeyCameraSDCardInserted, true); put(CameraKey.KeySDCardRemainSpace, 30000); put(CameraKey.KeySDCardTotalSpace, 122000)
        // Every value above is put before startDji() runs.
        app.startDji()
    }

    /** Home's camera view button opens the cockpit with "camera" = true. */
    private fun open(): Pair<RoutesActivity, RoutesCamera> {
        // The "camera" extra set to true opens the cockpit on its camera view; setup() takes the
        // activity through create, start and resume.
        val a = Robolectric.buildActivity(RoutesActivity::class.java, Intent(app, RoutesActivity::class.java).putExtra("camera", true)).setup().get()
        // Lays out the window at full size, runs one tick so the views take in the seeded values,
        // then runs queued main-thread work.
        lay(a); a.tick(); ShadowLooper.idleMainLooper()
        // Throws if the activity built no camera view.
        return a to a.camera!!
    }

    /**
     * Measures and lays out the whole window at exactly 1280 by 720, so getLocationInWindow and
     * view sizes are real before a test compares positions.
     */
    private fun lay(a: RoutesActivity): View = a.window.decorView.apply {
        measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1280, 720)
    }

    /**
     * Sends a press at (x, y0) and a release at (x1, y1) 900 ms later; a move at 50 ms is sent
     * only when y1 differs from y0, which makes the call a drag.
     */
    private fun touch(v: View, x: Float, y0: Float, y1: Float = y0, x1: Float = x) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0))
        if (y1 != y0) v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x1, y1, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, x1, y1, 0))
    }

    /** The words a view draws. */
    private fun drawn(v: View): List<String> = ArrayList<String>().also { out ->
        v.draw(object : Canvas(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)) {
            // Only the String overload of drawText is recorded; the text is still drawn so the
            // view paints as usual.
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { out += text; super.drawText(text, x, y, paint) }
        })
    }

    @Test fun theCameraViewShowsTheInstrumentsAndIsPictured() {
        val (a, cam) = open()
        assertEquals(View.VISIBLE, cam.visibility)
        // The readouts must contain the formatted 52 m height and 5.0 speed; the failure message
        // shows the whole readout.
        assertTrue(cam.readouts.text.toString(), cam.readouts.text.contains(FlightHud.height(52.0)) && cam.readouts.text.contains(FlightHud.speed(5.0)))
        assertEquals("80 %", cam.charge.text.toString())
        // The P switch position with GPS_ATTI is expected to read as "N mode - Manual flight".
        assertEquals("N mode - Manual flight", cam.flightStatus.text.toString())
        // The SD card's free space and size in the top bar.
        assertEquals(Preflight.storageText(30000L).replace(" ", "").removeSuffix("B") + " / 128G", cam.card.text.toString())
        val bm = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)
        // Draws the fully laid-out window into the bitmap saved below as target/flight-view.png.
        lay(a).draw(Canvas(bm))
        // The compass draws the heading the aircraft reports.
        cam.nav.drawnTexts = ArrayList()
        // Assigning an empty list before drawing makes nav collect each drawn text with its bounds
        // as pairs; the bitmap matches the view's own size.
        cam.nav.draw(Canvas(Bitmap.createBitmap(cam.nav.width, cam.nav.height, Bitmap.Config.ARGB_8888)))
        // The heading is the third Attitude value, 90.0.
        assertTrue(cam.nav.drawnTexts!!.map { it.first }.toString(), cam.nav.drawnTexts!!.any { it.first == P2Numbers.heading(90.0) })
        // And the wind the flight controller reports.
        assertTrue(cam.nav.drawnTexts!!.any { it.first == "WS " + P2Numbers.speed(4.1, InstrumentUnits.kind("speed")).first })
        // Makes sure the target directory exists before the PNG is written.
        File("target").mkdirs()
        FileOutputStream(File("target", "flight-view.png")).use { bm.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test fun inFeetTheTapesReadFeetAndTheCompassHoldsItsDigits() {
        // InstrumentUnits.each is global and read while the views draw, so it is set before the
        // cockpit opens.
        InstrumentUnits.each = mapOf("height" to "ft", "speed" to "mph")
        val (a, cam) = open()
        val tapes = drawn(cam.guides)
        // The altitude tape must show 52 m in feet: 52 × 3.2808… ≈ 170.6, formatted by DjiTape for
        // the ALT spec.
        assertTrue(tapes.toString(), tapes.containsAll(listOf("ft", "mph", DjiTape.displayText(DjiTape.Spec.ALT, (52.0 * 3.280839895013123).toFloat()))))
        // Neither metric unit label may appear once feet and mph are chosen.
        assertFalse(tapes.toString(), "m" in tapes || "m/s" in tapes)
        cam.nav.drawnTexts = ArrayList(); drawn(cam.nav)
        // Every text the compass draws must lie fully inside its width, from left 0 to right equal
        // to the view's width.
        assertTrue(cam.nav.drawnTexts!!.toString(), cam.nav.drawnTexts!!.all { it.second.left >= 0f && it.second.right <= cam.nav.width })
        val bm = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)
        lay(a).draw(Canvas(bm))
        FileOutputStream(File("target", "flight-view-feet.png").apply { parentFile.mkdirs() }).use { bm.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Clears the unit choice so later tests read metric units again.
        InstrumentUnits.each = emptyMap()
    }

    @Test fun theWeatherCardFollowsTheAircraft() {
        val (a, cam) = open()
        // The extension below clicks the first view labelled "Weather".
        cam.findViewsWithText("Weather").performClick()
        val page = a.window.decorView.findViewsOfType<WeatherPanel>().single().findViewsOfType<android.webkit.WebView>().single()
        val card = shadowOf(page)
        // The weather page's URL carries the latitude written with six decimals.
        assertTrue(card.lastLoadedUrl, card.lastLoadedUrl.contains("lat=-32.620000"))
        // After the aircraft moves to -32.63, one tick passes the new position on.
        put(FlightControllerKey.KeyAircraftLocation3D, LocationCoordinate3D(-32.63, 115.88, 52.0)); a.tick()
        // Calling onPageFinished by hand stands for the page finishing its load, which is when the
        // card is expected to push the position by JavaScript.
        card.webViewClient.onPageFinished(page, card.lastLoadedUrl)
        assertTrue(card.lastEvaluatedJavascript, card.lastEvaluatedJavascript.contains("(-32.630000,115.880000)"))
        // The card leaves the camera rail's Photo and Shoot free to tap.
        lay(a)
        // Turns a view into its rectangle in window coordinates, from its location and size.
        fun box(v: View) = IntArray(2).also { v.getLocationInWindow(it) }.let { android.graphics.Rect(it[0], it[1], it[0] + v.width, it[1] + v.height) }
        val over = box(a.window.decorView.findViewsOfType<WeatherPanel>().single())
        // The weather panel's rectangle must not overlap the mode button or the shutter.
        assertFalse(listOf(cam.modeBtn, cam.shutter).any { android.graphics.Rect.intersects(over, box(it)) })
    }

    @Test fun backFromTheRadarWithAnotherOperatingAltitudeSetsMaxAltitude() {
        // The controller is kept, not just the activity, so the test can pause and resume it.
        val c = Robolectric.buildActivity(RoutesActivity::class.java, Intent(app, RoutesActivity::class.java).putExtra("camera", true)).setup()
        val a = c.get(); a.tick()
        val web = shadowOf(a.radar.web)
        // Finishes the radar page's load so the activity can query it.
        web.webViewClient.onPageFinished(a.radar.web!!, web.lastLoadedUrl)
        // The pilot set 400 ft on the radar, then came back. (The page's answer comes quoted, and the
        // quotes are among RadarCheckRules.altOf's hidden characters: the job is tried from after them.)
        c.pause().resume()
        // The reply comes through the last JavaScript callback, and the looper then runs whatever
        // it posts.
        web.lastEvaluatedJavascriptCallback.onReceiveValue("400"); ShadowLooper.idleMainLooper()
        // The height limit written to the flight controller must equal
        // RadarCheckRules.metres(400).
        assertEquals(RadarCheckRules.metres(400), get(FlightControllerKey.KeyHeightLimit))
    }

    /** The flight time left, and the marks where going home and landing need the charge, as the flight controller reckons
     *  them (target/flight-view.png pictures the bar). */
    @Test fun theBatteryBarShowsTheFlightTimeLeftAndTheHomeAndLandingMarks() {
        val (_, cam) = open()
        // Reads BatteryBarView's private bar field by reflection.
        val bar = BatteryBarView::class.java.getDeclaredField("bar").apply { isAccessible = true }.get(cam.battery) as FlightHud.FlightTimeBar
        // 900 s shows as "15:00", and 25 and 10 become the go-home and landing marks.
        assertEquals(listOf<Any>("15:00", 25, 10), listOf(bar.text, bar.toGoHome, bar.toLand))
    }

    @Test fun attiModeALostSignalAndTrafficAreSpokenAndAttiMutesTheObstacleBeep() {
        val (a, cam) = open()
        // Reports the engine's start as successful; spokenTextList is read from this same
        // instance.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        // Switching to the A position with the controller in ATTI gives the "A mode" status
        // checked below.
        put(FlightControllerKey.KeyRemoteControllerFlightMode, RemoteControllerFlightMode.A); put(FlightControllerKey.KeyFCFlightMode, FCFlightMode.ATTI)
        // A link quality of 0 is what should produce "Signal lost.".
        put(AirLinkKey.KeyLinkSignalQuality, 0)
        // A level-2 AirSense warning with one level-2 airplane should produce the traffic alert.
        put(FlightControllerKey.KeyAirSenseSystemInformation, AirSenseSystemInformation(AirSenseWarningLevel.LEVEL_2,
            listOf(AirSenseAirplaneState("VH-FDX", AirSenseWarningLevel.LEVEL_2, 1800, -32.61, 115.89, 300.0, 180.0))))
        // One tick passes all three changes to the status line and the alerts.
        a.tick()
        assertEquals("A mode - Manual flight", cam.flightStatus.text.toString())
        val said = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList
        assertTrue(said.toString(), said.containsAll(listOf(AlertRules.ATTI, "Signal lost.", AlertRules.TRAFFIC)))
        // With multiple flight modes on, ATTI leaves the sides unsensed: an obstacle gives no beep.
        PerceptionManager.sense(ObstacleData(List(36) { if (it == 0) 2000 else 60000 }, 10, 60000, 60000))
        a.tick(); ShadowLooper.idleMainLooper()
        // No beep playbacks were recorded from the alerts' SoundPool.
        assertEquals(0, shadowOf(a.alertsPool()).getResourcePlaybacks(R.raw.dji_radar_beep_250).size)
    }

    @Test fun cameraControlsReachTheCamera() {
        val (a, cam) = open()
        // Presses once near the vertical centre of the zoom control, computed from ZoomParts
        // values as they stand.
        touch(cam.zoom, cam.zoom.width / 2f, cam.zoom.height / ZoomParts.H * (ZoomParts.MID_TOP + 2f))
        assertTrue(get(CameraKey.KeyCameraZoomRatios) != 2.0)
        // Drags down by 60 px on the focus control, which must move the ring away from its seeded
        // 500.
        touch(cam.focus, cam.focus.width / 2f, 100f, 160f)
        assertTrue(get(CameraKey.KeyCameraFocusRingValue) != 500)
        (cam.findViewsWithText("Zoom")).performClick()
        assertEquals(CameraVideoStreamSourceType.ZOOM_CAMERA, get(CameraKey.KeyCameraVideoStreamSource))
        // The shutter in photo mode must record a start-shoot-photo action once queued work has
        // run.
        cam.shutter.performClick(); ShadowLooper.idleMainLooper()
        assertTrue("KeyStartShootPhoto" in km.acted)
        // The shoot-mode range is NORMAL then BURST, so one click lands on BURST.
        cam.photoMode.performClick()
        assertEquals(CameraShootPhotoMode.BURST, get(CameraKey.KeyShootPhotoMode))
        // In burst mode the burst count steps on.
        put(CameraKey.KeyPhotoBurstCount, PhotoBurstCount.COUNT5); a.tick()
        assertEquals(View.VISIBLE, cam.burst.visibility)
        cam.burst.performClick()
        // One click steps the count from COUNT5 to COUNT7.
        assertEquals(PhotoBurstCount.COUNT7, get(CameraKey.KeyPhotoBurstCount))
        // Interval settings of 20 and 2.0; one step up must make the interval 3.0.
        put(CameraKey.KeyShootPhotoMode, CameraShootPhotoMode.INTERVAL); put(CameraKey.KeyPhotoIntervalShootSettings, PhotoIntervalShootSettings(20, 2.0)); a.tick()
        cam.intervalUp.performClick()
        assertEquals(3.0, get(CameraKey.KeyPhotoIntervalShootSettings)!!.interval!!, 1e-9)
        // The exposure button switches PROGRAM to MANUAL, the other mode in its range, and evUp
        // moves from NEG_0EV to POS_0P3EV, the next entry in the compensation range.
        cam.exposure.performClick(); cam.evUp.performClick()
        assertEquals(CameraExposureMode.MANUAL, get(CameraKey.KeyExposureMode))
        assertEquals(CameraExposureCompensation.POS_0P3EV, get(CameraKey.KeyExposureCompensation))
        // Ticks after the mode button so the shutter acts in the new mode; its first press must
        // start recording and the second must stop it.
        cam.modeBtn.performClick(); a.tick()
        cam.shutter.performClick(); a.tick()
        assertEquals(true, get(CameraKey.KeyIsRecording))
        cam.shutter.performClick()
        assertEquals(false, get(CameraKey.KeyIsRecording))
    }

    /**
     * Returns the first view in this camera view whose text matches t; first() throws when none is
     * found.
     */
    private fun RoutesCamera.findViewsWithText(t: String): View =
        ArrayList<View>().also { findViewsWithText(it, t, View.FIND_VIEWS_WITH_TEXT) }.first()

    @Test fun thermalSpotAndPaletteReachTheThermalCamera() {
        // With the infrared camera among the stream sources, the palette control must show.
        put(CameraKey.KeyCameraVideoStreamSourceRange, listOf(CameraVideoStreamSourceType.WIDE_CAMERA, CameraVideoStreamSourceType.INFRARED_CAMERA))
        put(CameraKey.KeyThermalPaletteRange, listOf(CameraThermalPalette.WHITE_HOT, CameraThermalPalette.BLACK_HOT))
        put(CameraKey.KeyThermalPalette, CameraThermalPalette.WHITE_HOT)
        val (a, cam) = open()
        assertEquals(View.VISIBLE, cam.palette.visibility)
        cam.palette.performClick()
        // One click moves from WHITE_HOT to BLACK_HOT, the next palette in the range.
        assertEquals(CameraThermalPalette.BLACK_HOT, get(CameraKey.KeyThermalPalette))
        // The palettes are the camera's own: past its last one the step goes nowhere.
        a.tick(); cam.palette.performClick()
        assertEquals(CameraThermalPalette.BLACK_HOT, get(CameraKey.KeyThermalPalette))
        cam.spot.performClick(); a.tick()
        // A tap at (640, 360), the middle of the 1280 by 720 window, must give a spot x of 0.5
        // within 0.05.
        touch(cam.measure, 640f, 360f)
        val p = get(CameraKey.KeyThermalSpotMetersurePoint)
        assertNotNull(p); assertEquals(0.5, p!!.x!!, 0.05)
        // The camera reads the spot's temperature back, and the measuring view labels it.
        put(CameraKey.KeyThermalSpotMetersureTemperature, 41.6)
        // The temperature put on the camera key must come back through
        // app.aircraft.thermal().spotC.
        assertEquals(41.6, app.aircraft.thermal()!!.spotC!!, 1e-9)
    }

    @Test fun aThermalRegionAndTheIrZoomReachTheCameraAndTheAreaReadingShows() {
        put(CameraKey.KeyCameraVideoStreamSourceRange, listOf(CameraVideoStreamSourceType.WIDE_CAMERA, CameraVideoStreamSourceType.INFRARED_CAMERA))
        // The seeded IR zoom is FACTOR_X2, which the label must show as "IR 2x".
        put(CameraKey.KeyThermalDigitalZoomFactor, ThermalDigitalZoomFactor.FACTOR_X2)
        val (a, cam) = open()
        cam.region.performClick(); a.tick()
        // Drags from (400, 200) to (880, 500), 480 by 300 px; if the measuring view fills the
        // window, that is 0.375 by about 0.42 of it, so both sides exceed 0.3.
        touch(cam.measure, 400f, 200f, 500f, 880f)
        val r = get(CameraKey.KeyThermalRegionMetersureArea)!!
        assertTrue(r.width!! > 0.3 && r.height!! > 0.3)
        // The camera measures the region and reads it back.
        put(CameraKey.KeyThermalRegionMetersureTemperature, ThermalAreaMetersureTemperature(30.0, 18.0, 41.6, DoublePoint2D(0.4, 0.4), DoublePoint2D(0.5, 0.5)))
        a.tick()
        // The measuring view must draw the area's maximum 41.6 and minimum 18.0, each through
        // IrWords.temp.
        assertTrue(drawn(cam.measure).containsAll(listOf("Max " + IrWords.temp(41.6), "Min " + IrWords.temp(18.0))))
        assertEquals("IR 2x", cam.irZoom.text.toString())
        cam.irZoom.performClick()
        // One click steps FACTOR_X2 to FACTOR_X4.
        assertEquals(ThermalDigitalZoomFactor.FACTOR_X4, get(CameraKey.KeyThermalDigitalZoomFactor))
    }

    /** The camera view's Settings, on [tab]: the dialog's view. */
    private fun camSettings(tab: String): View {
        // Each call opens a fresh cockpit, then opens Settings and picks the tab's button in the
        // newest AlertDialog.
        val (_, cam) = open()
        cam.findViewsWithText("Settings").performClick(); ShadowLooper.idleMainLooper()
        val v = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().window!!.decorView
        v.findViewsOfType<android.widget.Button>().first { it.text == tab }.performClick(); ShadowLooper.idleMainLooper()
        return v
    }
    private fun View.tap(kind: Class<out android.widget.TextView>, t: String) {
        // Clicks the first TextView that is of kind and has exactly text t, then runs main-thread
        // work due within 800 ms so the setting reaches the camera.
        findViewsOfType<android.widget.TextView>().first { kind.isInstance(it) && it.text == t }.performClick()
        ShadowLooper.idleMainLooper(800, java.util.concurrent.TimeUnit.MILLISECONDS)
    }
    /**
     * Saves a bitmap of the view's current size as target/<name>.png; Bitmap.createBitmap throws
     * if the width or height is 0.
     */
    private fun picture(v: View, name: String) =
        FileOutputStream(File("target", "$name.png")).use { o -> Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            .also { v.draw(Canvas(it)) }.compress(Bitmap.CompressFormat.PNG, 100, o) }

    @Test fun cameraSettingsPhotoAndVideoTabsOfferTheCamerasFormats() {
        // Video mode is seeded so both format tabs are reached from a video-mode camera.
        put(CameraKey.KeyCameraMode, CameraMode.VIDEO_NORMAL)
        put(CameraKey.KeyPhotoFileFormatRange, listOf(PhotoFileFormat.JPEG, PhotoFileFormat.RAW_JPEG, PhotoFileFormat.TIFF_14_BIT_LINEAR_LOW_TEMP_RESOLUTION))
        put(CameraKey.KeyPhotoFileFormat, PhotoFileFormat.JPEG)
        put(CameraKey.KeyVideoFileFormatRange, listOf(VideoFileFormat.MOV, VideoFileFormat.MP4))
        put(CameraKey.KeyVideoFileFormat, VideoFileFormat.MOV)
        val v = camSettings("Photo")
        // "JPEG+RAW" is the label of the RAW_JPEG format.
        v.tap(android.widget.RadioButton::class.java, "JPEG+RAW")
        assertEquals(PhotoFileFormat.RAW_JPEG, get(CameraKey.KeyPhotoFileFormat))
        picture(v, "camera-settings-photo")
        v.tap(android.widget.Button::class.java, "Video")
        v.tap(android.widget.RadioButton::class.java, "MP4")
        assertEquals(VideoFileFormat.MP4, get(CameraKey.KeyVideoFileFormat))
        // The MP4 radio button must also show as checked after the camera takes the change.
        assertTrue(v.findViewsOfType<android.widget.RadioButton>().single { it.text == "MP4" }.isChecked)
        picture(v, "camera-settings-video")
        v.tap(android.widget.Button::class.java, "More")
        // The More tab must offer the SD card format button.
        assertTrue(v.findViewsOfType<android.widget.Button>().any { it.text == "Format the SD card" })
    }

    @Test fun theInfraredTabSetsIsothermAndMeasuring() {
        put(CameraKey.KeyThermalPalette, CameraThermalPalette.WHITE_HOT)
        put(CameraKey.KeyThermalIsothermEnabled, false); put(CameraKey.KeyThermalIsothermUnit, ThermalIsothermUnit.CELSIUS)
        put(CameraKey.KeyThermalIsothermUpperValue, 80); put(CameraKey.KeyThermalIsothermMiddleValue, 50); put(CameraKey.KeyThermalIsothermLowerValue, 20)
        put(CameraKey.KeyThermalTemperatureMeasureMode, ThermalTemperatureMeasureMode.DISABLED)
        val v = camSettings("Infrared")
        // The isotherm switch is the dialog's only Switch; single() throws if that changes.
        v.findViewsOfType<android.widget.Switch>().single().performClick(); ShadowLooper.idleMainLooper(800, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertEquals(true, get(CameraKey.KeyThermalIsothermEnabled))
        // The upper bound steps up by one degree; the camera keeps lower <= middle <= upper.
        v.tap(android.widget.Button::class.java, "+")
        // The upper value steps from 80 to 81.
        assertEquals(81, get(CameraKey.KeyThermalIsothermUpperValue))
        v.tap(android.widget.RadioButton::class.java, "Spot")
        assertEquals(ThermalTemperatureMeasureMode.SPOT, get(CameraKey.KeyThermalTemperatureMeasureMode))
        // Pictures the first ScrollView content that has a non-zero height, since a zero-sized
        // view cannot be turned into a bitmap.
        picture(v.findViewsOfType<android.widget.ScrollView>().map { it.getChildAt(0) }.first { it.height > 0 }, "camera-settings-ir")
    }

    @Test fun gimbalPitchAndAPinsLookAtReachTheAircraft() {
        val (a, cam) = open()
        // A press at the bottom edge of the nav view must point the gimbal straight down, -90°
        // within 0.1.
        touch(cam.nav, 10f, cam.nav.height.toFloat())
        assertEquals(-90.0, km.getValue(KeyTools.createKey(GimbalKey.KeyGimbalAttitude))!!.pitch!!, 0.1)
        // Drops a pin, ticks so the pin is taken in, then asks the aircraft to look at it.
        cam.pinBtn.performClick(); a.tick()
        cam.lookBtn.performClick()
        val at = km.acted["KeyLookAt"] as LookAtInfo
        // The look-at latitude must match the aircraft's seeded -32.62.
        assertEquals(-32.62, at.location.latitude!!, 1e-6)
    }

    @Test fun lowBatteryAndAnObstacleAreSpokenAndBeepOnce() {
        val (a, _) = open()
        // The speech engine says it is ready.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        // 25 % is at or under the low threshold of 30 but above the serious 15, so the low-battery
        // alert is expected.
        put(BatteryKey.KeyChargeRemainingInPercent, 25)
        PerceptionManager.sense(ObstacleData(List(36) { if (it == 0) 2000 else 60000 }, 10, 60000, 60000))
        // Two ticks, and the filter below must still find each phrase exactly once, low battery
        // first.
        a.tick(); a.tick()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertEquals(listOf(AlertRules.LOW, "Obstacle."), tts.spokenTextList.filter { it == AlertRules.LOW || it == "Obstacle." })
        ShadowLooper.idleMainLooper()
        // The obstacle must beep exactly once; in the ATTI test the same obstacle gives no beep.
        assertEquals(1, shadowOf(a.alertsPool()).getResourcePlaybacks(R.raw.dji_radar_beep_250).size)
    }

    /**
     * Reaches the private SoundPool of the activity's alerts by reflection, so playbacks can be
     * counted through its shadow.
     */
    private fun RoutesActivity.alertsPool(): android.media.SoundPool =
        Alerts::class.java.getDeclaredField("pool").apply { isAccessible = true }.get(alerts) as android.media.SoundPool

    @Test fun aFlySafeWarningShowsInTheFlightViewAndATipDoesNot() {
        val (a, cam) = open()
        // A fly-safe tip must leave the warning label hidden.
        FlyZoneManager.getInstance().raise(FlySafeTipInformation(FlySafeTipEvent.TAKE_OFF_IN_WARNING_AREA, 0, emptyList(), "Warning zone nearby")); a.tick()
        assertEquals(View.GONE, cam.flySafe.visibility)
        FlyZoneManager.getInstance().raise(FlySafeWarningInformation(FlySafeWarningEvent.TAKE_OFF_FAILED_IN_NO_FLY_ZONE, 0, emptyList(), "")); a.tick()
        assertEquals(View.VISIBLE, cam.flySafe.visibility)
        // The warning's own message is empty; the label shown is the one expected for a
        // no-fly-zone take-off failure.
        assertEquals("Take-off blocked by a DJI GEO zone", cam.flySafe.text.toString())
        // Under the lens box, not over it.
        lay(a)
        // The label's top must sit at or below the lens box's bottom.
        assertTrue(IntArray(2).also { cam.flySafe.getLocationInWindow(it) }[1] >= cam.marks.boxBottom())
    }

    @Test fun theAirspaceCheckGivesItsVerdict() {
        val (a, cam) = open()
        val web = shadowOf(a.radar.web)
        // The airspace page's URL must carry the aircraft's latitude.
        assertTrue(web.lastLoadedUrl, web.lastLoadedUrl.contains("-32.62"))
        // The page loads, the poll asks for the licence and rule set, then for the verdict.
        web.webViewClient.onPageFinished(a.radar.web!!, web.lastLoadedUrl)
        // Advances the looper 3 s so the poll runs after the page has loaded.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS)
        // The first answer is a JSON-quoted string, as evaluateJavascript passes results.
        web.lastEvaluatedJavascriptCallback?.onReceiveValue("\"1|\"")
        // The verdict arrives as a JSON object, itself quoted with JSONObject.quote the way a
        // returned JavaScript string would be.
        web.lastEvaluatedJavascriptCallback?.onReceiveValue(org.json.JSONObject().put("level", "caution").put("label", "Caution")
            .put("lines", org.json.JSONArray().put("Controlled airspace 2 km east")).put("notams", org.json.JSONArray()).put("notamStatus", "none").put("ready", true).toString().let { org.json.JSONObject.quote(it) })
        // The verdict reads as the label, " - ", then the line.
        assertEquals("Caution - Controlled airspace 2 km east", cam.verdict.text.toString())
    }

    @Test fun portalGetsTheControllersButtonsAndSticksAndChangesItsStickMode() {
        // This controller's own aircraft is off; its sticks are centred.
        put(FlightControllerKey.KeyConnection, false); put(RemoteControllerKey.KeyConnection, true)
        // The controller starts in USA stick mode with every stick and dial at 0.
        put(RemoteControllerKey.KeyControlMode, ControlMode.USA)
        for (k in listOf(RemoteControllerKey.KeyStickLeftHorizontal, RemoteControllerKey.KeyStickLeftVertical, RemoteControllerKey.KeyStickRightHorizontal,
            RemoteControllerKey.KeyStickRightVertical, RemoteControllerKey.KeyLeftDial, RemoteControllerKey.KeyRightDial)) put(k, 0)
        // The helm=1 query is part of the portal URL opened with the title "Portal".
        val i = Intent(app, WebScreenActivity::class.java).putExtra("url", "http://localhost:9/mcc/flight-deck.php?helm=1").putExtra("title", "Portal")
        val c = Robolectric.buildActivity(WebScreenActivity::class.java, i).setup()
        val web = shadowOf(c.get().window.decorView.findViewsOfType<android.webkit.WebView>().single())
        // After 300 ms of main-thread work the portal must be reading the controller's sticks.
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertNotNull(app.aircraft.dockSticksReading())
        put(RemoteControllerKey.KeyShutterButtonDown, true); ShadowLooper.idleMainLooper()
        // Pressing the shutter button must push buttonJs("SHUTTER", true, null) into the page.
        assertEquals(DockSticks.buttonJs("SHUTTER", true, null), web.lastEvaluatedJavascript)
        // The page's stick read, then its stick-mode change.
        val bridge = web.getJavascriptInterface("HelmCockpit")
        val read = JSONObject(bridge.javaClass.getMethod("sticks").invoke(bridge) as String)
        // With sticks centred and USA mode, the read must give lh 0.0 and mode 2.
        assertEquals(0.0 to 2, read.getDouble("lh") to read.getInt("mode"))
        // A stickMode call of 1.0 returns an empty string and must set the controller to JP.
        assertEquals("", bridge.javaClass.getMethod("stickMode", Double::class.java).invoke(bridge, 1.0))
        assertEquals(ControlMode.JP, get(RemoteControllerKey.KeyControlMode))
        c.pause()
        // Pausing the portal must stop the stick reading, which then returns null.
        assertEquals(null, app.aircraft.dockSticksReading())
    }

}
