/*
 * Turns the set-home-from-controller result into a done call: null when it succeeds, or the text
 * aircraft.err gives for the error when it fails.
 */
package au.com.welvetro.mccsync

import dji.sdk.keyvalue.value.common.EmptyMsg
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError

// Set-home-from-controller — the completion is a void echo (EmptyMsg).
class SetHomeFromControllerCallback(
    private val done: (String?) -> Unit,
    private val aircraft: MsdkAircraft
) : CommonCallbacks.CompletionCallbackWithParam<EmptyMsg> {
    override fun onSuccess(t: EmptyMsg?) { done(null) }
    override fun onFailure(error: IDJIError) { done(aircraft.err(error)) }
}
