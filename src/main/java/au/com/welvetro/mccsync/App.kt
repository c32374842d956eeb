package au.com.welvetro.mccsync

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import com.cySdkyc.clx.Helper
import java.io.File
import java.util.Random

class App : Application() {

    lateinit var store: SyncStore
        private set

    /** The aircraft driver: the DJI SDK one once the SDK is started,
     *  otherwise an idle stand-in. */
    @Volatile private var sdkAircraft: Aircraft? = null

    /** Bring up the DJI SDK on demand. Idempotent via [SdkGate]. */
    fun startDji() {
        val app = this
        SdkGate.ensureStarted {
            Msdk.start(app)
            CockpitFlightLog.start(app)
            LiveLink.start(app)
            Log.i("HelmSdk", "DJI SDK started on first need")
        }
    }

    fun aircraftStarted(): Boolean = sdkAircraft != null

    val aircraft: Aircraft
        get() {
            // Lock-free fast path; the field is @Volatile, so a driver set by another thread is
            // seen here.
            sdkAircraft?.let { return it }
            // Until the SDK starts, the idle driver is returned but never cached, so the first
            // call after start builds the real one.
            if (!SdkGate.started) return idleAircraft
            synchronized(this) {
                // Re-read inside the lock so two racing callers cannot each build an MsdkAircraft.
                return sdkAircraft ?: MsdkAircraft(this).also { sdkAircraft = it }
            }
        }

    /** What the app reports while the SDK stays unstarted. */
    private val idleAircraft: Aircraft by lazy { NoSdkAircraft() }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Any failure here is swallowed so app start goes on.
        runCatching { Helper.install(this) }
    }

    // Tells SyncPace when a web screen it holds the sync for is shown or hidden.
    private fun holdFor(a: Activity, shown: Boolean) {
        try {
            // identityHashCode keys each activity instance, so a shown/hidden pair always refers
            // to the same screen.
            if (a is WebScreenActivity && SyncPace.holdsFor(
                    a.intent?.getStringExtra("title").orEmpty()))
                SyncPace.webShown(System.identityHashCode(a), shown)
        } catch (_: Throwable) {}
    }

    /**
     * Count of started activities; it is above zero while any screen of this app is in front.
     */
    private var started = 0

    override fun onCreate() {
        super.onCreate()

        // Device id: the lowercase hex characters of the Android id, at most 64.
        val raw = deviceInfo(this).id
        // Example: "A1B2-c3d4" becomes "a1b2c3d4"; anything that is not hex is dropped, not
        // mapped.
        helmDevice = raw.lowercase()
            .filter { it in "0123456789abcdef" }.take(64)
        // Created before the Units reads and callbacks below, which all read from it.
        store = SyncStore(File(filesDir, "sync"))
        Units.mode = store.units()
        Units.each = store.unitsEach()
        Units.direction = store.direction()
        InstrumentUnits.load(this)
        Pilot2Hms.load(this)
        Pilot2Voice.load(this)
        NtripVault.init(this)

        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(a: Activity, b: Bundle?) {
                // Our own screens get the word guards; DJI screens are left alone.
                if (!a.javaClass.name.startsWith("dji.")) {
                    try {
                        WordGuard.install(a.window.decorView)
                        InkWords.install(a.window.decorView)
                    } catch (_: Throwable) {}
                }
                // Block screen capture over DJI screens.
                if (a.javaClass.name.startsWith("dji.")) {
                    try { a.window.setFlags(android.view.WindowManager
                        .LayoutParams.FLAG_SECURE, android.view.WindowManager
                        .LayoutParams.FLAG_SECURE) } catch (_: Throwable) {}
                }
            }
            override fun onActivityStarted(a: Activity) {
                // Only the 0 to 1 step reports the app coming to the front.
                if (started++ == 0) LiveLink.setFront(this@App, true)
            }
            override fun onActivityResumed(a: Activity) {
                holdFor(a, true)
                // Record which screen is on top.
                try { FdWatch.screen = a.javaClass.simpleName + (
                    (a as? WebScreenActivity)?.intent
                        ?.getStringExtra("title")
                        ?.let { " (${it.take(30)})" } ?: "") }
                catch (_: Throwable) {}
            }
            override fun onActivityPaused(a: Activity) {
                holdFor(a, false)
            }
            override fun onActivityStopped(a: Activity) {
                // Clamped at zero, so an unbalanced stop cannot leave the count negative and block
                // the next front report.
                started--; if (started <= 0) { started = 0; LiveLink.setFront(this@App, false) }
            }
            override fun onActivityDestroyed(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
        })

        // aircraftStarted() is checked first so this check never builds an MsdkAircraft just to
        // ask.
        SyncPace.airborne = { aircraftStarted() && aircraft.state().flying }
        SyncPace.onRelease = {
            val s = store.status(); if (s.pairing != null && !s.revoked) SyncScheduler.runNow(this)
        }

        CaBundle.install(this)
        // Some makers start the DJI SDK at app start, the rest on first need.
        val eager = SdkGate.eager(Build.MANUFACTURER)
        Log.i("HelmSdk", "maker ${Build.MANUFACTURER}: DJI SDK ${if (eager) "at app start" else "on first need"}")
        // Eager path: Msdk starts before CrashLog.install, flight log and LiveLink after it;
        // startDji runs all three inside the gate.
        if (eager) SdkGate.ensureStarted { Msdk.start(this) }
        CrashLog.install(this)
        if (eager) CockpitFlightLog.start(this)
        if (eager) LiveLink.start(this)
        Updates.cleanup(this)
        // A pairing already saved gets its periodic sync scheduled now.
        if (store.pairing() != null) SyncScheduler.ensurePeriodic(this)
        watchConnectivity()
    }

    /** When a network comes up: retry the SDK, send pending crash logs and,
     *  if paired, sync unless an attempt was made within the last minute. */
    private fun watchConnectivity() {
        // Without a ConnectivityManager nothing is watched.
        val cm = getSystemService(ConnectivityManager::class.java)
            ?: return
        try {
            cm.registerDefaultNetworkCallback(object :
                ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    Msdk.retryIfNeeded()
                    CrashLog.sendSoon(this@App)
                    val s = store.status()
                    // Unpaired or revoked: only the SDK retry and crash-log send run.
                    if (s.pairing == null || s.revoked) return
                    val t = System.currentTimeMillis()
                    // A stale update check is cleared so the next sync checks again.
                    if (t - store.lastUpdateCheck() > 600_000L)
                        store.setLastUpdateCheck(0L)
                    // 60_000 ms is one minute; the clock is read again here.
                    if (System.currentTimeMillis() - s.lastAttemptAt < 60_000L) return
                    SyncScheduler.runNow(this@App)
                }
            })
        } catch (_: Exception) {}
    }

    companion object {
        @Volatile
        var helmDevice: String = ""

        /**
         * Fixed once per process: base-36 millis, a dash, then a base-36 random value below 2^30.
         */
        val runId: String = System.currentTimeMillis().toString(36) + "-" +
            Random().nextInt(1073741824).toString(36)

        /**
         * Assumes the application context is this App.
         */
        fun store(ctx: Context): SyncStore = (ctx.applicationContext as App).store

        fun userAgent(): String =
            "MCCFlightSync/2.9.2 (Android ${Build.VERSION.RELEASE}; ${Build.MANUFACTURER} ${Build.MODEL})"

        fun deviceInfo(ctx: Context): DeviceInfo {
            var id = ""
            try {
                // A null id or a lookup failure leaves id empty.
                val s = Settings.Secure.getString(ctx.contentResolver, "android_id")
                if (s != null) id = s
            } catch (_: Exception) {}
            return DeviceInfo("${Build.MANUFACTURER} ${Build.MODEL}", id, "2.9.2")
        }
    }
}
