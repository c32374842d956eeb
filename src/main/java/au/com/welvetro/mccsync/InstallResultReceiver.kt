/*
 * Receives the package installer's status broadcast; on any status but success, including a
 * missing status, it posts the update-ready notification instead.
 */
package au.com.welvetro.mccsync

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/** Surfaces a background-install failure as our own notification. */
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        if (status == PackageInstaller.STATUS_SUCCESS) return
        // Any exception, or no pending update, yields an empty version name.
        val v = try { App.store(context).updateReady()?.versionName } catch (e: Exception) { null }
        Updates.notifyReady(context, v ?: "")
    }
}
