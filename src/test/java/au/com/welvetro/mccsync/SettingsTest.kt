/*
 * Opens home as the launcher starts it, presses its settings control and drives each settings page
 * inside the resulting dialog. Each test then reads KeyManager values or app.aircraft accessors to
 * confirm the change reached the aircraft. setUp gives each test a connected aircraft with its
 * motors off, a WorkManager, the keystore install and a new MsdkAircraft on App. The helpers find
 * views by tag or text in a depth-first walk, open pages by tag, drag sliders with synthetic
 * touches and draw views to PNGs under target/. The fixed landscape mdpi qualifiers and native
 * graphics make the pixel checks run on real drawing at a known density.
 */
package au.com.welvetro.mccsync

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import dji.sdk.keyvalue.key.AirLinkKey
import dji.sdk.keyvalue.key.DJIKeyInfo
import dji.sdk.keyvalue.key.FlightAssistantKey
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.GimbalKey
import dji.sdk.keyvalue.key.KeyTools
import dji.sdk.keyvalue.key.RemoteControllerKey
import dji.sdk.keyvalue.value.airlink.Bandwidth
import dji.sdk.keyvalue.value.airlink.FrequencyInterferenceInfo
import dji.sdk.keyvalue.value.airlink.WlmDongleInfo
import dji.sdk.keyvalue.value.common.ComponentIndexType
import dji.sdk.keyvalue.value.common.DoubleValueConfig
import dji.sdk.keyvalue.value.common.IntMinMax
import dji.sdk.keyvalue.value.common.IntValueConfig
import dji.sdk.keyvalue.value.flightassistant.AuxiliaryLightMode
import dji.sdk.keyvalue.value.flightcontroller.CompassSensorState
import dji.sdk.keyvalue.value.flightcontroller.CompassState
import dji.sdk.keyvalue.value.flightcontroller.IMUCalibrationInfo
import dji.sdk.keyvalue.value.flightcontroller.IMUCalibrationOrientation
import dji.sdk.keyvalue.value.flightcontroller.IMUCalibrationState
import dji.sdk.keyvalue.value.flightcontroller.IMUSensorState
import dji.sdk.keyvalue.value.flightcontroller.IMUState
import dji.sdk.keyvalue.value.remotecontroller.ControlMode
import dji.v5.manager.KeyManager
import dji.v5.manager.aircraft.lte.LTEManager
import dji.v5.manager.aircraft.rtk.RTKCenter
import java.io.File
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Home's settings sheet and its pages against the DJI stand-in (stubs/dji). */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class, qualifiers = "w960dp-h600dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * The KeyManager singleton that both the tests and the app read and write; the pages read the
     * values put here.
     */
    private val km = KeyManager.getInstance()
    /**
     * Builds the key without a component index. Gimbal and camera keys that need LEFT_OR_MAIN are
     * built directly with KeyTools instead.
     */
    private fun <T> put(k: DJIKeyInfo<T>, v: T) = km.setValue(KeyTools.createKey(k), v, null)
    /**
     * Reads back what a page wrote, with the type taken from the key info.
     */
    private fun <T> got(k: DJIKeyInfo<T>): T? = km.getValue(KeyTools.createKey(k))
    /**
     * With a positive ms, advances the main looper's clock by that many milliseconds and runs what
     * falls due; with 0, runs only what is due now. Pages that update on timers need the timed
     * form.
     */
    private fun idle(ms: Long = 0) = if (ms > 0) ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS) else ShadowLooper.idleMainLooper()

    @Before fun setUp() {
        // Pages that write files, such as the hdlog under external files, need an external
        // directory.
        ShadowEnvironment.addExternalDir("sdcard")
        // WorkManager lasts across tests within the process, so it is initialised only when
        // getInstance throws because none exists yet.
        try { androidx.work.WorkManager.getInstance(app) } catch (_: IllegalStateException) {
            // The executor runs each task on the thread that hands it over instead of on a pool.
            androidx.work.WorkManager.initialize(app, androidx.work.Configuration.Builder().setExecutor { it.run() }.build())
        }
        keystore.AndroidKeyStore.install()
        // Every test starts with a connected aircraft whose motors are off.
        put(FlightControllerKey.KeyConnection, true)
        put(FlightControllerKey.KeyAreMotorsOn, false)
        // Sets App's private sdkAircraft to a new MsdkAircraft. The units test sets it again after
        // putting its distance value.
        App::class.java.getDeclaredField("sdkAircraft").apply { isAccessible = true }.set(app, MsdkAircraft(app))
    }

    /** Home as the launcher starts it, and its "•••" pressed. */
    private fun sheet(): Pair<MainActivity, Dialog> {
        // The launcher intent makes home start as it would from the home screen.
        val a = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
            .setup().get().also { idle() }
        (a.findViewById<View>(R.id.themeButton).parent as View).findViewWithTag<View>(HomeSettings.TAG).performClick()
        idle()
        // The latest dialog is taken as the sheet and must already be showing.
        val d = ShadowDialog.getLatestDialog()
        assertTrue(d.isShowing)
        return a to d
    }
    /**
     * Taps the page entry tagged "settings-page-<name>". The whole decor view is returned, so
     * later lookups search the page that is now open.
     */
    private fun Dialog.page(name: String): View { window!!.decorView.findViewWithTag<View>("settings-page-$name").performClick(); idle(); return window!!.decorView }
    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
    private inline fun <reified T : View> View.first(): T = all(this).filterIsInstance<T>().first()
    /**
     * Matches exact text, and first throws if no Button has it.
     */
    private fun View.button(text: String): Button = all(this).filterIsInstance<Button>().first { it.text.toString() == text }
    /**
     * Matches a substring over every TextView, including Buttons and toggles built on TextView.
     */
    private fun View.shows(text: String) = all(this).any { it is TextView && it.text.toString().contains(text) }
    private fun touch(v: View, x: Float) {
        // A down and an up at x, centred vertically. An x of 10,000, past any width, pins a slider
        // at its top, and 0 pins it at its bottom, as the values the tests assert show.
        for (act in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) v.dispatchTouchEvent(MotionEvent.obtain(0, 0, act, x, v.height / 2f, 0))
        idle()
    }
    /**
     * Same drawing as a PNG under target/, but the bitmap is returned so a test can check its
     * pixels.
     */
    private fun picture(v: View, name: String): Bitmap {
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        File("target/$name.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return b
    }
    /** The open page's whole body, scrolled part included. */
    private fun body(v: View): View = all(v).filterIsInstance<android.widget.ScrollView>().last().getChildAt(0)
    /**
     * Clicks row i of a choice dialog's list as a tap would, using the position as the id.
     */
    private fun AlertDialog.pick(i: Int) { listView.performItemClick(listView, i, i.toLong()); idle() }

    @Test fun homeOpensTheSheetAndAUnitsChangeShowsOnHome() {
        // 16,093.44 m is 10 miles (10 × 1,609.344), which the care dialog must show as "10.0 mi"
        // once distance is in ft_mi.
        put(FlightControllerKey.KeyAircraftTotalFlightDistance, 16093.44)
        // Set again so the new MsdkAircraft is built after the distance value is in place.
        App::class.java.getDeclaredField("sdkAircraft").apply { isAccessible = true }.set(app, MsdkAircraft(app))
        val (home, d) = sheet()
        picture(d.window!!.decorView, "settings-sheet")
        // Own RTMP servers are a family switched off (Proven.OWN_RTMP): the sheet has no page for them.
        assertEquals(null, d.window!!.decorView.findViewWithTag<View>("settings-page-Live streaming"))
        // The distance row's first Button opens the choice list. pick uses ft_mi's own index in
        // CHOICES["distance"], so reordering the choices does not break the test.
        d.window!!.decorView.findViewWithTag<LinearLayout>("units-row-distance").first<Button>().performClick(); idle()
        ShadowAlertDialog.getLatestAlertDialog().pick(Units.CHOICES.getValue("distance").indexOf("ft_mi"))
        assertEquals("ft_mi", Units.kind("distance"))
        // The row in the open sheet relabels to "ft / mi" without the sheet being reopened.
        assertTrue(d.window!!.decorView.findViewWithTag<LinearLayout>("units-row-distance").shows("ft / mi"))
        d.dismiss()
        // After the sheet is dismissed, home's care control reports the total distance in the
        // chosen unit.
        home.findViewById<View>(R.id.djiCare).performClick(); idle()
        val care = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        assertTrue(care, care.contains("10.0 mi"))
    }

    @Test fun stickModeReturnHomeHeightAndFlightLimitReachTheAircraft() {
        // Both ranges run from 20 to 500, so the ends of the sliders below map to 20 and 500.
        put(FlightControllerKey.KeyGoHomeHeightRange, IntValueConfig(20, 500, 100))
        put(FlightControllerKey.KeyGoHomeHeight, 100)
        put(FlightControllerKey.KeyHeightLimitRange, IntValueConfig(20, 500, 120))
        put(FlightControllerKey.KeyHeightLimit, 120)
        val d = sheet().second
        // Mode 1 is written to the remote controller as ControlMode.JP.
        d.page("Controller").button("Mode 1").performClick(); idle()
        assertEquals(ControlMode.JP, got(RemoteControllerKey.KeyControlMode))
        var mode: String? = null
        // The callback must have run before the next line reads mode. Controls.stickMode turns the
        // string back into 1.
        app.aircraft.readStickMode { m, _ -> mode = m }
        assertEquals(1, Controls.stickMode(mode))
        // Dragging past the right end sets 500, the range maximum, both in the key and in the
        // aircraft's state.
        touch(d.page("Return to Home").first<P2Slider>(), 10_000f)
        assertEquals(500, got(FlightControllerKey.KeyGoHomeHeight))
        assertEquals(500, app.aircraft.state().returnHomeHeight)
        picture(body(d.window!!.decorView), "settings-rth")
        // Dragging to x 0 sets 20, the range minimum.
        touch(d.page("Flight limits").first<P2Slider>(), 0f)
        assertEquals(20, got(FlightControllerKey.KeyHeightLimit))
        assertEquals(20, app.aircraft.flightLimits()?.maxAlt)
        // The limits show in the instrument units: feet by default (aviation, metric), metres once picked.
        assertTrue(d.window!!.decorView.shows("Max altitude: 65.6 ft"))
        picture(body(d.window!!.decorView), "settings-limits")
        // With height switched to metres, reopening the page shows "20 m"; in feet it was 20 /
        // 0.3048 = 65.6 ft to one decimal.
        InstrumentUnits.set(app, "height", "m")
        assertTrue(d.page("Flight limits").shows("Max altitude: 20 m"))
    }

    @Test fun rcCalibrationStepsThroughTheControllerToDone() {
        val page = sheet().second.page("Stick calibration")
        // Dismisses the alert that appears when the page opens, before the page's buttons are
        // pressed.
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        page.button(RcCalRules.CALIBRATE).performClick(); idle(1_000)
        // While calibration is in progress the button is disabled or dimmed below full alpha.
        assertTrue(page.button(RcCalRules.IN_PROGRESS).let { !it.isEnabled || it.alpha < 1f })
        val ends = listOf(RemoteControllerKey.KeyStickLeftHorizontal, RemoteControllerKey.KeyStickLeftVertical, RemoteControllerKey.KeyStickRightHorizontal,
            RemoteControllerKey.KeyStickRightVertical, RemoteControllerKey.KeyLeftDial, RemoteControllerKey.KeyRightDial)
        // Each stick and dial is driven to +660, then −660, then back to 0, 120 ms apart, so the
        // page sees both ends of every control's travel.
        for (k in ends) for (v in listOf(660, -660, 0)) { put(k, v); idle(120) }
        idle(1_500)
        // After a further 1.5 s, Done becomes enabled.
        assertTrue(page.button(RcCalRules.DONE).isEnabled)
        page.button(RcCalRules.DONE).performClick(); idle(1_000)
        // Finding Calibrate again shows the page is back at its start; button() throws otherwise.
        page.button(RcCalRules.CALIBRATE)
        // The dial page reads on the light sheet: its labels are drawn in the theme's ink.
        page.button("Dial").performClick(); idle()
        val dial = picture(all(page).filterIsInstance<RcDialPicture>().first(), "settings-dial")
        // Checks the top 24 dp for at least one pixel exactly equal to HelmTheme.ink. With the
        // mdpi qualifier the density is 1, so that is 24 rows.
        assertTrue((0 until dial.width).any { x -> (0 until (24 * app.resources.displayMetrics.density).toInt()).any { y -> dial.getPixel(x, y) == HelmTheme.ink } })
    }

    @Test fun imuCalibrationStepsThroughTheSidesToDone() {
        // The Aircraft page's calibrate button opens the IMU dialog.
        sheet().second.page("Aircraft").button(ImuCalRules.CALIBRATE).performClick(); idle()
        val dlg = ShadowAlertDialog.getLatestAlertDialog(); val imu = dlg.window!!.decorView
        // 600 ms after Start, the aircraft's calibration key reads CALIBRATING.
        imu.button("Start").performClick(); idle(600)
        assertEquals(IMUCalibrationState.CALIBRATING, got(FlightControllerKey.KeyIMUCalibrationInfo)?.calibrationState)
        // Every orientation except UNKNOWN is a side the pilot holds the aircraft on.
        val sides = IMUCalibrationOrientation.values().filter { it != IMUCalibrationOrientation.UNKNOWN }
        for (n in 1..sides.size) {
            assertTrue(imu.shows(ImuCalRules.sideWords(sides[n - 1].name)))
            // Round n reports the first n sides as done, with progress n*100/size by integer
            // division (2 of 6, for example, gives 33). Only the last round reports SUCCESSFUL.
            put(FlightControllerKey.KeyIMUCalibrationInfo, IMUCalibrationInfo(null,
                if (n == sides.size) IMUCalibrationState.SUCCESSFUL else IMUCalibrationState.CALIBRATING, n * 100 / sides.size, sides, sides.take(n)))
            idle(600)
        }
        assertTrue(imu.shows(ImuCalRules.SUCCESS))
        // Restart, pressed after success, closes the dialog.
        imu.button(ImuCalRules.RESTART).performClick(); idle()
        assertFalse(dlg.isShowing)
    }

    @Test fun sensorStatusShowsTheAircraftsImuAndCompassBars() {
        // One IMU with a gyroscope at NORMAL_BIAS and an accelerometer at MEDIUM_BIAS, and two
        // compasses: one NORMAL at 120 and one SERIOUS at 900.
        put(FlightControllerKey.KeyIMUStatus, listOf(IMUState(0, IMUSensorState.NORMAL_BIAS, IMUSensorState.MEDIUM_BIAS, null, null, null, null, 0.01, 0.06)))
        put(FlightControllerKey.KeyCompassState, listOf(CompassState(0, CompassSensorState.NORMAL_MODULUS, 120), CompassState(1, CompassSensorState.SERIOUS_MODULUS, 900)))
        val views = all(sheet().second.page("Sensors")).filterIsInstance<SensorView>()
        fun count(b: Bitmap, colour: Int, rowsDp: Float): Int {
            // Counts only the bar rows: the bitmap's height is split in the ratio rowsDp to rowsDp
            // plus LEGEND_DP, so the legend rows below are left out.
            val h = (rowsDp * b.height / (rowsDp + SensorView.LEGEND_DP)).toInt()
            return (0 until h).sumOf { y -> (0 until b.width).count { x -> b.getPixel(x, y) == colour } }
        }
        // In tree order, views[0] is the IMU view and views[1] is the compass view.
        val imu = picture(views[0], "settings-imu"); val compass = picture(views[1], "settings-compass")
        assertTrue(count(imu, SensorRules.EXCELLENT, SensorView.HEAD_DP + SensorView.ROW_DP) > 0)   // gyroscope
        assertTrue(count(imu, SensorRules.GOOD, SensorView.HEAD_DP + SensorView.ROW_DP) > 0)        // accelerometer
        assertTrue(count(compass, SensorRules.EXCELLENT, SensorView.COMPASS_HEAD_DP + 2 * SensorView.ROW_DP) > 0)
        assertTrue(count(compass, SensorRules.POOR, SensorView.COMPASS_HEAD_DP + 2 * SensorView.ROW_DP) >
            count(compass, SensorRules.EXCELLENT, SensorView.COMPASS_HEAD_DP + 2 * SensorView.ROW_DP))   // 900 fills more than 120
    }

    @Test fun ntripLoginIsCheckedSavedSealedAndStartsNetworkRtk() {
        val d = sheet().second
        d.page("Network RTK").button("NTRIP login").performClick(); idle()
        val form = ShadowAlertDialog.getLatestAlertDialog()
        val fields = all(form.window!!.decorView).filterIsInstance<EditText>()
        // The fifth field is the password, and it is masked.
        assertTrue(fields[4].transformationMethod is android.text.method.PasswordTransformationMethod)
        // The fields take the caster, port, mount point, user and password, in that order.
        listOf("http://caster.example.com/x", "2101", "AUTO", "pilot", "s3cret-pw").forEachIndexed { i, t -> fields[i].setText(t) }
        picture(form.window!!.decorView, "settings-ntrip")
        // A caster given with a scheme and a path is refused with a toast, the form stays open and
        // nothing is saved.
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals("Type the caster's address only, like caster.example.com.", ShadowToast.getTextOfLatestToast())
        assertTrue(form.isShowing); assertFalse(NtripVault.saved(app))
        // A bare host in mixed case; the RTK settings below receive it lower-cased.
        fields[0].setText("Caster.Example.com")
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertFalse(form.isShowing)
        assertEquals("Saved on this controller", ShadowToast.getTextOfLatestToast())
        // Decoded as ISO-8859-1 so that every byte maps to exactly one char; neither the user nor
        // the password may appear in the file as plain text.
        val sealed = File(app.noBackupFilesDir, "ntrip.bin").readBytes().toString(Charsets.ISO_8859_1)
        assertFalse(sealed.contains("s3cret-pw") || sealed.contains("pilot"))
        // load reads the file back to the password that was typed.
        assertEquals("s3cret-pw", NtripVault.load(app)?.password)
        val s = RTKCenter.getInstance().customRTKManager.customNetworkRTKSettings
        // The port typed as "2101" arrives as the number 2101.
        assertEquals("caster.example.com", s.serverAddress); assertEquals(2101, s.port); assertEquals("AUTO", s.mountPoint)
        // Saving also starts network RTK, whose service then reads TRANSMITTING.
        assertEquals("TRANSMITTING", app.aircraft.rtk()?.service)
    }

    @Test fun imageTransmissionChartDrawsTheAircraftsChannels() {
        // The link sits on 2440 within a range of 2410 to 2470, 20 MHz wide.
        put(AirLinkKey.KeyFrequencyPoint, 2440)
        put(AirLinkKey.KeyFrequencyPointRange, IntMinMax(2410, 2470))
        put(AirLinkKey.KeyBandwidth, Bandwidth.BANDWIDTH_20MHZ)
        // No interference at first, for the quiet picture.
        put(AirLinkKey.KeyFrequencyInterference, emptyList())
        val chart = sheet().second.page("Image Transmission").first<InterferenceChart>()
        val quiet = picture(chart, "settings-hd-quiet")
        // 41 readings, each 2 wide, from 2400–2402 up to 2480–2482, with levels rising from −105
        // to −65; the last one is [2480, 2482, −65].
        put(AirLinkKey.KeyFrequencyInterference, (0 until 41).map { FrequencyInterferenceInfo(2400.0 + 2 * it, 2402.0 + 2 * it, -105 + it) })
        // Advancing 1.1 s lets the chart's timed refresh pick up the readings.
        idle(1_100)
        val busy = picture(chart, "settings-hd")
        assertFalse(quiet.sameAs(busy))
        // The day's log is hd-<yyyyMMdd>.jsonl in the external hdlog folder, with today's date
        // formatted in the ROOT locale.
        val log = File(app.getExternalFilesDir("hdlog"), "hd-" + java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.ROOT).format(java.util.Date()) + ".jsonl")
        // Waits briefly for the write, which the fixed sleep assumes happens off the main thread.
        Thread.sleep(200)
        assertTrue(log.readText().contains("[2480,2482,-65]"))
    }

    @Test fun obstacleAvoidanceAndVisionPositioningReachTheAircraftAndReadBack() {
        val d = sheet().second
        // Avoid sets the avoidance type to BYPASS.
        d.page("Obstacle sensing").button("Avoid").performClick(); idle()
        assertEquals("BYPASS", app.aircraft.state().avoidance?.type)
        // The page's first toggle switches vision positioning off.
        d.window!!.decorView.first<P2Toggle>().performClick(); idle()
        var s: Sensing? = null
        // The callback must have run before the asserts read s.
        app.aircraft.sensing { s = it }
        assertEquals("BYPASS", s?.avoidance?.type); assertEquals(false, s?.visionPositioning)
        picture(body(d.window!!.decorView), "settings-sensing")
    }

    @Test fun beaconAndBottomLightReachTheAircraft() {
        val page = sheet().second.page("LEDs and gimbal")
        // The first toggle on this page is the beacon, and it sets navigationLEDsOn.
        page.first<P2Toggle>().performClick(); idle()
        assertEquals(true, got(FlightControllerKey.KeyLEDsSettings)?.navigationLEDsOn)
        // Choosing OFF for the bottom light shows a tip toast and sets the light mode to OFF.
        page.button("OFF").performClick(); idle()
        assertEquals(LedWords.BOTTOM_OFF_TIP, ShadowToast.getTextOfLatestToast())
        assertEquals(AuxiliaryLightMode.OFF, got(FlightAssistantKey.KeyBottomAuxiliaryLightMode))
        // beacon() reads back the beacon on, null in the middle field, and the bottom light "OFF".
        assertEquals(BeaconLights(true, null, "OFF"), app.aircraft.beacon())
    }

    @Test fun gimbalSmoothingAndCalibrationReachTheGimbal() {
        val page = sheet().second.page("LEDs and gimbal")
        // Dragging to the right end sets pitch smoothing to 30.
        touch(page.first<P2Slider>(), 10_000f)
        assertEquals(30, km.getValue(KeyTools.createKey(GimbalKey.KeyPitchSmoothingFactor, ComponentIndexType.LEFT_OR_MAIN)))
        assertEquals(30, app.aircraft.gimbalSettings()?.smooth)
        page.button(GimbalWords.CALIBRATE).performClick(); idle()
        // The calibration is recorded in km.acted under the key's name.
        assertTrue(km.acted.containsKey("KeyGimbalCalibrate"))
        // Adjust Gimbal: roll's right arrow turns it a step.
        page.button(GimbalWords.arrows("ROLL")[1].first).performClick(); idle()
        // One press of the right arrow sets the total roll fine-tune to GimbalWords.STEP, which
        // the page shows as "Roll: 0.1".
        assertEquals(GimbalWords.STEP, km.getValue(KeyTools.createKey(GimbalKey.KeyFineTuneRollTotalDegree, ComponentIndexType.LEFT_OR_MAIN))!!, 1e-9)
        assertTrue(page.shows("Roll: 0.1"))
        picture(body(page), "settings-gimbal")
    }

    @Test fun lteEnhancedTransmissionTurnsOnAndOff() {
        (LTEManager.getInstance() as LTEManager).aircraftDongles.add(WlmDongleInfo(true, null))
        val toggle = sheet().second.page("Aircraft").first<P2Toggle>()
        // The same toggle turns LTE on and then back off.
        toggle.performClick(); idle()
        assertEquals(true, app.aircraft.lte()?.on)
        toggle.performClick(); idle()
        assertEquals(false, app.aircraft.lte()?.on)
    }

    @Test fun theGainPageShowsTheSixGainAndThreeExpoRowsReadOnly() {
        // Each value is set with its range: expo 0.35 in 0.1 to 1, sport speed 21 in 1 to 21, and
        // brake 60 in 20 to 100.
        put(FlightControllerKey.KeySportModePitchRollExpRange, DoubleValueConfig(0.1, 1.0, 0.5))
        put(FlightControllerKey.KeySportModePitchRollExp, 0.35)
        put(FlightControllerKey.KeyMaxHorizontalSpeedInSportRange, DoubleValueConfig(1.0, 21.0, 15.0))
        put(FlightControllerKey.KeyMaxHorizontalSpeedInSport, 21.0)
        put(FlightControllerKey.KeyBrakeSensitivityInSportRange, IntValueConfig(20, 100, 50))
        put(FlightControllerKey.KeyBrakeSensitivityInSport, 60)
        val page = sheet().second.page("Controller")
        page.button("Sport").performClick(); idle()
        for (l in GainExpoRules.ROWS.values + GainExpoRules.EXPO.values) assertTrue(l, page.shows(l))
        // A row reads its value, two spaces, then (min~max).
        assertTrue(page.shows("21  (1~21)") && page.shows("60  (20~100)") && page.shows("0.35  (0.1~1)"))
        // Setting gain and expo is a family switched off (Proven.GAIN_EXPO_SET): nothing steps them.
        assertFalse(all(page).any { it is Button && it.text.toString() in setOf("+", "\u2212") } || all(page).any { it is P2Slider })
        picture(body(page), "settings-gain")
    }

    @Test fun multipleFlightModesAndSelfDischargeReachTheAircraft() {
        val d = sheet().second
        // The row is found through its label's parent, since the Aircraft page holds more than one
        // toggle.
        val row = all(d.page("Aircraft")).filterIsInstance<TextView>().first { it.text == "Multiple flight modes" }.parent as ViewGroup
        row.first<P2Toggle>().performClick(); idle()
        assertEquals(true, got(FlightControllerKey.KeyMultipleFlightModeEnabled))
        assertEquals(true, app.aircraft.p2Settings()?.multipleFlightModes)
        picture(body(d.window!!.decorView), "settings-aircraft")
        // The last slider on Flight limits sets self-discharge days; dragged to its end, it gives
        // 10.
        touch(all(d.page("Flight limits")).filterIsInstance<P2Slider>().last(), 10_000f)
        assertEquals(10, app.aircraft.batterySettings()?.dischargeDays)
    }
}
