package au.com.welvetro.mccsync

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream

/** The Android side of [UpdateChecker]: building it, the ready
 *  notification and the install-silently path. */
object Updates {

    const val EXTRA_INSTALL = "install_update"
    private const val CHANNEL = "app_updates"
    private const val NOTIFICATION_ID = 3001

    fun dir(ctx: Context) = File(ctx.filesDir, "updates")
    fun checker(ctx: Context): UpdateChecker {
        // Callbacks hold the application context, not the caller's.
        val app = ctx.applicationContext
        return UpdateChecker(
            store = App.store(app),
            updatesDir = dir(app),
            runningVersionCode = 292,
            userAgent = App.userAgent(),
            onReady = { readyToInstall(app, it.versionName) },
            verify = { apk, code -> ApkCheck.ours(app, apk, code) },
            log = { m -> try { Log.i("HelmUpdate", m) } catch (e: Throwable) { } },
        )
    }
    private fun readyToInstall(ctx: Context, versionName: String) {
        // Both routes demand a staged APK that still checks out as ours;
        // install silently only when no aircraft session is running.
        val rec = App.store(ctx).updateReady()
        val path = rec?.path
        // A missing record or an APK that fails ApkCheck both lead to dropReady.
        val ready = rec != null && ApkCheck.ours(ctx, File(rec.path), rec.versionCode)
        if (ready) {
            // The silent path needs API 31, install permission and an idle aircraft. If any is
            // false or the commit fails, it falls through to the notification.
            if (Build.VERSION.SDK_INT >= 31 && path != null
                && canInstall(ctx) && aircraftIdle(ctx) && installSilently(ctx, File(path))
            ) {
                return
            }
            // Otherwise the notification is the offer and the record stays.
            notifyReady(ctx, versionName)
            return
        }
        dropReady(ctx)
    }

    /** True when no aircraft is connected, flying or with motors on. Never throws. */
    fun aircraftIdle(ctx: Context): Boolean = try {
        // A context that is not App, or a failing state read, is caught and counted as not idle.
        val app = ctx.applicationContext as App
        // An aircraft that was never started cannot be connected, so this counts as idle.
        if (!app.aircraftStarted()) true
        else app.aircraft.state().let { idle(it.connected, it.flying, it.motorsOn) }
    } catch (e: Throwable) { false }

    /**
     * Volatile so callers on other threads see the last attempt time.
     */
    @Volatile
    private var lastIdleTry = 0L

    /**
     * Install a staged update silently when the aircraft is idle. No-op below
     * API 31, without install permission, when the staged APK is not newer or
     * not ours, and within ten minutes of its own last try. Never throws.
     */
    fun installIfIdle(ctx: Context) {
        try {
            if (Build.VERSION.SDK_INT < 31 || !canInstall(ctx) || !aircraftIdle(ctx)) return
            val rec = App.store(ctx).updateReady() ?: return
            // Only a strictly newer versionCode is installed.
            if (rec.versionCode <= 292) return
            val apk = File(rec.path)
            if (!apk.isFile || !ApkCheck.ours(ctx, apk, rec.versionCode)) return
            val now = System.currentTimeMillis()
            // 600000 ms is ten minutes. The stamp is set before installing, so a failed attempt
            // also waits the full interval.
            if (now - lastIdleTry < 600_000) return
            lastIdleTry = now
            installSilently(ctx, apk)
        } catch (e: Throwable) { }
    }

    /**
     * Commit the staged APK through PackageInstaller - no user, no dialog.
     * Returns false when the session can't be set up or committed,
     * letting callers fall back to the interactive path.
     */
    private fun installSilently(ctx: Context, apk: File): Boolean {
        if (Build.VERSION.SDK_INT < 31 || !apk.isFile) return false
        return try {
            val installer = ctx.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL,
            ).apply {
                // This restricts the session to updating this package only.
                setAppPackageName(ctx.packageName)
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
            val sid = installer.createSession(params)
            installer.openSession(sid).use { session ->
                try {
                    session.openWrite("base.apk", 0, apk.length()).use { out ->
                        FileInputStream(apk).use { it.copyTo(out) }
                        // fsync before the stream closes, so the bytes are on disk before commit.
                        session.fsync(out)
                    }
                    val done = Intent(ctx, InstallResultReceiver::class.java)
                        .setPackage(ctx.packageName)
                    // FLAG_MUTABLE lets the installer add its status extras to the broadcast.
                    val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                        if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
                    // sid as request code keeps each session's PendingIntent distinct.
                    session.commit(
                        PendingIntent.getBroadcast(ctx, sid, done, flags).intentSender,
                    )
                } catch (e: Exception) {
                    session.abandon()
                    throw e
                }
            }
            // True means committed, not installed. The outcome arrives at InstallResultReceiver.
            true
        } catch (e: Exception) {
            false
        }
    }

    fun cleanup(ctx: Context) {
        try {
            checker(ctx).cleanup()
            // The notification is cancelled only when no staged update remains.
            if (App.store(ctx).updateReady() == null) {
                NotificationManagerCompat.from(ctx).cancel(NOTIFICATION_ID)
            }
        } catch (e: Exception) {}
    }

    /** One notification offering the install; skipped when
     *  POST_NOTIFICATIONS is denied. */
    fun notifyReady(ctx: Context, versionName: String) {
        // From API 33 posting needs the runtime permission, so without it nothing is shown.
        if (Build.VERSION.SDK_INT >= 33 &&
            ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return
        // Channels are required from API 26. Re-creating an existing one has no effect.
        if (Build.VERSION.SDK_INT >= 26) {
            ctx.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL, "App updates", NotificationManager.IMPORTANCE_DEFAULT),
            )
        }
        // CLEAR_TOP brings an existing MainActivity forward carrying EXTRA_INSTALL.
        val open = PendingIntent.getActivity(
            ctx,
            0,
            Intent(ctx, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(EXTRA_INSTALL, true),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val n: Notification = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_update)
            .setContentTitle(ctx.getString(R.string.app_name))
            .setContentText("Acme Aerial Helm $versionName is ready - tap to install")
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        try {
            // Permission can be revoked between the check and this call.
            NotificationManagerCompat.from(ctx).notify(NOTIFICATION_ID, n)
        } catch (e: SecurityException) {
        }
    }

    /** May this app install what it downloads? */
    fun canInstall(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < 26 || ctx.packageManager.canRequestPackageInstalls()

    /** Intent that takes the user to Settings -> Install unknown apps,
     *  pre-scoped to this app. */
    fun unknownSourcesIntent(ctx: Context): Intent =
        Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${ctx.packageName}"),
        )

    /** Drop the staged APK, clear the install record and cancel the
     *  notification. */
    fun dropReady(ctx: Context) {
        val s = App.store(ctx)
        // The file is deleted before the record that holds its path is cleared.
        s.updateReady()?.path?.let { File(it).delete() }
        s.clearUpdateReady()
        try {
            NotificationManagerCompat.from(ctx).cancel(NOTIFICATION_ID)
        } catch (e: Exception) {}
    }

    /** System installer intent for a staged APK, shared through the
     *  app's FileProvider. */
    fun installIntent(ctx: Context, apk: File): Intent {
        // The authority must match a FileProvider declared as "<package>.updates".
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.updates", apk)
        return Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    // -------- Pure decision function (local) --------

    fun idle(connected: Boolean, flying: Boolean, motorsOn: Boolean): Boolean =
        !connected && !flying && !motorsOn
}
