/*
 * Reports a gimbal look-at result to done and logs the outcome under HelmGimbal. Success passes
 * null, and failure logs the SDK error code and passes the MsdkAircraft.err message.
 */
package au.com.welvetro.mccsync

import android.util.Log

import dji.sdk.keyvalue.value.common.EmptyMsg
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError

class LookAtCallback(
    private val done: (String?) -> Unit,
    private val aircraft: MsdkAircraft
) : CommonCallbacks.CompletionCallbackWithParam<EmptyMsg> {

    override fun onSuccess(r: EmptyMsg?) {
        Log.i("HelmGimbal", "lookAt ok")
        done(null)
    }

    override fun onFailure(error: IDJIError) {
        Log.i("HelmGimbal", "lookAt failed ${error.errorCode()}")
        done(aircraft.err(error))
    }
}
