package au.com.welvetro.mccsync

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.File

/**
 * WorkManager's sync pass. It runs the [SyncEngine] and, once a drain is done, does the side work:
 * Pilot-2 route loads, the background Pilot-2 upload, pending route deletes, routes built on this
 * controller and a staged update install.
 */
class SyncWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    /**
     * Runs one engine pass and maps its outcome to a WorkManager result. Only RETRY asks
     * WorkManager to run again.
     */
    override fun doWork(): Result {
        val outcome = SyncEngine(
            App.store(applicationContext),
            { StorageAccess.sources(applicationContext) },
            { MccClient(it, App.userAgent()) },
            device = App.deviceInfo(applicationContext),
            shouldStop = { isStopped },
            updates = Updates.checker(applicationContext),
            flightLogs = FlightLogStore(File(applicationContext.filesDir, "flightlogs")),
            holdNow = { SyncPace.holdNow() },
            gapMs = SyncPace.GAP_MS
        ).run()
        // Side work after a finished drain; any failure here is swallowed and never affects the result.
        if (outcome == SyncEngine.Outcome.DONE) runCatching {
            // A context that is not an App counts as not flying.
            val flying = (applicationContext as? App)?.aircraft?.state()?.flying == true
            val pairing = App.store(applicationContext).pairing()
            if (pairing != null) {
                // Route loads are sent only when loadsDue allows it. Otherwise takeIf yields null
                // and no request is made.
                Pilot2Routes.loads().takeIf { Pilot2Routes.loadsDue(flying, true, it) }
                    ?.let { MccClient(pairing, App.userAgent()).pilot2Door.loads(it) }
            }
            // The background upload needs a pairing, the aircraft on the ground and file read
            // access.
            if (pairing != null && !flying && StorageAccess.canReadFiles(applicationContext)) {
                Pilot2Up.background(
                    MccClient(pairing, App.userAgent()).pilot2Door,
                    // Stop when a hold is active or the aircraft is flying.
                    { SyncPace.holdNow() != null || (applicationContext as? App)?.aircraft?.state()?.flying == true }
                )
            }
            // Pending route deletes
            if (pairing != null) {
                val client = MccClient(pairing, App.userAgent())
                RouteDeletes(File(applicationContext.filesDir, "route-deletes.json")).flush(
                    { line ->
                        try {
                            // A logging failure must not abort the delete flush.
                            Log.i("HelmRoutes", line)
                        } catch (e: Throwable) {
                        }
                    },
                    { client.cockpitRouteDelete(it) }
                )
                // Routes built on this controller go up, each marked synced under the id Mothership answers.
                val local = LocalBuilderActivity.store(applicationContext)
                for ((row, route) in local.unsynced())
                    client.cockpitRouteSave(row, route)?.let { local.markSynced(row.getString("id"), row, it) }
            }
            // Staged-install retry
            Updates.installIfIdle(applicationContext)
        }
        // This when covers every Outcome, so a new outcome needs a branch here.
        return when (outcome) {
            SyncEngine.Outcome.DONE -> Result.success()
            SyncEngine.Outcome.RETRY -> Result.retry()
            // A held pass reports success, so this run is not retried. Side work ran only for
            // DONE.
            SyncEngine.Outcome.HELD -> Result.success()
            // Nothing paired or pairing revoked: stop the periodic sync too.
            SyncEngine.Outcome.NOT_PAIRED, SyncEngine.Outcome.REVOKED -> {
                // The periodic work is cancelled before returning success, so nothing reschedules
                // the sync.
                SyncScheduler.cancelPeriodic(applicationContext); Result.success()
            }
        }
    }

}
