package au.com.welvetro.mccsync

import dji.sdk.keyvalue.value.common.EmptyMsg
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError

// A camera setting write — the completion is a void echo (EmptyMsg), so there is nothing to unwrap.
class SetCamSettingCallback(
    private val done: (String?) -> Unit,
    private val aircraft: MsdkAircraft
) : CommonCallbacks.CompletionCallbackWithParam<EmptyMsg> {
    /**
     * A null argument to done means the write succeeded; on failure it carries the text from
     * aircraft.err.
     */
    override fun onSuccess(t: EmptyMsg?) { done(null) }
    override fun onFailure(error: IDJIError) { done(aircraft.err(error)) }
}
