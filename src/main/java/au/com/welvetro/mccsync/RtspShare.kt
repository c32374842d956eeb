package au.com.welvetro.mccsync

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.security.SecureRandom
import java.util.Collections

/**
 * Share the aircraft's live video with a device on the same local network over RTSP.
 *
 * The camera serves the stream on [PORT]; this app hands out a generated login ([USER] plus a
 * random password). Sharing stops when it is turned off, when the network it started on is lost
 * or the shareable address changes. The notification only shows once the camera has started
 * sharing.
 */
object RtspShare {
    const val USER = "helm"
    const val PORT = 8554

    /** Plain, honest statement of what inviting someone onto the Wi-Fi means. */
    const val HELP = "Use it only on a network you trust: anyone on it who has the login can watch."

    /** The LAN address the video is reachable at while sharing, or null when not sharing. */
    @Volatile private var host: String? = null
    @Volatile private var password: String? = null
    @Volatile var running = false
        private set

    private var netCb: ConnectivityManager.NetworkCallback? = null
    private var tick: Runnable? = null
    internal val ticker = Handler(Looper.getMainLooper())
    private const val CHANNEL = "rtsp_share"
    private const val NOTE_ID = 4711

    // --------- pure decisions ---------

    private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789"
    // (no 0/O or 1/l/I a watcher has to tell apart by eye)

    /** 16 unambiguous characters. */
    fun newPassword(rnd: SecureRandom = SecureRandom()): String =
        (1..16).map { ALPHABET[rnd.nextInt(ALPHABET.length)] }.joinToString("")

    /**
     * Decide whether sharing is safe/possible right now and, if so, which address is shareable.
     * Returns (lanIp, null) when OK, or (null, plainReason) when not.
     * Any internet-routable address the controller holds refuses sharing.
     */
    fun check(onWifi: Boolean, wifiAddrs: List<InetAddress>, allAddrs: List<InetAddress>): Pair<String?, String?> {
        if (!onWifi)
            return null to "Connect the controller to Wi-Fi first. RTSP sharing works only on Wi-Fi."
        val routable = allAddrs.any {
            !(it.isLoopbackAddress || it.isLinkLocalAddress || it.isAnyLocalAddress) &&
            when (it) {
                is Inet4Address -> !(it.isSiteLocalAddress || cgnat(it))  // neither private nor shared-NAT carrier range
                is Inet6Address -> (it.address[0].toInt() and 0xfe) != 0xfc  // not unique-local
                else -> false
            }
        }
        if (routable)
            return null to
                "This controller has a public internet address (mobile data or a public network), so anyone on the internet could reach the video. Turn mobile data off and use a private Wi-Fi."
        val lan4 = wifiAddrs.firstOrNull { it is Inet4Address && it.isSiteLocalAddress }
            ?: return null to "This Wi-Fi didn't give the controller a private address."
        // Only the first private IPv4 address on Wi-Fi is returned. An IPv6 address is never
        // shared.
        return lan4.hostAddress to null
    }

    /** 100.64.0.0/10 = RFC 6598 shared (carrier-grade NAT) space, so not a private LAN. */
    private fun cgnat(a: Inet4Address): Boolean {
        val b = a.address
        return (b[0].toInt() and 0xFF) == 100 && (b[1].toInt() and 0xC0) == 64
    }

    /** Watcher URL, optionally with the login inline. */
    fun url(ip: String, pass: String, withLogin: Boolean): String =
        "rtsp://" + (if (withLogin) "$USER:$pass@" else "") + "$ip:$PORT/streaming/live/1"

    /** What the on-screen note shows (host, user, password), or null when not sharing. Pure. */
    fun shown(): Triple<String, String, String>? {
        val h = host; val p = password
        return if (running && h != null && p != null) Triple(h, USER, p) else null
    }

    // --------- impure: state + lifecycle ---------

    private fun now(ctx: Context): Pair<String?, String?> {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        val net = cm?.activeNetwork
        val caps = if (cm != null && net != null) cm.getNetworkCapabilities(net) else null
        val onWifi = caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        // Every address this device holds on any network, not just the default route's.
        val activeAddrs = if (cm != null && net != null)
            cm.getLinkProperties(net)?.linkAddresses?.map { it.address } ?: emptyList()
        else emptyList()
        val anyAddrs = try {
            cm?.allNetworks?.flatMap { n ->
                cm.getLinkProperties(n)?.linkAddresses?.map { it.address } ?: emptyList()
            } ?: emptyList()
        } catch (_: Throwable) { emptyList() }
        val ifAddrs = try {
            // A null interface list or a security exception lands in the catch, leaving only the
            // ConnectivityManager addresses for the check.
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .filter { it.isUp }
                .flatMap { Collections.list(it.inetAddresses) }
        } catch (_: Throwable) { emptyList() }
        // Only the active network's addresses can supply the shared IP, but every address from any
        // network or up interface can veto sharing. Duplicates between the lists are harmless
        // because they are only tested with any.
        return check(onWifi, activeAddrs, anyAddrs + ifAddrs)
    }

    /** Stops the share once no shareable address is left or it differs from the shared one. */
    internal fun recheck(ctx: Context) {
        if (!running) return
        val (ip, _) = now(ctx)
        // A new address would leave watchers with a URL and login for the old one, so a changed IP
        // stops the share as well as a lost one.
        if (ip == null || ip != host) stop(ctx)
    }

    /**
     * Start sharing. Calls [done] with null on success or a plain reason otherwise.
     */
    fun start(ctx: Context, done: (String?) -> Unit) {
        // A second start reports success and keeps the existing password instead of issuing a new
        // one.
        if (running) { done(null); return }
        val app = ctx.applicationContext as App
        // Capture the network the check passed on, so losing it stops the share.
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        val network: Network? = cm?.activeNetwork
        val (ip, why) = now(ctx)
        if (ip == null) { done(why); return }
        if (!app.aircraft.state().connected) { done("Turn on the aircraft first."); return }
        val pass = newPassword()
        LiveLink.pauseForRtsp(app)
        app.aircraft.startRtsp(USER, pass, PORT) { err ->
            Handler(Looper.getMainLooper()).post {
                if (err != null) {
                    // Every failed start undoes the pause from above. A successful start leaves it
                    // paused until stop resumes it.
                    LiveLink.resumeAfterRtsp()
                    done("The camera couldn't start sharing ($err)."); return@post
                }
                // Host and password are set before running, and shown() requires all three, so it
                // never returns a half-filled login.
                password = pass
                host = ip
                running = true
                watchNetwork(ctx, network)
                notifyOn(ctx)
                done(null)
            }
        }
    }

    /** Stop sharing, clear the login and resume the live link. Safe to call more than once. */
    fun stop(ctx: Context) {
        val app = ctx.applicationContext as App
        if (running) runCatching { app.aircraft.stopLive {} }
        // Cleared first, so a recheck or ticker run during teardown returns early and does not
        // reschedule.
        running = false
        password = null
        host = null
        netCb?.let { runCatching {
            ctx.getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(it)
        } }
        netCb = null
        tick?.let { ticker.removeCallbacks(it) }
        tick = null
        runCatching {
            ctx.getSystemService(NotificationManager::class.java)?.cancel(NOTE_ID)
        }
        // Runs even when nothing was running, matching the resume done on a failed start.
        LiveLink.resumeAfterRtsp()
    }

    private fun watchNetwork(ctx: Context, started: Network?) {
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return
        val appCtx = ctx.applicationContext
        // Losing the network the share started on stops it; any other change re-checks it.
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onLost(network: Network) {
                Handler(Looper.getMainLooper()).post { if (network == started) stop(appCtx) else recheck(appCtx) }
            }
            override fun onLinkPropertiesChanged(network: Network, lp: android.net.LinkProperties) {
                Handler(Looper.getMainLooper()).post { recheck(appCtx) }
            }
            override fun onAvailable(network: Network) { Handler(Looper.getMainLooper()).post { recheck(appCtx) } }
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                Handler(Looper.getMainLooper()).post { recheck(appCtx) }
            }
        }
        runCatching {
            // Listen to VPNs as well, not only non-VPN networks.
            cm.registerNetworkCallback(NetworkRequest.Builder()
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build(), cb)
            // Only recorded when registration succeeded, so stop never unregisters a callback that
            // was not registered.
            netCb = cb
        }
        // Periodic backstop: re-check every 15 s even if no callback above fired.
        val t = object : Runnable {
            override fun run() {
                recheck(appCtx)
                // The chain ends by itself once stop has cleared running.
                if (running) ticker.postDelayed(this, 15_000)
            }
        }
        tick = t
        ticker.postDelayed(t, 15_000)
    }

    private fun notifyOn(ctx: Context) {
        runCatching {
            // Without the permission on Android 13+, the share keeps running with no notification.
            if (Build.VERSION.SDK_INT >= 33 && ctx.checkSelfPermission(
                    android.Manifest.permission.POST_NOTIFICATIONS) !=
                    android.content.pm.PackageManager.PERMISSION_GRANTED) return
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            if (Build.VERSION.SDK_INT >= 26)
                nm.createNotificationChannel(NotificationChannel(CHANNEL, "Video sharing",
                    NotificationManager.IMPORTANCE_LOW))
            // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on. UPDATE_CURRENT
            // reuses request code 1.
            val open = PendingIntent.getActivity(ctx, 1,
                Intent(ctx, RtspActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val n = NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_update)
                .setContentTitle("Sharing video on this network")
                .setContentText("Tap to see it or stop it.")
                .setOngoing(true).setContentIntent(open).build()
            nm.notify(NOTE_ID, n)
        }
    }
}
