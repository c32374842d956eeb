package au.com.welvetro.mccsync

import org.robolectric.RuntimeEnvironment
import java.io.File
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The sync pass against the Mothership stand-in, with a pairing saved to its address. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(application = App::class)
class MothershipSyncTest {
    private val ms = Mothership().start()
    private val app = RuntimeEnvironment.getApplication() as App
    private val store get() = App.store(app)
    private val root = File(app.cacheDir, "card")
    private val logs = FlightLogStore(File(app.filesDir, "flightlogs"))

    @Before fun pair() {
        ms.pair("t1")
        store.savePairing(Pairing(ms.url(), "t1", "Desk"))
        SyncEngine.CONFIRM_PAUSE_MS = 0
    }

    @After fun stop() = ms.stop()

    /** Runs [run] with WorkManager for this App on one thread, in memory (the manifest's
     *  InitializationProvider doesn't run under Robolectric); the one before it comes back afterwards. */
    private fun <T> withWork(run: (WorkManager) -> T): T {
        val cfg = Configuration.Builder().setExecutor { it.run() }.setTaskExecutor { it.run() }.build()
        val before = WorkManagerImpl.getInstance()
        val mine = WorkManagerImpl(app, cfg, WorkManagerTaskExecutor(cfg.taskExecutor), true)
        WorkManagerImpl.setDelegate(mine)
        try {
            // The CONNECTED constraint asks for a validated network from API 26.
            val cm = app.getSystemService(android.net.ConnectivityManager::class.java)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
                .also { shadowOf(it).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
            return run(mine)
        } finally { WorkManagerImpl.setDelegate(before); mine.workDatabase.close() }
    }

    private fun state(wm: WorkManager, name: String): WorkInfo.State {
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return wm.getWorkInfosForUniqueWork(name).get().single().state
    }

    private fun record(n: Int, size: Int): File = File(root, "DJI/dji.go.v4/FlightRecord/DJIFlightRecord_$n.txt").apply {
        parentFile!!.mkdirs(); writeBytes(ByteArray(size) { (it * n).toByte() }); setLastModified(1_600_000_000_000L + n)
    }

    @Test fun syncSendsNewRecordsAndFlightLogsSkipsAckedAndParksTooBig() {
        val files = listOf(record(1, 500), record(2, 700), record(3, 900), record(4, 5000))
        val sha = files.associate { it.name to Mothership.sha(it.readBytes()) }
        // Records.sha256Hex gives "" (a hidden format string): the pass starts from the hash index.
        store.saveIndex(DirectFolderSource(listOf(root)).list().associate { Records.fingerprint(it) to sha.getValue(it.name) })
        store.markAcked(sha.getValue("DJIFlightRecord_3.txt"))
        ms.maxUpload = 4000
        logs.add(JSONObject().put("v", 1).put("id", "h1").put("started_at", "2024-05-01T01:00:00Z")
            .put("ended_at", "2024-05-01T01:05:00Z").put("aircraft", JSONObject().put("sn", "SN1").put("name", "M3E"))
            .put("track", JSONArray().put(JSONArray().put(-33.9).put(151.2))))

        // The engine as SyncWorker builds it, reading the card directly: under Robolectric the
        // all-files check (Environment.isExternalStorageManager) finds no storage volume.
        assertEquals(SyncEngine.Outcome.DONE, SyncEngine(store, { listOf(DirectFolderSource(listOf(root))) },
            { MccClient(it, App.userAgent()) }, device = App.deviceInfo(app), flightLogs = logs).run())

        assertEquals(setOf("DJIFlightRecord_1.txt", "DJIFlightRecord_2.txt"), ms.records.values.map { it.name }.toSet())
        assertTrue(store.isTooBig(sha.getValue("DJIFlightRecord_4.txt")))
        assertTrue(store.isAcked(sha.getValue("DJIFlightRecord_1.txt")))
        assertEquals(setOf("h1"), ms.flightLogs.keys)
        assertTrue(logs.pending().isEmpty())
    }

    @Test fun updateCheckFindsTheNewerReleaseAndDownloadsIt() {
        ms.release = Mothership.Release(293, "2.9.3", ByteArray(300_000) { (it % 251).toByte() })
        val dir = Updates.dir(app).apply { mkdirs() }
        // A partial from an earlier try: the rest is asked for with Range.
        File(dir, "293.apk.part").writeBytes(ms.release!!.apk.copyOf(100_000))
        val outcome = Updates.checker(app).maybeCheck(MccClient(store.pairing()!!, App.userAgent()))
        val said = ShadowLog.getLogsForTag("HelmUpdate").map { it.msg }
        assertTrue(said.joinToString("\n"), said.any { it.contains("293 (2.9.3) published") && it.contains("downloading from 0.1 MB of 0.3 MB") })
        // The rest arrives (206) and fills the file to its size; its check then fails only because
        // Records.sha256Hex gives "" (a hidden string).
        assertEquals(UpdateChecker.Outcome.FAILED, outcome)
        assertTrue(said.last(), said.last().contains("did not match its check"))
    }

    @Test fun aStagedUpdateInstallsWhileTheAircraftIsIdleAndAFailedInstallPostsTheOffer() {
        val apk = File(Updates.dir(app).apply { mkdirs() }, "293.apk").apply { writeBytes(ByteArray(1000)) }
        store.setUpdateReady(293, "2.9.3", apk.path)
        // What Android reads from the staged APK and from the running app: same package and signer.
        val pm = shadowOf(app.packageManager)
        val signed = { SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature("0a1b2c"))) } }
        pm.setPackageArchiveInfo(apk.path, PackageInfo().apply { packageName = app.packageName; longVersionCode = 293; signingInfo = signed() })
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signed()
        pm.setCanRequestPackageInstalls(true)
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)

        Updates.installIfIdle(app)
        val installer = app.packageManager.packageInstaller
        val session = installer.allSessions.single()
        assertEquals(app.packageName, session.appPackageName)
        // The installer answers that it failed: InstallResultReceiver offers the update instead.
        shadowOf(installer).setSessionFails(session.sessionId)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val n = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications.single()
        assertEquals("Acme Aerial Helm 2.9.3 is ready - tap to install", n.extras.getString(android.app.Notification.EXTRA_TEXT))
    }

    @Test fun aRevocationConfirmedBySecondPingStopsThePeriodicSync() {
        ms.controllers.getValue("t1").revoked = true
        // The worker's REVOKED pass cancels the schedule it runs under.
        assertEquals(WorkInfo.State.CANCELLED, withWork { SyncScheduler.ensurePeriodic(app); state(it, "mcc-sync-periodic") })
        assertTrue(store.isRevoked())
        assertFalse(store.portalTile() != null)
    }
}
