package au.com.welvetro.mccsync

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/** The cockpit against the Mothership stand-in and an aircraft that answers every route command. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CockpitTest {
    /** Takes the route commands as an aircraft does and says which arrived. */
    class Craft : Aircraft {
        @Volatile var st = AircraftState()
        val calls = ArrayList<String>()
        val missions = ArrayList<(MissionState) -> Unit>()
        val waypoints = ArrayList<(Int) -> Unit>()
        override fun state() = st
        override fun onMission(listener: (MissionState) -> Unit) { missions += listener }
        override fun onWaypoint(listener: (Int) -> Unit) { waypoints += listener }
        override fun start(missionName: String, done: (String?) -> Unit) { calls += "start $missionName"; done(null) }
        override fun stop(missionName: String, done: (String?) -> Unit) { calls += "stop"; done(null) }
        override fun pause(done: (String?) -> Unit) { calls += "pause"; done(null) }
        override fun resume(done: (String?) -> Unit) { calls += "resume"; done(null) }
        override fun returnHome(done: (String?) -> Unit) { calls += "home"; done(null) }
        override fun setReturnHomeHeight(metres: Int, done: (String?) -> Unit) { calls += "rth $metres"; done(null) }
        override fun upload(missionName: String, kmz: ByteArray, progress: (Double) -> Unit, done: (String?) -> Unit) {
            calls += "upload ${kmz.size > 0}"; progress(0.5); done(null)
        }
    }

    private val ms = Mothership().start().apply { pair("t1"); flightCodes["123456"] = "Pat" }
    private val app = RuntimeEnvironment.getApplication() as App
    private val craft = Craft()
    private val id = "0a1b2c3d4e5f6071"
    private val pts = JSONArray("""[{"lat":-32.62,"lng":115.88,"h":50,"photo":true},{"lat":-32.621,"lng":115.881,"h":60},
        {"lat":-32.622,"lng":115.883,"h":60,"photo":true}]""")
    private val route = CockpitJson.route(JSONObject().put("route", JSONObject().put("id", id).put("name", "North paddock")
        .put("speed", 8).put("points", pts).put("photos", 12).put("minutes", 6).put("length_m", 410)))!!

    @Before fun setUp() {
        runCatching { androidx.work.WorkManager.initialize(app, androidx.work.Configuration.Builder()
            .setExecutor(java.util.concurrent.Executor { }).build()) }
        App.store(app).savePairing(Pairing(ms.url(), "t1", "Desk"))
        App::class.java.getDeclaredField("sdkAircraft").apply { isAccessible = true }.set(app, craft)
        craft.st = DemoShot.state(AircraftState(), route)
        ms.cockpitRoutes += id
        ms.routeJson[id] = JSONObject().put("id", id).put("name", "North paddock").put("type", "waypoint").put("speed", 8)
            .put("points", pts).put("photos", 12).put("minutes", 6).put("length_m", 410)
        LocalBuilderActivity.store(app).run {
            val saved = save(JSONObject().put("name", "Dam wall").put("type", "linear")
                .put("taps", JSONArray("[[-32.6,115.8],[-32.61,115.81]]")).toString())
            put(saved.getString("id"), JSONObject().put("speed", 6).put("points", pts).toString())
        }
    }

    @After fun stop() { ms.stop(); RouteNow.clear() }

    /** Lets the route thread and the main thread finish what they started. */
    private fun settle(a: RoutesActivity) {
        repeat(50) {
            a.io.submit {}.get()
            ShadowLooper.idleMainLooper()
        }
    }

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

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
        val home = Robolectric.buildActivity(MainActivity::class.java).create().get()
        home.findViewById<Button>(R.id.routesButton).performClick()
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(RoutesActivity::class.java.name, intent.component?.className)
        assertTrue(intent.getBooleanExtra("library", false))
        val a = Robolectric.buildActivity(RoutesActivity::class.java, intent).setup().get()
        settle(a)
        return a
    }

    private fun opened(): RoutesActivity {
        val a = library()
        a.open(a.rows.first { it.first.id == id }.first, false)
        settle(a)
        return a
    }

    @Test fun homeOpensTheLibraryWithTheServicesAndTheLocalRoutes() {
        val a = library()
        assertEquals(listOf("North paddock" to false, "Dam wall" to true), a.rows.map { it.first.name to it.second })
        assertTrue(texts(a.panel).containsAll(listOf("Flight routes", "North paddock", "Dam wall")))
        // The map page is opened on the paired site.
        assertTrue(shadowOf(a.map.getChildAt(1) as android.webkit.WebView).lastLoadedUrl.startsWith("http://localhost:${ms.port}"))
        picture(a, "cockpit-library.png")
    }

    @Test fun choosingARouteShowsItsTotalsAndMap() {
        val a = opened()
        assertEquals(id, a.route?.id)
        assertTrue(texts(a.panel).containsAll(listOf("North paddock", "Length", "Photos", "12")))
        assertEquals(id, a.map.fallback.route?.id)
        picture(a, "cockpit-route.png")
    }

    @Test fun slidingStartsTheFlightWithACodeThenWaypointsAndCommandsReachTheAircraft() {
        val a = opened()
        a.code.setText("123456"); a.rpic.isChecked = true
        a.slid()
        settle(a)
        val flight = ms.flights.values.single()
        assertEquals(id to "Pat", flight.routeId to flight.pilot)
        assertEquals(listOf("rth 65", "upload true", "start cockpit-$id"), craft.calls)
        assertEquals(FlightStatus.Flying(0, 3), a.flight?.status)
        // The aircraft reaches the second point.
        craft.st = craft.st.copy(flying = true, lat = -32.621, lng = 115.881, djiWaypoint = 1)
        craft.waypoints.forEach { it(1) }
        a.tick(); settle(a)
        assertEquals(id, RouteNow.id)
        assertEquals(1, RouteNow.wp)
        assertTrue(a.flight!!.track!!.flownM() > 0)
        // Pause and resume from the progress ring, stop from the red X, then return home.
        val ring = (a.mission.getChildAt(0) as ViewGroup).getChildAt(0)
        ring.performClick(); settle(a)
        assertEquals(FlightStatus.Paused, a.flight?.status)
        ring.performClick(); a.redX.performClick(); a.homeBtn.performClick(); settle(a)
        assertEquals(listOf("pause", "resume", "stop", "home"), craft.calls.drop(3))
        assertTrue(flight.events.single().startsWith("stopped"))
    }

    @Test fun aSimulatedRunStartsWithoutTheServiceAndStops() {
        craft.st = craft.st.copy(simulator = true)
        val a = opened()
        a.rpic.isChecked = true
        a.slid(); settle(a)
        assertTrue(a.flight!!.simulated)
        assertEquals(FlightStatus.Flying(0, 3), a.flight?.status)
        assertTrue(ms.flights.isEmpty())
        a.redX.performClick(); settle(a)
        assertEquals("stop", craft.calls.last())
        assertTrue(a.flight?.status is FlightStatus.Done)
    }

    @Test fun anImportedKmzJoinsTheLibraryAndADeletedRouteIsDeletedAtTheNextSync() {
        val a = library()
        val kmz = RouteFlight.fileFor(route, Preflight.aircraftFor(craft.st).first!!)
        a.imported("Fence line.kmz", kmz, false); settle(a)
        val row = a.rows.single { it.first.id.startsWith(RoutesActivity.FILE_ID) }
        assertEquals("Fence line" to 3, row.first.name to row.first.points)
        a.delete(listOf(id)); settle(a)
        assertFalse(a.rows.any { it.first.id == id })
        assertTrue(ms.routeJson.containsKey(id))
        // The sync's route-delete pass.
        val client = MccClient(App.store(app).pairing()!!, "UA")
        RouteDeletes(File(app.filesDir, RouteDeletes.FILE)).flush { client.cockpitRouteDelete(it) }
        assertFalse(ms.routeJson.containsKey(id))
    }
}
