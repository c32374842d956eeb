/*
 * Chains the start of network RTK onto an earlier step: on success it copies the saved login into
 * the custom RTK settings, then starts the service. An earlier failure, a thrown exception or the
 * start result all reach done.
 */
package au.com.welvetro.mccsync

import dji.sdk.keyvalue.value.rtkbasestation.RTKCustomNetworkSetting
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.manager.interfaces.IRTKCenter

// Once the previous step completes — point the custom RTK manager at the
// saved login and turn the network-RTK service on.
class StartNetworkRtkCallback(
    private val rc: IRTKCenter,
    private val aircraft: MsdkAircraft,
    private val done: (String?) -> Unit,
    private val login: NtripLogin
) : CommonCallbacks.CompletionCallback {
    override fun onSuccess() {
        try {
            val customRTKManager = rc.customRTKManager
            customRTKManager.setCustomNetworkRTKSettings(RTKCustomNetworkSetting().apply {
                serverAddress = login.host
                port = login.port
                mountPoint = login.mount
                userName = login.user
                password = login.password
            })
            // The settings are written before the service is started, and the start result reaches
            // done through aircraft.done.
            customRTKManager.startNetworkRTKService(aircraft.done(done))
        } catch (t: Throwable) {
            // A thrown exception is reported only by its simple class name, such as
            // "IllegalStateException".
            done(t.javaClass.simpleName)
        }
    }
    /**
     * If the earlier step failed, RTK is not started and that error is passed on.
     */
    override fun onFailure(error: IDJIError) { done(aircraft.err(error)) }
}
