package au.com.welvetro.mccsync

import android.net.ConnectivityManager
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import dji.v5.manager.SDKManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork

// The package named below holds no class: it only gives this class a sandbox of its own, so the
// once-per-process starts (SdkGate, FdWatch) begin here unstarted whatever ran before.
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class, instrumentedPackages = ["au.com.welvetro.mccsync.apptest"])
class AppTest {
    private val app = RuntimeEnvironment.getApplication() as App

    /** Robolectric ran attachBaseContext and onCreate; startDji brings the SDK up once, through
     *  the gate, and the aircraft is then the SDK driver. */
    @Test fun startsTheSdkOnceThroughTheGate() {
        assertFalse(SdkGate.started)
        assertTrue(app.aircraft is NoSdkAircraft)
        app.startDji(); app.startDji()
        assertTrue(SdkGate.started)
        assertEquals(1, (SDKManager.getInstance() as SDKManager).inits)
        assertTrue(Msdk.state, Msdk.state.startsWith("not registered"))
        val a = app.aircraft
        assertTrue(a is MsdkAircraft)
        assertSame(a, app.aircraft)
    }

    /** What onCreate starts: the crash handler writes the crash, the fd watch counts, a saved
     *  pairing gets its periodic sync, and a network coming up asks for a sync now. */
    @Test fun onCreateStartsCrashHandlerFdWatchSyncAndConnectivityWatch() {
        // Robolectric runs no manifest provider, so androidx.startup never initialises WorkManager here.
        WorkManager.initialize(app, Configuration.Builder().setExecutor { }.build())
        val store = App.store(app)
        store.savePairing(Pairing("http://localhost:9/desk/sync.php", "t1", "Desk"))
        store.setLastUpdateCheck(1L)
        // A start with the pairing on disk; with no handler before it, the crash reaches no other.
        val jvms = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(null)
        app.onCreate()
        try {
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("test crash"))
        } finally { Thread.setDefaultUncaughtExceptionHandler(jvms) }
        val crash = File(app.getExternalFilesDir(null) ?: app.filesDir, "diag/last-crash.txt")
        assertTrue(crash.readText().contains("test crash"))
        crash.delete() // so the report sender started above finds nothing to post

        val until = System.currentTimeMillis() + 5_000
        while (FdWatch.count <= 0 && System.currentTimeMillis() < until) Thread.sleep(100)
        assertTrue(FdWatch.count > 0)

        val wm = WorkManager.getInstance(app)
        assertEquals(WorkInfo.State.ENQUEUED, wm.getWorkInfosForUniqueWork("mcc-sync-periodic").get().single().state)
        assertTrue(wm.getWorkInfosForUniqueWork("mcc-sync-now").get().isEmpty())
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        assertEquals(0L, store.lastUpdateCheck())
        assertEquals(WorkInfo.State.ENQUEUED, wm.getWorkInfosForUniqueWork("mcc-sync-now").get().single().state)
    }
}
