/*
 * Reports a gimbal reset result to done and logs each outcome with the reset type under the
 * HelmGimbal tag. Success passes null, and failure passes the MsdkAircraft.err message after
 * logging the SDK error code.
 */
package au.com.welvetro.mccsync

import android.util.Log

import dji.sdk.keyvalue.value.common.EmptyMsg
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError

class GimbalResetCallback(
    private val type: String,
    private val done: (String?) -> Unit,
    private val aircraft: MsdkAircraft
) : CommonCallbacks.CompletionCallbackWithParam<EmptyMsg> {

    override fun onSuccess(r: EmptyMsg?) {
        Log.i("HelmGimbal", "reset $type ok")
        done(null)
    }

    override fun onFailure(error: IDJIError) {
        Log.i("HelmGimbal", "reset $type failed ${error.errorCode()}")
        done(aircraft.err(error))
    }
}
