/*
 * Runs the routes cockpit end to end under Robolectric. The DJI KeyManager and
 * WaypointMissionManager singletons hold the aircraft's readings and the missions sent to it. A
 * Mothership server started in-process holds the pairing, flight codes, routes and flights. setUp
 * writes a grounded, ready Mavic 3 Enterprise into KeyManager, calls App.startDji(), then adds one
 * service route and one route built on the controller, so every test starts with both in the
 * library. Tests open Home, follow its intent into RoutesActivity and tap views found by their
 * text. Each step is followed by settle, so that work on the activity's io executor and the main
 * looper has finished before anything is checked. The sync tests run SyncWorker directly.
 */
package au.com.welvetro.mccsync

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import dji.sdk.keyvalue.key.BatteryKey
import dji.sdk.keyvalue.key.CameraKey
import dji.sdk.keyvalue.key.DJIKeyInfo
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.KeyTools
import dji.sdk.keyvalue.key.ProductKey
import dji.sdk.keyvalue.value.camera.CameraType
import dji.sdk.keyvalue.value.common.ComponentIndexType
import dji.sdk.keyvalue.value.common.IntValueConfig
import dji.sdk.keyvalue.value.common.LocationCoordinate2D
import dji.sdk.keyvalue.value.common.LocationCoordinate3D
import dji.sdk.keyvalue.value.flightcontroller.GPSSignalLevel
import dji.sdk.keyvalue.value.flightcontroller.GoHomeState
import dji.sdk.keyvalue.value.flightcontroller.IMUSensorState
import dji.sdk.keyvalue.value.flightcontroller.IMUState
import dji.sdk.keyvalue.value.product.ProductType
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.manager.KeyManager
import dji.v5.manager.aircraft.waypoint3.WaypointMissionManager
import dji.v5.manager.aircraft.waypoint3.model.WaypointMissionExecuteState
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import mothership.Mothership
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech

/** The cockpit as the app joins it: App.startDji() → MsdkAircraft over the DJI stand-in, and the Mothership stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CockpitTest {
    /**
     * Pairs token t1 and maps flight code 123456 to pilot Pat. The slide tests type that code and
     * expect Pat on the created flight.
     */
    private val ms = Mothership().start().apply { pair("t1"); flightCodes["123456"] = "Pat" }
    private val app = RuntimeEnvironment.getApplication() as App
    private val km = KeyManager.getInstance()
    private val wm = WaypointMissionManager.getInstance()
    /**
     * The service route's id; mission is the name RouteFlight gives its mission, which is the key
     * used to look it up in wm.missions().
     */
    private val id = "0a1b2c3d4e5f6071"
    private val mission = RouteFlight.missionName(id)
    /**
     * Three points, the first and third taking photos; FlightStatus.Flying(1, 3) later refers to
     * these three.
     */
    private val pts = JSONArray("""[{"lat":-32.62,"lng":115.88,"h":50,"photo":true},{"lat":-32.621,"lng":115.881,"h":60},
        {"lat":-32.622,"lng":115.883,"h":60,"photo":true}]""")
    private val routeJson = JSONObject().put("id", id).put("name", "North paddock").put("type", "waypoint").put("speed", 8)
        .put("points", pts).put("photos", 12).put("minutes", 6).put("length_m", 410)

    /**
     * Both helpers build the key with KeyTools from the key info alone; the camera keys that need
     * LEFT_OR_MAIN are set directly in setUp.
     */
    private fun <T> put(info: DJIKeyInfo<T>, v: T) = km.setValue(KeyTools.createKey(info), v, null)
    private fun <T> get(info: DJIKeyInfo<T>): T? = km.getValue(KeyTools.createKey(info))

    @Before fun setUp() {
        ShadowEnvironment.addExternalDir("sdcard")
        // WorkManager may already be initialised in this process, and a second initialize throws,
        // so the call is wrapped. The executor drops every task, so nothing enqueued here runs by
        // itself.
        runCatching { androidx.work.WorkManager.initialize(app, androidx.work.Configuration.Builder()
            .setExecutor(java.util.concurrent.Executor { }).build()) }
        // Pairs the app with the server just started, under the token t1 it accepts.
        App.store(app).savePairing(Pairing(ms.url(), "t1", "Desk"))
        // A Mavic 3 Enterprise on the ground at the route's start, ready to fly.
        put(FlightControllerKey.KeyConnection, true)
        put(ProductKey.KeyProductType, ProductType.DJI_MAVIC_3_ENTERPRISE_SERIES)
        km.setValue(KeyTools.createKey(CameraKey.KeyCameraType, ComponentIndexType.LEFT_OR_MAIN), CameraType.M3E, null)
        km.setValue(KeyTools.createKey(CameraKey.KeyCameraSDCardInserted, ComponentIndexType.LEFT_OR_MAIN), true, null)
        km.setValue(KeyTools.createKey(CameraKey.KeySDCardRemainSpace, ComponentIndexType.LEFT_OR_MAIN), 60_000, null)
        put(FlightControllerKey.KeyGoHomeHeightRange, IntValueConfig(20, 500, 100))
        // The slide test expects the panel to end a line with "GPS strong (22 satellites)" from
        // these readings.
        put(FlightControllerKey.KeyGPSSatelliteCount, 22); put(FlightControllerKey.KeyGPSSignalLevel, GPSSignalLevel.LEVEL_5)
        put(FlightControllerKey.KeyIsHomeLocationSet, true); put(FlightControllerKey.KeyHomeLocation, LocationCoordinate2D(-32.62, 115.88))
        put(FlightControllerKey.KeyAircraftLocation3D, LocationCoordinate3D(-32.62, 115.88, 0.0))
        put(BatteryKey.KeyChargeRemainingInPercent, 80); put(FlightControllerKey.KeyCompassHasError, false)
        put(FlightControllerKey.KeyIMUStatus, listOf(IMUState().apply { accelerometerState = IMUSensorState.NORMAL_BIAS }))
        put(FlightControllerKey.KeyIsFlying, false); put(FlightControllerKey.KeyAreMotorsOn, false)
        put(FlightControllerKey.KeyIsSimulatorStarted, false)
        app.startDji()
        // The service lists the route for the cockpit and serves its JSON by id.
        ms.cockpitRoutes += id
        ms.routeJson[id] = routeJson
        // Saves a linear route in the builder's local store, then puts its detail under the id
        // that save returned. This gives the library a second, local row.
        LocalBuilderActivity.store(app).run {
            val saved = save(JSONObject().put("name", "Dam wall").put("type", "linear")
                .put("taps", JSONArray("[[-32.6,115.8],[-32.61,115.81]]")).toString())
            // As the builder page posts it: the first point looks at a point of interest (lat, lng, height).
            put(saved.getString("id"), JSONObject().put("speed", 6).put("length_m", 363.2).put("minutes", 1.01).put("photos", 3)
                .put("height", 60).put("points", JSONArray(pts.toString()).apply { getJSONObject(0).put("poi", JSONArray("[-32.625,115.885,0]")) }).toString())
        }
    }

    /**
     * KeyManager and the mission manager are singletons, so the aircraft is disconnected and
     * RouteNow cleared to keep this test's state out of the next.
     */
    @After fun stop() {
        ms.stop(); RouteNow.clear()
        km.setValue(KeyTools.createKey(FlightControllerKey.KeyConnection), false, null)
        // The stand-in aircraft outlives the test: a route left running is stopped.
        wm.stopMission(mission, object : CommonCallbacks.CompletionCallback { override fun onSuccess() {}; override fun onFailure(e: IDJIError) {} })
    }

    /** Lets the route thread and the main thread finish what they started. */
    private fun settle(a: RoutesActivity) = repeat(50) { a.io.submit {}.get(); ShadowLooper.idleMainLooper() }

    /**
     * Depth-first list of a view and all its descendants, root first.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun texts(v: View) = views(v).filterIsInstance<TextView>().map { it.text.toString() }
    /**
     * Finds the first view whose text or content description is label. It climbs to the nearest
     * ancestor with a click listener, clicks it and settles. It throws if no view matches.
     */
    private fun tap(a: RoutesActivity, label: String) {
        var v = views(a.window.decorView).first { (it as? TextView)?.text?.toString() == label || it.contentDescription?.toString() == label }
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        settle(a)
    }

    /**
     * Lays the whole window out at 1280x720 and writes it as a PNG under target. It asserts
     * nothing.
     */
    private fun picture(a: RoutesActivity, name: String) {
        val root = a.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1280, 720)
        val bm = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bm))
        File("target").mkdirs()
        FileOutputStream(File("target", name)).use { bm.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun library(): RoutesActivity {
        // Home's routes button opens the cockpit on its library.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<View>(R.id.routesButton).performClick()
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(RoutesActivity::class.java.name, intent.component?.className)
        assertTrue(intent.getBooleanExtra("library", false))
        // The cockpit is built from Home's own intent, so it opens exactly as Home asked, library
        // flag included, and is settled before use.
        return Robolectric.buildActivity(RoutesActivity::class.java, intent).setup().get().also { settle(it) }
    }

    /**
     * The library with the service route tapped open.
     */
    private fun opened(): RoutesActivity = library().also { tap(it, "North paddock") }

    @Test fun homeOpensTheLibraryWithTheServicesAndTheLocalRoutes() {
        val a = library()
        // Each row pairs a route with a flag: false for the service route, true for the builder's
        // Dam wall.
        assertEquals(listOf("North paddock" to false, "Dam wall" to true), a.rows.map { it.first.name to it.second })
        assertTrue(texts(a.panel).containsAll(listOf("Flight routes", "North paddock", "Dam wall")))
        // The map page is opened on the paired site.
        assertTrue(shadowOf(a.map.getChildAt(1) as android.webkit.WebView).lastLoadedUrl.startsWith("http://localhost:${ms.port}"))
        picture(a, "cockpit-library.png")
    }

    @Test fun choosingARouteShowsItsTotalsAndMap() {
        val a = opened()
        // The opened route is the one shown on the panel and on the map's fallback drawing.
        assertEquals(id, a.route?.id)
        assertTrue(texts(a.panel).containsAll(listOf("North paddock", "Length", "Photos", "12")))
        assertEquals(id, a.map.fallback.route?.id)
        picture(a, "cockpit-route.png")
        // Back to the list: the fallback drawing drops the route with it.
        tap(a, "Back")
        assertEquals(null, a.map.fallback.route)
    }

    @Test fun slidingStartsTheFlightWithACodeThenWaypointsAndCommandsReachTheAircraft() {
        val a = opened()
        // The six-digit code the server maps to Pat, with the rpic box checked.
        a.code.setText("123456"); a.rpic.isChecked = true
        // Completing the TextToSpeech init by hand lets the shadow record each line the route
        // speaks.
        val voice = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).apply { onInitListener.onInit(TextToSpeech.SUCCESS) }
        a.slid(); settle(a)
        // Preflight ran on the aircraft's readings, the service gave the flight, the aircraft took and started the route.
        assertTrue(texts(a.panel).any { it.endsWith("GPS strong (22 satellites)") })
        // Exactly one flight exists at the service, for this route and pilot Pat.
        val flight = ms.flights.values.single()
        assertEquals(id to "Pat", flight.routeId to flight.pilot)
        assertTrue(wm.missions().containsKey(mission))
        assertEquals(WaypointMissionExecuteState.EXECUTING, wm.state())
        assertEquals(65, get(FlightControllerKey.KeyGoHomeHeight))
        // On the first point, so flying to the second.
        assertEquals(FlightStatus.Flying(1, 3), a.flight?.status)
        // The aircraft reaches the second point.
        put(FlightControllerKey.KeyIsFlying, true); put(FlightControllerKey.KeyAreMotorsOn, true)
        put(FlightControllerKey.KeyAircraftLocation3D, LocationCoordinate3D(-32.621, 115.881, 60.0))
        // The aircraft is marked flying and moved to the second point, and the mission reports
        // index 1 reached. The tick and settle then bring RouteNow to waypoint 1 and give the
        // track a flown length.
        wm.reachWaypoint(1)
        a.tick(); settle(a)
        assertEquals(id to 1, RouteNow.id to RouteNow.wp)
        assertTrue(a.flight!!.track!!.flownM() > 0)
        // Pause and resume from the progress ring, stop from the red X, then return home.
        val ring = (a.mission.getChildAt(0) as ViewGroup).getChildAt(0)
        ring.performClick(); settle(a)
        assertEquals(WaypointMissionExecuteState.INTERRUPTED, wm.state())
        assertEquals(FlightStatus.Paused, a.flight?.status)
        ring.performClick(); settle(a)
        assertEquals(WaypointMissionExecuteState.EXECUTING, wm.state())
        a.redX.performClick(); settle(a)
        assertEquals(WaypointMissionExecuteState.READY, wm.state())
        // A single service event beginning "stopped" shows the stop reached the service as well as
        // the aircraft.
        assertTrue(flight.events.single().startsWith("stopped"))
        // The route's own lines are spoken.
        assertTrue(voice.spokenTextList.toString(), voice.spokenTextList.containsAll(
            listOf("Moving to start point.", "Flight route mission paused.", "Task paused. Aircraft hovering.")))
        a.homeBtn.performClick(); settle(a)
        // The home button puts the aircraft into returning-to-home.
        assertEquals(GoHomeState.RETURNING_TO_HOME, get(FlightControllerKey.KeyGoHomeStatus))
    }

    @Config(qualifiers = "w1280dp-h720dp-land-mdpi")
    @Test fun aStartRefusedForAFiveDigitCodeShowsWhyInTheNotePillThenItHides() {
        val a = opened()
        a.code.setText("12345"); a.rpic.isChecked = true
        a.slid(); settle(a)
        // Five digits is refused before anything is sent, and the pill shows RouteFlight.NO_CODE.
        assertEquals(RouteFlight.NO_CODE to View.VISIBLE, a.notePill.text.toString() to a.notePill.visibility)
        picture(a, "cockpit-note.png")
        // Advancing the main looper by exactly the time NoteRules.showFor gives this note lets its
        // hide run.
        ShadowLooper.idleMainLooper(NoteRules.showFor(RouteFlight.NO_CODE, true), java.util.concurrent.TimeUnit.MILLISECONDS)
        assertEquals(View.GONE, a.notePill.visibility)
    }

    /** The kmz the aircraft was sent for the open route: all its files' text. */
    private fun sent(a: RoutesActivity): String = java.util.zip.ZipInputStream(ByteArrayInputStream(wm.missions().getValue(RouteFlight.missionName(a.route!!.id))))
        .use { z -> generateSequence { z.nextEntry }.joinToString("") { String(z.readBytes()) } }

    @Config(qualifiers = "w1280dp-h720dp-land-mdpi")
    @Test fun aRoutesUponCompletionAndSpeedAreKeptAndReachTheMission() {
        val a = opened()
        a.finishBtn.performClick()
        // UPON_COMPLETION_ORDER holds indices into FINISH in dialog order. So the dialog position
        // of autoLand is where FINISH's index for autoLand sits in that order.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(WpmlRules.UPON_COMPLETION_ORDER.indexOf(WpmlRules.FINISH.indexOf("autoLand")))
        // Typed in the app's speed unit, above the range: brought to its top.
        val (per, unit) = ChecklistUnits.speedUnit()
        // Pressing done on the over-range 99 clamps the box to SpeedRange.HIGH_MPS, shown in the
        // app's unit.
        a.speedBox.setText("99"); a.speedBox.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(SpeedRange.text(SpeedRange.HIGH_MPS, per, unit, 1), a.speedBox.text.toString())
        picture(a, "cockpit-route-choices.png")
        // Leaving and reopening the route shows the chosen finish action was kept.
        tap(a, "Back"); tap(a, "North paddock")
        assertEquals("${WpmlRules.UPON_COMPLETION_TITLE}: Land", a.finishBtn.text.toString())
        tap(a, "Send only")
        val kmz = sent(a)
        assertTrue(kmz.contains("<wpml:finishAction>autoLand</wpml:finishAction>"))
        // The mission's speed is compared with SpeedRange.toMps of the typed 99, formatted by
        // Wpml.n as the file writes it.
        assertTrue(kmz.contains("<wpml:autoFlightSpeed>${Wpml.n(SpeedRange.toMps(99.0, per, unit))}</wpml:autoFlightSpeed>"))
    }

    /**
     * Nothing presses done here, so Send only by itself must pick up the typed 12.
     */
    @Test fun aSpeedTypedWithoutDoneReachesTheMissionSendOnlyUploads() {
        val a = opened()
        val (per, unit) = ChecklistUnits.speedUnit()
        a.speedBox.setText("12")
        tap(a, "Send only")
        assertTrue(sent(a).contains("<wpml:autoFlightSpeed>${Wpml.n(SpeedRange.toMps(12.0, per, unit))}</wpml:autoFlightSpeed>"))
    }

    @Test fun aRouteFlownThroughItsLastWaypointEndsWithItsFinishLine() {
        // Finish setting 1 on the service route; the flight should end with
        // AlertRules.routeFinished(1) spoken.
        routeJson.put("cfg", JSONObject().put("finish", 1))
        val a = opened()
        a.code.setText("123456"); a.rpic.isChecked = true
        val voice = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).apply { onInitListener.onInit(TextToSpeech.SUCCESS) }
        a.slid(); settle(a)
        put(FlightControllerKey.KeyIsFlying, true)
        // The first point counts as reached when the route starts, so indices 1 and 2 are reached
        // in turn. After the last one the mission returns to READY and the flight is Done.
        for (i in 1..2) { wm.reachWaypoint(i); a.tick(); settle(a) }
        assertEquals(WaypointMissionExecuteState.READY, wm.state())
        assertTrue(a.flight?.status is FlightStatus.Done)
        assertTrue(voice.spokenTextList.toString(), voice.spokenTextList.contains(AlertRules.routeFinished(1)))
    }

    @Test fun aLocalRouteSentOnlyCarriesItsPointOfInterestLatLngAndOffersNoReturnHomeOnTheGround() {
        val a = library()
        tap(a, "Dam wall")
        // The card shows the length the builder posted.
        assertTrue(texts(a.panel).contains(FlightHud.distance(363.2)))
        picture(a, "cockpit-local-route.png")
        tap(a, "Send only")
        val kmz = wm.missions().getValue(RouteFlight.missionName(a.route!!.id))
        val wl = java.util.zip.ZipInputStream(ByteArrayInputStream(kmz)).use { z ->
            generateSequence { z.nextEntry }.first { it.name.endsWith("waylines.wpml") }.let { String(z.readBytes()) } }
        // The point of interest put on the builder's first point appears in waylines.wpml as
        // latitude and longitude to eight decimals.
        assertTrue(wl, wl.contains("<wpml:waypointPoiPoint>-32.62500000,115.88500000,"))
        // Send only leaves the flight Done, and with the aircraft on the ground the return-home
        // button stays hidden.
        assertTrue(a.flight?.status is FlightStatus.Done)
        assertEquals(View.GONE, a.homeBtn.visibility)
        // Sent again and cancelled before the aircraft's answer lands: the cancel stays on screen.
        var send = views(a.window.decorView).first { (it as? TextView)?.text?.toString() == "Send only" }
        while (!send.hasOnClickListeners()) send = send.parent as View
        send.performClick()
        // Cancel is clicked before settle, so it comes before the io thread's answer from the
        // aircraft is handled.
        views(views(a.window.decorView).filterIsInstance<UploadBar>().single()).first { (it as? TextView)?.text == "Cancel" }.performClick()
        settle(a)
        assertEquals(FlightStatus.Done("Route upload cancelled. Nothing was started."), a.flight?.status)
    }

    @Test fun aSimulatedRunStartsWithoutTheServiceAndStops() {
        val a = opened()
        // Switching the simulator on sets KeyIsSimulatorStarted on the aircraft.
        a.simSwitch.isChecked = true; settle(a)
        assertEquals(true, get(FlightControllerKey.KeyIsSimulatorStarted))
        a.rpic.isChecked = true
        a.slid(); settle(a)
        assertTrue(a.flight!!.simulated)
        assertEquals(FlightStatus.Flying(1, 3), a.flight?.status)
        assertEquals(WaypointMissionExecuteState.EXECUTING, wm.state())
        // No code was typed and the service holds no flights, so a simulated run needs neither.
        assertTrue(ms.flights.isEmpty())
        a.redX.performClick(); settle(a)
        assertEquals(WaypointMissionExecuteState.READY, wm.state())
        assertTrue(a.flight?.status is FlightStatus.Done)
        a.simSwitch.isChecked = false; settle(a)
        assertEquals(false, get(FlightControllerKey.KeyIsSimulatorStarted))
    }

    @Test fun aKmzPickedFromAFileJoinsTheLibrary() {
        val a = library()
        // A real kmz is made from the service route by RouteFlight.fileFor, for the aircraft
        // Preflight finds in the current readings.
        val kmz = RouteFlight.fileFor(CockpitJson.route(JSONObject().put("route", routeJson))!!, Preflight.aircraftFor(app.aircraft.state()).first!!)
        tap(a, "Build a new route"); tap(a, "Import a file")
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        val uri = Uri.parse("content://com.android.externalstorage.documents/document/Fence%20line.kmz")
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(kmz))
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri)); settle(a)
        // The imported route gets an id starting with FILE_ID, its name from the file name without
        // .kmz, and its three points.
        val row = a.rows.single { it.first.id.startsWith(RoutesActivity.FILE_ID) }
        assertEquals("Fence line" to 3, row.first.name to row.first.points)
        // A video far over the limit is refused once a little past the limit has been read.
        val video = ByteArrayInputStream(ByteArray(3 * RoutesActivity.MAX_FILE.toInt()))
        val big = Uri.parse("content://com.android.externalstorage.documents/document/Flight.mp4")
        shadowOf(app.contentResolver).registerInputStream(big, video)
        tap(a, "Build a new route"); tap(a, "Import a file")
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(big)); settle(a)
        assertEquals(RouteImport.TOO_BIG, a.notePill.text.toString())
        // More than MAX_FILE bytes still unread shows reading stopped early and did not consume
        // the whole file.
        assertTrue(video.available() > RoutesActivity.MAX_FILE)
    }

    /** What SyncWorker never reads of its parameters. */
    @Suppress("UNCHECKED_CAST") private fun <T> unused(): T = null as T

    /** The next sync's pass. */
    private fun syncPass() = assertEquals(androidx.work.ListenableWorker.Result.success(), SyncWorker(app, androidx.work.WorkerParameters(
        java.util.UUID.randomUUID(), androidx.work.Data.EMPTY, emptyList(), androidx.work.WorkerParameters.RuntimeExtras(), 0,
        java.util.concurrent.Executor { it.run() }, unused(), unused(), unused(), unused())).doWork())

    @Test fun aRouteDeletedFromTheLibraryIsDeletedAtTheServiceOnTheNextSync() {
        val a = opened()
        tap(a, "Delete")
        // Confirming the delete removes the route from the library at once, while the service
        // keeps it until a SyncWorker pass sends the delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); settle(a)
        assertFalse(a.rows.any { it.first.id == id })
        assertTrue(ms.routeJson.containsKey(id))
        syncPass()
        assertFalse(ms.routeJson.containsKey(id))
    }

    @Test fun aRouteBuiltOnTheControllerGoesUpOnceOnTheNextSyncAndOneDeleteRemovesIt() {
        val a = library()
        tap(a, "Build a new route"); tap(a, "Waypoint Route")
        // The builder is started from the intent the library sent when Waypoint Route was tapped.
        val b = Robolectric.buildActivity(LocalBuilderActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        // The builder page's calls on its bridge.
        val bridge = shadowOf(views(b.window.decorView).filterIsInstance<android.webkit.WebView>().single()).getJavascriptInterface("CockpitNative")
        // Calls a bridge method by reflection with only String parameters and parses its String
        // result as JSON.
        fun call(f: String, vararg args: String) = JSONObject(bridge.javaClass.getMethod(f, *args.map { String::class.java }.toTypedArray())
            .apply { isAccessible = true }.invoke(bridge, *args) as String)
        val built = call("save", """{"name":"Fence line","type":"waypoint","taps":[[-32.63,115.87],[-32.631,115.871]]}""").getString("id")
        call("put", built, """{"speed":7,"points":[{"lat":-32.63,"lng":115.87,"h":40},{"lat":-32.631,"lng":115.871,"h":45}]}""")
        syncPass()
        // One pass uploads the built route, which the service then holds under its own id, up.
        val (up, route) = ms.routeJson.entries.single { it.value.optString("name") == "Fence line" }
        // Kept on the controller, synced under the service's id, and listed among the service's routes.
        assertTrue(LocalBuilderActivity.store(app).run { unsynced().isEmpty() && row(up) != null && up != built })
        // A fresh library lists it once, flagged false, as a service route.
        assertEquals(listOf(false), library().rows.filter { it.first.id == up }.map { it.second })
        syncPass()
        // A second pass must not upload it again: the service still holds the very same object
        // under up.
        assertTrue(route === ms.routeJson[up])
        val lib = library(); tap(lib, "Fence line"); tap(lib, "Delete")
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); settle(lib)
        assertFalse(lib.rows.any { it.first.name == "Fence line" })
        syncPass()
        // One delete in the library and one sync pass remove it from the service too.
        assertFalse(ms.routeJson.containsKey(up))
    }
}
