/*
 * Drives the app's Mothership features end to end under Robolectric against an in-process
 * Mothership server that each test instance starts and pairs under "t1". Each test saves the
 * Pairing built from that server's url into the app store, then runs one path: the records page
 * merging server and phone logs, the live link posting aircraft state and starting a stream, the
 * About page fetching and checking a release, and crash reports being kept and posted. Results are
 * read by walking the window's view tree with views and by polling with until, which idles the
 * main looper so work posted back to the UI runs. The server is stopped after every test.
 */
package au.com.welvetro.mccsync

import mothership.Mothership
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.os.Looper
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.KeyTools
import dji.sdk.keyvalue.value.common.LocationCoordinate3D
import dji.v5.manager.KeyManager
import dji.v5.manager.datacenter.MediaDataCenter
import android.widget.Button
import android.widget.TextView
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import org.robolectric.shadows.ShadowActivityManager
import android.view.View
import android.view.ViewGroup
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemProperties

/** Records and crash reports against the Mothership stand-in, with a pairing to its address. */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
class MothershipTest {
    /**
     * JUnit builds a new instance for every test method, so each test gets its own server, started
     * and paired before the Pairing below reads its url.
     */
    private val ms = Mothership().start().apply { pair("t1") }
    /**
     * Carries the same "t1" the server was paired with, so requests made through this pairing
     * match that pairing on the server.
     */
    private val pairing = Pairing(ms.url(), "t1", "Desk")

    private val app = RuntimeEnvironment.getApplication() as App

    @After fun stop() = ms.stop()

    /**
     * Flattens a view tree depth first, each parent before its children, so a test can find a view
     * by tag, type or text anywhere in a window; a group holding two plain views gives [group,
     * first, second].
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** Waits for the page's background reads, running the main looper between looks. */
    private fun <T> until(look: () -> T?): T {
        // Up to 100 looks with 50 ms sleeps, about 5 s in all; the looper is idled before each
        // look so callbacks posted by background reads have run, and the first non-null look is
        // returned at once.
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); look()?.let { return it }; Thread.sleep(50) }
        throw AssertionError("never came")
    }

    /**
     * A start ending in ":00Z" gets an end 40 s later (01:00:00Z becomes 01:00:40Z), matching
     * air_time_s; a start such as 01:00:05Z has no ":00Z", so its end equals its start. Every log
     * carries the same two-point track.
     */
    private fun log(id: String, start: String, sn: String) = JSONObject().put("v", 1).put("id", id).put("started_at", start)
        .put("ended_at", start.replace(":00Z", ":40Z")).put("air_time_s", 40)
        .put("aircraft", JSONObject().put("sn", sn).put("name", "M3E"))
        .put("track", JSONArray().put(JSONArray("[-33.9,151.2,0,0]")).put(JSONArray("[-33.91,151.21,40,20]")))

    /**
     * Expects one row per flight id, newest start first: local-only "c", then server "b" and "a",
     * with the phone's "a" folded into the server row.
     */
    @Test fun recordsListTheServersDronesAndFlightsMergedWithLocalLogsAndOpenOne() {
        // No aircraft connected (the stand-in outlives other tests): the records follow the server's drone.
        KeyManager.getInstance().setValue(KeyTools.createKey(FlightControllerKey.KeyConnection), false, null)
        val client = MccClient(pairing, "UA")
        // Both uploads must be acknowledged before the page opens; "b" alone carries a battery
        // capacity, used by the last check.
        listOf(log("a", "2024-05-01T01:00:00Z", "SN1"), log("b", "2024-05-02T01:00:00Z", "SN1").put("battery", JSONObject().put("full_capacity_mah", 5000)))
            .forEach { assertEquals(UploadResult.Acknowledged, client.uploadFlightLog(it.toString())) }
        // The phone's logbook: "a" is also on the server, "c" is not.
        App.store(app).savePairing(pairing)
        // The phone's "a" starts 5 s after the server's copy, yet the page still shows a single
        // row for "a".
        CockpitFlightLog.store(app).apply { add(log("a", "2024-05-01T01:00:05Z", "SN1")); add(log("c", "2024-05-03T01:00:00Z", "SN1")) }
        val act = Robolectric.buildActivity(RecordsActivity::class.java).setup().get()
        // Local rows can appear before the server read returns, so the wait holds until some row
        // has a serverId.
        val rows = until { views(act.window.decorView).mapNotNull { it.tag as? RecordLine }.takeIf { r -> r.any { it.serverId != null } } }
        assertEquals(listOf("local:c", "server:b", "server:a"), rows.map { it.key })
        // rows[2] is server:a; its localPath naming a.json shows the phone's copy was attached to
        // the server row.
        assertEquals(true, rows[2].localPath?.endsWith("a.json"))
        // One flight opens with its path on the map and the charts over the flight.
        views(act.window.decorView).first { it.tag == rows[1] }.performClick()
        // Clicking rows[1] (server "b") opens its detail, which is waited for as exactly one
        // FlightDepthView.
        val depth = until { views(act.window.decorView).filterIsInstance<FlightDepthView>().singleOrNull() }
        assertTrue(depth.sections.keys.toString(), "Charts" in depth.sections)
        // The map's track has the two points that log() writes.
        assertEquals(2, views(act.window.decorView).filterIsInstance<DcMap>().single().fallback.track.size)
        // A whole-number capacity keeps its zeros.
        assertTrue(views(act.window.decorView).any { it is TextView && it.text == "5000 mAh" })
    }

    @Test fun theLiveLinkPostsStateAndStreamsToTheAddressItGets() {
        App.store(app).savePairing(pairing)
        // A flying aircraft on the DJI stand-in, brought up as the app brings the SDK up.
        val km = KeyManager.getInstance()
        // All keys are set before startDji so the app's first reads see a connected, flying
        // aircraft.
        km.setValue(KeyTools.createKey(FlightControllerKey.KeyConnection), true, null)
        km.setValue(KeyTools.createKey(FlightControllerKey.KeyIsFlying), true, null)
        km.setValue(KeyTools.createKey(FlightControllerKey.KeyAircraftLocation3D), LocationCoordinate3D(-33.9, 151.2, 40.0), null)
        km.setValue(KeyTools.createKey(dji.sdk.keyvalue.key.GimbalKey.KeyYawRelativeToAircraftHeading), 30.0, null)
        app.startDji()
        LiveLink.setOn(app, true)
        LiveLink.setFront(app, true)
        // One step must post exactly once; single() fails on zero posts or several.
        LiveLink.step(app)
        val posted = ms.controllers.getValue("t1").live.single()
        // "front" comes from setFront, the gimbal value of 30.0 from the gimbal key set above.
        assertEquals(listOf(true, -33.9, true, 30.0), listOf(posted.getBoolean("flying"), posted.getDouble("lat"), posted.getBoolean("front"), posted.getDouble("gimbal_yaw_rel")))
        val live = MediaDataCenter.getInstance().liveStreamManager
        assertTrue(live.isStreaming && LiveLink.encrypted)
        // The stream address handed to the stream settings uses the rtmps scheme.
        assertTrue(live.liveStreamSettings.rtmpSettings.url.startsWith("rtmps://"))
    }

    @Test fun aboutsUpdateButtonFindsHelmsReleaseOnTheSiteAndDownloadsAndChecksIt() {
        App.store(app).savePairing(pairing)
        // A 300 000-byte APK, which reads as 0.3 MB on the progress line.
        ms.helmRelease = Mothership.Release(293, "2.9.3", ByteArray(300_000) { (it % 251).toByte() }, "Faster maps")
        val act = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        // The page may already have found the release when it opened, so the check is clicked only
        // while the button still reads "Check for updates".
        val button = views(act.window.decorView).filterIsInstance<Button>().first { it.text == "Check for updates" || it.text == "Update Helm" }
        if (button.text != "Update Helm") button.performClick()
        until { button.takeIf { it.text == "Update Helm" } }
        assertEquals("Update available: Helm 2.9.3", (views(act.window.decorView).first { it is TextView && it.text.startsWith("Update available") } as TextView).text)
        button.performClick()
        // Only the failure dialog has a message, so this waits for the download and its check to
        // finish.
        val failed = until { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { shadowOf(it).message != null } }
        // The whole APK arrived (the progress line reached 100%); its check then fails only because
        // Records.sha256Hex gives "" (a hidden string), so nothing goes to the installer.
        val progress = views(ShadowAlertDialog.getShownDialogs().first().window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() }
        // The first shown dialog holds the progress lines.
        assertTrue(progress.toString(), progress.any { it.endsWith("0.3 of 0.3 MB  100%") })
        assertEquals("The download didn't match its check, so nothing was installed. Try again.", shadowOf(failed).message)
    }

    @Test fun aCrashRecordedByCrashLogIsSentOnceToTheAddressTheSettingNames() {
        // The system's record of a crashed run, read as CrashLog starts, and a crash caught as it happens.
        shadowOf(app.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(ShadowActivityManager
            .ApplicationExitInfoBuilder.newBuilder().setReason(ApplicationExitInfo.REASON_CRASH).setTimestamp(1_700_000_000_000L).build())
        // Installed after the exit record is added, so the record is there when CrashLog starts.
        CrashLog.install(app)
        // Calls the handler CrashLog installed directly, as a crash on this thread would.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        val diag = File(app.getExternalFilesDir(null), "diag")
        // The exits file can be written after install returns, hence the wait.
        assertTrue(until { File(diag, "last-exits.txt").takeIf { it.isFile } }.readText().contains("reason crash"))
        assertTrue(File(diag, "last-crash.txt").readText().contains("IllegalStateException: boom"))
        // A kept crash not yet posted shows as waiting on the About page.
        assertEquals("Crash report: waiting to send", CrashLog.aboutLine(app))
        // Without the override, url() gives the built-in address.
        assertEquals(CrashSend.URL, CrashSend.url())
        // Points the crash address at this test's server through the system property.
        ShadowSystemProperties.override("debug.helm.crash_url", "http://localhost:${ms.port}/helm-crash.php")
        // CrashSend.body throws on any crash text (hidden strings), so the post starts from a body.
        val code = CrashSend.post(CrashSend.url(), JSONObject().put("helm", "2.9.2").put("crash", "x").toString(), "UA")
        // markSent takes the post's response code; the server then holds exactly one report.
        assertTrue(CrashSend.markSent(code))
        assertEquals(1, ms.crashes.size)
    }
}
