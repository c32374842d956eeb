/*
 * Forwards a payload-less SDK result to done: null when the call succeeds, otherwise the message
 * MsdkAircraft.err builds from the error.
 */
package au.com.welvetro.mccsync

import dji.sdk.keyvalue.value.common.EmptyMsg
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError

class LinkAsRoleCallback(
    private val done: (String?) -> Unit,
    private val aircraft: MsdkAircraft
) : CommonCallbacks.CompletionCallbackWithParam<EmptyMsg> {

    override fun onSuccess(t: EmptyMsg?) {
        done(null)
    }

    override fun onFailure(error: IDJIError) {
        done(aircraft.err(error))
    }
}
