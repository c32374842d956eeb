/*
 * Drives each screen the way the app opens it. A test builds home (MainActivity) under
 * Robolectric, presses the control that launches the screen, checks the class of the recorded
 * intent, and then builds that activity from the same intent. A Mothership object is started and
 * paired for each test instance; it receives the jobs, ticks and photos the screens send.
 * KeyManager values and the DJI managers' singletons set up the aircraft side. Work that comes
 * back on other threads is awaited with until, and the Before and After steps rebuild WorkManager
 * and reset singletons that last for the whole process.
 */
package au.com.welvetro.mccsync

import android.app.Activity
import android.app.AlertDialog
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.Switch
import androidx.work.WorkManager
import dji.sdk.keyvalue.value.camera.GeneratedMediaFileInfo
import dji.sdk.keyvalue.value.camera.MediaFileType
import dji.sdk.keyvalue.key.CameraKey
import dji.sdk.keyvalue.value.common.ComponentIndexType
import dji.v5.manager.account.UserAccountManager
import dji.v5.manager.aircraft.flysafe.FlyZoneManager
import dji.v5.manager.aircraft.flysafe.info.FlyZoneLicenseInfo
import mothership.Mothership
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.KeyTools
import dji.v5.manager.KeyManager
import dji.v5.manager.diagnostic.DJIDeviceHealthInfo
import dji.v5.manager.diagnostic.DeviceHealthManager
import dji.v5.manager.diagnostic.WarningLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.annotation.GraphicsMode

/** The five screens, each opened from what starts it in the app, against the DJI and web service stand-ins. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * This is a getter, so it is evaluated on every access rather than stored. The cast throws
     * ClassCastException if the test's application is not App.
     */
    private val app get() = RuntimeEnvironment.getApplication() as App
    /**
     * Each test instance starts its own Mothership and pairs it with "t1". paired() saves that
     * same token with this server's URL, and stop() ends the server after each test.
     */
    private val ms = Mothership().start().apply { pair("t1") }

    /** The SDK's start, WorkManager and the stand-in aircraft are one per process: the next test class finds them as they were. */
    @After fun stop() {
        // Clearing SdkGate's private static started flag lets the next test's startDji run the SDK
        // start again instead of finding it already done.
        ms.stop(); ReflectionHelpers.setStaticField(SdkGate::class.java, "started", false)
        // The stand-in aircraft is one per process: it is turned off and emptied again.
        KeyManager.getInstance().setValue(KeyTools.createKey(FlightControllerKey.KeyConnection), false, null)
        // Clears the raised health messages and the media list, so that counts such as two "1
        // message" tiles or two album files do not carry into later tests.
        DeviceHealthManager.standIn().destroy(); dji.v5.manager.datacenter.MediaDataCenter.standIn().media.clear()
        // result.get() blocks until all work is cancelled, and only then are the instances
        // dropped. The next test's WorkManager.initialize would otherwise throw because
        // WorkManager is already initialised.
        WorkManager.getInstance(app).cancelAllWork().result.get(); resetWork()
    }

    /**
     * Nulls WorkManagerImpl's static instances and the constraint Trackers singleton, found by
     * their private field names, so that a later initialize builds everything anew for the current
     * application.
     */
    private fun resetWork() {
        listOf("sDelegatedInstance", "sDefaultInstance").forEach { ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, it, null) }
        ReflectionHelpers.setStaticField(androidx.work.impl.constraints.trackers.Trackers::class.java, "sInstance", null)
    }

    /** Each test's app gets its own WorkManager (no manifest merger starts it under Robolectric). */
    @Before fun work() {
        // Runs here as well as after each test, because an earlier test class may have left an
        // instance behind that would make initialize throw.
        resetWork()
        // The default configuration runs workers on WorkManager's own background executor, which
        // is why tests wait with until rather than only idling the looper.
        WorkManager.initialize(app, Configuration.Builder().build())
    }

    /**
     * Saves the pairing the screens read: this server's URL, the same "t1" token the server was
     * paired with, and "Desk".
     */
    private fun paired() = App.store(app).savePairing(Pairing(ms.url(), "t1", "Desk"))

    /** Runs the main looper until [ok] holds, for work that comes back from other threads. */
    private fun until(what: String, ok: () -> Boolean) {
        // The deadline is 15 seconds from now. Past it, check throws IllegalStateException with
        // "timed out: " followed by what, which fails the test.
        val end = System.currentTimeMillis() + 15_000
        // ok is tested first, so a condition that already holds returns without idling. Each pass
        // idles the main looper so that callbacks posted from worker threads run, then sleeps 20
        // ms to give those threads time.
        while (!ok()) { check(System.currentTimeMillis() < end) { "timed out: $what" }; idle(); Thread.sleep(20) }
    }

    /**
     * Depth-first with the parent before its children: the root, then each child's subtree in
     * child order. A non-group contributes only itself, and this order decides which view first()
     * and single() find.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    /**
     * Collects every TextView's text in tree order, including Buttons, CheckBoxes and Switches,
     * since they extend TextView. Tests compare these strings exactly.
     */
    private fun texts(a: Activity) = views(a.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }
    /** Taps what shows [text]: the view itself or the nearest holder that takes taps. */
    private fun tap(a: Activity, text: String) {
        // first throws NoSuchElementException if no TextView shows exactly this text; when several
        // do, the earliest in tree order wins.
        var v: View = views(a.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == text }
        // Climbs to the nearest ancestor with a click listener, because a list row often takes the
        // tap rather than its label. If nothing up to the root listens, the cast of a non-View
        // parent fails the test.
        while (!v.hasOnClickListeners()) v = v.parent as View
        // Idles once so that what the click posted runs before the test reads the screen.
        v.performClick(); idle()
    }
    /**
     * Runs the main looper's pending tasks without moving its clock forward; work on other threads
     * still needs until.
     */
    private fun idle() = ShadowLooper.idleMainLooper()

    /** The aircraft is on: the SDK started and the stand-in's aircraft connected. */
    private fun aircraftOn() {
        // The SDK is started before the connection is set true; stop() sets it back to false after
        // the test.
        app.startDji()
        KeyManager.getInstance().setValue(KeyTools.createKey(FlightControllerKey.KeyConnection), true, null)
    }

    /** The active network is a working Wi-Fi. */
    private fun wifi(): Pair<ConnectivityManager, android.net.Network> {
        // Robolectric's ConnectivityManager already has an active network. Its capabilities are
        // replaced with a Wi-Fi transport plus INTERNET and VALIDATED.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // The !! fails the test if no network is active.
        val net = cm.activeNetwork!!
        shadowOf(cm).setNetworkCapabilities(net, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        // Returns the manager and network together so a test can attach link properties to the
        // same network, as the RTSP test does.
        return cm to net
    }

    /** Home, and the screen its control [id] starts. */
    private fun <T : Activity> fromHome(id: Int, cls: Class<T>): T {
        // Gives the app an external storage directory before home is built.
        ShadowEnvironment.addExternalDir("sdcard")
        // setup() takes home through create, start, resume and visible, so its controls exist and
        // are laid out before one is clicked.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        home.findViewById<View>(id).performClick()
        // Robolectric records started activities instead of launching them. nextStartedActivity
        // takes the oldest recorded intent, and a null one fails on the next line's component
        // access.
        val next = shadowOf(home).nextStartedActivity
        assertEquals(cls.name, next.component?.className)
        // The screen is built from the intent home sent, so any extras home put on it reach the
        // screen.
        return Robolectric.buildActivity(cls, next).setup().get().also { idle() }
    }

    @Test fun healthMessagesShowInTheirTilesAndATilesItems() {
        aircraftOn()
        // Two messages are raised before the screen opens: one SERIOUS_WARNING with advice and one
        // CAUTION with empty advice.
        DeviceHealthManager.standIn().raise(DJIDeviceHealthInfo("0x16090001", WarningLevel.SERIOUS_WARNING, "Battery temperature too low", "Warm the battery before take-off.", 6))
        DeviceHealthManager.standIn().raise(DJIDeviceHealthInfo("0x1A010040", WarningLevel.CAUTION, "Vision sensor blocked", "", 11))
        val hms = fromHome(R.id.hmsPill, HmsActivity::class.java)
        val shown = texts(hms)
        assertTrue(shown.toString(), "Battery" in shown && "Vision Positioning" in shown && "Avionics" in shown)
        // Exactly two tiles read "1 message", which shows each raised message landed in a
        // different tile.
        assertEquals(2, shown.count { it == "1 message" })
        tap(hms, "Battery")
        // An item joins the message's title and its advice with ". ", giving "Battery temperature
        // too low. Warm the battery before take-off.".
        assertTrue(texts(hms).toString(), "Battery temperature too low. Warm the battery before take-off." in texts(hms))
        // The SERIOUS_WARNING level shows as the words "Serious warning".
        assertTrue("Serious warning" in texts(hms))
    }

    @Test fun albumListsSavesAndSendsAPickedPhotoToTheRelay() {
        aircraftOn(); paired(); wifi()
        val key = KeyTools.createKey(CameraKey.KeyNewlyGeneratedMediaFile, ComponentIndexType.LEFT_OR_MAIN)
        // Two files are announced through the camera's newly-generated key: a JPEG of 300,000
        // bytes with index 1, then an MP4 of 500,000 bytes with index 2. The album lists them as
        // DJI_0001.JPEG and DJI_0002.MP4.
        KeyManager.getInstance().setValue(key, GeneratedMediaFileInfo(MediaFileType.JPEG, 1, null).apply { fileSize = 300_000 }, null)
        KeyManager.getInstance().setValue(key, GeneratedMediaFileInfo(MediaFileType.MP4, 2, null).apply { fileSize = 500_000 }, null)
        val album = fromHome(R.id.albumButton, AlbumActivity::class.java)
        assertTrue(texts(album).toString(), "DJI_0001.JPEG" in texts(album) && "DJI_0002.MP4" in texts(album))
        // Both entries must show a drawn thumbnail.
        assertEquals(2, views(album.window.decorView).filterIsInstance<ImageView>().count { it.drawable != null })
        // Only the photo can be picked; the video is saved on its own.
        val pick = views(album.window.decorView).filterIsInstance<CheckBox>().single()
        // single() fails unless the screen holds exactly one Switch. It is turned off before the
        // photo is picked and sent.
        views(album.window.decorView).filterIsInstance<Switch>().single().isChecked = false
        pick.isChecked = true
        tap(album, "Send picked photos")
        // Queuing finishes off the main thread, so the test polls for the confirmation text.
        until("queued") { "1 photo queued for Mothership." in texts(album) }
        // The queue must hold exactly one entry. Its path is the saved copy, whose length must
        // equal the announced 300,000 bytes.
        val saved = File(MediaQueue.of(album).all().single().path)
        assertEquals(300_000L, saved.length())
        // The upload happens in background work, so the test polls until the server holds the file
        // under its album name.
        until("sent") { ms.photos["DJI_0001.JPEG"] != null }
        assertTrue(ms.photos["DJI_0001.JPEG"]!!.contentEquals(saved.readBytes()))
        // The entry turns "sent" only after the upload, so this is polled separately from the
        // server's copy.
        until("marked sent") { MediaQueue.of(album).all().single().state == "sent" }
    }

    @Test fun jobsListOpenOneTickItsChecklistAndChoosingASiteShowsOnHome() {
        paired()
        // One site with a two-item pre-flight checklist, "Gate shut" and "Crowd clear", in a
        // single section; 0 of 2 are done, at rev 3.
        val site = JSONObject().put("key", "s1").put("number", 1).put("name", "North roof").put("lat", -33.9).put("lng", 151.2)
            .put("preflight", JSONObject().put("done", 0).put("of", 2).put("title", "Pre-flight check").put("rev", 3)
                .put("sections", JSONArray().put(JSONObject().put("title", "Site").put("items", JSONArray().put("Gate shut").put("Crowd clear")))))
        // The job goes straight into the server's job map under "j1". The list shows its client,
        // "Acme", which is the text the test taps.
        ms.jobs["j1"] = JSONObject().put("id", "j1").put("status", "booked").put("ref", "AB-1").put("title", "Roof survey")
            .put("client", "Acme").put("rev", 3).put("sites", JSONArray().put(site))
            .put("routes", JSONArray().put(JSONObject().put("id", "r1").put("name", "Roof grid").put("type", "area")))
        val jobs = fromHome(R.id.jobButton, JobsActivity::class.java)
        until("list") { "Acme" in texts(jobs) }
        tap(jobs, "Acme")
        // A route row joins its name and type with " · ".
        until("job") { "North roof" in texts(jobs) && "Roof grid · area" in texts(jobs) }
        // Ticking the box is enough to send it; no separate save is pressed.
        views(jobs.window.decorView).filterIsInstance<CheckBox>().first { it.text == "Gate shut" }.isChecked = true
        // Exactly one tick reaches the server, and its "checked" array starts with the ticked
        // item.
        until("tick") { ms.ticks.size == 1 }
        assertEquals("Gate shut", ms.ticks.single().getJSONArray("checked").getString(0))
        tap(jobs, "North roof")
        // Choosing a site finishes the jobs screen.
        assertTrue(jobs.isFinishing)
        // JobContext keeps four strings in this order: job id, job title, site key and site name.
        assertEquals(listOf("j1", "Roof survey", "s1", "North roof"), JobContext.get(app))
        // A newly built home reads the choice back, and its job button shows the client and the
        // site name.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Job: Acme, North roof", home.findViewById<TextView>(R.id.jobButton).text.toString())
    }

    /**
     * Draws the window's decor view into an ARGB_8888 bitmap of the view's size and writes it as a
     * PNG under target/. createBitmap throws if the view was not laid out to a non-zero size.
     */
    private fun picture(a: Activity, name: String) {
        val v = a.window.decorView
        val b = android.graphics.Bitmap.createBitmap(v.width, v.height, android.graphics.Bitmap.Config.ARGB_8888)
        v.draw(android.graphics.Canvas(b))
        File("target/$name.png").outputStream().use { b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * NATIVE graphics mode makes picture() draw real pixels.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun aSitesStartTheDayReachesMothershipAndItsButtonReadsTheNextAction() {
        paired()
        // A job already in progress with one site, "Mast", and no checklist.
        ms.jobs["j2"] = JSONObject().put("id", "j2").put("status", "in_progress").put("ref", "AB-2").put("title", "Tower check")
            .put("client", "Beta").put("rev", 1).put("sites", JSONArray().put(JSONObject().put("key", "s1").put("number", 1).put("name", "Mast")))
        val jobs = fromHome(R.id.jobButton, JobsActivity::class.java)
        until("list") { "Beta" in texts(jobs) }
        tap(jobs, "Beta")
        until("job") { "Start the day" in texts(jobs) }
        tap(jobs, "Start the day")
        until("next") { "Add to flight records" in texts(jobs) }
        // Starting the day reaches the server: its copy of the site gains running true and day 1.
        val site = ms.jobs["j2"]!!.getJSONArray("sites").getJSONObject(0)
        assertTrue(site.getBoolean("running") && site.getInt("day") == 1)
        // On the day's first start the screen points the pilot to the Pre-flight check.
        assertTrue(texts(jobs).toString(), "The day's first start: the Pre-flight check comes first." in texts(jobs))
        picture(jobs, "jobs-day")
        // The record page's address is built by RecordRules.hostUrl, whose nonce pattern is a hidden string: it opens nothing.
        tap(jobs, "Add to flight records")
        // The screen reports that it cannot open the page.
        assertTrue("Helm can't open this site's record page." in texts(jobs))
        // generateSequence drains every recorded intent until the first null; none of them may
        // target WebScreenActivity.
        assertTrue(generateSequence { shadowOf(jobs).nextStartedActivity }.none { it.component?.className == WebScreenActivity::class.java.name })
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun aboutListsTheAircraftsVersions() {
        aircraftOn(); paired()
        val km = KeyManager.getInstance()
        // Firmware versions are set for the aircraft, the remote controller and the main camera,
        // along with the camera type.
        km.setValue(KeyTools.createKey(dji.sdk.keyvalue.key.ProductKey.KeyFirmwareVersion), "10.01.0306", null)
        km.setValue(KeyTools.createKey(dji.sdk.keyvalue.key.RemoteControllerKey.KeyFirmwareVersion), "03.02.0110", null)
        km.setValue(KeyTools.createKey(CameraKey.KeyCameraType, ComponentIndexType.LEFT_OR_MAIN), dji.sdk.keyvalue.value.camera.CameraType.ZENMUSE_H20T, null)
        km.setValue(KeyTools.createKey(CameraKey.KeyFirmwareVersion, ComponentIndexType.LEFT_OR_MAIN), "04.00.0200", null)
        val about = fromHome(R.id.about, AboutActivity::class.java)
        val shown = texts(about)
        // The app line plus three lines built from the keys above; the payload line names the
        // camera type as H20T.
        assertTrue(shown.toString(), listOf("App: 2.9.2", "Aircraft Version: 10.01.0306", "Remote Controller: 03.02.0110", "Payload H20T: 04.00.0200").all { it in shown })
        // Only the components given versions above are listed, so no Battery or Gimbal line
        // appears.
        assertTrue(shown.none { it.startsWith("Battery:") || it.startsWith("Gimbal:") })
        picture(about, "about")
    }

    @Test fun rtspSharesOnAPrivateWifiShowsItsAddressAndStops() {
        aircraftOn()
        val (cm, net) = wifi()
        // A private LAN address with a /24 prefix is attached to the active network. This goes
        // through reflection because LinkAddress's constructor and addLinkAddress are not part of
        // the public SDK.
        val lan = InetAddress.getByName("192.168.1.23")
        shadowOf(cm).setLinkProperties(net, LinkProperties().also {
            ReflectionHelpers.callInstanceMethod<Any>(it, "addLinkAddress",
                ReflectionHelpers.ClassParameter.from(LinkAddress::class.java, ReflectionHelpers.callConstructor(LinkAddress::class.java,
                    ReflectionHelpers.ClassParameter.from(InetAddress::class.java, lan), ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, 24))))
        })
        // This machine's own interfaces are read too: a public address on one of them refuses the share.
        val host = Collections.list(NetworkInterface.getNetworkInterfaces()).filter { it.isUp }.flatMap { Collections.list(it.inetAddresses) }
        // The expected outcome comes from the same check, run over the Wi-Fi address plus every
        // address on this machine's up interfaces. A null ip means refusal, with the reason in
        // why.
        val (ip, why) = RtspShare.check(true, listOf(lan), listOf(lan) + host)
        val rtsp = Robolectric.buildActivity(RtspActivity::class.java).setup().get()
        assertTrue(RtspShare.HELP in texts(rtsp))
        tap(rtsp, "Start sharing")
        // On refusal the screen must show the reason and the test ends there, so the path taken
        // depends on the machine running it.
        if (ip == null) { assertTrue(why!! in texts(rtsp).joinToString()); return }
        // shown() gives three values, and only the third, the password, is used.
        val (_, _, pass) = RtspShare.shown()!!
        // The address is the LAN address on port 8554 with path /streaming/live/1.
        assertTrue(texts(rtsp).toString(), "rtsp://192.168.1.23:8554/streaming/live/1" in texts(rtsp))
        assertTrue("User: helm\nPassword: $pass" in texts(rtsp))
        val live = dji.v5.manager.datacenter.MediaDataCenter.getInstance().liveStreamManager
        // The live stream manager must be streaming with the same password the screen shows.
        assertTrue(live.isStreaming && live.liveStreamSettings.rtspSettings.password == pass)
        // The share's notification opens this screen.
        val open = shadowOf(shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications.single().contentIntent).savedIntent
        assertEquals(RtspActivity::class.java.name, open.component?.className)
        tap(rtsp, "Stop sharing")
        // Stopping shows "Not sharing." and ends the stream.
        assertTrue("Not sharing." in texts(rtsp) && !live.isStreaming)
    }

    @Test fun geoListsEnablesAndPushesLicencesAfterSignInAndAccountSignsOut() {
        aircraftOn()
        UserAccountManager.standIn().accounts["pilot@example.com"] = "pw"
        // The single licence runs from one day (86,400,000 ms) before now to one day after, so it
        // is current. It is held under the account's address on the server side.
        val day = 86_400_000L; val now = System.currentTimeMillis()
        FlyZoneManager.getInstance().onServer["pilot@example.com"] = listOf(FlyZoneLicenseInfo(7, "Airport unlock", listOf(101), now - day, now + day, "1581F5BKXYZ9"))
        val account = fromHome(R.id.accountButton, AccountActivity::class.java)
        tap(account, "Sign In")
        val page = ShadowAlertDialog.getLatestAlertDialog()
        // The sign-in dialog's first two EditTexts are the user and the password, in that order.
        views(page.window!!.decorView).filterIsInstance<EditText>().let { it[0].setText("pilot@example.com"); it[1].setText("pw") }
        // The positive button submits, and idle lets the result reach the account screen.
        page.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertTrue("pilot@example.com" in texts(account))
        tap(account, "GEO Zones")
        val next = shadowOf(account).nextStartedActivity
        assertEquals(GeoActivity::class.java.name, next.component?.className)
        val geo = Robolectric.buildActivity(GeoActivity::class.java, next).setup().get(); idle()
        // Before the download, the aircraft holds no licences.
        assertTrue("Signed in as pilot@example.com" in texts(geo) && "No unlock licences on this aircraft." in texts(geo))
        tap(geo, "Download my licences and send them to the aircraft")
        // Downloading sends the one server licence to the aircraft and lists it by its name.
        assertTrue(texts(geo).toString(), "1 licence sent to the aircraft. Turn on the ones you need." in texts(geo) && "Airport unlock" in texts(geo))
        // The only Switch is the licence's; clicking it turns the licence on.
        views(geo.window.decorView).filterIsInstance<Switch>().single().performClick(); idle()
        assertTrue("Licence on." in texts(geo) && views(geo.window.decorView).filterIsInstance<Switch>().single().isChecked)
        // The account activity is still built after GeoActivity was started, so its sign-out can
        // be tapped; a confirmation dialog follows.
        tap(account, "Sign out")
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        // After sign-out, the Sign In control shows again.
        assertTrue("Sign In" in texts(account))
    }
}
