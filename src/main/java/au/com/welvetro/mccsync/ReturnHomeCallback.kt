/*
 * Turns the SDK's return-to-home result into a single done call: null on success, or the text
 * aircraft.err gives for the failure's error.
 */
package au.com.welvetro.mccsync

import dji.sdk.keyvalue.value.common.EmptyMsg
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError

// Return-to-home completion — the result is a void echo (EmptyMsg).
class ReturnHomeCallback(
    private val done: (String?) -> Unit,
    private val aircraft: MsdkAircraft
) : CommonCallbacks.CompletionCallbackWithParam<EmptyMsg> {
    override fun onSuccess(t: EmptyMsg?) { done(null) }
    override fun onFailure(error: IDJIError) { done(aircraft.err(error)) }
}
