/*
 * Drives the home screen (MainActivity) under Robolectric in two test classes. One runs against
 * the Mothership web service started on loopback for each test instance. The other runs against
 * the DJI KeyManager, which is brought up by a USB-accessory intent. Each test launches home with
 * the launcher intent, clicks views, drains the main looper so posted work runs, then reads
 * started intents, the latest dialog, the App's store or KeyManager values. Process-wide state
 * such as WorkManager's delegate, HelmTheme and the KeyManager singleton is set in setUp or reset
 * around each test. The two View extensions at the end walk a view tree, root first, to find views
 * inside dialogs and decor views.
 */
package au.com.welvetro.mccsync

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import mothership.Mothership
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper

/** Home (MainActivity) as the launcher starts it, with the web service stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
class HomeTest {
    /**
     * The server starts when the instance is constructed, so each test gets a fresh one, stopped
     * by stop() after the test.
     */
    private val ms = Mothership().start()

    /**
     * Runs before every test so that each launch finds external storage and a WorkManager bound to
     * this test's App.
     */
    @Before fun setUp() {
        ShadowEnvironment.addExternalDir("sdcard")
        val app = RuntimeEnvironment.getApplication()
        // WorkManager of this test's App, in memory: home's start enqueues the sync pass on it.
        val cfg = androidx.work.Configuration.Builder().setExecutor { it.run() }.build()
        // WorkManager 2.7 keeps its trackers for the first test's App: they are dropped for this one's.
        androidx.work.impl.constraints.trackers.Trackers::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // Makes WorkManager.getInstance return this new WorkManagerImpl; its executor runs work
        // inline on the calling thread, so work enqueued during a launch runs without extra
        // waiting.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, cfg, WorkManagerTaskExecutor(cfg.taskExecutor), true))
    }
    @After fun stop() = ms.stop()

    /**
     * setup() takes the activity through create, start and resume; idling the main looper
     * afterwards runs anything those steps posted, so the caller sees the settled screen.
     */
    private fun launch(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
            .setup().get().also { ShadowLooper.idleMainLooper() }

    /**
     * Must run before launch(): it registers the code "t1" with the server and saves a Pairing to
     * the server's url, so home starts in the paired state. The portal flag is passed as the first
     * argument of setProducts; theTilesOpenTheirScreens passes true and then expects a Portal
     * tile.
     */
    private fun pair(portal: Boolean = false) {
        ms.pair("t1", "Acme Aerial")
        App.store(RuntimeEnvironment.getApplication()).apply {
            savePairing(Pairing(ms.url(), "t1", "Acme Aerial")); setProducts(portal, false, true)
        }
    }

    /**
     * Clicks the view, drains the main looper, then returns the next queued started-activity
     * intent, or null. nextStartedActivity removes what it returns, so successive calls see
     * successive starts.
     */
    private fun click(a: Activity, id: Int): Intent? {
        a.findViewById<View>(id).performClick()
        ShadowLooper.idleMainLooper()
        return shadowOf(a).nextStartedActivity
    }

    /**
     * Tapping the code field opens CodeEntryActivity. A cancelled entry still puts its text back
     * into the field without a message. A confirmed code is handed to pairing, which shows a
     * message.
     */
    @Test fun aTypedCodeComesBackIntoTheFieldAndOnlyAConfirmedOneIsPaired() {
        val home = launch()
        // The !! fails the test if clicking the field did not start any activity.
        val entry = click(home, R.id.codeInput)!!
        assertEquals(CodeEntryActivity::class.java.name, entry.component!!.className)
        val code = Robolectric.buildActivity(CodeEntryActivity::class.java, entry).setup().get()
        // single() fails unless the entry screen holds exactly one EditText.
        val field = (code.window.decorView as View).findViewsOfType<EditText>().single()
        field.setText("https://fleet.example/desk")
        // A half code gets PairingParser's hint.
        assertTrue(code.window.decorView.findViewsOfType<TextView>().any { it.text.startsWith("That is only Mothership's address") })
        // Back on the entry screen sets RESULT_CANCELED; that result is then fed to home with
        // receiveResult, as the system would deliver it.
        code.onBackPressed()
        val cancelled = shadowOf(code)
        assertEquals(Activity.RESULT_CANCELED, cancelled.resultCode)
        shadowOf(home).receiveResult(entry, cancelled.resultCode, cancelled.resultIntent)
        ShadowLooper.idleMainLooper()
        // Even on cancel, the typed text is copied back into home's field, while the pairing
        // message stays hidden.
        assertEquals("https://fleet.example/desk", home.findViewById<EditText>(R.id.codeInput).text.toString())
        assertEquals(View.GONE, home.findViewById<View>(R.id.pairMessage).visibility)
        // Confirmed: the code goes to pairing, which PairingParser answers (its hidden strings refuse every code).
        shadowOf(home).receiveResult(entry, Activity.RESULT_OK, Intent().putExtra("code", "{\"v\":1}"))
        ShadowLooper.idleMainLooper()
        // The message becomes visible and non-blank once a confirmed code has gone through
        // pairing.
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.pairMessage).visibility)
        assertTrue(home.findViewById<TextView>(R.id.pairMessage).text.isNotBlank())
    }

    /**
     * A paired start shows the connected card with the service name and no sync yet; confirming
     * Disconnect unlinks this controller on the server and clears the saved pairing.
     */
    @Test fun thePairedCardShowsTheServiceAndDisconnectUnlinksIt() {
        pair()
        val home = launch()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.paired).visibility)
        assertEquals("Connected to Acme Aerial", home.findViewById<TextView>(R.id.connectedTo).text.toString())
        assertEquals("Last sync: not yet", home.findViewById<TextView>(R.id.lastSync).text.toString())
        home.findViewById<View>(R.id.disconnect).performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // The unlink request reaches the server off the main thread, so this polls every 20 ms for
        // up to 5 s; getValue throws if "t1" was never paired.
        val until = System.currentTimeMillis() + 5000
        while (!ms.controllers.getValue("t1").unlinked && System.currentTimeMillis() < until) Thread.sleep(20)
        assertTrue(ms.controllers.getValue("t1").unlinked)
        // The looper is drained again so the UI change posted after the server's answer runs
        // before the card is checked.
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.unpaired).visibility)
        assertEquals(null, App.store(home).pairing())
    }

    /** The camera lock acts only on Portal's camera requests, which Proven.STREAM_CAMERA_REQUESTS keeps off. */
    @Test fun aTapOnTheLiveLineOffersBackToCameraAndCloseButNoLock() {
        pair()
        val home = launch()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.liveStatus).visibility)
        click(home, R.id.liveStatus)
        val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
        // The positive (lock) button is GONE, while the neutral and negative buttons carry "Back
        // to Camera" and "Close".
        assertEquals(listOf<Any>(View.GONE, "Back to Camera", "Close"), listOf(dialog.getButton(AlertDialog.BUTTON_POSITIVE).visibility,
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).text.toString(), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text.toString()))
    }

    /** Home's start runs a sync pass (on a validated network); a missing mothership flag counts as on. */
    @Test fun theMothershipTileFollowsTheAccountsFlagAfterTheSyncPass() {
        val app = RuntimeEnvironment.getApplication()
        // The account returned for "t1" is edited in place: "mothership" is false and
        // "portal_plus" is true for the first launch.
        val account = ms.pair("t1", "Acme Aerial").account.put("mothership", false).put("portal_plus", true)
        App.store(app).savePairing(Pairing(ms.url(), "t1", "Acme Aerial"))
        val cm = app.getSystemService(android.net.ConnectivityManager::class.java)
        // The active network is marked validated, so the sync pass started by home is allowed to
        // run.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
        // Two launches: with mothership=false the tile must end GONE; after the key is removed
        // from the account, the next launch's sync must make it VISIBLE.
        for (shown in listOf(View.GONE, View.VISIBLE)) {
            if (shown == View.VISIBLE) account.remove("mothership")
            val tile = launch().findViewById<View>(R.id.mccButton)
            val until = System.currentTimeMillis() + 8000
            // The sync pass answers asynchronously, so this polls every 50 ms for up to 8 s,
            // draining the main looper each time so the tile update can be applied.
            while (tile.visibility != shown && System.currentTimeMillis() < until) { Thread.sleep(50); ShadowLooper.idleMainLooper() }
            assertEquals(shown, tile.visibility)
        }
    }

    @Test fun theTilesOpenTheirScreens() {
        pair(portal = true)
        val home = launch()
        // Each web tile must open WebScreenActivity with the expected title extra and an http url.
        for ((id, title) in listOf(R.id.droneCheckButton to "Radar", R.id.mccButton to "Mothership", R.id.portalButton to "Portal")) {
            val i = click(home, id)!!
            assertEquals(WebScreenActivity::class.java.name, i.component!!.className)
            assertEquals(title, i.getStringExtra("title"))
            assertTrue(i.getStringExtra("url")!!.startsWith("http"))
        }
        // The account, records and about buttons each start their own activity instead of a web
        // page.
        assertEquals(AccountActivity::class.java.name, click(home, R.id.accountButton)!!.component!!.className)
        assertEquals(RecordsActivity::class.java.name, click(home, R.id.recordsButton)!!.component!!.className)
        assertEquals(AboutActivity::class.java.name, click(home, R.id.about)!!.component!!.className)
        // Web pages of the service open under its own address.
        val web = Robolectric.buildActivity(WebScreenActivity::class.java, click(home, R.id.mccButton)).setup().get()
        assertTrue(shadowOf(web.window.decorView.findViewsOfType<android.webkit.WebView>().single()).lastLoadedUrl.startsWith("http://localhost:${ms.port}/"))
    }

    /**
     * Two clicks must flip HelmTheme.dark and then restore it, so the test does not depend on
     * which mode it starts in.
     */
    @Test fun theThemeButtonSwitchesDayAndNight() {
        val home = launch()
        val before = HelmTheme.dark
        click(home, R.id.themeButton)
        assertNotEquals(before, HelmTheme.dark)
        click(home, R.id.themeButton)
        assertEquals(before, HelmTheme.dark)
    }

    @Test fun theAccessBoxAsksForAllFilesAccess() {
        val app = RuntimeEnvironment.getApplication()
        // Setting the all-files app op to MODE_ERRORED means the app lacks all-files access, which
        // is the case in which home shows the access box.
        app.getSystemService(android.app.AppOpsManager::class.java).setMode(android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            android.os.Process.myUid(), app.packageName, android.app.AppOpsManager.MODE_ERRORED)
        val home = launch()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.accessBox).visibility)
        assertEquals(home.getString(R.string.access_all_files), home.findViewById<TextView>(R.id.accessText).text.toString())
        // The access button must start the system settings screen for this permission.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, click(home, R.id.accessButton)!!.action)
    }

    @Test fun theUpdateButtonStartsTheInstallOfAParkedUpdate() {
        val app = RuntimeEnvironment.getApplication()
        // A 1000-byte file named after version code 293 is written into the updates folder and
        // recorded with setUpdateReady as version 293 (2.9.3).
        val apk = java.io.File(Updates.dir(app).apply { mkdirs() }, "293.apk").apply { writeBytes(ByteArray(1000)) }
        App.store(app).setUpdateReady(293, "2.9.3", apk.path)
        val pm = shadowOf(app.packageManager)
        val signed = { android.content.pm.SigningInfo().also { org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowSigningInfo>(it)
            .setSignatures(arrayOf(android.content.pm.Signature("0a1b2c"))) } }
        // The package manager reports, for the parked file, this app's package name, version code
        // 293 and the same signature as the installed app; the installed app's signing info is set
        // to match on the next line.
        pm.setPackageArchiveInfo(apk.path, android.content.pm.PackageInfo().apply { packageName = app.packageName; longVersionCode = 293; signingInfo = signed() })
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signed()
        // Without permission to request installs, the update button could not start an install.
        pm.setCanRequestPackageInstalls(true)
        // Unpaired, Helm's own release record can't be read: no newer Helm replaces the parked update.
        HelmUpdate.checkNow(app) {}
        // Waits until checkNow has finished, so its result is in place before home reads the
        // update state.
        while (!HelmUpdate.checked) Thread.sleep(20)
        val home = launch()
        // Drains every intent started during launch, so the next nextStartedActivity is the one
        // the update button starts.
        generateSequence { shadowOf(home).nextStartedActivity }.toList()
        // Starting the install of the parked update is expected to use an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, click(home, R.id.updateButton)!!.action)
    }

    /**
     * A launcher start onto an existing task finishes itself, while a task-root start stays open.
     */
    @Test fun aSecondLaunchOntoARunningHelmCloses() {
        val second = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
        // isTaskRoot is forced to false before create(), so onCreate sees a second launch.
        shadowOf(second.get()).setIsTaskRoot(false)
        assertTrue(second.create().get().isFinishing)
        assertFalse(launch().isFinishing)
    }
}

/** The aircraft card, firmware line and sheets, with the DJI stand-in brought up as the controller's USB accessory does. */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
class HomeAircraftTest {
    /**
     * KeyManager is a process-wide singleton: values written by one test persist, which is why
     * setUp and disconnect reset KeyConnection.
     */
    private val km = dji.v5.manager.KeyManager.getInstance()
    /**
     * Builds the key with or without a component index and writes v with no completion callback.
     */
    private fun <T> put(info: dji.sdk.keyvalue.key.DJIKeyInfo<T>, v: T, i: dji.sdk.keyvalue.value.common.ComponentIndexType? = null) =
        km.setValue(if (i == null) dji.sdk.keyvalue.key.KeyTools.createKey(info) else dji.sdk.keyvalue.key.KeyTools.createKey(info, i), v, null)
    private lateinit var home: MainActivity

    @Before fun setUp() {
        ShadowEnvironment.addExternalDir("sdcard")
        val app = RuntimeEnvironment.getApplication()
        // WorkManager.initialize throws if WorkManager is already initialized in this process;
        // runCatching lets later tests reuse that instance.
        runCatching { androidx.work.WorkManager.initialize(app, androidx.work.Configuration.Builder().setExecutor { it.run() }.build()) }
        AircraftArt.choose(app, null)
        val c = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        c.newIntent(Intent(android.hardware.usb.UsbManager.ACTION_USB_ACCESSORY_ATTACHED))
        home = c.get()
        assertTrue((app as App).aircraft is MsdkAircraft)
        // Each test starts with the flight controller reported as disconnected; connect() turns it
        // on when a test needs it.
        put(dji.sdk.keyvalue.key.FlightControllerKey.KeyConnection, false)
    }

    @After fun disconnect() = put(dji.sdk.keyvalue.key.FlightControllerKey.KeyConnection, false)

    /**
     * Writes a full Mavic 3 Enterprise state: connection, product and camera type, both firmware
     * versions, 31 total flights, multi-control support, and idle motors.
     */
    private fun connect() {
        put(dji.sdk.keyvalue.key.FlightControllerKey.KeyConnection, true)
        put(dji.sdk.keyvalue.key.ProductKey.KeyProductType, dji.sdk.keyvalue.value.product.ProductType.DJI_MAVIC_3_ENTERPRISE_SERIES)
        put(dji.sdk.keyvalue.key.CameraKey.KeyCameraType, dji.sdk.keyvalue.value.camera.CameraType.M3E, dji.sdk.keyvalue.value.common.ComponentIndexType.LEFT_OR_MAIN)
        put(dji.sdk.keyvalue.key.FlightControllerKey.KeyFirmwareVersion, "07.01.10.03")
        put(dji.sdk.keyvalue.key.RemoteControllerKey.KeyFirmwareVersion, "02.02.05.08")
        put(dji.sdk.keyvalue.key.FlightControllerKey.KeyAircraftTotalFlightTimes, 31)
        put(dji.sdk.keyvalue.key.RemoteControllerKey.KeyMultiControlIsSupported, true)
        put(dji.sdk.keyvalue.key.FlightControllerKey.KeyIsFlying, false); put(dji.sdk.keyvalue.key.FlightControllerKey.KeyAreMotorsOn, false)
        // Advances the main looper's clock by 2 s and runs everything due by then, so delayed
        // updates to the card have been applied.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
    }

    /**
     * Joins the text of every TextView in the latest dialog with "|", so a test can search one
     * string.
     */
    private fun dialogText() = (ShadowAlertDialog.getLatestDialog() as AlertDialog).window!!.decorView.findViewsOfType<TextView>().joinToString("|") { it.text }

    @Test fun theCardShowsTheAircraftItsFirmwareAndItsDeviceRecord() {
        connect()
        assertEquals("Mavic 3 Enterprise", home.findViewById<TextView>(R.id.aircraftName).text.toString())
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.aircraftPicture).visibility)
        assertTrue(home.findViewById<TextView>(R.id.payloadFact).text.isNotBlank())
        val units = (home.application as App).aircraft.firmware()
        // firmware() lists the flight controller's version before the remote controller's.
        assertEquals(listOf("07.01.10.03", "02.02.05.08"), units.map { it.current })
        // The !! fails the test if FirmwareRules.line gives null for these units.
        assertTrue(home.findViewById<TextView>(R.id.firmwareLine).text.endsWith(FirmwareRules.line(units)!!))
        home.findViewById<View>(R.id.firmwareLine).performClick()
        assertTrue(dialogText().contains(FirmwareRules.details(units)))
        home.findViewById<View>(R.id.djiCare).performClick()
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        // The device-record dialog must show the flight count of 31 set in connect(); the dialog
        // text is passed as the failure message.
        assertTrue(dialogText(), dialogText().contains("31"))
    }

    /**
     * Confirming the health chip's dialog puts the controller into PAIRING. After connecting, the
     * controller fact's neutral button and then the next dialog's positive button set the
     * controller role to "B".
     */
    @Test fun linkingAndTheControllerRoleReachTheAircraft() {
        home.findViewById<View>(R.id.healthChip).performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(dji.sdk.keyvalue.value.remotecontroller.PairingState.PAIRING,
            km.getValue(dji.sdk.keyvalue.key.KeyTools.createKey(dji.sdk.keyvalue.key.RemoteControllerKey.KeyPairingStatus)))
        connect()
        home.findViewById<View>(R.id.controllerFact).performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        ShadowLooper.idleMainLooper()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("B", (home.application as App).aircraft.rcRole())
    }

    /** With the controller attached and no aircraft: the card with the controller's picture, its swap and "Link to Aircraft". */
    @Test fun aControllerAloneShowsTheCardAndItsPictureCanBeSwapped() {
        // Only the controller type is set, with the aircraft still disconnected.
        put(dji.sdk.keyvalue.key.RemoteControllerKey.KeyRemoteControllerType, dji.sdk.keyvalue.value.remotecontroller.RemoteControllerType.DJI_RC_PRO)
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
        for (id in listOf(R.id.aircraftPanel, R.id.modelSwap, R.id.healthChip)) assertEquals(View.VISIBLE, home.findViewById<View>(id).visibility)
        assertEquals("Link to Aircraft", home.findViewById<TextView>(R.id.healthChip).text.toString())
        // The picture's tag is "c:rcpro", which tells which image is shown.
        assertEquals("c:rcpro", home.findViewById<View>(R.id.aircraftPicture).tag)
        home.findViewById<View>(R.id.modelSwap).performClick()
        val pick = ShadowAlertDialog.getLatestDialog() as AlertDialog
        // Picks the second entry of the model list; the card's name must then match the model now
        // stored by AircraftArt.
        shadowOf(pick.listView).performItemClick(1)
        ShadowLooper.idleMainLooper()
        // The !! fails if the pick did not store a model.
        val chosen = AircraftArt.chosen(home)!!
        assertEquals(AircraftArt.modelName(chosen), home.findViewById<TextView>(R.id.aircraftName).text.toString())
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.aircraftPicture).visibility)
    }

    /** The controller's stick mode shows on the sheet's Controller page, and its GPS places the Radar tile's page. */
    @Test fun theControllersStickModeAndPlaceReachTheSheetAndTheRadar() {
        put(dji.sdk.keyvalue.key.RemoteControllerKey.KeyRemoteControllerType, dji.sdk.keyvalue.value.remotecontroller.RemoteControllerType.DJI_RC_PRO)
        put(dji.sdk.keyvalue.key.RemoteControllerKey.KeyControlMode, dji.sdk.keyvalue.value.remotecontroller.ControlMode.JP)
        put(dji.sdk.keyvalue.key.RemoteControllerKey.KeyRcGPSInfo, dji.sdk.keyvalue.value.remotecontroller.RcGPSInfo(
            dji.sdk.keyvalue.value.common.LocationCoordinate2D(-32.62, 115.88), true))
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
        home.findViewById<View>(R.id.droneCheckButton).performClick()
        // The Radar tile's url carries the controller's GPS position with five decimals: -32.62
        // becomes "-32.62000" and 115.88 becomes "115.88000".
        assertTrue(shadowOf(home).nextStartedActivity.getStringExtra("url")!!.contains("&lat=-32.62000&lng=115.88000"))
        (home.findViewById<View>(R.id.themeButton).parent as View).findViewWithTag<View>(HomeSettings.TAG).performClick()
        ShadowLooper.idleMainLooper()
        val sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog().window!!.decorView
        sheet.findViewWithTag<View>("settings-page-Controller").performClick()
        val texts = sheet.findViewsOfType<TextView>().map { it.text.toString() }
        assertTrue(texts.toString(), "DJI RC Pro" in texts)
        // The value shown after the "Left Stick" label must equal StickModes.FORWARD with a
        // zero-width space inserted after each "/".
        assertEquals(StickModes.FORWARD.replace("/", "/\u200b"), texts[texts.indexOf("Left Stick") + 1])
    }
}

/** Every view under this one, this one first. */
fun View.allViews(): List<View> =
    listOf(this) + ((this as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).allViews() } } ?: emptyList())

/**
 * Includes the root itself when it is a T, since allViews lists the root first.
 */
inline fun <reified T : View> View.findViewsOfType(): List<T> = allViews().filterIsInstance<T>()
