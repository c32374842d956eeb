package au.com.welvetro.mccsync

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object Net {
    // Is the device online right now (internet capability, validated). Never throws.
    fun online(ctx: Context): Boolean = try {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the capabilities are null, which reads as offline.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        // Requiring VALIDATED rejects networks whose internet access the system has not confirmed.
        caps != null &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    } catch (_: Exception) { true } // unknown → assume online
}
