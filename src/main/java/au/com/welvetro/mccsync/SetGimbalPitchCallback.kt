package au.com.welvetro.mccsync

import dji.sdk.keyvalue.value.common.EmptyMsg
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError

// Gimbal pitch completion — the result is a void echo (EmptyMsg).
class SetGimbalPitchCallback(
    private val done: (String?) -> Unit,
    private val aircraft: MsdkAircraft
) : CommonCallbacks.CompletionCallbackWithParam<EmptyMsg> {
    /**
     * done(null) means success; the EmptyMsg argument carries nothing and is not read.
     */
    override fun onSuccess(t: EmptyMsg?) { done(null) }
    override fun onFailure(error: IDJIError) { done(aircraft.err(error)) }
}
