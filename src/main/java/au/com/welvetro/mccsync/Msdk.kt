/*
 * Brings up the DJI Mobile SDK once and keeps its registration and connected-product status in
 * volatile fields that any thread can read. start hands init a callback; when init completes, the
 * callback marks initDone and calls registerApp. The success and failure callbacks then clear
 * registering and set registered and state. retryIfNeeded re-issues registerApp only after init,
 * while unregistered and with no call in flight.
 */
package au.com.welvetro.mccsync

import android.content.Context
import dji.v5.common.error.IDJIError
import dji.v5.common.register.DJISDKInitEvent
import dji.v5.manager.SDKManager
import dji.v5.manager.interfaces.SDKManagerCallback

/** DJI MSDK v5 bring-up: init, register, and retry while registration is pending. */
object Msdk {
    /**
     * Set before init is attempted, so a later start call returns early even if init threw.
     */
    private var started = false
    // Touched from the SDK's callback threads and the callers' threads, so
    // @Volatile keeps the flags visible; each is only read or written atomically.
    @Volatile private var initDone = false
    @Volatile var registered = false; private set
    @Volatile private var registering = false
    @Volatile var state: String = "starting"; private set
    @Volatile var productId: Int = -1; private set

    /**
     * Matches the prefixes written by onRegisterFailure and the start catch block, so rewording
     * those messages changes this check.
     */
    fun problem(): String? = if (state.startsWith("not registered") ||
        state.startsWith("could not start")) "Can't reach DJI: check the internet connection and restart Helm." else null

    /** Re-drive registration while init is done but the SDK isn't registered
     *  and no register call is outstanding.
     */
    fun retryIfNeeded() {
        if (!initDone || registered || registering) return
        try {
            registering = true
            state = "registering"
            SDKManager.getInstance().registerApp()
        } catch (_: Throwable) {
            // Clearing the flag lets a later retryIfNeeded try again, though state still reads
            // "registering".
            registering = false
        }
    }

    fun start(ctx: Context) {
        if (started) return
        started = true
        try {
            SDKManager.getInstance().init(ctx.applicationContext, object : SDKManagerCallback {
                override fun onRegisterSuccess() {
                    registering = false
                    registered = true
                    state = "registered"
                }
                override fun onRegisterFailure(error: IDJIError) {
                    registering = false
                    registered = false
                    state = "not registered: ${error.description() ?: error.errorCode()}"
                }
                // -1 means no product, the same as the initial value.
                override fun onProductDisconnect(productId: Int) { Msdk.productId = -1 }
                override fun onProductConnect(productId: Int) { Msdk.productId = productId }
                override fun onProductChanged(productId: Int) { Msdk.productId = productId }
                override fun onInitProcess(event: DJISDKInitEvent, totalProcess: Int) {
                    // Registration starts only on the completion event; other init progress events
                    // are ignored.
                    if (event == DJISDKInitEvent.INITIALIZE_COMPLETE) {
                        initDone = true
                        registering = true
                        state = "registering"
                        SDKManager.getInstance().registerApp()
                    }
                }
                override fun onDatabaseDownloadProgress(current: Long, total: Long) {}
            })
        } catch (e: Throwable) { state = "could not start: ${e.javaClass.simpleName}" }
    }
}
