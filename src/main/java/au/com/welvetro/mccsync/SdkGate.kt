package au.com.welvetro.mccsync

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager

/** When the DJI SDK comes up: once per process, at app start on DJI's own controllers,
 *  otherwise on first need (an aircraft's controller attached as a USB accessory). */
object SdkGate {
    /** True once the start block has run, even when the SDK itself failed (Msdk.state says so). */
    @Volatile var started = false
        private set

    /** Runs [block] at most once per process; later and concurrent calls return without it. */
    fun ensureStarted(block: () -> Unit) {
        if (started) return
        synchronized(this) {
            if (started) return
            try { block() } finally { started = true }
        }
    }

    /** DJI's own controllers deliver no accessory intent, so the SDK starts with the app there. */
    fun eager(manufacturer: String): Boolean = manufacturer.trim().equals("DJI", ignoreCase = true)

    /** An accessory attach, or an accessory already listed by the USB service. Never throws. */
    fun accessoryPresent(ctx: Context, intent: Intent?): Boolean = try {
        intent?.action == UsbManager.ACTION_USB_ACCESSORY_ATTACHED ||
            (ctx.getSystemService(Context.USB_SERVICE) as? UsbManager)?.accessoryList?.isNotEmpty() == true
    } catch (_: Throwable) { false }
}
