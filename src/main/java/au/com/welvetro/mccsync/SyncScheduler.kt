package au.com.welvetro.mccsync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Schedules and triggers sync with WorkManager: a 15-minute periodic run and a one-off run on
 * demand, both requiring a network connection and backing off exponentially.
 */
object SyncScheduler {
    private const val PERIODIC = "mcc-sync-periodic"
    private const val NOW = "mcc-sync-now"

    /**
     * CONNECTED accepts any network type, metered or not.
     */
    private fun online() = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

    fun ensurePeriodic(ctx: Context) {
        // 15 minutes is WorkManager's minimum periodic interval.
        val request = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
            .setConstraints(online())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
            .build()
        // KEEP leaves an existing schedule untouched, so repeated calls never reset its period.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    /** Manual run; REPLACE supersedes a queued run so a manual trigger is never silently
     * dropped. */
    fun runNow(ctx: Context) {
        // Backoff only applies when the worker asks for a retry, starting at 1 minute and
        // doubling.
        val request = OneTimeWorkRequestBuilder<SyncWorker>()
            .setConstraints(online())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
            .build()
        WorkManager.getInstance(ctx).enqueueUniqueWork(NOW, ExistingWorkPolicy.REPLACE, request)
    }

    /**
     * Cancels only the periodic run. A queued manual run still goes ahead.
     */
    fun cancelPeriodic(ctx: Context) {
        WorkManager.getInstance(ctx).cancelUniqueWork(PERIODIC)
    }

    /**
     * Both unique names are cancelled, so no run of either kind stays queued.
     */
    fun cancelAll(ctx: Context) {
        WorkManager.getInstance(ctx).cancelUniqueWork(PERIODIC)
        WorkManager.getInstance(ctx).cancelUniqueWork(NOW)
    }
}
